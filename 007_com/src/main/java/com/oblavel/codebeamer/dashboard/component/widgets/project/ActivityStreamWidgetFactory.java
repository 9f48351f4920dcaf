/*
 * Spring factory for Activity Stream widgets. It passes the injected renderers and attribute
 * mapper to the shared base factory, and supplies the widget class, a constructor call, the
 * default attribute map and the renderer bean names.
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
 * Widget factory for creating Activity Stream widget.
 */
@Component
public class ActivityStreamWidgetFactory extends AbstractWidgetFactory<ActivityStreamWidget> {
    private static final String HTML_RENDERER_NAME = "activityStreamWidgetHtmlRenderer";
    private static final String EDITOR_RENDERER_NAME = "activityStreamWidgetEditorRenderer";

    @Autowired
    public ActivityStreamWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<ActivityStreamWidget> htmlRenderer,
                              @Qualifier(EDITOR_RENDERER_NAME) Renderer<ActivityStreamWidget> editorRenderer,
                              WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<ActivityStreamWidget> getType() {
        return ActivityStreamWidget.class;
    }

    @Override
    protected ActivityStreamWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, Renderer<ActivityStreamWidget> widgetHtmlRenderer, Renderer<ActivityStreamWidget> widgetEditorRenderer) {
        return new ActivityStreamWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        // Delegates to getDescriptor, which builds a new map on every call. Each caller therefore
        // gets its own map, holding the enum's shared default objects.
        return ActivityStreamWidget.getDescriptor();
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
