/*
 * Defines the gauge chart dashboard widget: Jackson reads an id and an attribute map from stored
 * JSON and injects the two renderers by name. The static descriptor lists every attribute the
 * gauge understands, with its default. The editor renderer and the factory both reuse that
 * descriptor, and the HTML renderer reads the same keys through the public constants declared
 * here.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.gaugechart;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ColorListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupedByOneQueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupingAliasAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupingValueAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.IntegerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.RestrictedDimensionAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped when a stored widget is read, and properties are written in
 * alphabetical order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class GaugeChartWidget extends AbstractRenderedChartWidget<GaugeChartWidget>{

	private static final String VERSION = "1.0.0";

	/**
	 * Keys of the three inner thresholds. The HTML renderer requires minimum < position1 <
	 * position2 < position3 < maximum.
	 */
	public static final String POSITION_1 = "position1";
	public static final String POSITION_2 = "position2";
	public static final String POSITION_3 = "position3";
	public static final String MINIMUM = "minimum";
	public static final String MAXIMUM = "maximum";
	/**
	 * Holds the selected group and aggregation alias joined by a colon, for example "Open:count".
	 * The HTML renderer splits this text at the last colon.
	 */
	public static final String GROUP_VALUE = "value";
	public static final String VALUE_LABEL = "valueLabel";

	/**
	 * Jackson creator: id and attributes come from the stored JSON, and the renderers are injected
	 * under names that must match the renderer components' qualifiers and the names used in
	 * GaugeChartWidgetFactory.
	 */
	public GaugeChartWidget(@JsonProperty("id")
							final String id,
							@JsonProperty("attributes")
							final Map<String, WidgetAttribute> attributes,
							@JacksonInject("gaugeChartWidgetHtmlRenderer")
							final Renderer<GaugeChartWidget> htmlRenderer,
							@JacksonInject("gaugeChartWidgetEditorRenderer")
							final Renderer<GaugeChartWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	@Override
	protected GaugeChartWidget getInstance() {
		return this;
	}

	/**
	 * Builds a new LinkedHashMap on each call, so the caller owns its copy and fields keep their
	 * insertion order. The three positions and maximum start as empty strings, which fail the
	 * renderer's numeric check until they are filled in; minimum alone defaults to 0.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();

		result.put(CommonChartWidgetAttributes.QUERY_ID.getKey(),
				new GroupedByOneQueryIdAttribute("", true, true));
		result.put(CommonChartWidgetAttributes.AGGREGATION_FUNCTION.getKey(),
				new GroupingAliasAttribute("", true, true));
		result.put(GROUP_VALUE, new GroupingValueAttribute("", false, true));
		result.put(VALUE_LABEL, new StringAttribute("", false, false));
		result.put(MINIMUM, new IntegerAttribute(0, true, true));
		result.put(POSITION_1, new StringAttribute("", true, true));
		result.put(POSITION_2, new StringAttribute("", true, true));
		result.put(POSITION_3, new StringAttribute("", true, true));
		result.put(MAXIMUM, new StringAttribute("", true, true));
		result.put(CommonChartWidgetAttributes.SERIES_PAINT.getKey(),
				new ColorListAttribute(Arrays.asList("#CC3F44", "#FFBC6B", "#27C27C"), false, false));
		result.put(CommonChartWidgetAttributes.WIDTH.getKey(),
				new RestrictedDimensionAttribute(500, false, false));
		result.put(CommonChartWidgetAttributes.HEIGHT.getKey(),
				CommonChartWidgetAttributes.HEIGHT.getDefaultValue());

		return result;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.gaugechart.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
