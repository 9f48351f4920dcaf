/*
 * Renders the editor form for the test-case-by-last-run-result widget on top of the default widget
 * editor rendering. Before delegating, render wraps the incoming context in one that marks the
 * project and release fields as showing no mandatory indicator. The form fields come from the
 * widget's static descriptor, and footer, model and template handling are left to the superclass.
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
 * The qualifier string must equal EDITOR_RENDERER_NAME in the matching factory and the editor
 * renderer injection name on the widget constructor.
 */
@Component
@Qualifier("testCaseByLastRunResultWidgetEditorRenderer")
public class TestCaseByLastRunResultWidgetEditorRenderer extends DefaultWidgetEditorRenderer<TestCaseByLastRunResultWidget> {

    @Autowired
    public TestCaseByLastRunResultWidgetEditorRenderer(
            final ModelPopulator<VelocityContext> modelPopulator,
            final TemplateRenderer templateRenderer,
            final FormLayoutEditorFooter formLayoutEditorFooter,
            final RenderingContextFactory renderingContextFactory) {

        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    @Override
    public String render(final RenderingContext renderingContext, final TestCaseByLastRunResultWidget widget) {
        // Keys, not labels, are added; for these two attributes key and label coincide as
        // projectId and releaseId.
        final Set<String> noMandatoryIndicatorFields = new HashSet<>(1);
        noMandatoryIndicatorFields.add(TestCaseByLastRunResultWidget.Attribute.PROJECT_ID.getKey());
        noMandatoryIndicatorFields.add(TestCaseByLastRunResultWidget.Attribute.RELEASE_ID.getKey());
        // The derived context is what reaches super.render, so the two-field set travels with it.
        final RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext,
            RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
        return super.render(expandedRenderingContext, widget);
    }

    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        // Returns the label-keyed descriptor, so the form shows the status filter under
        // "testCaseStatus".
        return TestCaseByLastRunResultWidget.getDescriptor();
    }

}
