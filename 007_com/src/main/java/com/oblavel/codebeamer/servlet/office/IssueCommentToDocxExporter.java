/*
 * Exports artifacts to DOCX through the office-edit exporter, using each artifact's description as
 * its content.
 */
package com.oblavel.codebeamer.servlet.office;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

public class IssueCommentToDocxExporter extends AbstractOfficeEditRoundtripExporter<ArtifactDto> {

    public IssueCommentToDocxExporter(HttpServletRequest request, VelocityContext velocityContext) {
        super(request, velocityContext);
    }

    @Override
    protected String loadContent(ArtifactDto input) {
        // Returned unchanged; a null description gives null content.
        return input.getDescription();
    }

}
