/*
 * Holds an IdentifiableDto entity and a Boolean voting flag, which stays null until set, and names
 * a fixed JSP.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the rating tag
 */
public class RatingWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * entity
	 */
	public IdentifiableDto entity;
	
	/**
	 * voting
	 */
	public Boolean voting;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Literal path, the same for every entity.
		return "/gen/tagwrappers/ui/rating_wrapper.jsp";
	}
	
}
