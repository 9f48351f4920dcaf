/*
 * Defines a dashboard widget with two boolean settings: show only open reviews, and show only
 * reviews related to the current project. Both default to true. Jackson builds it from stored
 * JSON, taking id and attributes from fields and injecting the two renderers by id. The attribute
 * enum is the single source of keys and defaults: the descriptor, the factory's default
 * attributes, and the HTML renderer's attribute list and value providers all derive from its
 * constants.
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
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectDependentBooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class MyReviewsWidget extends AbstractRenderedWidget<MyReviewsWidget> {

	private static final String VERSION = "1.0.0";

	/**
	 * Each constant pairs the map key under which its value is stored with the attribute object
	 * holding its default.
	 */
	public enum Attribute implements WidgetAttributeWrapper {

		SHOW_ONLY_OPEN_REVIEWS("showOnlyOpenReviews", new BooleanAttribute(Boolean.TRUE, false, false)),
		/**
		 * Uses a project-dependent boolean attribute, unlike the plain boolean above.
		 */
		SHOW_ONLY_CURRENT_PROJECT_RELATED_REVIEWS("showOnlyCurrentProjectRelatedReviews", new ProjectDependentBooleanAttribute(Boolean.TRUE, false, false)),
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

	public MyReviewsWidget(@JsonProperty("id") String id,
			@JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
			@JacksonInject("myReviewsWidgetHtmlRenderer") Renderer<MyReviewsWidget> htmlRenderer,
			@JacksonInject("myReviewsWidgetEditorRenderer") Renderer<MyReviewsWidget> editorRenderer) {

		super(id, attributes, htmlRenderer, editorRenderer);

	}
	
	/**
	 * Builds a new insertion-ordered map keyed by each constant's key, giving showOnlyOpenReviews
	 * then showOnlyCurrentProjectRelatedReviews. The values are the enum constants' own attribute
	 * objects, not copies.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		for (Attribute attribute : Attribute.values()) {
			result.put(attribute.getKey(), attribute.getDefaultValue());
		}
		return result;
	}

	@Override
	protected MyReviewsWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.myreviews.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
