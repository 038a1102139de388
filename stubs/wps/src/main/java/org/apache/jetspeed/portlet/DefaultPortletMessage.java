package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API: a text message.
 */
public class DefaultPortletMessage implements PortletMessage
{
	private String	_message;

	public DefaultPortletMessage(String message)
	{
		_message = message;
	}

	public String getMessage()
	{
		return _message;
	}
}
