package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API: the user's browser.
 */
public class Client
{
	private String	_userAgent;

	public Client(String userAgent)
	{
		_userAgent = userAgent;
	}

	public String getUserAgent()
	{
		return _userAgent;
	}
}
