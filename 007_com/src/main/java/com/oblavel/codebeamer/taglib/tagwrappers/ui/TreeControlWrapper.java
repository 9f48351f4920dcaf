/*
 * Collects the configuration for a tree control: container and layout ids, data and settings URLs,
 * JavaScript handler and function names, checkbox and cookie options, and search settings.
 * getJSPWrapper returns the constant wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class TreeControlWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String	containerId;
	public String	url;
	public String	populateFnName;
	public String	layoutContainerId;
	public String	rightPaneId;
	public String	headerDivId;
	public String	settingsUrl;
	/**
	 * Like the other options in this class, editable and dndDisabled are typed String rather than
	 * Boolean. This class stores whatever text is given and does no parsing or defaulting.
	 */
	public String	editable;
	public String	dndDisabled;
	public String	populateContextMenuFnName;
	public String	ajaxContextMenuUrl;
	public String	ajaxContextMenuLiAttr;
	public String	nodeCreatedHandler;
	public String	nodeMovedHandler;
	public String	externalDropHandler;
	public String	nodeClickedHandler;
	public String	disableMultipleSelection;
	public String	onlyTopLevel;
	public String	skipExpandCollapseInContextMenu;
	public String	treeVariableName;
	public String	disableTreeCookies;
	public String	cookieNameOpenNodes;
	public String	layoutCookie;
	public String	config;
	public String	useCheckboxPlugin;
	public String	restrictCheckboxCascade;
	public String	checkboxName;
	public String	isPopup;
	public String	revision;
	public String	disableContextMenu;
	public String	eventHandlerScope;
	public String	checkExternalDrop;
	public String	checkMoveFnName;
	public String	searchConfig;
	public String	initTreeOnPageLoad;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/treeControl_wrapper.jsp";
	}
}
