package org.apache.jetspeed.portlet;

import java.util.Properties;

/**
 * Stand-in for the legacy portal API: the data a user keeps for a portlet.
 */
public class PortletData
{
	private Properties	_attributes;

	public PortletData(Properties attributes)
	{
		_attributes = attributes;
	}

	public Object getAttribute(String name)
	{
		return _attributes.getProperty(name);
	}
}
