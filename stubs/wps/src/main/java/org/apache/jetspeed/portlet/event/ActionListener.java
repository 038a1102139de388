package org.apache.jetspeed.portlet.event;

import org.apache.jetspeed.portlet.PortletException;

/**
 * Stand-in for the legacy portal API: a portlet that takes actions.
 */
public interface ActionListener
{
	public void actionPerformed(ActionEvent event) throws PortletException;
}
