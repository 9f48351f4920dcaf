/*
 * Carries a Spring BindingResult for a tag that shows errors and returns its constant wrapper JSP
 * path. BindingResult is the Errors subtype that also exposes the bound target and model.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import org.springframework.validation.BindingResult;

public class ShowSpringErrorsWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public BindingResult	errors;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/showSpringErrors_wrapper.jsp";
	}

}
