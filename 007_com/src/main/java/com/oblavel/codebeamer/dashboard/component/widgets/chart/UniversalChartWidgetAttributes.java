package com.oblavel.codebeamer.dashboard.component.widgets.chart;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ChartEditorRenderingModeAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryIdAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartEditorRenderingMode;

/**
 * The attributes of the {@link UniversalChartWidget} besides those of the chart it renders.
 */
public enum UniversalChartWidgetAttributes implements WidgetAttributeWrapper {

    /**
     * The key names the attribute in the widget's stored attributes. Renaming it means values
     * saved under the old key are no longer matched.
     */
    QUERY_ID("queryId", new QueryIdAttribute("", true, false)),
    CHART_EDITOR_RENDERING_MODE("chartEditorRenderingMode", new ChartEditorRenderingModeAttribute(ChartEditorRenderingMode.INITIAL, true, false));

    private String key;

    /**
     * One default instance per constant, shared by every caller of getDefaultValue.
     */
    private WidgetAttribute<?> defaultValue;

    UniversalChartWidgetAttributes(String key, WidgetAttribute<?> defaultValue) {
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
