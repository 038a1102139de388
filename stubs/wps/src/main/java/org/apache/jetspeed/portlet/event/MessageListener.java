package org.apache.jetspeed.portlet.event;

import org.apache.jetspeed.portlet.PortletException;

/**
 * Stand-in for the legacy portal API: a portlet that takes messages.
 */
public interface MessageListener
{
	public void messageReceived(MessageEvent event) throws PortletException;
}
