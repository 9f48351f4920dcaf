/*
 * Renders the settings editor for the test-runs-by-test-set widget. Before delegating to the
 * default editor renderer, it derives a rendering context that marks the project field as shown
 * without a mandatory indicator. The form's attribute definitions come from the shared
 * TestRunWidgetAttributes descriptor. The component's qualifier string matches both the test set
 * factory's editor renderer name and the widget's JacksonInject name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.DefaultWidgetEditorRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.ModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.FormLayoutEditorFooter;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("testRunByTestSetWidgetEditorRenderer")
public class TestRunByTestSetWidgetEditorRenderer extends DefaultWidgetEditorRenderer<TestRunByTestSetWidget> {

    /**
     * All collaborators are passed to the parent. This class holds no fields, so each render call
     * depends only on its arguments.
     */
    @Autowired
    public TestRunByTestSetWidgetEditorRenderer(final ModelPopulator<VelocityContext> modelPopulator,
                                                final TemplateRenderer templateRenderer,
                                                final FormLayoutEditorFooter formLayoutEditorFooter,
                                                final RenderingContextFactory renderingContextFactory) {
        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    @Override
    public String render(final RenderingContext renderingContext, final TestRunByTestSetWidget widget) {
        // The project field is rendered without the mandatory indicator
        Set<String> noMandatoryIndicatorFields = new HashSet<>(1);
        // The only entry is "projectId", the key of the shared enum's project constant, which is
        // also the first key in this editor's descriptor.
        noMandatoryIndicatorFields.add(TestRunWidgetAttributes.PROJECT_ID.getKey());
        // createInstance combines the caller's context with the attribute and the field set. The
        // parent render must get this expanded context for the suppression to apply.
        RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
        return super.render(expandedRenderingContext, widget);
    }

    /**
     * Returns the shared descriptor, a new LinkedHashMap with the keys projectId, trackerId and
     * display in that order.
     */
    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        return TestRunWidgetAttributes.getDescriptor();
    }

}
