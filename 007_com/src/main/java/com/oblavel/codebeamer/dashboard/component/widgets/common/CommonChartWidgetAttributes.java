/*
 * Declares the shared settings of chart widgets, each as a string key paired with a default
 * attribute object. The enum constants supply key and default, and getAllDescriptor gathers them
 * into a map in a fixed order. Subclasses and editors can use that map as the default attribute
 * set for chart widgets.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ColorListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupingAliasAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryFieldAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.RestrictedDimensionAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartOrdering;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.DisplayUnit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common chart widget attributes.
 *
 */
public enum CommonChartWidgetAttributes implements WidgetAttributeWrapper {

    /**
     * Notable defaults are "No Group" as the withoutGroup text, a 400 by 300 size, legend shown,
     * value labels hidden, ordering by label, the whole display unit and an empty color list. Only
     * the query id and the grouping field pass true as the second constructor argument.
     */
    QUERY_ID("queryId", new QueryIdAttribute("", true, false)), GROUPING_FIELD("groupingField", new QueryFieldAttribute("", true, false)), AGGREGATION_FUNCTION(
            "aggregationFunction", new GroupingAliasAttribute("", false, false)), NO_GROUP_ATTRIBUTE_NAME("withoutGroup", new StringAttribute("No Group", false, false)), XAXIS_LABEL(
            "xAxisLabel", new StringAttribute("", false, false)), YAXIS_LABEL("yAxisLabel", new StringAttribute("", false, false)), SHOW_LABELS("showLabels", new BooleanAttribute(Boolean.FALSE, false,
            false)), CHART_ORDERING("chartOrdering", new FixedChoiceWidgetAttribute<>(ChartOrdering.BY_LABEL, false, false)), DISPLAY_UNIT("displayUnit", new FixedChoiceWidgetAttribute<>(DisplayUnit.WHOLE,
            false, false)), WIDTH("width", new RestrictedDimensionAttribute(400, false, false)), HEIGHT("height", new RestrictedDimensionAttribute(300, false, false)), SHOW_LEGEND("showLegend",
            new BooleanAttribute(Boolean.TRUE, false, false)), SERIES_PAINT("seriesPaint", new ColorListAttribute(new ArrayList<>(), false, false)),

    ;

    private String key;

    /**
     * One attribute object exists per constant. It is created once when the enum loads, and every
     * caller of getDefaultValue shares it.
     */
    private WidgetAttribute<?> defaultValue;

    CommonChartWidgetAttributes(String key, WidgetAttribute<?> defaultValue) {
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

    public static Map<String, WidgetAttribute> getAllDescriptor() {
        // LinkedHashMap keeps insertion order, so the descriptor lists the settings in exactly the
        // order written below. Each call builds a new map, but its values are the enum's own
        // attribute objects rather than copies.
        Map<String, WidgetAttribute> result = new LinkedHashMap<String, WidgetAttribute>();

        // All thirteen constants are listed by hand, so a new constant only appears here if a line
        // is added for it.
        result.put(QUERY_ID.getKey(), QUERY_ID.getDefaultValue());
        result.put(GROUPING_FIELD.getKey(), GROUPING_FIELD.getDefaultValue());
        result.put(AGGREGATION_FUNCTION.getKey(), AGGREGATION_FUNCTION.getDefaultValue());
        result.put(NO_GROUP_ATTRIBUTE_NAME.getKey(), NO_GROUP_ATTRIBUTE_NAME.getDefaultValue());
        result.put(XAXIS_LABEL.getKey(), XAXIS_LABEL.getDefaultValue());
        result.put(YAXIS_LABEL.getKey(), YAXIS_LABEL.getDefaultValue());
        result.put(SHOW_LABELS.getKey(), SHOW_LABELS.getDefaultValue());
        result.put(CHART_ORDERING.getKey(), CHART_ORDERING.getDefaultValue());
        result.put(DISPLAY_UNIT.getKey(), DISPLAY_UNIT.getDefaultValue());
        result.put(WIDTH.getKey(), WIDTH.getDefaultValue());
        result.put(HEIGHT.getKey(), HEIGHT.getDefaultValue());
        result.put(SHOW_LEGEND.getKey(), SHOW_LEGEND.getDefaultValue());
        result.put(SERIES_PAINT.getKey(), SERIES_PAINT.getDefaultValue());

        return result;
    }
}
