/*
 * Lists the bar chart widget attributes as key and default-value pairs and builds descriptor maps
 * from them. Each constant holds a map key and a WidgetAttribute default. The static builders walk
 * values() in declaration order into a LinkedHashMap, so every descriptor keeps that order. The
 * legacy descriptor keeps every key, while the plain descriptor drops showAs and queryId so that
 * the simple and multi widgets can put their own query attribute first. In both, width gets a
 * fresh RestrictedDimensionAttribute of 0 instead of the shared chart width default.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ColorListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupingAliasAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryFieldAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdGroupedByTwoAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.RestrictedDimensionAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.BarChart;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartOrdering;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.DisplayUnit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public enum CommonBarChartAttributes implements WidgetAttributeWrapper {
	QUERY_ID_ATTRIBUTE_NAME("queryId", new QueryIdGroupedByTwoAttribute("", true, true)),
	GROUPING_FIELD_ATTRIBUTE_NAME(AbstractRenderedChartWidget.GROUPING_FIELD_ATTRIBUTE_NAME, new QueryFieldAttribute("", true, false)),
	AGGREGATION_FUNCTION_ATTRIBUTE_NAME("aggregationFunction", new GroupingAliasAttribute("", false, false)),
	NO_GROUP_ATTRIBUTE_NAME("withoutGroup", new StringAttribute("No Group", false, false)),
	SHOW_AS("showAs", new FixedChoiceWidgetAttribute<BarChart>(BarChart.SIMPLE, false, false)),
	XAXIS_LABEL_ATTRIBUTE_NAME("xAxisLabel", new StringAttribute("", false, false)),
	YAXIS_LABEL_ATTRIBUTE_NAME("yAxisLabel", new StringAttribute("", false, false)),
	SHOW_LABELS_ATTRIBUTE_NAME("showLabels", new BooleanAttribute(Boolean.FALSE, false, false)),
	CHART_ORDERING_NAME("chartOrdering", new FixedChoiceWidgetAttribute<ChartOrdering>(ChartOrdering.BY_LABEL, false, false)),
	DISPLAY_UNIT_ATTRIBUTE_NAME("displayUnit", new FixedChoiceWidgetAttribute<DisplayUnit>(DisplayUnit.WHOLE, false, false)),
	/**
	 * Width and height reuse the default attribute objects of the common chart attributes; both
	 * descriptor builders below replace the width one anyway.
	 */
	WIDTH_ATTRIBUTE_NAME("width", CommonChartWidgetAttributes.WIDTH.getDefaultValue()),
	HEIGHT_ATTRIBUTE_NAME("height", CommonChartWidgetAttributes.HEIGHT.getDefaultValue()),
	SHOW_LEGEND("showLegend", new BooleanAttribute(Boolean.TRUE, false, false)),
	SHOW_BAR_LABELS("showBarLabels", new BooleanAttribute(Boolean.FALSE, false, false)),
	SERIES_PAINT_ATTRIBUTE_NAME(AbstractRenderedChartWidget.SERIES_PAINT_ATTRIBUTE_NAME, new ColorListAttribute(new ArrayList<>(), false, false)),
	VERTICAL_ATTRIBUTE_NAME("vertical", new BooleanAttribute(Boolean.TRUE, false, false));

	private String key;
	/**
	 * The descriptor builders put this same object into every map they build, except for width, so
	 * a change made to it through one descriptor is seen through all of them.
	 */
	private WidgetAttribute<?> defaultValue;

	private CommonBarChartAttributes(String key, WidgetAttribute<?> defaultValue) {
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

	/**
	 * Builds the full descriptor for the legacy bar chart: each constant's key maps to its default
	 * in declaration order, and a later constant with an equal key would overwrite an earlier one.
	 */
	public static Map<String, WidgetAttribute> getLegacyBarChartDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();

		for (CommonBarChartAttributes attribute : CommonBarChartAttributes.values()) {
			WidgetAttribute defaultValue = attribute.getDefaultValue();

			// Width is matched by key rather than by constant, so any constant whose key equals
			// width's key gets a new RestrictedDimensionAttribute of 0 on each call.
			if (attribute.getKey().equals(WIDTH_ATTRIBUTE_NAME.key)) {
				defaultValue = new RestrictedDimensionAttribute(0, false, false);
			}

			result.put(attribute.getKey(), defaultValue);
		}
		return result;
	}

	public static Map<String, WidgetAttribute> getBarChartDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();

		for (CommonBarChartAttributes attribute : CommonBarChartAttributes.values()) {
			// the width is replaced by a restricted dimension attribute with 0 as its value
			if (attribute.getKey().equals(WIDTH_ATTRIBUTE_NAME.key)) {
				WidgetAttribute defaultValue = new RestrictedDimensionAttribute(0, false, false);
				result.put(attribute.getKey(), defaultValue);
			} else if (!attribute.getKey().equals(SHOW_AS.getKey()) && !attribute.getKey().equals(QUERY_ID_ATTRIBUTE_NAME.getKey())) {
				result.put(attribute.getKey(), attribute.getDefaultValue());
			}
		}
		return result;
	}

	/**
	 * returns a bar chart descriptor. does NOT contain the grouping attribute
	 */
	public static Map<String, WidgetAttribute> getNonGroupingBarChartDescriptor() {
		Map<String, WidgetAttribute> result = CommonBarChartAttributes.getBarChartDescriptor();
		// getBarChartDescriptor returns a new map on each call, so removing the grouping key here
		// leaves other descriptors untouched.
		result.remove(GROUPING_FIELD_ATTRIBUTE_NAME.getKey());
		return result;
	}

}
