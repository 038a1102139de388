package com.lanvebex.catjdialog.action;

/**
 * Stand-in for the dialog framework: the name and icon of an action.
 */
public class CATActionDesc
{
	private String	_name;
	private String	_icon;

	public CATActionDesc(String name, String icon)
	{
		_name = name;
		_icon = icon;
	}

	public String getName()
	{
		return _name;
	}

	public String getIcon()
	{
		return _icon;
	}
}
