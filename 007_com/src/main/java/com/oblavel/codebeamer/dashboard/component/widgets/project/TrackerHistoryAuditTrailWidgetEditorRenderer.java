/*
 * Renders the editor form for the tracker history audit trail widget. render adds one attribute to
 * the rendering context and then hands off to the shared default editor renderer, which builds the
 * form from the map that getDescriptor returns. The constructor only forwards its four
 * collaborators to the superclass. Spring registers the bean under the qualifier that the matching
 * factory asks for.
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
 * The qualifier string must equal the editor renderer name used by
 * TrackerHistoryAuditTrailWidgetFactory, or that factory's constructor injection cannot resolve
 * this bean.
 */
@Component
@Qualifier("trackerHistoryAuditTrailWidgetEditorRenderer")
public class TrackerHistoryAuditTrailWidgetEditorRenderer extends DefaultWidgetEditorRenderer<TrackerHistoryAuditTrailWidget> {

	@Autowired
	public TrackerHistoryAuditTrailWidgetEditorRenderer(final ModelPopulator<VelocityContext> modelPopulator,
			final TemplateRenderer templateRenderer,
			final FormLayoutEditorFooter formLayoutEditorFooter,
			final RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	/**
	 * Builds a one-element set holding the projectId key and asks the rendering context factory
	 * for a context that carries it under NO_MANDATORY_INDICATOR, so the superclass draws that
	 * field without the mandatory marker; the expanded context, not the incoming one, is what the
	 * superclass receives.
	 */
	@Override
	public String render(final RenderingContext renderingContext, final TrackerHistoryAuditTrailWidget widget) {
		final Set<String> noMandatoryIndicatorFields = new HashSet<>(1);
		noMandatoryIndicatorFields.add(TrackerHistoryAuditTrailWidget.Attribute.PROJECT_ID.getKey());

		final RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext,
				RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

		return super.render(expandedRenderingContext, widget);
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return TrackerHistoryAuditTrailWidget.getDescriptor();
	}
}
