/*
 * Defines a dashboard widget configured by a message attribute, a project id list, name and
 * category filter strings, and a format choice. Jackson rebuilds it from stored JSON, reading id
 * and attributes from fields and injecting both renderers by id. Each attribute constant carries a
 * key and a separate label. The descriptor is keyed by label, so the default attribute map uses
 * names such as nameFilter rather than name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeLabel;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.MessagesAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectFilteredStringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Format;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped when reading, and properties are written in alphabetical
 * order.
 */
@SuppressWarnings("rawtypes")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ProjectListWidget extends AbstractRenderedWidget<ProjectListWidget> {

	private static final String VERSION = "1.0.0";

	/**
	 * Key and label differ only for NAME and CATEGORY; MESSAGES, PROJECT_ID and FORMAT use the
	 * same string for both.
	 */
	public enum Attribute implements WidgetAttributeWrapper, WidgetAttributeLabel {

		MESSAGES("messages", "messages", new MessagesAttribute("widget.editor.info.project.list.usage", false,
				false)),
		/**
		 * Starts with an empty list; the capacity of 0 only sizes the initial list and does not
		 * limit how many ids it can hold.
		 */
		PROJECT_ID("id", "id", new ProjectListAttribute(new ArrayList<>(0), false, false)),
		/**
		 * NAME and CATEGORY both default to an empty filter string.
		 */
		NAME("name", "nameFilter", new ProjectFilteredStringAttribute("", false, false)),
		CATEGORY("category", "categoryFilter", new ProjectFilteredStringAttribute("", false, false)),
		FORMAT("format", "format", new FixedChoiceWidgetAttribute<>(Format.NAME, false, false));

		private String key;
		private String label;
		private WidgetAttribute<?> defaultValue;

		private Attribute(String key, String label, WidgetAttribute<?> defaultValue) {
			this.key = key;
			this.label = label;
			this.defaultValue = defaultValue;
		}

		@Override
		public String getLabel() {
			return label;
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
	 * Jackson fills id and attributes from JSON and injects the renderers by these ids, which must
	 * match the registered injectable names.
	 */
	public ProjectListWidget(@JsonProperty("id") String id,
			@JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
			@JacksonInject("projectListWidgetHtmlRenderer") Renderer<ProjectListWidget> htmlRenderer,
			@JacksonInject("projectListWidgetEditorRenderer") Renderer<ProjectListWidget> editorRenderer) {

		super(id, attributes, htmlRenderer, editorRenderer);

	}

	/**
	 * Builds a new insertion-ordered map keyed by label, not key, in declaration order: messages,
	 * id, nameFilter, categoryFilter, format. A lookup for "name" or "category" in this map
	 * therefore finds nothing.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		for (Attribute attribute : Attribute.values()) {
			result.put(attribute.getLabel(), attribute.getDefaultValue());
		}
		return result;
	}

	@Override
	protected ProjectListWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.projectList.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
