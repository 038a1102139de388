package com.ibm.wps.pb.service;

/**
 * Stand-in for the portal's property broker: a property that cannot be made.
 */
public class InvalidPropertyException extends PropertyBrokerServiceException
{
	public InvalidPropertyException(String message)
	{
		super(message);
	}
}
