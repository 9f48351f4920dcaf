/*
 * Serves the document view's AJAX requests for a single tracker item: it renders the item's
 * properties, comments and attachments as HTML fragments, and it saves property edits and answers
 * with JSON. Each render fills request attributes first and then calls ControllerUtils.renderJSP,
 * so every attribute a JSP reads must be set before that call. The property readers share
 * populateBranchInfo, addAttachments, addAssociations and setLockAttributes to build those
 * attributes. The single and batch save endpoints both end in saveIssueProperties. The batch
 * endpoint first binds each entry onto a fresh EditIssueCommand through bindForm.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.branching.TrackerDiffMergeSupport;
import com.oblavel.codebeamer.controller.bugs.TimeRecordingController;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.review.ReviewStats;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TestLibrarySupport;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.controller.support.relations.TrackerItemRelationsControllerSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.controller.tracker.RelationDirection;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.controller.BaseAddUpdateTaskController;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.ExtendedDocumentViewConfiguration;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.ExtendedViewSupport;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditTarget;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;
import com.oblavel.codebeamer.text.html.ConversionContext;
import com.oblavel.codebeamer.text.html.HtmlToWikiConverter;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ExtendedServletRequestDataBinder;

/**
 * Spring MVC controller whose save path relies on postRequest and throwExceptionIfLocked from
 * BaseAddUpdateTaskController, typed to EditIssueCommand as the bound form.
 */
@Controller
public class AjaxIssueEditorController extends BaseAddUpdateTaskController<EditIssueCommand> {

    /**
     * Written to only when the batch save endpoint catches an exception.
     */
    private static final Logger logger = Logger.getLogger(AjaxIssueEditorController.class);

    /**
     * Read-only properties fragment, rendered by renderReadonlyView and again by
     * showReviewPropertiesForm after it has set its review attributes.
     */
    private static final String DOCVIEW_VIEW_PROPERTIES_JSP = "/bugs/tracker/docview/viewPropertiesFragment.jsp";
    /**
     * Edit form fragment, rendered only by renderEditableView.
     */
    private static final String DOCVIEW_EDIT_PROPERTIES_JSP = "/bugs/tracker/docview/editPropertiesFragment.jsp";
    /**
     * Comments fragment, rendered only by getIssueComments.
     */
    private static final String COMMENTS_JSP = "/bugs/tracker/docview/comments.jsp";

    @Autowired
    private TrackerItemManager trackerItemManager;
    @Autowired
    private TrackerItemDao trackerItemDao;
    @Autowired
    private UserSettingSupport userSettingSupport;

    @Autowired
    private TrackerItemRelationsControllerSupport trackerItemRelationsControllerSupport;

    @Autowired
    private ReviewSupport reviewSupport;

    @Autowired
    private ReviewControllerSupport reviewControllerSupport;

    /**
     * Supplies the created-on-branch and diverged lists behind the branch flags in
     * populateBranchInfo.
     */
    @Autowired
    private TrackerDiffMergeSupport trackerDiffMergeSupport;

    /**
     * Loads the extended document view field ids, used only when the editable view is asked to
     * filter fields.
     */
    @Autowired
    private ExtendedViewSupport extendedViewSupport;

    @Autowired
    private VersionControllerSupport versionControllerSupport;

    @Autowired
    private TestLibrarySupport testLibrarySupport;

    /**
     * Used only to resolve the revision parameter of the review endpoint into a Baseline.
     */
    @Autowired
    private ArtifactDao artifactDao;

    /**
     * Returns the item's properties fragment in a JsonView, editable or read-only. When both
     * revision and version are given, revision decides which item revision is loaded. Only the
     * current revision can be edited.
     */
    @RequestMapping(value = "/trackers/ajax/getIssueProperties.spr", method = RequestMethod.GET)
    public JsonView showForm(HttpServletRequest request, @RequestParam("task_id") Integer taskId,
                             @RequestParam(value = "show_all_comment", required = false) Boolean showAllComment,
                             @ModelAttribute("addUpdateTaskForm") EditIssueCommand form,
                             @RequestParam(value = "revision", required = false) Integer revision,
                             @RequestParam(value = "version", required = false) Integer version,
                             @RequestParam(value = "editable", required = false) Boolean editable,
                             @RequestParam(value = "reviewItemId", required = false) Integer reviewItemId,
                             @RequestParam(value = "hideRelations", required = false) boolean hideRelations,
                             @RequestParam(value = "filterFields", required = false) boolean filterFields,
                             @RequestParam(value = "reportId", required = false) Integer reportId,
                             Model model) throws AccessRightsException, JsonParseException, JsonMappingException, IOException {

        UserDto user = ControllerUtils.getCurrentUser(request);
        // revision takes priority over version: with revision=12 and version=4, revision 12 is
        // loaded. With both null, the lookup gets a null revision number.
        TrackerItemRevisionDto issueRevision = trackerItemDao.findRevision(user, taskId, revision == null ? version : revision);
        TrackerItemDto issue = issueRevision == null ? null : issueRevision.getDto();

        // A missing revision and a revision without a dto are both reported as
        // AccessRightsException, not as a not-found error.
        if (issue == null) {
            throw new AccessRightsException("issue not found with id [" + taskId + "]");
        }

        TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);

        // The content type is text/html because the JsonView carries the rendered HTML fragment,
        // not JSON. The empty string is a placeholder that is replaced after rendering.
        JsonView view = new JsonView();
        view.setContentType("text/html");
        view.setJson("");

        // Must run before either render, because both JSPs read the branch attributes it sets.
        populateBranchInfo(request, user, issue);

        String rendered = null;

        // The editable form is chosen only when no revision was requested, the handler allows
        // editing, and editable is absent or true. For example, revision=5 with editable=true
        // still gives the read-only view, and so does editable=false on an item the user may edit.
        if ((revision == null && handler.isEditable(issue) && (editable == null || editable))) {
            rendered = renderEditableView(request, form, revision, issue, false, handler, showAllComment, filterFields, reportId);
        } else {
            // revision is passed on as the baseline id, version stays the version, and adding
            // comments is allowed. Inside renderReadonlyView, addAttachments still blocks adding
            // comments on baseline revisions.
            rendered = renderReadonlyView(request, user, issue, version, revision, false, true, showAllComment, reviewItemId, hideRelations);
        }

        view.setJson(rendered);

        // Reached only after rendering succeeds, so a failed lookup or render does not record a
        // history entry.
        History.add(user, issue);

        return view;
    }

    /**
     * Only branch items get attributes here. Other items leave the branch attributes unset, and
     * the JSP sees them as null.
     */
    private void populateBranchInfo(HttpServletRequest request, UserDto user, TrackerItemDto issue) throws IOException {
        if (issue.isBranchItem()) {
            TrackerDto branchTracker = EntityCache.getInstance(user).getTracker(issue.getBranch().getId());

            List<TrackerItemDto> createdOnBranch = trackerDiffMergeSupport.getItemsCreatedOnBranch(user, Collections.singletonList(issue), branchTracker);
            List<TrackerItemDto> divergedOnBranch = trackerDiffMergeSupport.getItemsDivergedOnBranch(user, Collections.singletonList(issue));
            List<TrackerItemDto> divergedOnMaster = trackerDiffMergeSupport.getItemsDivergedOnMaster(user, Collections.singletonList(issue));
            // Items that diverged but have no field that actually differs are removed from both
            // diverged lists. For example, if the issue is in both lists and also in this set,
            // both divergedOnBranch and divergedOnMaster become false.
            Set<TrackerItemDto> itemsWithNoDifferentField = trackerDiffMergeSupport.getItemsWithNoDifferentField(request, divergedOnBranch, divergedOnMaster);

            if (CollectionUtils.isNotEmpty(itemsWithNoDifferentField)) {
                divergedOnBranch.removeAll(itemsWithNoDifferentField);
                divergedOnMaster.removeAll(itemsWithNoDifferentField);
            }

            BranchDto branch = BranchDto.narrow(branchTracker);

            // These attributes are Boolean flags, not the lists, so the JSP only learns whether
            // the issue falls into each category.
            request.setAttribute("createdOnBranch", !createdOnBranch.isEmpty());
            request.setAttribute("divergedOnBranch", !divergedOnBranch.isEmpty());
            request.setAttribute("divergedOnMaster", !divergedOnMaster.isEmpty());
            request.setAttribute("branch", branch);
            // The same branch object is both the branch and the merge source. The target is looked
            // up next.
            request.setAttribute("sourceBranch", branch);

            // The target is the parent branch when one is set. Otherwise getTrackerIdOfBranch is
            // used as the target tracker id.
            Integer parentTrackerId = branch.getParentBranch() != null ? branch.getParentBranch() : branch.getTrackerIdOfBranch();
            request.setAttribute("targetBranch", EntityCache.getInstance(user).getTracker(parentTrackerId));
        }
    }

    /**
     * Review variant of the properties endpoint. taskId is the review tracker item, and the
     * reviewed item is taken from its reference.
     */
    @RequestMapping(value = "/reviews/ajax/getIssueProperties.spr", method = RequestMethod.GET)
    public JsonView showReviewPropertiesForm(HttpServletRequest request, @RequestParam("task_id") Integer taskId,
                                             @RequestParam(value = "show_all_comment", required = false) Boolean showAllComment,
                                             @ModelAttribute("addUpdateTaskForm") EditIssueCommand form,
                                             @RequestParam(value = "editable", required = false) Boolean editable,
                                             @RequestParam(value = "reportId", required = false) Integer reportId,
                                             @RequestParam(value = "revision", required = false) Integer revision,
                                             Model model) throws AccessRightsException, JsonParseException, JsonMappingException, IOException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto review = trackerItemManager.findById(user, taskId);
        TrackerItemReferenceWrapperDto reviewItem = new ReviewItemDto(review).getReviewItem();
        // A review with no resolvable referenced item is treated as missing permission.
        if (reviewItem == null) {
            throw new AccessRightsException("The user has no permission for viewing the item");
        }
        // The form is pointed at the reviewed item and its tracker, not at the review, before
        // showForm fills the request from it.
        form.setTracker_id(reviewItem.getTracker().getId());
        form.setTrackerItem(reviewItem);
        // revision is treated here as a baseline id. When a baseline is found, the form version
        // becomes the revision recorded for taskId in that baseline.
        Baseline baseline = artifactDao.getBaseline(revision);
        if (baseline != null) {
            form.setVersion(baseline.getItemRevision(taskId));
        }
        // Delegates with revision null and the reviewed item's version, the review id as
        // reviewItemId, relations hidden and no field filtering. Because revision is null, this
        // call can take the editable branch and render the edit fragment.
        JsonView view = showForm(request, reviewItem.getId(), showAllComment, form, null, reviewItem.getVersion(), editable, review.getId(), true, false, reportId, model);

        // This overwrites the itemAttachments that showForm set with the review's own attachment
        // groups.
        List<TrackerItemAttachmentGroup> itemAttachments = reviewSupport.getAttachments(request, review);
        request.setAttribute("itemAttachments", itemAttachments);
        request.setAttribute("showItemLink", Boolean.TRUE);
        request.setAttribute("review", review);

        // Whatever fragment showForm produced is thrown away. Only its request attributes and side
        // effects (branch info, history) carry over into this view-fragment render.
        String rendered = ControllerUtils.renderJSP(request, DOCVIEW_VIEW_PROPERTIES_JSP);
        view.setJson(rendered);

        return view;
    }

    /**
     * Read-only overload: it never renders the edit form, it always shows all comments, it shows
     * relations, and it treats revision as a baseline id with no version.
     */
    @RequestMapping(value = "/trackers/ajax/readIssueProperties.spr", method = RequestMethod.GET)
    public JsonView showForm(HttpServletRequest request, @RequestParam("task_id") Integer taskId,
                             @RequestParam(value = "revision", required = false) Integer revision,
                             @RequestParam(value = "showDescription", required = false) boolean showDescription,
                             @RequestParam(value = "allowAddComment", required = false) boolean allowAddComment,
                             Model model) throws IOException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto issue = trackerItemManager.findById(user, taskId);

        JsonView view = new JsonView();
        view.setContentType("text/html");
        view.setJson("");
        populateBranchInfo(request, user, issue);
        String rendered = renderReadonlyView(request, user, issue, null /* version */, revision, showDescription, allowAddComment, Boolean.TRUE, null, false);
        view.setJson(rendered);
        return view;
    }

    /**
     * Renders only the comments fragment for the item's current version, with no branch, lock or
     * relation attributes.
     */
    @RequestMapping(value = "/trackers/ajax/getIssueComments.spr", method = RequestMethod.GET)
    public JsonView getIssueComments(HttpServletRequest request, @RequestParam("task_id") Integer taskId) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto issue = trackerItemManager.findById(user, taskId);

        JsonView view = new JsonView();
        view.setContentType("text/html");
        view.setJson("");

        TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
        decorator.initRow(issue, 0, 0);

        // The revision wrapper is built from the loaded item and its current version, so the
        // attachments shown are the current ones.
        List<TrackerItemAttachmentGroup> itemAttachments = getAttachments(request, new TrackerItemRevisionDto(issue, issue.getVersion(), null));
        request.setAttribute("itemAttachments", itemAttachments);
        request.setAttribute("item", issue);

        String rendered = ControllerUtils.renderJSP(request, COMMENTS_JSP);
        view.setJson(rendered);
        return view;
    }

    /**
     * Builds the read-only fragment. The layout is prepared first, then every request attribute is
     * set and the JSP rendered inside ProviderUtils.withPageContext, so rendering happens within
     * the page context chosen for the revision.
     */
    private String renderReadonlyView(HttpServletRequest request, UserDto user, TrackerItemDto issue, Integer version, Integer baselineId, boolean showDescription, boolean allowAddComment, Boolean showAllComment, Integer reviewItemId, boolean hideRelations) {
        TrackerLayoutDto itemLayout = trackerItemManager.getLayout(user, issue, Boolean.TRUE);
        // For test sets the layout drops the field matched by TestSet.TEST_CASE_TABLE_FINDER,
        // because the predicate keeps only labels the finder rejects.
        if (issue.isA(TrackerTypeDto.TESTSET)) {
            itemLayout = TrackerItemFieldHandler.getInstance(user).filterFields(itemLayout, issue, 3, new Predicate<TrackerLayoutLabelDto>() {
                @Override
                public boolean apply(TrackerLayoutLabelDto trackerLayoutLabelDto) {
                    return !TestSet.TEST_CASE_TABLE_FINDER.apply(trackerLayoutLabelDto);
                }
            });
        }
        // itemLayout may be reassigned above, so it is not effectively final. This final copy lets
        // the anonymous Function capture it.
        TrackerLayoutDto layout = itemLayout;
        TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
        // A baseline id wins over a version, the same precedence showForm uses for revision and
        // version.
        TrackerItemRevisionDto revision = trackerItemDao.findRevision(user, issue.getId(), baselineId == null ? version : baselineId);

        // A baseline page context is pushed only when none is active yet and the loaded revision
        // has a baseline. Otherwise null is passed and rendering uses whatever context is already
        // there.
        boolean pushPageContext = ProviderUtils.getPageContext() == null && revision != null && revision.getBaseline() != null;
        // Read-only mode is set before initRow runs inside the function.
        decorator.setReadOnly(true);
        return ProviderUtils.withPageContext(pushPageContext ? revision.getBaseline() : null, new Function<Void, String>() {
            @Override
            public String apply(Void input) {
                decorator.initRow(revision, 0, 0);

                request.setAttribute("decorated", decorator);
                request.setAttribute("layout", layout);
                request.setAttribute("item", issue);
                // The "revision" attribute carries the baseline id, while "version" carries the
                // plain version number.
                request.setAttribute("revision", baselineId);
                request.setAttribute("version", version);
                request.setAttribute("hideRelations", hideRelations);

                // The description attributes are set only when requested. Otherwise they stay
                // absent.
                if (showDescription) {
                    request.setAttribute("itemDescription", decorator.getDescription());
                    request.setAttribute("showDescription", showDescription);
                }

                addAttachments(request, user, issue, revision, decorator, allowAddComment, showAllComment);
                setConstants(request);

                if (!hideRelations) {
                    addAssociations(issue, baselineId, request);
                }

                setLockAttributes(request, issue, user);

                Map<ReviewItemDto, Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus>> itemReviewStats = null;

                // With a reviewItemId, stats cover only that review item, by reviewer, as a
                // one-entry map. If that review item is not found, itemReviewStats stays null but
                // reviewItemId is still exposed.
                if (reviewItemId != null) {
                    TrackerItemDto reviewItem = trackerItemManager.findById(user, reviewItemId);
                    if (reviewItem != null) {
                        ReviewItemDto reviewItemDto = new ReviewItemDto(reviewItem);
                        Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus> stats = reviewControllerSupport.buildReviewStatsForItemByReviewer(user, reviewItemDto, null);
                        itemReviewStats = Collections.singletonMap(reviewItemDto, stats);
                    }
                    request.setAttribute("reviewItemId", reviewItemId);
                } else {
                    // Without a reviewItemId, stats are gathered for every review of the issue.
                    itemReviewStats = reviewControllerSupport.getItemReviewStats(user, issue, null, true);
                }

                request.setAttribute("itemReviewStats", itemReviewStats);

                // Derived from whichever per-reviewer map was chosen above, including null in the
                // not-found case.
                Map<ReviewItemDto, ReviewStats> itemReviewStatsCombined = reviewControllerSupport.getItemReviewStatsCombined(itemReviewStats);

                request.setAttribute("itemReviewStatsCombined", itemReviewStatsCombined);

                return ControllerUtils.renderJSP(request, DOCVIEW_VIEW_PROPERTIES_JSP);
            }
        });
    }

    /**
     * Exposes attachments, the comment permission, the item link and the show-all-comments flag
     * for either properties fragment.
     */
    private void addAttachments(HttpServletRequest request, UserDto user, TrackerItemDto issue, TrackerItemRevisionDto revision, TrackerSimpleLayoutDecorator decorator, boolean allowAddComment, Boolean showAllComment) {
        boolean canAddCommentsAttachments = false;
        // Adding comments or attachments needs both the caller's allowance and a non-baseline
        // revision. Any baseline view disables it, whatever the user's rights.
        if (allowAddComment && revision.getBaseline() == null) {
            int access = TrackerItemFieldHandler.getInstance(user).getUserItemAccess(issue);
            // The permission comes from the user's access bits on this item, checked for
            // issue_comment_add.
            canAddCommentsAttachments = TrackerPermission.issue_comment_add.check(access);
        }
        request.setAttribute("canAddCommentsAttachments", canAddCommentsAttachments);

        List<TrackerItemAttachmentGroup> itemAttachments = getAttachments(request, revision);
        request.setAttribute("itemAttachments", itemAttachments);

        request.setAttribute("requestURI", issue.getUrlLink());

        // An absent showAllComment request parameter is exposed as false.
        request.setAttribute("showAllComment", showAllComment == null ? Boolean.FALSE : showAllComment);
    }

    /**
     * Items of a review tracker take their attachments from the resolved review item through
     * ReviewSupport. All other items take them from a layout decorator initialised on the given
     * revision.
     */
    protected List<TrackerItemAttachmentGroup> getAttachments(HttpServletRequest request, TrackerItemRevisionDto item) {
        if (item.getDto() != null && item.getDto().getTracker().isReview()) {
            TrackerItemDto reviewItem = item.getDto();
            UserDto user = ControllerUtils.getCurrentUser(request);
            // The review item is resolved before its attachments are read, and the first resolved
            // entry is used.
            List<ReviewItemDto> resolved = reviewControllerSupport.resolveReviewItems(user, Collections.singletonList(new ReviewItemDto(reviewItem)), null, true);

            return reviewSupport.getAttachments(request, resolved.get(0));
        }

        TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
        decorator.initRow(item, 0, 0);
        return decorator.getAttachments(false);
    }

    /**
     * Publishes the label ids and tracker type constants that the fragments compare fields
     * against.
     */
    private void setConstants(HttpServletRequest request) {
        request.setAttribute("GROUP_TRACKER", EntityCache.TRACKER_TYPE);
        request.setAttribute("STATUS_ID", TrackerItemFieldHandler.STATUS_LABEL_ID);
        request.setAttribute("PRIORITY_ID", TrackerItemFieldHandler.PRIORITY_LABEL_ID);
        request.setAttribute("ASSIGNED_TO_ID", TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
        request.setAttribute("SUPERVISOR_LABEL_ID", TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
        request.setAttribute("NAME_LABEL_ID", 3);
        request.setAttribute("DESCRIPTION_LABEL_ID", 80);
        request.setAttribute("STAFF_LABEL_ID", TrackerItemFieldHandler.STAFF_LABEL_ID);
    }

    /**
     * Builds the edit form fragment. Its only caller reaches it only when revision is null, so the
     * revision passed on to lookups and attributes is null here.
     */
    private String renderEditableView(HttpServletRequest request,
                                      EditIssueCommand form,
                                      Integer revision,
                                      TrackerItemDto issue,
                                      boolean showDescription,
                                      TrackerItemFieldHandler handler,
                                      Boolean showAllComment,
                                      boolean filterFields,
                                      Integer reportId) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        //populate form
        form.populateRequest(request);
        form.hideFields(TrackerItemFieldHandler.STATUS_LABEL_ID);

        request.setAttribute("itemEditable", handler.isEditable(issue));
        request.setAttribute("item", issue);
        request.setAttribute("trackerId", issue.getTracker().getId());
        request.setAttribute("addUpdateTaskForm", form);
        request.setAttribute("revision", revision);
        // Attachments can be inserted through Office only when Office editing is enabled in the
        // configuration.
        request.setAttribute("canInsertAttachmentViaOffice", Config.getOfficeEditConfig().isEnabled());

        setOfficeEdtiUrl(request, user, issue);
        // Relations are loaded for the unversioned item, using the null revision.
        addAssociations(issue, revision, request);

        TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
        TrackerItemRevisionDto issueRevision = trackerItemDao.findRevision(ControllerUtils.getCurrentUser(request), issue.getId(), revision);
        decorator.initRow(issueRevision, 0, 0);

        request.setAttribute("decorated", decorator);

        // Comments are allowed here, but addAttachments still refuses them if the loaded revision
        // carries a baseline.
        addAttachments(request,user, issue, issueRevision, decorator, true, showAllComment);

        request.setAttribute("wikiFieldSizes", userSettingSupport.getUserSetting(user, UserSetting.ISSUE_WIKI_FIELD_SIZES));

        GlobalMessages.setDisabledForRequest(request, true);

        //display the properties not the description
        request.setAttribute("showDescription", showDescription);

        setLockAttributes(request, issue, user);

        // Unlike the read-only view, the editable view always collects stats across all reviews of
        // the issue.
        Map<ReviewItemDto, Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus>> itemReviewStats = reviewControllerSupport.getItemReviewStats(user, issue, null, true);

        //it is enough only the id here
        for(ReviewItemDto item : itemReviewStats.keySet()) {
            // Each key's review reference is replaced with a wrapper around the cached tracker
            // item that has the same id.
            TrackerItemDto review = EntityCache.getInstance(user).getTrackerItem(item.getReview().getId());
            item.setReview(new TrackerItemReferenceWrapperDto(review));
        }

        request.setAttribute("itemReviewStats", itemReviewStats);

        Map<ReviewItemDto, ReviewStats> itemReviewStatsCombined = reviewControllerSupport.getItemReviewStatsCombined(itemReviewStats);

        request.setAttribute("itemReviewStatsCombined", itemReviewStatsCombined);

        // Only when asked, the field ids of the extended document view, mandatory fields included,
        // are exposed for the tracker and report.
        if (filterFields) {
            ExtendedDocumentViewConfiguration extendedViewConfiguration = extendedViewSupport.loadConfigurationWithMandatoryFields(request, issue.getTracker(), reportId);
            request.setAttribute("extendedViewFields", extendedViewConfiguration.getFieldIds());
        }

        // For test sets the test cases field is hidden in the form. The form object set as
        // addUpdateTaskForm above is the same instance, so hiding it this late still takes effect
        // before the JSP renders.
        if (issue.isA(TrackerTypeDto.TESTSET)) {
            TrackerLayoutDto itemLayout = TrackerItemFieldHandler.getInstance(user).getItemLayout(issue);
            if (itemLayout != null) {
                TrackerLayoutLabelDto testCasesField = testLibrarySupport.getTestCasesField(itemLayout.getFields());
                if (testCasesField != null) {
                    form.hideFields(testCasesField.getId());
                }
            }
        }

        return ControllerUtils.renderJSP(request, DOCVIEW_EDIT_PROPERTIES_JSP);
    }

    /**
     * isLocked and locker are set only when another user holds the lock. A lock held by the
     * current user, or no lock, leaves both unset.
     */
    private void setLockAttributes(final HttpServletRequest request, TrackerItemDto issue, UserDto user) {
        if (trackerItemManager.isLockedByAnotherUser(user, issue.getId())) {
            request.setAttribute("isLocked", Boolean.TRUE);
            request.setAttribute("locker", trackerItemManager.getLocker(user, issue.getId()));
        }
    }

    /**
     * Single-item save. The answer map from saveIssueProperties is serialized with Jackson into
     * the JsonView body.
     */
    @RequestMapping(value = "/trackers/ajax/saveIssueProperties.spr", method = RequestMethod.POST)
    public JsonView saveProperties(HttpServletRequest request,
                                   HttpServletResponse response,
                                   @RequestParam(value = "task_id", required = false) Integer taskId,
                                   @ModelAttribute("addUpdateTaskForm") @Valid EditIssueCommand form,
                                   BindingResult bindingResult,
                                   Model model) throws JsonGenerationException, JsonMappingException, IOException,
                                                       AccessRightsException {
        ObjectMapper jsonMapper = new ObjectMapper();
        Map<String, Object> answer = saveIssueProperties(request, response, taskId, form, bindingResult, model);
        return new JsonView(jsonMapper.writeValueAsString(answer));
    }

    /**
     * Shared save step for the single and batch endpoints. It checks the lock, converts any HTML
     * description, runs the inherited postRequest, and returns a map that reports success or lists
     * the messages.
     */
    private Map<String, Object> saveIssueProperties(HttpServletRequest request, HttpServletResponse response, Integer taskId, EditIssueCommand form, BindingResult bindingResult, Model model) throws AccessRightsException {
        // The lock check runs before anything is converted or saved.
        throwExceptionIfLocked(form, request);

        // An HTML description is turned into wiki text before postRequest, so that wiki text is
        // what gets saved.
        if (form.getDescriptionHtml() != null) {
            setDescriptionFromHtml(request, form);
        }

        // Double-brace initialisation: an anonymous ForwardUrls subclass sets the card editor URLs
        // in its instance initialiser.
        postRequest(form, bindingResult, request, response, model, new ForwardUrls() {{
            this.submitNewUrl = "/cardboard/editCard.spr";
            this.editJSPPage = "/agile/includes/editCard.jsp";
            this.cancelUrl = "/agile/includes/close.jsp";
        }}, true);
        InfoMessages infoMessages = GlobalMessages.getInstance(request).getInfoMessages();
        // Success needs both no binding errors and no info messages. For task 42 the answer is
        // {"success": true, "task_id": "42"}, with the id as a string.
        if (!bindingResult.hasErrors() && infoMessages.isEmpty()) {
            Map<String, Object> answer = new HashMap<String, Object>();
            answer.put("success", Boolean.TRUE);
            answer.put("task_id", taskId.toString());
            return answer;
        } else {
            SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
            List<ObjectError> errors = bindingResult.getAllErrors();
            List<String> messages = new ArrayList<String>();
            // Each binding error is resolved through its code and arguments, without a default
            // message. The errors held in the info messages are appended after them.
            for (ObjectError error : errors) {
                String message = resolver
                        .getMessage(error.getCode(), error.getArguments());
                messages.add(message);
            }

            messages.addAll(infoMessages.getErrors());
            // The info messages are cleared once copied into the answer, so a later save that
            // reads the same InfoMessages instance starts empty. The answer then has the shape
            // {"messages": [...], "task_id": "42"}.
            infoMessages.clear();
            Map<String, Object> answer = new HashMap<String, Object>();
            answer.put("messages", messages);
            answer.put("task_id", taskId.toString());
            return answer;
        }
    }

    /**
     * Batch save. formData maps each task id to that item's form parameters, for example {"42":
     * {...}, "57": {...}}, and Jackson turns the keys into Integers. The result maps each task id
     * to its own answer.
     */
    @RequestMapping(value = "/ajax/saveMultipleIssueProperties.spr", method = RequestMethod.POST)
    public JsonView saveMultipleIssueProperties(HttpServletRequest request, HttpServletResponse response, @RequestParam("forms") String formData, Model model) {
        ObjectMapper mapper = new ObjectMapper();
        TypeReference<Map<Integer, Map<String, String>>> valueType = new TypeReference<Map<Integer, Map<String, String>>>() {

        };
        try {
            Map<Integer, Map<String, Object>> result = new HashMap<>();
            Map<Integer, Map<String, String>> forms = mapper.readValue(formData, valueType);
            for (Map.Entry<Integer, Map<String, String>> entry : forms.entrySet()) {
                Map<String, String> params = entry.getValue();
                // Each entry runs against a request wrapper that serves that entry's parameters,
                // so the forms never share bound values.
                TimeRecordingController.HttpServletRequestMapper requestMapper = new TimeRecordingController.HttpServletRequestMapper(request, params);
                ExtendedServletRequestDataBinder binder = bindForm(requestMapper);
                BindingResult bindingResult = binder.getBindingResult();

                EditIssueCommand form = (EditIssueCommand) bindingResult.getTarget();
                // Validation is called explicitly here, because these forms are bound by hand and
                // @Valid does not apply.
                form.validate(null, requestMapper);

                // The map key is the task id for that save, and the same key is used for its
                // answer.
                Map<String, Object> answer = saveIssueProperties(requestMapper, response, entry.getKey(), form, bindingResult, model);
                result.put(entry.getKey(), answer);
            }

            String jsonResult = new ObjectMapper().writeValueAsString(result);
            return new JsonView(jsonResult);
        } catch (Exception e) {
            logger.warn("Couldn't parse form data", e);
        }
        return JsonView.FALSE;
    }

    /**
     * Converts the posted HTML description to wiki markup with the item as conversion scope, and
     * overwrites the item's description with the result.
     */
    private void setDescriptionFromHtml(HttpServletRequest request, EditIssueCommand form) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        IdentifiableDto scope = form.getTrackerItem();

        String wiki = new HtmlToWikiConverter().convertHtmlToWiki(form.getDescriptionHtml(), new ConversionContext(request, user, scope));
        form.getTrackerItem().setDescription(wiki);
    }

    /**
     * Sets the relation attributes for both properties fragments, filtered by the user's relation
     * direction and excluded tracker types.
     */
    private void addAssociations(TrackerItemDto issue, Integer revision, HttpServletRequest request) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        List<String> excludedTrackerTypes = versionControllerSupport.getExcludedTrackerTypes(user);
        RelationDirection relationDirection = versionControllerSupport.getRelationDirection(user);

        // The user's excluded tracker type list is passed through the list overload of
        // getExcludedTrackerTypes before being handed to the reference lookup.
        TrackerItemReferenceData referenceData = trackerItemRelationsControllerSupport.getTrackerItemReferenceData(issue, revision, request, versionControllerSupport.getExcludedTrackerTypes(excludedTrackerTypes));

        // Reference lists are exposed only for the directions the user selected. For OUTGOING,
        // only outgoingReferences is set and incomingReferences stays absent.
        if (relationDirection.equals(RelationDirection.INCOMING) || relationDirection.equals(RelationDirection.BOTH_WAY)) {
            request.setAttribute("incomingReferences", referenceData.getIncomingReferences());
        }

        if (relationDirection.equals(RelationDirection.OUTGOING) || relationDirection.equals(RelationDirection.BOTH_WAY)) {
            request.setAttribute("outgoingReferences", referenceData.getOutgoingReferences());
        }

        // BOTH_WAY, and any other direction, keep the total count. INCOMING and OUTGOING switch to
        // the matching single-direction count.
        Integer referenceCount = referenceData.getReferenceCount();
        if (relationDirection.equals(RelationDirection.INCOMING)) {
            referenceCount = referenceData.getIncomingReferenceCount();
        } else if (relationDirection.equals(RelationDirection.OUTGOING)) {
            referenceCount = referenceData.getOutgoingReferenceCount();
        }

        // Associations, their count and suspect links are exposed whatever the direction.
        request.setAttribute("incomingAssociations", referenceData.getIncomingAssociations());
        request.setAttribute("outgoingAssociations", referenceData.getOutgoingAssociations());
        request.setAttribute("associationCount", referenceData.getAssociationCount());

        request.setAttribute("referenceCount", referenceCount);
        request.setAttribute("outgoingSuspectLinksByIssue", referenceData.getOutgoingSuspectLinksByIssue());
        request.setAttribute("referenceData", referenceData);

        int access = TrackerItemFieldHandler.getInstance(user).getUserItemAccess(issue);
        // The user's access bits on the item decide whether the association-create control is
        // offered.
        boolean canCreateAssociation = TrackerPermission.issue_association_edit.check(access);
        request.setAttribute("canCreateAssociation", canCreateAssociation);
    }

    /**
     * Builds an onclick script string for adding a comment through Office. For item 42 it has the
     * form "OfficeEdit.addComment(42,'<uri>', '<contextPath>'); return false;".
     */
    private void setOfficeEdtiUrl(HttpServletRequest request, UserDto user, TrackerItemDto item) {
        String fullpath = OfficeUtils.createLiveEditURI(OfficeEditTarget.AddComment, "comment-", user, item.getId());
        String url = "OfficeEdit.addComment(" + item.getId() + ",'" + fullpath + "', '" + request.getContextPath() + "'); return false;";
        request.setAttribute("officeCommentAddUrl", url);
    }

    /**
     * Turns a BindException raised in this controller into a 400 response whose body is HTML. The
     * body holds each resolved error message, HTML-escaped and followed by "<br/>", so two errors
     * give "A<br/>B<br/>". With no errors the body is empty.
     */
    @ExceptionHandler(BindException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public String handleBindException(HttpServletRequest request, BindException ex) {
        StringBuilder builder = new StringBuilder();

        if (ex.getBindingResult() != null && ex.getBindingResult().getAllErrors() != null) {
            SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

            for (ObjectError error : ex.getBindingResult().getAllErrors()) {
                // When a code cannot be resolved, the error's default message is used instead.
                String message = resolver.getMessage(error.getCode(), error.getArguments(), error.getDefaultMessage());
                builder.append(StringEscapeUtils.escapeHtml4(message));
                builder.append("<br/>");
            }
        }

        return builder.toString();
    }

    /**
     * Binds one batch entry onto a fresh EditIssueCommand. The command is reset and its editors
     * are registered on the binder before bind runs, and the binder is returned so the caller can
     * read the binding result and its target form.
     */
    private ExtendedServletRequestDataBinder bindForm(TimeRecordingController.HttpServletRequestMapper request) {
        EditIssueCommand form = new EditIssueCommand();
        form.reset(null, request, true);
        ExtendedServletRequestDataBinder binder = new ExtendedServletRequestDataBinder(form);
        form.initBinder(binder, new ServletWebRequest(request));
        binder.bind(request);
        return binder;
    }

}
