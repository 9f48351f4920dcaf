/*
 * Defines the release Gantt chart dashboard widget, a value that Jackson can deserialize, whose
 * attributes are a project list, a release list and a height. The nested Attribute enum pairs each
 * JSON key with a default attribute object, and getDescriptor exposes those defaults in a fixed
 * order. The constructor hands the stored attributes and two injected renderers to
 * AbstractRenderedWidget, then normalizes the height entry. Rendering itself is delegated to the
 * renderers the base class receives.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.RestrictedDimensionAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Representation of Gantt chart widget component.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ReleaseGanttChartWidget extends AbstractRenderedWidget<ReleaseGanttChartWidget> {

	/**
	 * The current version of this widget.
	 */
	private static final String VERSION = "1.1.0";

	/**
	 * The possible attributes which can appear in this widget.
	 */
	public enum Attribute implements WidgetAttributeWrapper {

		/**
		 * Each constant holds one default instance for the life of the class, so every map built
		 * by getDescriptor references these same objects rather than fresh ones.
		 */
		PROJECT_ID("projectId", new ProjectListAttribute(new ArrayList<>(0), true, true)),
		RELEASE_IDS("releaseIds", new ReleaseListAttribute(new ArrayList<>(0), true, true)),
		/**
		 * Height reuses the chart default from CommonChartWidgetAttributes, so changing that
		 * common default also changes this widget's default and the dimension used by the
		 * constructor's conversion.
		 */
		HEIGHT("height", CommonChartWidgetAttributes.HEIGHT.getDefaultValue());

		private String key;
		private WidgetAttribute<?> defaultValue;

		Attribute(String key, WidgetAttribute<?> defaultValue) {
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
	 * Returns the default values for this widget.
	 *
	 * @return the default values
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		// LinkedHashMap keeps insertion order, so callers iterating the descriptor see projectId,
		// releaseIds and height in that sequence.
		final Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		result.put(Attribute.PROJECT_ID.getKey(), Attribute.PROJECT_ID.getDefaultValue());
		result.put(Attribute.RELEASE_IDS.getKey(), Attribute.RELEASE_IDS.getDefaultValue());
		result.put(Attribute.HEIGHT.getKey(), Attribute.HEIGHT.getDefaultValue());

		return result;
	}

	/**
	 * Jackson calls this constructor when reading a stored widget: id and attributes come from the
	 * JSON, while both renderers are injected by name, so the injectable values used for
	 * deserialization must provide these two ids.
	 */
	public ReleaseGanttChartWidget(@JsonProperty("id") String id,
								   @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
								   @JacksonInject("releaseGanttChartWidgetHtmlRenderer") Renderer<ReleaseGanttChartWidget> htmlRenderer,
								   @JacksonInject("releaseGanttChartWidgetEditorRenderer") Renderer<ReleaseGanttChartWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);

		// The height entry goes to the inherited replaceIntegerAttributeWithDimensionAttribute
		// together with the common height default, cast to RestrictedDimensionAttribute; the cast
		// throws ClassCastException if that common default is ever another type.
		replaceIntegerAttributeWithDimensionAttribute(Attribute.HEIGHT.getKey(), (RestrictedDimensionAttribute) CommonChartWidgetAttributes.HEIGHT.getDefaultValue(), attributes);
	}

	@Override
	protected ReleaseGanttChartWidget getInstance() {
		// The base class is generic over its own subtype, and returning this lets its methods hand
		// back the concrete widget type.
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		// Matches the name key returned by ReleaseGanttChartWidgetInformation, so both resolve to
		// the same localized text.
		return "dashboard.release.gantt.chart.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
