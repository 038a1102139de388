package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API.
 */
public class AccessDeniedException extends PortletException
{
	public AccessDeniedException(String message)
	{
		super(message);
	}
}
