/*
 * Spring MVC controller for the Test-Set editor page at ACTION_URL. A GET resolves the tracker and
 * Test-Set from the bound ids, loads the set's stored test cases and renders the edit JSP. A POST
 * rebuilds the same model from the posted test-case ids in their posted order, saves the parameter
 * storage configuration, and hands off to the inherited postRequest flow, whose validate,
 * createIssue and updateIssue hooks are overridden here. The command's transient testSetTracker
 * and testSet fields hold the resolved entities and are reset and refilled on every populateModel
 * call. A separate ajax endpoint renders the test-case list for selected issues or whole trackers.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.AbstractTestSet;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.manager.testmanagement.TestSetExpander;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.bugs.controller.BaseAddUpdateTaskController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.HtmlUtils;

/**
 * The controller for editing Test Sets.
 */
@Controller
public class TestSetEditorController extends BaseAddUpdateTaskController<TestSetEditorCommand> {

    private static final Logger logger = Logger.getLogger(TestSetEditorController.class);

    /**
     * One URL serves the GET and POST mappings, the model's "action" value and
     * FORWARD_URLS.submitNewUrl, so changing it moves all of them together.
     */
    private static final String ACTION_URL = "/testset/edit.spr";

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    protected TrackerItemManager trackerItemManager;

    @Autowired
    protected ApplicationContext applicationContext;

    @Autowired
    protected DefaultIssueTreeSelectionStrategy treeSelectionStrategy;

    /**
     * The GET path passes true, so the list shows the test cases already stored on the Test-Set
     * rather than any posted ids.
     */
    @RequestMapping(value=ACTION_URL, method = RequestMethod.GET)
    public String editTestSet(
        @ModelAttribute("addUpdateTaskForm") TestSetEditorCommand command,
        BindingResult bindingResult,
        Model model,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws AccessRightsException {
        // The guard skips building the message, including the command's reflective toString, when
        // debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Starting editing Test-Set: " + command);
        }

        return showEditView(request, response, command, true, model);
    }

    private String showEditView(
        HttpServletRequest request, HttpServletResponse response,
        @ModelAttribute TestSetEditorCommand command, boolean loadOriginalTestCases,
        Model model
    ) throws AccessRightsException {
        // populateModel runs first and throws AccessRightsException when no tracker resolves, so
        // in that case no view is prepared.
        model.addAllAttributes(populateModel(request, command, loadOriginalTestCases));
        return super.populateRequest(command, request, FORWARD_URLS);
    }

    /**
     * Example: with tracker_id null and task_id 42, the tracker comes from item 42's own tracker.
     * If neither lookup yields a tracker, an exception stops the request.
     */
    private void resolveTracker(UserDto user, TestSetEditorCommand command)
    throws AccessRightsException {

        // 1) Reset the tracker and the Test-Set, they are resolved again below.
        command.testSetTracker = null;
        // Clearing both fields first means a failed lookup leaves null behind instead of a value
        // from an earlier resolution.
        command.testSet = null;

        // 2) Resolve them from the ids, the tracker falls back to the Test-Set's tracker.

        if (command.getTracker_id() != null) {
            command.testSetTracker = trackerManager.findById(user, command.getTracker_id());
        }

        if (command.getTask_id() != null) {
            // getTaskId converts the string task id bound on the command into an Integer for the
            // lookup.
            command.testSet = trackerItemManager.findById(user, command.getTaskId());
        }

        if (command.testSetTracker == null && command.testSet != null) {
            command.testSetTracker = command.testSet.getTracker();
        }

        if (command.testSetTracker == null) {
            // The message reports tracker_id even when resolution was attempted through the
            // Test-Set, so it may show null.
            throw new AccessRightsException("Test-Set tracker is not accessible or not found, id:" + command.getTracker_id());
        }
    }

    private Map<String, ?> populateModel(HttpServletRequest request, TestSetEditorCommand command,
                                         boolean loadOriginalTestCases) throws AccessRightsException {
        UserDto user = ControllerUtils.getCurrentUser(request);

        Map<String, Object> model = new HashMap<String, Object>();

        // Resolve the current tracker and the selected Test-Set.
        resolveTracker(user, command);

        model.put("testSetTracker", command.testSetTracker);

        TrackerDto testPlanTracker = trackerManager.findDefaultTestPlanTrackerForTestSetTracker(user, command.testSetTracker);
        model.put("testPlanTracker", testPlanTracker);

        List<TrackerItemDto> testCases;
        // The POST path uses the posted id order, so a form shown again after validation errors
        // keeps the user's edited list and order.
        if (loadOriginalTestCases) {
            testCases = findTestCasesForTestSet(user, command.getTrackerItem());
        } else {
            testCases = findTestCasesInExplicitIdOrder(user, command.getTestCaseIdsInOrder());
        }
        model.put("testCases", testCases);

        // This TestSet wrapper serves only for reading the allow-duplicates flags for the page.
        TestSet testSet = createTestSet(user, command.getTrackerItem());
        model.put("allowDuplicates", testSet.isAllowDuplicates());
        model.put("allowDuplicatesField", testSet.getAllowDuplicatesField());
        model.put("allowDuplicatesDefault", AbstractTestSet.getAllowDuplicatesDefault());

        model.put("action", ACTION_URL);
        return model;
    }

    @RequestMapping(value=ACTION_URL, method = RequestMethod.POST)
    public String saveTestSet(
        @ModelAttribute("addUpdateTaskForm") @Valid TestSetEditorCommand command,
        BindingResult bindingResult,
        Model model,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws AccessRightsException {
        // false selects the posted test-case ids, matching what the user submitted.
        model.addAllAttributes(populateModel(request, command, false));
        // Runs before postRequest and regardless of its outcome, so the configuration is saved
        // even when validation later fails.
        command.getParameterStorageConfiguration().save(request, command.getTrackerItem());
        String view = postRequest(command, bindingResult, request, response, model, FORWARD_URLS, true).getLeft();
        // Clears the model only when there are no binding errors and the view is a redirect; error
        // and forward views still need the attributes.
        if (!bindingResult.hasErrors() && view.startsWith("redirect:")) {
            // the model attributes are not needed for the redirect
            model.asMap().clear();
        }
        return view;
    }

    @Override
    protected String validate(TestSetEditorCommand command, BindingResult bindingResult, HttpServletRequest request, HttpServletResponse response, Model model, ForwardUrls urls) {

        // The superclass validation runs first and decides the view. The loop check only adds
        // errors to bindingResult and does not change the returned string.
        String redirectOrForward = super.validate(command, bindingResult, request, response, model, urls);
        validateLoop(command, bindingResult, request);
        return redirectOrForward;
    }

    /**
     * Builds the Test-Set with the posted test cases and expands it. Each cycle found becomes one
     * ERROR global message whose item names are joined by " -> ", for example "A -> B -> A".
     */
    private void validateLoop(TestSetEditorCommand command, BindingResult bindingResult, HttpServletRequest request) {
        TestSet testSet = prepareTestSet(request, command).getLeft();
        UserDto user = ControllerUtils.getCurrentUser(request);

        TestSetExpander testSetExpander = new TestSetExpander(user, applicationContext);
        testSetExpander.expandTestSets(Arrays.asList(testSet.getIssue()), false);

        Set<Integer> testSetsInCycle = new HashSet<Integer>();
        if (!testSetExpander.getTestSetCyclesFound().isEmpty()) {
            // The null code marks the binding result as failed without a field message of its own;
            // the readable text goes through GlobalMessages below.
            bindingResult.reject(null);
            final GlobalMessages gm = GlobalMessages.getInstance(request);
            for (List<TrackerItemDto> cycle : testSetExpander.getTestSetCyclesFound()) {
                StringBuilder loop = new StringBuilder(200);
                for (TrackerItemDto item : cycle) {
                    if (loop.length() > 0) {
                        loop.append(" -> ");
                    }

                    // Names are escaped because they are placed inside HTML markup in the message.
                    String name = HtmlUtils.htmlEscape(item.getName());
                    // An item without an id has no URL to link, so it is shown in bold only and
                    // left out of testSetsInCycle.
                    if (item.getId() == null) {
                        loop.append("<b>" + name + "</b>");
                    } else {
                        testSetsInCycle.add(item.getId());
                        loop.append(String.format("<b><a href='%s' target='_blank'>%s</a></b>",
                                                  request.getContextPath() + item.getUrlLink(),
                                                  name));
                    }
                }
                gm.addMessage(InfoMessages.Level.ERROR, "testset.editor.loop.detected", false, loop.toString());
            }
        }
        // Always replaced, with an empty set when no cycle is found, so ids from an earlier
        // validation do not carry over.
        command.setTestSetsInCycleIds(testSetsInCycle);
    }

    @Override
    protected TrackerItemDto submitTask(HttpServletRequest request, TestSetEditorCommand command) throws Exception {

        return super.submitTask(request, command);
    }

    /**
     * validateLoop uses only the left element. The right one is the same list already set on the
     * TestSet.
     */
    private Pair<TestSet, List<TrackerItemDto>> prepareTestSet(HttpServletRequest request, TestSetEditorCommand command) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        TestSet testSet = createTestSet(user, command.getTrackerItem());
        List<TrackerItemDto> testCases = findTestCasesInExplicitIdOrder(user, command.getTestCaseIdsInOrder());

        // We set the selected Test Cases => from the received list
        testSet.setTestCases(testCases);
        return Pair.of(testSet, testCases);
    }


    @Override
    protected void createIssue(UserDto user, TrackerItemDto trackerItem, ActionData actionData, TestSetEditorCommand form)
            throws AccessRightsException, ChangeVetoedException, TimeoutException {
        // Reference validation is switched off for both creating and updating, before the
        // superclass does the work.
        setSkipReferenceValidation(actionData);

        super.createIssue(user, trackerItem, actionData, form);
    }

    @Override
    protected TrackerItemDto updateIssue(UserDto user, TrackerItemDto trackerItem, ActionData actionData, TestSetEditorCommand form)
            throws AccessRightsException, ChangeVetoedException, TimeoutException {
        setSkipReferenceValidation(actionData);

        return super.updateIssue(user, trackerItem, actionData, form);
    }

    /**
     * Builds a new wrapper on every call; one GET populateModel creates two, one here and one
     * through findTestCasesForTestSet.
     */
    private TestSet createTestSet(UserDto user, TrackerItemDto testSetIssue) {
        return new TestSet(testSetIssue, user, applicationContext);
    }

    private List<TrackerItemDto> findTestCasesForTestSet(UserDto user, TrackerItemDto testSetIssue) {
        TestSet testSet = createTestSet(user, testSetIssue);
        return testSet.getTestCasesOrSets();

    }

    private List<TrackerItemDto> findTestCasesInExplicitIdOrder(UserDto user, Integer[] testCaseIds) {
        // Null or empty input returns an immutable empty list without any lookup.
        if (testCaseIds == null || testCaseIds.length == 0) {
            return Collections.emptyList();
        }
        List<Integer> idlist = Arrays.asList(testCaseIds);
        List<TrackerItemDto> testCases = trackerItemManager.findById(user, idlist);
        return orderTestCasesByExplicitIdOrder(idlist, testCases);
    }

    /**
     * Sort the test cases list into the same order as the given IDs.
     */
    List<TrackerItemDto> orderTestCasesByExplicitIdOrder(List<Integer> testCaseIds, List<TrackerItemDto> testCases) {
        // Example: ids [5,3,9] with found items 3,5,7 yields 5 and 3, logs 9 as dropped, then
        // appends 7. A repeated id such as [5,5] adds item 5 twice, because entries are not
        // removed from the lookup during the loop.
        Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(testCases, true);
        List<TrackerItemDto> ordered = new ArrayList<TrackerItemDto>(testCaseIds.size());
        for (Integer id : testCaseIds) {
            TrackerItemDto testCase = lookup.get(id);
            if (testCase != null) {
                ordered.add(testCase);
            } else {
                logger.info("Can not find TestCase with id " + id + " dropping it");
            }
        }

        // Keep only the items which were not in the given order
        lookup.keySet().removeAll(testCaseIds);

        // Add the remaining at the end
        ordered.addAll(lookup.values());

        return ordered;
    }

    /**
     * Collects the selected issues and their children first, then every issue of each selected
     * tracker. Duplicates are removed before expansion and again after it when duplicates are not
     * allowed, because expanding Test-Sets can bring back issues already in the list.
     */
    @RequestMapping("/ajax/testset/testCasesListForTestSet")
    public String renderTestCaseList(HttpServletRequest request, @RequestParam(value="testCaseOrTestSetIds[]", required=false)  Integer[] testCaseOrTestSetIds, @RequestParam(value="trackerIds[]", required=false)  Integer[] trackerIds,
                                     boolean allowDuplicates, boolean expandTestSets) throws AccessRightsException, JsonGenerationException, JsonMappingException, IOException {
        UserDto user = ControllerUtils.getCurrentUser(request);

        List<TrackerItemDto> testCasesOrTestSets = new ArrayList<TrackerItemDto>();

        //the selected issues with their children
        if (testCaseOrTestSetIds != null) {
            boolean recursively = true;
            testCasesOrTestSets.addAll(treeSelectionStrategy.collectSelectedIssuesInTree(user, testCaseOrTestSetIds, recursively));
        }

        //whole trackers can be selected as well
        if (trackerIds != null) {
            for (Integer trackerId : trackerIds) {
                TrackerDto tracker = trackerManager.findById(user, trackerId);
                testCasesOrTestSets.addAll(treeSelectionStrategy.collectIssuesOfATracker(user, tracker, true));
            }
        }

        if (!allowDuplicates) {
            // The return value is ignored, so the list is changed in place.
            TestSet.removeDuplicateIssues(testCasesOrTestSets);
        }

        if (expandTestSets) {
        //expand TestSets, if any
            TestSetExpander expander = new TestSetExpander(user, applicationContext);
            // Expansion returns a new list, which replaces the collected one.
            testCasesOrTestSets = expander.expandTestSets(testCasesOrTestSets, true);

            if (!allowDuplicates)
                TestSet.removeDuplicateIssues(testCasesOrTestSets);
        }

        // The result goes into a request attribute, not the Spring model, and the JSP reads it
        // from there.
        request.setAttribute("testCases", testCasesOrTestSets);

        return "/testmanagement/testSetsTestCases.jsp";
    }

    /**
     * The double-brace initializer is an anonymous ForwardUrls subclass. Its fields are set when
     * the class initializes, and ACTION_URL is a constant, so it is available here.
     */
    private static final ForwardUrls FORWARD_URLS = new ForwardUrls() {{
        submitNewUrl = ACTION_URL;
        editJSPPage = "/testmanagement/editTestSet.jsp";
    }};
}
