/*
 * Renders the editor form for the project activity trends widget by reusing the default editor
 * renderer with one change: the project field is listed under the NO_MANDATORY_INDICATOR
 * rendering-context attribute before delegation. The fields in the form come from the widget's
 * shared descriptor, the same map the factory uses.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.wrapped;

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
@Qualifier("projectActivityTrendsWidgetEditorRenderer")
public class ProjectActivityTrendsWidgetEditorRenderer extends DefaultWidgetEditorRenderer<ProjectActivityTrendsWidget> {

	@Autowired
	public ProjectActivityTrendsWidgetEditorRenderer(final ModelPopulator<VelocityContext> modelPopulator,
                                                   final TemplateRenderer templateRenderer,
                                                   final FormLayoutEditorFooter formLayoutEditorFooter,
                                                   final RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}
	
	/**
	 * Builds a one-element set holding "project", the descriptor label rather than the enum key
	 * "projectId", so it names the same field the form is built from; a context derived from the
	 * caller's one with that set attached is then handed to the default rendering.
	 */
	@Override
	public String render(RenderingContext renderingContext, ProjectActivityTrendsWidget widget) {
		Set<String> noMandatoryIndicatorFields = new HashSet<>(1);
		noMandatoryIndicatorFields.add(ProjectActivityTrendsWidget.PROJECT_ATTRIBUTE_NAME);
		RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

		return super.render(expandedRenderingContext, widget);
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return ProjectActivityTrendsWidget.getDescriptor();
	}
}
