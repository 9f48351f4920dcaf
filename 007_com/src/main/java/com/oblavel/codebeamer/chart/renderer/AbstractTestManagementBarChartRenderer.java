/*
 * Stacked bar base for test coverage results that colours series by position and limits category
 * label width and lines. createJFreeChart takes the parent's horizontal stacked bar chart, sets
 * the four status colours, installs the tooltip generator each subclass supplies, and then adjusts
 * domain axis labels.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

import java.awt.Color;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.CategoryDataset;

public abstract class AbstractTestManagementBarChartRenderer<Command> extends AbstractStackedBarChartRenderer<Command> {

	/**
	 * Same order as the series indices in setBarColors, so datasets whose series follow it get the
	 * matching status colours.
	 */
	public static final TestCoverageItem.CoverageStatus[] defaultResultsInOrder = { TestCoverageItem.CoverageStatus.Passed, TestCoverageItem.CoverageStatus.Failed, TestCoverageItem.CoverageStatus.Blocked, TestCoverageItem.CoverageStatus.NotRun };

	public static final Color PASSED_COLOR = new Color(0xA85D);
	public static final Color FAILED_COLOR = new Color(0xB31317);
	public static final Color BLOCKED_COLOR = new Color(0x777777);
	public static final Color NOT_RUN_COLOR = new Color(0xffd9ab);


	private static final int MAXIMUM_LABEL_LINES = 2;

	protected AbstractTestManagementBarChartRenderer(AbstractCommandWikiPlugin<Command> plugin) {
		super(plugin);
	}

	@Override
	protected JFreeChart createJFreeChart(HttpServletRequest request, CategoryDataset[] dataset) {
		JFreeChart chart = super.createJFreeChart(request, dataset);

		setBarColors(chart);
		setToolTipGenerator(chart, request);

		final CategoryPlot plot = (CategoryPlot) chart.getPlot();

		plot.getDomainAxis().setMaximumCategoryLabelWidthRatio(0.9f);

		// Labels wrap onto at most two lines only with five categories or fewer; with four they
		// get two lines, with six they keep the axis default.
		if (dataset[0].getColumnCount() <= 5) {
			plot.getDomainAxis().setMaximumCategoryLabelLines(MAXIMUM_LABEL_LINES);
		}
		return chart;
	}

	private void setToolTipGenerator(JFreeChart chart, HttpServletRequest request) {
		final CategoryPlot plot = (CategoryPlot) chart.getPlot();
		final StackedBarRenderer barRenderer = (StackedBarRenderer) plot.getRenderer();
		barRenderer.setBaseToolTipGenerator(createToolTipGenerator(request));
	}

	/**
	 * Called on each createJFreeChart with the current request.
	 */
	protected abstract CategoryToolTipGenerator createToolTipGenerator(HttpServletRequest request);

	/**
	 * Colours bind to series indices 0 to 3, not to series keys, so the dataset's series order
	 * decides which status gets which colour; any later series keep the renderer's defaults.
	 */
	private void setBarColors(JFreeChart chart) {
		final CategoryPlot plot = (CategoryPlot) chart.getPlot();
		final StackedBarRenderer barRenderer = (StackedBarRenderer) plot.getRenderer();

		barRenderer.setSeriesPaint(0, PASSED_COLOR);
		barRenderer.setSeriesPaint(1, FAILED_COLOR);
		barRenderer.setSeriesPaint(2, BLOCKED_COLOR);
		barRenderer.setSeriesPaint(3, NOT_RUN_COLOR);
	}
}
