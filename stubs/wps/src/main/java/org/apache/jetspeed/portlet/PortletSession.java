package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API: the session of one portlet for one user.
 */
public interface PortletSession
{
	public Object getAttribute(String name);

	public void setAttribute(String name, Object value);

	public void removeAttribute(String name);
}
