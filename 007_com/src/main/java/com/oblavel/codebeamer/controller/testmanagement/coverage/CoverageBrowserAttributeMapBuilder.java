/*
 * Computes, for one item, the map of values a coverage export row is rendered from.
 * getAttributesForEntity starts each map with null under every known attribute name and then picks
 * one of three cases. A test case under a non-test-case parent gets a status and stability from
 * that parent's runs. A test run gets its own result, assignees, close time and step results.
 * Anything else gets counts summed over its outline subtree, plus tracker name, colour and, for
 * test cases, a status. The builder keeps trackerOfLastItem across calls, so the order in which
 * items are passed decides which rows get a tracker name.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.manager.testmanagement.coverage.CoverageUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.support.RequestContextUtils;

public class CoverageBrowserAttributeMapBuilder {

	private final AbstractTestCoverage coverage;

	/**
	 * Passed to CoverageUtils.computeCombinedResult and getCoverageStatus whenever several runs or
	 * results have to be folded into one.
	 */
	private final boolean combineWithOr;

	private final CategoryColoringSupport categoryColoringSupport;

	private final boolean showColors;

	public CoverageBrowserAttributeMapBuilder(AbstractTestCoverage coverage,
			CategoryColoringSupport categoryColoringSupport, boolean combineWithOr, boolean showColors) {
		this.coverage = coverage;
		this.combineWithOr = combineWithOr;
		this.categoryColoringSupport = categoryColoringSupport;
		this.showColors = showColors;
	}

	public Map<String, Object> getAttributesForEntity(HttpServletRequest request,
			TrackerItemDto parentItem, TrackerItemDto item) {

		// A null item yields an empty map, so the caller copies nothing.
		if (item == null) {
			return Collections.emptyMap();
		}

		// Pre-filling every listed key with null means a consumer copying this map overwrites each
		// of those keys, even ones this item does not set.
		Map<String, Object> result = resetAll();

		if (item.isA(TrackerTypeDto.TESTCASE) && parentItem != null
				&& !parentItem.getTracker().isA(TrackerTypeDto.TESTCASE)) {
			// Inside test sets and similar views Test Cases roles are alternating with plan's
			TestRun.TestRunResult testRunResult = getLastResultForTestCase(parentItem, item);
			putCoverageStatus(result, testRunResult, item);
			putStability(result, parentItem, item);
		} else if (item.isA(TrackerTypeDto.TESTRUN)) {
			// In Test Run Browser show Results instead of Statistics
			TestRun.TestRunResult testRunResult = TestRun.getTestRunResult(item, TestRun.TestRunResult.FAILED);
			putCoverageStatus(result, testRunResult, item);
			putAssignees(result, item);
			putRunAt(result, item);
			result.put("stability", null);
			// testSteps is not among the reset names, so only test-run items put it into the map.
			result.put("testSteps", new TestRun(item, ControllerUtils.getCurrentUser(request),
					RequestContextUtils.findWebApplicationContext(request)).getStepsResults());
		} else {
			// Show statistics
			UserDto user = ControllerUtils.getCurrentUser(request);
			putStatistics(result, item, user);
			putTrackerName(request, result, item);
			putColor(result, item);
			if (item.isA(TrackerTypeDto.TESTCASE)) {
				if (item.isGroupingItem()) {
					putStatistics(result, item, user);
				} else {
					// A plain test case outside another item is judged on its direct runs, hence
					// the null parent.
					TestRun.TestRunResult testRunResult = getLastResultForTestCase(null, item);
					putCoverageStatus(result, testRunResult, item);
				}
			}
		}

		return result;
	}

	private Map<String, Object> resetAll() {
		Map<String, Object> result = new HashMap<>();
		for (String attributeName : attributeNames) {
			result.put(attributeName, null);
		}
		return result;
	}

	/**
	 * The colour parent is added only when showColors is on and the category support finds one;
	 * otherwise it stays null.
	 */
	private void putColor(Map<String, Object> result, TrackerItemDto item) {
		if (showColors) {
			TrackerItemDto colorParent = categoryColoringSupport.getCategoryParent(item);
			if (colorParent != null) {
				result.put("colorParent", colorParent);
			}
		}
	}

	/**
	 * Gives "Stable" only if every recorded recent run of the test case under this parent passed;
	 * an empty list also gives "Stable", since Iterables.all is true for no elements, while a
	 * missing list leaves stability null.
	 */
	private void putStability(Map<String, Object> ctx, TrackerItemDto parentItem, TrackerItemDto item) {
		Integer parentId = parentItem == null ? null : parentItem.getId();
		Map<Integer, List<TestRun>> last10ResultsByTestCase = coverage.getLast10ResultsByTestCase(parentId) == null
				? Collections.<Integer, List<TestRun>>emptyMap() : coverage.getLast10ResultsByTestCase(parentId);

		List<TestRun> last10Results = last10ResultsByTestCase.get(item.getId());
		if (last10Results != null) {
			boolean allPassed = Iterables.all(last10Results, new Predicate<TestRun>() {
				public boolean apply(TestRun input) {
					return input != null && input.getTestRunResult() != null
							&& input.getTestRunResult().hasMeaning(TestRun.TestRunResult.PASSED);
				}
			});

			ctx.put("stability", allPassed ? "Stable" : "Unstable");
		}
	}

	/**
	 * The name is written only when the tracker differs from the previous call's, so items from
	 * trackers A, A, B get a name on the first and third only.
	 */
	private void putTrackerName(HttpServletRequest request, Map<String, Object> ctx, TrackerItemDto item) {
		if (!item.getTracker().equals(trackerOfLastItem)) {
			trackerOfLastItem = item.getTracker();
			ctx.put("trackerName", KeyAndIdUtils.getBranchNameWithTrackerName(request,
					ControllerUtils.getCurrentUser(request), item.getTracker(), true));
		}
	}

	private void putStatistics(Map<String, Object> ctx, TrackerItemDto item, UserDto user) {
		// Branch items are looked up under their branch's tracker, because outlines are keyed by
		// the tracker the item is shown in.
		TrackerDto tracker = item.isBranchItem()
				? EntityCache.getInstance(user).getTracker(item.getBranch().getId()) : item.getTracker();

		Directory outline = coverage.getTrackerOutlines().get(tracker);
		// An item whose tracker has no outline gets no counts, and those keys stay null.
		if (outline == null) {
			return;
		}

		Directory.Node node = outline.getNode(item.getId());
		TestCoverageItem nodeCoverage = computeNodeCoverage(node);

		if (nodeCoverage != null) {
			ctx.put("total", nodeCoverage.getTotal());
			ctx.put("passed", nodeCoverage.getPassed());
			ctx.put("failed", nodeCoverage.getFailed());
			ctx.put("blocked", nodeCoverage.getBlocked());
			String coverageStatusName = getCoverageStatusName(item, nodeCoverage);
			ctx.put("reachedCoverage", coverageStatusName);
		}
	}

	private String getCoverageStatusName(TrackerItemDto item, TestCoverageItem nodeCoverage) {
		TestCoverageItem.CoverageStatus coverageStatus = nodeCoverage.getCoverageStatus(combineWithOr);
		return getCoverageStatusName(item, coverageStatus);
	}

	/**
	 * Incomplete on a test case is treated as NotRun. NotCovered on a test set becomes "No Result
	 * Yet", NotRun becomes "Not Run Yet", and any other status keeps its enum name, so a test case
	 * left Incomplete shows "Not Run Yet".
	 */
	private String getCoverageStatusName(TrackerItemDto item, TestCoverageItem.CoverageStatus coverageStatus) {
		if (TrackerTypeDto.TESTCASE == item.getTracker().getType() && coverageStatus == TestCoverageItem.CoverageStatus.Incomplete) {
			coverageStatus = TestCoverageItem.CoverageStatus.NotRun;
		}
		String coverageStatusName = coverageStatus.name();
		if (TrackerTypeDto.TESTSET == item.getTracker().getType() && coverageStatus == TestCoverageItem.CoverageStatus.NotCovered) {
			coverageStatusName = "No Result Yet";
		} else if (coverageStatus == TestCoverageItem.CoverageStatus.NotRun) {
			coverageStatusName = "Not Run Yet";
		}
		return coverageStatusName;
	}

	/**
	 * Sums unit coverage items recursively: a test case node adds one from its direct runs, any
	 * other node adds one per linked test case from its combined runs, and child nodes are then
	 * added in turn.
	 */
	private TestCoverageItem computeNodeCoverage(Directory.Node node) {
		if (node == null) {
			return null;
		}

		TrackerItemDto item = coverage.getRequirementById(node.getId());
		// A node that is not a known requirement returns null, and the caller skips it, so its
		// whole subtree is left out of the counts.
		if (item == null) {
			return null;
		}

		TestCoverageItem nodeCoverage = new TestCoverageItem(0, 0, 0, 0, 0);

		if (item.isA(TrackerTypeDto.TESTCASE)) {
			// In Test Plan Browser handle plans roles
			TestRun.TestRunResult lastResult = getLastResultForTestCase(null, item);
			if (lastResult != null) {
				nodeCoverage.add(getCoverageItemForResult(lastResult));
			} else {
				// A test case with no result still counts once, like a case that has not been run.
				nodeCoverage.add(new TestCoverageItem(1, 0, 0, 0, 0));
			}
		} else {
			Map<TrackerItemDto, List<TestRun>> testCaseRuns = coverage.getTestCaseRunsByItem(node.getId());
			if (testCaseRuns != null) {
				for (Map.Entry<TrackerItemDto, List<TestRun>> entry : testCaseRuns.entrySet()) {
					List<TestRun> lastRuns = entry.getValue();
					if (CollectionUtils.isNotEmpty(lastRuns)) {
						TestRun.TestRunResult lastResult = CoverageUtils.computeCombinedResult(lastRuns, combineWithOr);
						TestCoverageItem toAdd = getCoverageItemForResult(lastResult);
						nodeCoverage.add(toAdd);
					} else {
						// A linked test case with no runs counts once in the first position only,
						// the same as a null result.
						nodeCoverage.add(new TestCoverageItem(1, 0, 0, 0, 0));
					}
				}
			}
		}

		if (CollectionUtils.isNotEmpty(node.getChildren())) {
			for (Directory.Node child : node.getChildren()) {
				TestCoverageItem childCoverage = computeNodeCoverage(child);
				if (childCoverage != null) {
					nodeCoverage.add(childCoverage);
				}
			}
		}

		return nodeCoverage;
	}

	/**
	 * Each result becomes a unit item with 1 in the first position and 1 in the slot for that
	 * result; null or unlisted results set only the first position.
	 */
	private TestCoverageItem getCoverageItemForResult(TestRun.TestRunResult lastResult) {
		TestCoverageItem defaultCoverage = new TestCoverageItem(1, 0, 0, 0, 0);
		if (lastResult == null) {
			return defaultCoverage;
		}

		switch (lastResult) {
			case PASSED:
				return new TestCoverageItem(1, 0, 0, 1, 0);
			case PARTLY_PASSED:
				return new TestCoverageItem(1, 0, 0, 0, 1);
			case FAILED:
				return new TestCoverageItem(1, 1, 0, 0, 0);
			case BLOCKED:
				return new TestCoverageItem(1, 0, 1, 0, 0);
			default:
				return defaultCoverage;
		}
	}

	private void putRunAt(Map<String, Object> ctx, TrackerItemDto item) {
		if (item.getClosedAt() != null) {
			ctx.put("runAt", item.getClosedAt());
		}
	}

	/**
	 * Without a parent, the runs recorded directly on the test case are used; with one, the
	 * parent's map is looked up by the item object itself.
	 */
	private TestRun.TestRunResult getLastResultForTestCase(TrackerItemDto parentItem, TrackerItemDto item) {
		Integer parentId = parentItem == null ? null : parentItem.getId();
		// With a parent, the runs come from that parent's map; a missing map gives no runs.
		Map<TrackerItemDto, List<TestRun>> parentRuns = parentItem == null ? null : coverage.getTestCaseRunsByItem(parentId);
		List<TestRun> lastResults = parentItem == null ? coverage.getDirectTestRuns(item.getId())
				: parentRuns == null ? null : parentRuns.get(item);
		return CoverageUtils.computeCombinedResult(lastResults, combineWithOr);
	}

	private void putAssignees(Map<String, Object> ctx, TrackerItemDto item) {
		if (CollectionUtils.isNotEmpty(item.getAssignedTo())) {
			String assignees = StringUtils.join(PersistenceUtils.grabNames(item.getAssignedTo()), ", ");
			ctx.put("assignees", assignees);
		}
	}

	/**
	 * The status from a single result goes under coverageStatus, while putStatistics puts the
	 * status of the summed counts under reachedCoverage.
	 */
	private void putCoverageStatus(Map<String, Object> ctx, TestRun.TestRunResult testRunResult, TrackerItemDto item) {
		TestCoverageItem.CoverageStatus coverageStatus = TestCoverageItem.CoverageStatus.fromTestRunResult(testRunResult);
		String reachedCoverage = getCoverageStatusName(item, coverageStatus);
		ctx.put("coverageStatus", reachedCoverage);
	}

	/**
	 * These keys are reset to null for each item; assignees, runAt and testSteps are not listed,
	 * so they are absent unless an item's case sets them.
	 */
	private static final String[] attributeNames = new String[] {
			"total", "trackerName", "stability", "coverageStatus", "reachedCoverage", "colorParent", "total", "passed", "failed", "blocked"
	};

	/**
	 * Shared across calls, so one builder should serve a single export pass, with its items in
	 * display order.
	 */
	private TrackerDto trackerOfLastItem;

}
