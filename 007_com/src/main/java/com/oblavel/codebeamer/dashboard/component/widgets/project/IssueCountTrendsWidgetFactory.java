/*
 * Creates issue-count-trends widgets by passing the two renderer beans and an attribute mapper to
 * the base factory. The overrides tell the base class how to construct an instance, which default
 * attributes to start from and the bean names of the renderers.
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
public class IssueCountTrendsWidgetFactory extends AbstractWidgetFactory<IssueCountTrendsWidget> {

    private static final String HTML_RENDERER_NAME = "issueCountTrendsWidgetHtmlRenderer";
    private static final String EDITOR_RENDERER_NAME = "issueCountTrendsWidgetEditorRenderer";

    @Autowired
    public IssueCountTrendsWidgetFactory(
            @Qualifier(HTML_RENDERER_NAME) Renderer<IssueCountTrendsWidget> htmlRenderer,
            @Qualifier(EDITOR_RENDERER_NAME) Renderer<IssueCountTrendsWidget> editorRenderer,
            WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<IssueCountTrendsWidget> getType() {
        return IssueCountTrendsWidget.class;
    }

    @Override
    protected IssueCountTrendsWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
            Renderer<IssueCountTrendsWidget> widgetHtmlRenderer, Renderer<IssueCountTrendsWidget> widgetEditorRenderer) {
        // The descriptor map is handed to the widget constructor as its attributes map, in the
        // same place Jackson passes the JSON attributes.
        return new IssueCountTrendsWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        // The map is new on each call, but its values are the shared enum default objects.
        return IssueCountTrendsWidget.getDescriptor();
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
