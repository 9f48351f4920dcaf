/*
 * Defines the pie chart dashboard widget. Jackson can build it from stored JSON, its set of
 * attributes comes from a static descriptor, and its HTML and editor output are handed to two
 * injected renderers. The factory reuses the descriptor to seed new widgets, and the editor
 * renderer reuses it to build its form, so a key added here appears in both places. The HTML
 * renderer reads the slice label and label format entries through the public key constants
 * declared below.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.piechart;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.LabelFormat;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class PieChartWidget extends AbstractRenderedChartWidget<PieChartWidget> {
	/**
	 * getVersion reports this value for every instance.
	 */
	private static final String VERSION = "1.0.0";

	public static final String SLICE_LABEL_ATTRIBUTE_NAME = "slice";

	public static final String LABEL_FORMAT_ATTRIBUTE_NAME = "labelFormat";

	/**
	 * Builds a new map on each call. LinkedHashMap keeps the put order, so anything that iterates
	 * the descriptor sees the attributes in the order listed here.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {

		final Map<String, WidgetAttribute> result = new LinkedHashMap<>();

		result.put(CommonChartWidgetAttributes.QUERY_ID.getKey(), CommonChartWidgetAttributes.QUERY_ID.getDefaultValue());
		result.put(CommonChartWidgetAttributes.GROUPING_FIELD.getKey(), CommonChartWidgetAttributes.GROUPING_FIELD.getDefaultValue());
		result.put(CommonChartWidgetAttributes.AGGREGATION_FUNCTION.getKey(), CommonChartWidgetAttributes.AGGREGATION_FUNCTION.getDefaultValue());
		result.put(CommonChartWidgetAttributes.NO_GROUP_ATTRIBUTE_NAME.getKey() , CommonChartWidgetAttributes.NO_GROUP_ATTRIBUTE_NAME.getDefaultValue());
		// The slice label defaults to an empty string. The HTML renderer treats a blank value as
		// absent and then writes only the display unit, if there is one.
		result.put(SLICE_LABEL_ATTRIBUTE_NAME, new StringAttribute("", false, false));
		result.put(CommonChartWidgetAttributes.SHOW_LABELS.getKey(), CommonChartWidgetAttributes.SHOW_LABELS.getDefaultValue());
		// Label format defaults to VALUE, for which the HTML renderer writes only the value format
		// that the base class passes in.
		result.put(LABEL_FORMAT_ATTRIBUTE_NAME, new FixedChoiceWidgetAttribute<>(LabelFormat.VALUE, false, false));
		result.put(CommonChartWidgetAttributes.CHART_ORDERING.getKey(), CommonChartWidgetAttributes.CHART_ORDERING.getDefaultValue());
        result.put(CommonChartWidgetAttributes.DISPLAY_UNIT.getKey(), CommonChartWidgetAttributes.DISPLAY_UNIT.getDefaultValue());
        result.put(CommonChartWidgetAttributes.WIDTH.getKey(), CommonChartWidgetAttributes.WIDTH.getDefaultValue());
        result.put(CommonChartWidgetAttributes.HEIGHT.getKey(), CommonChartWidgetAttributes.HEIGHT.getDefaultValue());
		result.put(CommonChartWidgetAttributes.SERIES_PAINT.getKey(), CommonChartWidgetAttributes.SERIES_PAINT.getDefaultValue());

		return result;
	}

	/**
	 * Jackson uses this constructor when reading a stored widget. The id and attributes come from
	 * the JSON. The two renderers are taken from the mapper's injectable values under these ids,
	 * which match the Spring qualifiers of the renderer components. The class-level annotation
	 * makes Jackson skip any unknown JSON properties.
	 */
	public PieChartWidget(@JsonProperty("id") String id, @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
			@JacksonInject("pieChartWidgetHtmlRenderer") Renderer<PieChartWidget> htmlRenderer,
			@JacksonInject("pieChartWidgetEditorRenderer") Renderer<PieChartWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Returns this as the concrete subtype for the base class's self-typed generic parameter.
	 */
	@Override
	protected PieChartWidget getInstance() {
		return this;
	}

	/**
	 * Message key for the default title. PieChartWidgetInformation.getName returns the same key.
	 */
	@Override
	public String getDefaultTitleKey() {
		return "dashboard.piechart.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
