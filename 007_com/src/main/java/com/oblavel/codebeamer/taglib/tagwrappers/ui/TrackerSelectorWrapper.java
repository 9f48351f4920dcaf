/*
 * Holds the settings for a tracker selector: the selected value, the callback and HTML names, the
 * project, the filters and the branch and multiple-choice options. getJSPWrapper returns the
 * constant wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class TrackerSelectorWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String	selectedValue;
	public String	callbackFunctionName;
	public String	htmlName;
	public String	projectId;
	public String	onlyFilteredTrackers;
	public Boolean	showBranches;
	public String	listBranchesOnTopLevel;
	public String	filterTrackerIds;
	public Boolean	multiple;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/trackerSelector_wrapper.jsp";
	}
}
