/*
 * Spring component that creates ReviewListWidget instances for the dashboard. The base factory
 * receives the two renderers, looked up by the qualifier names in the public constants, plus the
 * attribute mapper. This class supplies the widget type, the default descriptor from
 * ReviewListWidget.getDescriptor, and the constructor call in newInstance.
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

@Component
public class ReviewListWidgetFactory extends AbstractWidgetFactory<ReviewListWidget> {

    /**
     * These names must equal the JacksonInject names in ReviewListWidget and the HTML renderer's
     * qualifier, or no matching renderer bean is found.
     */
    public static final String HTML_RENDERER_NAME = "reviewListWidgetHtmlRenderer";
    public static final String EDITOR_RENDERER_NAME = "reviewListWidgetEditorRenderer";

    @Autowired
    public ReviewListWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<ReviewListWidget> htmlRenderer,
                                   @Qualifier(EDITOR_RENDERER_NAME) final Renderer<ReviewListWidget> editorRenderer,
                                   final WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<ReviewListWidget> getType() {
        return ReviewListWidget.class;
    }

    /**
     * Plain constructor call; the id, descriptor and renderers are chosen by the base factory.
     */
    @Override
    protected ReviewListWidget newInstance(final String id, final Map<String, WidgetAttribute> descriptor, final Renderer<ReviewListWidget> widgetHtmlRenderer,
            final Renderer<ReviewListWidget> widgetEditorRenderer) {
        return new ReviewListWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return ReviewListWidget.getDescriptor();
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
