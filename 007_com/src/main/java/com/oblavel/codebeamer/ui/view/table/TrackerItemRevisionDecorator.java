/*
 * Renders the rows of a tracker item's revision history, where each row is a
 * TrackerItemRevisionDto. Each row shows the version as a link, the submitter, the submit date and
 * the workflow transition behind the revision. The sort getters return the raw version and date
 * next to the formatted values.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.support.VersionUrlBuilder;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class TrackerItemRevisionDecorator extends UserDecorator {

	/**
	 * This request attribute holds a version number; in getVersion, only revisions below it get
	 * the data-version marker.
	 */
	private static final String BASELINE_VERSION_BOUNDARY_ATTRIBUTE = "baselineVersionBoundary";

	private final VersionUrlBuilder versionUrlBuilder = new VersionUrlBuilder();

	public TrackerItemRevisionDecorator() {
		super();
	}

	public TrackerItemRevisionDecorator(HttpServletRequest request) {
		super(request);
	}

	public TrackerItemRevisionDto getRevision() {
		return (TrackerItemRevisionDto) getCurrentRowObject();
	}

	@Override
	public UserDto getUser() {
		return getRevision().getSubmitter();
	}

	public Integer getSortVersion() {
		return getRevision().getVersion();
	}

	public String getVersion() {
		final HttpServletRequest request = (HttpServletRequest) getPageContext().getRequest();
		final TrackerItemRevisionDto revision = getRevision();

		final Integer baselineVersionBoundary = (Integer) request.getAttribute(BASELINE_VERSION_BOUNDARY_ATTRIBUTE);

		final StringBuilder builder = new StringBuilder();
		// A deleted item shows the plain version number with no link.
		if (revision.getDto() != null && revision.getDto().isDeleted()) {
    		builder.append(revision.getVersion());
		} else {
			final String url = versionUrlBuilder.buildVersionUrlForTrackerItemRevisionDto(request.getContextPath(), revision);

			builder.append("<a ");
			// Without a boundary, every link gets data-version. With one, only versions strictly
			// below it do, so boundary 5 marks versions 1 to 4 but not 5.
			if (baselineVersionBoundary == null || (baselineVersionBoundary != null && baselineVersionBoundary > revision.getVersion())) {
				builder.append("data-version=\"");
				builder.append(revision.getVersion().toString());
				builder.append("\" ");
			}
			builder.append("href=\"");
			builder.append(url);
			builder.append("\">");
			builder.append(revision.getVersion());
			builder.append("</a>");
		}
		return builder.toString();
	}

	public Date getSortSubmittedAt() {
		return getRevision().getSubmittedAt();
	}

	public Object getSubmittedAt() {
		return formatDate(getRevision().getSubmittedAt());
	}

	public String getTransition() {
		final WorkflowTransitionDto transition = getRevision().getTransition();

		// A revision without a transition shows as Edit, or as Delete when the item is deleted.
		// The action forms the key tracker.transition.<action>.label, and the HTML-escaped action
		// is the fallback.
		String action = transition != null ? transition.getName() : "Edit";
		if (transition == null && getRevision().getDto() != null && getRevision().getDto().isDeleted()) {
			action = "Delete";
		}
		String label = getText("tracker.transition." + action + ".label", StringEscapeUtils.escapeHtml(action));
		if (transition != null && transition.isDeleted()) {
			// A transition marked deleted is shown struck through.
			label = "<del>" + label + "</del>";
		}
		return label;
	}

}
