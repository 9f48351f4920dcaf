/*
 * Supplies data and tooltips for a bar chart of test run results per assignee, built on
 * AbstractTestManagementBarChartRenderer. createJFreeChartDataSet makes one series per status in
 * the inherited defaultResultsInOrder and one column per assignee name. createToolTipGenerator
 * turns a bar back into localized text.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByAssigneePlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByAssigneeCommand;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class TestRunsByAssigneeRenderer extends AbstractTestManagementBarChartRenderer<TestRunsByAssigneeCommand> {

	public TestRunsByAssigneeRenderer() {
		this(new TestRunsByAssigneePlugin());
	}

	protected TestRunsByAssigneeRenderer(AbstractCommandWikiPlugin<TestRunsByAssigneeCommand> plugin) {
		super(plugin);
	}

	@Override
	protected CategoryDataset[] createJFreeChartDataSet(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<UserDto, Map<CoverageStatus, Integer>> runMap = chartDataCalculator.getTestRunsByAssignee(user, command);

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Each assignee's result map must be non-null. Columns are keyed by name, so two assignees
		// with the same name share one column and the later value replaces the earlier one.
		for (UserDto assignee : runMap.keySet()) {
			Map<CoverageStatus, Integer> results = runMap.get(assignee);
			for (CoverageStatus status : defaultResultsInOrder) {
				if (results.containsKey(status)) {
					dataset.addValue(results.get(status), status, assignee.getName());
				} else {
					// A status with no entry gets an explicit 0, so every column has a value in
					// every series.
					dataset.addValue(Integer.valueOf(0), status, assignee.getName());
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
				String name = (String) ds.getColumnKey(column);
				// The column named "Unset" is shown with the localized text for having no
				// assignee.
				if (name.equals("Unset")) {
					name = resolver.getMessage("issue.assignedTo.none");
				}
				String label = resolver.getMessage("tracker.coverage.status." + status.toString().toLowerCase() + ".label");

				// E.g. a Failed bar of 2 for a user gives "(<failed label>, <name>) = 2".
				return "(" + label + ", " + name + ") = " + value;
			}
		};
	}
}
