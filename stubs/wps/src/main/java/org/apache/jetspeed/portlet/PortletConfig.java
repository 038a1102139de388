package org.apache.jetspeed.portlet;

import javax.servlet.ServletConfig;

/**
 * Stand-in for the legacy portal API: the configuration of a portlet.
 */
public interface PortletConfig extends ServletConfig
{
	public String getName();

	public PortletContext getContext();
}
