/*
 * Creates tracker history audit trail widgets for Spring. The constructor receives the HTML and
 * editor renderers selected by the two qualifier constants, and the abstract base combines them
 * with an id and an attribute map through newInstance. getAttributes and the two renderer-name
 * getters tell the base which default attributes and which renderer beans belong to this widget
 * type, and getType names the class it produces.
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
public class TrackerHistoryAuditTrailWidgetFactory extends AbstractWidgetFactory<TrackerHistoryAuditTrailWidget> {

    private static final String HTML_RENDERER_NAME = "trackerHistoryAuditTrailWidgetHtmlRenderer";

    private static final String EDITOR_RENDERER_NAME = "trackerHistoryAuditTrailWidgetEditorRenderer";

    @Autowired
    public TrackerHistoryAuditTrailWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<TrackerHistoryAuditTrailWidget> htmlRenderer,
                                                 @Qualifier(EDITOR_RENDERER_NAME) final Renderer<TrackerHistoryAuditTrailWidget> editorRenderer,
                                                 final WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<TrackerHistoryAuditTrailWidget> getType() {
        return TrackerHistoryAuditTrailWidget.class;
    }

    /**
     * Called by the base class; the descriptor it passes in is handed to the widget constructor as
     * the widget's attribute map without any change here.
     */
    @Override
    protected TrackerHistoryAuditTrailWidget newInstance(final String id,
                                                         final Map<String, WidgetAttribute> descriptor,
                                                         final Renderer<TrackerHistoryAuditTrailWidget> widgetHtmlRenderer,
                                                         final Renderer<TrackerHistoryAuditTrailWidget> widgetEditorRenderer) {

        return new TrackerHistoryAuditTrailWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    /**
     * Returns the default attribute map defined by TrackerHistoryAuditTrailWidget, the same source
     * the editor renderer uses for its descriptor.
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return TrackerHistoryAuditTrailWidget.getDescriptor();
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
