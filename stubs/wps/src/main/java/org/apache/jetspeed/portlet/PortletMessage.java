package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API: a message sent between the portlets of a page.
 */
public interface PortletMessage
{
}
