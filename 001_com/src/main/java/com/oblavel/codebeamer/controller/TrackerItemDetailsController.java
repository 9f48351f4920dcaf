/*
 * Builds the model and picks the view for a tracker item's details page. The page can show the
 * item at its head version, at an older version or inside a baseline, together with its comments,
 * escalations, children, references, reviews, history, baselines, branches and source control
 * commits. displayTrackerItem resolves the revision, handles branch and lock state, then calls
 * prepareNavigation, prepareItems and the test case, test set and test run helpers, which all
 * write into one shared model map. Some helpers read entries that earlier steps put there
 * ("layout", "decorated"), so the call order matters. getLimit turns the viewed revision into a
 * cutoff date that each section uses to drop newer data.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.review.ReviewStats;
import com.oblavel.codebeamer.controller.scm.ScmRepositoryManagerController;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.CommentSubscriptionSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.HistoryEntryVersionReferenceDto;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TrackerItemDetailsControllerSupport;
import com.oblavel.codebeamer.controller.support.VersionUrlBuilder;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.relations.TrackerItemRelationsControllerSupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.controller.testmanagement.TestParametersOverviewModel;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestCaseRunTestStepsTableAccessor;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRunnerEngine;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.manager.testmanagement.TestingManager;
import com.oblavel.codebeamer.manager.testmanagement.parameters.storage.ParametersConfigurationAccessor;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewStats;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.servlet.bugs.TrackerBrowseForm;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentCommand;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditTarget;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.TrackerItemMenuUtils;
import com.oblavel.codebeamer.ui.view.shared.TrackerItemActionMenuHelper;
import com.oblavel.codebeamer.ui.view.table.CombinedTrackerAndNameLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemHistoryDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemRevisionDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerMultiLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.TrackerItemStateHistoryPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class TrackerItemDetailsController extends AbstractJsonController {

    /**
     * Only the presence of this request parameter matters, not its value; when present,
     * prepareItems skips paging of the comment and attachment groups.
     */
    private static final String SHOW_ALL_PARAM = "allcomment";
    /**
     * When this parameter is present, prepareItemHistory returns the whole history instead of its
     * first page.
     */
    private static final String SHOW_ALL_HISTORY_PARAM = "allhistory";

    /**
     * Passed to the version URL builder as the trailing part of historyUrl, naming the history tab
     * pane and the task-details anchor.
     */
    private static final String HISTORY_TAB_URL_FRAGMENT = "orgDitchnetTabPaneId=task-details-history#task-details";
    /**
     * Shared Jackson mapper used only by getRelationsViewSetting and storeRelationsViewSetting to
     * convert the tracker-id to view-id map to and from JSON.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * A revision with more changes than this is shown as a clone that holds only its first 20
     * changes, and the full revision is kept in the truncatedRevisionItems model entry under its
     * version.
     */
    private static final int MAX_CHANGES_DISPLAYED_PER_REVISION = 20;

	/** The logger instance. */
	private static Logger logger = Logger.getLogger(TrackerItemDetailsController.class);

    /**
     * Model key under which prepareNavigation stores the URL the page links back to.
     */
    public static final String BACK_URL = "backURL";

    /** The maximum number of commits that are loaded from SCC. */
    public static final int MAX_COMMITS = 100;

	/**
	 * Used as the field layout of every reference view that getViews creates, joined as a
	 * comma-separated list in this order.
	 */
	public static final List<Integer> RELATED_ISSUE_COLUMNS = Collections.unmodifiableList(Arrays.asList(73, 0, 2, 3, 7, 31, 4, 6, 5, 8, 9));
	/**
	 * Ten entries that pair each index 0 to 9 with the entry of TrackerItemManager.FILTERS at that
	 * index; neither this list nor FILTER_MAP can be modified.
	 */
	public static final List<ReadOnlyNamedDto> FILTER_LIST = Collections.unmodifiableList(Arrays.asList(new ReadOnlyNamedDto(0, TrackerItemManager.FILTERS[0]), new ReadOnlyNamedDto(1, TrackerItemManager.FILTERS[1]), new ReadOnlyNamedDto(2, TrackerItemManager.FILTERS[2]), new ReadOnlyNamedDto(3, TrackerItemManager.FILTERS[3]), new ReadOnlyNamedDto(4, TrackerItemManager.FILTERS[4]), new ReadOnlyNamedDto(5, TrackerItemManager.FILTERS[5]), new ReadOnlyNamedDto(6, TrackerItemManager.FILTERS[6]), new ReadOnlyNamedDto(7, TrackerItemManager.FILTERS[7]), new ReadOnlyNamedDto(8, TrackerItemManager.FILTERS[8]), new ReadOnlyNamedDto(9, TrackerItemManager.FILTERS[9])));
	/**
	 * Integer-keyed lookup over FILTER_LIST, built by PersistenceUtils.createLookupMap.
	 */
	public static final Map<Integer, ReadOnlyNamedDto> FILTER_MAP = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(TrackerItemDetailsController.FILTER_LIST));

	//views
	private String trackerItemView;
    /**
     * Used instead of trackerItemView when the item's tracker type is a category type.
     */
    private String configItemView;
	/**
	 * Returned by displayTrackerItem when the request has no user principal or no revision or item
	 * could be found.
	 */
	private String errorView;

	//daos
	private TrackerDao trackerDao;
	private TrackerItemDao trackerItemDao;
	private TrackerViewDao trackerViewDao;
    private TrackerLayoutDao trackerLayoutDao;

	//managers
	private TrackerViewManager trackerViewManager;
    private ArtifactManager artifactManager;
	private ProjectManager projectManager;
	private TrackerManager trackerManager;
	private EntityLabelManager entityLabelManager;
    protected TrackerItemManager trackerItemManager;
	private TrackerItemEscalationDao trackerItemEscalationDao;
    private ScmChangeSetDao scmChangeSetDao;
    private LicenseCode licenseCode;
    private WikiMarkupProcessor wikiMarkupProcessor;

    private VersionUrlBuilder versionUrlBuilder;

    @Autowired
    private ScmRepositoryManager scmRepositoryManager;

    @Autowired
    private TestRunManager testRunManager;

    @Autowired
    private TestingManager testingManager;

    @Autowired
    private UserSettingSupport userSettingSupport;

    @Autowired
    private TrackerItemReviewDao trackerItemReviewDao;

    @Autowired
    private ApplicationContext ctx;

	@Autowired
	private DtoFieldRenderers trackerItemFieldRenderers;

    @Autowired
    private AddAttachmentSupport addAttachmentSupport;

    @Autowired
    protected TrackerItemMenuUtils trackerItemMenuUtils;

    @Autowired
    private CommentSubscriptionSupport commentSubscriptionSupport;

    @Autowired
    private ReviewControllerSupport reviewControllerSupport;

    @Autowired
    private BranchSupport branchSupport;

    @Autowired
    private TrackerItemActionMenuHelper trackerItemActionMenuHelper;

    @Autowired
    private TrackerItemDetailsControllerSupport trackerItemDetailsControllerSupport;

	/**
	 * Resolves the requested revision and fills the page model. It throws AccessRightsException
	 * when the item is a branch item and the user lacks branch_view on its project. It returns
	 * errorView when there is no user principal or no item. A revision that names a baseline but
	 * no version is redirected to that baseline's page instead of being rendered.
	 */
	public ModelAndView displayTrackerItem(final HttpServletRequest request, final Integer trackerItemId) throws AccessRightsException {
		final UserDto user = (UserDto)request.getUserPrincipal();
        final EntityCache cache = EntityCache.getInstance(user);

		final TrackerItemRevisionDto revision = trackerItemMenuUtils.findRevision(request, trackerItemId, user);
		// A baseline with no item version refers to the baseline as a whole, so no item page is
		// built and the user is redirected.
		if (revision != null && revision.getVersion() == null && revision.getBaseline() != null) {
			return redirectToBaselineHomePage(revision.getBaseline(), cache);
		}

		final TrackerItemDto trackerItem = (revision != null ? revision.getDto() : null);
		if (trackerItem != null && user != null) {
		    final boolean canViewBranches = EntityCache.getInstance(user).hasPermission(trackerItem.getProject(), ProjectPermission.branch_view);
		    if (trackerItem.isBranchItem() && !canViewBranches) {
		        throw new AccessRightsException("User " + user + " has no permission for viewing this branch.");
		    }
			final Map<String, Object> model = new HashMap<String, Object>();

			// The branch switch warning is best effort: any Throwable is logged at info level and
			// the page renders without a warning. An exception here also skips the session update
			// at the end of this block.
			try {
			    final TrackerDto tracker = trackerItem.getTracker();
			    Integer trackerId = tracker.getId();
	            // For an item in a branch tracker, trackerId becomes the tracker the branch was
	            // made from, so the session is keyed by that tracker. trackerOrBranchId is the
	            // item's branch id, or that same tracker id for a master item.
	            if (tracker.isBranch()) {
	                trackerId = BranchDto.narrow(tracker).getTrackerIdOfBranch();
                }
                Integer trackerOrBranchId = trackerItem.getBranch() != null ? trackerItem.getBranch().getId() : trackerId;

                // The skipBranchSwitchWarning parameter suppresses only the warning; the session
                // is still updated below.
                if (request.getParameter("skipBranchSwitchWarning") == null) {
    		        final Integer trackerOrBranchIdInSession = branchSupport.getTrackerOrBranchIdFromSession(request, trackerId);
                    final Integer lastVisitedTrackerId = branchSupport.getLastVisitedTrackerIdFromSession(request);
                    final TrackerDto lastVisitedTracker = cache.getTracker(lastVisitedTrackerId);

                    boolean showWarningOfDifferentTrackers = false;
                    if (tracker != null && lastVisitedTracker != null) {

                        // Warning appears if last tracker in session is branch while tracker of tracker item (master) is not branch or vice versa.
                        // otherwise not shown
                        showWarningOfDifferentTrackers = (lastVisitedTracker.isBranch() && !tracker.isBranch()) || (!lastVisitedTracker.isBranch() && tracker.isBranch());
                    }
                    // A warning is shown when the session remembers another branch or master for
                    // this tracker, or when exactly one of the last visited tracker and this
                    // item's tracker is a branch. For example, if the session holds branch 17 for
                    // tracker 5 and the item is on master (trackerOrBranchId 5), the warning
                    // targets master.
                    if ( (trackerOrBranchIdInSession != null && !trackerOrBranchIdInSession.equals(trackerOrBranchId)) ||
                         showWarningOfDifferentTrackers) {
                        final TrackerDto originalTracker = cache.getTracker(trackerId);
                        final TrackerDto localizedTracker = trackerManager.localize(request.getLocale(), originalTracker != null ? originalTracker : tracker);

                        String targetName = localizedTracker.getName();
                        final Integer revisionId = Common.tryToCreateInteger(request.getParameter("revision"));

                        // The id sent to the branch hierarchy JSON falls back from the master item
                        // to the original item. It is the item's own id when the item is not a
                        // branch item or has neither.
                        TrackerItemDto originalItem = trackerItem.getBranchMasterItem();
                        if (originalItem == null) {
                            originalItem = trackerItem.getBranchOriginalItem();
                        }
                        final Integer originalItemId = trackerItem.isBranchItem() && originalItem != null? originalItem.getId() : trackerItem.getId();

                        model.put("branchSwitchWarningBranchesJSON", branchSupport.getSimpleBranchHierarchyJSONString(user, tracker, revisionId, originalItemId));
                        if (trackerItem.isBranchItem() == true) {
                            final TrackerDto branchTracker = cache.getTracker(trackerOrBranchId);
                            targetName += " - " + branchTracker.getName();
                        } else {
                            final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
                            targetName += " - " + resolver.getMessage("tracker.branching.master.name");
                        }
                        // A target id of 0 is used for master items. The target name is the
                        // localized tracker name followed by either the branch tracker's name or
                        // the localized master label.
                        model.put("branchSwitchWarningTargetId", trackerItem.isBranchItem() ? trackerOrBranchId : Integer.valueOf(0));
                        model.put("branchSwitchWarningTargetName", targetName);
                    }
                }
                // Remembers the branch or master just viewed for trackerId, so the next page
                // compares against this item.
                branchSupport.storeTrackerOrBranchInSession(request, trackerId, trackerOrBranchId);
			} catch (Throwable e) {
                request.setAttribute("branchSwitchWarningTargetName", null);
                logger.info("Cannot detect if branch switch warning should be shown or not. Skip warning. (Tracker Item Details page)", e);
            }

    		// head is the current cached item. headUrl stays null when the cache has no such item.
    		TrackerItemDto head = cache.getTrackerItem(trackerItemId);
    		boolean headRevision = true;
    		String headUrl = (head != null ? request.getContextPath() + head.getUrlLink() : null);
    		// A baseline revision is never the head. For an explicit version, headRevision holds
    		// only when it equals the cached head's version, and the version is then cleared.
    		// After that, URL building, getLimit and history truncation treat the page as the
    		// latest state with no cutoff.
    		if (revision.getBaseline() != null) {
    			headRevision = false;
    		} else if (revision.getVersion() != null) {
    			headRevision = (head != null && revision.getVersion().equals(head.getVersion()));
    			if (headRevision) {
    				revision.setVersion(null); // version does not need to be set for latest version
    			}
    			// A revision without submission data takes the item's modification time and
    			// modifier, so the page can still show who produced it and when.
    			if (revision.getSubmittedAt() == null) {
    				revision.setSubmittedAt(trackerItem.getModifiedAt());
    				revision.setSubmitter(trackerItem.getModifier());
    			}
    		}

    		model.put("task", trackerItem);
			model.put("taskRevision", revision);
			model.put("head", head);
			model.put("headUrl", headUrl);
			model.put("headRevision", headRevision);
			model.put("baseline", revision.getBaseline());
			model.put("typeName", trackerItem.getTypeName());
			// The head page links its history to the head URL and version. An older or baselined
			// revision builds the link from the revision itself.
			if (headRevision) {
				model.put("historyUrl", versionUrlBuilder.buildVersionUrl(request.getContextPath(), head.getUrlLink(), head.getVersion(), TrackerItemDetailsController.HISTORY_TAB_URL_FRAGMENT));
			} else {
				model.put("historyUrl", versionUrlBuilder.buildVersionUrlTrackerItemRevisionDto(request.getContextPath(), revision, TrackerItemDetailsController.HISTORY_TAB_URL_FRAGMENT));
			}

			final boolean isReleaseTypeTracker = TrackerTypeDto.RELEASE.equals(trackerItem.getTracker().getType());
			model.put("isRelease", isReleaseTypeTracker);
			// Release items point both request URIs at their details URL instead of the plain item
			// URL.
			if (trackerItem.isA(TrackerTypeDto.RELEASE)) {
				model.put("requestURI", trackerItem.getDetailsUrlLink());
				model.put("requestURIRevision", trackerItem.getDetailsUrlLinkVersioned(revision.getVersion()));
			} else {
				model.put("requestURI", trackerItem.getUrlLink());
				model.put("requestURIRevision", trackerItem.getUrlLinkVersioned(revision.getVersion()));
			}

			// Each rendered view is added to the user's navigation History, including views of
			// older revisions.
			History.add(user, trackerItem);

            final UserDto trackerLockedBy = artifactManager.getLocker(user, trackerItem.getTracker().getId());
            if (trackerLockedBy != null) {
                model.put("PAGE_LOCKER", trackerLockedBy);
            }
            // The item locker is looked up only when another user holds the lock. A lock held by
            // the current user therefore never sets itemLocker and never blocks editing below.
            final UserDto itemLockedBy = trackerItemManager.isLockedByAnotherUser(user, trackerItem.getId()) ? trackerItemManager.getLocker(user, trackerItem.getId()) : null;
            if (itemLockedBy != null) {
                model.put("itemLocker", itemLockedBy);
            }

			TrackerDto tracker = trackerManager.localize(request.getLocale(), trackerItem.getTracker());
			model.put("tracker", tracker);

			// Field access checks in prepareItems and below run through this resolver, which is
			// built for the viewed revision.
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache, revision);
			TrackerLayoutDto layout = trackerItemManager.getLayout(user, trackerItem, Boolean.TRUE);
			model.put("layout", layout);

			// The decorator initialised on the revision is stored as "decorated". prepareItems and
			// prepareReferringIssues read it back from the model, so it must be in place before
			// they run.
			TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
			decorator.initRow(revision, 0, 0);
			model.put("decorated", decorator);

			List<EntityLabelDto> entityLabels = entityLabelManager.findEntityLabelsByEntityAndUser(user, EntityCache.TRACKER_ITEM_TYPE, trackerItemId);
			model.put("entityLabels", entityLabels);

            final String actionMenuKey = (trackerItem.isConfigItem() ? "configItemActionsMenuBuilder" : "trackerItemActionsMenuBuilder");
            model.put("actionBuilder", actionMenuKey);

			// prepareItems reads "decorated" and fills most sections. The test case, test set and
			// test run helpers then replace "layout" with filtered copies, so they must follow the
			// put of "layout". setConstants only adds field id constants.
			prepareNavigation(request, model, trackerItem);
			prepareItems(request, model, user, cache, revision, layout, resolver);
            prepareTestCaseModel(request, model, user, revision);
            prepareTestSetModel(request, model, user, revision);
            prepareTestRunModel(request, model, user, trackerItem);
			setConstants(model);

			final UserDto currentUser = ControllerUtils.getCurrentUser(request);
			// detailsClosed is true only when the stored setting equals "1". Without a current
			// user the setting is an empty string, and a blank setting yields false.
			final String detailsClosed = (currentUser != null ? userSettingSupport.getUserSetting(currentUser, UserSetting.ISSUE_DETAILS_CLOSED) : "");
			request.setAttribute("detailsClosed", StringUtils.isBlank(detailsClosed) ? false : Boolean.valueOf(detailsClosed.equals("1")));

			// Editing needs a non-baseline revision, the resolver's approval, and no lock held by
			// another user.
			boolean editable = (revision.getBaseline() == null && resolver.isEditable(trackerItem) && itemLockedBy == null);
			request.setAttribute("editable", editable);

            int access = resolver.getUserItemAccess(trackerItem);
			// Comments can be added only outside baselines and with issue_comment_add in the item
			// access bits. Only then is a fresh, unsaved comment command prepared for the inline
			// form.
			boolean canAddComment = (revision.getBaseline() == null && TrackerPermission.issue_comment_add.check(access));
			request.setAttribute("canAddComment", canAddComment);
			if (canAddComment) {
                AddAttachmentCommand commentCommand = new AddAttachmentCommand();
				ArtifactDto comment = new ArtifactDto();
                commentCommand.setArtifact_id(comment.getId());
                commentCommand.setTracker_id(trackerItem.getTracker().getId());
                commentCommand.setTask_id(trackerItemId);
                // The default visibility set is joined with commas into the command. A null or
                // empty set leaves the command's visibility unset and puts no defaultVisibility on
                // the request.
                Set<String> visibility = addAttachmentSupport.getVisibility(TrackerItemFieldHandler.getInstance(cache), trackerItem, AddAttachmentSupport.DEFAULT_VISIBILITY);
                if (visibility != null && visibility.size() > 0) {
                    commentCommand.setVisibility(StringUtils.join(visibility, ','));
                    request.setAttribute("defaultVisibility", commentCommand.getVisibility());
                }
				request.setAttribute("commentCommand", commentCommand);
				request.setAttribute("comment", comment);
                // Each reference-data entry becomes a request attribute of the same name. A
                // failure is logged at warn level and the page still renders without them.
                try {
                    final Map<String, Object> commentModel = addAttachmentSupport.getReferenceData(request, currentUser, commentCommand);
                    for (Map.Entry<String, Object> entry : commentModel.entrySet()) {
                        request.setAttribute(entry.getKey(), entry.getValue());
                    }
                } catch(Exception e) {
                    logger.warn("Unable to load comment model: " + e.getMessage());
                }
			}

            // Uses the same access bits as canAddComment, but checks issue_add and ignores
            // baselines.
            boolean canCreateSibling = TrackerPermission.issue_add.check(access);
            request.setAttribute("canCreateSibling", canCreateSibling);

            // Only items of test run trackers are checked against testRunManager; for every other
            // item the flag stays true.
            Boolean userHasPermissionToRunTestRun = Boolean.TRUE;

            if(TrackerTypeDto.TESTRUN.getId().equals(trackerItem.getTracker().getType().getId())) {
                if(!testRunManager.hasPermissionToExecuteTests(user, trackerItem)) {
                    userHasPermissionToRunTestRun = Boolean.FALSE;
                }
            }
            model.put("userHasPermissionToRunTestRun", userHasPermissionToRunTestRun);

            model.put("defaultTraceabilityDepth", 2);
            model.put("defaultTraceabilityIgnoreRedundants", TraceabilityUISupport.isIgnoreRedundantsInTab());

            model.put("branch", trackerItem.getBranch());
            // For branch items, originalItemId falls back from the master item to the original
            // item and then to the item itself. masterItemId is 0 when there is no master item.
            if (trackerItem.getBranch() != null) {
                TrackerItemDto originalItem = trackerItem.getBranchMasterItem();
                if (originalItem == null) {
                    originalItem = trackerItem.getBranchOriginalItem();
                }
                if (originalItem == null) {
                    originalItem = trackerItem;
                }
                model.put("originalItemId", originalItem != null? originalItem.getId() : Integer.valueOf(0));
                model.put("masterItemId", trackerItem.getBranchMasterItem() != null? trackerItem.getBranchMasterItem().getId() : Integer.valueOf(0));
            }

        	// Category-type trackers use configItemView and all others use trackerItemView, with
        	// the same model.
        	return new ModelAndView(TrackerTypeDto.isCategoryType(trackerItem.getTracker().getType()) ? configItemView : trackerItemView, model);
		}

		return new ModelAndView(errorView);
	}

    /**
     * Handles three cases. If the baseline artifact and its subject are both cached, it redirects
     * to the subject's URL for that baseline. If only the artifact is cached, it redirects to the
     * artifact's URL. Otherwise it redirects to the baseline's own URL. Each RedirectView is built
     * as context relative.
     */
    private ModelAndView redirectToBaselineHomePage(final Baseline baseline, final EntityCache cache) {
        final ArtifactDto baselineArtifact = cache.getArtifact(baseline.getId());
        if (baselineArtifact != null) {
            final ArtifactDto subject = cache.getArtifact(baselineArtifact.getGenericReferenceId());
            if (subject != null) {
                return new ModelAndView(new RedirectView(subject.getUrlLinkBaselined(baseline.getId()), true));
            } else {
                return new ModelAndView(new RedirectView(baselineArtifact.getUrlLink(), true));
            }
        } else {
	            return new ModelAndView(new RedirectView(baseline.getUrlLink(), true));
        }
    }

    /**
     * Stores the description's office edit URL (an empty string when null) and an inline script
     * for adding a comment through office editing. For item 42 and context "/app", the script
     * reads OfficeEdit.addComment(42,'<live edit path>', '/app'); return false;. It also stores
     * the change-polling URI under the same context path.
     */
    private void setOfficeEdtiUrl(HttpServletRequest request, Map<String, Object> model, UserDto user, TrackerItemDto item, String contextPath, TrackerItemFieldHandler itemFieldHandler, TrackerLayoutDto layout) {
        String url = "";
        String officeEditUrl = trackerItemMenuUtils.getDescriptionOfficeEditUrl(request, user, item, contextPath, itemFieldHandler, layout);
        model.put("officeEditUrl", StringUtils.trimToEmpty(officeEditUrl));
        String fullpath = OfficeUtils.createLiveEditURI(OfficeEditTarget.AddComment, "comment-", user, item.getId());
        url = "OfficeEdit.addComment(" + item.getId() + ",'" + fullpath + "', '" + contextPath+"'); return false;";
        model.put("officeCommentAddUrl", url);
        model.put("pollUri", contextPath+"/checkissuechanged.spr");
    }

    /**
     * Runs only for items of test case trackers. It always adds the test run tracker entries and
     * always hides the parameters field, but adds test steps and the parameters overview only when
     * the tracker supports test management.
     */
    private void prepareTestCaseModel(HttpServletRequest request, Map<String, Object> model, UserDto user, TrackerItemRevisionDto revision) {
        TrackerItemDto trackerItem = revision.getDto();
        if (TrackerTypeDto.TESTCASE.isInstance(trackerItem.getTracker())) {


            model.putAll(prepareTestCaseAndTestSetRunModel(request, user, trackerItem, revision));

            // test steps are only present when the tracker supports test management
            if (testingManager.supportsTestManagement(user, trackerItem.getTracker())) {
                TestCase testCase = new TestCase(trackerItem, user, ctx);
                model.put("testSteps", testCase.getTestSteps());
                model.put("TEST_STEPS_FIELD_NAME", "Test Steps");
                model.put("testParametersOverviewModel", new TestParametersOverviewModel(testCase, user, null, ctx));
            }
            hideTestParametersField(model);
        }
    }

    /**
     * Returns an immutable map, so callers merge it with putAll rather than changing it.
     * hasTestRuns is always the string "true", whatever the set of test run trackers holds.
     */
    private Map<String, Object> prepareTestCaseAndTestSetRunModel(HttpServletRequest request, UserDto user, TrackerItemDto trackerItem, TrackerItemRevisionDto revision) {
        final Set<TrackerDto> availableTestRunTrackers = testRunManager.findTestRunTrackersForTracker(user, trackerItem.getTracker());

        return ImmutableMap.of("hasTestRuns", "true", "availableTestRunTrackers", availableTestRunTrackers);
    }

    /**
     * Runs only for items of test set trackers. It lists the set's test cases or nested sets,
     * marks the parameters overview for lazy loading, and hides the parameters field.
     */
    private void prepareTestSetModel(HttpServletRequest request, Map<String, Object> model, UserDto user, TrackerItemRevisionDto revision) {
        TrackerItemDto trackerItem = revision.getDto();
        if (TrackerTypeDto.TESTSET.isInstance(trackerItem.getTracker())) {

            TestSet testSet = new TestSet(trackerItem, user, ctx);
            List<TrackerItemDto> testCases = testSet.getTestCasesOrSets();

            // In a baseline view, the live list is replaced by the revisions the baseline
            // recorded, as built by loadItemsUnderBaseline.
            if (revision.getBaseline() != null) {
                testCases = loadItemsUnderBaseline(user, revision, testCases);
            }

            model.put("testSetTestCases", testCases);

            model.putAll(prepareTestCaseAndTestSetRunModel(request, user, trackerItem, revision));
            model.put("TEST_CASES_FIELD_NAME", "Test Cases");
            model.put("testParametersOverviewModelLazyLoading", Boolean.TRUE);

            hideTestParametersField(model);
        }
    }

    /**
     * @param user      - the user
     * @param revision  - the revision
     * @param testCases - the test cases
     */
    public List<TrackerItemDto> loadItemsUnderBaseline(final UserDto user, final TrackerItemRevisionDto revision, List<TrackerItemDto> testCases) {
        final Baseline baseline = revision.getBaseline();
        baseline.getItemRevisions(PersistenceUtils.grabIds(testCases));

        // A revision request is built only for items the baseline has a revision for, so the rest
        // drop out. For ids 10, 11 and 12 with baseline revisions for 10 and 12, two requests are
        // built.
        List<TrackerItemRevisionDto> itemRevisions1 = new ArrayList<TrackerItemRevisionDto>();
        for (Integer itemId : PersistenceUtils.grabIds(testCases)) {
            Integer itemRevision = baseline.getItemRevision(itemId);
            if (itemRevision != null) {
                itemRevisions1.add(new TrackerItemRevisionDto(itemId, itemRevision, baseline));
            }
        }

        // The DAO loads the requested revisions for this user. The returned list's members and
        // order decide the result.
        itemRevisions1 = trackerItemDao.findRevisions(user, itemRevisions1);

        //reload test cases for this baseline
        List<TrackerItemDto> baselinedTestCases = new ArrayList<TrackerItemDto>();
        for(TrackerItemRevisionDto itemRevision : itemRevisions1) {
            baselinedTestCases.add(itemRevision.getDto());
        }

        // Only the local parameter is reassigned; the caller's list is left as it was.
        testCases = baselinedTestCases;
        return testCases;
    }

    /**
     * Do not show %$Parameters field on the item's details form.
     * @param model - the model where the layout is taken from
     */
    private void hideTestParametersField(Map<String, Object> model) {
        // test parameters is always hidden on the details page in its generic form
        filterFields(model, ParametersConfigurationAccessor.TestParametersFieldPredicate);
    }

    /**
     * Returns at once for items outside test run trackers. Plain test case runs stop after
     * "testRun" is stored. Test set runs go on to check for a deleted configuration and missing
     * essential fields, compute progress, and remove fields the run view shows in its own form.
     */
    private void prepareTestRunModel(HttpServletRequest request, Map<String, Object> model, UserDto user, TrackerItemDto trackerItem) {
        if (!TrackerTypeDto.TESTRUN.isInstance(trackerItem.getTracker())) {
            return;
        }
        final GlobalMessages gm = GlobalMessages.getInstance(request);
        final TestRun testRun = new TestRun(trackerItem, user, ctx);

        // The info message goes to GlobalMessages for this request, not into the model.
        if(testRun.hasSkippedParameters(false)) {
            gm.info("testrunner.has.skipped.parameter.info");
        }

        model.put("testRun", testRun);
        if (!testRun.isTestSetRun()) {
            return;
        }

        boolean missingTestSetOrConfig = false;
        // A deleted test configuration produces a warning message and sets missingTestSetOrConfig.
        // Rendering goes on regardless.
        if (testRun.isTestConfigurationMissing()) {
            gm.warn("tracker.testRun.testConfigurationDeleted.error");
            missingTestSetOrConfig = true;
        }
        model.put("missingTestSetOrConfig", missingTestSetOrConfig);

        final Collection<String> missingEssentialFields = testRunManager.getMissingEssentialFields(user, trackerItem.getTracker());
        final boolean hasMissingEssentialFields = CollectionUtils.isNotEmpty(missingEssentialFields);
        model.put("missingEssentialFields", missingEssentialFields);

        final List<TestRun> testCaseRuns = testRun.getChildTestRuns();

        // When any essential field is missing, the test case list, the percentage and the
        // testSetOrTestCaseMissing flag are all skipped.
        if(!hasMissingEssentialFields) {
            final List<TrackerItemDto> testCases = testRun.getTestCases();

            // Progress is child runs divided by test cases, times 100, rounded. For example, 3
            // child runs over 4 test cases gives 75, and a null child list counts as 0 runs.
            long totalTestCasePercentage = Math.round(100 * (double) (testCaseRuns != null ? testCaseRuns.size() : 0)
                    / (double) testCases.size());
            model.put("testRunTestCases", testCases);
            model.put("totalTestCasePercentage", new Integer((int) totalTestCasePercentage));
            if(CollectionUtils.isEmpty(testCases)) {
                model.put("testSetOrTestCaseMissing", Boolean.TRUE);
            }
        }

        final TestRunnerEngine engine = new TestRunnerEngine(user, testRun, ctx, request);

        // When the run has no child list, the method returns here, so engine, testSetRun and
        // testCaseRuns are not stored and the layout keeps all its fields.
        if (testCaseRuns == null) {
            return;
        }

        // Matches fields labelled exactly "Running time" or "Tests", plus the fields found by the
        // test case table finder and the test step results table finder.
        final Predicate<TrackerLayoutLabelDto> removeIf = Predicates.or(
            new Predicate<TrackerLayoutLabelDto>() {
                @Override
                public boolean apply(TrackerLayoutLabelDto field) {
                    return field.getLabel().equals("Running time") || field.getLabel().equals("Tests");
                }
            }, TestSet.TEST_CASE_TABLE_FINDER, TestCaseRunTestStepsTableAccessor.TEST_STEPS_RESULTS_TABLE_FINDER
        );

        filterFields(model, removeIf);

        model.put("testSetRun", testRun);
        model.put("testCaseRuns", testCaseRuns);
        model.put("engine", engine);
    }

    /**
     * Filter layout's fields that matches predicate
     * @param model - filter fields in the model's "layout" field
     * @param removeIf - the predicate that filters fields
     */
    private void filterFields(Map<String, Object> model, final Predicate<TrackerLayoutLabelDto> removeIf) {
        // Expects a TrackerLayoutDto under "layout" and removes matching fields from a fresh
        // ArrayList copy of its fields. A new layout object built from the old one receives the
        // filtered list and replaces the model entry, so the layout object passed to prepareItems
        // is never given the shorter list.
        final TrackerLayoutDto layout = (TrackerLayoutDto)model.get("layout");

        final List<TrackerLayoutLabelDto> filteredFields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields());
        Iterables.removeIf(filteredFields, removeIf);

        final TrackerLayoutDto filteredLayout = new TrackerLayoutDto(layout);
        filteredLayout.setFields(filteredFields);
        model.put("layout", filteredLayout);
    }

    /**
     * Builds plugin markup and renders it to HTML for the item's project. For item 42 at version 3
     * the markup is [{TrackerItemStateHistoryPlugin id='42' revision='3' showHeader='false'}]. A
     * null or non-positive version leaves out the revision attribute, as happens after
     * displayTrackerItem clears the version of a head revision.
     */
    private String renderTrackerItemStateHistoryPlugin(HttpServletRequest request, TrackerItemRevisionDto trackerItem, final UserDto user) {
        final StringBuilder markup = new StringBuilder(128);
        markup.append("[{").append(TrackerItemStateHistoryPlugin.class.getSimpleName());
        markup.append(" ").append("id").append("='").append(trackerItem.getId()).append("'");
        if (trackerItem.getVersion() != null && trackerItem.getVersion() > 0) {
            markup.append(" ").append("revision").append("='").append(trackerItem.getVersion()).append("'");
        }
        markup.append(" ").append("showHeader").append("='false'");
        markup.append("}]");

        return wikiMarkupProcessor.transformToHtml(request, markup.toString(), "W", true, trackerItem.getProject(), user);
    }

    /**
     * Manages the session to persists the url to which the user wants to go (return).
     * Using the key in the session object it is possible to keep track of all navigation in the application.
     */
    private static final String ORIGINAL_URL = "navigationOriginalURL";

    /**
     * request.getSession() creates a session when none exists, so reading this attribute can start
     * a session.
     */
    public static String getOriginalURL(HttpServletRequest request) {
        return (String) request.getSession().getAttribute(ORIGINAL_URL);
    }

    public static void setOriginalURL(HttpServletRequest request, String originalURL) {
        request.getSession().setAttribute(ORIGINAL_URL, originalURL);
    }

    /**
     * Picks the back link in order: the referrerUrl parameter as returned by
     * ControllerUtils.safeReferrerURL, then the session's original URL, then the item's tracker
     * URL. The first non-null value wins.
     */
    private void prepareNavigation(HttpServletRequest request, Map<String, Object> model,
                    TrackerItemDto trackerItem) {
        // First check for referer URL
        String backURL = StringUtils.trimToNull(request.getParameter("referrerUrl"));
        backURL = ControllerUtils.safeReferrerURL(backURL, request);
        if (backURL == null) {
            // Second step: fall back to the Original URL
            backURL = getOriginalURL(request);

            // If we are not coming from the "Tracker Details" AND from an older version of the "Tracker Details"
            if (backURL != null && backURL.startsWith("/proj/tracker/browseTracker") && (backURL.indexOf("tracker_id=") == -1)) {
                // Only a stored browseTracker URL that lacks tracker_id gets one appended, taken
                // from the session's trackerBrowseForm when that form holds an id.
                TrackerBrowseForm form = (TrackerBrowseForm)request.getSession().getAttribute("trackerBrowseForm");
                if (form != null && form.getTracker_id() != null) {
                    backURL = ActionUtils.appendParam(backURL, "tracker_id=" + form.getTracker_id());
                }
            }
        }

        if (backURL == null) {
            backURL = trackerItem.getTracker().getUrlLink();
        }

        model.put(BACK_URL, backURL);
    }

    /**
     * Loads change sets in pages of MAX_COMMITS.
     */
    private List<ScmChangeSetDto> loadScmHistory(final UserDto user, final TrackerItemDto trackerItem, final TrackerItemRevisionDto revision) {
        return loadScmHistory(user, trackerItem, revision, MAX_COMMITS);
    }

    /**
     * Loads a history with possible multiple queries and executes given filters.
     * @param user
     * @param trackerItem
     * @param maxCommits
     * @return
     */
    private List<ScmChangeSetDto> loadScmHistory(final UserDto user, final TrackerItemDto trackerItem, final TrackerItemRevisionDto revision, final int maxCommits) {
        // allUnfiltered collects every raw page. Each round, filtered is recomputed from
        // everything collected so far, so its size is the number kept across all pages.
        final List<ScmChangeSetDto> allUnfiltered = new ArrayList<ScmChangeSetDto>();
        List<ScmChangeSetDto> filtered = Collections.<ScmChangeSetDto>emptyList();

        int round = 0;
        int currentRoundCount;
        int filteredResultCount;
        // Fetching continues while the last page was full and fewer than maxCommits change sets
        // survive filtering. With maxCommits 100: page 0 returns 100 of which 70 survive, so page
        // 1 is fetched; it returns 40, so the loop ends.
        do {
            currentRoundCount = 0;
            filteredResultCount = 0;
            // round is passed as the page index, starting at 0.
            final List<ScmChangeSetDto> sccHistory = scmChangeSetDao.findByTrackerItem(user, trackerItem.getId(), round, maxCommits);
            if (sccHistory != null && sccHistory.size() > 0) {
                currentRoundCount = sccHistory.size();
                allUnfiltered.addAll(sccHistory);
                filtered = filterChangeSets(revision, allUnfiltered);
                filteredResultCount = filtered.size();
            }
            round++;
        } while (currentRoundCount >= maxCommits && filteredResultCount < maxCommits);

        return filtered;
    }

    /**
     * Asks for 101, one more than MAX_COMMITS, so scmCommitSizeCheck can tell "more than 100"
     * apart from exactly 100. Because whole pages are collected, the returned count can exceed
     * 101.
     */
    public int getSccHistorySize(final UserDto user, final TrackerItemDto trackerItemDto, final TrackerItemRevisionDto trackerItemRevision) {
        return loadScmHistory(user, trackerItemDto, trackerItemRevision, 101).size();
    }

    /**
     * Loads up to MAX_COMMITS filtered change sets, adds branch details from the repository
     * provider, and sorts them newest first.
     */
    private List<ScmChangeSetDto> getSccHistory(final UserDto user, final TrackerItemDto trackerItem, final TrackerItemRevisionDto revision) {
        List<ScmChangeSetDto> sccHistory = loadScmHistory(user, trackerItem, revision);
        if (sccHistory != null && sccHistory.size() > 0) {
            sccHistory = filterChangeSets(revision, sccHistory);
            // add branch info from the scm provider
			try
			{
				// A ScmException from the provider is logged at warn level, and the list is
				// returned without updated branch details.
				scmRepositoryManager.addBranchInfoToDtos(sccHistory);
			}
			catch(ScmException e) 
			{
				logger.warn("Unable to get updated branch info from scm provider", e);
			}

            if (sccHistory.size() > 1) {
                // sort history explicitly because source control history may not be sorted
                Collections.sort(sccHistory, new Comparator<ScmChangeSetDto>() {
                    @Override
                    public int compare(ScmChangeSetDto o1, ScmChangeSetDto o2) {
                        if (o1 != null && o2 != null) {
                            final Date date1 = o1.getSubmittedAt();
                            final Date date2 = o2.getSubmittedAt();
                            if (date1 != null && date2 != null) {
                                if (!date1.equals(date2)) {
                                    return o2.getSubmittedAt().before(o1.getSubmittedAt()) ? -1 : 1;
                                }

                                TrackerItemDto push1 = o1.getParentItem();
                                TrackerItemDto push2 = o2.getParentItem();
                                if (push1 == null && push2 != null) {
                                    return 1;
                                }
                                if (push2 == null && push1 != null) {
                                    return -1;
                                }
                                if (push1 == null && push2 == null) {
                                    return 0;
                                }

                                return AbstractCommentDto.compareDates(push1.getSubmittedAt(), push2.getSubmittedAt());
                            }
                        }
                        return 0;
                    }
                });
            }
        }
        return sccHistory;
    }

    /**
     * @param revision
     * @param sccHistory
     * @return filtered change sets
     */
    private List<ScmChangeSetDto> filterChangeSets(final TrackerItemRevisionDto revision, List<ScmChangeSetDto> sccHistory) {
        // removeIrrelevantChangeSets returns a new list, so the removal below never touches the
        // caller's list. With a cutoff, change sets submitted strictly after it are dropped; one
        // submitted exactly at the cutoff stays.
        sccHistory = removeIrrelevantChangeSets(sccHistory);

        Date limit = getLimit(revision);
        if (limit != null) {
            Iterables.removeIf(sccHistory, new Predicate<ScmChangeSetDto>() {
                @Override
                public boolean apply(ScmChangeSetDto input) {
                	return input.getSubmittedAt().after(limit);
                }
            });
        }
        return sccHistory;
    }

    /**
     * Builds a standalone model for the commits view. It runs two loads: a count load with 101 for
     * the too-many flag, and a list load with MAX_COMMITS. supportsBranches is decided from the
     * repository of the first change set after sorting.
     */
    protected Map<String, Object> getScmHistoryModel(UserDto user, TrackerItemDto trackerItem, TrackerItemRevisionDto revision, HttpServletRequest request) {
        final Map<String, Object> model = new HashMap<String, Object>();

        final int scmHistorySize = getSccHistorySize(user, trackerItem, revision);
        scmCommitSizeCheck(request, model, scmHistorySize);

        final List<ScmChangeSetDto> sccHistory = getSccHistory(user, trackerItem, revision);

        if (sccHistory != null && sccHistory.size() > 0) {
            final ScmRepositoryDto repo = sccHistory.get(0).getRepository();
            final boolean supportsBranchesTagsOnFileListing =
                    scmRepositoryManager.supportsBranchesTagsOnFileListing(repo);
            model.put("supportsBranches", supportsBranchesTagsOnFileListing);
        }
        model.put("commits", sccHistory);

        // Extra details needed for merged images
        model.put("minimalInfo", Boolean.TRUE);
        model.put("canBrowseFiles", Boolean.TRUE);
        ScmRepositoryManagerController.addMergedFromInformationToModel(model, user, sccHistory);
        return model;
    }

    /**
     * When a specific version is viewed, only baselines whose captured item version is at or below
     * it are kept, and null entries are removed. For version 5 and baselines holding versions 3, 5
     * and 7, the first two remain.
     */
    private List<TrackerItemRevisionDto> getBaselines(UserDto user, TrackerItemDto trackerItem, TrackerItemRevisionDto revision) {
        final List<TrackerItemRevisionDto> itemBaselines = trackerItemDao.findTrackerItemBaselines(user, trackerItem, false);
        if (itemBaselines != null && itemBaselines.size() > 0 && revision.getVersion() != null) {
            Iterator<TrackerItemRevisionDto> it = itemBaselines.iterator();
            while (it.hasNext()) {
                TrackerItemRevisionDto baseline = it.next();
                if (baseline != null && baseline.getDto() != null && baseline.getDto().getVersion().compareTo(revision.getVersion()) <= 0) {
                    continue;
                }
                it.remove();
            }
        }
        return itemBaselines;
    }

    /**
     * Lists the item's variants with the master version always first. Variants are looked up from
     * the master for branch items, or from the item itself, falling back to the original item.
     * They are copied into a new ArrayList because an element is inserted at index 0.
     */
    private List<TrackerItemDto> getBranches(final UserDto user, final TrackerItemDto trackerItem) {
        TrackerItemDto referredVariant = trackerItem.isBranchItem() ? trackerItem.getBranchMasterItem() : trackerItem;
        if (referredVariant == null) {
            referredVariant = trackerItem.getBranchOriginalItem();
        }
        if (referredVariant == null) {
            referredVariant = trackerItem;
        }
        List<TrackerItemDto> itemVariants = branchSupport.findItemVariants(user, referredVariant, false);
        itemVariants = new ArrayList<TrackerItemDto>(itemVariants);

        /*
         First item of this list is always the master version of current work item
         So find this deleted master if needed
         */
        if (trackerItem.isBranchItem() && trackerItem.getBranchMasterItem() == null) {
            // A branch item without a master item gets its original item at the head of the list,
            // or itself when that is also missing.
            if (trackerItem.getBranchOriginalItem() != null) {
                itemVariants.add(0, trackerItem.getBranchOriginalItem());
            } else {
                itemVariants.add(0, trackerItem);
            }
        }
        else {
            /*
             Order is important here, because master item is always the first item in list.
             In what cases can these happen:
              1) if current work item is a valid branch item and master item is not deleted
              2) if current work item is a master item itself
             */
            TrackerItemDto masterVersion = !trackerItem.isBranchItem() ? trackerItem : trackerItemManager.findById(user, trackerItem.getBranchMasterItem().getId());
            itemVariants.add(0, masterVersion);
        }
        return itemVariants;
    }

    /**
     * Returns the cutoff for time-based data. For a baseline it is the baseline's creation time;
     * for an explicit version it is that revision's submission time; otherwise null, meaning no
     * cutoff. Change sets, escalations and subtasks after the cutoff are hidden.
     */
    protected Date getLimit(TrackerItemRevisionDto revision) {
        return revision.getBaseline() != null ? revision.getBaseline().getCreatedAt() : revision.getVersion() != null ? revision.getSubmittedAt() : null;
    }

	/**
	 * Fills the main sections of the details page from one set of item access bits and the
	 * revision's cutoff: staff, attachments, escalations, children, associations, references,
	 * reviews, history, baselines, branches, commit counts, office edit and risk options. Each
	 * section puts a can-view flag in the model and adds its data only when allowed.
	 */
	protected void prepareItems(HttpServletRequest request, Map<String, Object> model, UserDto user, EntityCache cache,
                TrackerItemRevisionDto revision, TrackerLayoutDto layout, TrackerItemFieldHandler resolver) {
	    final TrackerItemDto trackerItem = revision.getDto();
		final int itemAccess = resolver.getUserItemAccess(user, trackerItem);

		final Date limit = getLimit(revision);

		model.put("limit", limit);

		List<Object> all = new ArrayList<Object>();

		// Level 1 is checked for viewing the staff field here, and level 2 for canEditStaff below.
		boolean canViewStaff = resolver.hasAccess(trackerItem, layout, layout.getField(TrackerItemFieldHandler.STAFF_LABEL_ID), 1);
		model.put("canViewStaff", canViewStaff);
		if (canViewStaff) {
			int staffCount = 0;
			// The TreeMap is seeded with every role defined in the project mapped to null, so
			// roles without members still appear, ordered by RoleDto's natural order. Members
			// become a reference id string. staffCount counts memberships, so a user in two roles
			// counts twice.
			Map<RoleDto, String> itemStaff = new TreeMap<RoleDto, String>();
			List<RoleDto> roles = projectManager.getDefinedRoles(trackerItem.getProject().getId());
			for (RoleDto role : roles) {
				itemStaff.put(role, null);
			}
			Map<RoleDto, Set<UserDto>> roleMembers = trackerItemManager.getItemStaff(user, trackerItem);
			if (roleMembers != null && roleMembers.size() > 0) {
				for (Map.Entry<RoleDto, Set<UserDto>> role : roleMembers.entrySet()) {
					if (role.getValue() != null) {
						staffCount += role.getValue().size();
						itemStaff.put(role.getKey(), ReferenceHandlerSupport.getReferenceIds(role.getValue()));
					}
				}
			}
			model.put("itemStaff", itemStaff.entrySet());
			model.put("itemStaffCount", staffCount);
			model.put("canEditStaff", resolver.hasAccess(trackerItem, layout, layout.getField(TrackerItemFieldHandler.STAFF_LABEL_ID), 2));
		}

		TrackerLayoutLabelDto attachmentsField = layout.getField(TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID);
		// Attachments need both the issue_attachment_view bit and view access to the attachments
		// field.
		boolean canViewAttachments = (TrackerPermission.issue_attachment_view.check(itemAccess) && resolver.hasAccess(trackerItem, layout, attachmentsField, 1));
		model.put("canViewAttachment", canViewAttachments);
		if (canViewAttachments) {
		    boolean pagingEnalbled = Config.getPagingConfig().getCommentPagingEnabled();
            boolean showAllAttachments = (request.getParameter(SHOW_ALL_PARAM) != null);

            Integer pageSize = Config.getPagingConfig().getCommentPageSize();
            boolean showAllButton = false;

            TrackerSimpleLayoutDecorator  decorator = (TrackerSimpleLayoutDecorator)model.get("decorated");
            List<TrackerItemAttachmentGroup> itemAttachments = decorator.getAttachments(false);

            // With paging on, no allcomment parameter and more groups than the page size, only the
            // first page is shown. For example, with size 10 and 25 groups, 10 are shown,
            // attachmentFullCount is 25 and showAllButton is set.
            if (pagingEnalbled && !showAllAttachments && pageSize < itemAttachments.size()) {
                model.put("attachmentFullCount", itemAttachments.size());
                itemAttachments = itemAttachments.subList(0,pageSize);
                showAllButton = true;
            }

            model.put("showAllButton", showAllButton);
			model.put("itemAttachments", itemAttachments);

            // Subscriptions are looked up only for the comment groups actually displayed.
            List<Integer> commentIds = new ArrayList<Integer>(itemAttachments.size());
            for (TrackerItemAttachmentGroup attachmentGroup : itemAttachments) {
                commentIds.add(attachmentGroup.getId());
            }
            model.put("commentSubscriptions", commentSubscriptionSupport.getSubscribersFromComments(commentIds, user));

			// Inserting needs edit access (level 2) to the attachments field, the comment add bit,
			// and a non-anonymous user. Office insertion also needs office edit enabled in config
			// and the editInWord license.
			Boolean canInsertAttachment = (resolver.hasAccess(trackerItem, layout, attachmentsField, 2) && TrackerPermission.issue_comment_add.check(itemAccess) && !Config.isAnonymousUser(user));
			model.put("canInsertAttachment", canInsertAttachment);
			boolean editInWord = licenseCode.isEnabled("editInWord");
			Boolean canInsertAttachmentViaOffice = (canInsertAttachment && Config.getOfficeEditConfig().isEnabled() && editInWord);
			model.put("canInsertAttachmentViaOffice", canInsertAttachmentViaOffice);
		}

		// Escalation
		boolean canViewEscalation = (!trackerItem.getTracker().isA(TrackerTypeDto.Kind.Repository) && !trackerItem.getTracker().isTestRun() && TrackerPermission.issue_escalation_view.check(itemAccess));
		// Escalations are hidden for repository-kind and test run trackers and need
		// issue_escalation_view. The license flag is stored separately and does not gate the
		// section.
		boolean escalationLicenseEnabled = licenseCode.isEnabled("escalation");
		model.put("canViewEscalation", canViewEscalation);
		model.put("escalationLicenseEnabled", escalationLicenseEnabled);
		if (canViewEscalation) {
			List<TrackerItemEscalationScheduleDto> escalations = trackerItemEscalationDao.getEscalationSchedule(trackerItem.getTracker(), trackerItem.getId());
			if (escalations != null && escalations.size() > 0) {
				for (Iterator<TrackerItemEscalationScheduleDto> it = escalations.iterator(); it.hasNext(); ) {
					TrackerItemEscalationScheduleDto escalation = it.next();
					// With a cutoff, only escalations that had fired by then are kept: an unfired
					// one, or one due after the cutoff, is removed.
					if (limit != null) {
						if (!escalation.isFired() || escalation.getDueAt().after(limit)) {
							it.remove();
							continue;
						}
					}
					//check access to predicate - if required
					if (escalation.getLevel() < 0 && "Reminder".equals(escalation.getPredicate().getName())) {
						//this is a reminder
						TrackerViewDto predicate = trackerViewDao.findById(user, escalation.getPredicate().getId());
						// A reminder's predicate is reloaded as a view. The escalation is removed
						// when that view no longer exists, or when it is of the reminder type and
						// owned by someone else; otherwise the loaded view replaces the predicate.
						if (predicate == null || (TrackerItemController.REMINDER_PREDICATE_TYPE.equals(predicate.getViewTypeId()) && !IdentifiableDto.equals(user, predicate.getOwner()))) {
							//no view or no access
							it.remove();
							continue;
						}
						escalation.setPredicate(predicate);
					}
					if (escalation.isFired()) {
						all.add(escalation);
					}
				}
			}

			// itemEscalations holds the list after these removals. Without a cutoff it still
			// includes escalations that have not fired yet.
			model.put("itemEscalations", escalations);
		}

		populateSubTasks(request, user, revision, trackerItem, model, limit, resolver);

		model.put("canViewAssociation", TrackerPermission.issue_association_view.check(itemAccess));
		model.put("canCreateAssociation", TrackerPermission.issue_association_edit.check(itemAccess));

		model.put("canViewTraceability", Boolean.TRUE);

		// Trackers that can refer to this one are listed only for an unversioned view and only
		// when some field references this tracker.
		Map<String, Map<Integer, List<Integer>>> references = trackerLayoutDao.findReferencingFields(trackerItem.getTracker().getId());
        if ((references != null) && (references.size() > 0) && (revision.getVersion() == null)) {
            prepareReferringTrackers(model, user, trackerItem);
        }

		// Referring issues are prepared for the latest state and for baselines, but not for a
		// plain older version.
		if (revision.getVersion() == null || revision.getBaseline() != null) {
	        prepareReferringIssues(request, model, user, cache, revision, layout);
		}

		// reviews
		List<TrackerItemReviewStats> reviews = trackerItemReviewDao.getReviewStats(user, trackerItem);
        // When a specific version is viewed, reviews of later versions are removed, using
        // IdentifiableDto.compareInteger on the versions.
        if (reviews != null && reviews.size() > 0 && revision.getVersion() != null) {
            Iterator<TrackerItemReviewStats> rit = reviews.iterator();
            while (rit.hasNext()) {
                TrackerItemReviewStats review = rit.next();
                if (review != null && IdentifiableDto.compareInteger(review.getVersion(), revision.getVersion()) <= 0 ) {
                    continue;
                }
                rit.remove();
            }
        }
		// canViewReviews holds only when at least one review remains. Editing reviews needs
		// tracker_admin on the project, whatever the reviews list holds.
		model.put("canViewReviews", (reviews != null && reviews.size() > 0));
		model.put("canEditReviews", cache.hasPermission(trackerItem.getProject(), ProjectPermission.tracker_admin));
		model.put("itemReviews", reviews);
        model.put("itemReviewsJSON", toJSONString(ResponseViewHandler.prepare(reviews, "TrackerItemReviewStatsDisplay", user, request, request.getLocale(), trackerItemManager.getMessageSource())));

        Map<ReviewItemDto, Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus>> itemReviewStats = reviewControllerSupport.getItemReviewStats(user, trackerItem, null, false);
        // Each review reference is replaced by the item loaded from the user's cache, wrapped in a
        // reference wrapper.
        for (ReviewItemDto item : itemReviewStats.keySet()) {
            // replace the review reference with the review loaded from the cache
            TrackerItemDto review = EntityCache.getInstance(user).getTrackerItem(item.getReview().getId());
            item.setReview(new TrackerItemReferenceWrapperDto(review));
        }
        model.put("itemReviewStats", itemReviewStats);
        Map<ReviewItemDto, ReviewStats> itemReviewStatsCombined = reviewControllerSupport.getItemReviewStatsCombined(itemReviewStats);
        model.put("itemReviewStatsCombined", itemReviewStatsCombined);


		//item history
		boolean canViewHistory = TrackerPermission.issue_history_view.check(itemAccess);
		model.put("canViewHistory", canViewHistory);
		// itemHistorySize takes historyFullCount from prepareItemHistory, which is the count after
		// filtering and before paging. It stays 0 without history permission.
		int itemHistorySize = 0;
		if (canViewHistory) {
		    prepareItemHistory(request, model, user, trackerItem, revision);
		    Integer historyFullCount = (Integer)model.get("historyFullCount");
		    if (historyFullCount != null) {
		        itemHistorySize = historyFullCount;
		    }
		}

		// Baselines need both history permission and the baselines license.
		boolean canViewBaselines = (canViewHistory && licenseCode.isEnabled("baselines"));
		model.put("canViewBaselines", canViewBaselines);
		if (canViewBaselines) {
		    final List<TrackerItemRevisionDto> itemBaselines = getBaselines(user, trackerItem, revision);
		    model.put("itemBaselines", itemBaselines);
		}

        boolean canViewBranches = EntityCache.getInstance(user).hasPermission(trackerItem.getProject(), ProjectPermission.branch_view);
        model.put("canViewBranches", canViewBranches);
        if (canViewBranches) {
            model.put("itemVariants", getBranches(user, trackerItem));
            model.put("task", trackerItem);
        }

		boolean canViewScmHistory = licenseCode.isEnabled("scm") && cache.hasPermission(trackerItem.getTracker().getProject(), ProjectPermission.scm_view) && !trackerItem.getTracker().isTestCase() && !trackerItem.getTracker().isTestSet() && !trackerItem.getTracker().isTestConfiguration() && !trackerItem.getTracker().isTestRun();
        model.put("canViewScmHistory", canViewScmHistory);

		// The commit count is computed even when canViewScmHistory is false, and its clamped value
		// feeds allSize. For example, 150 commits and 37 history entries give scmHistorySize 100
		// and allSize 137.
		int scmHistorySize = getSccHistorySize(user, trackerItem, revision);
		scmHistorySize = scmCommitSizeCheck(request, model, scmHistorySize);

		model.put("scmHistorySize", scmHistorySize);
		model.put("allSize", scmHistorySize + itemHistorySize);

		if (Config.getOfficeEditConfig().isEnabled()) {
		    setOfficeEdtiUrl(request, model, user, trackerItem, request.getContextPath(),resolver, layout);
		}

        // One license flag drives both the risk and the mitigation requirement actions.
        boolean canUseRiskManagement = licenseCode.isEnabled("RM");
        model.put("canGenerateRisk", canUseRiskManagement);
        model.put("canGenerateMitigationRequirement", canUseRiskManagement);
	}

    /**
     * Counts above MAX_COMMITS are clamped to it, and scmHistoryTooManyResult is set with a
     * localized message carrying that limit. Otherwise the flag is false and the count is returned
     * unchanged.
     */
    private int scmCommitSizeCheck(HttpServletRequest request, Map<String, Object> model, int scmHistorySize) {
        if (scmHistorySize > MAX_COMMITS) {
            scmHistorySize =  MAX_COMMITS;
            model.put("scmHistoryTooManyResult", Boolean.TRUE);
            model.put("scmHistoryTooManyResultMessage", SimpleMessageResolver.getInstance(request).getMessage("scm.item.details.too.many.result", MAX_COMMITS) );
        } else {
            model.put("scmHistoryTooManyResult", Boolean.FALSE);
        }
        return scmHistorySize;
    }

    protected void populateSubTasks(HttpServletRequest request, UserDto user, TrackerItemRevisionDto revision, TrackerItemDto trackerItem, Map<String, Object> model, Date limit, TrackerItemFieldHandler resolver) {
        // Paging state for children uses the "subtasks-" request prefix, so it does not clash with
        // the referring issues page.
        PaginatedDtoList<?> subtasksPage = ControllerUtils.getCurrentPage(request, "subtasks-");

        // A baseline view pages the child revisions recorded in the baseline. Otherwise live
        // children are paged, with the cutoff date passed along.
        if (revision != null && revision.getBaseline() != null) {
            subtasksPage = trackerItemDao.getChildrenRevisionsPage(user, revision, subtasksPage);
        } else {
            subtasksPage = trackerItemDao.getChildrenPage(user, trackerItem, null, null, limit, subtasksPage);
        }
        ControllerUtils.setCurrentPage(request, "subtasksPage", subtasksPage);

        // Columns come from the tracker's view fields over the child layout at level 1, then
        // updateColumnLayout adjusts them.
        TrackerLayoutDto childrenLayout = resolver.getTrackerLayout(trackerItem.getTracker().getId(), 1);

        List<TrackerLayoutLabelDto> subTaskColumns = trackerViewManager.getTrackerViewFields(user, request.getLocale(), trackerItem.getTracker(), null, childrenLayout);
        updateColumnLayout(subTaskColumns);

        model.put("canViewChildren", Boolean.TRUE);
        model.put("subTaskColumns", subTaskColumns);
        model.put("subTasks", subtasksPage);
        model.put("subTasksDecorator", new CombinedTrackerAndNameLayoutDecorator(trackerItemFieldRenderers));
    }

    /**
     * Builds a standalone model holding only the item history entries.
     */
    protected Map<String, Object> getItemHistoryModel(HttpServletRequest request, UserDto user, TrackerItemDto trackerItem, TrackerItemRevisionDto revision) {
        final Map<String, Object> model = new HashMap<String, Object>();
        prepareItemHistory(request, model, user, trackerItem, revision);
        return model;
    }

    /**
     * Loads the item's revision history and shapes it for display. It trims revisions after the
     * viewed version, drops hidden or flag changes and tracks deletions and restores, caps changes
     * per revision, and collapses repeated empty test run edits. It then renders every change to
     * HTML and pages the result.
     */
    private void prepareItemHistory(HttpServletRequest request, Map<String, Object> model, UserDto user, TrackerItemDto trackerItem, TrackerItemRevisionDto revision) {

        // The layout, cache and resolver are looked up here from the user and revision, so the
        // method needs nothing from displayTrackerItem's model and works the same for all three
        // callers.
        final TrackerLayoutDto layout = trackerItemManager.getLayout(user, trackerItem, Boolean.TRUE);
        final EntityCache cache = EntityCache.getInstance(user);
        final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache, revision);

        final int itemAccess = resolver.getUserItemAccess(user, trackerItem);

        TrackerLayoutLabelDto attachmentsField = layout.getField(TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID);
        boolean canViewAttachments = (TrackerPermission.issue_attachment_view.check(itemAccess) && resolver.hasAccess(trackerItem, layout, attachmentsField, 1));
        boolean showAllHistory = (request.getParameter(SHOW_ALL_HISTORY_PARAM) != null);

        List<TrackerItemRevisionDto> history = trackerItemManager.getRevisionHistory(user, trackerItem, false, false, true);

        request.setAttribute("historyDecorator",new TrackerItemRevisionDecorator(request));

        // currentHead is the first entry of the history, so the history is expected to hold at
        // least one revision.
        TrackerItemRevisionDto currentHead = history.get(0);
        request.setAttribute("currentHead",currentHead);

        // The version references are put both as objects and as a Gson JSON string.
        Map<Integer, List<HistoryEntryVersionReferenceDto>> historyEntryVersionReferenceDtos = trackerItemDetailsControllerSupport.createHistoryEntryVersionReferences(user, trackerItem, history);

        // use Gson to serialize the version references to json
        final GsonBuilder gsonBuilder = new GsonBuilder();
        final Gson gson = gsonBuilder.create();

        model.put("historyEntryVersionReferenceDtos", historyEntryVersionReferenceDtos);
        model.put("historyEntryVersionReferences", gson.toJson(historyEntryVersionReferenceDtos));

        // When the request names a version, the item's version is exposed as
        // baselineVersionBoundary.
        if (request.getParameter("version") != null) {
            model.put("baselineVersionBoundary", trackerItem.getVersion());
        }
        // A missing revision is replaced by one for the item with no version or baseline, so no
        // truncation happens and the plugin still gets the item.
        if (revision == null) {
            revision = new TrackerItemRevisionDto(trackerItem, null, null);
        }
        List<TrackerItemRevisionDto> originalHistory = Collections.<TrackerItemRevisionDto> emptyList();
        // For a branch item, the original item's history is loaded too and merged in. The unmerged
        // original history is also exposed as originalHistory.
        if (trackerItem.isBranchItem()) {
            originalHistory = trackerItemManager.getRevisionHistory(user, trackerItem.getBranchOriginalItem(), false, false, true);
            history = trackerItemManager.mergeBranchItemHistory(history, originalHistory, true);
        }
        Set<TrackerItemRevisionDto> deletedRevisions = new HashSet<TrackerItemRevisionDto>();
        List<TrackerItemRevisionDto> restoredRevisions = new ArrayList<TrackerItemRevisionDto>();

        if (history != null && history.size() > 0) {
            // Revisions newer than the viewed version are removed. With version 5, revisions 6 and
            // 7 are dropped.
            if (revision.getVersion() != null) {
                // Baseline versioning. History has to be truncated
                Iterator<TrackerItemRevisionDto> it = history.iterator();
                while (it.hasNext()) {
                    if (it.next().getVersion().compareTo(revision.getVersion()) > 0) {
                        it.remove();
                    }
                }
            }

            for (TrackerItemRevisionDto check : history) {
                final List<TrackerItemHistoryEntryDto> changes = check.getChanges();
                if (changes != null && changes.size() > 0) {
                    for (Iterator<TrackerItemHistoryEntryDto> it = changes.iterator(); it.hasNext(); ) {
                        TrackerItemHistoryEntryDto change = it.next();
                        // Changes without a field are dropped before any field id check.
                        if (change.getField() == null) {
                            it.remove();
                            continue;
                        }
                        if (!canViewAttachments) {
                            if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(change.getField().getId())) {
                                it.remove();
                            }
                        }
                        // Flag changes are never shown. When both values parse as integers, a
                        // change that sets the Deleted flag marks its revision as deleted, and one
                        // that clears it marks the revision as restored.
                        if (TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(change.getField().getId()) ) {
                            Integer oldValue = Common.tryToCreateInteger(change.getOldValue());
                            Integer newValue = Common.tryToCreateInteger(change.getNewValue());

                            if (oldValue != null && newValue != null) {
                                boolean isDeleted = (!TrackerItemDto.Flag.Deleted.check(oldValue) && TrackerItemDto.Flag.Deleted.check(newValue));
                                boolean isRestored = TrackerItemDto.Flag.Deleted.check(oldValue) && !TrackerItemDto.Flag.Deleted.check(newValue);
                                if (isDeleted) {
                                    deletedRevisions.add(check);
                                } else if (isRestored) {
                                    restoredRevisions.add(check);
                                }
                            }
                            it.remove();
                        }
                    }
                }
            }

            // Every revision is copied into a new list. One with more than 20 changes becomes a
            // clone holding a subList view of its first 20 changes, and the full revision is kept
            // under its version in truncatedRevisionItems. For 35 changes, 20 are shown.
            List<TrackerItemRevisionDto> truncatedHistory = new ArrayList<TrackerItemRevisionDto>();
            Map<Integer, TrackerItemRevisionDto> truncatedRevisionItems = new HashMap<Integer, TrackerItemRevisionDto>();

            for (TrackerItemRevisionDto revisionItem : history) {
                final List<TrackerItemHistoryEntryDto> changes = revisionItem.getChanges();
                if (changes != null && changes.size() > MAX_CHANGES_DISPLAYED_PER_REVISION) {
                    final List<TrackerItemHistoryEntryDto> displayedChanges = changes.subList(0, MAX_CHANGES_DISPLAYED_PER_REVISION);
                    final TrackerItemRevisionDto clone = new TrackerItemRevisionDto(revisionItem);
                    clone.setChanges(displayedChanges);
                    truncatedHistory.add(clone);

                    truncatedRevisionItems.put(revisionItem.getVersion(), revisionItem);
                } else {
                    truncatedHistory.add(revisionItem);
                }
            }
            model.put("restoredRevisions", restoredRevisions);
            model.put("deletedRevisions", deletedRevisions);
            model.put("truncatedRevisionItems", truncatedRevisionItems);
            model.put("maximumChangesDisplayed", MAX_CHANGES_DISPLAYED_PER_REVISION);
            history = truncatedHistory;

            // For test run items, a revision with no transition and no changes counts as an empty
            // edit. An empty edit directly after another one is removed, so E E E X E becomes E X
            // E.
            Iterators.removeIf(history.iterator(), new Predicate<TrackerItemRevisionDto>() {
                private boolean previousIsEmpty = false;

                private boolean isEmpty(TrackerItemRevisionDto input) {
                    if (input != null) {
                        if (input.getDto().getTracker().isTestRun()) {
                            WorkflowTransitionDto transition = input.getTransition();
                            if (transition == null) {
                                return CollectionUtils.isEmpty(input.getChanges());
                            }
                        }
                    }
                    return false;
                }

                @Override
                public boolean apply(TrackerItemRevisionDto input) {
                    boolean remove = false;

                    final boolean emptyEdit = isEmpty(input);

                    if (emptyEdit && previousIsEmpty) {
                        remove = true;
                    }
                    // previousIsEmpty is updated for every revision, including removed ones, so
                    // each run of empty edits keeps only its first.
                    previousIsEmpty = emptyEdit;

                    return remove;
                }
            });

        }

        // Each change as its field renders it (option and user names, dates, the description's difference), as HTML
        final TrackerItemHistoryDecorator changeDecorator = new TrackerItemHistoryDecorator();
        // Each change's field name and old and new values are overwritten in place with the
        // decorator's HTML output. finish is called once after all revisions.
        changeDecorator.init(request, user, request.getLocale(), MediaTypeEnum.HTML);
        for (TrackerItemRevisionDto revisionItem : history) {
            changeDecorator.setItemRevision(revisionItem);
            if (revisionItem.getChanges() != null) {
                for (TrackerItemHistoryEntryDto change : revisionItem.getChanges()) {
                    changeDecorator.initRow(change, 0, 0);
                    change.setFieldName(changeDecorator.getFieldName());
                    change.setOldValue(changeDecorator.getOldValue());
                    change.setNewValue(changeDecorator.getNewValue());
                }
            }
        }
        changeDecorator.finish();

        boolean pagingEnabled = Config.getPagingConfig().getHistoryPagingEnabled();
        Integer pageSize = Config.getPagingConfig().getHistoryPageSize();
        boolean showAllButton = false;

        // allItemHistory and historyFullCount are taken before paging, so they cover the full
        // filtered history.
        model.put("allItemHistory", (List<?>)history);
        model.put("historyFullCount", history.size());

        // With history paging on and no allhistory parameter, only the first page is shown and the
        // show-all button is enabled.
        if (pagingEnabled && !showAllHistory && pageSize < history.size()) {
            history = history.subList(0,pageSize);
            showAllButton = true;
        }

        // The displayed revisions are cloned and reloaded through findRevisions for this user.
        // historyWithPermissionCheck holds whatever the DAO returns, while itemHistory keeps the
        // displayed list.
        List<TrackerItemRevisionDto> historyWithPermissionCheck = new ArrayList<TrackerItemRevisionDto>();
        for (TrackerItemRevisionDto historyItem : history) {
            historyWithPermissionCheck.add((TrackerItemRevisionDto)historyItem.clone());
        }
        historyWithPermissionCheck = trackerItemDao.findRevisions(user, historyWithPermissionCheck);

        model.put("showAllHistoryButton",showAllButton);
        model.put("showCompareVersionsButton",Boolean.TRUE);

        model.put("itemHistory", history);
        model.put("historyWithPermissionCheck", historyWithPermissionCheck);

        model.put("originalHistory", originalHistory);
        model.put("trackerItemStateHistoryPlugin", renderTrackerItemStateHistoryPlugin(request, revision, user));

        model.put("canRevertItem", trackerItemActionMenuHelper.isTrackerItemEditable(request, user, trackerItem));
    }

    /**
     * Combines the full item history with the commits into one list: item revisions first, then
     * change sets, with no sorting across the two. Each part is added only when the user may see
     * it.
     */
    protected Map<String, Object> getAllHistoryModel(HttpServletRequest request, UserDto user, TrackerItemDto trackerItem, TrackerItemRevisionDto revision) {
        final List<Object> all = new ArrayList<Object>();
        final Map<String, Object> model = new HashMap<String, Object>();

	    final EntityCache cache = EntityCache.getInstance(user);
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache, revision);
        int itemAccess = resolver.getUserItemAccess(user, trackerItem);

        boolean canViewHistory = TrackerPermission.issue_history_view.check(itemAccess);

        if (canViewHistory) {
            prepareItemHistory(request, model, user, trackerItem, revision);
            all.addAll((List<?>)model.get("allItemHistory"));
        }

        boolean canViewScmHistory = licenseCode.isEnabled("scm") && cache.hasPermission(trackerItem.getTracker().getProject(), ProjectPermission.scm_view) && !trackerItem.getTracker().isTestCase() && !trackerItem.getTracker().isTestSet() && !trackerItem.getTracker().isTestConfiguration() && !trackerItem.getTracker().isTestRun();

        if (canViewScmHistory) {
            all.addAll(getSccHistory(user, trackerItem, revision));
        }
        model.put("itemAllHistory", all);
        return model;
    }

    /**
     * Reduces change sets that share one revision across linked repositories. Subversion and CVS
     * entries are kept as they are. Others are grouped by revision, and each group keeps its
     * entries without a parent item date, its earliest-pushed entry, and that entry's chain of
     * template repositories.
     */
    private List<ScmChangeSetDto> removeIrrelevantChangeSets(List<ScmChangeSetDto> allChanges) {
        final Map<String, List<ScmChangeSetDto>> changesMap = new HashMap<String, List<ScmChangeSetDto>>(allChanges.size());
        final List<ScmChangeSetDto> result = new ArrayList<ScmChangeSetDto>(allChanges.size());

        // organize commits by revision because of group expand
        for (ScmChangeSetDto cs : allChanges) {
            // do not group svn or cvs since
            // there are no or cannot be any child items (e.g. svn tag)
            if (ScmRepositoryType.svn.name().equals(cs.getRepository().getType()) || ScmRepositoryType.cvs.name().equals(cs.getRepository().getType())) {
                result.add(cs);
            } else {
                // Grouping is by the revision string alone, so the same revision in several
                // repositories falls into one group.
                List<ScmChangeSetDto> list = changesMap.get(cs.getRevision());
                if (list == null) {
                    list = new LinkedList<ScmChangeSetDto>();
                    changesMap.put(cs.getRevision(), list);
                }
                list.add(cs);
            }
        }

        // find the first commit and its repository ancestor commits
        for (List<ScmChangeSetDto> list : changesMap.values()) {
            ScmChangeSetDto initialChange = null;
            Date minimalDate = null;
            for (Iterator<ScmChangeSetDto> i = list.iterator(); i.hasNext();) {
                ScmChangeSetDto cs = i.next();
                final TrackerItemDto csPush = cs.getParentItem();
                final Date csPushDate = (csPush != null ? csPush.getSubmittedAt() : null);
                // An entry whose parent item or parent submission time is missing is kept and
                // taken out of the group before the earliest one is chosen.
                if (csPushDate == null) {
                    result.add(cs); // keep if no commit item is found
                    i.remove();
                } else if (initialChange == null || minimalDate.compareTo(csPushDate) > 0) {
                    initialChange = cs;
                    minimalDate = csPushDate;
                }
            }
            if (initialChange == null) {
                continue;
            }
            result.add(initialChange);
            // From the earliest entry, the walk follows repository template ids through the group.
            // For example, if B is earliest and its template is A, A's entry is kept too, and the
            // walk stops at a repository without a template or one absent from the group. Other
            // entries are dropped.
            Integer parentRepoId = initialChange.getRepository().getTemplateId();
            for (;parentRepoId != null;) {
                boolean foundParent = false;
                for (ScmChangeSetDto cs : list) {
                    if (parentRepoId.equals(cs.getRepository().getId())) {
                        result.add(cs);
                        parentRepoId = cs.getRepository().getTemplateId();
                        foundParent = true;
                        break;
                    }
                }
                if (!foundParent) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Fills the referring issues section. It parses the reference filter, returns early when
     * nothing refers to the item, picks and remembers a view, and loads a page of referring items,
     * though only outside baselines. Titles and statistics come from the decorator that
     * displayTrackerItem stored.
     */
    protected void prepareReferringIssues(HttpServletRequest request, Map<String, Object> model, UserDto user, EntityCache cache, TrackerItemRevisionDto revision, TrackerLayoutDto layout) {
        final TrackerItemDto trackerItem = revision.getDto();

        String refName = "Total";
        List<Integer> types = null;

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);

        TrackerSimpleLayoutDecorator decorator = (TrackerSimpleLayoutDecorator)model.get("decorated");

        // Test run, worklog, and any type that is neither a category nor a tracker kind are left
        // out of the statistics.
        Collection<TrackerTypeDto> trackerTypes = new ArrayList<TrackerTypeDto>(TrackerTypeDto.TYPES);
        trackerTypes.remove(TrackerTypeDto.TESTRUN);
        trackerTypes.remove(TrackerTypeDto.WORKLOG);

        for (Iterator<TrackerTypeDto> typeIt = trackerTypes.iterator(); typeIt.hasNext();) {
            if (!typeIt.next().isA(TrackerTypeDto.Kind.Category, TrackerTypeDto.Kind.Tracker)) {
                typeIt.remove();
            }
        }

        decorator.setTrackerItemRevisionDto(revision);
        List<LabelValueBean> refTypes = getRefTypes(refName, decorator, trackerTypes);

        // refType has the form "name|TYPE|TYPE", URL-decoded when given and "Total|ITEM" by
        // default. The first token replaces refName when not blank, the rest become type ids, and
        // the value is then re-encoded into canonical form.
        String refType = StringUtils.trimToNull(request.getParameter("refType"));
        if (refType == null) {
            refType = refName + "|" + TrackerTypeDto.ITEM.name();
        } else {
            refType = URLCoder.decode(refType);
        }

        if (refType != null) {
            StringTokenizer parser = new StringTokenizer(refType, "|");
            if ((refType = StringUtils.trimToNull(parser.nextToken())) != null) {
                refName = refType;
            }
            types = parseTypes(parser);
            refType = encodeRefType(refName, types);
        }

        Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>> stats = decorator.getReferringIssueStatsByFieldAndIssueType(trackerTypes);
        TrackerItemStatsDto allStat = ((stats != null && stats.get("Total") != null) ? stats.get("Total").get(TrackerTypeDto.ITEM) : null);

        // When the total over all types is missing or zero, none of the referring issue model
        // entries are set.
        if (allStat == null || allStat.getAllItems() == 0) {
            return;
        }

        // Columns come from the layout's fields that the user can view at level 1.
        TrackerLayoutDto issueLayout = resolver.filterFields(layout, null , 1);

        List<TrackerViewDto> views = getViews(user, trackerItem);

        TrackerViewDto view = getView(request, user, trackerItem, views);

        // A missing or non-numeric filter parameter gives 0.
        int filter = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("filter")), 0);
        PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request);

        List<TrackerLayoutLabelDto> columns = issueLayout.getFields();
        Criteria criteria = null;

        TrackerItemFieldComparator orderBy = trackerItemManager.getOrderBy(page, issueLayout);

        // A view supplies the columns and criteria, and its ordering when the page has none. The
        // chosen view id is saved per tracker in the user's settings.
        if (view != null) {
            columns = trackerViewManager.getTrackerViewFields(user, request.getLocale(), trackerItem.getTracker(), view, issueLayout);
            criteria = trackerViewManager.getTrackerViewCriteria(user, view, issueLayout, criteria);
            if (orderBy == null && (orderBy = trackerViewManager.getTrackerViewOrderBy(view, issueLayout, null)) != null) {
                page.setSortCriterion(orderBy.getField().getSortProperty());
                page.setSortDirection(orderBy.isAscending() ? SortOrderEnum.ASCENDING : SortOrderEnum.DESCENDING);
            }
            if (user != null && view.getId() != null) {
                Map<Integer, Integer> settings =  getRelationsViewSetting(user);
                settings.put(trackerItem.getTracker().getId(), view.getId());
                storeRelationsViewSetting(user, settings);
            }
        }
        updateColumnLayout(columns);

        criteria = trackerItemManager.getSQLOrderBy(orderBy, criteria);

        // No parsed types means all types. The same exclusions as above are then applied to the id
        // list.
        if (types == null || types.isEmpty()) {
            types = new ArrayList<Integer>();
            types.addAll(PersistenceUtils.grabIds(TrackerTypeDto.TYPES));
        }
        types.remove(TrackerTypeDto.TESTRUN.getId());
        types.remove(TrackerTypeDto.WORKLOG.getId());

        for (Iterator<Integer> it = types.iterator(); it.hasNext();) {
            if (!TrackerTypeDto.TYPE_MAP.get(it.next()).isA(TrackerTypeDto.Kind.Category, TrackerTypeDto.Kind.Tracker)) {
                it.remove();
            }
        }

        PaginatedDtoList<? extends IdentifiableDto> result = null;
        // In a baseline view no page is loaded and the referringIssues entry stays null. Only the
        // title is filled, not the statistics.
        if (revision.getBaseline() == null) {
            List<Integer> refFieldsToLoad = new ArrayList<Integer>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
            refFieldsToLoad.add(Integer.valueOf(31));  //this is needed for proper display

            // load referencing issues with filters and sorting
            result = trackerItemDao.getReferringIssuesPage(user, trackerItem, null, types, null, criteria, filter, true, page, new ArrayList<Integer>(TrackerItemRelationsControllerSupport.blockedIncomingRelationFields), refFieldsToLoad);

            // The page sorts by the requested criterion, defaulting to "sortId" in descending
            // order.
            result.setSortCriterion(StringUtils.defaultIfEmpty(page.getSortCriterion(), "sortId"));
            result.setSortDirection(page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.DESCENDING);
        }
        ControllerUtils.setCurrentPage(request, result);

        // trackerTypes is rebuilt from the filtered ids, so the title and statistics match the
        // selected types.
        trackerTypes = new ArrayList<TrackerTypeDto>(types.size());
        for (Integer type : types) {
            trackerTypes.add(TrackerTypeDto.TYPE_MAP.get(type));
        }

        model.put("refType", URLCoder.encode(refType));
        model.put("refTypes", refTypes);
        model.put("canViewReferringIssues", Boolean.TRUE);
        model.put("view", view);
        model.put("views", views);
        model.put("referringIssues", result);
        model.put("referringIssuesTitle", getReferencesTitle(decorator, trackerTypes, (revision.getBaseline() != null)));
        if (revision.getBaseline() == null) {
            model.put("referringIssuesStats", getReferenceStats(decorator, refType, trackerTypes));
        }
        model.put("referringIssuesColumns", columns);
        model.put("referringIssuesDecorator", new TrackerMultiLayoutDecorator(issueLayout, trackerItemFieldRenderers));
    }

    /**
     * Collects trackers that can refer to this item, sorted in TreeSets. Invisible trackers are
     * skipped unless they are branches. Every list under the Boolean.FALSE key also goes into
     * unavailableTrackers, whatever its visibility.
     */
    protected void prepareReferringTrackers(Map<String, Object> model, UserDto user, TrackerItemDto trackerItem){
        Set<TrackerDto> referringTrackers = Collections.<TrackerDto> emptySet();
        Set<TrackerDto> unavailableTrackers = Collections.<TrackerDto> emptySet();

        final Map<String, Map<Boolean, List<TrackerDto>>> references = trackerManager.findReferencingTrackersForCreation(user, trackerItem.getTracker().getId(), EnumSet.of(TrackerManager.SpecialTrackerFilter.Invisible, TrackerManager.SpecialTrackerFilter.Branch), true, trackerItem);
        if (references != null && references.size() > 0) {
            referringTrackers = new TreeSet<TrackerDto>();
            unavailableTrackers = new TreeSet<TrackerDto>();
            for (Map<Boolean, List<TrackerDto>> trackerMap : references.values()) {
                for (List<TrackerDto> trackers : trackerMap.values()) {
                    for (TrackerDto tracker : trackers) {
                        if (tracker.getVisible() != null && !tracker.getVisible().booleanValue() && !tracker.isBranch()) {
                            continue;
                        }
                        referringTrackers.add(tracker);
                    }
                }
                if (trackerMap.get(Boolean.FALSE) != null) {
                    unavailableTrackers.addAll(trackerMap.get(Boolean.FALSE));
                }
            }
        }
        model.put("referringTrackers", referringTrackers);
        model.put("unavailableReferringTrackers", unavailableTrackers);
    }

    /**
     * Gets associated views for tracker item. If no view is found, default views get inserted.
     *
     * @param user
     * @param target
     * @return
     */
     public List<TrackerViewDto> getViews(final UserDto user, final TrackerItemDto target) {
        Integer entityId = target.getTracker().getId();
        // New views are attached to the root template of the item's tracker.
        Integer rootId = trackerDao.getRootTemplateId(entityId);

        Map<String, TrackerViewDto> views = NamedDto.createLookupMap(trackerViewDao.findAll(user, entityId, TrackerViewDto.REFERENCE_VIEW_TYPE));
        // For each flag option without a reference view of the same name, a public view owned by
        // the current user is created and persisted with the option's include and exclude flag
        // criteria. So viewing this section can write views.
        for (final TrackerItemFlagsOption option: TrackerItemFlagsOption.LIST) {
            TrackerViewDto view = views.get(option.getName());
            if (view == null) {
                Criteria criteria = new Criteria();
                if (option.getIncludes() != null && option.getIncludes().size() > 0) {
                    criteria.add(TrackerItemRestrictions.getFlagsCriterion(null, option.getIncludes(), true, option.isAll()));
                }
                if (option.getExcludes() != null && option.getExcludes().size() > 0) {
                    criteria.add(TrackerItemRestrictions.getFlagsCriterion(null, option.getExcludes(), false, true));
                }

                view = new TrackerViewDto();
                view.setParent(trackerDao.findById(rootId));
                view.setViewTypeId(TrackerViewDto.REFERENCE_VIEW_TYPE);
                view.setName(option.getName());
                view.setOwner(user);
                view.setCreatedAt(new Date());
                view.setPublic(true);
                view.setAdvancedCriteria(criteria.getCriteria());
                view.setFieldLayout(StringUtils.join(RELATED_ISSUE_COLUMNS, ','));
                trackerViewDao.create(view);
                views.put(view.getName(), view);
            }
        }

        return new ArrayList<TrackerViewDto>(views.values());
    }

    /**
     * Looks for a view in this order: by the viewName parameter; otherwise by the viewId
     * parameter, where a non-numeric value is ignored; then by the id saved for this tracker. With
     * no match it falls back to the view named "Unresolved", then to the first view. An empty or
     * null list gives null.
     */
    protected TrackerViewDto getView(HttpServletRequest request, UserDto user, TrackerItemDto target, List<TrackerViewDto> views) {
        if (views != null && views.size() > 0) {
            Integer viewId = null;
            String viewName = StringUtils.trimToNull(request.getParameter("viewName"));
            if (viewName == null) {
                try {
                    viewId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("viewId")));
                } catch (NumberFormatException e) {
                }
            }
            if (viewId == null && user != null) {
                Map<Integer, Integer> setting = getRelationsViewSetting(user);
                viewId = setting.get(target.getTracker().getId());
            }
            if (viewId != null || viewName != null) {
                for (TrackerViewDto view : views) {
                    if (viewName != null) {
                        if (view.getName().equals(viewName)) {
                            return view;
                        }
                    }
                    else {
                        if (view.getId().equals(viewId)) {
                            return view;
                        }
                    }
                }
            }
            for (TrackerViewDto view : views) {
                if ("Unresolved".equals(view.getName())) {
                    return view;
                }
            }
            return views.get(0);
        }
        return null;
    }

    /**
     * Adjusts a column list in place and relies on TrackerLayoutLabelDto equality. It removes
     * columns 0 and 73, inserts a "Target" column 31 before column 4 when column 31 is absent and
     * column 4 exists, and swaps columns 2 and 3 when 3 comes after 2.
     */
    private void updateColumnLayout(List<TrackerLayoutLabelDto> columns) {
        // decorator does not support these columns
        columns.remove(new TrackerLayoutLabelDto(0));
        columns.remove(new TrackerLayoutLabelDto(73));

        final TrackerLayoutLabelDto releaseLabel = new TrackerLayoutLabelDto(31, "Target");
        final int releaseIndex = columns.indexOf(releaseLabel);
        if (releaseIndex == -1) {
            final int submitedIndex = columns.indexOf(new TrackerLayoutLabelDto(4));
            if (submitedIndex > -1) {
                columns.add(submitedIndex, releaseLabel);
            }
        }

        final int priorityIndex = columns.indexOf(new TrackerLayoutLabelDto(2));
        final int nameIndex = columns.indexOf(new TrackerLayoutLabelDto(3));
        if (priorityIndex > -1 && nameIndex > -1 && nameIndex > priorityIndex) {
            Collections.swap(columns, priorityIndex, nameIndex);
        }
    }

    /**
     * The setting is a JSON object from tracker id to view id, such as {"12":5}. A missing or
     * unreadable setting gives an empty mutable map.
     */
    private Map<Integer, Integer> getRelationsViewSetting(UserDto user) {
        final String setting = userSettingSupport.getUserSetting(user, UserSetting.TRACKER_ITEM_RELATIONS_VIEW_ID);
        Map<Integer, Integer> trackerSetting;
        if (setting != null) {
            try {
                trackerSetting = (Map<Integer,Integer>)OBJECT_MAPPER.readValue(setting, new TypeReference<HashMap<Integer,Integer>>(){});
            } catch (IOException e) {
                trackerSetting = new HashMap<Integer, Integer>();
            }
        } else {
            trackerSetting = new HashMap<Integer, Integer>();
        }
        return trackerSetting;
    }

    /**
     * A serialization failure is logged and the previous setting stays in place.
     */
    private void storeRelationsViewSetting(UserDto user, Map<Integer, Integer> trackerSetting) {
        try {
            final String setting = OBJECT_MAPPER.writeValueAsString(trackerSetting);
            userSettingSupport.setUserSetting(user, UserSetting.TRACKER_ITEM_RELATIONS_VIEW_ID, setting);
        } catch (JsonProcessingException e) {
            logger.error(e);
        }
    }

    /**
     * Turns the remaining tokens into distinct type ids in order, skipping tokens that name no
     * type. An ITEM token clears the result to null, meaning all types.
     */
    private List<Integer> parseTypes(StringTokenizer parser) {
        List<Integer> types = null;
        while (parser.hasMoreTokens()) {
            TrackerTypeDto type = TrackerTypeDto.valueOf(StringUtils.trimToNull(parser.nextToken()));
            if (type == null) {
                continue;
            }
            if (TrackerTypeDto.ITEM.equals(type)) {
                types = null;
                break;
            }
            if (types == null) {
                types = PersistenceUtils.createSingleItemList(type.getId());
            }
            else if (!types.contains(type.getId())) {
                types.add(type.getId());
            }
        }
        return types;
    }

    /**
     * A null or empty id list encodes as refName followed by "|" and ITEM. Otherwise each id that
     * maps to a type is appended after "|".
     */
    private String encodeRefType(String refName, List<Integer> typeIds) {
        StringBuilder buf = new StringBuilder(40);
        buf.append(refName);
        if (typeIds != null && !typeIds.isEmpty()) {
            for (Integer typeId : typeIds) {
                TrackerTypeDto type = TrackerTypeDto.getInstance(typeId);
                if (type != null) {
                    buf.append("|").append(type);
                }
            }
        } else {
            buf.append("|").append(TrackerTypeDto.ITEM);
        }
        return buf.toString();
    }

    /**
     * The count is appended only outside baselines and when the total is above zero, giving for
     * example "References (12)".
     */
    private String getReferencesTitle (TrackerSimpleLayoutDecorator decorator, Collection<TrackerTypeDto> trackerTypes, boolean baselineMode) {
        final StringBuilder title = new StringBuilder(24);
        title.append(decorator.getText("issue.references.title", "References"));

        if (!baselineMode) {
            final TrackerItemStatsDto total = decorator.getTotalItemStats(trackerTypes);
            if (total != null && total.getAllItems() > 0) {
                title.append(" (").append(total.getAllItems()).append(")");
            }
        }

        return title.toString();
    }

    /**
     * The first token picks the field. ITEM statistics are the default, and the first later type
     * token that has statistics replaces them.
     */
    private TrackerItemStatsDto getReferenceStats(TrackerSimpleLayoutDecorator decorator, String refType, Collection<TrackerTypeDto> trackerTypes) {
        TrackerItemStatsDto result = null;
        if (refType != null) {
            Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>> issueStatsByFieldAndType = decorator.getReferringIssueStatsByFieldAndIssueType(trackerTypes);
            if (issueStatsByFieldAndType != null) {
                StringTokenizer parser = new StringTokenizer(refType, "|");
                String reference = StringUtils.trimToNull(parser.nextToken());
                if (reference != null) {
                    Map<TrackerTypeDto, TrackerItemStatsDto> issueStatsByType = issueStatsByFieldAndType.get(reference);
                    if (issueStatsByType != null) {
                        result = issueStatsByType.get(TrackerTypeDto.ITEM);
                        for (;parser.hasMoreTokens();) {
                            TrackerTypeDto type = TrackerTypeDto.valueOf(StringUtils.trimToNull(parser.nextToken()));
                            if (type == null) {
                                continue;
                            }
                            if ((result = issueStatsByType.get(type)) != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The ITEM entry, labelled as any type, is removed from the map and listed first when present.
     * One entry per remaining type follows, in the map's iteration order.
     */
    private List<LabelValueBean> getRefTypes(String reference, TrackerSimpleLayoutDecorator decorator, Collection<TrackerTypeDto> trackerTypes) {
        List<LabelValueBean> refTypes = new ArrayList<LabelValueBean>();

        Map<TrackerTypeDto, TrackerItemStatsDto> refStats = decorator.getReferringIssueStatsByField(reference, trackerTypes);
        TrackerItemStatsDto itemStats = refStats.remove(TrackerTypeDto.ITEM);
        //always add any
        if (itemStats != null && (refStats.isEmpty() || refStats.size() >= 1)) {
            refTypes.add(getRefType(decorator, TrackerTypeDto.ITEM, itemStats));
        }
        for (Map.Entry<TrackerTypeDto, TrackerItemStatsDto> stats : refStats.entrySet()) {
            refTypes.add(getRefType(decorator, stats.getKey(), stats.getValue()));
        }
        return refTypes;
    }
    /**
     * @param decorator
     * @param type
     * @param stats
     * @return LableValueBean, never null
     */
    private LabelValueBean getRefType(TrackerSimpleLayoutDecorator decorator, TrackerTypeDto type, TrackerItemStatsDto stats) {
        String label = "";
        StringBuilder builder = new StringBuilder();
        // The label is the localized plural type name, or the "Any Type" text for ITEM, followed
        // by the count in parentheses, for example "Bugs (4)".
        if (!TrackerTypeDto.ITEM.equals(type)) {
            builder.append(decorator.getText("tracker.type." + type.getName() + ".plural", type.getName()));
        }
        else {
            builder.append(decorator.getText("issue.references.any.label", "Any Type"));
        }
        builder.append(" ");
        builder.append("(");
        builder.append(stats.getAllItems());
        builder.append(")");
        label = builder.toString();
        // The value is "Total", the URL-encoded separator, then the type, matching the refType
        // format parsed in prepareReferringIssues.
        return new LabelValueBean(label, "Total" + URLCoder.encode("|") + type);
    }

	/**
	 * Exposes field and entity ids to the view under fixed keys. The name and description ids are
	 * given as literals.
	 */
	private void setConstants(Map model) {
		model.put("GROUP_TRACKER", EntityCache.TRACKER_TYPE);
		model.put("STATUS_ID", TrackerItemFieldHandler.STATUS_LABEL_ID);
		model.put("PRIORITY_ID", TrackerItemFieldHandler.PRIORITY_LABEL_ID);
		model.put("ASSIGNED_TO_ID", TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
		model.put("SUPERVISOR_LABEL_ID", TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
		model.put("NAME_LABEL_ID", 3);
		model.put("DESCRIPTION_LABEL_ID", 80);
		model.put("STAFF_LABEL_ID", TrackerItemFieldHandler.STAFF_LABEL_ID);
	}

	//spring setters
	public void setTrackerItemView(final String successView) {
		trackerItemView = successView;
	}

    public void setConfigItemView(final String successView) {
        configItemView = successView;
    }

	public String getErrorView() {
		return errorView;
	}

	public void setErrorView(final String errorView) {
		this.errorView = errorView;
	}

	public void setTrackerDao(final TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerItemDao(final TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setTrackerViewDao(final TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}

	public void setProjectManager(final ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setTrackerManager(final TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void setEntityLabelManager(final EntityLabelManager entityLabelManager)
	{
		this.entityLabelManager = entityLabelManager;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
        this.trackerItemManager = trackerItemManager;
    }

    public void setTrackerItemEscalationDao(final TrackerItemEscalationDao trackerItemEscalationDao) {
        this.trackerItemEscalationDao = trackerItemEscalationDao;
    }

    public void setScmChangeSetDao(final ScmChangeSetDao scmChangeSetDao) {
        this.scmChangeSetDao = scmChangeSetDao;
    }

    public void setLicenseCode(final LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }

    public void setWikiMarkupProcessor(final WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }

    public void setTrackerLayoutDao(final TrackerLayoutDao trackerLayoutDao) {
        this.trackerLayoutDao = trackerLayoutDao;
    }

    public void setTrackerViewManager(final TrackerViewManager trackerViewManager) {
        this.trackerViewManager = trackerViewManager;
    }

    public void setArtifactManager(final ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    public void setVersionUrlBuilder(VersionUrlBuilder versionUrlBuilder) {
        this.versionUrlBuilder = versionUrlBuilder;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

}
