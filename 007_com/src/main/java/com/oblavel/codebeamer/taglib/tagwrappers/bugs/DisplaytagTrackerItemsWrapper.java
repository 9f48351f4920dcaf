/*
 * Gathers the settings of a tracker item table for displaytagTrackerItems_wrapper.jsp. These cover
 * the items and layout, selection, sorting, paging, export, extra column and inline editing. The
 * inherited render sets this object as the tagFileWrapper request attribute, renders that page and
 * returns its trimmed output.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Predicate;

public class DisplaytagTrackerItemsWrapper extends TagFileWrapperBean implements TagFileWrapper {

/**
 * items, defaultorder, requestURI and pagesize are typed Object, so this class neither checks nor
 * converts what is assigned to them.
 */
public Object items;
	public Integer reportId;
	public List layoutList;
	public TrackerSimpleLayoutDecorator decorator;
	public Boolean includeBaselineInTtId;
	/**
	 * Some switches, such as showContextMenu, forceOpenInNewWindow, hideIconColumn, globalSortable
	 * and isReview, are Strings rather than Booleans, so the exact text set is passed on.
	 */
	public String showContextMenu;
	public String forceOpenInNewWindow;
	public Boolean selection;
	public String selectionFieldName;
	public Boolean multiSelect;
	public Predicate allowSelectionPredicate;
	public String[] selectedItems;
	public Integer defaultsort;
	public Object defaultorder;
	public Object requestURI;
	public Object pagesize;
	public String excludedParams;
	public Boolean export;
	public Boolean clearNavigationList;
	public String paginationParamPrefix;
	public String htmlId;
	public String exportTypes;
	public Boolean exportMode;
	public Map extraColumn;
	public String extraColumnLabel;
	public String extraColumnClass;
	public String hideIconColumn;
	public String globalSortable;
	public String isReview;
	public Boolean hideItemChildrenHandler;
	public Boolean plannerMode;
	public Boolean inlineEdit;
	public Boolean inlineEditBuildTransitionMenu;
	public Boolean showHeaderIfEmpty;
	public Boolean resizableColumns;
	public Boolean disableResizableColumns;
	public Boolean browseTrackerMode;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/displaytagTrackerItems_wrapper.jsp";
	}
			
}
