package com.ibm.wps.pb.property;

import com.ibm.wps.pb.service.InvalidPropertyException;

import org.apache.jetspeed.portlet.PortletSettings;

/**
 * Stand-in for the portal's property broker: makes the actions, properties, parameters and
 * values of a portlet.
 */
public class PropertyFactory
{
	public static Action createAction(PortletSettings settings)
	{
		return new Action(settings);
	}

	/**
	 * A property belongs to a portlet, so it needs the portlet's settings.
	 */
	public static Property createProperty(PortletSettings settings) throws InvalidPropertyException
	{
		if (settings == null)
			throw new InvalidPropertyException("A property needs the settings of its portlet");
		return new Property(settings);
	}

	public static Parameter createParameter(Property property, Action action)
	{
		return new Parameter(property);
	}

	public static PropertyValue createPropertyValue(Property property, Object value)
	{
		return new PropertyValue(property, value);
	}
}
