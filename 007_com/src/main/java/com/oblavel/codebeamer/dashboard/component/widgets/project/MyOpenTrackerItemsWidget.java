/*
 * Defines a dashboard widget whose state is an id and an attribute map, built by Jackson from
 * stored JSON with its two renderers injected rather than read. Its attribute enum has no
 * constants, so the descriptor and the HTML renderer's attribute list are both empty. Any settings
 * therefore arrive only through the map passed to the constructor. The companion factory builds
 * instances from the descriptor, and the HTML renderer reads an optional title from the map.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped when reading, and properties are written in alphabetical
 * order.
 */
@SuppressWarnings("rawtypes")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class MyOpenTrackerItemsWidget extends AbstractRenderedWidget<MyOpenTrackerItemsWidget> {

	private static final String VERSION = "1.0.0";
	
	public enum Attribute implements WidgetAttributeWrapper {

		;

		private String key;
		private WidgetAttribute<?> defaultValue;

		private Attribute(String key, WidgetAttribute<?> defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public WidgetAttribute<?> getDefaultValue() {
			return defaultValue;
		}

	}

	/**
	 * Builds a new, empty insertion-ordered map on each call; the factory uses it as the default
	 * attributes, so a new widget starts with none.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		return new LinkedHashMap<>();
	}

	/**
	 * Jackson calls this when reading a stored widget: id and attributes come from JSON fields,
	 * while both renderers are injected by id, so values must be registered under exactly these
	 * names.
	 */
	public MyOpenTrackerItemsWidget(@JsonProperty("id") String id,
			@JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
			@JacksonInject("myOpenTrackerItemsWidgetHtmlRenderer") Renderer<MyOpenTrackerItemsWidget> htmlRenderer,
			@JacksonInject("myOpenTrackerItemsWidgetEditorRenderer") Renderer<MyOpenTrackerItemsWidget> editorRenderer) {

		super(id, attributes, htmlRenderer, editorRenderer);

	}

	/**
	 * Returns this so the generic base class can hand back the concrete type.
	 */
	@Override
	protected MyOpenTrackerItemsWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.my.open.tracker.items.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
