package com.ibm.wps.pb.service;

/**
 * Stand-in for the portal's property broker: a failure of the broker.
 */
public class PropertyBrokerServiceException extends Exception
{
	public PropertyBrokerServiceException(String message)
	{
		super(message);
	}
}
