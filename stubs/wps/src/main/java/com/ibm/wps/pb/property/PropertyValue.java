package com.ibm.wps.pb.property;

/**
 * Stand-in for the portal's property broker: a value of a property.
 */
public class PropertyValue
{
	private Property	_property;
	private Object		_value;

	PropertyValue(Property property, Object value)
	{
		_property = property;
		_value = value;
	}

	public Property getProperty()
	{
		return _property;
	}

	public Object getValue()
	{
		return _value;
	}
}
