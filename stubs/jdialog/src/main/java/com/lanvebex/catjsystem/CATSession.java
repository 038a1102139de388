package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsypo.CATPO;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the dialog framework: the session of one user. It keeps properties for the whole
 * session, and volatile properties and request listeners that last until endRequest().
 */
public class CATSession
{
	private static ThreadLocal	_currentSession		= new ThreadLocal();

	private CATIUser			_user;
	private String				_language;
	private String				_environmentName;
	private CATPO				_po;
	private CATEnvironment		_environment;
	private Hashtable			_properties			= new Hashtable();
	private Hashtable			_volatileProperties	= new Hashtable();
	private Vector				_requestListeners	= new Vector();

	public CATSession(CATIUser user, String language, String environmentName, CATPO po)
	{
		_user = user;
		_language = language;
		_environmentName = environmentName;
		_po = po;
	}

	public static void setCurrentSession(CATSession session)
	{
		_currentSession.set(session);
	}

	public CATIUser getUser()
	{
		return _user;
	}

	/**
	 * The environment named at creation, read once.
	 */
	public CATEnvironment getEnvironment() throws IOException
	{
		if (_environment == null)
			_environment = new CATEnvironment(_environmentName);
		return _environment;
	}

	/**
	 * A null value removes the property.
	 */
	public void setProperty(String name, Object value)
	{
		if (value == null)
			_properties.remove(name);
		else
			_properties.put(name, value);
	}

	public Object getProperty(String name)
	{
		return _properties.get(name);
	}

	public Enumeration getVolatileProperties()
	{
		return _volatileProperties.keys();
	}

	public Object getVolatileProperty(String name)
	{
		return _volatileProperties.get(name);
	}

	public Object removeVolatileProperty(String name)
	{
		return _volatileProperties.remove(name);
	}

	public void setVolatileProperty(String name, Object value)
	{
		_volatileProperties.put(name, value);
	}

	/**
	 * A listener already added in this request is neither added nor started again.
	 */
	public void addRequestListener(CATRequestListener listener)
	{
		if (!_requestListeners.contains(listener))
		{
			_requestListeners.addElement(listener);
			listener.start(this);
		}
	}

	/**
	 * Stops the request listeners in the order they were added and drops the volatile properties.
	 */
	public void endRequest()
	{
		for (int i = 0; i < _requestListeners.size(); i++)
			((CATRequestListener) _requestListeners.elementAt(i)).stop(this);
		_requestListeners.removeAllElements();
		_volatileProperties.clear();
	}

	/**
	 * Ends the session: the current request ends and every property is dropped.
	 */
	public void invalidateInternal()
	{
		endRequest();
		_properties.clear();
	}
}
