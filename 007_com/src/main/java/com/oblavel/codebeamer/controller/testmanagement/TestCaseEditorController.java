/*
 * Backs the test case editor page and its ajax step endpoints. The GET and POST edit handlers fill
 * the model, and the POST path goes through the base class, which calls validate and submitTask.
 * Inside one transaction, submitTask rebuilds the steps from the command's parallel arrays, saves
 * the item and records the step references as associations. After saving, the POST handler
 * rebuilds the steps a second time only so that a callback can copy the attachments of test cases
 * the steps were copied from. The ajax methods return steps as JSON (including sub-items), save
 * only the step table of an existing item, or render the step table HTML for the current item or a
 * past revision. Wherever steps are replaced, the previous steps are read before setTestSteps, so
 * that the new references can be compared against the old ones.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestStep;
import com.oblavel.codebeamer.manager.testmanagement.TestStepReference;
import com.oblavel.codebeamer.manager.testmanagement.TestStepReferenceResolver;
import com.oblavel.codebeamer.manager.testmanagement.TestingManager;
import com.oblavel.codebeamer.manager.testmanagement.parameters.ParametersScanner;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.bugs.controller.BaseAddUpdateTaskController;
import com.oblavel.codebeamer.utils.MultiValue;
import com.oblavel.codebeamer.wiki.AttachmentsRelinkingWikiMarkupRewriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller of the test case editor page.
 * 
 */
@Controller
public class TestCaseEditorController extends BaseAddUpdateTaskController<TestCaseEditorCommand> {
    /**
     * Written onto new subject references in beforeSubmitTask and onto the associations made by
     * createAssociationsForVerified, so both paths store the same description text.
     */
    private static final String VERIFIES_ASSOCIATION_DESCRIPTION = "Verifies";
    private static final String NOBREAK_SPACE = "\u00A0";
    private static Logger logger = Logger.getLogger(TestCaseEditorController.class);

    @Autowired
    protected ApplicationContext applicationContext;

    @Autowired
    private TrackerItemDao trackerItemDao;

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private TestingManager testingManager;

    @Autowired
    private UploadStorage uploadStorage;

    @Autowired
    private AssociationDao associationDao;

    @Autowired
    private ReviewControllerSupport reviewControllerSupport;

    /**
     * Shared by the GET and POST handlers: the form posts back to the edit URL, and the editor is
     * rendered by the edit JSP.
     */
    static private ForwardUrls FORWARD_URLS = new ForwardUrls() {
        {
            this.submitNewUrl = "/testcase/edit.spr";
            this.editJSPPage = "/testmanagement/editTestCase.jsp";
        }
    };

    @Autowired
    private TransactionSupport transactionSupport;

    /**
     * Fills the model with attachment-link rewriting enabled (it only takes effect when a
     * template_id parameter is present), then lets the base class forward to the edit page.
     */
    @RequestMapping(value = { "/testcase/edit.spr" }, method = RequestMethod.GET)
    public String showEditView(@ModelAttribute("addUpdateTaskForm") TestCaseEditorCommand command, BindingResult bindingResult, Model model,
            HttpServletRequest request, HttpServletResponse response) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        populatemodel(command, model, user, request, true);
        return populateRequest(command, request, FORWARD_URLS);
    }

    /**
     * Fills the model without link rewriting, then puts in steps built from the posted arrays,
     * which replaces the stored steps that populatemodel added under the same key, so the view
     * sees the steps as posted.
     */
    @RequestMapping(value = { "/testcase/edit.spr" }, method = RequestMethod.POST)
    public String updateTestCase(@ModelAttribute("addUpdateTaskForm") @Valid TestCaseEditorCommand command, BindingResult bindingResult, Model model,
            HttpServletRequest request, HttpServletResponse response) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        populatemodel(command, model, user, request, false);
        model.addAttribute("steps", buildTestSteps(command, request));

        MultiValue<String, TrackerItemDto> postResult = postRequest(command, bindingResult, request, response, model, FORWARD_URLS, true);
        String view = postResult.getLeft();
        // Runs after postRequest, so attachments are added to the item that postRequest returned,
        // and only after its save has completed.
        copyReferencedAttachementsToNewTestCase(command, request, postResult.getRight());
        return view;
    }

    /**
     * Builds the steps again only to fire the callback for steps copied from other test cases; the
     * list it returns is discarded. savedAttachements belongs to the anonymous handler, so it is
     * shared by every step in this one pass and stops the same source attachment from being copied
     * twice.
     */
    private void copyReferencedAttachementsToNewTestCase(TestCaseEditorCommand command, HttpServletRequest request, TrackerItemDto origDto) {
        buildTestSteps(command, request, new IHandleReferenceToOtherTestCase() {

            private List<ArtifactDto> savedAttachements = new ArrayList<ArtifactDto>();

            @Override
            public void handleReference(TestStep step, TestStepReference copiedFrom) throws Exception {
                copyAttachmentsToNewTestCase(request, origDto, savedAttachements, copiedFrom);
            }
        });
    }

    /**
     * Looks up the source test case named by copiedFrom and returns silently if the lookup gives
     * null. Otherwise it downloads all of that case's attachments and queues a new, name-only
     * artifact with the downloaded content for each one not already in savedAttachements. The
     * queued artifacts are added to testCase in one call. Example: steps 1 and 2 both copied from
     * case 42, which has a.png and b.png; the first call adds both, and the second call finds both
     * in the list and adds nothing.
     */
    public void copyAttachmentsToNewTestCase(HttpServletRequest request, TrackerItemDto testCase, List<ArtifactDto> savedAttachements,
            TestStepReference copiedFrom) throws AccessRightsException, ChangeVetoedException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto copiedFromTestCase = new TrackerItemDto();
        copiedFromTestCase.setId(copiedFrom.getTestCaseId());
        TrackerItemDto dto = trackerItemManager.findById(user, copiedFrom.getTestCaseId());
        if (dto == null) {
            return;
        }
        // Content is downloaded on every call, even for attachments that the loop below then
        // skips.
        Map<ArtifactDto, BinaryStreamDto> attachments = trackerItemManager.downloadAttachments(user, dto, Predicates.alwaysTrue(), new ActionData(request));
        List<ArtifactPlusContent> newAttachements = new ArrayList<ArtifactPlusContent>();
        for (ArtifactDto art : attachments.keySet()) {
            // The list holds source artifacts, not the new copies, so contains compares against
            // what has already been copied.
            if (!savedAttachements.contains(art)) {
                ArtifactDto newArt = new ArtifactDto();
                newArt.setName(art.getName());
                ArtifactPlusContent attachement = new ArtifactPlusContent(newArt, attachments.get(art));
                newAttachements.add(attachement);
                savedAttachements.add(art);
            }
        }
        // Skips addAttachments when nothing new was queued, as happens on a repeated reference to
        // the same case.
        if (CollectionUtils.isNotEmpty(newAttachements)) {
            trackerItemManager.addAttachments(user, testCase.getId(), newAttachements, null, new ActionData(request));
        }
    }

    /**
     * Unless the user chose to ignore mistyped parameters, reads the parameter references used by
     * the test case and rejects the whole form with one global error listing the invalid ones.
     * Errors are reported only through bindingResult; the method returns null on every path.
     */
    @Override
    protected String validate(TestCaseEditorCommand command, BindingResult bindingResult, HttpServletRequest request,
            HttpServletResponse response, Model model, ForwardUrls urls) {

        if (!command.isIgnoreMistypedParameters()) {
            UserDto user = ControllerUtils.getCurrentUser(request);
            TestCase testCase = getTestCaseFromCommand(command, user, false);
            // Null when the tracker does not support test management; the parameter check is then
            // skipped entirely.
            if (testCase != null) {
                ParametersScanner.ReferencedVariables parameterNames = testCase.getUsedParameterNames();

                List<String> invalidRefs = parameterNames.getInvalidReferences();
                if (!invalidRefs.isEmpty()) {
                    bindingResult.reject("testing.parameters.invalid.parameters.detected",
                            new Object[] { invalidRefs.toString() }, "Invalid parameters: " + invalidRefs.toString());
                }
            }
        }

        return null;
    }

    /**
     * Returns a JSON array of the item's steps followed by the steps of its sub-items,
     * recursively, leaving out steps whose generated id is listed in exclude. A missing item gives
     * an empty set, and a serialization failure is logged and gives "[]".
     */
    @RequestMapping(value = "/testcase/ajax/getSteps.spr", method = RequestMethod.GET)
    public JsonView getStepsForTestCase(HttpServletRequest request, @RequestParam("task_id") Integer testCaseId,
            @RequestParam(value = "exclude", required = false) String[] exclude) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto item = trackerItemDao.findById(user, testCaseId);
        @SuppressWarnings("rawtypes")
        Set<TestStep> steps = getSteps(user, item, excludeStepsById(exclude));
        String json = "[]";
        try {
            ObjectMapper jsonMapper = new ObjectMapper();
            json = jsonMapper.writeValueAsString(steps);
        } catch (IOException e) {
            logger.warn("couldn't generate json from steps <" + steps + ">", e);
        }
        return new JsonView(json);
    }

    /**
     * Saves only the step table of an existing item, in one transaction. The body is {"version":
     * n} on success, empty when the item is not found, or the exception message when an
     * IllegalArgumentException escapes.
     */
    @RequestMapping(value = { "/testcase/ajax/updateSteps.spr" }, method = RequestMethod.POST)
    public JsonView updateTestSteps(final HttpServletRequest request, @RequestParam("task_id") final Integer issueId,
            final TestCaseEditorCommand testCaseEditorCommand,
            @RequestParam(required = false, value = "uploadConversationId") final String uploadConversationId)
            throws IllegalArgumentException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        try {
            TrackerItemDto updated = transactionSupport.doInTransaction(new TransactionCallback<TrackerItemDto>() {

                @Override
                public TrackerItemDto doInTransaction(TransactionStatus transaction) throws Exception {
                    TrackerItemDto issue = trackerItemDao.findById(user, issueId);

                    if (issue == null) {
                        return null;
                    }

                    // The read-only instance is replaced by a clone; that clone is edited, updated
                    // and returned.
                    if (issue instanceof ReadOnlyDto) {
                        issue = issue.clone();
                    }

                    TestCase helper = new TestCase(issue, user, applicationContext);
                    // Captured before setTestSteps so that saveTestStepReferencesToAssociations
                    // can compare the old references with the new ones.
                    List<TestStep> previousSteps = helper.getTestSteps();
                    List<TestStep> steps = buildTestSteps(testCaseEditorCommand, request);
                    helper.setTestSteps(steps);
                    ActionData actionData = new ActionData(request);
                    // Uploads are attached to this update only when the conversation exists and
                    // holds at least one file. The conversation is removed after the update
                    // succeeds, whether or not it held any files.
                    if (uploadConversationId != null) {
                        UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, uploadConversationId, null);
                        if (uploads != null && !uploads.getFileNames().isEmpty()) {
                            actionData.setUploads(uploads.getFilesMap());
                        }
                    }
                    trackerItemManager.update(user, issue, actionData);
                    if (uploadConversationId != null) {
                        uploadStorage.removeConversation(user, uploadConversationId);
                    }
                    // Runs after the update, inside the same transaction, so an error here rolls
                    // back the whole step save.
                    helper.saveTestStepReferencesToAssociations(steps, previousSteps);
                    return issue;
                }
            });
            if (updated != null) {
                return new JsonView("{\"version\": " + updated.getVersion() + "}");
            } else {
                return new JsonView("");
            }
        } catch (IllegalArgumentException ex) {
            return new JsonView(ex.getMessage());
        }
    }

    /**
     * Renders the step table JSP into the body of a JsonView with content type text/html. The item
     * comes from the latest state or from the given revision, and a review item is first resolved
     * to the item under review. The body is empty when no item is found.
     */
    @RequestMapping(value = "/trackers/ajax/getTestSteps.spr", method = RequestMethod.GET)
    public JsonView getTestSteps(HttpServletRequest request, @RequestParam("issue_id") Integer issueId,
            Integer revision,
            @RequestParam(value = "editable", defaultValue = "true") boolean editable,
            @RequestParam(value = "editingEnabled", defaultValue = "true") boolean editingEnabled) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto item = null;
        // A missing revision leaves item null, which yields an empty response rather than an
        // error.
        if (revision == null) {
            item = trackerItemManager.findById(user, issueId);
        } else {
            TrackerItemRevisionDto rev = trackerItemDao.findRevision(user, issueId, revision);
            if (rev != null) {
                item = rev.getDto();
            }
        }
        boolean isReviewItem = false;
        // The item is replaced by the reviewed item; isReviewItem then skips the layout-based
        // editable check below.
        if (item != null && item.isA(TrackerTypeDto.REVIEW)) {
            ReviewItemDto reviewItem = new ReviewItemDto(item);
            reviewControllerSupport.resolveReviewItems(user, Collections.singletonList(reviewItem), null, true);
            item = reviewItem.getReviewItem();
            isReviewItem = true;
        }
        JsonView view = new JsonView();
        view.setContentType("text/html");
        view.setJson("");
        if (item != null) {
            // A fresh id, so that files uploaded from the rendered table can be picked up later by
            // updateTestSteps.
            String uploadConversationId = UploadStorage.newConversationId();
            TestCase testCase = new TestCase(item, user, applicationContext);
            request.setAttribute("steps", testCase.getTestSteps());
            request.setAttribute("editable", editable);
            request.setAttribute("editingEnabled", editingEnabled);
            request.setAttribute("item", item);
            request.setAttribute("uploadConversationId", uploadConversationId);
            // Only for the current, non-review item: the requested editable flag is overwritten by
            // whether a field named "Test Steps" survives filterFields on the item's layout.
            if (revision == null && !isReviewItem) {
                TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
                TrackerLayoutDto layout = fieldHandler.getItemLayout(item);
                layout = fieldHandler.filterFields(layout, item, 2);
                boolean testStepsFieldEditable = layout.getFieldByName("Test Steps") != null;
                request.setAttribute("editable", testStepsFieldEditable);
            }
            String rendered = ControllerUtils.renderJSP(request, "/bugs/tracker/testStepsOfTestCase.jsp");
            view.setJson(StringUtils.trimToEmpty(rendered));
        }
        return view;
    }

    /**
     * Collects steps depth-first: the item's own steps, then each sub-item's steps in order. The
     * LinkedHashSet keeps that order and drops steps equal to one already added. A null item gives
     * an empty set.
     */
    @SuppressWarnings("rawtypes")
    private LinkedHashSet<TestStep> getSteps(UserDto user, TrackerItemDto item, Predicate<TestStep> stepFilter) {
        LinkedHashSet<TestStep> result = new LinkedHashSet<TestStep>();
        if (item != null) {
            TestCase testCase = new TestCase(item, user, applicationContext);
            List<TestStep> steps = testCase.getTestSteps();
            for (TestStep step : steps) {
                if (stepFilter != null && !stepFilter.apply(step)) {
                    continue;
                }
                // Only kept steps are escaped, and the escaped action is written back onto the
                // step object itself.
                step.setAction(StringEscapeUtils.escapeHtml4(step.getAction()));
                result.add(step);
            }
            List<TrackerItemDto> children = trackerItemDao.findSubItems(user, item);
            for (TrackerItemDto child : children) {
                result.addAll(getSteps(user, child, stepFilter));
            }

        }
        return result;
    }

    /**
     * With a null or empty exclude array every step passes. Otherwise the ids are put into a set
     * once, and a step passes only when its generated id is absent; for example, exclude {"a1"}
     * drops the step whose generated id is "a1".
     */
    private Predicate<TestStep> excludeStepsById(String[] exclude) {
        Predicate<TestStep> stepFilter = Predicates.alwaysTrue();
        if (exclude != null && exclude.length > 0) {
            stepFilter = new Predicate<TestStep>() {
                Set<String> excludeList = new HashSet<String>(Arrays.asList(exclude));

                @Override
                public boolean apply(TestStep input) {
                    return !excludeList.contains(input.getGeneratedId());
                }
            };
        }
        return stepFilter;
    }

    /**
     * Puts steps, form action, tracker, upload conversation and supportsTestManagement (true only
     * when a TestCase could be built) into the model. Links are rewritten only when isRewriteLinks
     * is set and template_id is non-blank. The pre-action, the post-action and every step's
     * attachment links are then relinked to the issue, with a predicate that accepts every link.
     */
    private void populatemodel(TestCaseEditorCommand command, Model model, UserDto user, HttpServletRequest request, boolean isRewriteLinks) {
        TestCase testCase = getTestCaseFromCommand(command, user, false);
        if (testCase != null) {
            List<TestStep> testSteps = testCase.getTestSteps();

            if (isRewriteLinks && StringUtils.isNotBlank(request.getParameter("template_id"))) {
                Predicate<String> rewritePredicate = Predicates.alwaysTrue();
                AttachmentsRelinkingWikiMarkupRewriter rewriter = new AttachmentsRelinkingWikiMarkupRewriter(request, testCase.getIssue());
                rewriter.getConfig().setRewritePredicate(rewritePredicate);

                if (StringUtils.isNotBlank(testCase.getPreAction())) {
                    testCase.setPreAction(rewriter.rewrite(testCase.getPreAction()));
                }

                if (StringUtils.isNotBlank(testCase.getPostAction())) {
                    testCase.setPostAction(rewriter.rewrite(testCase.getPostAction()));
                }

                for (TestStep step : testSteps) {
                    step.rewriteAttachmentLinks(request, testCase.getIssue(), rewritePredicate);
                }
            }

            // Holds the same list whose steps were rewritten above, so the rewritten links reach
            // the view.
            model.addAttribute("steps", testSteps);
        }
        model.addAttribute("action", "/testcase/edit.spr");
        model.addAttribute("tracker", command.getTracker());
        model.addAttribute("supportsTestManagement", testCase != null);
        model.addAttribute("uploadConversationId", command.getUploadConversationId());
    }

    /**
     * Returns null when the tracker does not support test management. A read-only item in the
     * command is swapped for a clone, so the TestCase and any later edits work on the command's
     * own item; a second call reuses that clone.
     */
    private TestCase getTestCaseFromCommand(TestCaseEditorCommand command, UserDto user, boolean forUpdate) {
        TestCase testCase = null;
        boolean supportsTestManagement = testingManager.supportsTestManagement(user, command.getTracker());
        if (supportsTestManagement) {
            if (command.getTrackerItem() instanceof ReadOnlyDto) {
                // work on a writable copy of the read-only item
                command.setTrackerItem(command.getTrackerItem().clone());
            }
            testCase = new TestCase(command.getTrackerItem(), user, applicationContext);
        }
        return testCase;
    }

    /**
     * Validates the step table before the transaction and only when a TestCase exists. Inside the
     * transaction the order is: set Verifies descriptions, capture the previous steps, set the
     * rebuilt steps, save the parameter storage configuration, validate the steps, persist through
     * the base class, and finally save the step references.
     */
    @Override
    protected TrackerItemDto submitTask(final HttpServletRequest request, final TestCaseEditorCommand command) throws Exception {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        // The step table is validated before the transaction starts, and only when the tracker
        // supports test management.
        TestCase testCaseToValidate = getTestCaseFromCommand(command, user, true);
        if (testCaseToValidate != null) {
            testCaseToValidate.validateTestStepTable(request);
        }
        TrackerItemDto updated = transactionSupport.doInTransaction(new TransactionCallback<TrackerItemDto>() {

            @Override
            public TrackerItemDto doInTransaction(TransactionStatus transaction) throws Exception {

                beforeSubmitTask(request, command);

                TestCase testCase = getTestCaseFromCommand(command, user, true);
                List<TestStep> steps = new ArrayList<TestStep>();
                List<TestStep> previousSteps = new ArrayList<TestStep>();
                if (testCase != null) {
                    previousSteps = testCase.getTestSteps();
                    steps = buildTestSteps(command, request);
                    testCase.setTestSteps(steps);
                    command.getParameterStorageConfiguration().save(request, command.getTrackerItem());
                }

                // steps can only be non-empty when testCase was built above, so testCase is never
                // null here.
                if (!steps.isEmpty()) {
                    testCase.validateTestSteps(request, false);
                }

                // The base class persists the command's item, which already carries the new steps;
                // associations are saved only afterwards.
                TrackerItemDto issue = TestCaseEditorController.super.submitTask(request, command);

                if (testCase != null) {
                    testCase.saveTestStepReferencesToAssociations(steps, previousSteps);
                }

                return issue;
            }
        });

        return updated;
    }

    /**
     * Only new subject references (no association id yet) that do not propagate suspects get the
     * Verifies description; existing associations are left as they are.
     */
    private void beforeSubmitTask(HttpServletRequest request, TestCaseEditorCommand command) {
        TrackerItemDto item = command.getTrackerItem();

        List<? extends NamedDto> subjects = item.getSubjects();
        if (subjects != null) {
            for (NamedDto namedDto : subjects) {
                if (namedDto instanceof TrackerItemReferenceWrapperDto) {
                    TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) namedDto;
                    if (wrapper.getReferenceDataDto().getAssocId() == null && !wrapper.getReferenceDataDto().isPropagatingSuspects()) {
                        wrapper.getReferenceDataDto().getAssociationArtifact().setDescription(TestCaseEditorController.VERIFIES_ASSOCIATION_DESCRIPTION);
                    }
                }
            }
        }
    }

    /**
     * Uses no attachment callback and an empty map as the cache for resolved referenced test
     * cases.
     */
    private List<TestStep> buildTestSteps(TestCaseEditorCommand command, HttpServletRequest request) {
        return buildTestSteps(command, request, new LinkedHashMap<Integer, TestCase>());
    }

    /**
     * Builds the steps without a callback, then resolves any referenced steps, recording the
     * resolved test cases in the given map.
     */
    private List<TestStep> buildTestSteps(TestCaseEditorCommand command, HttpServletRequest request,
            LinkedHashMap<Integer, TestCase> resolvedReferencedCasesBySteps) {
        List<TestStep> steps = buildTestSteps(command, request, (IHandleReferenceToOtherTestCase) null);
        ensureTestStepReferencesResolved(command, request, steps, resolvedReferencedCasesBySteps);
        return steps;
    }

    /**
     * Reads the command's parallel arrays by index. count is the larger of the actions and
     * expected-results lengths, and a missing entry reads as null; for example, 3 actions and 2
     * expected results give 3 rows, the third with a null expected result. A null actions array
     * gives no steps at all.
     */
    private List<TestStep> buildTestSteps(TestCaseEditorCommand command, HttpServletRequest request,
            IHandleReferenceToOtherTestCase handleReferenceToOtherTestCase) {
        String[] actions = command.getActions();
        String[] expectedResults = command.getExpectedResults();
        List<TestStep> steps = new ArrayList<TestStep>();
        if (actions == null) {
            return steps;
        }
        int count = Math.max(actions.length, expectedResults != null ? expectedResults.length : 0);
        for (int i = 0; i < count; ++i) {
            try {
                String action = StringUtils.trimToNull(getArrayElem(actions, i));
                String expectedResult = StringUtils.trimToNull(getArrayElem(expectedResults, i));
                boolean critical = Boolean.TRUE.equals(getArrayElem(command.getCritical(), i));
                TestStep step = new TestStep(action, expectedResult, critical);
                String stepId = StringUtils.trimToNull(getArrayElem(command.getStepIds(), i));
                if (stepId == null) {
                    // A blank or missing id gets a random one, so every kept step carries an id.
                    stepId = step.generateRandomId();
                }
                step.setId(stepId);
                String referredTestStep = StringUtils.trimToNull(getArrayElem(command.getReferredTestSteps(), i));
                step.setReferredTestStep(TestStepReference.parse(referredTestStep));
                // The copy-source reference is considered only when the row refers to no other
                // step, and only when a callback was given.
                if (referredTestStep == null) {
                    String originalTestStep = StringUtils.trimToNull(getArrayElem(command.getOriginalTestSteps(), i));
                    if (originalTestStep != null) {
                        TestStepReference copiedFrom = TestStepReference.parse(originalTestStep);
                        if (copiedFrom != null
                                && copiedFrom.getTestCaseId() != null
                                && handleReferenceToOtherTestCase != null) {
                            handleReferenceToOtherTestCase.handleReference(step, copiedFrom);
                        }

                    }
                }

                // The replacement happens after trimming, and the blank check below uses the
                // trimmed originals. So an action made only of non-breaking spaces counts as
                // non-blank and is kept as a plain space.
                if (step.getAction() != null) {
                    step.setAction(step.getAction().replace(NOBREAK_SPACE, " "));
                }

                if (step.getExpectedResult() != null) {
                    step.setExpectedResult(step.getExpectedResult().replace(NOBREAK_SPACE, " "));
                }

                // A row with no action, no expected result and no reference is dropped; a critical
                // flag or a step id alone does not keep it.
                if (StringUtils.isBlank(action)
                        && StringUtils.isBlank(expectedResult)
                        && StringUtils.isBlank(referredTestStep)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Dropping empty step " + step);
                    }
                } else {
                    steps.add(step);
                }
            } catch (Throwable th) {
                logger.warn("Can not get request parameter, skipping step " + i, th);
            }
        }
        return steps;
    }

    private void ensureTestStepReferencesResolved(TestCaseEditorCommand command, HttpServletRequest request, List<TestStep> steps,
            LinkedHashMap<Integer, TestCase> resolvedReferencedCasesBySteps) {
        // The resolver is only created when at least one step is still unresolved.
        boolean hasUnresolved = TestStepReferenceResolver.hasUnresolvedStep(steps);
        if (hasUnresolved) {
            UserDto user = ControllerUtils.getCurrentUser(request);
            TestStepReferenceResolver refResolver = new TestStepReferenceResolver(user, applicationContext);
            refResolver.resolveReferencedSteps(steps, resolvedReferencedCasesBySteps);
        }
    }

    /**
     * Returns null for a null array or an out-of-range index, so parallel arrays of unequal length
     * yield nulls instead of exceptions.
     */
    private <E> E getArrayElem(E[] arr, int idx) {
        if (arr != null && idx >= 0 && idx < arr.length) {
            return arr[idx];
        }
        return null;
    }

    /**
     * Creates one DEPENDS association per verified item, from issue to that item, with version
     * references built with a null version. Each carries the Verifies description, propagates
     * suspects and names the user as submitter. An empty list creates nothing.
     */
    protected void createAssociationsForVerified(UserDto user, TrackerItemDto issue,
            List<TrackerItemDto> verifiedIssues) {
        for (TrackerItemDto item : verifiedIssues) {
            AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto, TrackerItemDto>();
            association.setFrom(new VersionReferenceDto(issue, null));
            association.setTo(new VersionReferenceDto(item, null));
            association.setSubmitter(user);
            association.setTypeId(AssociationTypeDto.DEPENDS);
            association.setDescription(VERIFIES_ASSOCIATION_DESCRIPTION);
            association.setPropagatingSuspects(true);
            associationDao.create(association);
        }
    }

    /**
     * Called by buildTestSteps for a row copied from another test case that has a test case id and
     * no referred step; anything it throws makes buildTestSteps skip that row.
     */
    @SuppressWarnings("rawtypes")
    static interface IHandleReferenceToOtherTestCase {
        void handleReference(TestStep step, TestStepReference copiedFrom) throws Exception;
    };
}
