/*
 * Creates test-runs-by-configuration widget instances on top of the shared widget factory base.
 * Spring hands the base an HTML renderer and an editor renderer picked by the two qualifier
 * constants, and an attribute mapper. The same constants are returned from getHtmlRendererName and
 * getEditorRendererName. They equal the @Qualifier values on the two renderer components, so
 * renaming either side leaves Spring without a matching bean. newInstance builds a new widget from
 * an id, an attribute map and both renderers. getAttributes returns the configuration widget's
 * static descriptor.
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
public class TestRunByConfigurationWidgetFactory extends AbstractWidgetFactory<TestRunByConfigurationWidget> {

    private static final String HTML_RENDERER_NAME = "testRunByConfigurationWidgetHtmlRenderer";
    private static final String EDITOR_RENDERER_NAME = "testRunByConfigurationWidgetEditorRenderer";

    @Autowired
    public TestRunByConfigurationWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<TestRunByConfigurationWidget> htmlRenderer,
                                               @Qualifier(EDITOR_RENDERER_NAME) final Renderer<TestRunByConfigurationWidget> editorRenderer,
                                               final WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<TestRunByConfigurationWidget> getType() {
        return TestRunByConfigurationWidget.class;
    }

    /**
     * The descriptor argument is passed on unchanged and becomes the new widget's attribute map.
     * Each call creates a separate widget object.
     */
    @Override
    protected TestRunByConfigurationWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
                                                       Renderer<TestRunByConfigurationWidget> widgetHtmlRenderer,
                                                       Renderer<TestRunByConfigurationWidget> widgetEditorRenderer) {
        return new TestRunByConfigurationWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    /**
     * Returns the configuration widget's descriptor, not the shared TestRunWidgetAttributes one
     * that the test set factory returns.
     */
    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        return TestRunByConfigurationWidget.getDescriptor();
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
