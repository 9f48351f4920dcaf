/*
 * Supplies data and tooltips for a bar chart of test run results per test set, built on
 * AbstractTestManagementBarChartRenderer. createJFreeChartDataSet lays out each test set's counts
 * with one series per status in defaultResultsInOrder and one column per test set name.
 * createToolTipGenerator renders a bar as its localized status, its column name and its value.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByTestSetPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByTestSetCommand;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class TestRunsByTestSetRenderer extends AbstractTestManagementBarChartRenderer<TestRunsByTestSetCommand> {

	public TestRunsByTestSetRenderer() {
		this(new TestRunsByTestSetPlugin());
	}

	protected TestRunsByTestSetRenderer(AbstractCommandWikiPlugin<TestRunsByTestSetCommand> plugin) {
		super(plugin);
	}

	@Override
	protected CategoryDataset[] createJFreeChartDataSet(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<TrackerItemDto, Map<CoverageStatus, Integer>> runMap = chartDataCalculator.getTestRunsByTestSet(user, command);

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (TrackerItemDto testSet : runMap.keySet()) {
			// A test set named "Unset" is renamed on the DTO itself to the localized label. The
			// new name then becomes the column key here, and anything else holding that object
			// also sees it.
			if (testSet.getName().equals("Unset")) {
				SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
				testSet.setName(resolver.getMessage("tracker.coverage.quick.testsets.label"));
			}
			Map<CoverageStatus, Integer> results = runMap.get(testSet);
			for (CoverageStatus status : defaultResultsInOrder) {
				// Unlike the assignee and configuration charts, a null result map is accepted here
				// and gives zeros for every status.
				if (results != null && results.containsKey(status)) {
					dataset.addValue(results.get(status), status, testSet.getName());
				} else {
					// Filling in zeros keeps each test set present in every status series.
					dataset.addValue(Integer.valueOf(0), status, testSet.getName());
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
				CoverageStatus status = (CoverageStatus) ds.getRowKey(row);
				// When the test set was "Unset", its column key is already the localized name, so
				// no substitution is made here.
				String name = (String) ds.getColumnKey(column);
				String label = resolver.getMessage("tracker.coverage.status." + status.toString().toLowerCase() + ".label");
				return "(" + label + ", " + name + ") = " + value;
			}
		};
	}
}
