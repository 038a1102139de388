package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API: a URI that points back to a portlet, with the actions it
 * triggers.
 */
public class PortletURI
{
	private StringBuffer	_uri;

	public PortletURI(String portletName)
	{
		_uri = new StringBuffer("/wps/myportal/" + portletName);
	}

	public void addAction(String actionName)
	{
		_uri.append(_uri.indexOf("?") < 0 ? "?" : "&").append("action=").append(actionName);
	}

	public String toString()
	{
		return _uri.toString();
	}
}
