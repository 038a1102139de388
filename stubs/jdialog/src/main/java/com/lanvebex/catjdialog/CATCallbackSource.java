package com.lanvebex.catjdialog;

import java.util.Vector;

/**
 * Stand-in for the dialog framework: hands each notification to the dialogs registered with it.
 */
public class CATCallbackSource
{
	private Vector	_dialogs	= new Vector();

	public void addCallback(CATDialog dialog)
	{
		if (!_dialogs.contains(dialog))
			_dialogs.addElement(dialog);
	}

	public void sendNotification(CATNotification notification)
	{
		for (int i = 0; i < _dialogs.size(); i++)
			((CATDialog) _dialogs.elementAt(i)).receiveNotification(notification);
	}
}
