package com.lanvebex.catjdialog;

import com.lanvebex.catjdialog.action.CATActionBrokerImpl;
import com.lanvebex.catjdialog.action.CATActionDesc;
import com.lanvebex.catjdialog.action.CATIActionProvider;
import com.lanvebex.catjsystem.CATRequestListener;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Stand-in for the dialog framework: the root dialog of one command. The command's title, type,
 * fields and actions come from the session's environment. The root records the events it gets
 * (notifications, actions run on it) and forgets them when the request that brought them ends.
 */
public class CATDocumentManager extends CATDialog implements CATIActionProvider, CATRequestListener
{
	private CATSession			_session;
	private CATEnvironment		_environment;
	private String				_pageID;
	private CATActionBrokerImpl	_actionBroker;
	private CATCallbackSource	_pageHookup;
	private String				_command;
	private String				_document;
	private String				_title;
	private String				_type;
	private String[]			_actions	= new String[0];
	private TreeMap				_fields		= new TreeMap();
	private Vector				_events		= new Vector();

	public CATDocumentManager(String name, CATSession session)
	{
		super(name);
		_session = session;
	}

	public void _internalSetPageID(String pageID)
	{
		_pageID = pageID;
	}

	public void _internalSetActionBroker(CATActionBrokerImpl actionBroker)
	{
		_actionBroker = actionBroker;
	}

	public void _internalSetPageHookup(CATCallbackSource pageHookup)
	{
		_pageHookup = pageHookup;
	}

	/**
	 * Reads the command from the environment: COMMAND.title (default: the command name),
	 * COMMAND.type, COMMAND.fields and COMMAND.actions (comma lists). Registers with the page
	 * hookup, and offers its actions to the broker.
	 */
	public void _internalDoActivate(boolean visible, String command, String document) throws IOException
	{
		_environment = _session.getEnvironment();
		_command = command;
		_document = document;
		_title = _environment.getValue(command + ".title", command);
		_type = _environment.getValue(command + ".type", null);
		String[] fields = split(_environment.getValue(command + ".fields", ""));
		for (int i = 0; i < fields.length; i++)
			_fields.put(fields[i], "");
		_actions = split(_environment.getValue(command + ".actions", ""));
		if (_pageHookup != null)
			_pageHookup.addCallback(this);
		if (_actionBroker != null && _type != null && _actions.length > 0)
			_actionBroker.addActionProvider(this, this);
	}

	private static String[] split(String list)
	{
		Vector items = new Vector();
		StringTokenizer tokens = new StringTokenizer(list, ",");
		while (tokens.hasMoreTokens())
			items.addElement(tokens.nextToken().trim());
		String[] result = new String[items.size()];
		items.copyInto(result);
		return result;
	}

	public CATSession getSession()
	{
		return _session;
	}

	public String getPageID()
	{
		return _pageID;
	}

	public CATActionBrokerImpl getActionBroker()
	{
		return _actionBroker;
	}

	public CATCallbackSource getPageHookup()
	{
		return _pageHookup;
	}

	public String getDocument()
	{
		return _document;
	}

	public String getTitle()
	{
		return _title;
	}

	public String getType()
	{
		return _type;
	}

	public TreeMap getFields()
	{
		return _fields;
	}

	public Vector getEvents()
	{
		return _events;
	}

	private void addEvent(String event)
	{
		_events.addElement(event);
		_session.addRequestListener(this);
	}

	public void receiveNotification(CATNotification notification)
	{
		addEvent("Notification: " + notification);
	}

	// CATIActionProvider: the command's actions on its type

	public String[] getSupportedTypes()
	{
		return new String[] { _type };
	}

	public String[] getActionIDs(String type)
	{
		return type.equals(_type) ? _actions : new String[0];
	}

	/**
	 * The title is COMMAND.ACTION.title (default: the action id), the icon COMMAND.ACTION.icon.
	 */
	public CATActionDesc getActionInfo(String type, String actionID)
	{
		return new CATActionDesc(_environment.getValue(_command + "." + actionID + ".title", actionID), _environment.getValue(_command + "." + actionID + ".icon", null));
	}

	public void runAction(String type, String actionID, Object value)
	{
		addEvent("Action " + actionID + " on " + type + ": " + value);
	}

	// CATRequestListener: the events last until the end of the request that recorded them

	public void start(CATSession session)
	{
	}

	public void stop(CATSession session)
	{
		_events.removeAllElements();
	}
}
