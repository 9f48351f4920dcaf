/*
 * Renders the edit form for the test-runs-by-assignee widget by reusing the default form-layout
 * editor renderer. Before delegating, it wraps the incoming rendering context in one that lists
 * the project field under NO_MANDATORY_INDICATOR. The form is built from the widget's descriptor,
 * so the fields and their order follow TestRunByAssigneeWidget.getDescriptor.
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

/**
 * TestRunByAssigneeWidget HTML editor form renderer.
 */
@Component
@Qualifier("testRunByAssigneeWidgetEditorRenderer")
public class TestRunByAssigneeWidgetEditorRenderer extends DefaultWidgetEditorRenderer<TestRunByAssigneeWidget> {

    /**
     * All collaborators go unchanged to the base class; this subclass only customizes the context
     * and the descriptor.
     */
    @Autowired
    public TestRunByAssigneeWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator,
            TemplateRenderer templateRenderer, FormLayoutEditorFooter formLayoutEditorFooter,
            RenderingContextFactory renderingContextFactory) {

        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    /**
     * The project field's key is taken from TestRunWidgetAttributes rather than from the widget's
     * own enum. A new one-element set is built on each call, and the factory derives an expanded
     * context from the caller's context instead of modifying it. The base render receives only
     * that expanded context.
     */
    @Override
    public String render(RenderingContext renderingContext, TestRunByAssigneeWidget widget) {
        Set<String> noMandatoryIndicatorFields = new HashSet<>(1);
        noMandatoryIndicatorFields.add(TestRunWidgetAttributes.PROJECT_ID.getKey());

        RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext,
                RenderingContextAttribute.NO_MANDATORY_INDICATOR,
                noMandatoryIndicatorFields);

        return super.render(expandedRenderingContext, widget);
    }

    /**
     * Returns a new map each time, so the base renderer always starts from the four default
     * attributes in their declared order.
     */
    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        return TestRunByAssigneeWidget.getDescriptor();
    }
}
