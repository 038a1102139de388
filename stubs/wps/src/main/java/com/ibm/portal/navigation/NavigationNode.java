package com.ibm.portal.navigation;

import com.ibm.portal.content.ContentNode;

/**
 * Stand-in for the portal's page model: a node of the navigation.
 */
public interface NavigationNode
{
	public ContentNode getContentNode();
}
