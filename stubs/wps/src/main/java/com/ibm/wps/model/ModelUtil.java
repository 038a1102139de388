package com.ibm.wps.model;

import com.ibm.portal.content.ContentNode;
import com.ibm.portal.navigation.NavigationNode;
import com.ibm.portal.navigation.NavigationSelectionModel;

import org.apache.jetspeed.portlet.PortletRequest;

/**
 * Stand-in for the portal's page model: a portal of one page, which is at once the selected
 * navigation node and its content. The portal puts it on each request under this class's name,
 * and the page's object ID is its name.
 */
public class ModelUtil implements NavigationSelectionModel, NavigationNode, ContentNode
{
	private String	_pageName;

	public ModelUtil(String pageName)
	{
		_pageName = pageName;
	}

	public static ModelUtil from(PortletRequest request)
	{
		return (ModelUtil) request.getAttribute(ModelUtil.class.getName());
	}

	public NavigationSelectionModel getNavigationSelectionModel()
	{
		return this;
	}

	public NavigationNode getSelectedNode()
	{
		return this;
	}

	public ContentNode getContentNode()
	{
		return this;
	}

	public Object getObjectID()
	{
		return _pageName;
	}
}
