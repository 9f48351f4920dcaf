/*
 * Renders a chart for a wiki plugin, either as an interactive chart page fragment or as a static
 * image. render(request) first injects dependencies into this instance and has the plugin bind the
 * request into a command C. render(request, command) then builds the chart through
 * createChartForCommand: subclasses produce the series with createDataSeries and wrap them into a
 * HighchartsModel with createChart. The size comes from getHeigth and getWidth. The model is then
 * either exported to an image URL or serialized to JSON and merged into a Velocity template.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.calsanix.jspwiki.WikiContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.AjaxHtmlFragmentView;
import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.HighchartsExporter;
import com.oblavel.codebeamer.wiki.plugins.chart.HighchartsSupport;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractDisplayOptionCommand;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base class for highchart plugins.
 */
public abstract class AbstractHighchartRendererTemplate<C, D> {

    protected HighchartsExporter imageExporter;
    protected ChartDataCalculator chartDataCalculator;
    protected LocalizedTextRetriever localizedTextRetriever;
    protected HighchartsSupport support;
    /**
     * Binds request parameters into the command and supplies the wiki context that decides image
     * rendering; set at construction and replaceable via setPlugin.
     */
    private AbstractCommandWikiPlugin<C> plugin;

    /**
     * Colour values for subclasses to use on points and series; REDDISH_COLOR and FAILED_COLOR
     * hold the same value.
     */
    protected static final String REDDISH_COLOR = "#B31317";
    protected static final String DARK_GREY_COLOR = "#404040";
    protected static final String GREENISH_COLOR = "#008248";
    protected static final String BLUEISH_COLOR = "#007491";
    protected static final String PASSED_COLOR = "#00A85D";
    protected static final String PARTLY_PASSED_COLOR = "#00BF6A";
    protected static final String FAILED_COLOR = "#B31317";
    protected static final String BLOCKED_COLOR = "#777777";
    protected static final String NOT_RUN_COLOR = "#ffd9ab";
    protected static final String PINKISH_COLOR = "#FFB5B8";
    protected static final String LIGHT_GREENISH_COLOR = "#93F5C9";

    /**
     * Constructor.
     */
    protected AbstractHighchartRendererTemplate(AbstractCommandWikiPlugin<C> plugin) {
        this.plugin = plugin;
    }

    @Autowired
    protected void setImageExporter(HighchartsExporter imageExporter) {
        this.imageExporter = imageExporter;
    }

    @Autowired
    protected void setChartDataCalculator(ChartDataCalculator chartDataCalculator) {
		this.chartDataCalculator = chartDataCalculator;
	}

    @Autowired
    protected void setLocalizedTextRetriever(LocalizedTextRetriever localizedTextRetriever) {
		this.localizedTextRetriever = localizedTextRetriever;
	}

    @Autowired
    protected void setSupport(HighchartsSupport support) {
		this.support = support;
	}

    /**
     * Wraps the same HTML that render(request) produces into a view, so a controller can return it
     * as an AJAX fragment.
     */
    public ModelAndView renderAsView(HttpServletRequest request) throws Exception {

    	String html = render(request);

    	return new ModelAndView(new AjaxHtmlFragmentView(html));
    }

    public String render(HttpServletRequest request) throws Exception {

        // Injection must come before binding and chart creation, because subclasses read the
        // injected fields such as support and chartDataCalculator while building the chart.
        ControllerUtils.autoWire(this, request);

        // Any exception from binding or validation propagates to the caller unchanged.
        C command = plugin.bindAndValidateFromRequest(request);

        return render(request, command);
    }

    public String render(HttpServletRequest request, C command) throws Exception {
        WikiContext wikiContext = plugin.getWikiContext();
        // Image output is chosen only when a wiki context exists and it asks for charts as images;
        // with no context the interactive template is used. The cast requires the context to be a
        // CodeBeamerWikiContext.
        boolean renderAsImage = wikiContext != null && ((CodeBeamerWikiContext) wikiContext).isRenderChartsAsImage();

        if (renderAsImage) {
            return renderAsImage(request, command);
        } else {
            VelocityContext velocityContext = new VelocityContext();
            // A new random 10-character alphanumeric id is made on each render, so charts rendered
            // into one page get different ids with high probability.
            velocityContext.put("chartId", RandomStringUtils.randomAlphanumeric(10));

            HighchartsModel<D> chart = createChartForCommand(request, command);
            // A null size from getHeigth or getWidth stands for auto sizing. Both methods are
            // called again below to fill the template variables, so overrides should return the
            // same value on each call.
            chart.getChart().setHeight(getHeigth(command, chart));
            chart.getChart().setWidth(getWidth(command, chart));

            ObjectMapper mapper = new ObjectMapper();
            // The whole model, including the series and size just set, becomes the JSON handed to
            // the template.
            velocityContext.put("chartJson", mapper.writeValueAsString(chart));
            // Without a request the JVM default locale is used for rendering the template.
            Locale locale = request != null ? request.getLocale() : Locale.getDefault();

            velocityContext.put("height", getHeigth(command, chart));
            velocityContext.put("width", getWidth(command, chart));

            return TemplateRenderer.getInstance().renderTemplateOnPath("wiki-plugin/highchart-plugin.vm", velocityContext, new TemplateRenderer.Parameters(locale, false));
        }
    }

    /**
     * Builds and sizes the chart the same way as the template path. This path reads the context
     * path from the request, so it needs a non-null request.
     */
    private String renderAsImage(HttpServletRequest request, C command) throws Exception {
        HighchartsModel<D> chart = createChartForCommand(request, command);
        chart.getChart().setHeight(getHeigth(command, chart));
        chart.getChart().setWidth(getWidth(command, chart));

        String imageURL = imageExporter.exportImage(request, chart);

        // The exporter's URL is prefixed with the servlet context path. For example, context "/cb"
        // and URL "/img/1.png" give src='/cb/img/1.png'.
        return String.format("<img alt='Chart' border='0' src='%s'></img>", request.getContextPath() + imageURL);
    }

    /**
     * Series are built first so createChart receives the finished list to attach to the model.
     */
    private HighchartsModel<D> createChartForCommand(HttpServletRequest request, C command) {
        List<SeriesModel<D>> dataSeries = createDataSeries(request, command);

        return createChart(request, dataSeries);
    }



	/**
	 * Creates the series for the chart
	 * @param request
	 * 		Http request
	 * @param command
	 * 		The command for the current chart
	 *
	 * @return
	 * 		List of the generated series
	 */
	protected abstract List<SeriesModel<D>> createDataSeries(HttpServletRequest request, C command);

	/**
	 * Creates the chart model.
	 *
	 * @param request
	 * 		Http request
	 * @param dataSeries
	 * 		The series.
	 *
	 * @return Model for the chart.
	 */
	protected abstract HighchartsModel<D> createChart(HttpServletRequest request, List<SeriesModel<D>> dataSeries);

    /**
     * Returns the width of the chart, if the command represents a display option command then uses it's configuration else returns with a default size.
     * @param command
     *      Chart command.
     * @param chart
     *      Highchart model.
     * @return
     *      Width for the chart.
     */
    protected Integer getWidth(C command, HighchartsModel<D> chart) {
        // Only display option commands control the width. If isAutoWidth is true the result is
        // null; otherwise it is the command's width. Any other command gets 400.
        if (command instanceof AbstractDisplayOptionCommand) {
            if (((AbstractDisplayOptionCommand) command).isAutoWidth()) {
                return null;
            } else {
                return ((AbstractDisplayOptionCommand) command).getWidth();
            }
        } else {
            return 400;
        }
    }


    /**
     * Returns the height of the chart, if the command represents a display option command then uses it's configuration else returns with a default size.
     * @param command
     *      Chart command.
     * @param chart
     *      Highchart model.
     * @return
     *      Height for the chart.
     */
    protected Integer getHeigth(C command, HighchartsModel<D> chart) {

        // Follows the same rules as getWidth. Auto height gives null, a display option command
        // otherwise gives its own height, and any other command gets 200.
        if (command instanceof AbstractDisplayOptionCommand) {
            if (((AbstractDisplayOptionCommand) command).isAutoHeight()) {
                return null;
            } else {
                return ((AbstractDisplayOptionCommand) command).getHeight();
            }
        } else {
            return 200;
        }
    }

	/**
	 * Replaces the plugin given to the constructor; later renders bind commands and read the wiki
	 * context through the new one.
	 */
	public void setPlugin(AbstractCommandWikiPlugin<C> plugin) {
		this.plugin = plugin;
	}
}
