/*
 * Passes one raw list, groups, to teamStatsRows_wrapper.jsp. The inherited render exposes this
 * object as the tagFileWrapper request attribute.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import java.util.List;

public class TeamStatsRowsWrapper extends TagFileWrapperBean implements TagFileWrapper {

public List groups;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/teamStatsRows_wrapper.jsp";
	}
			
}
