/*
 * Describes the speedometer chart widget: getDescriptor builds the ordered set of editable
 * attributes with their defaults, which both the editor renderer and the factory read, and the
 * Jackson-bound constructor hands the id, attribute map and two injected renderers to the shared
 * rendered-chart base. The minimum, two position and maximum attributes are later parsed as
 * numbers and must rise strictly, so the keys defined here are the contract with the HTML
 * renderer.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.speedometer;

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
 * Speedometer chart configuration class. Define the widget parameters which are displayed in the widget editor,
 * and the important part of their configuration, like they are mandatory or optional, what sub-type they have etc.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class SpeedometerChartWidget extends AbstractRenderedChartWidget<SpeedometerChartWidget> {

	/**
	 * Returned by getVersion as the widget's version string.
	 */
	private static final String VERSION = "1.0.0";

	public static final String POSITION_1 = "position1";

	public static final String POSITION_2 = "position2";

	public static final String MINIMUM = "minimum";

	public static final String MAXIMUM = "maximum";

	/**
	 * Key value holds the chosen group and aggregation alias in one string, which the HTML
	 * renderer splits at its last colon.
	 */
	public static final String GROUP_VALUE = "value";

	public static final String VALUE_LABEL = "valueLabel";

	/**
	 * To provide the dynamically editable attributes
	 *
	 * @return the attribute descriptors keyed by attribute name
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		// LinkedHashMap keeps insertion order, so iteration follows the order of the put calls
		// below.
		final Map<String, WidgetAttribute> result = new LinkedHashMap<>();

		result.put(CommonChartWidgetAttributes.QUERY_ID.getKey(),
				new GroupedByOneQueryIdAttribute("", true, true));
		result.put(CommonChartWidgetAttributes.AGGREGATION_FUNCTION.getKey(),
				new GroupingAliasAttribute("", true, true));
		result.put(GROUP_VALUE, new GroupingValueAttribute("", false, true));
		result.put(VALUE_LABEL, new StringAttribute("", false, false));
		// Minimum is an integer attribute while the positions and maximum are strings; the HTML
		// renderer reads all four through their string form, so both kinds parse. With the empty
		// string defaults a fresh widget fails the ascending check until the positions and maximum
		// are filled in.
		result.put(MINIMUM, new IntegerAttribute(0, true, true));
		result.put(POSITION_1, new StringAttribute("", true, true));
		result.put(POSITION_2, new StringAttribute("", true, true));
		result.put(MAXIMUM, new StringAttribute("", true, true));
		result.put(CommonChartWidgetAttributes.SERIES_PAINT.getKey(),
				new ColorListAttribute(Arrays.asList("#CC3F44", "#FFBC6B", "#27C27C"),
						false, false));
		result.put(CommonChartWidgetAttributes.WIDTH.getKey(), new RestrictedDimensionAttribute(500, false, false));
		result.put(CommonChartWidgetAttributes.HEIGHT.getKey(), CommonChartWidgetAttributes.HEIGHT.getDefaultValue());

		return result;
	}

	/**
	 * Jackson builds the widget from its id and attributes JSON and injects the renderers by name;
	 * these names match the qualifiers of the HTML and editor renderer beans.
	 */
	public SpeedometerChartWidget(@JsonProperty("id") String id,
			@JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
			@JacksonInject("speedometerChartWidgetHtmlRenderer") Renderer<SpeedometerChartWidget> htmlRenderer,
			@JacksonInject("speedometerChartWidgetEditorRenderer") Renderer<SpeedometerChartWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	@Override
	protected SpeedometerChartWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.speedometerchart.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
}
