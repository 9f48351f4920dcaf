package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Attributes of the report selector tag; every field is a wrapper type, so an unset attribute
 * arrives as null rather than a default.
 */
public class ReportSelectorWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/** Optional initial query */
	public String	queryString;

	/** Optional configuration for tracker to select */
	public Integer	trackerId;

	/** Optional configuration for release to select */
	public Integer	releaseId;

	/** Optional configuration for tracker of release to select */
	public Integer	releaseTrackerId;

	/**
	 * Project the selector works in; unlike the fields around it this carries no comment and may
	 * be required by the JSP.
	 */
	public Integer	projectId;

	/** Optional configuration for a specific view id */
	public Integer	viewId;
	/** Optional configuration for a specific default view id */
	public Integer	defaultViewId;

	/** shows the suggest box with group by */
	public Boolean	showGroupBy;

	/** shows the suggest box with order by */
	public Boolean	showOrderBy;

	/** hides the and/or */
	public Boolean	hideAndOr;

	/** maximum number of group by elements */
	public Integer	maxGroupByElements;

	/** maximum number of order by elements */
	public Integer	maxOrderByElements;

	/**
	 * Document view flags; the extended flag is separate, so both can be set at once.
	 */
	public Boolean	isDocumentView;

	public Boolean	isDocumentExtendedView;

	/** The id of the table when there are multiple reports on a single page */
	public String	trackerItemTableId;

	/** The id of the container where the table should be appended when there are multiple reports on a single page */
	public String	resultContainerId;

	/**
	 * Where results are rendered from, and the script callback run on them.
	 */
	public String	resultRenderUrl;

	public String	resultJsCallback;

	/**
	 * Filters are passed as strings, not collections; their format is decided by the JSP.
	 */
	public String	filterProjectIds;
	public String	filterTrackerIds;
	public Integer	traceabilityTrackerId;

	public Boolean	isPlanner;

	public Boolean	isBranchMode;

	/**
	 * Forces to trigger the query automatically when the tag is initialized.
	 */
	public Boolean	triggerResultAfterInit;

	public Boolean	contextualSearch;

	public Boolean	sticky;

	public Boolean	mergeToActionBar;

	public Boolean	onlyBranchableTrackers;

	public Boolean	autoHeight;

	public Boolean	useSimpleSelectedText;

	public Boolean	showResizeableColumns;

	@Override
	public String getJSPWrapper() {
		// Path must match the generated report selector JSP.
		return "/gen/tagwrappers/ui/reportSelector_wrapper.jsp";
	}
}
