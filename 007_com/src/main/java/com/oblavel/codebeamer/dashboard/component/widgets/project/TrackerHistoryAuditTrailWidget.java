/*
 * Defines the tracker history audit trail widget's attributes and its construction from JSON. The
 * nested Attribute enum pairs ten JSON keys with default attribute objects, and getDescriptor
 * turns them into an ordered map by looping over the enum. Jackson builds instances through the
 * annotated constructor, taking id and attributes from the JSON and injecting the HTML and editor
 * renderers by name, and everything goes to AbstractRenderedWidget unchanged. The remaining
 * overrides report the title message key and the widget version.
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
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.MultiChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Sorting;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TrackerType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracker History Audit Trail widget
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class TrackerHistoryAuditTrailWidget extends AbstractRenderedWidget<TrackerHistoryAuditTrailWidget> {

	private static final String VERSION = "1.0.0";

	public enum Attribute implements WidgetAttributeWrapper {
		/**
		 * Six of the ten defaults are booleans set to TRUE; PROJECT_ID, TRACKER_ID and TYPES start
		 * with empty lists, and SORTING starts at Sorting.TYPE.
		 */
		PROJECT_ID("projectId", new ProjectAttribute(new ArrayList<>(0), true, true)),
		TRACKER_ID("trackerId", new TrackerListAttribute(new ArrayList<>(0), false, false)),
		SHOW_FIELD_CHANGES("showFieldChanges", new BooleanAttribute(Boolean.TRUE, false, false)),
		SHOW_WORKFLOW_CHANGES("showWorkflowChanges", new BooleanAttribute(Boolean.TRUE, false, false)),
		SHOW_BASELINE_ENTRIES("showBaselineEntries", new BooleanAttribute(Boolean.TRUE, false, false)),
		SHOW_HIDDEN_TRACKERS("showHiddenTrackers", new BooleanAttribute(Boolean.TRUE, false, false)),
		SHOW_TRANSITION_DIAGRAMS("showTransitionDiagrams", new BooleanAttribute(Boolean.TRUE, false, false)),
		SHOW_PERMISSIONS("showPermissions", new BooleanAttribute(Boolean.TRUE, false, false)),
		SORTING("sorting", new FixedChoiceWidgetAttribute<>(Sorting.TYPE, false, false)),
		/**
		 * TYPES chooses among the TrackerType constants, and its raw ArrayList gives it an empty
		 * starting list.
		 */
		TYPES("types", new MultiChoiceWidgetAttribute<>(TrackerType.class, new ArrayList(0), false, false)),
		/**
		 * The lone semicolon ends the constant list, and the comma before it lets a new constant
		 * be appended without editing the previous line.
		 */
		;

		/**
		 * Key used in the JSON attributes map and as the descriptor key, for example
		 * "showPermissions" for SHOW_PERMISSIONS.
		 */
		private String key;
		private WidgetAttribute<?> defaultValue;

		Attribute(final String key, final WidgetAttribute<?> defaultValue) {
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
	 * Unlike the risk matrix widget, this constructor converts no attributes; Jackson's injectable
	 * values must provide renderers under the two names given here.
	 */
	public TrackerHistoryAuditTrailWidget(@JsonProperty("id") final String id,
			@JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
			@JacksonInject("trackerHistoryAuditTrailWidgetHtmlRenderer") final Renderer<TrackerHistoryAuditTrailWidget> htmlRenderer,
			@JacksonInject("trackerHistoryAuditTrailWidgetEditorRenderer") final Renderer<TrackerHistoryAuditTrailWidget> editorRenderer) {

		super(id, attributes, htmlRenderer, editorRenderer);
	}

	public static Map<String, WidgetAttribute> getDescriptor() {
		// Looping over values() keeps the descriptor in declaration order, from projectId to
		// types, and picks up new constants automatically; the entries share the enum's default
		// objects.
		final Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		for (final Attribute attribute : Attribute.values()) {
			result.put(attribute.getKey(), attribute.getDefaultValue());
		}
		return result;
	}

	/**
	 * Returns this so the generic base class works with the concrete widget type.
	 */
	@Override
	protected TrackerHistoryAuditTrailWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.trackerHistoryAuditTrail.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
}
