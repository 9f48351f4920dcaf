/*
 * Builds IssueCountByFieldWidget instances by giving the base factory the view and editor
 * renderers, chosen by bean name, and an attribute mapper. The base class gets the default
 * attributes from getAttributes and constructs widgets through newInstance. newInstance calls the
 * same constructor that Jackson uses when it reads a widget from JSON, and there the renderers are
 * injected under these same names.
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
 * A factory for {@link IssueCountByFieldWidget}.
 */
@Component
public class IssueCountByFieldWidgetFactory extends AbstractWidgetFactory<IssueCountByFieldWidget> {

    private static final String HTML_RENDERER_NAME = "issueCountByFieldWidgetHtmlRenderer";

    private static final String EDITOR_RENDERER_NAME = "issueCountByFieldWidgetEditorRenderer";

    /**
     * Constructs a new instance.
     */
    @Autowired
    public IssueCountByFieldWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<IssueCountByFieldWidget> htmlRenderer,
                                          @Qualifier(EDITOR_RENDERER_NAME) Renderer<IssueCountByFieldWidget> editorRenderer,
                                          WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<IssueCountByFieldWidget> getType() {
        return IssueCountByFieldWidget.class;
    }

    @Override
    protected IssueCountByFieldWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
                                                  Renderer<IssueCountByFieldWidget> widgetHtmlRenderer,
                                                  Renderer<IssueCountByFieldWidget> widgetEditorRenderer) {
        return new IssueCountByFieldWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        // Yields a fresh LinkedHashMap of the nine attribute defaults in enum order, the same map
        // the editor renderer uses. For example, field starts as Field.CATEGORY and includeClosed
        // starts as true.
        return IssueCountByFieldWidget.getDescriptor();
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
