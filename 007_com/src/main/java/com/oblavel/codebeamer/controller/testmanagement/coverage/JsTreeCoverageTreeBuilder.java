/*
 * Builds jsTree nodes that show how requirements are covered by test cases and test runs, going
 * from tracker roots down to requirement, test case and test run nodes. Each node carries string
 * attributes for the client: pass, fail and blocked counts, a CSS class and label for the coverage
 * result, a run date, and HTML badges for branches and versions. The create and children methods
 * override hooks of CoverageTreeBuilder, and the build methods combine these hooks with
 * super.build and super.createTreeNode. All of them share the current user, the combineWithOr flag
 * and a running counter that keeps node ids unique. After a tree is built, requirement children
 * that already have children can be flagged as ajax loaded.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.google.common.base.Function;
import com.google.common.collect.Multimaps;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.manager.testmanagement.coverage.CoverageUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverage;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.Directory.Node;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Produces JsTreeNode objects, so children lists are cast between TreeNode and JsTreeNode.
 */
public class JsTreeCoverageTreeBuilder extends CoverageTreeBuilder<JsTreeNode> {

	private static final String TEST_RUN = "testRun";
	/**
	 * Value of the TRACKER_TYPE attribute on test case nodes.
	 */
	public static final String TESTCASE = "testcase";
	private static final String REQUIREMENT = "requirement";
	/**
	 * Attribute key that tells node kinds apart: requirement, testcase or testRun.
	 * isFirstLevelTreeNode and setChildrenAjaxLoaded read it.
	 */
	public static final String TRACKER_TYPE = "trackerType";

	/**
	 * The six placeholders are the link, the title name, the title version, the visible name,
	 * data-version-id and the badge label. generateVersionBadge passes the escaped name twice and
	 * the version three times.
	 */
	private static final String versionBadgeTemplate = "(<a href=\"%s\" target=\"_blank\" title=\"%s (v%d)\">%s"
			+ "<span class=\"referenceSettingBadge versionSettingBadge\"  data-version-id=\"%d\">v%d</span></a>)";

	private CategoryColoringSupport categoryColoringSupport;
	/**
	 * When true, createRequirementNode adds a color circle for each requirement whose color can be
	 * resolved.
	 */
	private boolean showColors;

	/**
	 * Decides how several run results combine into one, both in the status lookup and in
	 * CoverageUtils.computeCombinedResult.
	 */
	private boolean combineWithOr;

	/**
	 * Passed to getTestCoverageForTracker, so it only affects the counts on tracker root nodes.
	 */
	private boolean flat;

	private ColoredEntityIconProvider coloredEntityIconProvider = ColoredEntityIconProvider.getInstance();
	private FastDateFormat dateFormatter;

	@Autowired
	private ApplicationContext applicationContext;

	private UserDto user;
	/**
	 * Defaults to true; when false, setChildrenAjaxLoaded does nothing.
	 */
	private boolean ajaxLoaded = true;
	/**
	 * Seeded from the clock and increased for each test case or test run node. An item shown twice
	 * still gets distinct ids, for example 42tc1700000000000 and then 42tc1700000000001.
	 */
	private long nodePostfixCounter = System.currentTimeMillis();

	/**
	 * The user must be resolved before the date format is read from it. autoWire fills the
	 * autowired applicationContext, which createTestCaseNode and createTestRunNode use.
	 */
	public JsTreeCoverageTreeBuilder(HttpServletRequest request, CategoryColoringSupport categoryColoringSupport, boolean showColors, boolean combineWithOr, boolean filterAllTestCases) {
		super(request, combineWithOr);
		this.categoryColoringSupport = categoryColoringSupport;
		this.showColors = showColors;
		this.combineWithOr = combineWithOr;
		setMarkNonMatchingItems(filterAllTestCases);
		this.user = ControllerUtils.getCurrentUser(request);
		ControllerUtils.autoWire(this, request);
		this.dateFormatter = user.getDateTimeFormat();
	}

	@Override
	protected boolean isFirstLevelTreeNode(JsTreeNode node, TrackerDto tracker) {
		// Both tracker roots and requirement nodes carry REQUIREMENT, so test case and test run
		// nodes never count as first level.
		return REQUIREMENT.equals(node.getAttr().get(TRACKER_TYPE));
	}

	/**
	 * Builds a list of tree nodes grouped by tracker.
	 *
	 * @param coverage - Coverage.
	 */
	public List<JsTreeNode> buildTrackerLevel(AbstractTestCoverage coverage) {
		// Returns one root per tracker whose outline contains at least one filtered requirement.
		// Returns an empty list when the coverage or its outlines are null.
		List<JsTreeNode> result = new ArrayList<>();
		if (coverage == null || coverage.getTrackerOutlines() == null) {
			return result;
		}
		for (Map.Entry<TrackerDto, Directory> entry : coverage.getTrackerOutlines().entrySet()) {
			TrackerDto tracker = entry.getKey();
			Directory trackerOutline = entry.getValue();

			List<Integer> filteredRequirementIds = PersistenceUtils.grabIds(coverage.getFilteredRequirements());
			// A tracker is skipped when its outline is missing, its root has no children, or no
			// node id in the outline is among the filtered requirement ids.
			if (trackerOutline == null || CollectionUtils.isEmpty(trackerOutline.getRoot().getChildren()) ||
					!hasMatchingChildren(trackerOutline.getRoot(), filteredRequirementIds)) {
				continue;
			}

			TestCoverageItem.CoverageStatus trackerCoverageStatus = computeTrackerCoverageStatus(coverage, trackerOutline);

			JsTreeNode trackerNode = createRootNode(tracker, coverage, trackerCoverageStatus);
			// Only the root is created here and no children are attached, so the root is flagged
			// as ajax loaded.
			trackerNode.setAjaxLoaded();

			result.add(trackerNode);
		}

		return result;
	}

	/**
	 * Checks whether the node's own id or any descendant id is in the list. Once the result is
	 * true, the short-circuiting || skips the recursion for the remaining children.
	 */
	private boolean hasMatchingChildren(Directory.Node node, List<Integer> matchingIds) {
		boolean hasMatchingChildren = matchingIds.contains(node.getId());

		if (node.getChildren() != null) {
			for (Directory.Node child : node.getChildren()) {
				hasMatchingChildren = hasMatchingChildren || hasMatchingChildren(child, matchingIds);
			}
		}

		return hasMatchingChildren;
	}

	/**
	 * Create the root node of the tree. The root represents one tracker. The root node is not connected to the tree.
	 *
	 * @param tracker the tracker.
	 */
	@Override
	protected JsTreeNode createRootNode(TrackerDto tracker, AbstractTestCoverage coverage, TestCoverageItem.CoverageStatus trackerCoverageStatus) {
		String nodeName = KeyAndIdUtils.getBranchNameWithTrackerName(getRequest(), null, user, tracker, true, false);
		JsTreeNode root = new JsTreeNode(tracker.getId().toString(), nodeName);
		root.setIcon(getRequest().getContextPath() + coloredEntityIconProvider.getIconUrl(tracker)).setIconBgColor(
				coloredEntityIconProvider.getIconBgColor(tracker));

		// Reuses the node's attribute map if it already has one, so the entries below are added to
		// it rather than replacing it.
		Map<String, String> attributes = root.getAttr() == null ? new HashMap<>() : root.getAttr();
		if (coverage != null) {
			// Counts come from the tracker-wide coverage, which depends on the flat setting.
			TestCoverageItem trackerCoverage = coverage.getTestCoverageForTracker(tracker, flat);
			attributes.put("total", trackerCoverage.getTotal() + "");
			attributes.put("failed", trackerCoverage.getFailed() + "");
			attributes.put("blocked", trackerCoverage.getBlocked() + "");
			attributes.put("passed", trackerCoverage.getPassed() + "");
			attributes.put("partlyPassed", trackerCoverage.getPartlyPassed() + "");
			attributes.put(TRACKER_TYPE, REQUIREMENT);
			// The CSS class and the label both come from the status computed by the caller, not
			// from trackerCoverage.
			attributes.put("coverageClass", getClassForCoverageStatus(trackerCoverageStatus, tracker.getType()));
			attributes.put("reachedCoverage", getCoverageStatusAsString(trackerCoverageStatus, tracker.getType(), true));
			attributes.put("type", "tracker");
			attributes.put("runAt", "");
		}

		root.setLink(tracker.getUrlLink());

		if (tracker.isBranch()) {
			// The tracker name is HTML-escaped before it goes into the badge markup. The link is
			// the context path plus the tracker URL.
			String branchBadge = String.format("<span class=\"referenceSettingBadge branchBadge\">" +
					"<a href=\"%s%s\">%s</a></span>", getRequest().getContextPath(), tracker.getUrlLink(), StringEscapeUtils.escapeHtml4(tracker.getName()));
			attributes.put("branchBadge", branchBadge);
		}

		root.setAttr(attributes);

		return root;
	}

	/**
	 * Returns an empty string when there is no coverage item or when it has no status for the
	 * current combineWithOr mode.
	 */
	private String getClassForCoverageStatus(TestCoverageItem coverage, TrackerTypeDto itemType) {
		if (coverage != null && coverage.getCoverageStatus(combineWithOr) != null) {
			TestCoverageItem.CoverageStatus coverageStatus = coverage.getCoverageStatus(combineWithOr);

			return getClassForCoverageStatus(coverageStatus, itemType);
		}

		return "";
	}

	private String getClassForCoverageStatus(TestCoverageItem.CoverageStatus coverageStatus, TrackerTypeDto itemType) {
		// For test case trackers, Incomplete is shown as NotRun. Traced: NotRun lowercases to
		// notrun and is capitalized to Notrun, giving "testRunNotrun testRunResultTablet".
		// Incomplete elsewhere gives "testRunIncomplete testRunResultTablet".
		if (TrackerTypeDto.TESTCASE == itemType && coverageStatus == TestCoverageItem.CoverageStatus.Incomplete) {
			coverageStatus = TestCoverageItem.CoverageStatus.NotRun;
		}

		return TEST_RUN + StringUtils.capitalize(coverageStatus.name().toLowerCase()) + " testRunResultTablet";
	}

	/**
	 * Returns null when the outline node is not a requirement of this coverage. A non-grouping
	 * requirement with no test case runs is also marked uncovered.
	 */
	protected JsTreeNode createTreeNode(TestCoverage coverage, Directory.Node node) {
		TrackerItemDto requirement = coverage.getRequirementById(node.getId());
		if (requirement == null) {
			return null;
		}

		JsTreeNode jsNode = super.createTreeNode(coverage, node);

		Map<TrackerItemDto, List<TestRun>> testCaseToTestCaseRunMap = coverage.getTestCaseRunsByItem(requirement.getId());
		if (testCaseToTestCaseRunMap.isEmpty() && !requirement.isGroupingItem()) {
			jsNode.setUncovered();
		}

		return jsNode;
	}

	@Override
	protected JsTreeNode createTestCaseNode(TrackerItemDto testCase, List<TestRun> testRuns, TrackerItemDto requirement) {
		// Count columns are set to empty strings so that test case rows show no numbers.
		Map<String, String> attributes = new HashMap<>();
		attributes.put("coverageAnalysis", "");
		attributes.put("total", "");
		attributes.put("runAt", "");
		TestRun.TestRunResult testRunResult = CoverageUtils.computeCombinedResult(testRuns, combineWithOr);
		String reachedCoverage = resolveTestRunResultName(testRunResult);
		attributes.put("reachedCoverage", reachedCoverage);
		attributes.put("type", "tracker_item");
		attributes.put(TRACKER_TYPE, TESTCASE);
		// A null combined result maps to "testRunNotRun". Any other result maps to testRun plus
		// the capitalized lowercase enum name.
		String coverageClass = "testRunResultTablet " + (testRunResult == null ? "testRunNotRun" : TEST_RUN + StringUtils.capitalize(testRunResult.name().toLowerCase()));
		attributes.put("coverageClass", coverageClass);

		String id = testCase.getId().toString();
		// The suffix keeps ids unique when the same test case appears under several requirements
		// or test sets.
		id = id + "tc" + (nodePostfixCounter++);
		TrackerItemDto fromCache = EntityCache.getInstance(user).getTrackerItem(testCase);
		// The key and id come from the cached copy of the item, while the summary comes from the
		// passed testCase.
		String nameWithKeyAndId = "[" + KeyAndIdUtils.renderKeyAndId(fromCache) + "] " + getItemSummary(testCase);
		JsTreeNode jsNode = new JsTreeNode(id, nameWithKeyAndId);
		attributes.put("data-id", testCase.getId().toString());
		attributes.put("isBranchItem", "" + testCase.isBranchItem());

		// A badge is added only when the test case holds a versioned reference to the requirement.
		TrackerItemReferenceWrapperDto versionedRequirementReference = CoverageUtils.findVersionedReferenceFromTestCase(user,
				testCase, requirement);
		if (versionedRequirementReference != null) {
			String versionBadge = generateVersionBadge(versionedRequirementReference);

			attributes.put("testCaseVersionBadge", versionBadge);
		}

		jsNode.setAttr(attributes);
		jsNode.setIcon(getRequest().getContextPath() + coloredEntityIconProvider.getIconUrl(testCase)).setIconBgColor(
				coloredEntityIconProvider.getIconBgColor(testCase));

		// Test cases without runs stay leaf nodes.
		if (CollectionUtils.isNotEmpty(testRuns)) {
			List<TreeNode> testRunChildren = new ArrayList<>();

			// For a test set, the children are nested test case nodes, one per test case of the
			// set, each holding only its own runs.
			if (testCase.isA(TrackerTypeDto.TESTSET)) {
				TestSet testSet = new TestSet(testCase, user, applicationContext);

				List<TrackerItemDto> testCasesOfTestSet = testSet.getTestCases();
				// Runs are grouped by the first test case of each run. Each run must therefore
				// have at least one test case, and Guava's index rejects a null key.
				Map<TrackerItemDto, Collection<TestRun>> testRunsByTestCase = Multimaps.index(testRuns, new Function<TestRun, TrackerItemDto>() {
					@Override
					public TrackerItemDto apply(TestRun input) {
						return input.getTestCases().get(0);
					}
				}).asMap();

				for (TrackerItemDto testCaseChild : testCasesOfTestSet) {
					Collection<TestRun> testRunsForTestCase = testRunsByTestCase.get(testCaseChild);
					// A test case with no runs in this set gets an empty list, so it has no
					// children. The requirement is passed as null.
					JsTreeNode nestedTestSetNode = createTestCaseNode(testCaseChild, testRunsForTestCase == null ? Collections.emptyList() : new ArrayList(testRunsForTestCase), null);
					testRunChildren.add(nestedTestSetNode);
				}
			} else {
				for (TestRun testRun : testRuns) {
					// Here the test case is passed along so each run node can get a version badge.
					testRunChildren.add(createTestRunNode(testCase, testRun));
				}
			}

			jsNode.setChildren(testRunChildren);
		}

		jsNode.setLink(testCase.getUrlLink());

		return jsNode;
	}

	@Override
	protected JsTreeNode createRequirementNode(TrackerItemDto requirement, AbstractTestCoverage coverage, TestCoverageItem coverageItem) {
		Map<String, String> attributes = new HashMap<>();
		// The label is the status text without the extra flag that createRootNode passes as true.
		String coverageStatus = getCoverageStatus(coverageItem, requirement.getTracker().getType(), false);
		attributes.put("reachedCoverage", coverageStatus);
		attributes.put("total", coverageItem.getTotal() + "");
		attributes.put("failed", coverageItem.getFailed() + "");
		attributes.put("blocked", coverageItem.getBlocked() + "");
		attributes.put("passed", coverageItem.getPassed() + "");
		attributes.put("partlyPassed", coverageItem.getPartlyPassed() + "");
		attributes.put("type", "tracker_item");
		attributes.put(TRACKER_TYPE, REQUIREMENT);
		attributes.put("coverageClass", getClassForCoverageStatus(coverageItem, requirement.getTracker().getType()));
		attributes.put("runAt", "");
		attributes.put("isBranchItem", "" + requirement.isBranchItem());

		if (showColors) {
			String color = categoryColoringSupport.resolveColor(requirement);
			if (color != null) {
				// The circle links to the category parent when there is one, otherwise to the
				// requirement itself. Its title is the escaped summary.
				TrackerItemDto colorParent = categoryColoringSupport.getCategoryParent(requirement);
				if (colorParent == null) {
					colorParent = requirement;
				}

				attributes.put(
						"color",
						String.format(
								"<a class=\"color-preview-circle\" style=\"background-color:%s;\" href=\"%s%s\" target=\"_blank\" title=\"%s\"></a>",
								color, getRequest().getContextPath(), colorParent.getUrlLink(),
								StringEscapeUtils.escapeHtml4(getItemSummary(colorParent))));
			}
		}

		String nameWithKeyAndId = getNameWithKeyAndId(requirement);
		JsTreeNode jsNode = new JsTreeNode(requirement.getId().toString(), nameWithKeyAndId);
		// Merged into the node's own attribute map, unlike createTestCaseNode, which replaces the
		// map with setAttr.
		jsNode.getAttr().putAll(attributes);
		jsNode.setIcon(getRequest().getContextPath() + coloredEntityIconProvider.getIconUrl(requirement)).setIconBgColor(
				coloredEntityIconProvider.getIconBgColor(requirement));

		if (requirement.isGroupingItem()) {
			jsNode.setGroupingNode(true);
		}

		jsNode.setLink(requirement.getUrlLink());

		return jsNode;
	}

	/**
	 * Both the key and id and the summary come from the cached copy of the item.
	 */
	private String getNameWithKeyAndId(TrackerItemDto item) {
		TrackerItemDto fromCache = EntityCache.getInstance(user).getTrackerItem(item);
		return "[" + KeyAndIdUtils.renderKeyAndId(fromCache) + "] " + getItemSummary(fromCache);
	}

	@Override
	protected JsTreeNode createTestRunNode(TestRun testRun) {
		return createTestRunNode(null, testRun);
	}

	protected JsTreeNode createTestRunNode(TrackerItemDto testCase, TestRun testRun) {
		TrackerItemDto item = testRun.getDelegate();
		// The id is the run item id plus "tr" plus the counter. The label is the run's summary, or
		// a placeholder message when the summary cannot be read.
		JsTreeNode jsNode = new JsTreeNode(item.getId().toString() + "tr" + (nodePostfixCounter++), getItemSummary(item));
		jsNode.setIcon(getRequest().getContextPath() + coloredEntityIconProvider.getIconUrl(item)).setIconBgColor(
				coloredEntityIconProvider.getIconBgColor(item));

		Map<String, String> attributes = jsNode.getAttr();
		attributes.put("data-id", item.getId().toString());
		attributes.put(TRACKER_TYPE, TEST_RUN);
		attributes.put("type", "tracker_item");

		TestRun.TestRunResult testRunResult = testRun.getTestRunResult();
		String reachedCoverage = resolveTestRunResultName(testRunResult);
		attributes.put("reachedCoverage", reachedCoverage);
		attributes.put("type", "tracker_item");
		String coverageClass = "testRunResultTablet "
				+ (testRunResult == null ? "testRunNotRun" : TEST_RUN + StringUtils.capitalize(testRunResult.name().toLowerCase()));
		attributes.put("coverageClass", coverageClass);

		if (CollectionUtils.isNotEmpty(item.getAssignedTo())) {
			// Assignees are listed by id, for example "12, 15", not by name.
			String assignees = StringUtils.join(PersistenceUtils.grabIds(item.getAssignedTo()), ", ");
			attributes.put("assignees", assignees);
		}

		if (item.getClosedAt() != null) {
			// The run date is set only for closed runs and uses the user's date-time format.
			// Otherwise runAt is absent from the map.
			String date = dateFormatter.format(item.getClosedAt());
			attributes.put("runAt", date);
		}

		if (testCase != null) {
			List<TrackerItemDto> referencedTestCases = CoverageUtils.getReferencedTestCaseVersion(user, testCase, testRun, applicationContext);
			if (CollectionUtils.isNotEmpty(referencedTestCases)) {
				// When several referenced versions are returned, only the first is used for the
				// badge.
				TrackerItemDto referencedTestCase = referencedTestCases.get(0);
				String versionBadge = generateVersionBadge(referencedTestCase);

				attributes.put("testCaseVersionBadge", versionBadge);
			}
		}

		jsNode.setLink(item.getUrlLink());

		return jsNode;
	}

	private String generateVersionBadge(TrackerItemDto item) {
		// Example: name A<b with version 3 becomes the title "A&lt;b (v3)" and the badge label v3,
		// with data-version-id 3.
		String escapedTestCaseName = StringEscapeUtils.escapeHtml4(item.getName());
		String versionBadge = String.format(versionBadgeTemplate, getRequest().getContextPath() + item.getUrlLink(), escapedTestCaseName,
				item.getVersion(), escapedTestCaseName, item.getVersion(), item.getVersion());
		return versionBadge;
	}

	@Override
	protected void markNonMatchingNode(JsTreeNode node) {
		if (node != null) {
			node.addClass("non-matching-striked");
		}
	}

	private String resolveTestRunResultName(TestRun.TestRunResult testRunResult) {
		// A null result uses the not-ran-yet message. Otherwise the lowercased enum name is put
		// into the key tracker.coverage.status.<name>.label. Either text is uppercased.
		String reachedCoverage = testRunResult == null ? getMessageResolver().getMessage("testcase.not.ran.yet").toUpperCase() :
				getMessageResolver().getMessage("tracker.coverage.status." + testRunResult.name().toLowerCase() + ".label").toUpperCase();
		return reachedCoverage;
	}

	@Override
	protected List<JsTreeNode> getChildren(JsTreeNode node) {
		if (node == null) {
			return null;
		}

		// Raw cast, because JsTreeNode stores its children as TreeNode.
		return (List<JsTreeNode>) (List) node.getChildren();
	}

	@Override
	protected void setChildren(JsTreeNode node, List<JsTreeNode> children) {
		node.setChildren((List) children);
	}

	public List<? extends TreeNode> build(TrackerItemDto subject, AbstractTestCoverage coverage) {
		return build(subject, null, coverage);
	}

	/**
	 * Builds the subtree of a single item. The outline tracker defaults to the branch's tracker
	 * for branch items and to the item's own tracker otherwise.
	 */
	public List<? extends TreeNode> build(TrackerItemDto subject, TrackerDto outlineTracker, AbstractTestCoverage coverage) {
		List<TreeNode> result = new ArrayList<>();

		if (outlineTracker == null) {
			outlineTracker = subject.isBranchItem() ? EntityCache.getInstance(user).getTracker(subject.getBranch().getId()) : subject.getTracker();
		}

		// The coverage must not be null. An item missing from the outline, or a subtree without
		// children, gives an empty list.
		Directory trackerOutline = coverage.getTrackerOutlines().get(outlineTracker);
		if (trackerOutline != null) {
			Node node = findItemNode(trackerOutline.getRoot(), subject);

			if (node != null) {
				TreeNode treeNode = createTreeNode(coverage, node);

				if (treeNode != null && CollectionUtils.isNotEmpty(treeNode.getChildren())) {
					result.add(treeNode);
				}
			}
		}

		// Filtering uses the subject's own tracker, even when a different outline tracker was
		// chosen.
		removeNotMatchingRequirements(subject.getTracker(), (List) result, coverage);
		for (TreeNode node : result) {
			setChildrenAjaxLoaded(node.getChildren());
		}

		return result;
	}

	/**
	 * Depth-first pre-order search that returns the first node whose id equals the subject's id,
	 * or null if none matches. Node ids must not be null.
	 */
	private Node findItemNode(Node node, TrackerItemDto subject) {
		if (node.getId().equals(subject.getId())) {
			return node;
		}

		if (CollectionUtils.isNotEmpty(node.getChildren())) {
			for (Node child : node.getChildren()) {
				Node result = findItemNode(child, subject);

				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	@Override
	public List<JsTreeNode> build(TrackerDto tracker, AbstractTestCoverage coverage) {
		List<JsTreeNode> result = super.build(tracker, coverage);

		if (!result.isEmpty()) {
			setChildrenAjaxLoaded(result.get(0).getChildren());
		}

		return result;
	}

	/**
	 * Flags only requirement children that already have children of their own. Test case children
	 * are left alone, and the list must not be null.
	 */
	private void setChildrenAjaxLoaded(List<TreeNode> children) {
		if (ajaxLoaded) {
			for (TreeNode child : children) {
				JsTreeNode jsTreeNode = (JsTreeNode) child;
				if (REQUIREMENT.equals(jsTreeNode.getAttr().get(TRACKER_TYPE)) && CollectionUtils.isNotEmpty(child.getChildren())) {
					jsTreeNode.setAjaxLoaded();
				}
			}
		}
	}

	/**
	 * Returns "--" for a null item and a not-readable message when the user may not read the
	 * summary field. Otherwise it returns the ReqIF summary, or a no-summary message when that is
	 * null.
	 */
	public String getItemSummary(TrackerItemDto item) {
		if (item == null) {
			return "--";
		}
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		// 3 is the id of the summary field
		if (!resolver.isFieldReadable(item, 3)) {
			return getMessageResolver().getMessage("tracker.view.layout.document.summary.not.readable");
		}

		if (item.getReqIfSummary() != null) {
			return item.getReqIfSummary();
		} else {
			return getMessageResolver().getMessage("tracker.view.layout.document.no.summary");
		}
	}

	public boolean isAjaxLoaded() {
		return ajaxLoaded;
	}

	/**
	 * Set AjaxLoaded for child nodes.
	 *
	 * @param ajaxLoaded
	 */
	public void setAjaxLoaded(boolean ajaxLoaded) {
		this.ajaxLoaded = ajaxLoaded;
	}

	public boolean isFlat() {
		return flat;
	}

	/**
	 * Must be set before building, because createRootNode reads it.
	 */
	public void setFlat(boolean flat) {
		this.flat = flat;
	}

}
