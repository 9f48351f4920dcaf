package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;

public interface ITemplateFileLoader {
    /**
     * Lists the templates offered for the given entity class; the request carries the caller's
     * context for looking them up.
     */
    List<DescribeableDto> getTemplateNames(HttpServletRequest request, Class entityClass);

    /**
     * Returns the selected template content wrapped into an InputStream and the template's media type (mime type)
     */
    Pair<? extends InputStream, String> getTemplateContent(HttpServletRequest request, Class entityClass, String selectedTemplate, boolean singleEntityExport, RoundtripExportCommand.ExportKind exportKind) throws IOException;

    /**
     * Returns the URL of the template management page
     */
    String getTemplateManagementUrl(HttpServletRequest request, Class entityClass);
}
