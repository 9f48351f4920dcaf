package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Utilities for template selection.
 */
public class TemplateSelectionCommand {
	private static final Logger logger = Logger.getLogger(TemplateSelectionCommand.class);

	@Autowired
	private transient UploadStorage uploadStorage;
	@Autowired
	private transient ITemplateFileLoader templateFileLoader;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * A unique ID of the upload conversation
	 */
	private String uploadConversationId = UploadStorage.newConversationId();

	private String templateName;

	public String getUploadConversationId() {
		return uploadConversationId;
	}

	public void setUploadConversationId(String uploadConversationId) {
		this.uploadConversationId = uploadConversationId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		// Blank names are stored as null, which getTemplate reads as "nothing selected".
		this.templateName = StringUtils.trimToNull(templateName);
	}

	/**
	 * Initialize the variables for the JSP view
	 */
	public void initModel(HttpServletRequest request, Class entityType, Map<String, Object> model) {
		// Fills in the injected fields, which may be empty when this command is built from request
		// data.
		ControllerUtils.autoWire(this, request);

		Map<Integer, String> templateDescriptions = new HashMap<Integer, String>();
		List<DescribeableDto> templateNames = templateFileLoader.getTemplateNames(request, entityType);

		for (DescribeableDto template : templateNames) {
			String htmlWikiDescription = wikiMarkupProcessor.transformToHtml(request,
					template.getDescription(), template.getDescriptionFormat(), false);
			templateDescriptions.put(template.getId(), htmlWikiDescription);
		}

		model.put("templateDescriptions", templateDescriptions);
		model.put("templateNames", templateNames);

		String templateManagementUrl = templateFileLoader.getTemplateManagementUrl(request,
				entityType);
		if (templateManagementUrl != null) {
			// Wraps the management URL so it opens through the inline popup closer.
			templateManagementUrl = request.getContextPath()
					+ "/menu/closeInlinePopup.jsp?targetURL="
					+ templateManagementUrl;
		}
		model.put("templateManagementUrl", templateManagementUrl);
		model.put("downloadDefaultRoundtripTemplateUrl",
				"/downloadDefaultRoundtripTemplate.spr?entityType=" + entityType.getName());
	}

	public String useTemplate(HttpServletRequest request, DocxRoundtripExporter docxExporter,
			boolean singleEntityExport, RoundtripExportCommand.ExportKind exportKind) throws IOException {
		Pair<String, InputStream> template = getTemplate(request,
				docxExporter.getEntityType(), singleEntityExport, true, exportKind);
		if (template == null) {
			return null;
		}
		docxExporter.setDocxTemplateStream(template.getRight());
		return template.getLeft();
	}

	/**
	 * Returns (a kv-pair whose key is the template name used, and whose value is a stream having
	 * the template content) based on the selected or uploaded template.
	 *
	 * @param allowDefault
	 *            if TRUE then employs the default template when there is no uploaded or selected
	 *            template.
	 *            if FALSE then returns NULL if there is no uploaded or selected template
	 *
	 */
	public Pair<String, InputStream> getTemplate(HttpServletRequest request, Class entityType,
			boolean singleEntityExport, boolean allowDefault, RoundtripExportCommand.ExportKind exportKind)
			throws IOException {

		// An uploaded file always takes priority over a selected or default template.
		Map.Entry<String, File> uploadedTemplate = getUploadedTemplate(request);
		if (uploadedTemplate != null) {
			// The caller owns the returned stream and must close it.
			return Pair.of(uploadedTemplate.getKey(), (InputStream) new FileInputStream(uploadedTemplate.getValue()));
		}

		if (!allowDefault && getTemplateName()==null) {
			return null;
		}

		// The loader returns content first and name second; the pair is reversed here so the name
		// comes first.
		Pair<? extends InputStream, String> selectedTemplate = templateFileLoader.
				getTemplateContent(request, entityType, getTemplateName(), singleEntityExport, exportKind);
		// May return null even when a default is allowed, which useTemplate treats as no template
		// found.
		return selectedTemplate == null ? null : Pair.of(selectedTemplate.getRight(), (InputStream) selectedTemplate.getLeft());
	}

	/**
	 * The user must specify only 1 template document to upload.
	 *
	 * @see {@link UploadStorage}
	 * @return NULL if there is no uploaded template file available.
	 */
	public Map.Entry<String, File> getUploadedTemplate(HttpServletRequest request) {
		ControllerUtils.autoWire(this, request);

		UserDto user = ControllerUtils.getCurrentUser(request);
		UploadStorage.UploadConversation templateUpload = uploadStorage.getConversation(user, getUploadConversationId(), request);
		if (!templateUpload.isEmpty()) {
			// Only the first file of the upload conversation is used, and any other files are
			// ignored.
			Map.Entry<String, File> templateUploaded = (Map.Entry) templateUpload.getFilesMap().entrySet().iterator().next();
			logger.info("The user has uploaded a custom template, using this file:" + templateUploaded);

			if (templateUploaded.getValue() != null) {
				return templateUploaded;
			}

			logger.warn("Can not use upload file, this is null... ???");
		}

		return null;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
