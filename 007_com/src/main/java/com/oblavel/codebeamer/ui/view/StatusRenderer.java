package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.Translations;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A centralized class to render the status of an IssueDTO in HTML.
 * 
 * It handles the CSS styles as well as the translation
 */

public class StatusRenderer {
	private SimpleMessageResolver simpleMessageResolver;

	public StatusRenderer(HttpServletRequest request) {
		// The context path is passed along but the other constructor does not keep it.
		this( request.getContextPath(), SimpleMessageResolver.getInstance( request ) );
	}

	public StatusRenderer(String contextPath, SimpleMessageResolver simpleMessageResolver) {
		this.simpleMessageResolver = simpleMessageResolver;
	}

	/**
	 * Returns "--" when the status or its translated label is missing or blank; otherwise the
	 * translated label, wrapped in styled HTML when a style is found.
	 */
	public String render(IssueStatusStyles issueStatusStyles, TrackerItemDto status) {
		String statusName = null;
		if ( status != null && status.getStatus() != null ) {
			statusName = Translations.translateChoiceLabel( status.getStatus(), simpleMessageResolver );
		}

		if ( StringUtils.isBlank( statusName ) ) {
			return "--";
		}

		String statusHtml = null;
		if ( issueStatusStyles != null ) {

			// Style lookup runs only after a non-blank label, so status is known to be non-null
			// here.
			IssueStatusStyles.Style style = issueStatusStyles.getStyle( status, false );
			if ( style != null && status.getStatus() != null ) {
				statusHtml = style.renderHtml( statusName );
			}
		}

		// With no style list or no matching style, the HTML-escaped translated label is returned.
		if ( statusHtml == null ) {
			statusHtml = StringEscapeUtils.escapeHtml( statusName );
		}

		return statusHtml;
	}
}
