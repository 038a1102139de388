package com.lanvebex.catjdialog;

/**
 * Stand-in for the dialog framework: a named dialog. A dialog without a parent has its name as
 * path.
 */
public class CATDialog
{
	private String	_name;

	public CATDialog(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public String getPath()
	{
		return _name;
	}

	/**
	 * Called by the callback source the dialog is registered with; a plain dialog ignores it.
	 */
	public void receiveNotification(CATNotification notification)
	{
	}
}
