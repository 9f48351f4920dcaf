/*
 * Carries a TestStepReference and the IdentifiableDto it belongs to for a link tag, and returns
 * the constant wrapper JSP path. Both fields are null until set.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.manager.testmanagement.TestStepReference;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class TestStepReferenceLinkWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public TestStepReference	testStepReference;
	public IdentifiableDto	source;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/testStepReferenceLink_wrapper.jsp";
	}
}
