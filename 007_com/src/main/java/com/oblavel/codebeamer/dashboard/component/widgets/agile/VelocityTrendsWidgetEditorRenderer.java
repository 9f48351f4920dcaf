/*
 * Renders the edit form of VelocityTrendsWidget by reusing DefaultWidgetEditorRenderer, built from
 * the injected model populator, template renderer, footer and rendering context factory. render
 * adds one rendering context attribute before handing off to the superclass. getDescriptor
 * supplies the key-to-default map of the widget's attributes that the superclass works from.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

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
 * Renders the edit page of the {@link VelocityTrendsWidget}.
 *
 */
@Component
@Qualifier("velocityTrendsWidgetEditorRenderer")
public class VelocityTrendsWidgetEditorRenderer extends DefaultWidgetEditorRenderer<VelocityTrendsWidget> {

	@Autowired
	public VelocityTrendsWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator, TemplateRenderer templateRenderer,
			FormLayoutEditorFooter formLayoutEditorFooter, RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	@Override
	public String render(RenderingContext renderingContext, VelocityTrendsWidget widget) {
		// The capacity of 2 is only an initial size; a single key is added below.
		Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
		// Only the project attribute's key, "id", is placed in the set sent under
		// NO_MANDATORY_INDICATOR, so that field is singled out from every other attribute in the
		// form.
		noMandatoryIndicatorFields.add(VelocityTrendsWidget.Attribute.PROJECT_ID.getKey());
		// The factory builds a new context from the incoming one plus this attribute, and the
		// expanded context, not the original, is what super.render receives.
		RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
		return super.render(expandedRenderingContext, widget);
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		// Uses the widget's own static descriptor, the same map the widget factory returns, so the
		// editor and the factory see identical keys and defaults in enum declaration order.
		return VelocityTrendsWidget.getDescriptor();
	}
}
