/*
 * Renders the editor form for the legacy bar chart widget by adding to the base editor renderer's
 * behaviour. Before delegating, render wraps the incoming rendering context so that the query id
 * and grouping field attributes are rendered without a mandatory indicator. The form fields come
 * from the widget's shared descriptor. The footer is a separate Velocity template that receives a
 * request-bound message resolver and the URL of the bar chart script.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedChartWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.DefaultWidgetEditorRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.ModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.FormLayoutEditorFooter;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("legacyBarChartWidgetEditorRenderer")
public class BarChartWidgetEditorRenderer extends DefaultWidgetEditorRenderer<BarChartWidget> {

	@Autowired
	public BarChartWidgetEditorRenderer(
			final ModelPopulator<VelocityContext> modelPopulator,
			final TemplateRenderer templateRenderer,
			final FormLayoutEditorFooter formLayoutEditorFooter,
			final RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	@Override
	public String render(final RenderingContext renderingContext, final BarChartWidget widget) {
		// A new set is built on each call, sized for its two entries, so no state is shared
		// between requests.
		final Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
		noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.QUERY_ID_ATTRIBUTE_NAME);
		noMandatoryIndicatorFields.add(AbstractRenderedChartWidget.GROUPING_FIELD_ATTRIBUTE_NAME);

		// The factory derives a context that carries the set under NO_MANDATORY_INDICATOR, and
		// only that derived context reaches the base renderer. Passing the original context
		// instead would show the mandatory marker on both fields.
		final RenderingContext expandedRenderingContext = getRenderingContextFactory()
				.createInstance(renderingContext, RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);
		return super.render(expandedRenderingContext, widget);
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		// Reusing the widget's static descriptor keeps the editor's fields in step with the
		// attributes the widget and factory use.
		return BarChartWidget.getDescriptor();
	}

	@Override
	protected String getWidgetEditorFooter(final RenderingContext renderingContext, final BarChartWidget widget) {
		final StringBuilder builder = new StringBuilder();
		// A fresh Velocity context is used, so the footer template sees only messageResolver and
		// barchartJsUrl, not the main editor model.
		final VelocityContext tmpContext = new VelocityContext();
		final SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(renderingContext.getRequest());
		tmpContext.put("messageResolver", messageResolver);
		// Prefixing the servlet context path keeps the script URL valid when the application is
		// deployed under a non-root path, for example /cb plus the built path.
		tmpContext.put("barchartJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl("/js/dashboard/barChart.js"));
		// The template is rendered with the request's locale, so messages resolve in the user's
		// language.
		builder.append(getTemplateRenderer().renderTemplateOnPath("barchart-widget-editor-footer.vm", tmpContext,
						new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false)));
		return builder.toString();
	}
}
