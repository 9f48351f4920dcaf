/*
 * Spring-managed factory that creates tracker state transition widgets for the generic widget
 * factory base class. It receives the HTML and editor renderers by qualifier name and passes them,
 * with the attribute mapper, to the base class. The base class then calls back into this class for
 * the widget type, the default attribute map, the renderer names and the actual construction of
 * each instance.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.statetransition;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TrackerStateTransitionWidgetFactory extends AbstractWidgetFactory<TrackerStateTransitionWidget> {

    private static final String HTML_RENDERER_NAME = "trackerStateTransitionWidgetHtmlRenderer";
    private static final String EDITOR_RENDERER_NAME = "trackerStateTransitionWidgetEditorRenderer";

    @Autowired
    public TrackerStateTransitionWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<TrackerStateTransitionWidget> htmlRenderer,
                                               @Qualifier(EDITOR_RENDERER_NAME) Renderer<TrackerStateTransitionWidget> editorRenderer,
                                               WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<TrackerStateTransitionWidget> getType() {
        return TrackerStateTransitionWidget.class;
    }

    /**
     * The descriptor map the base class passes in becomes the new widget's attribute map, and the
     * renderers are passed on unchanged.
     */
    @Override
    protected TrackerStateTransitionWidget newInstance(String id,
                                                       Map<String, WidgetAttribute> descriptor,
                                                       Renderer<TrackerStateTransitionWidget> widgetHtmlRenderer,
                                                       Renderer<TrackerStateTransitionWidget> widgetEditorRenderer) {
        return new TrackerStateTransitionWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        // Delegates to the widget so the factory's default attributes and the widget's attribute
        // enum cannot drift apart; each call yields a fresh map.
        return TrackerStateTransitionWidget.getDescriptor();
    }

    @Override
    protected String getHtmlRendererName() {
        // Returned to the base class so it can look up the renderer under the same name that was
        // used for constructor injection.
        return HTML_RENDERER_NAME;
    }

    @Override
    protected String getEditorRendererName() {
        return EDITOR_RENDERER_NAME;
    }
}
