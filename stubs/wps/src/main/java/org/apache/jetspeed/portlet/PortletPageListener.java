package org.apache.jetspeed.portlet;

import java.io.IOException;

/**
 * Stand-in for the legacy portal API: told when the portal begins and ends a page.
 */
public interface PortletPageListener
{
	public void beginPage(PortletRequest request, PortletResponse response) throws PortletException, IOException;

	public void endPage(PortletRequest request, PortletResponse response) throws PortletException, IOException;
}
