/*
 * Builds the editor form for a simple bar chart widget by handing it to the default widget editor
 * renderer, after adding one attribute to the rendering context. render puts the query id and
 * grouping field attribute names into a set and asks the injected RenderingContextFactory for a
 * context that carries this set under NO_MANDATORY_INDICATOR. It then passes that context to the
 * base render. getDescriptor gives the base class the simple bar chart's attribute descriptor.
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

/**
 * Registered under the same qualifier name that SimpleBarChartWidgetFactory uses to look up its
 * editor renderer, so the two strings have to stay equal.
 */
@Component
@Qualifier("simpleBarChartWidgetEditorRenderer")
public class SimpleBarChartWidgetEditorRenderer extends DefaultWidgetEditorRenderer<SimpleBarChartWidget> {

	@Autowired
	public SimpleBarChartWidgetEditorRenderer( final ModelPopulator<VelocityContext> modelPopulator,
			final TemplateRenderer templateRenderer, final FormLayoutEditorFooter formLayoutEditorFooter,
			final RenderingContextFactory renderingContextFactory ) {
		super( modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory );
	}

	@Override
	public String render( final RenderingContext renderingContext, final SimpleBarChartWidget widget ) {
		// Holds the two attribute names, taken from AbstractRenderedChartWidget constants, that
		// are listed under NO_MANDATORY_INDICATOR.
		final Set<String> noMandatoryIndicatorFields = new HashSet<>( 2 );
		noMandatoryIndicatorFields.add( AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME );
		noMandatoryIndicatorFields.add( AbstractRenderedChartWidget.GROUPING_FIELD_ATTRIBUTE_NAME );

		// The context returned here, not the incoming one, is what reaches super.render, so the
		// set only takes effect through this call.
		final RenderingContext expandedRenderingContext = getRenderingContextFactory()
				.createInstance( renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR,
						noMandatoryIndicatorFields );
		return super.render( expandedRenderingContext, widget );
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return SimpleBarChartWidget.getDescriptor();
	}
}
