/*
 * Public fields hold the artifact selector tag's attribute values and getJSPWrapper returns a
 * fixed wrapper JSP path; nothing here converts them.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import java.util.Collection;

public class ArtifactSelectorWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	// Tag attributes
	public String jsVariable;
	public String treeUrl;
	public String treePopulatorFn;
	public String exclude;
	/**
	 * This and the similar flags below are Strings, not Booleans, so assigned text is kept as
	 * given.
	 */
	public String disableTree;
	public String disableSearch;
	public String disableHistory;
	public String enableExternalUrls;
	/**
	 * Raw Collection, so element types are not checked at compile time.
	 */
	public Collection externalUrlItems;
	public Collection selectedHistoryValues;
	public String disableTreeMultipleSelection;
	public String onlyTopLevel;
	public String treeVariableName;
	public String treePaneTitle;
	public String hideHeader;
	public String treeHeight;
	public String showTreeSearchBox;
	public String initTreeOnPageLoad;
	public String selectorClickHandler;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/artifactSelector_wrapper.jsp";
	}
}
