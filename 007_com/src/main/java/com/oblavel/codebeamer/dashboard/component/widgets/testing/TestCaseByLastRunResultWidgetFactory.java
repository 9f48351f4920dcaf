/*
 * Builds test-case-by-last-run-result widget instances for the dashboard. Spring injects the HTML
 * and editor renderers chosen by the two qualifier names and passes them to the superclass with
 * the attribute mapper. newInstance wires a new widget from an id, an attribute map and both
 * renderers, and the attributes offered are the widget's static descriptor. The renderer names
 * used for injection are also returned by the two name getters, so both uses share one constant
 * each.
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
public class TestCaseByLastRunResultWidgetFactory extends AbstractWidgetFactory<TestCaseByLastRunResultWidget> {

    /**
     * Must equal both the HTML renderer's qualifier and the JacksonInject name on the widget
     * constructor, so factory-built and JSON-built widgets get the same renderer.
     */
    private static final String HTML_RENDERER_NAME = "testCaseByLastRunResultWidgetHtmlRenderer";

    private static final String EDITOR_RENDERER_NAME = "testCaseByLastRunResultWidgetEditorRenderer";

    @Autowired
    public TestCaseByLastRunResultWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<TestCaseByLastRunResultWidget> htmlRenderer,
                                              @Qualifier(EDITOR_RENDERER_NAME) Renderer<TestCaseByLastRunResultWidget> editorRenderer,
                                              WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<TestCaseByLastRunResultWidget> getType() {
        return TestCaseByLastRunResultWidget.class;
    }

    @Override
    protected TestCaseByLastRunResultWidget newInstance(String id,
                                                      Map<String, WidgetAttribute> descriptor,
                                                      Renderer<TestCaseByLastRunResultWidget> widgetHtmlRenderer,
                                                      Renderer<TestCaseByLastRunResultWidget> widgetEditorRenderer) {

        // Each call creates a new widget; the descriptor argument becomes its attribute map.
        return new TestCaseByLastRunResultWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        // Each call yields a new map in descriptor order, project first and build last.
        return TestCaseByLastRunResultWidget.getDescriptor();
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
