/*
 * Edits the sprint breakdown widget with the default editor, first expanding the rendering context
 * so the project field is listed as having no mandatory indicator.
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

@Component
@Qualifier("sprintBreakDownWidgetEditorRenderer")
public class SprintBreakDownWidgetEditorRenderer extends DefaultWidgetEditorRenderer<SprintBreakDownWidget> {

	/**
	 * Spring supplies all four collaborators, which are handed unchanged to the default editor
	 * renderer.
	 */
	@Autowired
	public SprintBreakDownWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator, TemplateRenderer templateRenderer,
			FormLayoutEditorFooter formLayoutEditorFooter, RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	@Override
	public String render(RenderingContext renderingContext, SprintBreakDownWidget widget) {
		// Only the project key "id" is added; releaseId and teams stay out of the set.
		Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
		noMandatoryIndicatorFields.add(SprintBreakDownWidget.Attribute.PROJECT_ID.getKey());
		// The factory builds a new context from the caller's context plus NO_MANDATORY_INDICATOR
		// bound to this set, and the base render receives that expanded context instead of the
		// original.
		RenderingContext expandedRenderingContext = getRenderingContextFactory()
				.createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
		return super.render(expandedRenderingContext, widget);
	}

	/**
	 * Gives the base editor the widget's key-to-default map, freshly built from the enum on each
	 * call.
	 */
	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return SprintBreakDownWidget.getDescriptor();
	}
}
