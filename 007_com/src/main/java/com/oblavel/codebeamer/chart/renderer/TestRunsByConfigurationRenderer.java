/*
 * Supplies data and tooltips for a bar chart of test run results per configuration, built on
 * AbstractTestManagementBarChartRenderer. createJFreeChartDataSet fetches each configuration's
 * counts per coverage status for the current user and command. It lays them out with one series
 * per status in defaultResultsInOrder and one column per configuration name.
 * createToolTipGenerator turns a bar back into text.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByConfigurationPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByConfigurationCommand;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class TestRunsByConfigurationRenderer extends AbstractTestManagementBarChartRenderer<TestRunsByConfigurationCommand> {

	public TestRunsByConfigurationRenderer() {
		this(new TestRunsByConfigurationPlugin());
	}

	public TestRunsByConfigurationRenderer(AbstractCommandWikiPlugin plugin) {
		super(plugin);
	}

	@Override
	protected CategoryDataset[] createJFreeChartDataSet(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<NamedDto, Map<CoverageStatus, Integer>> runMap = chartDataCalculator.getTestRunsByConfiguration(user, command);

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Each result map must be non-null. Columns are keyed by name, so configurations with
		// equal names share a column and the later values replace the earlier ones.
		for (NamedDto configuration : runMap.keySet()) {
			Map<CoverageStatus, Integer> results = runMap.get(configuration);
			for (CoverageStatus status : defaultResultsInOrder) {
				if (results.containsKey(status)) {
					dataset.addValue(results.get(status), status, configuration.getName());
				} else {
					// A status with no entry is stored as 0, keeping every series the same length.
					dataset.addValue(Integer.valueOf(0), status, configuration.getName());
				}
			}
		}
		return new CategoryDataset[] { dataset };
	}

	@Override
	protected CategoryToolTipGenerator createToolTipGenerator(HttpServletRequest request) {
		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		return new CategoryToolTipGenerator() {
			@Override
			public String generateToolTip(CategoryDataset ds, int row, int column) {
				Number value = ds.getValue(row, column);
				CoverageStatus status = (CoverageStatus) (ds.getRowKey(row));
				String configuration = (String) (ds.getColumnKey(column));
				// Only the status is localized and the configuration name appears as stored, e.g.
				// "(<passed label>, <configuration>) = 4".
				String label = resolver.getMessage("tracker.coverage.status." + status.toString().toLowerCase() + ".label");
				return "(" + label + ", " + configuration + ") = " + value;
			}
		};
	}
}
