package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeLabel;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link Widget} showing the profile of a user (the current user when no user is given).
 */
@SuppressWarnings("rawtypes")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class UserProfileWidget extends AbstractRenderedWidget<UserProfileWidget> {

	/**
	 * Returned by getVersion.
	 */
	private static final String VERSION = "1.0.0";

	/**
	 * The key is the plugin parameter, the label the stored widget attribute.
	 */
	public enum Attribute implements WidgetAttributeWrapper, WidgetAttributeLabel {

		/**
		 * Stored under the label userId, so this value is kept apart from the widget's own JSON
		 * id. Both attributes default to an empty string.
		 */
		ID("id", "userId", new StringAttribute("", false, false)),
		NAME("name", "userName", new StringAttribute("", false, false));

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
	 * The editor injection id matches the qualifier of UserProfileWidgetEditorRenderer. Keep the
	 * two in step when either is renamed.
	 */
	public UserProfileWidget(@JsonProperty("id") String id,
			@JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
			@JacksonInject("userProfileWidgetHtmlRenderer") Renderer<UserProfileWidget> htmlRenderer,
			@JacksonInject("userProfileWidgetEditorRenderer") Renderer<UserProfileWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Builds a new map on each call, keyed by label in enum declaration order, e.g. userId then
	 * userName. The values are the enum's shared default instances, not copies.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		for (Attribute attribute : Attribute.values()) {
			result.put(attribute.getLabel(), attribute.getDefaultValue());
		}
		return result;
	}

	@Override
	protected UserProfileWidget getInstance() {
		// The widget serves as its own typed instance for the generic base class.
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.userProfile.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
}
