package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API.
 */
public class PortletException extends Exception
{
	public PortletException(String message)
	{
		super(message);
	}
}
