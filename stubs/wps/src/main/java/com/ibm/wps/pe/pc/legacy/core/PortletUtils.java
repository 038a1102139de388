package com.ibm.wps.pe.pc.legacy.core;

import org.apache.jetspeed.portlet.PortletSession;

/**
 * Stand-in for the legacy portal's container: reaches the container's own session objects.
 */
public class PortletUtils
{
	public static PortletSessionImpl getInternalSession(PortletSession session)
	{
		return (PortletSessionImpl) session;
	}
}
