/*
 * Renders the settings editor for the test-runs-by-configuration widget. It delegates to the
 * shared default editor renderer after deriving a rendering context that holds an extra
 * NO_MANDATORY_INDICATOR attribute naming the project field. The form's attribute definitions come
 * from the configuration widget's own static descriptor. The component's qualifier string is the
 * same name the configuration widget factory uses to pick its editor renderer, so the two must
 * change together.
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
@Qualifier("testRunByConfigurationWidgetEditorRenderer")
public class TestRunByConfigurationWidgetEditorRenderer extends DefaultWidgetEditorRenderer<TestRunByConfigurationWidget> {

    /**
     * All four collaborators go straight to the parent constructor. This class keeps no fields of
     * its own.
     */
    @Autowired
    public TestRunByConfigurationWidgetEditorRenderer(final ModelPopulator<VelocityContext> modelPopulator,
                                                      final TemplateRenderer templateRenderer,
                                                      final FormLayoutEditorFooter formLayoutEditorFooter,
                                                      final RenderingContextFactory renderingContextFactory) {
        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    @Override
    public String render(final RenderingContext renderingContext, final TestRunByConfigurationWidget widget) {
        // The project field is rendered without the mandatory indicator
        Set<String> noMandatoryIndicatorFields = new HashSet<>(1);
        // The set holds attribute key strings. Here the single entry is "projectId", the key of
        // the shared test run enum's project constant.
        noMandatoryIndicatorFields.add(TestRunWidgetAttributes.PROJECT_ID.getKey());
        // The parent render gets the expanded context, not the incoming one. Passing
        // renderingContext instead would drop the mandatory-indicator suppression for the project
        // field.
        RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
        return super.render(expandedRenderingContext, widget);
    }

    /**
     * Hands the parent the configuration widget's own static descriptor rather than the shared
     * TestRunWidgetAttributes map used by the test set editor.
     */
    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        return TestRunByConfigurationWidget.getDescriptor();
    }

}
