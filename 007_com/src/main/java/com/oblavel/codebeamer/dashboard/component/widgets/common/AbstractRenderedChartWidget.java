package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ColorListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.List;
import java.util.Map;

/**
 * A custom widget type, which is able to render it's content, so editable in the browser.
 *
 * In addition this class contains different constants, shared between the chart implementations.
 *
 * @param <T> the actual Widget implementation
 */
public abstract class AbstractRenderedChartWidget<T extends Widget> extends AbstractRenderedWidget<T> {

    /**
     * @see AbstractRenderedWidget#AbstractRenderedWidget(String, Map, Renderer, Renderer)
     *
     * @param id an identifier of the widget
     * @param attributes the map of widget's attributes
     * @param htmlRenderer the custom renderer to be used for the widget
     * @param editorRenderer the custom editor renderer to be used for the widget
     */
    public AbstractRenderedChartWidget(String id, Map<String, WidgetAttribute> attributes, Renderer<T> htmlRenderer, Renderer<T> editorRenderer) {
        // The superclass has already converted legacy height and width attributes before the
        // series colors are converted here.
        super(id, attributes, htmlRenderer, editorRenderer);
        // Mutates the caller's attribute map in place, so the caller sees the converted entries
        // afterwards.
        replaceStringAttributeWithColorListAttribute(attributes);
    }

    public static final String QUERY_ID_ATTRIBUTE_NAME = CommonChartWidgetAttributes.QUERY_ID.getKey();
    public static final String GROUPING_FIELD_ATTRIBUTE_NAME = CommonChartWidgetAttributes.GROUPING_FIELD.getKey();
    public static final String XAXIS_LABEL_ATTRIBUTE_NAME = CommonChartWidgetAttributes.XAXIS_LABEL.getKey();
    public static final String YAXIS_LABEL_ATTRIBUTE_NAME = CommonChartWidgetAttributes.YAXIS_LABEL.getKey();
    public static final String AGGREGATION_FUNCTION_ATTRIBUTE_NAME = CommonChartWidgetAttributes.AGGREGATION_FUNCTION.getKey();
    public static final String SHOW_LABELS_ATTRIBUTE_NAME = CommonChartWidgetAttributes.SHOW_LABELS.getKey();
    public static final String SERIES_PAINT_ATTRIBUTE_NAME = CommonChartWidgetAttributes.SERIES_PAINT.getKey();
    public static final String WIDTH_ATTRIBUTE_NAME = CommonChartWidgetAttributes.WIDTH.getKey();
    public static final String HEIGHT_ATTRIBUTE_NAME = CommonChartWidgetAttributes.HEIGHT.getKey();
    public static final String CHART_ORDERING_NAME = CommonChartWidgetAttributes.CHART_ORDERING.getKey();
    public static final String DISPLAY_UNIT_ATTRIBUTE_NAME = CommonChartWidgetAttributes.DISPLAY_UNIT.getKey();
    public static final String SHOW_LEGEND_ATTRIBUTE_NAME = CommonChartWidgetAttributes.SHOW_LEGEND.getKey();

    /**
     * @return the static widget descriptor of this concrete class type
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        return CommonChartWidgetAttributes.getAllDescriptor();
    }

    /**
     * Replaces the old SERIES_PAINT, which was String type into ColorList type.
     * @param existingAttributes
     */
    private void replaceStringAttributeWithColorListAttribute(Map<String, WidgetAttribute> existingAttributes) {
        WidgetAttribute colors = existingAttributes.get(CommonChartWidgetAttributes.SERIES_PAINT.getKey());
        @SuppressWarnings("unchecked")
        ColorListAttribute defaultValue = (ColorListAttribute) CommonChartWidgetAttributes.SERIES_PAINT.getDefaultValue();
        // transform string into ColorListAttribute
        if (colors instanceof StringAttribute) {
            existingAttributes.remove(CommonChartWidgetAttributes.SERIES_PAINT.getKey());
            if (colors.getValue() != null) {
                WidgetAttribute<?> newValue = defaultValue.convert((String) colors.getValue());
                existingAttributes.put(CommonChartWidgetAttributes.SERIES_PAINT.getKey(), newValue);
            } else {
                existingAttributes.put(CommonChartWidgetAttributes.SERIES_PAINT.getKey(), 
                		new ColorListAttribute((List) defaultValue.getValue(), defaultValue.isRequired(), defaultValue.isValidationRequired()));
            }
        }
    }
}
