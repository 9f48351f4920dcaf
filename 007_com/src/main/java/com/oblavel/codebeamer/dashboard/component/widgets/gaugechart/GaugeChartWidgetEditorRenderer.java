/*
 * Renders the editing form for a gauge widget by delegating to DefaultWidgetEditorRenderer with
 * the gauge's own descriptor. Before delegating, it derives a rendering context that names the
 * fields to show without a mandatory marker.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.gaugechart;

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

@Component
@Qualifier("gaugeChartWidgetEditorRenderer")
public class GaugeChartWidgetEditorRenderer
		extends DefaultWidgetEditorRenderer<GaugeChartWidget> {

	@Autowired
	public GaugeChartWidgetEditorRenderer(final ModelPopulator<VelocityContext> modelPopulator,
			final TemplateRenderer templateRenderer,
			final FormLayoutEditorFooter formLayoutEditorFooter,
			final RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	@Override
	public String render(final RenderingContext renderingContext,
						 GaugeChartWidget widget) {
		// Collects the three fields that choose what the gauge measures: query id, aggregation
		// function and group value. The set is sized for exactly these three entries.
		Set<String> noMandatoryIndicatorFields = new HashSet<>(3);
		noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
		noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.AGGREGATION_FUNCTION_ATTRIBUTE_NAME);
		noMandatoryIndicatorFields.add(GaugeChartWidget.GROUP_VALUE);
		// A new context is built from the incoming one with the set attached under
		// NO_MANDATORY_INDICATOR. This new context, not the original, is passed to the base
		// render, so the form sees the setting.
		RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(
				renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
		return super.render(expandedRenderingContext, widget);
	}

	/**
	 * Returns the widget's own descriptor, so the form offers the same attributes, in the same
	 * order, that a new widget receives.
	 */
	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return GaugeChartWidget.getDescriptor();
	}

}
