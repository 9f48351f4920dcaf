/*
 * Holds the configuration of a dashboard query widget, an id plus a map of attributes, built
 * either by Jackson from JSON or by QueryWidgetFactory. Jackson fills id and attributes from the
 * JSON properties, injects the two renderers from the named injectable values, skips unknown
 * properties and writes properties in alphabetical order. The nested Attribute enum is the one
 * list of the widget's attributes with their defaults, and getDescriptor turns it into the default
 * attribute map that the factory, the editor renderer and the descriptor converter all use.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeLabel;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.AllQueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.IntegerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryColumnListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryColumnOrderAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryOrderByFixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryOrderByListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ShowOnlyGroupsBooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.OrderBy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class QueryWidget extends AbstractRenderedWidget<QueryWidget> {

	private static final String VERSION = "1.0.0";

	/**
	 * Each constant has a key, a label and a default attribute; the label, not the key, is the map
	 * key in getDescriptor and the name the converter and editor renderer look up, so QUERY_COLUMN
	 * is stored under queryColumn while its key is fields.
	 */
	public enum Attribute implements WidgetAttributeWrapper, WidgetAttributeLabel {

		/**
		 * Each default attribute object is created once, when the enum class loads, and is then
		 * shared by every descriptor built from these constants.
		 */
		QUERY_ID("queryId", "query", new AllQueryIdAttribute("", true, true)),
		QUERY_COLUMN("fields", "queryColumn", new QueryColumnListAttribute(new ArrayList<>(), true, false)),
		QUERY_COLUMN_ORDER("columnOrder", "columnOrder",
				new QueryColumnOrderAttribute(new ArrayList<>(), false, false)),
		QUERY_ORDER_BY("order", "queryOrderBy", new QueryOrderByListAttribute(new ArrayList<>(), false, false)),
		QUERY_ORDER_BY_DIRECTION("direction", "queryOrederByDirection",
				new QueryOrderByFixedChoiceWidgetAttribute<>(OrderBy.ASC, false, false)),
		QUERY_SHOW_ONLY_GROUPS("showOnlyGroups", "showOnlyGroups",
				new ShowOnlyGroupsBooleanAttribute(Boolean.FALSE, false, false)),
		/**
		 * Config.getItemsPerPage is read only once, at enum initialisation, so a later change to
		 * that setting does not reach this default.
		 */
		PAGE_SIZE("pageSize", "pageSize", new IntegerAttribute(Config.getItemsPerPage(), false, false));

		private String key;
		private WidgetAttribute<?> defaultValue;
		private String label;

		Attribute(final String key, final String label, final WidgetAttribute<?> defaultValue) {
			this.key = key;
			this.label = label;
			this.defaultValue = defaultValue;
		}

		@Override
		public String getKey() {
			return this.key;
		}

		@Override
		public String getLabel() {
			return this.label;
		}

		@Override
		public WidgetAttribute<?> getDefaultValue() {
			return this.defaultValue;
		}

	}

	public QueryWidget(@JsonProperty("id") final String id,
			@JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
			@JacksonInject("queryWidgetHtmlRenderer") final Renderer<QueryWidget> htmlRenderer,
			@JacksonInject("queryWidgetEditorRenderer") final Renderer<QueryWidget> editorRenderer) {

		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Walks the constants in declaration order into a LinkedHashMap, so the map keeps that order,
	 * from query through queryColumn and columnOrder down to pageSize. The map is new on every
	 * call, but its values are the enum's shared default instances.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		final Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		for (Attribute attribute : Attribute.values()) {
			result.put(attribute.getLabel(), attribute.getDefaultValue());
		}

		return result;
	}

	/**
	 * Returns this as the concrete widget type that the generic base class works with.
	 */
	@Override
	protected QueryWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.query.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
