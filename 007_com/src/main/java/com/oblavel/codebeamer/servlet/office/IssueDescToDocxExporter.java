/*
 * Exports tracker items to DOCX through the office-edit exporter, supplying each item's
 * description as the value the templates get from contentLoader.
 */
package com.oblavel.codebeamer.servlet.office;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

/**
 * This class helps in exporting tracker item descriptions in Docx format.
 * 
 *
 */
public class IssueDescToDocxExporter extends AbstractOfficeEditRoundtripExporter<TrackerItemDto> {

    public IssueDescToDocxExporter(HttpServletRequest request, VelocityContext velocityContext) {
        super(request, velocityContext);
    }

    @Override
    protected String loadContent(TrackerItemDto input) {
        // The stored description is returned with no conversion.
        return input.getDescription();
    }

}
