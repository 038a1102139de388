package org.apache.jetspeed.portlet;

import java.io.IOException;

/**
 * Stand-in for the legacy portal API: the base of a portlet, whose callbacks do nothing.
 */
public abstract class PortletAdapter
{
	private PortletConfig	_config;
	private PortletLog		_log;

	public void init(PortletConfig config) throws UnavailableException
	{
		_config = config;
		_log = new PortletLog(config.getName());
	}

	public void initConcrete(PortletSettings settings) throws UnavailableException
	{
	}

	public void login(PortletRequest request) throws PortletException
	{
	}

	public void logout(PortletSession session) throws PortletException
	{
	}

	public void destroyConcrete(PortletSettings settings)
	{
	}

	public void destroy(PortletConfig config)
	{
	}

	public void doView(PortletRequest request, PortletResponse response) throws PortletException, IOException
	{
	}

	public PortletConfig getPortletConfig()
	{
		return _config;
	}

	public PortletLog getPortletLog()
	{
		return _log;
	}
}
