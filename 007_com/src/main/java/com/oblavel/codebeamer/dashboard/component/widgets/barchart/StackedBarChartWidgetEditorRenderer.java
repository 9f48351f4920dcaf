/*
 * Builds the editor form for a stacked bar chart widget through the default widget editor
 * renderer, with one extra rendering context attribute. render collects the query id and grouping
 * field attribute names into a set. It has the RenderingContextFactory wrap the incoming context
 * with that set under NO_MANDATORY_INDICATOR, then calls the base render with the wrapped context.
 * getDescriptor gives the base class the stacked bar chart descriptor.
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
@Qualifier("stackedBarChartWidgetEditorRenderer")
public class StackedBarChartWidgetEditorRenderer extends DefaultWidgetEditorRenderer<StackedBarChartWidget> {

	@Autowired
	public StackedBarChartWidgetEditorRenderer( final ModelPopulator<VelocityContext> modelPopulator,
			final TemplateRenderer templateRenderer, final FormLayoutEditorFooter formLayoutEditorFooter,
			final RenderingContextFactory renderingContextFactory ) {
		super( modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory );
	}

	@Override
	public String render( final RenderingContext renderingContext, final StackedBarChartWidget widget ) {
		// Holds the two attribute names, from AbstractRenderedChartWidget constants, that are
		// listed under NO_MANDATORY_INDICATOR.
		final Set<String> noMandatoryIndicatorFields = new HashSet<>( 2 );
		noMandatoryIndicatorFields.add( AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME );
		noMandatoryIndicatorFields.add( AbstractRenderedChartWidget.GROUPING_FIELD_ATTRIBUTE_NAME );

		// Only the context returned by createInstance carries the set, so passing the original
		// context to super.render would drop it.
		final RenderingContext expandedRenderingContext = getRenderingContextFactory()
				.createInstance( renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR,
						noMandatoryIndicatorFields );
		return super.render( expandedRenderingContext, widget );
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return StackedBarChartWidget.getDescriptor();
	}
}
