/*
 * Defines a dashboard widget that holds one wiki-markup text attribute. Instances come either from
 * Jackson, reading stored JSON, or from NoteWidgetFactory. Jackson fills the id and attributes
 * from JSON properties and injects the two renderers by name, so the mapper that deserializes it
 * must register injectable values under "noteWidgetHtmlRenderer" and "noteWidgetEditorRenderer".
 * The static descriptor supplies the attribute key and default value used to build and map
 * instances. getInstance returns this so the generic base class can hand back the concrete type.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.note;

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
 * Widget that displays static information (wiki markup) rendered in HTML format.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class NoteWidget extends AbstractRenderedWidget<NoteWidget> {

	/**
	 * Reported by getVersion for every note widget instance.
	 */
	private static final String VERSION = "1.0.0";
	public static final String MARKUP_ATTRIBUTE_NAME = "markup";
	/**
	 * A single shared default attribute with an empty value; each map built by getDescriptor holds
	 * this same object rather than a copy.
	 */
	public static final WidgetAttribute<String> DEFAULT_MARKUP_ATTRIBUTE = new TextAttribute("", true, false);

	public NoteWidget(@JsonProperty("id") final String id,
					  @JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
					  @JacksonInject("noteWidgetHtmlRenderer") final Renderer<NoteWidget> htmlRenderer,
					  @JacksonInject("noteWidgetEditorRenderer") final Renderer<NoteWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Returns the descriptor for this widget
	 * @return not null descriptor of the NoteWidget
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		// A new map is built on each call, so a caller can add or remove entries without affecting
		// other callers, although the attribute object inside is shared.
		final Map<String, WidgetAttribute> result = new HashMap<>();
		result.put(MARKUP_ATTRIBUTE_NAME, DEFAULT_MARKUP_ATTRIBUTE);

		return result;
	}

	@Override
	protected NoteWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		// A message key rather than display text; it is the same key that
		// NoteWidgetInformation.getName returns.
		return "dashboard.note.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
}
