package com.lanvebex.catjdialog.action;

/**
 * Stand-in for the dialog framework: offers actions on types of objects.
 */
public interface CATIActionProvider
{
	public String[] getSupportedTypes();

	public String[] getActionIDs(String type);

	public CATActionDesc getActionInfo(String type, String actionID);

	public void runAction(String type, String actionID, Object value);
}
