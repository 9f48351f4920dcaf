/*
 * Renders the editor form for the release activity trends widget by delegating to the default
 * editor renderer with the widget's descriptor. Before delegating, it wraps the rendering context
 * so the project field is shown without a mandatory-field indicator.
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

@Component
@Qualifier("releaseActivityTrendsWidgetEditorRenderer")
public class ReleaseActivityTrendsWidgetEditorRenderer extends DefaultWidgetEditorRenderer<ReleaseActivityTrendsWidget> {

	@Autowired
	public ReleaseActivityTrendsWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator, TemplateRenderer templateRenderer, FormLayoutEditorFooter formLayoutEditorFooter,
			RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	/**
	 * A one-entry set holding the projectId key is attached under NO_MANDATORY_INDICATOR to a new
	 * context built from the incoming one; the base render gets that expanded context, not the
	 * original.
	 */
	@Override
	public String render(RenderingContext renderingContext, ReleaseActivityTrendsWidget widget) {
		Set<String> noMandatoryIndicatorFields = new HashSet<String>(1);

		noMandatoryIndicatorFields.add(ReleaseActivityTrendsWidget.Attribute.PROJECT_ID.getKey());

		RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

		return super.render(expandedRenderingContext, widget);
	}

	/**
	 * The editor's fields and their defaults come from the widget's descriptor, in enum order.
	 */
	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return ReleaseActivityTrendsWidget.getDescriptor();
	}

}
