/*
 * Creates test-runs-by-assignee widgets with default attributes. The base factory receives the
 * injected HTML and editor renderers and the attribute mapper, and calls back into newInstance,
 * getAttributes and the renderer-name getters. The renderer bean names live in constants so the
 * injection qualifiers and the names reported to the base class stay identical.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TestRunByAssigneeWidgetFactory extends AbstractWidgetFactory<TestRunByAssigneeWidget> {

    private static final String HTML_RENDERER_NAME = "testRunByAssigneeWidgetHtmlRenderer";
    private static final String EDITOR_RENDERER_NAME = "testRunByAssigneeWidgetEditorRenderer";

    @Autowired
    public TestRunByAssigneeWidgetFactory(
            @Qualifier(HTML_RENDERER_NAME) Renderer<TestRunByAssigneeWidget> htmlRenderer,
            @Qualifier(EDITOR_RENDERER_NAME) Renderer<TestRunByAssigneeWidget> editorRenderer,
            WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<TestRunByAssigneeWidget> getType() {
        return TestRunByAssigneeWidget.class;
    }

    /**
     * Passes the descriptor through unchanged as the widget's attribute map.
     */
    @Override
    protected TestRunByAssigneeWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
            Renderer<TestRunByAssigneeWidget> widgetHtmlRenderer,
            Renderer<TestRunByAssigneeWidget> widgetEditorRenderer) {
        return new TestRunByAssigneeWidget (id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    /**
     * Each call gets a fresh map of the widget's four defaults, in descriptor order.
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return TestRunByAssigneeWidget.getDescriptor();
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
