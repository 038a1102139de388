package org.apache.jetspeed.portlet;

import java.io.IOException;

/**
 * Stand-in for the legacy portal API: writes the portlet's title.
 */
public interface PortletTitleListener
{
	public void doTitle(PortletRequest request, PortletResponse response) throws PortletException, IOException;
}
