/*
 * Carries one branch to trackerBranchBadge_wrapper.jsp. The inherited render stores this object as
 * the tagFileWrapper request attribute and returns the page output trimmed.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class TrackerBranchBadgeWrapper extends TagFileWrapperBean implements TagFileWrapper {

public BranchDto branch;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/trackerBranchBadge_wrapper.jsp";
	}
			
}
