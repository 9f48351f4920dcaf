/*
 * Carries one tracker, branch, to the branch style JSP. The inherited render puts this object on
 * the request as tagFileWrapper and returns the trimmed page output.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class BranchStyleWrapper extends TagFileWrapperBean implements TagFileWrapper {

public TrackerDto branch;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/branchStyle_wrapper.jsp";
	}
			
}
