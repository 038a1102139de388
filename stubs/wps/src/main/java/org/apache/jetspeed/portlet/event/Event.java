package org.apache.jetspeed.portlet.event;

import org.apache.jetspeed.portlet.PortletRequest;

/**
 * Stand-in for the legacy portal API: an event for a portlet, with the request it came in.
 */
public interface Event
{
	public PortletRequest getRequest();
}
