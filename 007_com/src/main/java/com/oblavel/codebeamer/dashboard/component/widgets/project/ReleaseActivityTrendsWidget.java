/*
 * Models the release activity trends widget as a Jackson-deserializable object whose attributes
 * and renderers arrive through its constructor. The nested Attribute enum fixes each attribute's
 * storage key and default value. getDescriptor turns the enum into an ordered map from key to
 * default, which the editor renderer and the factory use. Unknown JSON properties are ignored, and
 * properties are written in alphabetical order.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ReleaseStatus;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TrackerItemStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ReleaseActivityTrendsWidget extends AbstractRenderedWidget<ReleaseActivityTrendsWidget> {

	private static final String VERSION = "1.0.0";

	/**
	 * Each constant pairs the key the attribute is stored under with its default: release status
	 * unreleased, tracker item status unresolved, unscheduled items hidden, and both the burn-down
	 * chart and the dropdown filters shown.
	 */
	public static enum Attribute implements WidgetAttributeWrapper {

		PROJECT_ID("projectId", new ProjectAttribute(new ArrayList<>(0), true, true)),
		RELEASE_STATUS("releaseStatus", new FixedChoiceWidgetAttribute<>(ReleaseStatus.UNRELEASED, false, false)),
		TRACKER_ITEM_STATUS("trackerItemStatus", new FixedChoiceWidgetAttribute<>(TrackerItemStatus.UNRESOLVED, false, false)),
		SHOW_UNSCHEDULED_ITEMS("showUnscheduledItems", new BooleanAttribute(Boolean.FALSE, false, false)),
		SHOW_BURN_DOWN_CHART("showBurnDownChart", new BooleanAttribute(Boolean.TRUE, false, false)),
		SHOW_DROPDOWN_FILTERS("showDropdownFilters", new BooleanAttribute(Boolean.TRUE, false, false));

		private String key;
		/**
		 * Each default is one instance created with the enum constant and shared by every
		 * descriptor built from it.
		 */
		private WidgetAttribute<?> defaultValue;

		Attribute(String key, WidgetAttribute<?> defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		@Override
		public String getKey() {
			return this.key;
		}

		@Override
		public WidgetAttribute<?> getDefaultValue() {
			return this.defaultValue;
		}

	}

	/**
	 * Jackson injects the renderers under ids that match the renderer beans' qualifiers; id and
	 * attributes come from the JSON properties of those names.
	 */
	public ReleaseActivityTrendsWidget(@JsonProperty("id") String id, @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
			@JacksonInject("releaseActivityTrendsWidgetHtmlRenderer") Renderer<ReleaseActivityTrendsWidget> htmlRenderer,
			@JacksonInject("releaseActivityTrendsWidgetEditorRenderer") Renderer<ReleaseActivityTrendsWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * A LinkedHashMap keeps enum declaration order, so projectId comes first and
	 * showDropdownFilters last. The map holds the enum's own default instances, not copies, so
	 * changing an attribute taken from it changes the default.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<String, WidgetAttribute>();
		for (Attribute attribute : Attribute.values()) {
			result.put(attribute.getKey(), attribute.getDefaultValue());
		}
		return result;
	}

	@Override
	protected ReleaseActivityTrendsWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.releaseActivityTrends.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
