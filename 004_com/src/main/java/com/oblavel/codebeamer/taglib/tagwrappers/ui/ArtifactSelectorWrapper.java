/*
 * Collects sixteen public String attributes and returns a fixed JSP path from getJSPWrapper. Every
 * value is held as text rather than as a Boolean or a number, including switches such as
 * disableTree, disableSearch and onlyTopLevel and the size treeHeight. No parsing, defaulting or
 * range check happens here, so any conversion is left to whatever reads the fields.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the artifactSelector tag
 */
public class ArtifactSelectorWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * jsVariable
	 */
	public String jsVariable;
	
	/**
	 * treeUrl
	 */
	public String treeUrl;
	
	/**
	 * treePopulatorFn
	 */
	public String treePopulatorFn;
	
	/**
	 * exclude
	 */
	public String exclude;
	
	/**
	 * disableTree
	 */
	public String disableTree;
	
	/**
	 * disableSearch
	 */
	public String disableSearch;
	
	/**
	 * disableHistory
	 */
	public String disableHistory;
	
	/**
	 * disableTreeMultipleSelection
	 */
	public String disableTreeMultipleSelection;
	
	/**
	 * onlyTopLevel
	 */
	public String onlyTopLevel;
	
	/**
	 * treeVariableName
	 */
	public String treeVariableName;
	
	/**
	 * treePaneTitle
	 */
	public String treePaneTitle;
	
	/**
	 * hideHeader
	 */
	public String hideHeader;
	
	/**
	 * treeHeight
	 */
	public String treeHeight;
	
	/**
	 * showTreeSearchBox
	 */
	public String showTreeSearchBox;
	
	/**
	 * initTreeOnPageLoad
	 */
	public String initTreeOnPageLoad;
	
	/**
	 * selectorClickHandler
	 */
	public String selectorClickHandler;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Literal path that does not vary with any field, so every instance of this class points
		// to the same JSP.
		return "/gen/tagwrappers/ui/artifactSelector_wrapper.jsp";
	}
	
}
