package com.ibm.wps.pb.property;

/**
 * Stand-in for the portal's property broker: the property an action takes, and where its value
 * is put.
 */
public class Parameter
{
	private Property	_property;
	private String		_boundTo;

	Parameter(Property property)
	{
		_property = property;
	}

	public Property getProperty()
	{
		return _property;
	}

	public void setBoundTo(String boundTo)
	{
		_boundTo = boundTo;
	}
}
