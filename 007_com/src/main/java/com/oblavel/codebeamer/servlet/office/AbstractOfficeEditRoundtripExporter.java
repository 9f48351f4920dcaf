/*
 * Builds DOCX files from named entities for editing in Office. It does this by configuring the
 * inherited roundtrip exporter rather than writing its own rendering. The constructor prepares the
 * Velocity context, turns off field updates on load, sets the entity type to WikiPageDto and
 * selects the "Basic-template.docx" template from the webapp's "docxtemplates" folder. Each export
 * call first registers a "contentLoader" function that forwards to the subclass's loadContent. It
 * then installs simple-export options and hands the work to the superclass.
 */
package com.oblavel.codebeamer.servlet.office;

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

/**
 * Exporter class which can be used to generate roundtrip exports from Documents/Wiki content
 *
 */
public abstract class AbstractOfficeEditRoundtripExporter<T extends NamedDto> extends DocxRoundtripExporter<T> {
	private static final Logger logger = Logger.getLogger(AbstractOfficeEditRoundtripExporter.class);

	/**
	 * Filled on the first getDefaultTemplateFile call, so the template path is resolved once per
	 * exporter instance.
	 */
	private File defaultTemplateFileCached;

    public AbstractOfficeEditRoundtripExporter(HttpServletRequest request, VelocityContext velocityContext) {
        // The superclass receives the context returned by initVelocityContext, built from the
        // given context and the request, not the caller's context as passed.
        super(request, DocxRoundtripExporter.initVelocityContext(null, velocityContext, request));
		setAllowUpdateFieldsOnLoad(false);
		setEntityType(WikiPageDto.class);
		File defaultTemplate = null;
		try {
			// Runs during construction, so an overriding getDefaultTemplateFile executes before
			// any subclass field initializers.
			defaultTemplate = getDefaultTemplateFile();
			setDocxTemplateFile(defaultTemplate);
		} catch (FileNotFoundException ex) {
			// A failed template setup only logs a warning; construction still completes.
			logger.warn("Can not find default template, using an empty one. File:" + defaultTemplate, ex);
		}
	}
	
    /**
     * Supplies the body of one entity; templates reach it through the "contentLoader" function
     * registered in export.
     */
    protected abstract String loadContent(T input);
    
	@Override
	public File export(DescribeableDto rootEntity, Collection<T> entities) throws IOException, InvalidFormatException,
			Docx4JException, MessagingException, DatatypeConfigurationException, TooManyItemsDocxExportException {
	    // Put in place before super.export so HTML part templates can call
	    // contentLoader.apply(entity); each export call replaces the previous entry.
	    htmlPartContext.put("contentLoader",new Function<T, String>() {
	        @Override
	        public String apply(T input) {
	            return loadContent(input);
	        }
        });
		// New options on every call: simple export, no editable markers, and plugins exported as
		// source.
		RoundtripExportOptions options = new RoundtripExportOptions();
		options.setSimpleExport(true);
		options.setAddEditableMarkers(false);

		options.setExportPluginsAsSource(true);
		setExportOptions(options);
		return super.export(rootEntity, entities);
	}

    public final void setUser(UserDto user) {
        this.user = user;
    }

    @Override
    public final Integer getHeadingLevel(T entity) {
        // Every entity is reported at level 0, so all exported entities share one heading level
        // whatever their hierarchy.
        return 0;
    }
	
	/**
	 * Returns the Word template file that is used to render the final output document.
	 * 
	 * @return
	 */
	protected File getDefaultTemplateFile() {
		if (defaultTemplateFileCached == null) {
			defaultTemplateFileCached = findTemplateFile("Basic-template.docx");
		}

		return defaultTemplateFileCached;
	}

	/**
	 * Finds a template file which is used as base docx file for the export. The template file must be under the webapp root folder: "docxtemplates".
	 * 
	 * @param name
	 * @return
	 */
	protected File findTemplateFile(String name) {
		final ServletContext servletContext = request.getSession().getServletContext();
		String path = servletContext.getRealPath("docxtemplates");
		// The File is built from the path without checking that it exists.
		return new File(path, name);
	}
}
