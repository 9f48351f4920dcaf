/*
 * Holds the file upload tag's many attribute values as public fields and returns a constant
 * wrapper JSP path; no value is read or checked here.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class FileUploadWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	// Tag attributes
	public Boolean single;
	public String conversationFieldName;
	public String uploadConversationId;
	/**
	 * A field, not a getter method, despite its get prefix.
	 */
	public Boolean getPreviouslyUploadedFiles;
	public Boolean elastic;
	public String submitUrlOnComplete;
	public String submitFormOnComplete;
	public String onAllUploadsCompleteSuccessCallback;
	public String onSubmitCallback;
	public String onCompleteCallback;
	public String cssClass;
	public String cssStyle;
	/**
	 * Typed String, unlike the Boolean flags, so the text is kept unconverted.
	 */
	public String flatBox;
	public String dndControlMessageCode;
	public String dndDropHereMessageCode;
	public String integrateWithWysiwygEditor;
	public Boolean lazyInit;
	public Boolean ajax;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/fileUpload_wrapper.jsp";
	}
}
