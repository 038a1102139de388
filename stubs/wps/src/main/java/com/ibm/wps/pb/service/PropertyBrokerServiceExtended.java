package com.ibm.wps.pb.service;

import com.ibm.wps.pb.property.Action;
import com.ibm.wps.pb.property.Property;
import com.ibm.wps.pb.property.PropertyValue;

import org.apache.jetspeed.portlet.PortletConfig;
import org.apache.jetspeed.portlet.PortletRequest;

/**
 * Stand-in for the portal's property broker: finds the actions on a property and hands values to
 * them.
 */
public interface PropertyBrokerServiceExtended extends PropertyBrokerService
{
	/**
	 * @return the registered actions whose parameter has the type and namespace of the property
	 */
	public Action[] getActions(PortletRequest request, Property property) throws PropertyBrokerServiceException;

	/**
	 * Delivers each action, with the value, to the portlet that registered it.
	 */
	public void changedProperties(PortletRequest request, PortletConfig config, PropertyValue value, Action[] actions) throws PropertyBrokerServiceException;
}
