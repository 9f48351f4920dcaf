/*
 * Renders the speedometer editor form through the shared default editor renderer, with two
 * additions: the attributes shown come from SpeedometerChartWidget.getDescriptor, and render first
 * wraps the incoming rendering context so three fields show no mandatory marker before delegating
 * to the base render.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.speedometer;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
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
 * Speedometer chart editor renderer. Render the editable widget fields into a form.
 */
@Component
@Qualifier("speedometerChartWidgetEditorRenderer")
public class SpeedometerChartWidgetEditorRenderer extends DefaultWidgetEditorRenderer<SpeedometerChartWidget> {

	/**
	 * All four collaborators are injected by Spring and passed straight to the base class, which
	 * the render override reaches again through getRenderingContextFactory.
	 */
	@Autowired
	public SpeedometerChartWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator,
			TemplateRenderer templateRenderer,
			FormLayoutEditorFooter formLayoutEditorFooter,
			RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	@Override
	public String render(RenderingContext renderingContext, SpeedometerChartWidget widget) {
		// Query id, aggregation function and group value are listed under NO_MANDATORY_INDICATOR
		// in a new context built from the caller's, which the base render then receives in place
		// of the original; the set is sized for these three entries.
		Set<String> noMandatoryIndicatorFields = new HashSet<>(3);
		noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
		noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.AGGREGATION_FUNCTION_ATTRIBUTE_NAME);
		noMandatoryIndicatorFields.add(SpeedometerChartWidget.GROUP_VALUE);
		RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(
				renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

		return super.render(expandedRenderingContext, widget);
	}

	/**
	 * Overridden so the editor lists the same attributes the widget declares.
	 */
	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return SpeedometerChartWidget.getDescriptor();
	}
}
