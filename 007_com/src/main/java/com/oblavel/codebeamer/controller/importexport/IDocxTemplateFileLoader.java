package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Template lookups are scoped by the entity class the export starts from.
 */
public interface IDocxTemplateFileLoader {

	/**
	 * Lists names of docx template files.
	 */
	public List<DescribeableDto> getDocxTemplateNames(HttpServletRequest request, Class fromEntityClass);

	/**
	 * @param templateName name of the template to retrieve the content for
	 * @param singleEntityExport whether a single entity is exported, which selects the default template used as fallback
	 *
	 * @return gets content of a docx file contaning formatting properties for Word export
	 */
	public Pair<? extends InputStream, String> getDocxTemplateContent(HttpServletRequest request, Class fromEntityType, String templateName, boolean singleEntityExport) throws IOException;

	/**
	 * Template api http url used for template creation, deletion, upload.
	 */
	public String getDocxTemplateManagementUrl(HttpServletRequest request, Class fromEntityClass);
}
