package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Attributes of the rating tag; entity is the object being rated.
 */
public class RatingWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/** Whether the rating is disabled. */
	public Boolean		disabled;
	/** Whether the rating is used for voting. */
	public Boolean		voting;
	/** Render only for wiki pages or issues if true. */
	public Boolean		onlyForWikiOrIssue;
	/** Heading of the rating. */
	public String		title;
	/** Extra style for the surrounding cell. */
	public String		cssClass;

	/**
	 * The rated object, typed only as an identifiable DTO so any entity kind can be passed.
	 */
	public IdentifiableDto entity;

	@Override
	public String getJSPWrapper() {
		// Path must match the generated rating JSP; every field here is nullable.
		return "/gen/tagwrappers/ui/rating_wrapper.jsp";
	}

}
