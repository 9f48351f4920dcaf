/*
 * Exports tracker items to DOCX for Office editing and supplies each item's description as the
 * content that the base exporter's contentLoader inserts.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

public class IssueDescToDocxExporter extends AbstractOfficeEditRoundtripExporter<TrackerItemDto> {

	public IssueDescToDocxExporter(HttpServletRequest request, VelocityContext velocityContext) {
		super(request, velocityContext);
	}
	
	@Override
	protected String loadContent(TrackerItemDto input) {
		return input.getDescription();
	}
}
