/*
 * Renders a chart whose configuration is taken verbatim from the plugin body: the body goes into a
 * Velocity context as chartJson, together with a fresh id and the size, and highchart-plugin.vm is
 * rendered. The model-building hooks are left empty here.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;

import java.io.IOException;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.velocity.VelocityContext;

/**
 * Embeds a Highcharts model as plugin custom body.
 */
public class CustomChartPlugin extends AbstractHighChart {

	private static final String CUSTOM_CHART = "CustomChart";

	@Override
	public String getWidgetName() {
		return CUSTOM_CHART;
	}

	@Override
	protected String geneareChartHtml(CodeBeamerWikiContext context, ChartParameters parameters) throws IOException {
		VelocityContext velocityContext = getDefaultVelocityContextFromContext(context);
		// A new ten-character alphanumeric id is made on every render, so two charts from the same
		// body still get different ids.
		velocityContext.put("chartId", RandomStringUtils.randomAlphanumeric(10));
		velocityContext.put("chartJson", parameters.getBody());
		// With autoHeight or autoWidth true, the size is put as null instead of the number.
		velocityContext.put("height", parameters.getAutoHeight() ? null : parameters.getHeight());
		velocityContext.put("width", parameters.getAutoWidth() ? null : parameters.getWidth());
		return renderPluginTemplate("highchart-plugin.vm", velocityContext);
	}

	@Override
	protected HighchartsModel createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException {
		// Unused
		return null;
	}

	@Override
	protected void processDataset(HighchartsModel model, ChartParameters parameters) throws IOException  {
		// Unused
	}
}
