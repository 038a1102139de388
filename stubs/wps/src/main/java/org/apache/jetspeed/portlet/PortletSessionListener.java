package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API: told when a user logs in and out.
 */
public interface PortletSessionListener
{
	public void login(PortletRequest request) throws PortletException;

	public void logout(PortletSession session) throws PortletException;
}
