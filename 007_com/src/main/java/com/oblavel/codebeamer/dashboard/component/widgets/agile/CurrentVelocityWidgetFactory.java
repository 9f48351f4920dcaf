/*
 * Builds current velocity widget instances for the dashboard. The constructor takes the HTML and
 * editor renderers, picked by bean qualifier, plus an attribute mapper, and passes all three to
 * the base factory. The overrides then supply the base factory with the widget class, a
 * constructor call, the attribute descriptor and the two renderer bean names.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The factory that creates {@link CurrentVelocityWidget} instances.
 *
 */
@Component
public class CurrentVelocityWidgetFactory extends AbstractWidgetFactory<CurrentVelocityWidget> {

    private static final String HTML_RENDERER_NAME = "currentVelocityWidgetHtmlRenderer";

    private static final String EDITOR_RENDERER_NAME = "currentVelocityWidgetEditorRenderer";

    @Autowired
    public CurrentVelocityWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<CurrentVelocityWidget> htmlRenderer,
                                        @Qualifier(EDITOR_RENDERER_NAME) final Renderer<CurrentVelocityWidget> editorRenderer,
                                        final WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<CurrentVelocityWidget> getType() {
        return CurrentVelocityWidget.class;
    }

    /**
     * Passes the id, attribute map and both renderers into the widget constructor unchanged; no
     * defaults are filled in at this point.
     */
    @Override
    protected CurrentVelocityWidget newInstance(final String id, final Map<String, WidgetAttribute> descriptor,
                                                final Renderer<CurrentVelocityWidget> widgetHtmlRenderer,
                                                final Renderer<CurrentVelocityWidget> widgetEditorRenderer) {
        return new CurrentVelocityWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    /**
     * Returns the widget's static descriptor, which is the same source the editor renderer reads.
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return CurrentVelocityWidget.getDescriptor();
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
