/*
 * Renders the editor form for the current velocity widget by widening the caller's rendering
 * context and then handing off to the shared default editor renderer. render builds a set holding
 * only the project id attribute key. It asks the rendering context factory for a context that
 * carries that set under NO_MANDATORY_INDICATOR, and passes the new context to the base render.
 * The base class reads its attribute list from getDescriptor, which returns the widget's static
 * descriptor.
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
 * An implementation of the {@link com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer} interface that is
 * able to render the editor of the {@link CurrentVelocityWidget}.
 *
 */
@Component
@Qualifier("currentVelocityWidgetEditorRenderer")
public class CurrentVelocityWidgetEditorRenderer extends DefaultWidgetEditorRenderer<CurrentVelocityWidget> {

	/**
	 * The constructor
	 *
	 * @param modelPopulator The {@link ModelPopulator} instance.
	 * @param templateRenderer The {@link TemplateRenderer} instance.
	 * @param formLayoutEditorFooter The {@link FormLayoutEditorFooter} instance.
	 * @param renderingContextFactory The {@link RenderingContextFactory}.
	 */
	@Autowired
	public CurrentVelocityWidgetEditorRenderer(final ModelPopulator<VelocityContext> modelPopulator, final TemplateRenderer templateRenderer, final FormLayoutEditorFooter formLayoutEditorFooter,
			final RenderingContextFactory renderingContextFactory) {
		// All four collaborators go straight to the base class and nothing is kept here; render
		// later reads the context factory back through getRenderingContextFactory.
		super(modelPopulator, templateRenderer, formLayoutEditorFooter , renderingContextFactory);
	}

	@Override
	public String render(final RenderingContext renderingContext, final CurrentVelocityWidget widget) {
		// Only the project id key is added, so it is the single field named under
		// NO_MANDATORY_INDICATOR; every other field is left out of the set.
		final Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
		noMandatoryIndicatorFields.add(CurrentVelocityWidget.Attribute.PROJECT_ID.getKey());
		// The base render gets this derived context instead of the caller's, so the set reaches it
		// only through this call.
		final RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
		return super.render(expandedRenderingContext, widget);
	}

	/**
	 * Hands the base editor the same static descriptor the widget type publishes, so both see the
	 * same keys and defaults.
	 */
	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return CurrentVelocityWidget.getDescriptor();
	}

}
