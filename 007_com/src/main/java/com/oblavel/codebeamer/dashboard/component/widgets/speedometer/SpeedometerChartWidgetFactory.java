/*
 * Spring factory that turns an id and attribute map into a SpeedometerChartWidget. The base
 * factory receives both renderers and the attribute mapper; this class supplies the widget type,
 * the default attributes from the widget descriptor, the renderer bean names, and a newInstance
 * hook that calls the widget constructor.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.speedometer;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Speedometer chart factory.
 * It retrieves renderers and initializes a SpeedometerChartWidget instance.
 * */
@Component
@Qualifier("speedometerChartWidgetFactory")
public class SpeedometerChartWidgetFactory extends AbstractWidgetFactory<SpeedometerChartWidget> {

    private static final String EDITOR_RENDERER_NAME = "speedometerChartWidgetEditorRenderer";
    private static final String HTML_RENDERER_NAME = "speedometerChartWidgetHtmlRenderer";

    @Autowired
    public SpeedometerChartWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<SpeedometerChartWidget> widgetHtmlRenderer,
                                         @Qualifier(EDITOR_RENDERER_NAME) Renderer<SpeedometerChartWidget> widgetEditorRenderer,
                                         WidgetAttributeMapper widgetAttributeMapper) {
        super(widgetHtmlRenderer, widgetEditorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<SpeedometerChartWidget> getType() {
        return SpeedometerChartWidget.class;
    }

    /**
     * Hook the base factory calls with an id, attribute map and both renderers; it only forwards
     * them to the widget constructor.
     */
    @Override
    protected SpeedometerChartWidget newInstance(String id,
                                                 Map<String, WidgetAttribute> descriptor,
                                                 Renderer<SpeedometerChartWidget> widgetHtmlRenderer,
                                                 Renderer<SpeedometerChartWidget> widgetEditorRenderer) {
        return new SpeedometerChartWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    /**
     * Default attributes come from the widget's own descriptor, a fresh map on each call.
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return SpeedometerChartWidget.getDescriptor();
    }

    @Override
    protected String getHtmlRendererName() {
        return HTML_RENDERER_NAME;
    }

    @Override
    protected String getEditorRendererName() {
        return EDITOR_RENDERER_NAME;
    }
}
