/*
 * Gives itemBranchBadges_wrapper.jsp a tracker item, a branch, three boxed flags for divergence
 * and creation, and a target branch label. The inherited render exposes this object as the
 * tagFileWrapper request attribute.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class ItemBranchBadgesWrapper extends TagFileWrapperBean implements TagFileWrapper {

public TrackerItemDto item;
	public BranchDto branch;
	public Boolean itemDivergedOnMaster;
	public Boolean itemDivergedOnBranch;
	public Boolean itemCreatedOnBranch;
	public String targetBranchLabel;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/itemBranchBadges_wrapper.jsp";
	}
			
}
