package com.lanvebex.catjdialog.action;

import com.lanvebex.catjdialog.CATDialog;

import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the dialog framework: keeps the action providers of dialogs. An action id is
 * "dialogPath.actionId".
 */
public class CATActionBrokerImpl
{
	private Vector	_dialogs	= new Vector();
	private Vector	_providers	= new Vector();

	public void addActionProvider(CATDialog dialog, CATIActionProvider provider)
	{
		_dialogs.addElement(dialog);
		_providers.addElement(provider);
	}

	public void removeActionProvider(CATDialog dialog, CATIActionProvider provider)
	{
		for (int i = _dialogs.size() - 1; i >= 0; i--)
		{
			if (_dialogs.elementAt(i) == dialog && _providers.elementAt(i) == provider)
			{
				_dialogs.removeElementAt(i);
				_providers.removeElementAt(i);
			}
		}
	}

	/**
	 * @return the ids of every action offered on the type, as "dialogPath.actionId"
	 */
	public String[] getActionIDs(String type)
	{
		Vector ids = new Vector();
		for (int i = 0; i < _providers.size(); i++)
		{
			CATIActionProvider provider = (CATIActionProvider) _providers.elementAt(i);
			if (!Arrays.asList(provider.getSupportedTypes()).contains(type))
				continue;
			String[] actionIDs = provider.getActionIDs(type);
			for (int j = 0; j < actionIDs.length; j++)
				ids.addElement(((CATDialog) _dialogs.elementAt(i)).getPath() + "." + actionIDs[j]);
		}
		String[] result = new String[ids.size()];
		ids.copyInto(result);
		return result;
	}

	public CATActionDesc getActionInfo(String type, String ident)
	{
		CATIActionProvider provider = findProvider(ident);
		if (provider == null)
			return null;
		return provider.getActionInfo(type, ident.substring(ident.indexOf('.') + 1));
	}

	/**
	 * Runs the action "dialogPath.actionId" of the dialog's provider with the value.
	 * 
	 * @return whether the dialog offers that action on the type
	 */
	public boolean fireAction(String type, String ident, Object value)
	{
		CATIActionProvider provider = findProvider(ident);
		if (provider == null)
			return false;
		String actionID = ident.substring(ident.indexOf('.') + 1);
		if (!Arrays.asList(provider.getActionIDs(type)).contains(actionID))
			return false;
		provider.runAction(type, actionID, value);
		return true;
	}

	private CATIActionProvider findProvider(String ident)
	{
		int dot = ident.indexOf('.');
		if (dot < 0)
			return null;
		String path = ident.substring(0, dot);
		for (int i = 0; i < _dialogs.size(); i++)
		{
			if (((CATDialog) _dialogs.elementAt(i)).getPath().equals(path))
				return (CATIActionProvider) _providers.elementAt(i);
		}
		return null;
	}
}
