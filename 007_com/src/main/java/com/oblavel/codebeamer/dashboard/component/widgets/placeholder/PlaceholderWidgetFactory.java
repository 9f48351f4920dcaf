/*
 * Spring-managed factory that builds PlaceholderWidget instances by passing the injected
 * placeholder renderers and attribute mapper to the shared base factory. The subclass supplies
 * only four things: the widget class, a constructor call, an empty attribute set and the bean
 * names of its two renderers.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.placeholder;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Widget factory for constructing placeholder widgets
 */
@Component
public class PlaceholderWidgetFactory extends AbstractWidgetFactory<PlaceholderWidget> {
    private static final String EDITOR_RENDERER_NAME = "placeholderWidgetEditorRenderer";
    private static final String HTML_RENDERER_NAME = "placeholderWidgetHtmlRenderer";

    @Autowired
    public PlaceholderWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<PlaceholderWidget> htmlRenderer,
                                    @Qualifier(EDITOR_RENDERER_NAME) Renderer<PlaceholderWidget> editorRenderer,
                                    WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<PlaceholderWidget> getType() {
        return PlaceholderWidget.class;
    }

    @Override
    protected PlaceholderWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, Renderer<PlaceholderWidget> widgetHtmlRenderer, Renderer<PlaceholderWidget> widgetEditorRenderer) {
        return new PlaceholderWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        // The placeholder has no configurable attributes. Collections.emptyMap is immutable, so a
        // caller that tries to add an entry gets UnsupportedOperationException.
        return Collections.emptyMap();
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
