/*
 * Holds the inputs for a tag that shows a name with team indicators, an AuxiliaryTeamContext and a
 * user id, as public fields. getJSPWrapper returns one fixed wrapper JSP path whatever the fields
 * hold.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.controller.support.shared.AuxiliaryTeamContext;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class NameWithTeamIndicatorsWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public AuxiliaryTeamContext	auxiliaryTeamContext;
	public Integer				userId;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/nameWithTeamIndicators_wrapper.jsp";
	}
}
