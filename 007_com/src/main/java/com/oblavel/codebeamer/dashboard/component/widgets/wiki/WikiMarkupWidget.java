package com.oblavel.codebeamer.dashboard.component.widgets.wiki;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TextAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.HashMap;
import java.util.Map;

/**
 * Widget that renders any wiki markup (plugins included) in HTML format.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class WikiMarkupWidget extends AbstractRenderedWidget<WikiMarkupWidget> {

	private static final String VERSION = "1.0.0";
	/**
	 * The only key in the descriptor.
	 */
	public static final String MARKUP_ATTRIBUTE_NAME = "markup";

	/**
	 * The injection ids name the renderer beans to use, so they must match those beans'
	 * qualifiers.
	 */
	public WikiMarkupWidget(@JsonProperty("id") final String id,
					  @JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
					  @JacksonInject("wikiMarkupWidgetHtmlRenderer") final Renderer<WikiMarkupWidget> htmlRenderer,
					  @JacksonInject("wikiMarkupWidgetEditorRenderer") final Renderer<WikiMarkupWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Returns the descriptor for this widget
	 * @return not null descriptor of the WikiMarkupWidget
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		// A new mutable map on each call, so a caller can change it without affecting other
		// callers. HashMap order does not matter for a single entry.
		final Map<String, WidgetAttribute> result = new HashMap<>();
		// The markup defaults to an empty string.
		result.put(MARKUP_ATTRIBUTE_NAME, new TextAttribute("", true, false));

		return result;
	}

	@Override
	protected WikiMarkupWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.wiki.markup.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
}
