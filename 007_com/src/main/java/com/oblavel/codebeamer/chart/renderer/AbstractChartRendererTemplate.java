/*
 * Template that turns a wiki plugin command into a JFreeChart rendered as an HTML fragment. The
 * plugin binds the request into a command, buildChart stores it and calls the two subclass hooks
 * in order (dataset, then chart), and decorateChart then applies shared styling, tooltips, URL
 * generators and axis setup. Width, height and tooltip are read from the stored command, so they
 * follow the command of the latest render or buildChart call.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.AjaxHtmlFragmentView;
import com.oblavel.codebeamer.chart.ChartBean;
import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.chart.ChartRendererController;
import com.oblavel.codebeamer.chart.renderer.support.BaseUrlGenerator;
import com.oblavel.codebeamer.chart.renderer.support.OnlyMinutesDateTickUnits;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractDisplayOptionCommand;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.imagemap.StandardURLTagFragmentGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYDataset;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;

public abstract class AbstractChartRendererTemplate<Command, DS extends Dataset> {

	private static final Logger logger = Logger.getLogger(ChartRendererController.class);

	protected static final Color REDDISH_COLOR = new Color(179, 19, 23);
	protected static final Color GREENISH_COLOR = new Color(0, 130, 72);
	protected static final Color BLUEISH_COLOR = new Color(0, 116, 145);
	protected static final Color YELLOWISH_COLOR = new Color(217, 146, 59);
	protected static final Color ORANGISH_COLOR = new Color(255, 171, 70);
	protected static final Color GREYISH_COLOR = new Color(95, 95, 95);
	protected static final Color MAGENTAISH_COLOR = new Color(0x854f61);
	protected static final Color PINKISH_COLOR = new Color(0xffb5b8);
	protected static final Color LIGHT_GREENISH_COLOR = new Color(0x93f5c9);

	/**
	 * Six colours in a fixed order, open to subclasses; the yellowish, pinkish and light greenish
	 * colours are not in it.
	 */
	protected static final Color[] DEFAULT_COLORS = new Color[] { BLUEISH_COLOR, GREENISH_COLOR, REDDISH_COLOR, ORANGISH_COLOR, GREYISH_COLOR, MAGENTAISH_COLOR };

	protected static final BasicStroke LINE_DEFAULT_STROKE = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	/**
	 * Dash pattern: 2 units drawn, then a 6-unit gap.
	 */
	protected static final BasicStroke LINE_THIN_DASHED_STROKE = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
			new float[] { 2.0f, 6.0f }, 0.0f);
	protected static final BasicStroke BAR_DEFAULT_STROKE = new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	@Autowired
	protected ChartDataCalculator chartDataCalculator;

	@Autowired
	protected TempStorageService tempStorageService;

	protected AbstractCommandWikiPlugin<Command> plugin;

	/**
	 * Last command bound or passed in; getWidth, getHeigth and getTooltip read it, so it has to be
	 * set before they run.
	 */
	protected Command command;

	/**
	 * When null, render passes no URL fragment generator to ChartBean and decorateChart installs
	 * no item URLs.
	 */
	protected BaseUrlGenerator urlGenerator;

	protected AbstractChartRendererTemplate(AbstractCommandWikiPlugin<Command> plugin) {
		this.plugin = plugin;
	}

	public void setChartDataCalculator(ChartDataCalculator chartDataCalculator) {
		this.chartDataCalculator = chartDataCalculator;
	}

	/**
	 * Wraps a plugin binding failure as IllegalArgumentException, keeping its message and cause,
	 * then delegates to the two-argument render.
	 */
	public String render(HttpServletRequest request) throws IOException {
		ControllerUtils.autoWire(this, request);

		try {
			this.command = plugin.bindAndValidateFromRequest(request);
		} catch (PluginException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return render(request, this.command);
	}

	/**
	 * buildChart runs before getWidth, getHeigth and getTooltip, so those read cmd rather than any
	 * earlier command.
	 */
	public String render(HttpServletRequest request, Command cmd) throws IOException {
		ControllerUtils.autoWire(this, request);

		JFreeChart chart = buildChart(request, cmd);

		ChartBean chartBean = new ChartBean(chart, getWidth(), getHeigth());
		String html = chartBean.generateChartWithHTML(request.getContextPath(), tempStorageService, true,
				urlGenerator == null ? null : new StandardURLTagFragmentGenerator(), getTooltip());

		logger.debug("Rendered chart fragment:" + html);

		return html;
	}

	/**
	 * The command is stored before the dataset hook runs, and decoration comes last, so shared
	 * settings such as the XY tooltip generator replace whatever the subclass chart set.
	 */
	public JFreeChart buildChart(HttpServletRequest request, Command cmd) {
		this.command = cmd;
		DS[] dataset = createJFreeChartDataSet(request);
		JFreeChart chart = createJFreeChart(request, dataset);
		decorateChart(chart, request);
		return chart;
	}

	/**
	 * Does nothing when the chart or its legend is missing, as after removeLegend in the stacked
	 * bar renderer.
	 */
	private void removeBorderAroundLegend(JFreeChart jfreechart) {
		if (jfreechart == null || jfreechart.getLegend() == null) {
			return;
		}

		jfreechart.getLegend().setFrame(BlockBorder.NONE);
	}

	public ModelAndView renderAsView(HttpServletRequest request) throws IOException {
		String html = this.render(request);
		return new ModelAndView(new AjaxHtmlFragmentView(html));
	}

	protected abstract DS[] createJFreeChartDataSet(HttpServletRequest request);
	protected abstract JFreeChart createJFreeChart(HttpServletRequest request, DS[] dataset);

	private static final Font LABEL_FONT = new Font("Dialog", Font.PLAIN, 10);

	/**
	 * Tooltips are set only on XY plots, using the current user's date format; category plots get
	 * only the URL generator, and other plot types only the background and no-data message.
	 */
	private void decorateChart(JFreeChart chart, HttpServletRequest request) {
		removeBorderAroundLegend(chart);
		UserDto user = ControllerUtils.getCurrentUser(request);

		Plot plot = chart.getPlot();
		plot.setBackgroundPaint(Color.WHITE);
		setupDefaultNoDataMessage(chart);

		if (plot instanceof XYPlot) {
			XYPlot xyplot = (XYPlot) plot;
			if (xyplot.getRenderer() != null) {
				xyplot.getRenderer().setBaseToolTipGenerator(createTimeSeriesToolTipGenerator(user));
				if (urlGenerator != null) {
					xyplot.getRenderer().setURLGenerator(urlGenerator);
				}
			}
		} else if (plot instanceof CategoryPlot) {
			CategoryPlot categoryPlot = (CategoryPlot) plot;
			if (categoryPlot.getRenderer() != null) {
				if (urlGenerator != null) {
					categoryPlot.getRenderer().setBaseItemURLGenerator(urlGenerator);
				}
			}
		}




		setupAxes(request, plot);
	}

	/**
	 * Public and static so any chart can use it; a null chart or plot leaves everything unchanged.
	 */
	public static void setupDefaultNoDataMessage(JFreeChart chart) {
		if (chart == null) {
			return;
		}

		Plot plot = chart.getPlot();
		if (plot == null) {
			return;
		}
		plot.setNoDataMessage("No data available.");
		plot.setNoDataMessagePaint(new Color(0xa0a0a0));
		plot.setNoDataMessageFont(new Font("Dialog", Font.BOLD, 12));
	}

	/**
	 * When true and every XY series is empty, every XY axis is hidden, leaving just the no-data
	 * message.
	 */
	protected boolean HIDE_AXIS_ON_EMPTY_DATA = true;

	/**
	 * XY plots get the label font, optional hiding and tick units on every range and domain axis;
	 * category plots get only tick units on range axes, since their domain axis is not a
	 * ValueAxis.
	 */
	protected void setupAxes(HttpServletRequest request, Plot plot) {
		boolean SET_FONTS = true;

		if (plot instanceof XYPlot) {
			XYPlot xyplot = (XYPlot) plot;
			boolean emptyData = isEmptyDataSets(xyplot);

			for (int i = 0; i < xyplot.getRangeAxisCount(); ++i) {
				ValueAxis axis = xyplot.getRangeAxis(i);
				if (axis != null) {
					if (SET_FONTS) {
						axis.setTickLabelFont(LABEL_FONT);
					}
					if (emptyData && HIDE_AXIS_ON_EMPTY_DATA) {
						axis.setVisible(false);
					}
					setupDefaultDataTickUnits(axis);
				}
			}

			for (int i = 0; i < xyplot.getDomainAxisCount(); ++i) {
				ValueAxis axis = xyplot.getDomainAxis(i);
				if (axis != null) {
					if (SET_FONTS) {
						axis.setTickLabelFont(LABEL_FONT);
					}
					if (emptyData && HIDE_AXIS_ON_EMPTY_DATA) {
						axis.setVisible(false);
					}
					setupDefaultDataTickUnits(axis);
				}
			}
		} else if (plot instanceof CategoryPlot) {
			CategoryPlot categoryPlot = (CategoryPlot) plot;
			for (int i = 0; i < categoryPlot.getRangeAxisCount(); ++i) {
				setupDefaultDataTickUnits(categoryPlot.getRangeAxis(i));
			}
		}
	}

	/**
	 * Number axes get integer tick units so ticks fall on whole numbers; other axis types keep
	 * their own units.
	 */
	private void setupDefaultDataTickUnits(ValueAxis axis) {
		if (axis instanceof NumberAxis) {
			axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		} else if (axis instanceof DateAxis) {
			axis.setStandardTickUnits(new OnlyMinutesDateTickUnits()); // it does
																		// not
																		// display
																		// down
																		// to
																		// seconds,
																		// so
																		// only
																		// minutes
		}
	}

	/**
	 * Returns false at the first series holding any item; no datasets, null datasets, or only
	 * empty series all count as empty.
	 */
	private boolean isEmptyDataSets(XYPlot xyPlot) {
		for (int i = 0; i < xyPlot.getDatasetCount(); ++i) {
			XYDataset ds = xyPlot.getDataset(i);
			if (ds != null) {
				for (int j = 0; j < ds.getSeriesCount(); ++j) {
					int items = ds.getItemCount(j);
					if (items != 0) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Falls back to the global format when there is no user, and returns null when neither source
	 * supplies one.
	 */
	protected SimpleDateFormat getUserDateFormat(UserDto user) {
		String format = null;
		if (user == null) {
			format = Config.getDateFormat();
		} else {
			format = user.getDateFormatPattern();
		}

		if (format == null) {
			return null;
		}

		// Every 'y' is removed and outer spaces trimmed, so 'MMM dd yyyy' becomes 'MMM dd' and
		// tooltip dates omit the year.
		format = format.replaceAll("y", "").trim();

		SimpleDateFormat df = new SimpleDateFormat(format);
		logger.debug("Using date format:" + df.toString());
		return df;
	}

	/**
	 * Defaults to 400 here and 200 in getHeigth whenever the command is not an
	 * AbstractDisplayOptionCommand, including before any command is set.
	 */
	protected int getWidth() {
		if (this.command instanceof AbstractDisplayOptionCommand) {
			return ((AbstractDisplayOptionCommand) this.command).getWidth();
		}
		return 400;
	}

	protected int getHeigth() {
		if (this.command instanceof AbstractDisplayOptionCommand) {
			return ((AbstractDisplayOptionCommand) this.command).getHeight();
		}
		return 200;
	}

	protected String getTooltip() {
		if (this.command instanceof AbstractDisplayOptionCommand) {
			return ((AbstractDisplayOptionCommand) this.command).getTooltip();
		}
		return null;
	}

	protected XYToolTipGenerator createTimeSeriesToolTipGenerator(UserDto user) {
		// In StandardXYToolTipGenerator {1} is the x value, formatted as a date, and {2} the y
		// value, so the text reads as value on date.
		return createTimeSeriesToolTipGenerator(user, "{2} on {1}");
	}

	protected StandardXYToolTipGenerator createTimeSeriesToolTipGenerator(UserDto user, String msgFormat) {

		SimpleDateFormat df = getUserDateFormat(user);
		return new StandardXYToolTipGenerator(msgFormat, df, NumberFormat.getInstance());
	}

	public BaseUrlGenerator getUrlGenerator() {
		return urlGenerator;
	}

	public void setUrlGenerator(BaseUrlGenerator urlGenerator) {
		this.urlGenerator = urlGenerator;
	}

}
