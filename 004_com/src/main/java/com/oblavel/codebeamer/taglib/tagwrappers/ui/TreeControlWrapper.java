/*
 * Gathers twenty-six public String attributes and reports a fixed JSP path. They include ids
 * ending in Id, the two URLs url and settingsUrl, several fields whose names end in Handler or
 * FnName, cookie names, and switches such as editable, dndDisabled and useCheckboxPlugin. Every
 * one of them is text, switches included. The class parses, checks or defaults none of them, and
 * an unset field stays null.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the treeControl tag
 */
public class TreeControlWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * containerId
	 */
	public String containerId;
	
	/**
	 * url
	 */
	public String url;
	
	/**
	 * populateFnName
	 */
	public String populateFnName;
	
	/**
	 * layoutContainerId
	 */
	public String layoutContainerId;
	
	/**
	 * rightPaneId
	 */
	public String rightPaneId;
	
	/**
	 * headerDivId
	 */
	public String headerDivId;
	
	/**
	 * settingsUrl
	 */
	public String settingsUrl;
	
	/**
	 * editable
	 */
	public String editable;
	
	/**
	 * dndDisabled
	 */
	public String dndDisabled;
	
	/**
	 * populateContextMenuFnName
	 */
	public String populateContextMenuFnName;
	
	/**
	 * nodeCreatedHandler
	 */
	public String nodeCreatedHandler;
	
	/**
	 * nodeMovedHandler
	 */
	public String nodeMovedHandler;
	
	/**
	 * externalDropHandler
	 */
	public String externalDropHandler;
	
	/**
	 * checkMoveFnName
	 */
	public String checkMoveFnName;
	
	/**
	 * checkExternalDrop
	 */
	public String checkExternalDrop;
	
	/**
	 * nodeClickedHandler
	 */
	public String nodeClickedHandler;
	
	/**
	 * nodeSelectedHandler
	 */
	public String nodeSelectedHandler;
	
	/**
	 * disableMultipleSelection
	 */
	public String disableMultipleSelection;
	
	/**
	 * onlyTopLevel
	 */
	public String onlyTopLevel;
	
	/**
	 * treeVariableName
	 */
	public String treeVariableName;
	
	/**
	 * disableTreeCookies
	 */
	public String disableTreeCookies;
	
	/**
	 * initTreeOnPageLoad
	 */
	public String initTreeOnPageLoad;
	
	/**
	 * cookieNameOpenNodes
	 */
	public String cookieNameOpenNodes;
	
	/**
	 * layoutCookie
	 */
	public String layoutCookie;
	
	/**
	 * useCheckboxPlugin
	 */
	public String useCheckboxPlugin;
	
	/**
	 * revision
	 */
	public String revision;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Constant path that none of the twenty-six fields influence; as a plain string it must
		// match the JSP's location by hand, since nothing checks it at compile time.
		return "/gen/tagwrappers/ui/treeControl_wrapper.jsp";
	}
	
}
