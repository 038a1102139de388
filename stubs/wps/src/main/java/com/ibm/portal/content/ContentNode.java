package com.ibm.portal.content;

/**
 * Stand-in for the portal's page model: a page.
 */
public interface ContentNode
{
	public Object getObjectID();
}
