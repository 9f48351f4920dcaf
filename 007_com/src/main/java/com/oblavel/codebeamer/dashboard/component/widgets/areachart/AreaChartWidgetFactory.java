package com.oblavel.codebeamer.dashboard.component.widgets.areachart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("areaChartWidgetFactory")
public class AreaChartWidgetFactory extends AbstractWidgetFactory<AreaChartWidget> {

    /**
     * The name of the {@link Renderer} instance who is responsible for the editor rendering.
     */
    private static final String EDITOR_RENDERER_NAME = "areaChartWidgetEditorRenderer";

    /**
     * The name of the {@link Renderer} instance who is responsible for the HTML rendering.
     */
    private static final String HTML_RENDERER_NAME = "areaChartWidgetHtmlRenderer";


    /**
     * Renderers are chosen by qualifier because other widget types provide beans of the same
     * Renderer type.
     */
    @Autowired
    public AreaChartWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<AreaChartWidget> htmlRenderer,
                                                      @Qualifier(EDITOR_RENDERER_NAME) Renderer<AreaChartWidget> editorRenderer, WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);

    }

    /**
     * Returns with the {@link AreaChartWidget}'s type.
     * @return the widget type
     */
    @Override
    public Class<AreaChartWidget> getType() {
        return AreaChartWidget.class;
    }

    /**
     * Returns with a new instance of {@link AreaChartWidget}.
     * @param id the id of the new widget
     * @param descriptor the attribute descriptor
     * @param widgetHtmlRenderer the renderer of the widget's HTML
     * @param widgetEditorRenderer the renderer of the widget's editor
     * @return the new widget
     */
    @Override
    protected AreaChartWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
                                             Renderer<AreaChartWidget> widgetHtmlRenderer, Renderer<AreaChartWidget> widgetEditorRenderer) {
        // Each call builds a fresh widget that shares the injected renderer beans.
        return new AreaChartWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    /**
     * @return the attributes of the {@link AreaChartWidget}
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        // A new descriptor map is built on every call from the inherited one, with the area-chart
        // changes applied.
        return AreaChartWidget.getDescriptor();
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
