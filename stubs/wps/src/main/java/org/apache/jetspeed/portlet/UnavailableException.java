package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API.
 */
public class UnavailableException extends PortletException
{
	public UnavailableException(String message)
	{
		super(message);
	}
}
