/*
 * Spring component that renders the resourcing extraction widget's editor on top of
 * DefaultWidgetEditorRenderer. render marks the project list field as one that shows no mandatory
 * indicator, wraps the incoming context with that setting, and delegates to the base rendering.
 * The overridden hooks supply the widget's descriptor and a footer produced by
 * ResourcingExtractionWidgetEditorFooter.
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
 * Renderer for resourcing editor widget components.
 */
@Component
@Qualifier("resourcingExtractionWidgetEditorRenderer")
public class ResourcingExtractionWidgetEditorRenderer extends DefaultWidgetEditorRenderer<ResourcingExtractionWidget> {

    private ResourcingExtractionWidgetEditorFooter resourcingExtractionWidgetEditorFooter;

	@Autowired
	public ResourcingExtractionWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator,
													TemplateRenderer templateRenderer,
													FormLayoutEditorFooter formLayoutEditorFooter,
													RenderingContextFactory renderingContextFactory,
                                                    ResourcingExtractionWidgetEditorFooter resourcingExtractionWidgetEditorFooter) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);

        this.resourcingExtractionWidgetEditorFooter = resourcingExtractionWidgetEditorFooter;
	}

	@Override
	public String render(RenderingContext renderingContext, ResourcingExtractionWidget widget) {
        // Only projectIds is listed, the one attribute whose default has its first flag set, so no
        // other field is named in this set.
        final Set<String> noMandatoryIndicatorFields = new HashSet<>(1);
        noMandatoryIndicatorFields.add(ResourcingExtractionWidget.Attribute.PROJECT_IDS.getKey());

        // A derived context is created instead of changing the caller's; it carries the set under
        // NO_MANDATORY_INDICATOR for the base renderer to read.
        final RenderingContext expandedRenderingContext = getRenderingContextFactory()
                .createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

        return super.render(expandedRenderingContext, widget);
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		// Returns a fresh descriptor map on each call, in the order
		// ResourcingExtractionWidget.getDescriptor inserts its entries.
		return ResourcingExtractionWidget.getDescriptor();
	}

	@Override
	protected String getWidgetEditorFooter(RenderingContext renderingContext, ResourcingExtractionWidget widget) {
		// The footer is rendered with the template renderer inherited from the base class rather
		// than a separate one.
		return resourcingExtractionWidgetEditorFooter.renderFooter(renderingContext, getTemplateRenderer());
	}

}
