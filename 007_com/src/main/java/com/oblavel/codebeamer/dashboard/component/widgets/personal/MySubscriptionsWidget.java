/*
 * Defines a dashboard widget that has no settings of its own. Its Attribute enum declares no
 * constants, so getDescriptor yields an empty map. Jackson builds instances from JSON, reading the
 * id and attributes from the payload and injecting the HTML and editor renderers by name.
 * getInstance, getDefaultTitleKey and getVersion give the base class the concrete widget, its
 * title message key and its version.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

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
 * {@link Widget} showing the user's subscriptions
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class MySubscriptionsWidget extends AbstractRenderedWidget<MySubscriptionsWidget> {

	/**
	 * Returned unchanged by getVersion.
	 */
	private static final String VERSION = "1.0.0";

	public enum Attribute implements WidgetAttributeWrapper {
		/**
		 * The lone semicolon ends an empty constant list, so the constructor and getters below are
		 * reached only once a constant is declared.
		 */
		;

		private String key;

		private WidgetAttribute<?> defaultValue;

		private Attribute(String key, WidgetAttribute<?> defaultValue) {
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
	 * Called by Jackson and also by the factory's newInstance; the injection names must match the
	 * renderer names the factory declares.
	 */
	public MySubscriptionsWidget(
		@JsonProperty("id")            final String id,
		@JsonProperty("attributes")    final Map<String, WidgetAttribute> attributes,
		@JacksonInject("mySubscriptionsWidgetHtmlRenderer")   final Renderer<MySubscriptionsWidget> htmlRenderer,
		@JacksonInject("mySubscriptionsWidgetEditorRenderer") final Renderer<MySubscriptionsWidget> editorRenderer
	) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * The loop runs zero times, so each call returns a new, empty LinkedHashMap.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		final Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		for (final Attribute attribute : Attribute.values()) {
			result.put(attribute.getKey(), attribute.getDefaultValue());
		}

		return result;
	}

	@Override
	protected MySubscriptionsWidget getInstance() {
		return this;
	}

    @Override
    public String getDefaultTitleKey()
    {
        // A message key, not display text; the information bean returns the same key as its name.
        return "dashboard.mySubscriptions.widget.name";
    }

	@Override
	public String getVersion() {
		return VERSION;
	}

}
