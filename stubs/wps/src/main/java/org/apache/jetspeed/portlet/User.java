package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API: the user logged in to the portal.
 */
public class User
{
	private String	_userID;

	public User(String userID)
	{
		_userID = userID;
	}

	public String getUserID()
	{
		return _userID;
	}
}
