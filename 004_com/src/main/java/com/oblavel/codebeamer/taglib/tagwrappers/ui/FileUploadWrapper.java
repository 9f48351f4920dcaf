/*
 * Collects twelve public upload attributes and reports a fixed JSP path. Three flags, single,
 * getPreviouslyUploadedFiles and lazyInit, are Boolean, whereas flatBox and
 * integrateWithWysiwygEditor are kept as strings. getPreviouslyUploadedFiles is a field, not a
 * getter.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the fileUpload tag
 */
public class FileUploadWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * single
	 */
	public Boolean single;
	
	/**
	 * conversationFieldName
	 */
	public String conversationFieldName;
	
	/**
	 * uploadConversationId
	 */
	public String uploadConversationId;
	
	/**
	 * getPreviouslyUploadedFiles
	 */
	public Boolean getPreviouslyUploadedFiles;
	
	/**
	 * submitUrlOnComplete
	 */
	public String submitUrlOnComplete;
	
	/**
	 * onAllUploadsCompleteSuccessCallback
	 */
	public String onAllUploadsCompleteSuccessCallback;
	
	/**
	 * cssClass
	 */
	public String cssClass;
	
	/**
	 * cssStyle
	 */
	public String cssStyle;
	
	/**
	 * flatBox
	 */
	public String flatBox;
	
	/**
	 * dndControlMessageCode
	 */
	public String dndControlMessageCode;
	
	/**
	 * integrateWithWysiwygEditor
	 */
	public String integrateWithWysiwygEditor;
	
	/**
	 * lazyInit
	 */
	public Boolean lazyInit;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Fixed path; it does not depend on any field value.
		return "/gen/tagwrappers/ui/fileUpload_wrapper.jsp";
	}
	
}
