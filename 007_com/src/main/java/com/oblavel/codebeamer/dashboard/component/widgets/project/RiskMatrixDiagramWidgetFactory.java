/*
 * Builds RiskMatrixDiagramWidget instances through AbstractWidgetFactory, which receives the
 * injected HTML and editor renderers and an attribute mapper. newInstance calls the widget's JSON
 * constructor directly, so widgets made by the factory also go through its legacy trackerId
 * conversion. getAttributes supplies the widget's descriptor, and the two name methods report the
 * renderer bean names.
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
 * Factory component for creating the {@link RiskMatrixDiagramWidget}.
 */
@Component
public class RiskMatrixDiagramWidgetFactory extends AbstractWidgetFactory<RiskMatrixDiagramWidget> {

    private static final String HTML_RENDERER_NAME = "riskMatrixDiagramHtmlWidgetRenderer";
    private static final String EDITOR_RENDERER_NAME = "riskMatrixDiagramWidgetEditorRenderer";

    @Autowired
    public RiskMatrixDiagramWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<RiskMatrixDiagramWidget> htmlRenderer,
                                          @Qualifier(EDITOR_RENDERER_NAME) final Renderer<RiskMatrixDiagramWidget> editorRenderer,
                                          final WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<RiskMatrixDiagramWidget> getType() {
        return RiskMatrixDiagramWidget.class;
    }

    @Override
    protected RiskMatrixDiagramWidget newInstance(String id,
                                                  Map<String, WidgetAttribute> descriptor,
                                                  Renderer<RiskMatrixDiagramWidget> widgetHtmlRenderer,
                                                  Renderer<RiskMatrixDiagramWidget> widgetEditorRenderer) {
        return new RiskMatrixDiagramWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    /**
     * getDescriptor builds a new LinkedHashMap on each call, so changing the returned map does not
     * affect later calls, though the attribute objects inside are shared.
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return RiskMatrixDiagramWidget.getDescriptor();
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
