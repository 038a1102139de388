package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API: a portlet's log, on standard output.
 */
public class PortletLog
{
	private String	_name;

	public PortletLog(String name)
	{
		_name = name;
	}

	public void info(String text)
	{
		System.out.println("[" + _name + "] " + text);
	}
}
