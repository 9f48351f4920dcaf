/*
 * Builds release stats widget instances. Spring injects the HTML and editor renderers by
 * qualifier, plus an attribute mapper, and all three go to the base factory. The overrides give
 * the base factory the widget class, a constructor call, the static descriptor and the two
 * renderer bean names.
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
 * The factory that creates {@link ReleaseStatsWidget} instances.
 *
 */
@Component
public class ReleaseStatsWidgetFactory extends AbstractWidgetFactory<ReleaseStatsWidget> {

    private static final String HTML_RENDERER_NAME = "releaseStatsWidgetHtmlRenderer";

    private static final String EDITOR_RENDERER_NAME = "releaseStatsWidgetEditorRenderer";

    @Autowired
    public ReleaseStatsWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<ReleaseStatsWidget> htmlRenderer,
                                     @Qualifier(EDITOR_RENDERER_NAME) final Renderer<ReleaseStatsWidget> editorRenderer,
                                     final WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<ReleaseStatsWidget> getType() {
        return ReleaseStatsWidget.class;
    }

    /**
     * Calls the same constructor Jackson uses, passing the given values straight through.
     */
    @Override
    protected ReleaseStatsWidget newInstance(final String id, final Map<String, WidgetAttribute> descriptor,
                                             final Renderer<ReleaseStatsWidget> widgetHtmlRenderer,
                                             final Renderer<ReleaseStatsWidget> widgetEditorRenderer) {
        return new ReleaseStatsWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    /**
     * Each call returns a new map from ReleaseStatsWidget.getDescriptor, but the default values
     * inside it are shared.
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return ReleaseStatsWidget.getDescriptor();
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
