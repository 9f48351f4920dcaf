/*
 * Base for horizontal stacked bar charts: it builds the chart from the first category dataset
 * only, removes the legend and switches bars to flat painting without shadows. Subclasses supply
 * the datasets and may style the returned chart further; the parent template's shared decoration
 * runs after this.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;

public abstract class AbstractStackedBarChartRenderer<Command> extends AbstractChartRendererTemplate<Command, CategoryDataset> {

	protected AbstractStackedBarChartRenderer(AbstractCommandWikiPlugin<Command> plugin) {
		super(plugin);
	}

	@Override
	protected JFreeChart createJFreeChart(HttpServletRequest request, CategoryDataset[] dataset) {
		// Title and axis labels are empty; the flags turn on legend, tooltips and URLs, and the
		// legend is removed just after.
		JFreeChart chart = ChartFactory.createStackedBarChart("", "", "", dataset[0], PlotOrientation.HORIZONTAL,
				true, true, true);
		chart.removeLegend();
		// customise the chart...
		final CategoryPlot plot = (CategoryPlot) chart.getPlot();

		final StackedBarRenderer barRenderer = (StackedBarRenderer) plot.getRenderer();
		barRenderer.setBarPainter(new StandardBarPainter());
		barRenderer.setShadowVisible(false);

		return chart;
	}
}
