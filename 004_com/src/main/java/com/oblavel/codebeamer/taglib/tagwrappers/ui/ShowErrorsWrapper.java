/*
 * Carries a Spring BindingResult and an InfoMessages instance side by side as public fields and
 * names a fixed JSP; neither is inspected here.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import org.springframework.validation.BindingResult;

/**
 * Wrapper for the showErrors tag
 */
public class ShowErrorsWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * errors
	 */
	public BindingResult errors;
	
	/**
	 * messages
	 */
	public InfoMessages messages;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Literal path, returned as is.
		return "/gen/tagwrappers/ui/showErrors_wrapper.jsp";
	}
	
}
