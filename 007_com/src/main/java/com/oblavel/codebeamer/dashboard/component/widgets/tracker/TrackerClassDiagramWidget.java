/*
 * Defines a dashboard widget configured by two attributes, a project and a grouped tracker
 * selection. Jackson can rebuild it from JSON by reading its id and attribute map and injecting
 * the HTML and editor renderers by name. The nested Attribute enum pairs each attribute key with a
 * default attribute object. getDescriptor turns that enum into the default attribute map, which
 * the factory returns as its attributes. Rendering is handed to the two injected renderers through
 * AbstractRenderedWidget.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.tracker;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupedTrackerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped, so stored widget data with extra fields still deserializes.
 * Properties are written in alphabetical order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class TrackerClassDiagramWidget extends AbstractRenderedWidget<TrackerClassDiagramWidget> {

	private static final String VERSION = "1.0.0";

	public TrackerClassDiagramWidget(@JsonProperty("id") String id,
		@JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
		@JacksonInject("trackerClassDiagramWidgetHtmlRenderer") Renderer<TrackerClassDiagramWidget> htmlRenderer,
		@JacksonInject("trackerClassDiagramWidgetEditorRenderer") Renderer<TrackerClassDiagramWidget> editorRenderer) {

		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Builds a new LinkedHashMap on each call, so its key order follows the enum declaration
	 * order: projectId first, then trackerIds. The values are the enum's own default attribute
	 * objects, put in by reference, so every map returned here shares the same instances.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {

		Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		for (Attribute attribute: Attribute.values()) {
			result.put(attribute.getKey(), attribute.getDefaultValue());
		}

		return result;
	}

	@Override
	protected TrackerClassDiagramWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.trackerClassDiagram.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	// Enumeration -------------------------------------------------------------------------------

	public enum Attribute implements WidgetAttributeWrapper {
		/**
		 * Each constant's default attribute is created once, when the enum is loaded. PROJECT_ID
		 * starts with an empty list and both flags true; TRACKER_ID starts with an empty list and
		 * both flags false.
		 */
		PROJECT_ID("projectId", new ProjectAttribute(new ArrayList<>(0), true, true)),
		TRACKER_ID("trackerIds", new GroupedTrackerAttribute(new ArrayList<>(0), false, false));

		private String key;
		private WidgetAttribute<?> defaultValue;

		Attribute(String key, WidgetAttribute<?> defaultValue) {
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
}
