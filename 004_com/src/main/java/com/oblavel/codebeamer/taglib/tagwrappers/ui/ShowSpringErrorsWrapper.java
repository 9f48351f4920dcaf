/*
 * Holds only a Spring BindingResult in its errors field and returns a fixed JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import org.springframework.validation.BindingResult;

/**
 * Wrapper for the showSpringErrors tag
 */
public class ShowSpringErrorsWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * errors
	 */
	public BindingResult errors;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Same literal on every call.
		return "/gen/tagwrappers/ui/showSpringErrors_wrapper.jsp";
	}
	
}
