/*
 * Renders the editor form for the risk matrix diagram widget on top of
 * DefaultWidgetEditorRenderer. The render override wraps the incoming rendering context in a new
 * one that lists the fields that should show no mandatory indicator, only projectId, and then
 * hands that context to the base render. getDescriptor gives the base class the widget's six
 * attribute defaults.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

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
 * Editor renderer of the {@link RiskMatrixDiagramWidget}.
 */
@Component
@Qualifier("riskMatrixDiagramWidgetEditorRenderer")
public class RiskMatrixDiagramWidgetEditorRenderer extends DefaultWidgetEditorRenderer<RiskMatrixDiagramWidget> {

    /**
     * All four collaborators go to the base class, and this class keeps no state of its own.
     */
    @Autowired
    public RiskMatrixDiagramWidgetEditorRenderer (final ModelPopulator<VelocityContext> modelPopulator,
                                                  final TemplateRenderer templateRenderer,
                                                  final FormLayoutEditorFooter formLayoutEditorFooter,
                                                  final RenderingContextFactory renderingContextFactory) {

        super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
    }

    @Override
    public String render(final RenderingContext renderingContext, final RiskMatrixDiagramWidget widget) {
        // Keys exempt from the mandatory indicator; only projectId is added, and the other five
        // attributes are not listed.
        final Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
        noMandatoryIndicatorFields.add(RiskMatrixDiagramWidget.Attribute.PROJECT_ID.getKey());

        // The factory builds a new context from the caller's context plus this attribute, and
        // super.render receives that result instead of the original.
        RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
        return super.render(expandedRenderingContext, widget);
    }

    @Override
    protected Map<String, WidgetAttribute> getDescriptor() {
        return RiskMatrixDiagramWidget.getDescriptor();
    }
}
