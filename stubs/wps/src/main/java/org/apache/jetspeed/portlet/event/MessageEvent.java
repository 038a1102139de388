package org.apache.jetspeed.portlet.event;

import org.apache.jetspeed.portlet.PortletMessage;
import org.apache.jetspeed.portlet.PortletRequest;

/**
 * Stand-in for the legacy portal API: a message that reached a portlet.
 */
public class MessageEvent implements Event
{
	private PortletMessage	_message;
	private PortletRequest	_request;

	public MessageEvent(PortletMessage message, PortletRequest request)
	{
		_message = message;
		_request = request;
	}

	public PortletMessage getMessage()
	{
		return _message;
	}

	public PortletRequest getRequest()
	{
		return _request;
	}
}
