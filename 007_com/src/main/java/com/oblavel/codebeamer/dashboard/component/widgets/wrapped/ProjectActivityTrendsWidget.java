/*
 * Defines a dashboard widget for project activity trends whose configuration is four attributes: a
 * project list, a display mode, a grouping and a period. The nested Attribute enum is the one
 * place those attributes are declared, and getDescriptor turns it into an ordered label-to-default
 * map that the editor renderer and the factory both reuse. Jackson builds instances from the "id"
 * and "attributes" JSON properties and injects the HTML and editor renderers by name, and all four
 * values go straight to the base class constructor.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.wrapped;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeLabel;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Display;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Grouping;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Period;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ProjectActivityTrendsWidget extends AbstractRenderedWidget<ProjectActivityTrendsWidget> {

	private static final String VERSION = "1.0.0";

	public static final String PROJECT_ATTRIBUTE_NAME = "project";
	/**
	 * Standalone default objects; each `new` here creates an instance distinct from the one the
	 * matching Attribute constant holds, so getDescriptor never returns these.
	 */
	public static final WidgetAttribute<List<Integer>> DEFAULT_PROJECT_ATTRIBUTE = new ProjectListAttribute(new ArrayList<>(0), true, false);

	public static final String DISPLAY_ATTRIBUTE_NAME = "display";
	public static final WidgetAttribute<Display> DEFAULT_DISPLAY_ATTRIBUTE = new FixedChoiceWidgetAttribute<>(Display.CHART, false, false);
	
	public static final String GROUPING_ATTRIBUTE_NAME = "grouping";
	public static final WidgetAttribute<Grouping> DEFAULT_GROUPING_ATTRIBUTE = new FixedChoiceWidgetAttribute<>(Grouping.DAILY, false, false); 

	public static final String PERIOD_ATTRIBUTE_NAME = "period";
	public static final WidgetAttribute<Period> DEFAULT_PERIOD_ATTRIBUTE = new FixedChoiceWidgetAttribute<>(Period.PAST_7_DAYS, false, false); 
	
	
	/**
	 * Each constant pairs a key, a label and a default. The label is the name used in the
	 * descriptor map and equals the matching *_ATTRIBUTE_NAME constant, while the key can differ:
	 * PROJECT has key "projectId" but label "project".
	 */
	public enum Attribute implements WidgetAttributeWrapper, WidgetAttributeLabel {
		PROJECT("projectId", PROJECT_ATTRIBUTE_NAME, new ProjectListAttribute(new ArrayList<>(0), true, false)),
		DISPLAY("display", DISPLAY_ATTRIBUTE_NAME, new FixedChoiceWidgetAttribute<>(Display.CHART, false, false)),
		GROUPING("grouping", GROUPING_ATTRIBUTE_NAME, new FixedChoiceWidgetAttribute<>(Grouping.DAILY, false, false)),
		PERIOD("period", PERIOD_ATTRIBUTE_NAME, new FixedChoiceWidgetAttribute<>(Period.PAST_7_DAYS, false, false));

		private String key;
		private WidgetAttribute<?> defaultValue;
		private String label;

		/**
		 * Arguments come in key, label, default order, matching the constant declarations above.
		 */
		Attribute(String key, String label, WidgetAttribute<?> defaultValue) {
			this.key = key;
			this.label = label;
			this.defaultValue = defaultValue;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public WidgetAttribute<?> getDefaultValue() {
			return defaultValue;
		}
	}

	/**
	 * Builds a new LinkedHashMap on each call, keyed by label in enum declaration order, so
	 * iteration yields project, display, grouping, period; the values are the enum constants' own
	 * default instances, not copies.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();

		for (Attribute attribute : Attribute.values()) {
			result.put(attribute.getLabel(), attribute.getDefaultValue());
		}

		return result;
	}

	/**
	 * Jackson fills id and attributes from the JSON, while the two renderers come from injectable
	 * values registered under these names, the same strings the factory's renderer-name methods
	 * return.
	 */
	public ProjectActivityTrendsWidget(@JsonProperty("id") final String id,
																		 @JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
																		 @JacksonInject("projectActivityTrendsWidgetHtmlRenderer") final Renderer<ProjectActivityTrendsWidget> htmlRenderer,
																		 @JacksonInject("projectActivityTrendsWidgetEditorRenderer") final Renderer<ProjectActivityTrendsWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	@Override
	protected ProjectActivityTrendsWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.projectActivityTrends.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
}
