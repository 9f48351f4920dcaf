/*
 * Wraps a single ScmChangeSetDto in a public field and points to a fixed JSP; nothing here reads
 * the change set.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the changeSetAuthor tag
 */
public class ChangeSetAuthorWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * changeSet
	 */
	public ScmChangeSetDto changeSet;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Plain string literal, returned unchanged on every call.
		return "/gen/tagwrappers/ui/changeSetAuthor_wrapper.jsp";
	}
	
}
