/*
 * Carries a ScmChangeSetDto and a Boolean showChangedRevisions as public fields; left unset, the
 * Boolean stays null, which is distinct from false.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the changeSetFiles tag
 */
public class ChangeSetFilesWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * changeSet
	 */
	public ScmChangeSetDto changeSet;
	
	/**
	 * showChangedRevisions
	 */
	public Boolean showChangedRevisions;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Fixed JSP path in the same directory as the other wrappers of this package.
		return "/gen/tagwrappers/ui/changeSetFiles_wrapper.jsp";
	}
	
}
