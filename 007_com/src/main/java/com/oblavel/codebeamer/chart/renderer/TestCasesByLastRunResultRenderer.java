/*
 * Draws a pie chart of test run counts per coverage status for the current user and command.
 * createJFreeChartDataSet copies the positive counts from the inherited chartDataCalculator into a
 * pie dataset keyed by CoverageStatus. createJFreeChart then colours the slices by status and
 * builds labels and tooltips from localized status names. Both generators share one message
 * resolver taken from the request.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.TestCasesByLastRunResultPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.TestCasesByLastRunResultCommand;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class TestCasesByLastRunResultRenderer extends AbstractChartRendererTemplate<TestCasesByLastRunResultCommand, PieDataset> {


	public TestCasesByLastRunResultRenderer() {
		this(new TestCasesByLastRunResultPlugin());
	}

	public TestCasesByLastRunResultRenderer(AbstractCommandWikiPlugin<TestCasesByLastRunResultCommand> plugin) {
		super(plugin);
	}

	@Override
	protected PieDataset[] createJFreeChartDataSet(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<CoverageStatus, Integer> testRunsByResult = chartDataCalculator.getTestRunCountByResult(user, command);
		DefaultPieDataset dataset = new DefaultPieDataset();
		// A null map yields an empty pie, and zero counts are dropped so that no empty slice or
		// label is drawn. Each count must be non-null, since intValue is called on it.
		if (testRunsByResult != null) {
			for (Map.Entry<CoverageStatus, Integer> entry : testRunsByResult.entrySet()) {
				int v = entry.getValue().intValue();
				if (v > 0) {
					dataset.setValue(entry.getKey(), entry.getValue());
				}
			}
		}
		return new PieDataset[] { dataset };
	}

	@Override
	protected JFreeChart createJFreeChart(HttpServletRequest request, PieDataset[] datasets) {
		PieDataset dataset = datasets[0];
		JFreeChart chart = ChartFactory.createPieChart("", dataset, true, true, true);
		// The legend is requested and then removed, so the status names appear only in the slice
		// labels.
		chart.removeLegend();

		final PiePlot plot = (PiePlot) chart.getPlot();

		// Section paints are keyed by the same CoverageStatus values the dataset uses as keys, so
		// each of these four statuses gets a fixed colour; any other status keeps the plot's
		// default paint.
		plot.setSectionPaint(CoverageStatus.Passed, AbstractTestManagementBarChartRenderer.PASSED_COLOR);
		plot.setSectionPaint(CoverageStatus.Failed, AbstractTestManagementBarChartRenderer.FAILED_COLOR);
		plot.setSectionPaint(CoverageStatus.Blocked, AbstractTestManagementBarChartRenderer.BLOCKED_COLOR);
		plot.setSectionPaint(CoverageStatus.NotRun, AbstractTestManagementBarChartRenderer.NOT_RUN_COLOR);

		plot.setShadowPaint(null);

		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

		// Set the label generator
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator() {
			// Builds the message key from the lower-cased status name; e.g. Passed with 5 runs
			// becomes the text for tracker.coverage.status.passed.label followed by " (5)".
			@Override
			public String generateSectionLabel(PieDataset ds, Comparable key) {
				return resolver.getMessage("tracker.coverage.status." + key.toString().toLowerCase() + ".label") + " (" + ds.getValue(key)
						+ ")";
			}
		});

		// ... and the tooltip generator too
		plot.setToolTipGenerator(new PieToolTipGenerator() {
			// Uses the same text as the slice label, so hovering shows the status and its count.
			@Override
			public String generateToolTip(PieDataset ds, Comparable key) {
				return resolver.getMessage("tracker.coverage.status." + key.toString().toLowerCase() + ".label") + " (" + ds.getValue(key)
						+ ")";
			}
		});

		return chart;
	}
}
