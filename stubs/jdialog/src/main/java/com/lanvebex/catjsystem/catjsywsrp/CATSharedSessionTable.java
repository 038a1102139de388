package com.lanvebex.catjsystem.catjsywsrp;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.portlet.PortletContext;
import javax.portlet.PortletSession;

/**
 * Stand-in for the dialog framework: the table of sessions shared with the dialog proxy, one
 * portlet session per id, whose attributes are kept in memory.
 */
public class CATSharedSessionTable implements PortletSession
{
	private static Hashtable	_table		= new Hashtable();

	private String				_id;
	private long				_creationTime	= System.currentTimeMillis();
	private int					_maxInactiveInterval;
	private Hashtable[]			_scopes		= new Hashtable[] { new Hashtable(), new Hashtable() };

	private CATSharedSessionTable(String id)
	{
		_id = id;
	}

	public static synchronized Object instance(String id)
	{
		Object session = _table.get(id);
		if (session == null)
		{
			session = new CATSharedSessionTable(id);
			_table.put(id, session);
		}
		return session;
	}

	public Object getAttribute(String name)
	{
		return getAttribute(name, PORTLET_SCOPE);
	}

	public Object getAttribute(String name, int scope)
	{
		return _scopes[scope - 1].get(name);
	}

	public Enumeration getAttributeNames()
	{
		return getAttributeNames(PORTLET_SCOPE);
	}

	public Enumeration getAttributeNames(int scope)
	{
		return _scopes[scope - 1].keys();
	}

	public void setAttribute(String name, Object value)
	{
		setAttribute(name, value, PORTLET_SCOPE);
	}

	public void setAttribute(String name, Object value, int scope)
	{
		if (value == null)
			removeAttribute(name, scope);
		else
			_scopes[scope - 1].put(name, value);
	}

	public void removeAttribute(String name)
	{
		removeAttribute(name, PORTLET_SCOPE);
	}

	public void removeAttribute(String name, int scope)
	{
		_scopes[scope - 1].remove(name);
	}

	public Map getAttributeMap()
	{
		return getAttributeMap(PORTLET_SCOPE);
	}

	public Map getAttributeMap(int scope)
	{
		return Collections.unmodifiableMap(new HashMap(_scopes[scope - 1]));
	}

	public long getCreationTime()
	{
		return _creationTime;
	}

	public String getId()
	{
		return _id;
	}

	public long getLastAccessedTime()
	{
		// Always the creation time in this stub, whereas the javax.portlet PortletSession gives
		// the time of the client's last request in the session.
		return _creationTime;
	}

	public int getMaxInactiveInterval()
	{
		return _maxInactiveInterval;
	}

	public void setMaxInactiveInterval(int interval)
	{
		_maxInactiveInterval = interval;
	}

	public void invalidate()
	{
		_table.remove(_id);
		_scopes[0].clear();
		_scopes[1].clear();
	}

	public boolean isNew()
	{
		// Always false here, whereas a portlet container returns true until the client has joined
		// the session.
		return false;
	}

	public PortletContext getPortletContext()
	{
		return null;
	}
}
