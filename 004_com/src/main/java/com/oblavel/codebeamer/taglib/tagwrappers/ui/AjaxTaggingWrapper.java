/*
 * Carries nine public attribute values: an IdentifiableDto entity, separate string entityTypeId
 * and entityId, four Boolean flags and three strings. It names its JSP through getJSPWrapper. No
 * field is checked against another, so entity and the two id strings can disagree, and an unset
 * Boolean stays null rather than false.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the ajaxTagging tag
 */
public class AjaxTaggingWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * entity
	 */
	public IdentifiableDto entity;
	
	/**
	 * entityTypeId
	 */
	public String entityTypeId;
	
	/**
	 * entityId
	 */
	public String entityId;
	
	/**
	 * on
	 */
	public Boolean on;
	
	/**
	 * favourite
	 */
	public Boolean favourite;
	
	/**
	 * tagName
	 */
	public String tagName;
	
	/**
	 * cssClass
	 */
	public String cssClass;
	
	/**
	 * cssStyle
	 */
	public String cssStyle;
	
	/**
	 * enabled
	 */
	public Boolean enabled;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Fixed literal path, unaffected by any field.
		return "/gen/tagwrappers/ui/ajaxTagging_wrapper.jsp";
	}
	
}
