/*
 * Base for wiki plugins that render Highcharts charts. execute turns the wiki parameters into
 * ChartParameters and then either exports the chart as an image and returns an img tag, or
 * serialises it to JSON and renders highchart-plugin.vm. Both paths build the model in the same
 * order: the subclass's createChart, then setGeneralParameters for legend, axis labels, title,
 * tooltip, 3D, size and colours, then the subclass's processDataset for the data. Any Throwable
 * raised while rendering is logged as a warning and its text is returned HTML-escaped in place of
 * the chart. Subclasses may also override calculateWidth, calculateHeight and get3dOptions.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ICodebeamerWidget;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractArtifactAwareWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.LegendModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.Options3dModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TitleModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractHighChart<T> extends AbstractArtifactAwareWikiPlugin implements ICodebeamerWidget {

	public static final int HEIGHT_DEFAULT_VALUE = 300;
	private static Logger logger = Logger.getLogger(AbstractHighChart.class);

	@Override
	protected String getIconName() {
		return null;
	}

	@Autowired
	protected HighchartsSupport support;

	@Autowired
	protected HighchartsExporter imageExporter;

	@Override
	public String execute(WikiContext wcontext, final Map params) throws PluginException {

		// The parent's return value is discarded; only its side effects are kept.
		super.execute(wcontext, params);
		final ChartParameters parameters = new ChartParameters(params, wcontext);
		// This cast sits outside the try block, so a context of another type ends with a
		// ClassCastException to the caller rather than the escaped message.
		final CodeBeamerWikiContext context = (CodeBeamerWikiContext) wcontext;

		try {
			if (context.isRenderChartsAsImage()) {
				return renderAsImage(context, parameters);
			} else {
				return geneareChartHtml(context, parameters);
			}
		} catch (final Throwable ex) {
			// Catching Throwable, Errors included, turns any chart failure into escaped text in
			// the page instead of aborting the wiki render.
			final String msg = ex.toString();
			logger.warn(msg, ex);
			return StringEscapeUtils.escapeHtml(msg);
		}
	}

	/**
	 * getChart builds the complete model, and the exporter's URL is prefixed with the request's
	 * context path; for example, context path /cb and URL /img/c.png give src='/cb/img/c.png'.
	 */
	private String renderAsImage(CodeBeamerWikiContext context, ChartParameters parameters) throws Exception {
		VelocityContext velocityContext = getDefaultVelocityContextFromContext(context);

		String imageURL = imageExporter.exportImage(context.getHttpRequest(), getChart(velocityContext, parameters));
		return String.format("<img alt='Chart' border='0' src='%s'></img>",
				context.getHttpRequest().getContextPath() + imageURL);

	}

	protected String geneareChartHtml(CodeBeamerWikiContext context, ChartParameters parameters)
			throws IOException, PluginException {
		VelocityContext velocityContext = getDefaultVelocityContextFromContext(context);

		// A random 10-character alphanumeric id, put in before createChart runs, makes a clash
		// between several charts on one page unlikely.
		velocityContext.put("chartId", RandomStringUtils.randomAlphanumeric(10));
		HighchartsModel<T> chart = createChart(velocityContext, parameters);

		setGeneralParameters(chart, parameters);
		processDataset(chart, parameters);

		velocityContext.put("chartJson", support.toJson(chart));
		// Auto sizing passes null to the template instead of a fixed size.
		velocityContext.put("height", parameters.getAutoHeight() ? null : parameters.getHeight());
		velocityContext.put("width", parameters.getAutoWidth() ? null : parameters.getWidth());

		final String html = renderPluginTemplate("highchart-plugin.vm", velocityContext);
		logger.debug("Generated HTML: <" + html + ">");

		return html;
	}

	/**
	 * The order matters: setGeneralParameters needs the model from createChart and dereferences
	 * chart.getChart(), and processDataset runs last on the configured axes.
	 */
	protected HighchartsModel<T> getChart(VelocityContext velocityContext, ChartParameters parameters)
			throws IOException, PluginException {
		HighchartsModel<T> chart = createChart(velocityContext, parameters);
		setGeneralParameters(chart, parameters);
		processDataset(chart, parameters);

		return chart;

	}

	private void setGeneralParameters(HighchartsModel<T> chart, ChartParameters parameters) {
		// The legend is turned off only when the parameter is explicitly false, and a fresh
		// LegendModel then replaces any legend the chart had; null or true leaves it alone.
		if (parameters.getLegend() != null && parameters.getLegend() == false) {
			chart.setLegend(new LegendModel());
			chart.getLegend().setEnabled(Boolean.FALSE);
		}

		// setup X Axis
		AxisModel originalXAxisModel = chart.getxAxis();
		String xAxisLabel = parameters.getxAxisLabel();
		chart.setxAxis(setAxisLabel(originalXAxisModel, xAxisLabel));

		// setup Y Axis
		List<AxisModel> yAxisModels = chart.getyAxis();
		// A chart without y axes gets one default axis, so the label is always applied to at least
		// one.
		yAxisModels = yAxisModels != null ? yAxisModels : Collections.singletonList(new AxisModel());
		List<AxisModel> yAxisModelsCorrected = new LinkedList<>();
		for (AxisModel originalYAxisModel : yAxisModels) {
			// Every y axis receives the same label text.
			String axisLabel = parameters.getyAxisLabel();
			AxisModel axisModel = setAxisLabel(originalYAxisModel, axisLabel);
			yAxisModelsCorrected.add(axisModel);

			// The named formatter "duration" is set on each y axis's labels, and below on the
			// tooltip.
			if ("duration".equals(parameters.getFormat())) {
				axisModel.getLabels().setFormatter("duration");
			}
		}
		chart.setyAxis(yAxisModelsCorrected);

		// setup Title
		if (parameters.getTitle() != null) {
			chart.setTitle(new TitleModel());
			chart.getTitle().setText(parameters.getTitle());
		}

		// setup tooltip
		chart.setTooltip(chart.getTooltip() != null ? chart.getTooltip() : new TooltipModel());
		// The tooltip is enabled or disabled straight from the tooltips parameter.
		chart.getTooltip().setEnabled(parameters.getTooltips());

		if ("duration".equals(parameters.getFormat())) {
			chart.getTooltip().setFormatter("duration");
		}

		// setup 3d
		if (Boolean.TRUE == parameters.getIs3d()) {
			chart.getChart().setOptions3d(get3dOptions());
		}

		// setup widthxheight
		Integer width = parameters.getWidth();
		Integer height = parameters.getHeight();

		// The defaults 400 and 200 only take effect if an override uses them, since the base hooks
		// return the parameter value unchanged.
		width = calculateWidth(width, 400, parameters);
		height = calculateHeight(height, 200, parameters);

		// Auto height and width win over any calculated value and send null to the chart.
		if (parameters.getAutoHeight()) {
			height = null;
		}

		if (parameters.getAutoWidth()) {
			width = null;
		}

		chart.getChart().setHeight(height);
		chart.getChart().setWidth(width);

		// setup color scheme
		chart.setColors(parameters.getSeriesPaint());

	}

	/**
	 * Can be overridden to change the width of the chart. Note, you should use
	 * {@link ChartParameters#getAutoWidth()} to check if auto width is enabled.
	 *
	 * @param width
	 *            - width from the parameters, or null if not specified
	 * @param defaultWidth
	 *            - default width
	 * @param parameters
	 *            - chart parameters
	 * @return calculated width
	 */
	protected Integer calculateWidth(Integer width, Integer defaultWidth, ChartParameters parameters) {
		// Returns the parameter as is, ignoring defaultWidth, so null stays null.
		return width;
	}

	/**
	 * Can be overridden to change the height of the chart. Note, you should use
	 * {@link ChartParameters#getAutoHeight()} to check if auto height is enabled.
	 *
	 * @param height
	 *            - height from the parameters, or null if not specified
	 * @param defaultHeight
	 *            - default height
	 * @param parameters
	 *            - chart parameters
	 * @return calculated height
	 */
	protected Integer calculateHeight(Integer height, Integer defaultHeight, ChartParameters parameters) {
		return height;
	}

	/**
	 * Only enables 3D; angles are left to overrides such as the bar chart's.
	 */
	protected Options3dModel get3dOptions() {
		Options3dModel options3dModel = new Options3dModel();
		options3dModel.setEnabled(true);
		return options3dModel;
	}

	private AxisModel setAxisLabel(AxisModel originalAxisModel, String axisLabel) {
		// The existing axis and title objects are reused or created, then mutated; the text is set
		// even when the label is null, so a null label clears any title text from createChart.
		AxisModel axisModel = originalAxisModel == null ? new AxisModel() : originalAxisModel;
		axisModel.setTitle(axisModel.getTitle() == null ? new TitleModel() : axisModel.getTitle());
		axisModel.getTitle().setText(axisLabel);
		return axisModel;
	}

	/**
	 * The returned model needs a non-null getChart(), because setGeneralParameters sets size and
	 * 3D options on it.
	 */
	protected abstract HighchartsModel<T> createChart(VelocityContext velocityContext,
			final ChartParameters parameters) throws IOException, PluginException;

	/**
	 * Called after the general parameters have been applied, so the axes and tooltip already
	 * exist.
	 */
	protected abstract void processDataset(final HighchartsModel<T> model, final ChartParameters parameters)
			throws IOException;
}
