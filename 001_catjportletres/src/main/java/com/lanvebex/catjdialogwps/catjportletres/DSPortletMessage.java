package com.lanvebex.catjdialogwps.catjportletres;

import com.lanvebex.catjdialog.CATNotification;

import org.apache.jetspeed.portlet.PortletMessage;

/**
 *  DS Portlet message
 *
 */
public class DSPortletMessage implements PortletMessage
{
    /**
     * Wraps a notification for portlet messaging.
     */
    private CATNotification _notification = null;
    private String _type = null;

    /**
     * @param notification notification message
     */
    public DSPortletMessage(CATNotification notification)
    {
        // The type is the notification's Class.toString(), for example "class com.x.Foo". A null
        // notification leaves the type null.
        _notification = notification;
        if (_notification != null)
            _type = _notification.getClass().toString();
    }

    /**
     * Get the notification object
     * @return the notification object
     */
    public CATNotification getNotification() {return _notification;}

    /**
     * @see org.apache.jetspeed.portlet.PortletMessage#getType()
     */
    public String getType() {return _type;}
}
