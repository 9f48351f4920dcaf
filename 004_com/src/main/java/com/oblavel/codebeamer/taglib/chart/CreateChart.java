/*
 * Builds an empty JFreeChart of the requested type, exposes it to the tag body wrapped in a
 * ChartBean, and writes the chart's HTML when the tag closes. Attribute setters fill the fields.
 * doStartTagInternal picks a factory method from substrings of the lowercased type, applies
 * background and subtitles, and stores the ChartBean under var in the requested scope. The body
 * can then work on the chart through that bean. doEndTag applies the default XY look, renders the
 * HTML via the temp storage service and resets the fields with init, the same reset used by the
 * constructor and release.
 */
package com.oblavel.codebeamer.taglib.chart;

import com.oblavel.codebeamer.chart.ChartBean;
import com.oblavel.codebeamer.chart.renderer.AbstractChartRendererTemplate;
import com.oblavel.codebeamer.chart.renderer.AbstractTimeSeriesChartRenderer;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.wiki.plugins.ChartPlugin;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.tag.common.core.Util;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * This tag creates a chart using the jfree chart library, exposes it as a <tt>ChartBean</tt> in the
 * given variable and writes the chart HTML at the end of the tag.
 *  
 *  <table>
 *   	<tr><th>Attribute</th><th>Description</th></tr>
 *   	<tr><td>title</td><td>chart title</td></tr>
 *   	<tr><td>xaxisLabel</td><td>title of the x-axis</td></tr>
 *   	<tr><td>yaxisLabel</td><td>title of the y-axis</td></tr>
 *   	<tr><td>type</td><td>chart type, for example:
 *   	<ul>
 *   		<li>bar</li>
 *   		<li>timeseries</li>
 *   		<li>gantt</li>
 *   		<li>line</li>
 *   		<li>xy-line</li>
 *   		<li>xy-area</li>
 *   		<li>bar3d</li>
 *   		<li>bar3d-stackedbar</li>
 *   	</ul>
 *   	</td></tr>
 *   	<tr><td>width</td><td>chart width (in pixels), default value is 0.</td></tr>
 *   	<tr><td>height</td><td>chart height (in pixels), default value is 0.</td></tr>
 *   	<tr><td>var</td><td>the name of the variable (ChartBean class) referencing to the available chart</td></tr>
 *   	<tr><td>scope</td><td>scope of the variable, default is page</td></tr>
 *   	<tr><td>orientation</td><td>orientation (vertical, horizontal) of the chart</td></tr>
 *   	<tr><td>legend</td><td>show legend of the generated chart</td></tr>
 *   	<tr><td>tooltips</td><td>the generated chart will have tooltips</td></tr>
 *   	<tr><td>urls</td><td>the generated chart will have url references</td></tr>
 *   	<tr><td>subTitles</td><td>chart subtitles, multiple subtitles are separated by ";"</td></tr>
 *   	<tr><td>displaySeriesShapes</td><td><i>not used</i></td></tr>
 *   	<tr><td>backgroundPaint</td><td>background color of the generated chart area</td></tr>
 *  </table>
 *
 * @see <a href="http://www.jfree.org/jfreechart/jfreechart-dg.pdf">JFreeChart Developer Guide</a>
 */
public class CreateChart extends RequestContextAwareTag {
	private static Logger logger = Logger.getLogger(CreateChart.class);
	
	/**
	 * Built in doStartTagInternal and rendered in doEndTag, then cleared again by init.
	 */
	private JFreeChart chart = null;
	private String scope = null;
	private int width = 0;
	private int height = 0;
	private String type = null;
	private String var = null;
	private String title = null;
	private List subTitles = null;
	private String xAxisLabel = null;
	private String yAxisLabel = null;
	/**
	 * Unlike the other attributes, init does not reset this, so a colour set on one use of the
	 * instance stays for the next.
	 */
	private Paint backgroundPaint = Color.WHITE;
	private PlotOrientation orientation = null;
	private boolean legend = false;
	private boolean tooltips = false;
	private boolean urls = false;

	private ChartBean chartBean = null;

	/**
	 * Injected through the setter or by autowiring at tag start, then passed to the HTML
	 * rendering.
	 */
	private TempStorageService tempStorageService;

	public CreateChart() {
		init();
	}

	@Override
	protected int doStartTagInternal() throws Exception {
		// Autowiring is skipped whenever a service is already present.
		if (tempStorageService == null) {
			ControllerUtils.autoWire(this, this.getRequestContext().getWebApplicationContext());
		}
		
		// Order matters because the checks are substrings: "gantt" matches "gant", and "xy-line"
		// matches "xy" before "line" and goes to the XY factory. "bar3d-stackedbar" matches none
		// of them and falls to createBarChart.
		if (type.indexOf("gant") != -1) {
			chart = createGantChart();
		} else if (type.indexOf("timeseries") != -1) {
			chart = createTimeSeriesChart();
		} else if (type.indexOf("xy") != -1) {
			chart = createXYChart();
		} else if (type.indexOf("line") != -1) {
			chart = createLineChart();
		} else {
			chart = createBarChart();
		}
		
		AbstractChartRendererTemplate.setupDefaultNoDataMessage(chart);
		
		if (backgroundPaint != null) {
			chart.getPlot().setBackgroundPaint(this.backgroundPaint);
		}
		
		// A null list keeps the subtitles the factory created; a set list, even an empty one,
		// replaces them all.
		if (this.subTitles != null) {
			// replace all subtitles
			chart.setSubtitles(subTitles);
		}
		
		chartBean = new ChartBean();
		chartBean.setChart(chart);
		chartBean.setWidth(width);
		chartBean.setHeight(height);
		
		// Util.getScope maps the scope name to a PageContext scope constant; the default page
		// keeps the bean visible only to this page.
		pageContext.setAttribute(var, chartBean, Util.getScope(scope));

		// The body is evaluated after the bean is published, so it can work on the chart before
		// the end tag renders it.
		return EVAL_BODY_INCLUDE;
    }

	@Override
	public int doEndTag() throws JspException {
		// Applied at the end rather than at start, so it acts on the chart as the body left it.
		AbstractTimeSeriesChartRenderer.applyXYChartDefaultLook(chart);
		
		// PrintWriter does not throw IOException itself, so the catch covers the HTML generation.
		try {
			PrintWriter out = new PrintWriter(pageContext.getOut());
			
			// The interactive flag is true when either tooltips or urls was requested, and the
			// title is passed again for the HTML.
			String html  = chartBean.generateChartWithHTML(this.getRequestContext().getContextPath(), tempStorageService, tooltips || urls, null, this.title);
			out.write(html);
		} catch (IOException ex) {
			throw new JspException(ex);
		}

		// Reset before super.doEndTag so a reused instance starts from defaults; backgroundPaint
		// and the service are kept.
		init();
		return super.doEndTag();
	}
	
	private JFreeChart createTimeSeriesChart() {
		// No dataset is given to the time-series and XY factories, while the category and Gantt
		// charts get an empty one.
		return ChartFactory.createTimeSeriesChart(title, xAxisLabel, yAxisLabel, null, legend, tooltips, urls);
	}

	private JFreeChart createLineChart() {
		CategoryDataset ds = new DefaultCategoryDataset();
		return ChartFactory.createLineChart(title, xAxisLabel, yAxisLabel, ds, orientation, legend, tooltips, urls);
	}

	private JFreeChart createXYChart() {
		// Any xy type containing "line" gives an XY line chart; every other xy type, such as
		// "xy-area", gives an area chart.
		if (type.indexOf("line") != -1) {
			return ChartFactory.createXYLineChart(title, xAxisLabel, yAxisLabel, null, orientation, legend, tooltips, urls);
		} else {
			return ChartFactory.createXYAreaChart(title, xAxisLabel, yAxisLabel, null, orientation, legend, tooltips, urls);
		}
	}

	private JFreeChart createGantChart() {
		TaskSeriesCollection ds = new TaskSeriesCollection();
		return ChartFactory.createGanttChart(title, xAxisLabel, yAxisLabel, ds, legend, tooltips, urls);
	}
	

	private JFreeChart createBarChart() {
		CategoryDataset ds = new DefaultCategoryDataset();
		// Example: "bar3d-stackedbar" sets is3d and contains "stackedbar", giving a 3D stacked bar
		// chart, while plain "bar" gives a flat bar chart.
		boolean is3d = type.indexOf("3d") != -1;

		if (type.indexOf("line") != -1) {
			return ChartFactory.createLineChart(title, xAxisLabel, yAxisLabel, null, orientation, legend, tooltips, urls);
		} else if (type.indexOf("stackedbar") != -1) {
			if (is3d) {
				return ChartFactory.createStackedBarChart3D(title, xAxisLabel, yAxisLabel, ds, orientation, legend, tooltips, urls);
			} else {
				return ChartFactory.createStackedBarChart(title, xAxisLabel, yAxisLabel, ds, orientation, legend, tooltips, urls);
			}
		} else {
			if (is3d) {
				return ChartFactory.createBarChart3D(title, xAxisLabel, yAxisLabel, ds, orientation, legend, tooltips, urls);
			} else {
				return ChartFactory.createBarChart(title, xAxisLabel, yAxisLabel, ds, orientation, legend, tooltips, urls);
			}			
		}
	}

	@Override
	public void release() {
		super.release();
		init();
	}

	/**
	 * Defaults are page scope and vertical orientation, with legend, tooltips and urls off, size
	 * 0, and everything else null.
	 */
	private void init() {
		chart = null;
		scope = "page";
		type = null;
		var = null;
		title = null;
		subTitles = null;
		xAxisLabel = null;
		yAxisLabel = null;
		orientation = PlotOrientation.VERTICAL;
		legend = false;
		tooltips = false;
		urls = false;
		width = 0;
		height = 0;
		
		this.chartBean = null;
	}

	public void setDisplaySeriesShapes(Boolean v) {
		// attribute is accepted but ignored
	}

	public void setLegend(boolean v) {
		legend = v;
		logger.debug("legend: <" + legend + ">");
	}

	public void setOrientation(String o) {
		// Only a lowercase leading v gives vertical: "vertical" is vertical, while "Vertical" or
		// "horizontal" gives horizontal.
		this.orientation = o.startsWith("v") ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;
		logger.debug("orientation: <" + orientation + ">");
	}

	public void setSubTitles(java.util.List v) {
		this.subTitles = v;
	}

	public void setSubTitles(String v) {
		// StringTokenizer drops empty tokens between adjacent separators: "Sales;;Q1 " gives two
		// titles, "Sales" and "Q1". A string of only separators yields an empty list, which
		// removes all subtitles at tag start.
		this.subTitles = new ArrayList();
		StringTokenizer st = new StringTokenizer(v, ";", false);
		while (st.hasMoreTokens()) {
			subTitles.add(new TextTitle(st.nextToken().trim()));
		}
	}

	public void setTitle(String v) {
		title = v;
	}

	public void setTooltips(boolean v) {
		tooltips = v;
		logger.debug("tooltips: <" + tooltips + ">");
	}

	public void setType(String v) {
		// Lowercased so the substring checks in doStartTagInternal match, so for example "Bar3D"
		// gives a 3D bar chart.
		this.type = v.toLowerCase();
		logger.debug("Type: <" + type + ">");
	}

	public void setUrls(boolean v) {
		urls = v;
		logger.debug("urls: <" + urls + ">");
	}

	public void setXaxisLabel(String v) {
		xAxisLabel = v;
		logger.debug("xAxisLabel: <" + xAxisLabel + ">");
	}

	public void setYaxisLabel(String v) {
		yAxisLabel = v;
		logger.debug("yAxisLabel: <" + yAxisLabel + ">");
	}

	public void setHeight(String n) {
		// Surrounding spaces are allowed; a non-numeric value throws NumberFormatException from
		// the setter.
		this.height = Integer.parseInt(n.trim());
	}

	public void setWidth(String n) {
		this.width = Integer.parseInt(n.trim());
	}

	public void setVar(String v) {
		this.var = v;
	}

	public void setScope(String v) {
		this.scope = v;
	}
	
	public void setBackgroundPaint(String color) {
		this.backgroundPaint = ChartPlugin.getColor(color);
	}


	public JFreeChart getChart() {
		return chart;
	}
	
	
	/**
	 * Setting this before the start tag skips autowiring.
	 */
	public void setTempStorageService(TempStorageService tempStorageService) {
		this.tempStorageService = tempStorageService;
	}
}
