/*
 * Holds from and to ids, an association, a revision and a clearable switch for
 * suspectedLinkBadge_wrapper.jsp. The inherited render exposes it as tagFileWrapper and returns
 * trimmed text.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class SuspectedLinkBadgeWrapper extends TagFileWrapperBean implements TagFileWrapper {

public Integer from;
	public Integer to;
	public Boolean clearable;
	public AssociationDto association;
	public Integer revision;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/suspectedLinkBadge_wrapper.jsp";
	}
			
}
