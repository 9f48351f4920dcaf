/*
 * Renders the editor form for a project list widget by adding one entry to the rendering context
 * and then handing off to the default editor renderer. The entry stores the project id attribute's
 * key under SKIP_DEFAULT_PROJECT_ID, and the form fields come from the widget's own descriptor.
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

import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The qualifier value must stay equal to the editor renderer name that ProjectListWidgetFactory
 * injects by, or Spring finds no matching bean for that factory at startup.
 */
@Component
@Qualifier("projectListWidgetEditorRenderer")
public class ProjectListWidgetEditorRenderer extends DefaultWidgetEditorRenderer<ProjectListWidget> {

	@Autowired
	public ProjectListWidgetEditorRenderer(final ModelPopulator<VelocityContext> modelPopulator,
			final TemplateRenderer templateRenderer, final FormLayoutEditorFooter formLayoutEditorFooter,
			final RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	@Override
	public String render(final RenderingContext renderingContext, final ProjectListWidget widget) {
		// The factory derives a new context from the caller's one, and only that derived context,
		// holding the extra entry, is passed to the superclass render.
		final RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext,
				RenderingContextAttribute.SKIP_DEFAULT_PROJECT_ID, ProjectListWidget.Attribute.PROJECT_ID.getKey());
		return super.render(expandedRenderingContext, widget);
	}

	/**
	 * Supplies the attribute set the base editor lays out; the factory uses the same
	 * ProjectListWidget.getDescriptor as its defaults, so editor and factory agree on the
	 * attributes.
	 */
	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return ProjectListWidget.getDescriptor();
	}

}
