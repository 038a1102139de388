package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API: what the portal offers to a portlet.
 */
public interface PortletContext
{
	/**
	 * Sends the message to the named portlet of the page, or to all the others when the name is
	 * null.
	 */
	public void send(String portletName, PortletMessage message) throws AccessDeniedException;

	public Object getService(Class service) throws PortletException;
}
