/*
 * Defines a dashboard widget with three settings, keyed fixedChoiceShow, onlyDirectUserItems and
 * showNewIssue, each declared as an enum constant that pairs its key with a default attribute.
 * Jackson builds instances from JSON, taking the id and the attributes map from the payload and
 * injecting the two renderers by name. The factory calls getDescriptor to get the default
 * attribute map for a new widget. getInstance, getDefaultTitleKey and getVersion give the base
 * class the concrete widget, its title message key and its version.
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
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Show;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link Widget} wrapping the {@link MyIssueSummaryPlugin}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class MyIssueSummaryWidget extends AbstractRenderedWidget<MyIssueSummaryWidget> {

	/**
	 * Returned unchanged by getVersion.
	 */
	private static final String VERSION = "1.0.0";

	public enum Attribute implements WidgetAttributeWrapper {

		/**
		 * Defaults to Show.UNRESOLVED; the other two settings default to TRUE and FALSE.
		 */
		SHOW("fixedChoiceShow", new FixedChoiceWidgetAttribute<Show>(Show.UNRESOLVED, false, false)),

		ONLY_DIRECT_USER_ITEMS("onlyDirectUserItems", new BooleanAttribute(Boolean.TRUE, false, false)),

		SHOW_NEW_ISSUE ( "showNewIssue", new BooleanAttribute(Boolean.FALSE, false, false ) )
			;

		/**
		 * Map key under which getDescriptor stores this attribute's default, so it must stay
		 * stable for attributes saved under it.
		 */
		private String key;

		/**
		 * One instance per constant; getDescriptor puts this same object into every map it builds
		 * rather than a copy.
		 */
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
	 * Called by Jackson and also directly by the factory; the injection names must match the
	 * renderer bean names the factory declares.
	 */
	public MyIssueSummaryWidget(
		@JsonProperty("id")            final String id,
		@JsonProperty("attributes")    final Map<String, WidgetAttribute> attributes,
		@JacksonInject("myIssueSummaryWidgetHtmlRenderer")   final Renderer<MyIssueSummaryWidget> htmlRenderer,
		@JacksonInject("myIssueSummaryWidgetEditorRenderer") final Renderer<MyIssueSummaryWidget> editorRenderer
		) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Builds a new LinkedHashMap on each call in enum declaration order, giving fixedChoiceShow,
	 * then onlyDirectUserItems, then showNewIssue, each mapped to its default.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		final Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		for (final Attribute attribute : Attribute.values()) {
			result.put(attribute.getKey(), attribute.getDefaultValue());
		}

		return result;
	}

	@Override
	protected MyIssueSummaryWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey()
	{
		// A message key, not display text; the information bean uses the same key as its name.
		return "dashboard.myIssueSummary.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
