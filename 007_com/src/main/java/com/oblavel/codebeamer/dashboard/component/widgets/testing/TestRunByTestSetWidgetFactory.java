/*
 * Creates test-runs-by-test-set widget instances on top of the shared widget factory base. The
 * HTML and editor renderer beans are selected by the qualifier constants. Those constants are also
 * returned from getHtmlRendererName and getEditorRendererName, and they match the JacksonInject
 * names on the widget. newInstance wraps an id, an attribute map and both renderers into a new
 * widget. getAttributes returns the shared TestRunWidgetAttributes descriptor.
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
public class TestRunByTestSetWidgetFactory extends AbstractWidgetFactory<TestRunByTestSetWidget> {

    private static final String HTML_RENDERER_NAME = "testRunByTestSetWidgetHtmlRenderer";
    private static final String EDITOR_RENDERER_NAME = "testRunByTestSetWidgetEditorRenderer";

    @Autowired
    public TestRunByTestSetWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<TestRunByTestSetWidget> htmlRenderer,
                                               @Qualifier(EDITOR_RENDERER_NAME) final Renderer<TestRunByTestSetWidget> editorRenderer,
                                               final WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<TestRunByTestSetWidget> getType() {
        return TestRunByTestSetWidget.class;
    }

    /**
     * The descriptor argument becomes the widget's attribute map unchanged, and a new widget is
     * returned on every call.
     */
    @Override
    protected TestRunByTestSetWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
                                                       Renderer<TestRunByTestSetWidget> widgetHtmlRenderer,
                                                       Renderer<TestRunByTestSetWidget> widgetEditorRenderer) {
        return new TestRunByTestSetWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    /**
     * Each call yields a fresh map whose values are the single shared default attribute objects
     * held by the enum constants.
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return TestRunWidgetAttributes.getDescriptor();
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
