/*
 * Holds the two templates used for MHTML export: an HTML decoration wrapper and CSS. The nested
 * subclass reads them from configured paths once Spring has set its properties. The init method
 * instead looks for a structured document tag with each key in a docx builder, and otherwise falls
 * back to the values of a default instance. A template found in the docx can embed that default
 * through the "${defaultTemplate}" placeholder.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.text.docx.DocxBuilder;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Velocity templates to produce the exported MHTml
 */
public class MhtmlExportResources {

	private static final Logger logger = Logger.getLogger(MhtmlExportResources.class);
	
	/** Raw decoration around the generated html */
	protected String htmlDecorationTemplate = "";
	
	/** Raw css to be included in mhtml */
	protected String cssTemplate = "";

	/**
	 * Fallback source for init; while it is null, getDefaultValues supplies an instance whose
	 * templates are empty strings.
	 */
	protected MhtmlExportResources defaultValues;

	
	/** Subclass that reads the templates from the configured paths after its properties are set */
	public static class MhtmlExportResourcesOnPath extends MhtmlExportResources implements InitializingBean {
			
		@Autowired
		private TemplateRenderer templateRenderer;
				
		private String htmlDecorationTemplatePath = "/html/mhtml-decoration.vm";
	
		public String getHtmlDecorationTemplatePath() {
			return htmlDecorationTemplatePath;
		}
		
		public void setHtmlDecorationTemplatePath(String htmlDecorationTemplatePath) {
			this.htmlDecorationTemplatePath = htmlDecorationTemplatePath;
		}
	
		private String cssTemplatePath = "/html/mhtml-export-css.vm";
		
		
		public String getCssTemplatePath() {
			return cssTemplatePath;
		}
		
		public void setCssTemplatePath(String cssTemplatePath) {
			this.cssTemplatePath = cssTemplatePath;
		}

	
		/**
		 * Runs after injection and property setting, so templateRenderer and both paths are
		 * available here; the loaded text replaces the empty parent defaults.
		 */
		@Override
		public void afterPropertiesSet() throws Exception {
			htmlDecorationTemplate = templateRenderer.readTemplateFile(htmlDecorationTemplatePath);
			cssTemplate = templateRenderer.readTemplateFile(cssTemplatePath);
		}

	
	}
	
	/**
	 * Overwrites both templates and returns this for chaining; with a null builder both simply
	 * take the default values.
	 */
	public MhtmlExportResources init(DocxBuilder docxBuilder) {
		htmlDecorationTemplate	= loadTemplate(docxBuilder, "mhtml-decoration", getDefaultValues().htmlDecorationTemplate);
		cssTemplate				= loadTemplate(docxBuilder, "mhtm-export-css", getDefaultValues().cssTemplate);
		return this;
	}

	private String loadTemplate(DocxBuilder docxBuilder, String key, String defaultValue) {
		if (docxBuilder != null) {
			String template = docxBuilder.extractSDTText(key, null);
			if (template != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Velocity template found in docx document:<" + key + ">, content=<" + template + ">");
				}
				// Only the first placeholder is replaced, e.g. "a ${defaultTemplate} b" with
				// default "X" gives "a X b"; a blank template found in the docx is returned
				// unchanged rather than falling back.
				if (!StringUtils.isBlank(template) && defaultValue != null) {
					template = StringUtils.replaceOnce(template, "${defaultTemplate}", defaultValue);
				}
				return template;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Using default value <" + defaultValue + ">");
		}
		return defaultValue;
	}

	public String getHtmlDecorationTemplate() {
		return htmlDecorationTemplate;
	}

	public String getCssTemplate() {
		return cssTemplate;
	}

	/**
	 * While unset, this returns a new empty instance on each call without storing it.
	 */
	public MhtmlExportResources getDefaultValues() {
		if (defaultValues == null) {
			return new MhtmlExportResources();
		}
		return defaultValues;
	}
	
	public void setDefaultValues(MhtmlExportResources defaultValues) {
		this.defaultValues = defaultValues;
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	
}
