package org.apache.jetspeed.portlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the legacy portal API: a request to one portlet.
 */
public interface PortletRequest extends HttpServletRequest
{
	public PortletSettings getPortletSettings();

	public PortletSession getPortletSession();

	public User getUser();

	public PortletData getData();

	public PortletWindow getWindow();

	public Client getClient();
}
