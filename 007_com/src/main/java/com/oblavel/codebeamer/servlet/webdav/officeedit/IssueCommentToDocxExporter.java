/*
 * Exports artifacts to DOCX for Office editing and supplies each artifact's description as the
 * content that the base exporter's contentLoader inserts.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

public class IssueCommentToDocxExporter extends AbstractOfficeEditRoundtripExporter<ArtifactDto> {

	public IssueCommentToDocxExporter(HttpServletRequest request, VelocityContext velocityContext) {
		super(request, velocityContext);
	}

	@Override
	protected String loadContent(ArtifactDto input) {
		return input.getDescription();
	}

}
