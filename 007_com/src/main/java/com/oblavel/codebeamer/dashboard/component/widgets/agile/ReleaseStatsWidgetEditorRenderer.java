/*
 * Renders the editor form for the release stats widget by deriving a rendering context and
 * delegating to the shared default editor renderer. render collects only the project id key into a
 * set. It asks the rendering context factory for a context holding that set under
 * NO_MANDATORY_INDICATOR, then calls the base render with the derived context. getDescriptor gives
 * the base class the widget's static attribute descriptor.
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
 * able to render the editor of the {@link ReleaseStatsWidget}.
 *
 */
@Component
@Qualifier("releaseStatsWidgetEditorRenderer")
public class ReleaseStatsWidgetEditorRenderer extends DefaultWidgetEditorRenderer<ReleaseStatsWidget> {

	/**
	 * The constructor
	 *
	 * @param modelPopulator The {@link ModelPopulator} instance.
	 * @param templateRenderer The {@link TemplateRenderer} instance.
	 * @param formLayoutEditorFooter The {@link FormLayoutEditorFooter} instance.
	 * @param renderingContextFactory The {@link RenderingContextFactory}.
	 */
	@Autowired
	public ReleaseStatsWidgetEditorRenderer(final ModelPopulator<VelocityContext> modelPopulator, final TemplateRenderer templateRenderer, final FormLayoutEditorFooter formLayoutEditorFooter,
			final RenderingContextFactory renderingContextFactory) {
		// The context factory is passed up with the other collaborators; render reads it back
		// through getRenderingContextFactory.
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	@Override
	public String render(final RenderingContext context, final ReleaseStatsWidget widget) {
		// The set holds one key, projectId, so releaseId is not named under
		// NO_MANDATORY_INDICATOR.
		final Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
		noMandatoryIndicatorFields.add(ReleaseStatsWidget.Attribute.PROJECT_ID.getKey());
		// The caller's context is used only as the starting point; the base render sees the
		// derived one, which carries the set.
		final RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(context, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
		return super.render(expandedRenderingContext, widget);
	}

	/**
	 * Uses the same descriptor as the widget and its factory, so the editor shows exactly the
	 * projectId and releaseId keys.
	 */
	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return ReleaseStatsWidget.getDescriptor();
	}

}
