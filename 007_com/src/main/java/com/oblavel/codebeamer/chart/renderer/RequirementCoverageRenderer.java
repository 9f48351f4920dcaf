/*
 * Turns the test case counts returned for the current user and command into a histogram and draws
 * it as a horizontal bar chart. createJFreeChartDataSet sorts the counts into bins of a
 * single-series category dataset, and createJFreeChart styles the bars and attaches a tooltip that
 * reads that same series back. The data comes from the inherited chartDataCalculator and command.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.RequirementCoveragePlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.RequirementCoverageCommand;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYDataset;

public class RequirementCoverageRenderer extends AbstractChartRendererTemplate<RequirementCoverageCommand, CategoryDataset> {

	/**
	 * Counts 0 to BINS-1 get one bin each and every larger count falls into bin BINS, so the
	 * frequency array needs BINS+1 slots.
	 */
	private static final int BINS = 10;

	/**
	 * Formats an XY item as its rounded x, a colon and its rounded y, e.g. (3.4, 7.6) gives "3:
	 * 8".
	 */
	public class HistogramTooltipGenerator implements XYToolTipGenerator {
		@Override
		public String generateToolTip(XYDataset dataset, int series, int item) {
			int y = (int) Math.round(dataset.getYValue(series, item));
			int x = (int) Math.round(dataset.getXValue(series, item));
			return x + ": " + y;
		}
	};

	public RequirementCoverageRenderer(AbstractCommandWikiPlugin<RequirementCoverageCommand> plugin) {
		super(plugin);
	}

	public RequirementCoverageRenderer() {
		this(new RequirementCoveragePlugin());
	}

	@Override
	protected CategoryDataset[] createJFreeChartDataSet(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		List<Integer> testCaseCounts = chartDataCalculator.getTestCaseCounts(user, command);

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// An empty list leaves the dataset empty. Counts must not be negative, since a negative
		// one would index before the start of the array.
		if (testCaseCounts.size() > 0) {
			// counts of BINS or more share the last bin
			int[] frequencies = new int[BINS + 1];
			int max = 0;
			for (int v : testCaseCounts) {
				if (v >= BINS) {
					v = BINS;
				}
				frequencies[v]++;
				if (v > max) {
					max = v;
				}
			}
			// Adds bins from the highest one reached down to 0, including zero bins in between,
			// and bins above max are left out; e.g. counts 0, 3, 3, 12 give "≥10"=1, 9 to 4 = 0,
			// 3=2, 2 and 1 = 0, 0=1.
			for (int i = max; i >= 0; i--) {
				dataset.addValue(frequencies[i], "", i == BINS ? "\u2265" + i : "" + i);
			}
		}

		return new CategoryDataset[] { dataset };
	}

	@Override
	protected JFreeChart createJFreeChart(HttpServletRequest request, CategoryDataset[] dataset) {
		JFreeChart chart = ChartFactory.createBarChart("", "", "", dataset[0], PlotOrientation.HORIZONTAL, true, true, true);
		chart.removeLegend();

		final CategoryPlot plot = (CategoryPlot) chart.getPlot();
		BarRenderer barRenderer = (BarRenderer) plot.getRenderer();
		barRenderer.setBarPainter(new StandardBarPainter());
		barRenderer.setShadowVisible(false);
		barRenderer.setSeriesPaint(0, BLUEISH_COLOR);
		barRenderer.setBaseToolTipGenerator(new CategoryToolTipGenerator() {

			@Override
			public String generateToolTip(CategoryDataset ds, int row, int column) {
				// Looks the value up by the empty row key, because the dataset holds only that one
				// series.
				return ds.getColumnKey(column) + ": " + ds.getValue("", ds.getColumnKey(column)).intValue();
			}
		});

		return chart;
	}
}
