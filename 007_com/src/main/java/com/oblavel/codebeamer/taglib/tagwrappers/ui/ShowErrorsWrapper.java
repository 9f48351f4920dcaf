/*
 * Pairs a Spring Errors object with InfoMessages for a tag that displays errors, and returns the
 * constant path of its wrapper JSP. Either field is null until it is set.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import org.springframework.validation.Errors;

public class ShowErrorsWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public Errors		errors;

	public InfoMessages	messages;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/showErrors_wrapper.jsp";
	}

}
