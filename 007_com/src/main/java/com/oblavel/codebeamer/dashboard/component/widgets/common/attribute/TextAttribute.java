package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.wiki.WikiPluginReferenceWikiMarkupRewriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Just a Text Area
 */
public class TextAttribute extends WidgetAttribute<String> {

	/**
	 * Constructor for framework
	 *
	 * @param value
	 * value of this attribute
	 * @param required
	 * true if this attribute is mandatory
	 * @param validationRequired
	 * true if validation of this attribute is required when new value is loaded after being modified by user.
	 */
	public TextAttribute(@JsonProperty("value") String value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<String> convert(String newValue) {
		// Null becomes the empty string because the base constructor rejects null. Any other text
		// is kept as entered.
		return new TextAttribute(newValue != null ? newValue : "", required, validationRequired);
	}

	@Override
	public void replaceIdsAfterImport(Map<Integer, Map<Integer, Integer>> ids, HttpServletRequest request) {
		// The ids map is keyed by entity type and drives the rewrite of references inside the wiki
		// markup.
		WikiPluginReferenceWikiMarkupRewriter rewriter = new WikiPluginReferenceWikiMarkupRewriter(request, null, ids);
		// The value is replaced in place, so this instance changes and no new attribute is
		// returned.
		value = rewriter.rewrite(value);
	}

	@Override
	public String toString() {
		return "TextAttribute [value=" + value + ", required=" + required + ", validationRequired=" + validationRequired + "]";
	}
}
