/*
 * Renders the editor form of the multi bar chart widget through the default editor renderer. The
 * form is built from MultiBarChartWidget's descriptor. Before delegating, render wraps the
 * rendering context so that the query and grouping fields are drawn without the mandatory
 * indicator.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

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
@Qualifier("multiBarChartWidgetEditorRenderer")
public class MultiBarChartWidgetEditorRenderer extends DefaultWidgetEditorRenderer<MultiBarChartWidget> {
	@Autowired
	public MultiBarChartWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator, TemplateRenderer templateRenderer,
			FormLayoutEditorFooter formLayoutEditorFooter, RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	@Override
	public String render(RenderingContext renderingContext, MultiBarChartWidget widget) {
		// these fields are rendered without the mandatory indicator
		Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
		noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
		noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.GROUPING_FIELD_ATTRIBUTE_NAME);

		// The factory derives a context from the incoming one with NO_MANDATORY_INDICATOR set to
		// these field names. super.render must receive this expanded context; passing the original
		// one would drop that attribute.
		RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
		return super.render(expandedRenderingContext, widget);
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return MultiBarChartWidget.getDescriptor();
	}
}
