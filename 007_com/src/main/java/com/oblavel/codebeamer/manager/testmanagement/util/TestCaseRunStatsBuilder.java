/*
 * Counts a list of test runs by outcome into an insertion-ordered map with the keys Executed,
 * Passed, Failed, Blocked, Skipped and Remaining.
 */
package com.oblavel.codebeamer.manager.testmanagement.util;

import com.oblavel.codebeamer.manager.testmanagement.TestRun;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the stats for a given set of test-runs.
 */
public class TestCaseRunStatsBuilder {

	public Map<String, Integer> buildTestCaseRunStats(List<TestRun> testCaseRuns) {
		Map<String, Integer> stats = new LinkedHashMap<String, Integer>();
		int executed = 0;
		int passed = 0;
		int failed = 0;
		int blocked = 0;
		int skipped = 0;
		int remaining = 0;
		// Example: a skipped run, a completed PASSED run, a completed run with a null result, a
		// SUSPENDED run and a run with any other status give Executed 1, Passed 1, Skipped 2,
		// Remaining 1. The completed run with no result is not counted at all.
		for (TestRun tr : testCaseRuns) {
			TestRun.TestRunStatus status = tr.getTestRunStatus();
			boolean isSkipped = tr.isSkipped();
			if (isSkipped) {
				skipped++;
				continue;
			}
			boolean completed = status == TestRun.TestRunStatus.COMPLETED;
			if (completed) {
				TestRun.TestRunResult result = tr.getTestRunResult(null);
				if (result != null) {
					executed++;
					// PARTLY_PASSED counts as passed; any other result counts only toward
					// Executed.
					switch (result) {
					case PASSED:
					case PARTLY_PASSED:
						passed++;
						break;
					case BLOCKED:
						blocked++;
						break;
					case FAILED:
						failed++;
						break;
					default:
						break;
					}
				}
			} else if (status == TestRun.TestRunStatus.SUSPENDED) {
				skipped++;
			} else {
				if (!completed) {
					remaining++;
				}
			}
		}
		stats.put("Executed", executed);
		stats.put("Passed", passed);
		stats.put("Failed", failed);
		stats.put("Blocked", blocked);
		stats.put("Skipped", skipped);
		stats.put("Remaining", remaining);
		return stats;
	}
}
