package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamAttributeWithNo;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.BurnDownDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A <code>Widget</code> implementation presenting Velocity Trends information.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic=true)
public class VelocityTrendsWidget extends AbstractRenderedWidget<VelocityTrendsWidget> {

	/** Version number. */
	private static final String VERSION = "1.0.0";

	/**
	 * Enumerates the available widget attributes. During the deserialization of the stored JSONObjects the values
	 * found in this enumeration are the only valid values.
	 *
	 */
	public enum Attribute implements WidgetAttributeWrapper {
		/**
		 * Widget attribute indicating the selected project ID.
		 */
		PROJECT_ID("id", new ProjectListAttribute(new ArrayList<>(0), true, true)),
		/**
		 * Widget attribute indicating the selected release ID.
		 */
		RELEASE_ID("releaseId", new ReleaseAttribute(new ArrayList<>(0), true, true)),
		/**
		 * Widget attribute indicating the selected team.
		 */
		TEAM("team", new TeamAttributeWithNo(new ArrayList<>(0), false, false)),
		/**
		 * Widget attribute indicating the data source to be used by the underlying Velocity trends plugin.
		 */
		SOURCE_DATA("dataSource", new FixedChoiceWidgetAttribute<>(BurnDownDataSource.ITEMS, false, false)),
		/**
		 * Widget attribute indicating the optional width of the target chart.
		 */
		WIDTH("width", CommonChartWidgetAttributes.WIDTH.getDefaultValue()),
		/**
		 * Widget attribute indicating the optional height of the target chart.
		 */
		HEIGHT("height", CommonChartWidgetAttributes.HEIGHT.getDefaultValue());

		/** The key of this <code>WidgetAttribute</code> while storing it in persistent medium. */
		private String key;
		/** This is the default value of the referenced <code>WidgetAttribute</code>. */
		private WidgetAttribute<?> defaultValue;

		/**
		 * The constructor of a widget attribute wrapper. The wrapper contains all needed meta data about the wrapped widget attribute.
		 *
		 * @param key
		 *            this is the key, which is used to store the details of the target widget attribute
		 * @param defaultValue
		 *            this is the default value of the target widget attribute, which is the description of the widget attribute
		 */
		private Attribute(String key, WidgetAttribute<?> defaultValue) {
			// The key is the name used in stored JSON; changing it makes previously saved values
			// for this attribute unreadable under the new key.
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
	 * Creates a new  {@link VelocityTrendsWidget} instance for the specified widget id and attributes.
	 * @param id ID of this widget.
	 * @param attributes list of the {@link WidgetAttribute} of this widget.
	 * @param htmlRenderer {@link Renderer} to render this widget in HTML.
	 * @param editorRenderer {@link Renderer} to render the editor of this widget in HTML.
	 */
	public VelocityTrendsWidget(@JsonProperty("id") final String id, @JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
			@JacksonInject("velocityTrendsWidgetHtmlRenderer") Renderer<VelocityTrendsWidget> htmlRenderer,
			@JacksonInject("velocityTrendsWidgetEditorRenderer") Renderer<VelocityTrendsWidget> editorRenderer) {
		// The Jackson property names "id" and "attributes" and the injectable names must match the
		// stored JSON and the renderer qualifiers; renaming either breaks deserialization.
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Returns a map with the keys of the available widget attributes and the default values of these widget attributes.
	 * @return a map with the keys and default values.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		// A new map on every call, so callers may modify the result without affecting other
		// descriptors, though the default attribute objects inside are shared enum constants.
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		for (Attribute attribute : Attribute.values()) {
			// Iteration follows enum declaration order and LinkedHashMap keeps it, so the
			// descriptor lists project, release, team, data source, width, height in that order.
			result.put(attribute.getKey(), attribute.getDefaultValue());
		}
		return result;
	}

	@Override
	protected VelocityTrendsWidget getInstance() {
		// Returns itself so the generic base class can hand back the concrete widget type.
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.velocityTrends.widget.name";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVersion() {
		// Reported widget version; it comes from the VERSION constant rather than being computed.
		return VERSION;
	}
}
