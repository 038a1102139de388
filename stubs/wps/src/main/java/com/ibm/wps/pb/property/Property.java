package com.ibm.wps.pb.property;

import org.apache.jetspeed.portlet.PortletSettings;

/**
 * Stand-in for the portal's property broker: a typed property of a portlet.
 */
public class Property
{
	private PortletSettings	_settings;
	private int				_direction;
	private String			_name;
	private String			_type;
	private String			_namespace;

	Property(PortletSettings settings)
	{
		_settings = settings;
	}

	public PortletSettings getSettings()
	{
		return _settings;
	}

	public void setDirection(int direction)
	{
		_direction = direction;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getType()
	{
		return _type;
	}

	public void setType(String type)
	{
		_type = type;
	}

	public String getNamespace()
	{
		return _namespace;
	}

	public void setNamespace(String namespace)
	{
		_namespace = namespace;
	}
}
