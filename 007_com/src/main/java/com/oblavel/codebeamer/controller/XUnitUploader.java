/*
 * Turns a flat list of xUnit test results into tracker items. It builds an in-memory tree of
 * package segments, class names and test methods, reusing existing items found by name. It then
 * persists the missing folders and test cases and creates one test set run plus one test run per
 * result, each linked to its test case. processElements fixes the order: the tree is built first,
 * and folders are created before test cases and runs because both resolve their parent through
 * Node.id. Test cases must exist before getTestRuns looks up their ids by name. Each Node's
 * childrenCache, a map from child name to stored item id loaded from the DAO, is how the tree
 * avoids duplicating items already in the tracker.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunResult;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TestResultContextDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.arquillian.smart.testing.spi.TestResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * This class do the uploading, persisting and creating everything all in one.
 */
@Component
public class XUnitUploader {

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private TrackerItemDao trackerItemDao;

    /**
     * This class represents a test case with packagee.
     */
    private static class TestCaseResult {
        /**
         * Method name of a test case to create, and the folder node it goes under; the folder's id
         * is only known after createFolderNodes.
         */
        private String name;
        private Node parent;
    }

    /**
     * This class represents one node of the test case tree; a leaf node holds a test case with all the results needed for its test runs.
     */
    private static class Node {
        /**
         * Id of the matching tracker item; null until the folder is found or created.
         */
        private Integer id;
        private String name;
        private Node parent;
        /**
         * In-memory children keyed by name: package segment, class name or test method.
         */
        private Map<String, Node> children = new HashMap<>();
        /**
         * Names and ids of the children already stored under this item, so lookups reuse existing
         * items instead of making new ones.
         */
        private Map<String, Integer> childrenCache = new HashMap<>();
        private boolean leaf = false;
        /**
         * For a leaf, one result per occurrence of the method in the input; null for folders.
         */
        private List<TestRunResult> result = null;
        /**
         * Depth used to batch folder creation; the root is 0.
         */
        private int level;
    }

    /**
     * This method take care to process all results provided by the junit plugin and creates the needed tree structure,
     * test cases and test runs and setting up the corresponding links.
     *
     * @param testResults The flat test result list.
     * @param iteration The iterator used in test run names.
     */
    public void processElements(List<TestResult> testResults, int iteration, HttpServletRequest request, TestResultContextDto context) {
        ApplicationContext applicationContext = ControllerUtils.getApplicationContext(request.getServletContext());
        UserDto user = ControllerUtils.getCurrentUser(request);

        TrackerDto testRunTracker = trackerManager.findById(user, context.getTestRunTrackerId());
        TrackerDto tmpTracker = null;
        // The test case tracker comes from the context, but a given root test case overrides it
        // with that item's own tracker.
        if (context.getTestCaseTrackerId() != null) {
            tmpTracker = trackerManager.findById(user, context.getTestCaseTrackerId());
        }
        Integer testCaseId = null;
        testCaseId = context.getTestCaseId();
        TrackerItemDto rootTestCase = null;
        if (testCaseId != null) {
            rootTestCase = trackerItemManager.findById(user, testCaseId);
            tmpTracker = rootTestCase.getTracker();
        }
        TrackerDto tracker = tmpTracker;
        TrackerItemDto release = null;
        if (context.getReleaseId() != null) {
            release = trackerItemManager.findById(user, context.getReleaseId());
        }
        // The build falls back to the build identifier when no build is set.
        String build = StringUtils.isNotEmpty(context.getBuild()) ? context.getBuild() : context.getBuildIdentifier();
        TrackerItemDto testConfiguration = trackerItemManager.findById(user, context.getTestConfigurationId());
        List<TestCaseResult> testCases = new ArrayList<>();

        String defaultPackagePrefix = context.getDefaultPackagePrefix();

        // The calls below depend on each other's side effects on the tree and must keep this
        // order.
        Node rootNode = createRootNode(tracker, rootTestCase);
        TestRunResult testSetResult = createTree(testResults, tracker, testCases, rootNode, defaultPackagePrefix);
        createFolderNodes(rootNode, tracker, user);
        createTestCases(user, tracker, testCases);
        TestRun testSetRun = createTestSetRunItem(context, applicationContext, user, testRunTracker, iteration, build, release, testConfiguration);
        List<TrackerItemDto> testCaseItems = createTestCaseRunItems(applicationContext, user, tracker, testRunTracker, rootNode, testSetRun, build, release, testConfiguration);
        updateTestSetRunResult(testSetResult, testSetRun, testCaseItems);
    }

    /**
     * This method walks through the tree structure and returns all nodes with their levels in place packed in a map.
     *
     * @param node The tree starting point.
     * @return A map containing all the tree nodes grouped by their level.
     */
    private Map<Integer, List<Node>> getNodesByLevel(Node node) {
        Map<Integer, List<Node>> nodesByLevel = new HashMap<>();

        // Only folders still to be created are collected: no id yet, a name, and not a leaf. A
        // root without a root test case has neither id nor name and is left out.
        if (node.id == null && StringUtils.isNotEmpty(node.name) && node.leaf == false) {
            if (!nodesByLevel.containsKey(node.level)) {
                nodesByLevel.put(node.level, new ArrayList<>());
            }
            nodesByLevel.get(node.level).add(node);
        }
        // Each child's map is merged level by level into this one, so the result covers the whole
        // subtree.
        for (Node child : node.children.values()) {
            Map<Integer, List<Node>> nodes = getNodesByLevel(child);
            for (Integer level : nodes.keySet()) {
                if (!nodesByLevel.containsKey(level)) {
                    nodesByLevel.put(level, new ArrayList<>());
                }
                nodesByLevel.get(level).addAll(nodes.get(level));
            }
        }
        return nodesByLevel;
    }

    /**
     * This method stores all the test case groups (sub folders and packages) to the database.
     *
     * @param rootNode        The root node to start with.
     * @param tracker         The tracker the items will be stored in.
     * @param user            The loged user.
     */
    private void createFolderNodes(Node rootNode, TrackerDto tracker, UserDto user) {

        Map<Integer, List<Node>> nodesByLevel = getNodesByLevel(rootNode);
        List<Integer> levels = new ArrayList<>(nodesByLevel.keySet());
        // Ascending levels mean a parent is persisted before its children, so node.parent.id is
        // set by the time a child item is built.
        Collections.sort(levels);

        // Walking trough all levels and group all nodes on the same left by there level order.
        // So in the same level do not change any node to child or parent
        // so it can be easily persisted in one batch.
        for (Integer level : levels) {
            List<TrackerItemDto> items = new ArrayList<TrackerItemDto>();
            for (Node node : nodesByLevel.get(level)) {
                TrackerItemDto item = new TrackerItemDto();
                item.setName(node.name);
                item.setTracker(tracker);
                // parent.id is either an existing item's id or one filled in at an earlier level;
                // at a root without a root test case it is null.
                item.setParent(trackerItemManager.findById(user, node.parent.id));
                item.setSubmitter(user);
                items.add(item);
                trackerItemManager.setTypeToFolder(user, item);
            }
            trackerItemDao.create(items);

            // The new ids are stored in the original node structure.
            for (int i = 0; i < items.size(); i++) {
                // Ids are copied back by position. This relies on items being built in the same
                // order as the level's node list and on create filling in each item's id.
                nodesByLevel.get(level).get(i).id = items.get(i).getId();
            }
        }
    }

    /**
     * Returns a map with all the generated test run items.
     *
     * @param node            The node from where the search will start.
     * @param user            The loged user.
     * @param context         The context needed for the creation of the test runs.
     * @param testSetRunItem  The test set run item needed for setting the set run parent.
     * @return A map containing the newly generated test run tracker items.
     */
    private Map<Integer, List<TrackerItemDto>> getTestRuns(Node node, UserDto user, ApplicationContext context, TestRun testSetRunItem, TrackerDto testRunTracker, TrackerDto testCaseTracker,
            String build, TrackerItemDto release, TrackerItemDto testConfiguration) {
        Map<Integer, List<TrackerItemDto>> testRuns = new HashMap<Integer, List<TrackerItemDto>>();

        // Leaves become test run items; folders only recurse.
        if (node.leaf) {
            // A test case made in createTestCases is not in the cache loaded while building the
            // tree, so the parent's cache is reloaded from the DAO when the name is missing.
            if (!node.parent.childrenCache.containsKey(node.name)) {
                node.parent.childrenCache = trackerItemDao.findTrackerItemChildrenById(testCaseTracker.getId(), node.parent.id);
            }
            Integer id = node.parent.childrenCache.get(node.name);
            // One test run per recorded result, so a method seen twice gives two runs under the
            // same test case id.
            for (TestRunResult testRunResult : node.result) {
                TrackerItemDto item = new TrackerItemDto();
                item.setName(node.name);
                item.setTracker(testRunTracker);
                item.setSubmitter(user);
                item.setAssignedTo(Collections.singletonList(user));
                item.setDescription("");
                TestRun testRun = new TestRun(item, user, context);
                testRun.setTestSetRun(testSetRunItem);
                testRun.setTestRunResult(testRunResult);
                testRun.setTestRunStatus(TestRun.TestRunStatus.COMPLETED);
                // A build the TestRun cannot parse does not stop creation of the run.
                try {
                    testRun.setBuild(build);
                } catch (ParseException e) {
                }
                testRun.setRelease(release);
                testRun.setTestConfiguration(testConfiguration);
                // Runs are grouped by test case id so each group can later be linked to its test
                // case item.
                if (!testRuns.containsKey(id)) {
                    testRuns.put(id, new ArrayList<TrackerItemDto>());
                }
                testRuns.get(id).add(testRun.getDelegate());
            }
        } else {
            for (Node child : node.children.values()) {
                // Child maps are merged with putAll, keyed by test case id.
                testRuns.putAll(getTestRuns(child, user, context, testSetRunItem, testRunTracker, testCaseTracker, build, release, testConfiguration));
            }
        }

        return testRuns;
    }

    private void updateTestSetRunResult(TestRunResult testSetResult, TestRun testSetRun, List<TrackerItemDto> testCaseItems) {
        // Stores the overall pass or fail result and the test cases run, and marks the set run
        // completed.
        testSetRun.setTestRunResult(testSetResult);
        testSetRun.setTestRunStatus(TestRun.TestRunStatus.COMPLETED);
        testSetRun.setTestCases(testCaseItems);
        trackerItemDao.update(testSetRun.getDelegate());
    }

    private List<TrackerItemDto> createTestCaseRunItems(ApplicationContext applicationContext, UserDto user, TrackerDto tracker, TrackerDto testRunTracker, Node rootNode, TestRun testSetRun,
            String build, TrackerItemDto release, TrackerItemDto testConfiguration) {
        Map<Integer, List<TrackerItemDto>> testRuns = getTestRuns(rootNode, user, applicationContext, testSetRun, testRunTracker, tracker, build, release, testConfiguration);
        // Loads all test case items at once by the ids collected from the runs.
        List<TrackerItemDto> testCasesItems = trackerItemManager.findById(user, testRuns.keySet());
        List<TrackerItemDto> testRunsList = new ArrayList<TrackerItemDto>();
        for (TrackerItemDto testCaseItem : testCasesItems) {
            for (TrackerItemDto testRunItem : testRuns.get(testCaseItem.getId())) {
                TestRun testRun = TestRun.cast(testRunItem, user, applicationContext);
                // Each run is linked to exactly one test case before the batch create below.
                testRun.setTestCases(Collections.singletonList(testCaseItem));
                testRunsList.add(testRunItem);
            }
        }
        trackerItemDao.create(testRunsList);
        // The returned list holds the test cases, not the runs; it becomes the set run's test case
        // list.
        return testCasesItems;
    }

    private TestRun createTestSetRunItem(TestResultContextDto context, ApplicationContext applicationContext, UserDto user, TrackerDto testRunTracker, int iteration, String build,
            TrackerItemDto release, TrackerItemDto testConfiguration) {
        TrackerItemDto testSetRunItem = new TrackerItemDto();
        // The name is the build identifier followed by the iteration in brackets, so "nightly" and
        // 3 give "nightly [3]".
        testSetRunItem.setName(String.format("%s [%s]", context.getBuildIdentifier(), String.valueOf(iteration)));
        testSetRunItem.setTracker(testRunTracker);
        testSetRunItem.setSubmitter(user);
        testSetRunItem.setAssignedTo(Collections.singletonList(user));
        TestRun testSetRun = new TestRun(testSetRunItem, user, applicationContext);
        try {
            testSetRun.setBuild(build);
        } catch (ParseException e) {
        }
        testSetRun.setRelease(release);
        testSetRun.setTestConfiguration(testConfiguration);
        // Persisted right away, before any test run, because every run points to it as its test
        // set run.
        trackerItemDao.create(testSetRun.getDelegate());
        return testSetRun;
    }

    private void createTestCases(UserDto user, TrackerDto tracker, List<TestCaseResult> testCases) {
        List<TrackerStatusOptionDto> statuses = trackerManager.getStatusChoiceList(tracker.getId());
        TrackerStatusOptionDto resolvedStatus = null;
        if (CollectionUtils.isNotEmpty(statuses)) {
            // Picks the first status whose flags have the Resolved bit; new test cases get it, and
            // without one their status is left unset.
            for (TrackerStatusOptionDto status : statuses) {
                if ((status.getFlags() & TrackerItemDto.Flag.Resolved.bit()) == TrackerItemDto.Flag.Resolved.bit()) {
                    resolvedStatus = status;
                    break;
                }
            }
        }
        List<TrackerItemDto> newTestCases = new ArrayList<TrackerItemDto>();
        for (TestCaseResult testCaseResult : testCases) {
            TrackerItemDto item = new TrackerItemDto();
            item.setName(testCaseResult.name);
            // The parent folder must already have an id here, which createFolderNodes provides.
            item.setParent(trackerItemManager.findById(user, testCaseResult.parent.id));
            item.setTracker(tracker);
            item.setSubmitter(user);
            if (resolvedStatus != null) {
                item.setStatus(resolvedStatus);
            }
            newTestCases.add(item);
        }
        // Created in one batch; getTestRuns later finds their ids by name through the parent's
        // childrenCache.
        trackerItemDao.create(newTestCases);

    }

    private Node createRootNode(TrackerDto tracker, TrackerItemDto rootTestCase) {
        Node rootNode = new Node();
        rootNode.children = new HashMap<>();
        rootNode.childrenCache = new HashMap<>();
        rootNode.level = 0;
        // With a root test case, the tree hangs under it and its stored children seed the cache.
        // Without one, the root has no id or name, and first-level names are searched among the
        // tracker's root items instead.
        if (rootTestCase != null) {
            rootNode.id = rootTestCase.getId();
            rootNode.childrenCache = trackerItemDao.findTrackerItemChildrenById(tracker.getId(), rootTestCase.getId());
            rootNode.name = rootTestCase.getName();
        }
        return rootNode;
    }

    private TestRunResult createTree(List<TestResult> testResults, TrackerDto tracker, List<TestCaseResult> testCases, Node rootNode, String defaultPackagePrefix) {
        // level only changes when the prefix node is made, from 0 to 1, and path nodes get level +
        // i + 1. Without a prefix, "com.acme.FooTest" gives com 1, acme 2, FooTest 3; with prefix
        // "com.acme", "com.acme.util.FooTest" gives prefix 0, util 2, FooTest 3. Gaps are harmless
        // since only the order of levels is used.
        int level = 0;
        Node prefixNode;
        // Starts as passed and turns failed on the first result that did not pass; an empty input
        // leaves it passed.
        TestRunResult testSetResult = TestRunResult.PASSED;
        for (TestResult result : testResults) {
            prefixNode = null;
            Node parentNode = rootNode;
            // The class name split on dots is the folder path, so "com.acme.FooTest" becomes com,
            // acme, FooTest.
            String[] path = result.getClassName().split(Pattern.quote("."));
            if (StringUtils.isNotEmpty(defaultPackagePrefix)) {
                // With a prefix set, results outside it are skipped. The prefix is matched on whole
                // package segments and then cut with its following dot.
                if (!result.getClassName().equals(defaultPackagePrefix) && !result.getClassName().startsWith(defaultPackagePrefix + ".")) {
                    continue;
                }
                // A class name equal to the prefix leaves an empty path, so its methods sit
                // straight under the prefix node; "com.acme.util.FooTest" with prefix "com.acme"
                // becomes util, FooTest.
                if (defaultPackagePrefix.length() + 1 >= result.getClassName().length()) {
                    path = new String[] {};
                } else {
                    path = result.getClassName().substring(defaultPackagePrefix.length() + 1).split(Pattern.quote("."));
                }
                // The prefix node is made once and shared by all later results.
                if (!rootNode.children.containsKey(defaultPackagePrefix)) {
                    prefixNode = new Node();
                    Integer id = null;
                    // Without a root test case, the prefix is searched among the tracker's root
                    // items; otherwise only among the root test case's stored children.
                    if (StringUtils.isEmpty(rootNode.name)) {
                        id = trackerItemDao.findFirstRootTrackerItemByExactName(tracker.getId(), defaultPackagePrefix);
                    } else {
                        if (rootNode.childrenCache != null && (rootNode.childrenCache.containsKey(defaultPackagePrefix))) {
                            id = rootNode.childrenCache.get(defaultPackagePrefix);
                        }
                    }
                    prefixNode.id = id;
                    prefixNode.name = defaultPackagePrefix;
                    prefixNode.children = new HashMap<>();
                    Map<String, Integer> childrenCache = new HashMap<>();
                    // Only an existing item can have stored children; a new node starts with an
                    // empty cache.
                    if (id != null) {
                        childrenCache = trackerItemDao.findTrackerItemChildrenById(tracker.getId(), id);
                    }
                    prefixNode.childrenCache = childrenCache;
                    prefixNode.parent = rootNode;
                    prefixNode.level = level++;
                    rootNode.children.put(defaultPackagePrefix, prefixNode);
                }
                prefixNode = rootNode.children.get(defaultPackagePrefix);
                parentNode = prefixNode;
            }
            int i = 0;
            while (i < path.length) {
                if (!parentNode.children.containsKey(path[i])) {
                    Node node = new Node();
                    Integer id = null;
                    // A first segment is searched by name at tracker root level only when neither
                    // a root test case nor a prefix sits above it; every other segment is matched
                    // against its parent's cache.
                    if (i == 0 && StringUtils.isEmpty(rootNode.name) && StringUtils.isEmpty(defaultPackagePrefix)) {
                        id = trackerItemDao.findFirstRootTrackerItemByExactName(tracker.getId(), path[i]);
                    } else {
                        if (parentNode.childrenCache != null && (parentNode.childrenCache.containsKey(path[i]))) {
                            id = parentNode.childrenCache.get(path[i]);
                        }
                    }
                    node.id = id;
                    node.name = path[i];
                    node.children = new HashMap<>();
                    Map<String, Integer> childrenCache = new HashMap<>();
                    if (id != null) {
                        childrenCache = trackerItemDao.findTrackerItemChildrenById(tracker.getId(), id);
                    }
                    node.childrenCache = childrenCache;
                    node.parent = parentNode;
                    node.level = level + i + 1;
                    parentNode.children.put(path[i], node);
                }
                // Whether new or existing, the child becomes the parent for the next segment.
                parentNode = parentNode.children.get(path[i]);
                i++;
            }

            // Queues a new test case only when the method is not already an existing child; the
            // same method seen again in the run is not queued again.
            if (!parentNode.children.containsKey(result.getTestMethod())
                    && (parentNode.childrenCache == null || !parentNode.childrenCache.containsKey(result.getTestMethod()))) {
                TestCaseResult testCaseResult = new TestCaseResult();
                testCaseResult.name = result.getTestMethod();
                testCaseResult.parent = parentNode;
                testCases.add(testCaseResult);
            }

            // The leaf is created once per method per class; repeated occurrences add to its
            // result list.
            if (!parentNode.children.containsKey(result.getTestMethod())) {
                Node leafNode = new Node();
                leafNode.name = result.getTestMethod();
                leafNode.parent = parentNode;
                leafNode.children = new HashMap<>();
                leafNode.childrenCache = new HashMap<>();
                leafNode.leaf = true;
                leafNode.result = new ArrayList<>();
                parentNode.children.put(result.getTestMethod(), leafNode);
            }

            Node leafNode = parentNode.children.get(result.getTestMethod());
            // Any result other than PASSED counts as FAILED.
            TestRunResult testRunResult = result.getResult() == TestResult.Result.PASSED ? TestRunResult.PASSED : TestRunResult.FAILED;
            leafNode.result.add(testRunResult);
            if (testRunResult != TestRunResult.PASSED) {
                testSetResult = TestRunResult.FAILED;
            }
        }
        return testSetResult;
    }
}
