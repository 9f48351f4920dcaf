/*
 * Renders one tracker item revision per table row. The user is the revision's submitter, which the
 * inherited user columns display. The version and submission time each have a raw form for sorting
 * and a display form: a link and a formatted date.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class TrackerItemRevisionDecorator extends UserDecorator {

	/**
	 * Default constructor.
	 */
	public TrackerItemRevisionDecorator() {
		super();
	}

	/**
	 * Construct a decorator.
	 * @param req HTTP request
	 */
	public TrackerItemRevisionDecorator(final HttpServletRequest req) {
		super(req);
	}

	/**
	 * Accessor for current change record.
	 * @return TrackerItemRevisionDto
	 */
	public TrackerItemRevisionDto getRevision() {
		return (TrackerItemRevisionDto)getCurrentRowObject();
	}

	/**
	 * Accessor for user represented by the revision row.
	 * Returns the submitter.
	 * @return UserDto
	 */
	@Override
	public UserDto getUser() {
		// Overridden so the user columns of UserDecorator show the revision's submitter.
		return this.getRevision().getSubmitter();
	}

	/**
	 * Returns the raw number so version sorting is numeric, while getVersion returns markup.
	 */
	public Integer getSortVersion() {
		return this.getRevision().getVersion();
	}

	public String getVersion() {
		final HttpServletRequest req = (HttpServletRequest)getPageContext().getRequest();
		final TrackerItemRevisionDto revision = this.getRevision();
		// The link is the context path followed by the revision's own URL link, with the version
		// number as the link text.
		return "<a href=\"" + req.getContextPath() + revision.getUrlLink() + "\">" + revision.getVersion() + "</a>";
	}

	public Date getSortSubmittedAt() {
		return this.getRevision().getSubmittedAt();
	}

	public Object getSubmittedAt() {
		return formatDate(this.getRevision().getSubmittedAt());
	}

	public String getTransition(){
		final WorkflowTransitionDto transition = this.getRevision().getTransition();
		// Revisions without a workflow transition are labelled with the key for "Edit".
		String action = ((transition != null) ? transition.getName() : "Edit");
		return getText("tracker.transition." + action + ".label", action);
	}
}
