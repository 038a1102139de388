package com.ibm.portal.navigation;

/**
 * Stand-in for the portal's page model: the node the user has selected.
 */
public interface NavigationSelectionModel
{
	public NavigationNode getSelectedNode();
}
