/*
 * Builds BurnDownChartWidget instances by giving the base factory the view and editor renderers,
 * chosen by Spring bean name, plus an attribute mapper. The base class calls back into
 * getAttributes for the default attribute map and into newInstance to construct the widget. The
 * two renderer-name methods return the same qualifiers that pick the renderers for injection.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A factory for {@link BurnDownChartWidget}.
 */
@Component
public class BurnDownChartWidgetFactory extends AbstractWidgetFactory<BurnDownChartWidget> {

    private static final String HTML_RENDERER_NAME = "burnDownChartWidgetHtmlRenderer";

    /**
     * The same rule holds for the editor renderer, whose class carries the qualifier
     * burnDownChartWidgetEditorRenderer.
     */
    private static final String EDITOR_RENDERER_NAME = "burnDownChartWidgetEditorRenderer";

    /**
     * Constructs a new instance.
     */
    @Autowired
    public BurnDownChartWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<BurnDownChartWidget> htmlRenderer,
                                      @Qualifier(EDITOR_RENDERER_NAME) Renderer<BurnDownChartWidget> editorRenderer,
                                      WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<BurnDownChartWidget> getType() {
        return BurnDownChartWidget.class;
    }

    @Override
    protected BurnDownChartWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
                                              Renderer<BurnDownChartWidget> widgetHtmlRenderer,
                                              Renderer<BurnDownChartWidget> widgetEditorRenderer) {
        // The descriptor map is passed on as the new widget's attributes map.
        return new BurnDownChartWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return BurnDownChartWidget.getDescriptor();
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
