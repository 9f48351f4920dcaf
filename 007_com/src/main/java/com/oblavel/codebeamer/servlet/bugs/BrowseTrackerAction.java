/*
 * Serves the tracker browse page as a Struts action. doExecute first validates the request, may
 * redirect to a cardboard or planner view, and then calls populateForm. populateForm resolves the
 * tracker revision and baseline, the selected view, the layout and the branch, and then calls
 * fetchData. fetchData builds criteria through prepareCriteria and addTextPatternFilterToCriteria
 * and loads either document paragraphs, baseline item revisions or version category items. Results
 * go into request attributes, and doExecute also keeps the last visited tracker or branch in the
 * session to decide the branch switch warning. setupRequest runs the same population path in ajax
 * mode with a freshly reset form.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.google.common.base.Function;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.KnowledgeBaseLinks;
import com.oblavel.codebeamer.config.RpeConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.bugs.stats.IssueCellHtmlRenderer;
import com.oblavel.codebeamer.controller.bugs.stats.ReleaseIssueCellHtmlRenderer;
import com.oblavel.codebeamer.controller.bugs.stats.RowAttributeProvider;
import com.oblavel.codebeamer.controller.bugs.stats.TrackerItemContextInformationProvider;
import com.oblavel.codebeamer.controller.bugs.stats.VersionIssuesRenderer;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.usersettings.ReleaseViewType;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.controller.validators.parameter.VersionParameterValidator;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.HistoricItemFieldResolver;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.IndexSearcherFactory.SearchNotAvailableException;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.DocumentViewModelPopulator;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.DocumentViewSupport;
import com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilterForm;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.DefaultTrackerViewManager;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BooleanQuery.TooManyClauses;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Browse tracker SERVICE.
 */
@Component
public class BrowseTrackerAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(BrowseTrackerAction.class);

	/**
	 * Request attribute key under which fetchData stores the paginated item list, including the
	 * empty page it stores when no criteria could be built.
	 */
	public static final String ITEMS = "items";

	/**
	 * Request parameter names read by populateForm; when any of them is true, the form filters are
	 * replaced by "open statuses plus the current user in this role".
	 */
	public static final String ONLY_ASSIGNED_TO_USER = "onlyAssignedToUser";
	public static final String ONLY_SUBMITTED_BY_USER = "onlySubmittedByUser";
	public static final String ONLY_OWNED_BY_USER = "onlyOwnedByUser";

	/**
	 * Default page size passed to ControllerUtils.getCurrentPage when the tracker is a version
	 * category; Config.getItemsPerPage() is used for every other tracker.
	 */
	public static final int VERSION_CATEGORY_MIN_PAGESIZE = 500;

	@Autowired
	private DefaultTrackerViewManager defaultTrackerViewManager;

	@Autowired
	private VersionControllerSupport versionControllerSupport;

	@Autowired
	private EntityLabelManager entityLabelManager;

	@Autowired
	private SearchManager searchManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private InboxDao inboxDao;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	private DocumentViewModelPopulator documentViewModelPopulator;

	/**
	 * Used only inside the renderer callback that createVersionsViewModel installs, to turn a
	 * version's items into HTML.
	 */
	@Autowired
	@Qualifier("defaultVersionIssuesRenderer")
	private VersionIssuesRenderer versionIssuesRenderer;

	/**
	 * Passed to versionIssuesRenderer with each version's items so it can add attributes to the
	 * rendered rows.
	 */
	@Autowired
	@Qualifier("trackerRelationsRowAttributeProvider")
	private RowAttributeProvider rowAttributeProvider;

	/**
	 * Checked first in doExecute; when it rejects the request, doExecute returns null and no
	 * forward happens.
	 */
	@Autowired
	private VersionParameterValidator versionParameterValidator;

	@Autowired
	private DocumentViewSupport documentViewSupport;

	@Autowired
	private TestRunManager testRunManager;

	@Autowired
	private CbQLManager cbQLManager;

	/**
	 * Keeps, in the session, the last visited tracker and the tracker-or-branch id per tracker;
	 * doExecute compares the current target against these to decide whether to show the branch
	 * switch warning.
	 */
	@Autowired
	private BranchSupport branchSupport;

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	/**
	 * Gathers the item ids chosen in the request, reading the clipboard parameter normally and the
	 * subtask parameter in subtask mode.
	 */
	public static class SelectedTasksParams {
	    public boolean subTaskMode;
	    public String[] selected_task_ids;

	    public SelectedTasksParams(HttpServletRequest request) {
            // Only the value "true", in any letter case, turns subtask mode on; a missing
            // parameter leaves it false.
            subTaskMode = "true".equalsIgnoreCase(request.getParameter("subTaskMode"));
            if (!subTaskMode) {
                selected_task_ids = request.getParameterValues("clipboard_task_id");
            } else {
                selected_task_ids = request.getParameterValues("selectedSubtaskIds");
            }
            // ArrayUtils.removeElement drops only the first "-1" entry, and a null array from an
            // absent parameter stays null.
            selected_task_ids =  (String[])ArrayUtils.removeElement(selected_task_ids, "-1");
        }

        @Override
        public String toString() {
            // Reflective dump of both public fields, useful in log output.
            return ReflectionToStringBuilder.toString(this);
        }
	}

	/**
	 * Commons Collections predicate that rejects an object only when the session clipboard holds
	 * it as the result of a cut.
	 */
	public static class NotOnClipboardPredicate implements Predicate {
		private Clipboard clipboard;

		public NotOnClipboardPredicate(HttpServletRequest request) {
			// Binds to the clipboard of the request's session once, at construction.
			this.clipboard = Clipboard.getInstance(request.getSession());
		}

		/** {@inheritDoc} */
		@Override
		public boolean evaluate(Object obj) {
			// Returns true when the clipboard has no contents, when its contents were copied
			// rather than cut, or when obj is not among them. For example, an item that was cut
			// evaluates to false, and the same item when only copied evaluates to true.
			return clipboard.getContents() == null || !clipboard.isCut() || !clipboard.getContents().contains(obj);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws SearchNotAvailableException, AccessRightsException {
		ActionForward forward;

		// When the version parameter is rejected, a null forward ends the action.
		if (!versionParameterValidator.validate(request, response)) {
			return null;
		}

		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Without a current user nothing can be resolved, so the action logs the case and returns
		// no forward.
		if (user == null) {
			log.warn("No user is available");
			return null;
		}

		final String rawViewId = request.getParameter("view_id");
		// view_id is only checked for being an integer here. A value such as "abc" goes straight
		// to the "validationFailure" forward, while a blank or missing value passes.
		if (StringUtils.isNotBlank(rawViewId)) {
			final Integer viewId = Common.tryToCreateInteger(rawViewId);
			if (viewId == null) {
				//fail fast before anything bad happens with invalid id
				return mapping.findForward("validationFailure");
			}
		}

		// A blank tracker_id becomes null, and NumberUtils.createInteger returns null for null; a
		// non-numeric value throws NumberFormatException.
		final Integer trackerId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("tracker_id")));

		// Preferences keyed by UserSetting id; they drive the planner redirect, the tree state
		// attributes and the accordion and version tree data in fetchData.
		Map<Integer, String> userPreferences = userSettingSupport.getUserSetting(user);

		// The bound form must already carry its tracker, because both redirect checks read
		// getTracker() before populateForm runs.
		TrackerBrowseForm trackerBrowseForm = (TrackerBrowseForm)form;

		// The cardboard check runs first, so a tracker redirected to its cardboard never reaches
		// the planner check or any data loading.
		forward = redirectToCardboardIfNeeded(request, trackerBrowseForm.getTracker());
		if (forward != null) {
			return forward;
		}

		// The planner redirect applies only to trackers whose type is RELEASE.
		if (TrackerTypeDto.RELEASE.isInstance(trackerBrowseForm.getTracker())) {
			forward = redirectToPlannerIfNeeded(request, userPreferences, trackerBrowseForm.getTracker());
			if (forward != null) {
				return forward;
			}
		}

		UserAgent browser = UserAgent.get(request);
		// Sets a flag only for Internet Explorer 11 so the page can adapt to it.
		if (browser.ie == 11) {
			request.setAttribute("isIe11", Boolean.TRUE);
		}

		// ajax is false here, so for document views fetchData skips the item query and only sets
		// the common attributes.
		populateForm(request, trackerBrowseForm, trackerId, false, user, userPreferences);

		// Read after populateForm; the form's branch id wins over its tracker id, so this names
		// what the user is actually browsing.
		Integer trackerOrBranchId = getTrackerOrBranchId(trackerBrowseForm);

		// Any Throwable while detecting the branch switch is caught, the warning target name is
		// cleared and the page renders without a warning; storing the session state at the end of
		// the block is then skipped too.
		try {
			// If user modifies the browser URL, warning should still be shown.
			if (request.getParameter("skipBranchSwitchWarning") == null) {
				/*
				 *  TRICKY LOGIC - If previously you were in a branch, and you switch back to a different MASTER branch/document
				 *  Eg. ctrl+click the master branch which is a different document (eg. RC1 and Design)
				 *  Then in the last branch setup page, you are warned about that you left a (I think invalid) branch
				 *  This can be avoided primarily by ctrl-click another MASTER branch of the same document or not using the given form in the left,
				 *      but open the target master branch tracker item via context menu / toolbar button / link somehow
				 *
				 *  What happens now?
				 *  In case when you were before in a branch, and you switch to another tracker with different tracker_id as the last time you were on (trackerId)
				 *  then if the new tracker(browsing now) is different to the old, you get a warning about you left the last branch
				 *
				 *  But what is valid branch?
				 *  When you an already visited a branch of the current master, and you after that went to another tracker in somewhere else, now you click the same branch/master tracker item again,
				 *  (but maybe from it's cardboard intentionally, not clicking a link, so that why the tracker_id values are different, but actually the tracker is the same)
				 *  then it should be treated valid.
				 */
				EntityCache cache = EntityCache.getInstance(user);
				// The last visited tracker comes from the session; both it and the current tracker
				// are looked up in the user's entity cache and may be null.
				Integer lastVisitedTrackerId = branchSupport.getLastVisitedTrackerIdFromSession(request);
				TrackerDto lastVisitedTracker = cache.getTracker(lastVisitedTrackerId);
				TrackerDto trackerDto = cache.getTracker(trackerId);

				// The warning stays off when either tracker is unknown.
				boolean showWarningOfDifferentTrackers = false;
				if (trackerDto != null && lastVisitedTracker != null) {
					// Same tracker, or the last visit was a branch of the tracker now shown: no
					// warning. Otherwise warn only when exactly one side is a branch. For example,
					// branch B of tracker X followed by plain tracker Y gives true, while two
					// plain trackers X and Y give false.
					if (trackerDto.equals(lastVisitedTracker)
							|| (lastVisitedTracker.isBranch() &&
								trackerDto.equals(cache.getTracker(BranchDto.getTrackerIdOfBranch(lastVisitedTracker)))
							)
					) {
						showWarningOfDifferentTrackers = false;
					} else {
						showWarningOfDifferentTrackers =
							lastVisitedTracker.isBranch() && !trackerDto.isBranch() ||
							!lastVisitedTracker.isBranch() && trackerDto.isBranch();
					}
				}

				// A stored tracker-or-branch id for this tracker that differs from the current one
				// also triggers the warning, such as returning to the master after last viewing
				// branch 42 of it.
				Integer trackerOrBranchIdInSession = branchSupport.getTrackerOrBranchIdFromSession(request, trackerId);

				if ((trackerOrBranchIdInSession != null && !trackerOrBranchIdInSession.equals(trackerOrBranchId))
					|| showWarningOfDifferentTrackers
				) {
					// The localized tracker supplies the first part of the warning's target name
					// and the root of the branch hierarchy JSON.
					TrackerDto tracker = trackerManager.localize(request.getLocale(), trackerBrowseForm.getTracker());
					// A non-numeric revision parameter parses to null.
					Integer revision = Common.tryToCreateInteger(request.getParameter("revision"));
					request.setAttribute("branchSwitchWarningBranchesJSON", branchSupport.getSimpleBranchHierarchyJSONString(user, tracker, revision));

					String trackerName = tracker.getName();
					// The target name becomes "Tracker - Branch" when a branch is browsed, or
					// "Tracker - " followed by the localized master label.
					if (trackerBrowseForm.getBranchId() != null) {
						tracker = trackerManager.findById(user, trackerBrowseForm.getBranchId());
						trackerName += " - " + tracker.getName();
					} else {
						final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
						trackerName += " - " + resolver.getMessage("tracker.branching.master.name");
					}
					// Zero stands for the master when no branch id is set.
					request.setAttribute("branchSwitchWarningTargetId", trackerBrowseForm.getBranchId() != null ? trackerBrowseForm.getBranchId() : 0);
					request.setAttribute("branchSwitchWarningTargetName", trackerName);
				}
			}

			// Stored after the comparison, so the next request compares against this visit.
			branchSupport.storeTrackerOrBranchInSession(request, trackerId, trackerOrBranchId);
		} catch (Throwable e) {
			request.setAttribute("branchSwitchWarningTargetName", null);
			log.info("Cannot detect if branch switch warning should be shown or not. Skip warning. (Tracker page)", e);
		}

		TrackerDto trackerOrBranch = EntityCache.getInstance(user).getTracker(trackerOrBranchId);
		// The branch group goes into the session only for a branch that has one; any other known
		// tracker removes it, and an unknown id leaves the session as it was.
		if (trackerOrBranch != null && trackerOrBranch.isBranch() && BranchDto.narrow(trackerOrBranch).getGroupId() != null) {
			request.getSession().setAttribute("branchGroupId", BranchDto.narrow(trackerOrBranch).getGroupId());
		} else if (trackerOrBranch != null) {
			request.getSession().removeAttribute("branchGroupId");
		}

		// An empty first-page holder with the default page size; only the full list size of the
		// merge request result is used, to set the pending flag.
		PaginatedDtoList<?> mergeRequestsPage = new PaginatedDtoList(0, Config.getItemsPerPage(), Collections.emptyList(), 0);
		PaginatedDtoList<TrackerItemDto> pendingMergeRequests = reviewControllerSupport.getMergeRequestsForTracker(request, user, trackerOrBranchId, true, mergeRequestsPage);
		request.setAttribute("hasPendingMergeRequests", pendingMergeRequests.getFullListSize() > 0);

		final String showReleasedParam = request.getParameter("show_released");
		// Only the exact value "1" shows released versions; a missing or different value hides
		// them.
		final boolean showReleasedVersions = StringUtils.isNotEmpty(showReleasedParam) ? "1".equals(showReleasedParam) : false;
		request.setAttribute("showReleasedVersions", showReleasedVersions);

		// The tree_node_states parameter, when present, overrides the saved tree state for this
		// request.
		request.setAttribute("versionTreeState", getVersionTreeState(userPreferences, request));
		// Boolean.valueOf on a missing setting gives false.
		request.setAttribute("autoSaveReleaseTreeState", Boolean.valueOf(getUserSetting(userPreferences, UserSetting.RELEASE_STATS_AUTO_SAVE_TREE_STATE)));
		request.setAttribute("showActionBarControls", !Config.isAnonymousUser(user));

		// Absolute forward paths are rebuilt into a new ActionForward that keeps the name and
		// redirect flag, instead of changing the forward held by the mapping; relative paths are
		// returned as they are.
		forward = mapping.findForward("success");

		String path = forward.getPath();
		if (path.startsWith("/")) {
			// For the two generic browse actions, the path is replaced by the tracker's own URL
			// link, built from a TrackerDto that carries only the requested id.
			if (path.equals("/proj/tracker/browseTracker.do") ||
					path.equals("/proj/cmdb/browseCategory.do")) {
				TrackerDto tracker = new TrackerDto();
				tracker.setId(trackerId);

				path = tracker.getUrlLink();
			}

			forward = new ActionForward(forward.getName(), path, forward.getRedirect());
		}

		return forward;
	}

	/**
	 * A branch id on the form takes precedence over the tracker id.
	 */
	private Integer getTrackerOrBranchId(TrackerBrowseForm form) {
		return form.getBranchId() != null ? form.getBranchId() : form.getTracker_id();
	}

	/**
	 * Redirect to the Cardboard View of the tracker if the view should be displayed by default.
	 *
	 * @param request
	 * @param tracker
	 * @return the forward to the cardboard view, null otherwise
	 */
	private ActionForward redirectToCardboardIfNeeded(HttpServletRequest request, TrackerDto tracker) {
		ActionForward result = null;

		// Without a user, hasDefaultView stays false, so the tracker's default layout alone
		// decides.
		UserDto user = ControllerUtils.getCurrentUser(request);
		// check if tracker has any default view, if yes, the cardboard default view should not be considered
		boolean hasDefaultView = user != null && defaultTrackerViewManager.hasDefaultTrackerView(user, tracker);
		// A default view, or an explicit view_id of any value, keeps the list page; only the
		// cardboard default layout without either one triggers a client redirect.
		if (!hasDefaultView && request.getParameter("view_id") == null&& tracker.getDefaultLayout().equals(TrackerViewDto.CARDBOARD_LAYOUT)) {
			// command if there's no currently selected view and the default layout is kanban, then redirect to the cardboard view
			result = new ActionForward("/cardboard/trackerCardboard.spr?tracker_id=" + tracker.getId(), true);
		}

		return result;
	}

	private ActionForward redirectToPlannerIfNeeded(HttpServletRequest request, Map<Integer, String> userPreferences, TrackerDto tracker) {
		ActionForward result = null;

		String viewIdParam = request.getParameter("view_id");
		// A missing or non-numeric view_id parses to null and still allows the planner redirect;
		// only an explicit view_id=0 keeps the release list page.
		final Integer viewId = Common.tryToCreateInteger(viewIdParam);
		if (viewId == null || viewId != 0) {
			if (userPreferences != null && userPreferences.containsKey(UserSetting.RELEASE_VIEW.getId())) {
				// The stored RELEASE_VIEW value is mapped through ReleaseViewType.lookup, and any
				// result other than PLANNER leaves the result null.
				ReleaseViewType releaseViewType = ReleaseViewType.lookup(userPreferences.get(UserSetting.RELEASE_VIEW.getId()));
				if (releaseViewType != null && ReleaseViewType.PLANNER.equals(releaseViewType)) {
					result = new ActionForward("/category/" + tracker.getId() + "/planner", true);
				}
			}
		}

		return result;
	}

	private String getVersionTreeState(Map<Integer, String> userPreferences, HttpServletRequest request) {
		// A non-empty request parameter wins; otherwise the saved VERSION_STATS_TREE_STATE setting
		// is used, which may be null.
		String versionTreeStateParam = request.getParameter("tree_node_states");
		return StringUtils.isNotEmpty(versionTreeStateParam) ? versionTreeStateParam : getUserSetting(userPreferences, UserSetting.VERSION_STATS_TREE_STATE);
	}

	/**
	 * A null setting gives null; otherwise userPreferences must be non-null, since it is read
	 * directly.
	 */
	private String getUserSetting(Map<Integer, String> userPreferences, UserSetting value) {
		if (value == null) {
			return null;
		}

		return userPreferences.get(value.getId());
	}

	private Map<String, Boolean> getVersionTreeStateMap(Map<Integer, String> userPreferences, HttpServletRequest request) {
		// userSettingSupport.toMap turns the tree state string into the node state map that the
		// versions view model takes.
		return userSettingSupport.toMap(getVersionTreeState(userPreferences, request));
	}

	/** Populates the request for the given tracker using a freshly reset form */
	public void setupRequest(HttpServletRequest request, Integer trackerId) throws SearchNotAvailableException, AccessRightsException {
		// A fresh form reset against the request gives a clean filter state, and ajax=true lets
		// document views load their items in fetchData.
		TrackerBrowseForm form = new TrackerBrowseForm();
		form.reset(null, request);

		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<Integer, String> userPreferences = userSettingSupport.getUserSetting(user);
		populateForm(request, form, trackerId, true, user, userPreferences);
	}

	private void populateForm(HttpServletRequest request, TrackerBrowseForm form, Integer tracker_id, boolean ajax, UserDto user, Map<Integer, String> userPreferences)
			throws SearchNotAvailableException, AccessRightsException {
		// Lookups use the form's tracker id; the tracker_id argument only serves to detect a
		// tracker change when no filter flag or reset is given.
		final Integer trackerId = form.getTracker_id();
		TrackerDto tracker = form.getTracker();

		Baseline baseline = null;

		//TODO: revision could be placed to tracker form for documents
		final Integer revision = Common.tryToCreateInteger(request.getParameter("revision"));
		// When the revision lookup yields a tracker, the historic tracker and its baseline replace
		// the form's tracker. A non-null baseline later selects the historic field resolver and
		// baseline paging, and disables the text and form filters.
		ArtifactRevision<?> trackerRevision = artifactDao.findRevision(user, trackerId, revision);

		if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto) {
			tracker = (TrackerDto)trackerRevision.getDto();
			baseline = trackerRevision.getBaseline();
		}

		// Warn if RPE is disabled.
		if (tracker != null && tracker.isA(TrackerTypeDto.RPEREPORT)) {
			if (!RpeConfig.isEnabled()) {
				GlobalMessages.getInstance(request).warn("rpe.error.disabled");

				request.setAttribute("rpeDisabled", "disabled");
			} else {
				request.setAttribute("rpeDisabled", "enabled");
			}
		}

		// When the tracker is locked, the locking user is exposed as PAGE_LOCKER.
		UserDto lockedBy = artifactManager.getLocker(user, trackerId);

		if (lockedBy != null) {
			request.setAttribute("PAGE_LOCKER", lockedBy);
		}
		// BooleanUtils.toBoolean accepts "true", "on" or "yes" in any case; anything else,
		// including absence, gives false.
		boolean onlyAssignedToUser = BooleanUtils.toBoolean(request.getParameter(ONLY_ASSIGNED_TO_USER));
		boolean onlySubmittedByUser = BooleanUtils.toBoolean(request.getParameter(ONLY_SUBMITTED_BY_USER));
		boolean onlySupervisedByUser = BooleanUtils.toBoolean(request.getParameter(ONLY_OWNED_BY_USER));

		// Set unconditionally, so every tracker that is not a version category takes the view
		// selection branch below.
		form.setAdvancedView(true);

		// only the status fills will be saved in this case
		if (onlyAssignedToUser || onlySubmittedByUser || onlySupervisedByUser) {
			form.resetValues();
			List<TrackerStatusOptionDto> statusList = trackerManager.getStatusOptions(form.getTracker(), new Predicate() {
				@Override
				public boolean evaluate(Object object) {
					return !TrackerItemDto.Flag.Closed.check(((TrackerStatusOptionDto) object).getFlags());
				}
			});

			form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.STATUS_LABEL_ID,
					"NULL," + ReferenceHandlerSupport.getReferenceIds(statusList));

			String currentUserReference = ReferenceHandlerSupport.getReferenceId(user);
			if (onlyAssignedToUser) {
				form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, currentUserReference);
			}
			if (onlySubmittedByUser) {
				form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID, currentUserReference);
			}
			if (onlySupervisedByUser) {
				form.getReferenceHandlerSupport().setCurrentValue(trackerId, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, currentUserReference);
			}

			trackerViewManager.selectTrackerView(user, tracker, null, request);
		} else {
			// Any non-blank reset value clears the filters and the selected view; "all" also sets
			// the status choice to a single empty value.
			String reset = request.getParameter("reset");
			if (StringUtils.isNotBlank(reset)) {
				form.resetValues();
				if (reset.equals("all")) {
					form.setChoiceFieldValues(TrackerItemFieldHandler.STATUS_LABEL_ID.toString(), new String[] { "" });
				}

				trackerViewManager.selectTrackerView(user, tracker, null, request);
			}
			else if (!tracker_id.equals(form.getTracker_id())) {
				form.resetValues();
			}
		}
			
		request.setAttribute("GROUP_TRACKER", EntityCache.TRACKER_TYPE);

		TrackerViewDto view = null;
		Integer vid = null;
		// A non-numeric view_id is silently ignored here. This path is also reached through
		// setupRequest, which skips doExecute's check.
		try {
			vid = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("view_id")));
		} catch (NumberFormatException e) {
			// the view_id parameter is expecting integer values
			// if not, we just ignore it
		}

		BranchDto branch = null;
		// True for the document view id or for any positive view id.
		boolean isDocumentViewOrDashboardView = vid != null && (TrackerViewManager.ATV_DOCUMENT_VIEW.equals(vid) || vid > 0);

		//Constructs view object for version category which doesn't exist, under the id asked for, the tracker's default or All Items (which its menu's Set as Default stores)
		if (form.getTracker().isVersionCategory()) {
			view = new TrackerViewDto();
			Integer defaultViewId = defaultTrackerViewManager.getDefaultViewForTracker(user, tracker);
			view.setId(vid != null ? vid : defaultViewId != null ? defaultViewId : TrackerViewManager.ATV_ALL_ITEMS);
		} else if (form.isAdvancedView() || isDocumentViewOrDashboardView) {
			if (vid != null) {
				// Selecting an explicit view clears the choice filters but keeps the free-text
				// filter.
				trackerViewManager.selectTrackerView(user, tracker, vid, request);

				String filter = form.getTrackerFilter();
				form.resetValues();
				form.setTrackerFilter(filter);
			}

			view = trackerViewManager.findSelected(user, tracker, request);

			// Under a baseline only document-type views survive; any other view becomes the
			// predefined All Items view, or All Test Runs for test run trackers.
			if (baseline != null && !isDocumentViewType(view)) {
				view = TrackerViewManager.createPredefinedTrackerView(user, tracker, tracker.isTestRun() ? getDefaultTestRunViewUnderBaseline() : getDefaultTrackerViewUnderBaseline());
			}

			request.setAttribute("hasDocumentViewLicense", String.valueOf(trackerViewManager.getLicenseCode().isEnabled("trackerDocumentView")));
			request.setAttribute("hasRewiewLicense", String.valueOf(trackerViewManager.getLicenseCode().isEnabled("documentReview")));
			request.setAttribute("hasTestManagementLicense", String.valueOf(trackerViewManager.getLicenseCode().isEnabled("TM")));


			// An explicit positive view id that resolves to a document-type view under a baseline
			// is also replaced by All Items.
			if (baseline != null && vid != null && vid > 0 && isDocumentViewType(view)) {
				view = TrackerViewManager.createPredefinedTrackerView(user, tracker, TrackerViewManager.ATV_ALL_ITEMS);
			}

			request.setAttribute("selectedView", view != null ? view.getId() : null);

			if (view != null) {
				KnowledgeBaseLinks.getInstance().updateRequest(request, view);
			}

			Integer defaultViewId = defaultTrackerViewManager.getDefaultViewForTracker(user, tracker);
			// A missing or zero default falls back to Not Completed for test run trackers and to
			// All Items otherwise.
			if (defaultViewId == null || defaultViewId.equals(0)) {
				defaultViewId = tracker.isA(TrackerTypeDto.TESTRUN) ? TrackerViewManager.ATV_TESTRUN_NOT_COMPLETED : TrackerViewManager.ATV_ALL_ITEMS;
			}

			// The report view is the requested view, else the default. Test run trackers use the
			// resolved view's id instead, and a positive id with no CbQL query behind it falls
			// back again; for example vid=57 with no query 57 gives All Items.
			Integer selectedReportViewId = vid != null ? vid : defaultViewId;
			if (tracker.isA(TrackerTypeDto.TESTRUN) && view != null) {
				selectedReportViewId = view.getId();
			}

			if (selectedReportViewId != null && selectedReportViewId > 0) {
				CbQLDto defaultView = cbQLManager.findById(user, selectedReportViewId);

				if (defaultView == null) {
					selectedReportViewId = tracker.isA(TrackerTypeDto.TESTRUN) ? TrackerViewManager.ATV_TESTRUN_NOT_COMPLETED : TrackerViewManager.ATV_ALL_ITEMS;
				}
			}

			request.setAttribute("selectedReportViewId", selectedReportViewId);
			request.setAttribute("selectedViewDto", view);
			request.setAttribute("defaultViewId", defaultViewId);

			request.setAttribute("trackerViewManager", trackerViewManager);
			request.setAttribute("currentUser", user);

			// The branch comes from the branchId parameter or from the tracker itself. Viewing one
			// without branch_view permission throws AccessRightsException, which leaves doExecute.
			branch = setBranchToRequest(request, user, tracker);

			final boolean canViewBranches = EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view);
			if (branch != null && !canViewBranches) {
				throw new AccessRightsException("User <" + user + "> has no permission for viewing this branch");
			}

			// The document view model is filled only on this branch, never for version categories.
			if (isDocumentViewType(view) && tracker != null) {
				documentViewModelPopulator.populateRequest(request, user, tracker, baseline, view);
			}
		}

		boolean isDocumentEditView = isDocumentEditView(view);

		// An explicit positive view id on a document-type view forces the table layout; otherwise
		// the view's own layout is used, defaulting to table.
		Integer selectedLayout = vid != null && vid > 0 && isDocumentViewType(view) ? TrackerViewDto.TABLE_LAYOUT.getId() : getLayout(view);

		request.setAttribute("selectedLayout", selectedLayout);
		request.setAttribute("trackerFilterString", form.getTrackerFilter());

		if (isDocumentEditView) {
			request.setAttribute("extended", Boolean.TRUE);
		}

		// Sets the raw tracker attribute, which fetchData later replaces with the localized
		// tracker.
		populateWithTrackerInfo(request, user, tracker, baseline);

		// Visits are recorded in the navigation history only for the current tracker, not for
		// baseline views.
		if (tracker != null && baseline == null) {
			History.add(user, EntityCache.TRACKER_TYPE.intValue(), tracker.getId(), null, tracker.getProject().getId());
		}

		fetchData(request, user, form, trackerRevision, tracker, baseline, view, ajax, userPreferences, branch);
	}

	private boolean isDocumentEditView(TrackerViewDto view) {
		// Identified by the view id, unlike isDocumentViewType, which checks the layout id.
		return view != null && view.getId() != null && view.getId().equals(TrackerViewManager.ATV_DOCUMENT_EDIT_VIEW);
	}

	/**
	 * Callback for retrieving the default TrackerView for baseline.
	 *
	 * @return the id of the all items view
	 */
	private Integer getDefaultTrackerViewUnderBaseline() {
		return TrackerViewManager.ATV_ALL_ITEMS;
	}

	/**
	 * Callback for retrieving the default TestRun view for baseline.
	 *
	 * @return the id of the all test runs view
	 */
	private Integer getDefaultTestRunViewUnderBaseline() {
		return TrackerViewManager.ATV_TESTRUN_ALL;
	}


	/**
	 * Resolves the layout for the given view.
	 *
	 * @param view
	 * @return the layout id
	 */
	private Integer getLayout(final TrackerViewDto view) {
		// A null view or a view without a layout id falls back to the table layout.
		Integer result = TrackerViewDto.TABLE_LAYOUT.getId();

		if ((view != null) && (view.getLayoutId() != null)) {
			result = view.getLayoutId();
		}

		return result;
	}

	public boolean isDocumentViewType(TrackerViewDto view) {
		// True for either the document layout or the document edit layout; a null view or a null
		// layout id gives false.
		return view != null && view.getLayoutId() != null && (view.getLayoutId().equals(TrackerViewDto.DOCUMENT_LAYOUT.getId()) || view.getLayoutId().equals(TrackerViewDto.DOCUMENT_EDIT_LAYOUT.getId()));
	}

	/**
	 * Public hook that only puts the given tracker on the request; fetchData overwrites the
	 * attribute with the localized tracker.
	 */
	public void populateWithTrackerInfo(HttpServletRequest request, UserDto user, TrackerDto tracker, Baseline baseline) {
		request.setAttribute("tracker", tracker);
	}

	private void fetchData(HttpServletRequest request, UserDto user, TrackerBrowseForm form, ArtifactRevision<?> trackerRevision,
			TrackerDto tracker, Baseline baseline, TrackerViewDto view, boolean ajax, Map<Integer, String> userPreferences, BranchDto branch)
			throws SearchNotAvailableException {
		EntityCache cache = EntityCache.getInstance(user);

		// Under a baseline, fields are resolved as they were at the baseline's creation time,
		// except for version categories. The resolver is also registered in the user's cache as
		// "itemFieldHandler".
		TrackerItemFieldHandler resolver = (baseline != null && !tracker.isVersionCategory())	? HistoricItemFieldResolver
				.getInstance(cache, baseline.getCreatedAt()) : TrackerItemFieldHandler.getInstance(cache);

		TrackerLayoutDto layout = resolver.getTrackerLayout(tracker.getId(), form.getFieldVisibility());
		cache.addResource("itemFieldHandler", resolver);

		// The visible field list serves the page and prepareCriteria, which derives the sort order
		// from it.
		List<TrackerLayoutLabelDto> layoutList = trackerViewManager.getTrackerViewFields(user, request.getLocale(), form.getTracker(), view, layout);
		request.setAttribute("layoutList", layoutList);

		Integer trackerId = form.getTracker_id();

		if (view != null) {
			// Tells the page whether the view has no raw criteria at all.
			request.setAttribute("emptyCriteria", StringUtils.trimToNull(view.getRawCriteria()) == null);
		}

		request.setAttribute("trackerMenuData", new TrackerMenuData(tracker, baseline, view, form.getBranchId()));

		boolean isDocumentEditView = isDocumentEditView(view);

		// Items are queried here unless this is a document view opened as a full page; ajax
		// requests always load them.
		boolean isDocumentView = view != null && (TrackerViewDto.DOCUMENT_LAYOUT.equals(view.getLayout()) || isDocumentEditView);

		if (!isDocumentView || ajax) {
			// when we sort for "fix versions" then let's synchronize the number of rows with the version category screen
			int defaultPageSize = tracker.isVersionCategory() ? VERSION_CATEGORY_MIN_PAGESIZE : Config.getItemsPerPage();

			// The current page carries the requested page number, page size and sort column.
			PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request, defaultPageSize);

			Pair<Criteria, TrackerItemFieldComparator> criteriaWithOrder = null;

			// A Lucene clause overflow is reported with the clause limit and the filter text, and
			// an IOException is only logged. Both leave criteria null.
			try {
				criteriaWithOrder = prepareCriteria(form, page, baseline, user, view, layoutList);
			} catch (TooManyClauses ex) {
				Object[] args = {BooleanQuery.getMaxClauseCount(), form.getTrackerFilter()};

				String message = SimpleMessageResolver.getInstance(request).getMessage("search.too.many.clauses.error", args);
				GlobalMessages.getInstance(request).error(message);
			} catch (IOException ex) {
				log.warn(ex);
			}

			// No criteria, whether from an error or a text filter that matched nothing, stores an
			// empty page and returns early, skipping every attribute set below.
			if (criteriaWithOrder == null) {
				request.setAttribute(ITEMS, page);
				ControllerUtils.setCurrentPage(request, page);

				return;
			}

			TrackerItemFieldComparator orderBy = criteriaWithOrder.getRight();
			Criteria criteria = criteriaWithOrder.getLeft();

			// Non-table layouts show an outline of paragraphs instead of a paged table.
			if ((view != null) && !TrackerViewDto.TABLE_LAYOUT.equals(view.getLayout())) {
				TrackerOutlineBuilder outlineBuilder = new TrackerOutlineBuilder(request, true);
				outlineBuilder.setLoadParents(true);
				DocumentViewFilterForm filterForm = documentViewSupport.bindFilterForm(request);
				// Paragraphs are computed only if nothing has put them on the request yet.
				if (request.getAttribute("paragraphs") == null) {
					Map<ReleaseId, TrackerItemDto> paragraphs;
					// Baseline paragraphs come from the tracker revision and are filtered by
					// status. Live paragraphs use the view criteria combined with the filter form
					// criteria, unless a cbQL string on the request takes precedence, and are then
					// filtered by average rating.
					if (baseline != null) {
						paragraphs = outlineBuilder.getParagraphsForRevision(trackerRevision, trackerId, view);
						paragraphs = documentViewSupport.filterByStatus(filterForm, paragraphs, true);
					} else {
						Criteria filterCriteria = documentViewSupport.getFilterCriteria(request, filterForm);
						Criteria combinedCriteria = new Criteria(new Criterion(criteria.getCriteria()), new Criterion(filterCriteria.getCriteria()));
						if (request.getAttribute("cbQL") != null) {
							paragraphs = outlineBuilder.getParagraphsWithoutBaseline(trackerId, false, (String)request.getAttribute("cbQL"));
						} else {
							paragraphs = outlineBuilder.getParagraphsWithoutBaseline(trackerId, false, combinedCriteria);
						}
						paragraphs = documentViewSupport.filterByAverageRating(request, paragraphs, filterForm);
					}
					request.setAttribute("paragraphs", paragraphs.entrySet());
				}
				request.setAttribute("decorated", new TrackerSimpleLayoutDecorator(request));
				request.setAttribute("baselines", artifactDao.findArtifactBaselines(user, tracker));
				if (request.getAttribute("paragraphs") != null) {
					// The total count is the size of the stored paragraph entry set.
					request.setAttribute("totalCount", ((Collection<TrackerItemDto>)request.getAttribute("paragraphs")).size());
				}
			}
			else {
				PaginatedDtoList<?> result = null;

				if (baseline != null && (!tracker.isVersionCategory())) {
					// Baseline items are read for the branch when one was resolved, otherwise for
					// the tracker.
					Integer baselineItemPageTrackerId = branch == null ? trackerId : branch.getId();
					result = getBaselinedItemPage(user, baselineItemPageTrackerId, baseline, page, orderBy);

					if (tracker.isVersionCategory()) {
						VersionsViewModel versionsViewModel = new VersionsViewModel(request, user);
						versionsViewModel.setTrackerItemRevisions((List<TrackerItemRevisionDto>)result.getList());
						request.setAttribute("versionsViewModel", versionsViewModel);
					}
				}

				else if (tracker.isVersionCategory()) {
					//Real version category trigger which is unreachable view with viewId which exists
					Integer branchOrTrackerId = form.getBranchId() == null ? trackerId : form.getBranchId();

					List<Integer> trackerIds = PersistenceUtils.createSingleItemList(branchOrTrackerId);
					// Deleted items are excluded except in the Trash view, which shows them all.
					Set<TrackerItemDto.Flag> exclude = view != null && TrackerViewManager.ATV_TRASH.equals(view.getId())
							? EnumSet.noneOf(TrackerItemDto.Flag.class) : EnumSet.of(TrackerItemDto.Flag.Deleted);

					List<TrackerItemDto> items = null;
					boolean preSorted = false;
					try {
						// When every comparator in the order chain can sort in SQL, the database
						// pages the result with a zero-based page index, for example page 3
						// becomes index 2. Otherwise all matching items of the tracker are loaded
						// with a tracker restriction prepended, then sorted and sliced in memory.
						preSorted = isSortableBySQL(orderBy);

						if (preSorted) {
							result = trackerItemDao.findByCriteria(user, trackerIds, criteria, exclude, page.getPageNumber() - 1, page.getObjectsPerPage());
						} else {
							criteria.add(0, Restrictions.eq("TASK.type_id", branchOrTrackerId));
							items = trackerItemDao.findByCriteria(user, criteria, exclude);
						}
					} catch (RuntimeException e) {
						log.warn("Unable to use criteria: " + criteria, e);
						items = trackerItemDao.findByTrackers(user, trackerIds, TrackerItemDao.ONLY_OPEN);
						preSorted = false;
					}

					if (items != null && !preSorted) {
						TrackerItemFieldComparator.sort(items, orderBy);

						// paginated return type
						result = PaginatedDtoList.getPage(items, page);
					}

					if (tracker.isVersionCategory()) {
						List<TrackerItemDto> versions = (List<TrackerItemDto>)result.getList();

						final Map<String, Boolean> nodeStateMap = getVersionTreeStateMap(userPreferences, request);

						// Only unreleased top-level versions and their subtrees reach the versions
						// view model.
						List<TrackerItemDto> filteredVersions = getNotReleasedReleasesWithSprints(versions);
						request.setAttribute("versionsViewModel", createVersionsViewModel(request, user, filteredVersions, nodeStateMap));
					}
				}
				else {
					// default empty value
					result = PaginatedDtoList.getPage(Collections.emptyList(), page);
				}

				if (result != null) {
					String defaultSortCriterion = "sortId";
					// Baseline pages always report "sortId"; live pages keep the requested column
					// or default to "sortId", and the direction defaults to descending.
					result.setSortCriterion(baseline == null ? StringUtils.defaultIfEmpty(page.getSortCriterion(), defaultSortCriterion) : defaultSortCriterion);
					result.setSortDirection(page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.DESCENDING);
				}

				request.setAttribute(ITEMS, result);
				ControllerUtils.setCurrentPage(request, result);
			}
		}

		if (isDocumentView && !ajax) {
			// The saved accordion state is passed only on full document view pages.
			request.setAttribute("itemAccordionStateJson", getUserSetting(userPreferences, UserSetting.DOCUMENT_VIEW_ITEM_ACCORDION_STATE));
		}

		Boolean compactMode = UserSetting.DOCUMENT_VIEW_COMPACT_MODE.getBoolean(user, Boolean.FALSE);
		request.setAttribute("compactMode", compactMode);

		request.setAttribute("tracker", trackerManager.localize(request.getLocale(), tracker));
		request.setAttribute("baseline", baseline);

		Integer entityId = null;
		// A non-blank branchId parameter selects the branch's labels, and a non-numeric value
		// gives a null id; otherwise the tracker's labels are loaded.
		if (StringUtils.isNotBlank(request.getParameter("branchId"))) {
			entityId = Common.tryToCreateInteger(request.getParameter("branchId"));
		} else {
			entityId = tracker.getId();
		}
		List<EntityLabelDto> entityLabels = entityLabelManager.findEntityLabelsByEntityAndUser(user, EntityCache.TRACKER_TYPE, entityId);

		request.setAttribute("entityLabels", entityLabels);

		// Category trackers get no inbox attribute.
		if (!tracker.isCategory()) {
			request.setAttribute("trackerInbox", inboxDao.findByTracker(tracker));
		}

		request.setAttribute("clipboardEmpty", Clipboard.isEmpty(request));

		Boolean showSubitemCounts = UserSetting.SHOW_COUNTS.getBoolean(user, Boolean.FALSE);
		request.setAttribute("showSubitemCounts", showSubitemCounts);

		Boolean synchronizeTree = UserSetting.SYNCHRONIZE_TREE.getBoolean(user, Boolean.FALSE);
		request.setAttribute("synchronizeTree", synchronizeTree);

		// Test case trackers also list the test run trackers available for running them.
		if (tracker.isA(TrackerTypeDto.TESTCASE)) {
			request.setAttribute("availableTestRunTrackers", testRunManager.findTestRunTrackersForTracker(user, tracker));
		}
	}

	private List<TrackerItemDto> getNotReleasedReleasesWithSprints(List<TrackerItemDto> versions) {
		List<TrackerItemDto> result = new LinkedList<>();

		final Map<Integer, TrackerItemDto> versionsLookup = new HashMap<>();

		for (TrackerItemDto version : versions) {
			// Each version is cloned with a fresh child list, so the tree built here does not add
			// children to the objects in the list it was given.
			version = version.clone();
			version.setChildren(new ArrayList<>());
			versionsLookup.put(version.getId(), version);
		}

		final Set<TrackerItemDto> topLevels = new HashSet<>();
		for (TrackerItemDto currentVersion : versionsLookup.values()) {
			// Versions whose parent is missing from the list become top-level nodes too.
			if (currentVersion.getParentItem() == null) {
				topLevels.add(currentVersion);
			} else {
				TrackerItemDto parent = versionsLookup.get(currentVersion.getParentItem().getId());
				if (parent == null) {
					topLevels.add(currentVersion);
				} else {
					parent.getChildren().add(currentVersion);
				}
			}
		}

		// Resolved or closed top-level versions are dropped together with their whole subtree. For
		// example, open R1 with sprints S1 and S2 yields R1, S1, S2, while closed R0 yields
		// nothing; the order between top-level trees follows HashSet iteration.
		for (TrackerItemDto topLevel : topLevels) {
			if (!topLevel.isResolvedOrClosed()) {
				List<TrackerItemDto> currentVersionTree = new ArrayList<>();
				currentVersionTree.add(topLevel);
				// The list grows while it is scanned by index, which walks the subtree
				// breadth-first and keeps resolved sprints under an open release.
				for (int i = 0; i < currentVersionTree.size(); i++) {
					TrackerItemDto currentLevelItem = currentVersionTree.get(i);
					if (!currentLevelItem.getChildren().isEmpty()) {
						currentVersionTree.addAll(currentLevelItem.getChildren());
					}
				}
				result.addAll(currentVersionTree);
			}
		}

		return result;
	}

	private BranchDto setBranchToRequest(final HttpServletRequest request, final UserDto user, final TrackerDto tracker) {

		BranchDto branchDto = null;
		// A branchId parameter takes precedence, and an id that is not a branch is ignored;
		// without the parameter the tracker itself is used when it is a branch.
		Integer branchId = Common.tryToCreateInteger(request.getParameter("branchId"));
		if (branchId != null) {
			final TrackerDto branch = trackerManager.findById(user, branchId);
			if (branch != null && branch.isBranch()) {
				branchDto = BranchDto.narrow(branch);
			}
		} else if (tracker.isBranch()) {
			branchDto = BranchDto.narrow(tracker);
		}

		if (branchDto != null) {
			request.setAttribute("branch", branchDto);
		}
		return branchDto;
	}

	private PaginatedDtoList<?> getBaselinedItemPage(UserDto user, Integer trackerId, Baseline baseline, PaginatedDtoList<?> page, TrackerItemFieldComparator orderBy) {

		List<TrackerItemRevisionDto> itemRevisions = Collections.emptyList();

		// The baseline maps item id to item revision for this tracker or branch.
		Map<Integer, Integer> trackerItems = baseline.getTrackerItems(trackerId);

		int fullListSize = 0;
		if (trackerItems != null && trackerItems.size() > 0) {
			fullListSize = trackerItems.size();
			itemRevisions = new ArrayList<>(trackerItems.size());
			for (Map.Entry<Integer, Integer> item : trackerItems.entrySet()) {
				itemRevisions.add(new TrackerItemRevisionDto(item.getKey(), item.getValue(), baseline));
			}

			// Revision references are ordered by id before paging, so the page slice is stable
			// between requests.
			Collections.sort(itemRevisions, new IdentifiableDto.IdComparator(true));
			int pageSize = page.getObjectsPerPage();
			int chunkSize = page.getObjectsPerPage();
			// The page starts at index (pageNumber - 1) * pageSize.
			int start = (page.getPageNumber() - 1) * pageSize;

			List<TrackerItemRevisionDto> loadedItemRevisions = new ArrayList<>();
			// for limitation we should load chunks until we have enough of them
			while (loadedItemRevisions.size() < pageSize && itemRevisions.size() > start) {
				int end = Math.min(start + chunkSize, itemRevisions.size());
				List<TrackerItemRevisionDto> nextChunk = trackerItemDao.findRevisions(user, itemRevisions.subList(start, end));
				loadedItemRevisions.addAll(nextChunk);
				start = end;
			}
			itemRevisions = loadedItemRevisions.subList(0, Math.min(pageSize, loadedItemRevisions.size()));
		}

		// The requested order is applied only within the loaded page.
		TrackerItemFieldComparator.sortReferences(itemRevisions, orderBy);

		PaginatedDtoList<?> result = PaginatedDtoList.getPage(itemRevisions, page);
		// Only the page number and page size of getPage's result are kept. The list is the already
		// loaded page, and the full size is the baseline's item count rather than the number of
		// readable items.
		result = new PaginatedDtoList(result.getPageNumber(), result.getObjectsPerPage(), itemRevisions, fullListSize);
		return result;
	}

	private VersionsViewModel createVersionsViewModel(final HttpServletRequest request, final UserDto user, final List<TrackerItemDto> versions,
			final Map<String, Boolean> nodeStateMap) {

		// Folder and Information items are passed in the flag set when the model is built.
		VersionsViewModel model = new VersionsViewModel(request, user, EnumSet.of(TrackerItemDto.Flag.Folder, TrackerItemDto.Flag.Information));
		model.setTrackerItems(versions);

		// The model calls this per version. It loads the release's items, keeps the applicable
		// types and sorts them, and adds a context provider only for versions that are not
		// resolved or closed, then renders them with the injected renderer and row attributes.
		model.setVersionIssuesRenderer(new Function<TrackerItemDto, String>() {

			@Override
			@Nullable
			public String apply(@Nullable TrackerItemDto version) {
				List<TrackerItemDto> trackerItems = null;

				if (version != null) {
					trackerItems = VersionsViewModel.retainOnlyApplicableItemTypes(
		        		trackerItemManager.findTrackerItemsByRelease(user, version.getId(), false));
					trackerItems = versionControllerSupport.sortIssues(version, trackerItems, false, user);
				}

				IssueCellHtmlRenderer cellRenderer = new ReleaseIssueCellHtmlRenderer();
				TrackerItemContextInformationProvider trackerItemContextInformationProvider = null;
				if (!version.isResolvedOrClosed()) {
					trackerItemContextInformationProvider = versionControllerSupport.getAdditionalRenderingContext(user, trackerItems, request.getLocale());
				}

				return versionIssuesRenderer.renderTrackerItemsForVersionsToHtml(request, trackerItems, issueStatusStyles, cellRenderer, rowAttributeProvider, trackerItemContextInformationProvider);
			}
		});

		// Counts every item assigned to the release, without the type filtering the renderer
		// applies; a null version counts 0.
		model.setVersionIssuesCounter(new Function<TrackerItemDto, Integer>() {
			@Override
			@Nullable
			public Integer apply(@Nullable TrackerItemDto version) {
				if (version != null) {
					return trackerItemManager.findTrackerItemsByRelease(user, version.getId(), false).size();
				}

				return 0;
			}
		});

		// Collects items of type RELEASE that belong to the given release, giving an empty list
		// for null.
		model.setIncludedReleasesCollector(new Function<TrackerItemDto, Collection<TrackerItemDto>>() {

			@Override
			public Collection<TrackerItemDto> apply(TrackerItemDto release) {
				if (release == null) {
					return Collections.emptyList();
				}

				return trackerItemManager.findTrackerItemsByReleaseAndType(user, Collections.singletonList(release.getId()), TrackerTypeDto.RELEASE);
			}
		});

		model.setTreeNodeStates(nodeStateMap);

		return model;
	}

	private Pair<Criteria, TrackerItemFieldComparator> prepareCriteria(TrackerBrowseForm form, PaginatedDtoList<?> page, Baseline baseline, UserDto user,
			TrackerViewDto view, List<TrackerLayoutLabelDto> layoutList)
			throws SearchNotAvailableException, IOException {
		Integer trackerId = form.getTracker_id();
		TrackerLayoutDto basicLayout = trackerItemManager.getTrackerManager().getBasicLayout(trackerId);

		// The sort comparator comes from the page's sort column matched against the visible fields
		// and may be null, in which case the view's own sorting can apply below.
		TrackerItemFieldComparator orderBy = trackerItemManager.getOrderBy(page, layoutList);
		Criteria criteria = trackerItemManager.getSQLOrderBy(orderBy, new Criteria());

		// A null result means the text filter matched nothing, and the caller then shows an empty
		// page.
		criteria = addTextPatternFilterToCriteria(form.getTrackerFilter(), baseline, trackerId, criteria, searchManager);

		if (criteria == null) {
			return null;
		}

		// choice filters
		if (view != null) {
			// View criteria are added into the same Criteria object.
			trackerViewManager.getTrackerViewCriteria(user, view, basicLayout, criteria);

			// The view's sorting is used only when the page asked for none; the page's sort column
			// and direction are then updated to match, so the table header reflects it.
			if (orderBy == null && StringUtils.isNotBlank(view.getSorting()) && (orderBy = trackerViewManager.getTrackerViewOrderBy(view, basicLayout, criteria)) != null) {
				page.setSortCriterion(orderBy.getField().getSortProperty());
				page.setSortDirection(orderBy.isAscending() ? SortOrderEnum.ASCENDING : SortOrderEnum.DESCENDING);
			}
		} else if (baseline == null) {
			// filters from the form fields
			for (TrackerLayoutLabelDto field : basicLayout.getFields()) {
				if (TrackerItemFieldHandler.fieldIsReference(field)) {
					String value = form.getReferenceHandlerSupport().getCurrentValue(trackerId, field.getId());
					// A field is skipped when its current value equals the form's "any" value;
					// reference filters also match items with no value ("NULL").
					if (NamedDto.compareString(value, form.getAnyValue()) != 0) {
						TrackerItemChoiceCriterion filter = new TrackerItemChoiceCriterion(user, false).addLabelReferenceValues(field, value, "NULL");
						if (!filter.isEmpty()) {
							criteria.add(filter);
						}
					}
				} else if (field.isChoiceField()) {
					String value = form.getReferenceHandlerSupport().getCurrentValue(trackerId, field.getId());
					if (NamedDto.compareString(value, form.getAnyValue()) != 0) {
						TrackerItemChoiceCriterion filter = new TrackerItemChoiceCriterion(user, false);

						List<String> specialValues = new ArrayList<String>(2);
						// Special values are added as given. When no real values resolve, a null
						// choice value is added so the filter still constrains the field.
						List<? extends IdentifiableDto> values = ReferenceHandlerSupport.resolveReferencesAndSpecialValues(user, trackerId, field.getId(), value, ReferenceHandlerSupport.choiceValueResolver, specialValues);
						for (String special : specialValues) {
							filter.addLabelChoiceValue(field.getId(), special);
						}

						if (values != null && values.size() > 0) {
							for (IdentifiableDto dto : values) {
								filter.addLabelChoiceValue(field.getId(), dto.getId().toString());
							}
						} else {
							filter.addLabelChoiceValue(field.getId(), null);
						}

						if (!filter.isEmpty()) {
							criteria.add(filter);
						}
					}
				} else if (field.isLanguageField() || field.isCountryField()) {
					String value = form.getReferenceHandlerSupport().getCurrentValue(trackerId, field.getId());
					if (NamedDto.compareString(value, form.getAnyValue()) != 0) {
						criteria.add(new TrackerItemFieldCriterion(field, "in", value));
					}
				} else if (field.isBooleanField()) {
					String[] values = form.getChoiceFieldValues(field.getId().toString());
					// Only the first selected value of a boolean field is used.
					if (values != null && values.length > 0 && NamedDto.compareString(values[0], form.getAnyValue()) != 0) {
				      criteria.add(new TrackerItemFieldCriterion(field, "=", values[0]));
					}
				}
			}
		}

		return Pair.of(criteria, orderBy);
	}

	public static Criteria addTextPatternFilterToCriteria(String filterText, Baseline baseline, Integer trackerId, Criteria criteria,
			SearchManager searchManager) throws SearchNotAvailableException, IOException {
		// Text filters do not apply to baselines, so the criteria are returned unchanged.
		if (baseline != null) { // no filter for baseline
			return criteria;
		}

		// filter by text search
		if (StringUtils.isNotBlank(filterText)) {
			// The search index supplies the matching item ids, which then restrict TASK.id; no
			// match returns null as the "nothing to show" signal, and a blank filter leaves the
			// criteria unchanged.
			List<Integer> itemIds = searchManager.getTasksWithPatterns(filterText, trackerId);
			if (itemIds == null || itemIds.isEmpty()) {
				return null;
			}

			criteria.add(Restrictions.in("TASK.id", itemIds));
		}

		return criteria;
	}

	protected boolean isSortableBySQL(TrackerItemFieldComparator chain) {
		// Walks the whole comparator chain and needs every field to be sortable in the database; a
		// null chain, meaning no ordering, counts as sortable.
		for (TrackerItemFieldComparator sorter = chain; sorter != null; sorter = sorter.getNext()) {
			if (!TrackerItemRestrictions.canSortInDatabase(sorter.getField())) {
				return false;
			}
		}

		return true;
	}
}
