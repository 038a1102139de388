package com.ibm.wps.pb.property;

import java.util.Locale;

import org.apache.jetspeed.portlet.PortletSettings;

/**
 * Stand-in for the portal's property broker: an action a portlet offers on properties.
 */
public class Action
{
	private PortletSettings	_settings;
	private String			_name;
	private String			_title;
	private int				_type;
	private Parameter[]		_parameters	= new Parameter[0];

	Action(PortletSettings settings)
	{
		_settings = settings;
	}

	/**
	 * @return the settings of the portlet that offers the action
	 */
	public PortletSettings getSettings()
	{
		return _settings;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getTitle()
	{
		return _title;
	}

	/**
	 * There is one title whatever the locale.
	 */
	public String getTitle(Locale locale)
	{
		return _title;
	}

	public void setTitle(String title)
	{
		_title = title;
	}

	public void setType(int type)
	{
		_type = type;
	}

	public Parameter[] getParameters()
	{
		return _parameters;
	}

	public void setParameters(Parameter[] parameters)
	{
		_parameters = parameters;
	}
}
