/*
 * Renders the editor form for the requirement coverage widget by reusing the default widget editor
 * rendering with two changes. Before delegating, render derives a rendering context that carries
 * the project id field key under the no-mandatory-indicator attribute, so the shared editor
 * rendering receives that set along with everything already in the incoming context. The form's
 * fields come from the widget's static descriptor. The footer hook is overridden so that a
 * dedicated requirement coverage footer component produces the footer, using the superclass's
 * template renderer.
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
 * The qualifier string must equal EDITOR_RENDERER_NAME in the requirement coverage widget factory,
 * which selects this bean by that name.
 */
@Component
@Qualifier("requirementCoverageWidgetEditorRenderer")
public class RequirementCoverageWidgetEditorRenderer extends DefaultWidgetEditorRenderer<RequirementCoverageWidget> {

    private final RequirementCoverageWidgetEditorFooter requirementCoverageWidgetEditorFooter;

    @Autowired
    public RequirementCoverageWidgetEditorRenderer(
            final ModelPopulator<VelocityContext> modelPopulator,
            final TemplateRenderer templateRenderer,
            final FormLayoutEditorFooter formLayoutEditorFooter,
            final RequirementCoverageWidgetEditorFooter requirementCoverageWidgetEditorFooter,
            final RenderingContextFactory renderingContextFactory) {
        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
        this.requirementCoverageWidgetEditorFooter = requirementCoverageWidgetEditorFooter;
    }

    @Override
    public String render(final RenderingContext renderingContext, final RequirementCoverageWidget widget) {
        // Holds field keys from getKey, not labels, that should show no mandatory indicator; only
        // the project id is listed here.
        final Set<String> noMandatoryIndicatorFields = new HashSet<>(1);
        noMandatoryIndicatorFields.add(RequirementCoverageWidget.Attribute.PROJECT_ID.getKey());
        // The derived context, not the incoming one, is handed to super.render, which is how the
        // indicator set reaches the shared editor rendering.
        final RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext,
                RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
        return super.render(expandedRenderingContext, widget);
    }

    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        return RequirementCoverageWidget.getDescriptor();
    }

    /**
     * @return the footer rendered by the custom requirement coverage editor footer.
     */
    @Override
    protected String getWidgetEditorFooter(final RenderingContext renderingContext,
                                           final RequirementCoverageWidget widget) {
        // Passes the template renderer held by the superclass, so the footer is rendered with the
        // same renderer as the rest of the form.
        return requirementCoverageWidgetEditorFooter.renderFooter(renderingContext, getTemplateRenderer());
    }

}
