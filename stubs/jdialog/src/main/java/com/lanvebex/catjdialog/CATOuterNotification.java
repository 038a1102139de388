package com.lanvebex.catjdialog;

/**
 * Stand-in for the dialog framework: a notification that carries a text from outside the dialogs.
 */
public class CATOuterNotification extends CATNotification
{
	private String	_text;

	public CATOuterNotification(String text)
	{
		_text = text;
	}

	public String toString()
	{
		return _text;
	}
}
