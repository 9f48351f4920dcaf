/*
 * Builds the bar chart for test runs grouped by test set, with one series per coverage status.
 * createDataSeries fetches per-test-set status counts for the current user through
 * chartDataCalculator and gives every status series one point per test set. createChart then
 * places those series into a default bar chart.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByTestSetPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByTestSetCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Report TestRunsByTestSet plugin renderer.
 */
public class TestRunsByTestSetRenderer extends AbstractTestManagementBarChartRenderer<TestRunsByTestSetCommand, DataPoint> {

    /**
     * Uses a new TestRunsByTestSetPlugin; the protected constructor below lets subclasses pass a
     * different plugin.
     */
    public TestRunsByTestSetRenderer() {
		super(new TestRunsByTestSetPlugin());
	}

    protected TestRunsByTestSetRenderer(AbstractCommandWikiPlugin<TestRunsByTestSetCommand> plugin) {
		super(plugin);
	}
	
	@Override
	protected List<SeriesModel<DataPoint>> createDataSeries(HttpServletRequest request, TestRunsByTestSetCommand command) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Each key is a test set and each value holds run counts by coverage status; the value may
		// be null or may lack some statuses.
		Map<TrackerItemDto, Map<CoverageStatus, Integer>> runMap = chartDataCalculator.getTestRunsByTestSet(user, command);

		// Series are created the first time a status is met and then reused for later test sets,
		// so each series holds its points in the same test set order.
		Map<CoverageStatus, SeriesModel<DataPoint>> seriesByCoverageStatus = new HashMap<>();
		
		for (TrackerItemDto testSet : runMap.keySet()) {
			Map<CoverageStatus, Integer> results = runMap.get(testSet);
			
			// Every status in DEFAULT_RESULTS_IN_ORDER is visited for every test set, not just the
			// statuses present in results, so all series end up the same length.
			for (CoverageStatus status : DEFAULT_RESULTS_IN_ORDER) {
				SeriesModel<DataPoint> seriesModel;
				
				if (seriesByCoverageStatus.containsKey(status)) {
					seriesModel = seriesByCoverageStatus.get(status);
				} else {
					// The series label is the status's localized message text, with the enum
					// constant name as the fallback.
					seriesModel = createSeriesModel(localizedTextRetriever.getText(request.getLocale(), status.getMessageCode(), status.name()));
					seriesByCoverageStatus.put(status, seriesModel);
				}
				
				// A missing map or a missing status gives a zero point. For example, results
				// holding only one status with count 3 put 3 in that status's series and 0 in each
				// other series for this test set.
				if (results != null && results.containsKey(status)) {
					seriesModel.addData(new DataPoint[] {createDataPoint(retrieveTestSetName(user, testSet), status, results.get(status))});
				} else {
					seriesModel.addData(new DataPoint[] {createDataPoint(retrieveTestSetName(user, testSet), status, 0)});
				}
			}
		}

		// sortSeriesModels turns the status-keyed map into the returned list.
		return sortSeriesModels(seriesByCoverageStatus);
	}

	@Override
	protected HighchartsModel<DataPoint> createChart(HttpServletRequest request, List<SeriesModel<DataPoint>> data) {
		HighchartsModel<DataPoint> chartModel = createDefaultBarChart();
		
		chartModel.setSeries(data);

		return chartModel;
	}
	
	/**
	 * Only a test set whose name is exactly "Unset" (case-sensitive) is relabeled, using the quick
	 * test runs text in the user's locale rather than the request locale; all other names are used
	 * as they are.
	 */
	private String retrieveTestSetName(UserDto user, TrackerItemDto testSet) {
		String result = testSet.getName();
		if (testSet.getName().equals("Unset")) {
			result = localizedTextRetriever.getText(user.getLocale(), "tracker.coverage.quick.testsets.label", "Quick Test Runs");
		}
		return result;
	}
}
