package org.apache.jetspeed.portlet.event;

import org.apache.jetspeed.portlet.PortletRequest;

/**
 * Stand-in for the legacy portal API: an action triggered on a portlet.
 */
public class ActionEvent implements Event
{
	private String			_actionString;
	private PortletRequest	_request;

	public ActionEvent(String actionString, PortletRequest request)
	{
		_actionString = actionString;
		_request = request;
	}

	public String getActionString()
	{
		return _actionString;
	}

	public PortletRequest getRequest()
	{
		return _request;
	}
}
