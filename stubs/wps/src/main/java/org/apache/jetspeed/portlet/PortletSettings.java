package org.apache.jetspeed.portlet;

import java.util.Properties;

/**
 * Stand-in for the legacy portal API: the settings of one concrete portlet.
 */
public class PortletSettings
{
	private Properties	_attributes;

	public PortletSettings(Properties attributes)
	{
		_attributes = attributes;
	}

	public String getAttribute(String name)
	{
		return _attributes.getProperty(name);
	}
}
