package com.ibm.wps.pb.service;

import com.ibm.wps.pb.property.Action;

import org.apache.jetspeed.portlet.PortletRequest;
import org.apache.jetspeed.portlet.PortletSettings;

/**
 * Stand-in for the portal's property broker: keeps the actions the portlets offer.
 */
public interface PropertyBrokerService
{
	public void registerActions(PortletRequest request, PortletSettings settings, Action[] actions) throws PropertyBrokerServiceException;

	public void unregisterActions(PortletRequest request, PortletSettings settings) throws PropertyBrokerServiceException;
}
