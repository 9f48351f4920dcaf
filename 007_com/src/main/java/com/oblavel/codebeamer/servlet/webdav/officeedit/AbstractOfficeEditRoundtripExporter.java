/*
 * Provides a base for exporters that turn one kind of entity into a Word document for Office
 * editing, built on the roundtrip DOCX exporter. The constructor prepares the Velocity context,
 * turns off field updates on load, sets the entity type to wiki page and installs a default
 * template from the web application's docxtemplates folder. Each export puts a contentLoader
 * function into the HTML part context, which delegates to the subclass's loadContent. It then
 * applies a fixed set of export options before handing off to the superclass export.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.google.common.base.Function;
import com.oblavel.codebeamer.controller.importexport.DocxRoundtripExporter;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportOptions;
import com.oblavel.codebeamer.controller.importexport.TooManyItemsDocxExportException;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

import javax.mail.MessagingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;

public abstract class AbstractOfficeEditRoundtripExporter<T extends NamedDto> extends DocxRoundtripExporter<T> {

	private static final Logger logger = Logger.getLogger(AbstractOfficeEditRoundtripExporter.class);

	private File defaultTemplateFileCached;

	public AbstractOfficeEditRoundtripExporter(HttpServletRequest request, VelocityContext velocityContext) {
		super(request, DocxRoundtripExporter.initVelocityContext(null, velocityContext, request));

		setAllowUpdateFieldsOnLoad(false);
		setEntityType(WikiPageDto.class);

		File defaultTemplate = null;
		// If setting the template throws FileNotFoundException, the warning is logged and
		// construction still completes without that template.
		try {
			defaultTemplate = getDefaultTemplateFile();
			setDocxTemplateFile(defaultTemplate);
		} catch (FileNotFoundException ex) {
			logger.warn("Can not find default template, using an empty one. File:"+defaultTemplate, ex);
		}
	}

	@Override
	public File export(DescribeableDto rootEntity, Collection<T> entities) throws IOException, InvalidFormatException, Docx4JException,
			MessagingException, DatatypeConfigurationException, TooManyItemsDocxExportException {
		// Registered again on every export, so the HTML part rendering reaches loadContent under
		// the key contentLoader.
		htmlPartContext.put("contentLoader", new Function<T, String>() {
			@Override
			public String apply(T input) {
				return loadContent(input);
			}
		});

		// A fresh options object is installed on each call, replacing any options set earlier:
		// simple export, no editable markers, plugins exported as source.
		RoundtripExportOptions options = new RoundtripExportOptions();
		options.setSimpleExport(true);
		options.setAddEditableMarkers(false);
		options.setExportPluginsAsSource(true);
		setExportOptions(options);

		return super.export(rootEntity, entities);
	}

	protected abstract String loadContent(T input);

	public final void setUser(UserDto user) {
		this.user = user;
	}

	@Override
	public final Integer getHeadingLevel(T entity) {
		// Final and fixed at 0, so no subclass can assign entities a heading level.
		return 0;
	}

	protected File getDefaultTemplateFile() {
		// Resolves the template path once and caches the File. The file's existence is not checked
		// here.
		if (defaultTemplateFileCached == null) {
			defaultTemplateFileCached = findTemplateFile("Basic-template.docx");
		}
		return defaultTemplateFileCached;
	}

	protected File findTemplateFile(String name) {
		// Needs the request's session to reach the servlet context; getSession creates a session
		// if none exists.
		ServletContext servletContext = request.getSession().getServletContext();
		String path = servletContext.getRealPath("docxtemplates");
		return new File(path, name);
	}

}
