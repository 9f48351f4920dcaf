/*
 * Creates tracker list widgets for Spring. It receives the HTML and editor renderers selected by
 * the two name constants, and the abstract base combines them with an id and an attribute map
 * through newInstance. getAttributes supplies TrackerListWidget's default map, and the
 * renderer-name getters report which beans belong to this widget type.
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
public class TrackerListWidgetFactory extends AbstractWidgetFactory<TrackerListWidget> {

    private static final String HTML_RENDERER_NAME = "trackerListWidgetHtmlRenderer";

    private static final String EDITOR_RENDERER_NAME = "trackerListWidgetEditorRenderer";

    @Autowired
    public TrackerListWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<TrackerListWidget> htmlRenderer,
                                    @Qualifier(EDITOR_RENDERER_NAME) final Renderer<TrackerListWidget> editorRenderer,
                                    final WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<TrackerListWidget> getType() {
        return TrackerListWidget.class;
    }

    /**
     * Called by the base class; the descriptor becomes the new widget's attribute map without any
     * change here.
     */
    @Override
    protected TrackerListWidget newInstance(final String id,
                                            final Map<String, WidgetAttribute> descriptor,
                                            final Renderer<TrackerListWidget> widgetHtmlRenderer,
                                            final Renderer<TrackerListWidget> widgetEditorRenderer) {
        return new TrackerListWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    /**
     * TrackerListWidget.getDescriptor builds a new map on each call, so the base class may modify
     * the result without changing later defaults.
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return TrackerListWidget.getDescriptor();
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
