package com.ibm.wps.pe.pc.legacy.core;

import javax.servlet.http.HttpSession;

import org.apache.jetspeed.portlet.PortletSession;

/**
 * Stand-in for the legacy portal's container: the session of one portlet, kept in the user's HTTP
 * session under names of its own.
 */
public class PortletSessionImpl implements PortletSession
{
	private HttpSession	_httpSession;
	private String		_prefix;

	public PortletSessionImpl(HttpSession httpSession, String portletName)
	{
		_httpSession = httpSession;
		_prefix = "portlet." + portletName + ".";
	}

	public HttpSession getHttpSession()
	{
		return _httpSession;
	}

	public Object getAttribute(String name)
	{
		return _httpSession.getAttribute(_prefix + name);
	}

	public void setAttribute(String name, Object value)
	{
		_httpSession.setAttribute(_prefix + name, value);
	}

	public void removeAttribute(String name)
	{
		_httpSession.removeAttribute(_prefix + name);
	}
}
