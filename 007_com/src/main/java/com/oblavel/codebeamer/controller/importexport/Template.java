/*
 * Holds a text with an optional language, and its nested SdtTemplateExtractor builds such objects
 * from SDT blocks during a docx traversal. The extractor tracks the last language seen on any
 * node, ignoring codes that start with "hu", before the normal SDT handling runs. Each result
 * therefore carries the language in effect when its block closed.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.text.docx.DocxUtils;
import com.oblavel.codebeamer.text.docx.Traversals;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A template text, which may be localized.
 */
public class Template {
	private static final Logger logger = Logger.getLogger(Template.class);
	private String text;
	private String language;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String toString() {
		return "Template[text=<" + StringUtils.abbreviate(this.text, 100) + ">, language=" + this.language + "]";
	}

	public static boolean isEmpty(Template template) {
		// Null or empty text counts as empty; whitespace-only text does not.
		return template == null || StringUtils.isEmpty(template.getText());
	}

	/**
	 * Extracts the text content of SDT blocks together with the last seen language,
	 * ignoring hungarian languages.
	 */
	public static class SdtTemplateExtractor extends SdtTextContentExtractor<Template> {
		/**
		 * Null until a non-ignored language is seen, and kept across blocks rather than reset per
		 * block.
		 */
		private String currentLanguage = null;

		@Override
		public void enter(Object o, Traversals<Template> traversals) {
			final String language = DocxUtils.getCTLanguage(o);
			if (language != null) {
				// The check ignores case, so "hu-HU" and "HU" are both skipped and the previous
				// language stays.
				if (language.toLowerCase().startsWith("hu")) {
					if (logger.isDebugEnabled()) {
						logger.debug("Ignoring hungarian language " + language);
					}
				} else {
					this.currentLanguage = language;
				}
			}
			// The language is updated before super.enter, so a language on the SDT node itself
			// already applies to its block.
			super.enter(o, traversals);
		}

		@Override
		protected Template createResult(String text, Object o) {
			final Template template = new Template();
			template.setText(text);
			template.setLanguage(currentLanguage);
			return template;
		}
	}
}
