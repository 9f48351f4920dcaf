/*
 * Defines the dashboard widget that lists the current user's issues, filtered by project, tracker
 * and release lists and by an assigned-to-me flag. The nested Attribute enum is the single list of
 * these settings: each constant pairs a JSON key with a default attribute. getDescriptor turns the
 * enum into an ordered key-to-default map, and the factory, editor renderer and HTML renderer read
 * the settings from the enum or that map. Jackson builds instances from the stored id and
 * attributes and injects the two renderers by the names that MyCurrentIssuesWidgetFactory uses.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Widget that displays the current issues of the current user.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class MyCurrentIssuesWidget extends AbstractRenderedWidget<MyCurrentIssuesWidget> {

	private static final String VERSION = "1.0.0";

	/**
	 * Enumeration of all attributes for this widget.
	 *
	 */
	public static enum Attribute implements WidgetAttributeWrapper {

		/**
		 * Each default is created once along with the enum, so every descriptor map built from it
		 * shares these attribute objects; the list defaults start empty with capacity zero.
		 */
		PROJECT_ID("projectId", new ProjectListAttribute(new ArrayList<>(0), false, false)),
		TRACKER_ID("trackerId", new TrackerListAttribute(new ArrayList<>(0), false, false)),
		RELEASE_ID("releaseId", new ReleaseListAttribute(new ArrayList<>(0), false, false)),
		/**
		 * The assigned-to-me filter defaults to TRUE.
		 */
		ONLY_ISSUES_ASSIGNED_TO_ME("OnlyIssuesAssignedToMe", new BooleanAttribute(Boolean.TRUE, false, false));

		private String key;

		private WidgetAttribute<?> defaultValue;

		/**
		 * Key and default are set only here and have no setters.
		 */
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

	public MyCurrentIssuesWidget(@JsonProperty("id") final String id,
			@JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
			@JacksonInject("myCurrentIssuesWidgetHtmlRenderer") final Renderer<MyCurrentIssuesWidget> htmlRenderer,
			@JacksonInject("myCurrentIssuesWidgetEditorRenderer") final Renderer<MyCurrentIssuesWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Returns the descriptor for this widget.
	 *
	 * @return not null descriptor of this widget.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		// LinkedHashMap keeps the enum's declaration order, so iterating the result yields
		// projectId, trackerId, releaseId, then OnlyIssuesAssignedToMe.
		final Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		for (Attribute attribute : Attribute.values()) {
			result.put(attribute.getKey(), attribute.getDefaultValue());
		}

		return result;
	}

	@Override
	protected MyCurrentIssuesWidget getInstance() {
		// Returns this so the generic base class can work with the concrete widget type.
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		// This is the same message key that MyCurrentIssuesWidgetInformation.getName returns.
		return "dashboard.myCurrentIssues.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
}
