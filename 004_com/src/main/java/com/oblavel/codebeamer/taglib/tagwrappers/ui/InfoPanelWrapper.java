/*
 * Carries an InfoMessages instance and an id string as public fields and reports a fixed JSP path;
 * the messages are only referenced here, never read.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the infoPanel tag
 */
public class InfoPanelWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * infoMessages
	 */
	public InfoMessages infoMessages;
	
	/**
	 * id
	 */
	public String id;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Constant path.
		return "/gen/tagwrappers/ui/infoPanel_wrapper.jsp";
	}
	
}
