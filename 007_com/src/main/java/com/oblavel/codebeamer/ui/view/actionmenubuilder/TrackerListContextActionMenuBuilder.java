/*
 * Builds the ordered menu of actions for a tracker's item list. The menu is a map from action key
 * to ActionItem, and each item has a message-key label plus a URL or a JavaScript onClick. doBuild
 * takes the superclass map and resolves three things: the subject (item, TrackerMenuData or
 * tracker), any baseline, and any branch from the request. It then turns the user's access bits
 * and the project state into permission flags and calls helpers that put entries into one
 * LinkedHashMap, so insertion order becomes menu order. Static helpers for export, import and
 * cardboard actions work without an instance.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.config.RpeConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.doors.DoorsImportController;
import com.oblavel.codebeamer.controller.jira.JiraImportController;
import com.oblavel.codebeamer.controller.review.CreateReviewSupport;
import com.oblavel.codebeamer.controller.review.ReviewType;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.TrackerMenuData;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.DocumentViewSupport;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.util.UriUtils;

/**
 * Context menu for the tracker item list view
 *
 */
public class TrackerListContextActionMenuBuilder extends ArtifactListContextActionMenuBuilder {

	private static final Logger logger = Logger.getLogger(TrackerListContextActionMenuBuilder.class);

	/**
	 * Map key under which addNewItem stores the new-item action.
	 */
	public static final String KEY_NEW_TRACKER_ITEM = "newTrackerItem";

    /**
     * Keys for the two baseline-creation entries: the first is built with reload false, the second
     * with reload true.
     */
    private static final String NEW_BASELINE = "newBaseline";
    private static final String NEW_BASELINE_WITH_RElOAD = "newBaselineWithReload";

    /**
     * Supplies the lock state that picks Lock or Unlock, and the locked-by-another-user check that
     * disables data changes.
     */
    @Autowired
    protected ArtifactManager artifactManager;

    /**
     * Passed to the shared follow/unfollow factory in addFollow.
     */
    @Autowired
    private SubscriptionManager subscriptionManager;

    /**
     * Builds the baseline actions; createNewBaselineAction then relabels them for tracker scope.
     */
    @Autowired
    private BaselineActionMenuBuilder baselineActionMenuBuilder;

    /**
     * Its edit/read license checks decide whether each review action is live, shows a license
     * warning, or is left out.
     */
    @Autowired
    private ReviewSupport reviewSupport;

    /**
     * Answers branching questions: remote sync permission, remote-sync config, branching license,
     * parent branch and merge rights.
     */
    @Autowired
    private BranchSupport branchSupport;

    /**
     * The method builds the whole tracker menu and returns the map; the entry order in it is the
     * display order.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        String contextPath = request.getContextPath();
        // The user parameter is replaced by the request's user, so every later permission and
        // cache lookup uses that one.
        user = getUser(request);
        EntityCache cache = EntityCache.getInstance(user);
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
        TrackerItemDto item = null;
        int access;
        TrackerDto tracker;

        // This baseline comes from the request attribute, but a TrackerMenuData subject replaces
        // it with its own baseline.
        Baseline baseline = (Baseline) request.getAttribute("baseline");

        // An item subject uses the per-item access bits, so the item's own rules count. The other
        // two subject kinds use tracker-level access. Any other subject is cast to TrackerDto, so
        // it must be a tracker.
        if (subject instanceof TrackerItemDto) {
            item = (TrackerItemDto) subject;
            tracker = item.getTracker();
            access = resolver.getUserItemAccess(item);
        } else if (subject instanceof TrackerMenuData) {
            tracker = ((TrackerMenuData) subject).getTracker();
            baseline = ((TrackerMenuData) subject).getBaseline();
            access = resolver.getEntityCache().getAccess(tracker);
        } else {
            tracker = (TrackerDto) subject;
            access = resolver.getEntityCache().getAccess(tracker);
        }

        final Object originalSubject = subject;
        if (baseline != null) {
            // if its a baseline revision, we need the revision object
            subject = new ArtifactRevision<TrackerDto>(tracker, tracker.getVersion(), baseline);
        }

        // The inherited entries are copied into a new LinkedHashMap so this method can add and
        // remove keys while keeping the superclass order. The inherited Lock is dropped because
        // this method decides lock/unlock itself.
        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(super.doBuild(request, user, subject));
        actions.remove("Lock");

        // When the request names a branch, branch-scoped actions target the branch tracker instead
        // of the master. If the cache has no tracker for that id, only the inherited entries are
        // returned.
        final Integer branchId = DocumentViewSupport.findBranchId(request, tracker);
        final TrackerDto trackerOrBranch = branchId == null ? tracker : EntityCache.getInstance(user).getTracker(branchId);
        if (trackerOrBranch == null) {
            return actions;
        }

        // Recorded before the inherited Unlock is removed. The flag later picks Unlock when true
        // and Lock when false, so only one of the two appears.
        boolean trackerLocked = artifactManager.canUnlock(user, trackerOrBranch.getId());
        actions.remove("Unlock");

        if (tracker == null) {
            return actions;
        }

        // True when the project is missing, disabled, closed or deleted, when another user holds
        // the lock, or when the license check vetoes the change.
        boolean disabled = isProjectDataManipulationDisabled(request, user, tracker);

        // The selected view feeds the trash check in createComboBoxActions and the view tools
        // below. For TrackerMenuData subjects it is replaced by the menu's own view.
        TrackerViewDto view = trackerViewManager.findSelected(user, tracker, request);

        // All three flags need live data (no baseline) and an enabled project, and each then
        // checks its own access bit. canSubmit also leaves out PULL and TESTRUN trackers, where
        // items are not submitted from this menu.
        boolean canSubmit = (baseline == null)
                && !disabled
                && TrackerPermission.issue_add.check(access)
                && !TrackerTypeDto.PULL.isInstance(tracker)
                && !TrackerTypeDto.TESTRUN.isInstance(tracker);

        boolean canMassEdit = (baseline == null)
                && !disabled
                && TrackerPermission.issue_mass_edit.check(access);

        boolean canDelete = (baseline == null)
                && !disabled
                && TrackerPermission.issue_delete.check(access);

        // For a single item only the clipboard/edit combo actions are added; every tracker-level
        // action below is skipped. Move rights come from whether this item is editable.
        if (item != null) {
            boolean canMove = (baseline == null) && !disabled && resolver.isEditable(user, item);
            createComboBoxActions(actions, request, view, canSubmit, canMove, canMassEdit, canDelete, true);
        } else {
            // At list level, moving needs mass-edit rights or the right to edit other users'
            // items.
            boolean canMove = (baseline == null) && !disabled && (canMassEdit || TrackerPermission.issue_edit_not_own.check(access));
            // The trackerOverview request attribute marks the compact overview rendering. It hides
            // the fast-add button, test run, view, import, baseline and export entries.
            boolean overview = Boolean.TRUE.equals(request.getAttribute("trackerOverview"));

            // Three conditions apply: the user may submit, the item manager allows a new item in
            // the tracker or branch, and the request does not set hideNewItem.
            if (canSubmit && trackerItemManager.canCreateNewItem(request, user, trackerOrBranch) && !Boolean.TRUE.equals(request.getAttribute("hideNewItem"))) {
            	// keep the transitions graph, if exists, after the new item actions
            	ActionItem transitionGraph = actions.remove("transitionsGraph");
            	addNewItem(actions, contextPath, trackerOrBranch);
                if(!overview) {
                	addFastNewItem(actions, contextPath, trackerOrBranch);
                }
				if(transitionGraph != null) {
            		actions.put("transitionsGraph", transitionGraph);
            	}
            }

            if (!overview) {
            	// Test run creation from test cases needs the "TM" license feature.
            	if(trackerViewManager.getLicenseCode().isEnabled("TM")) {
            		addNewTestRun(actions, tracker, request);
            	}

                if (trackerViewManager.getLicenseCode().isEnabled("trackerDocumentView")) {
                    addNonTabularViewActions(actions, request, contextPath, user, tracker, baseline);
                }

                if (tracker.isUserStory()) {
                    addSprintPlanning(actions, user, contextPath, tracker);
                }

                addTraceabilityMatrixAndCoverageBrowser(user, actions, request, tracker, view, baseline);

                // Import needs live data, an enabled project and the add-item right. It is never
                // offered for RELEASE, TESTRUN, WORKLOG or PULL trackers.
                boolean canImport = baseline == null && !disabled && !tracker.isA(TrackerTypeDto.RELEASE, TrackerTypeDto.TESTRUN, TrackerTypeDto.WORKLOG, TrackerTypeDto.PULL) && TrackerPermission.issue_add.check(access);
                if (canImport) {
                    addImport(actions, contextPath, trackerOrBranch);
					// The two remote-import actions also need the tracker to allow remote sync.
					// The first uses trackerOrBranch; the second uses the master tracker.
					boolean isAllowedRemoteSync = branchSupport.isAllowedRemoteSync(tracker);

                    if (isAllowedRemoteSync) {
                        addImportFromDOORS(actions, contextPath, trackerOrBranch);
                        addImportFromJIRA(actions, contextPath, tracker);
                    }
                }

                // Version-category trackers get neither this button nor the Word export below.
                if(!tracker.isVersionCategory()) {
                    addShowBaselinesAndBranches(actions, contextPath, tracker, branchId, null);
                }
            }

            // Lock/unlock is offered only to users who could move or delete items, and it acts on
            // the branch when one is shown.
            if (canMove || canDelete) {
                if (trackerLocked) {
                    addUnlockTracker(actions, contextPath, trackerOrBranch);
                } else {
                    addLockTracker(actions, contextPath, trackerOrBranch);
                }
            }

            if (!overview) {

            	if(!tracker.isVersionCategory()) {
            		addSeparator(actions);
            		addExportToWord(actions, request, baseline, tracker);
            	}

            	// At list level the combo actions come after the export entries. Replication is
            	// always allowed here.
            	createComboBoxActions(actions, request, view, canSubmit, canMove, canMassEdit, canDelete, true);
            }

            addViewTrackerItems(actions, contextPath, tracker);
            addFollow(actions, user, trackerOrBranch);

            // Creating a branch needs a branchable tracker type, both branch_admin and branch_view
            // on the project, and a branching license. Merge actions are checked separately inside
            // addBranchingActions.
            final boolean isDocumentBranchableType = tracker.getType().isBranchable();
            final boolean canCreateBranch = (isDocumentBranchableType
                    && EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_admin)
                    && EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view)
                    && branchSupport.hasBranchingLicense());

            addBranchingActions(user, request, baseline, tracker, contextPath, canCreateBranch, branchId, actions);
            addNewBaseline(actions, request, user, tracker, baseline);

            if (baseline == null) {
                addReferenceSettings(actions, request);
            }
        }

        // View context menus are added only when the menu came from TrackerMenuData and the
        // tracker is not a release. Its view replaces the selected one for all later steps,
        // tagging included.
        if (!tracker.isA(TrackerTypeDto.RELEASE) && (originalSubject instanceof TrackerMenuData)) {
            view = ((TrackerMenuData) originalSubject).getView();
            addViewContextMenus(actions, request, user, tracker, view, baseline);
        }

        addViewRelatedTools(actions, request, user, tracker, view, baseline);

        // Resetting votes is limited to project admins and to live data.
        if((baseline == null) && (cache.isProjectAdmin(tracker.getProject().getId()))) {
	        addResetVotesActions(actions, request, user, tracker, view);
        }

		// Review actions exist only for tracker types in CreateReviewSupport.trackerTypes. They
		// target the branch when one is shown, and the create helpers return null without a review
		// license, which leaves their key out.
		if (CreateReviewSupport.trackerTypes.contains(tracker.getType())) {
			TrackerDto trackerToReview = tracker;
			if (branchId != null) {
				trackerToReview = EntityCache.getInstance(user).getTracker(branchId);
			}
			// The plain review gets a null baseline here, so it never carries a baselineId. The
			// merge request gets the baseline, but createSendToReview uses it only for plain
			// reviews.
			ActionItem sendToReview = createSendToReview(request, trackerToReview, null, false);
			if (sendToReview != null) {
				actions.put("sendToReview", sendToReview);
			}

			ActionItem sendMergeRequest = createSendToReview(request, trackerToReview, baseline, true);
			if (sendMergeRequest != null) {
				actions.put("sendMergeRequest", sendMergeRequest);
			}


			ActionItem sendSelectionToReview = createSendSelectionToReview(request, tracker, null, false);
			if (sendSelectionToReview != null) {
				actions.put("sendSelectionToReview", sendSelectionToReview);
			}

			ActionItem sendMergeRequestFromSelection = createSendSelectionToReview(request, trackerToReview, baseline, true);
			if (sendMergeRequestFromSelection != null) {
				actions.put("sendMergeRequestFromSelection", sendMergeRequestFromSelection);
			}

			// Unlike the review entries, this one has no license check and is always added for
			// review-capable types.
			ActionItem showPendingMergeRequests = createShowPendingMergeRequest(request, trackerToReview);
			actions.put("showPendingMergeRequests", showPendingMergeRequests);
		}
		// Tagging is offered only on live data, and it targets the branch when one is shown.
		if (baseline == null) {
			addTagMenuItem(actions, request, trackerOrBranch, view);
		}
		// The report-generation entry is added for RPEREPORT trackers. It stays visible but
		// disabled when RpeConfig is off.
		if (tracker != null && tracker.isA(TrackerTypeDto.RPEREPORT)) {
			ActionItem generateDocuments = createDocumentGenerate(request);
			actions.put("generateDocuments", generateDocuments);
        }
		return actions;
    }

	/**
	 * The entry's url is a javascript: call that opens the tracker's incoming merge requests in a
	 * large inline popup. Example: context "/x" and tracker 10 give
	 * "/x/proj/review/mergeRequests.spr?isPopup=true&tracker_id=10".
	 */
	private ActionItem createShowPendingMergeRequest(HttpServletRequest request, TrackerDto tracker) {
		ActionItem showPendingMergeRequests = new ActionItem();
		showPendingMergeRequests.setLabel("review.show.incoming.merge.requests.label");
		String showPendingUrl = request.getContextPath() + "/proj/review/mergeRequests.spr?isPopup=true&tracker_id=" + tracker.getId();
		showPendingMergeRequests.setUrl("javascript:showPopupInline(\"" + showPendingUrl + "\", {'geometry': 'large'});");
		return showPendingMergeRequests;
	}

    /**
     * Adds up to three entries: createBranch when branching is allowed, and merge/mergeFromMaster
     * when a live branch is shown and the user holds the matching merge rights.
     */
    private void addBranchingActions(UserDto user, HttpServletRequest request, Baseline baseline, TrackerDto tracker, String contextPath,
            boolean canAdminBranch, final Integer branchId, Map<String, ActionItem> actions) {
        if (canAdminBranch && !tracker.isA(BranchSupport.NON_BRANCHABLE_TYPES)
            && !branchSupport.hasRemoteSynchConfigOnTracker(request, tracker)) { // Branching is not allowed for Remote mirrored trackers (like DOORS).

            // When a branch is shown, the new branch is created from that branch rather than from
            // the master tracker.
            Integer branchSourceId = (branchId == null ? tracker.getId() : branchId);

            ActionItem createBranch = new ActionItem("tracker.action.createBranch.label", "#");
            createBranch.setToolTip("tracker.action.createBranch.tooltip");

            // Only a true "extended" parameter adds openEditableView=true. Example: source 42 and
            // baseline 5 give "/branching/createBranch.spr?trackerId=42&baselineId=5" inside
            // showPopupInline.
            Boolean openEditableView = Common.tryToCreateBoolean(request.getParameter("extended"));
            String createBranchUrl = contextPath + "/branching/createBranch.spr?trackerId=" + branchSourceId +
                    (baseline == null ? "" : "&baselineId=" + baseline.getId()) + (Boolean.TRUE == openEditableView ? "&openEditableView=true" : "");
            createBranch.setOnClick(String.format("showPopupInline('%s')", createBranchUrl));

            actions.put("createBranch", createBranch);
        }

        // Merging is offered only for a branch viewed without a baseline.
        if (branchId != null  && baseline == null) {
            BranchDto branch = BranchDto.narrow(EntityCache.getInstance(user).getTracker(branchId));
            BranchDto parentBranch = branchSupport.getParentBranch(user, branch);

            // A branch with no parent branch merges with the master tracker; otherwise it merges
            // with its parent. Labels and titles switch between the master and parent message keys
            // to match.
            boolean isTopLevelBranch = parentBranch == null;
            TrackerDto masterTracker = EntityCache.getInstance(user).getTracker(BranchDto.getTrackerIdOfBranch(branch));
            // Merging into the target needs merge rights on the target: the master tracker, or the
            // parent branch.
            if (branchSupport.hasBranchMergeRight(user, parentBranch == null ? masterTracker : parentBranch)) {
                String mergeToMasterLabel = isTopLevelBranch ? "tracker.branching.merge.to.master.label" : "tracker.branching.merge.to.parent.label";
                String mergeToMasterTitle = isTopLevelBranch ? "tracker.branching.merge.title" : "tracker.branching.merge.to.parent.title";
                String mergeUrl = contextPath + "/branching/diff.spr?branchId=" + branchId;
                ActionItem merge = new ActionItem(mergeToMasterLabel, mergeUrl);
                merge.setToolTip(mergeToMasterTitle);
                actions.put("merge", merge);
            }

            // Pulling changes from the master or parent needs merge rights on this branch itself,
            // and adds mergeFromMaster=true to the diff URL.
            if (branchSupport.hasBranchMergeRight(user, branch)) {
                String mergeFromMasterUrl = contextPath + "/branching/diff.spr?mergeFromMaster=true&branchId=" + branchId;
                String mergeFromMasterLabel = isTopLevelBranch ? "tracker.branching.merge.from.master.label" : "tracker.branching.merge.from.parent.label";
                String mergeFromMasterTitle = isTopLevelBranch ? "tracker.branching.merge.from.master.title" : "tracker.branching.merge.from.parent.title";
                ActionItem mergeFromMaster = new ActionItem(mergeFromMasterLabel, mergeFromMasterUrl);
                mergeFromMaster.setToolTip(mergeFromMasterTitle);
                actions.put("mergeFromMaster", mergeFromMaster);
            }
        }
    }

	/**
	 * Example: context "/x", tracker 10, project 3, plain review gives
	 * "/x/review/create/createTrackerItemReview.spr?reviewType=trackerReview&sourceIds=10&projectIds=3&mergeRequest=false".
	 * With merge true, the path segment becomes createMergeRequest.
	 */
	private ActionItem createSendToReview(HttpServletRequest request, TrackerDto tracker, Baseline baseline, boolean mergeRequest) {
		String url = String.format("%s/review/create/%s.spr?reviewType=%s&sourceIds=%d&projectIds=%d&mergeRequest=%s",
				request.getContextPath(),
				mergeRequest ? "createMergeRequest" : "createTrackerItemReview",
				ReviewType.trackerReview.name(),
				tracker.getId(),
				tracker.getProject().getId(),
				mergeRequest + "");

		// Only plain reviews carry the baseline; merge requests always use the live tracker.
		if (!mergeRequest && baseline != null) {
			url += ("&baselineId=" + baseline.getId());
		}
		String onClick = "showPopupInline('" +  url + "', {geometry: 'large'})";
		ActionItem result = new ActionItem("review.send.to." + (mergeRequest ? "merge" : "review") + ".label", null);

		// An edit license opens the review popup, a read-only license shows a warning instead, and
		// no license returns null so the caller adds nothing.
		if (reviewSupport.hasEditLicenseForReview()) {
			result.setOnClick(onClick);
		} else if (reviewSupport.hasReadLicenseForReview()) {
			result.setOnClick("showReviewLicenseWarning();");
		} else {
			return null;
		}
		return result;
	}

	/**
	 * The request is not used. The item is always returned and only its disabled flag depends on
	 * RpeConfig.
	 */
	private ActionItem createDocumentGenerate(HttpServletRequest request) {
		ActionItem result = new ActionItem("rpe.generate", null);
		result.setOnClick("generateReports()");
		if (!RpeConfig.isEnabled()) {
			result.setDisabled(true);
		}
		return result;
	}

	/**
	 * Same license rules as createSendToReview, but the client script collects the selected items.
	 * Example: project 3, no baseline, plain review, non-branch tracker give "return
	 * sendSelectionToReview('3', '',false,false)".
	 */
	private ActionItem createSendSelectionToReview(HttpServletRequest request, TrackerDto tracker, Baseline baseline, boolean mergeRequest) {
		ActionItem item = new ActionItem("review.send.selection.to." + (mergeRequest ? "merge" : "review") + ".label", "#");
		if (reviewSupport.hasEditLicenseForReview()) {
			item.setOnClick(String.format("return sendSelectionToReview('%s', '%s'," + mergeRequest + ","+ tracker.isBranch() + ")", tracker.getProject().getId(),
					baseline == null ? "" : baseline.getId()));
		} else if (reviewSupport.hasReadLicenseForReview()) {
			item.setOnClick("showReviewLicenseWarning();");
		} else {
			return null;
		}
		return item;
	}

    /**
     * Release trackers get no reset action. A null view concatenates as the literal null, so
     * tracker 12 with no view gives "javascript:resetRatings(12,null)".
     */
    private void addResetVotesActions(Map<String, ActionItem> actions, HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerViewDto view) {
		if (!tracker.isA(TrackerTypeDto.RELEASE)) {
            ActionItem action = new ActionItem("tracker.reset.ratings.label", "javascript:resetRatings(" + tracker.getId() + "," + (view != null ? view.getId() : null) + ")");
            actions.put("resetVotes", action);
		}
	}

    /**
     * The tracker's create-contained link, prefixed with the context path, is both the target and
     * the icon-mode button.
     */
    protected void addNewItem(Map<String, ActionItem> actions, String contextPath, TrackerDto tracker) {
        ActionItem action = new ActionItem("tracker.type.Item.create.label", contextPath + tracker.getCreateContainedUrlLink());
        action.setToolTip("tracker.type.Item.create.label");
        action.setActionIconMode(true);
        action.setIcon("/images/newskin/actionIcons/icon-add-blue.png");

        actions.put(KEY_NEW_TRACKER_ITEM, action);
    }

    /**
     * An icon-only twin of the new-item action with the same URL and an empty label. Its tooltip
     * reads as "new release" for version-category trackers.
     */
    protected void addFastNewItem(Map<String, ActionItem> actions, String contextPath, TrackerDto tracker) {
        ActionItem action = new ActionItem("", contextPath + tracker.getCreateContainedUrlLink());
        action.setToolTip(tracker.isVersionCategory() ? "tracker.type.Release.create.tooltip" : "tracker.type.Item.create.tooltip");
        action.setIcon("/images/newskin/actionIcons/icon-add-blue.png");
        action.setActionIconMode(true);
        action.setCssClass("add-new-release");
        actions.put("fastAddTrackerItem", action);
    }

    /**
     * Example: tracker 7, branch 9, mode null opens
     * "/branching/trackerBaselinesAndBranches.spr?trackerId=7&branchId=9" in a large popup. The
     * trailing return false stops the link from navigating.
     */
    protected void addShowBaselinesAndBranches(Map<String, ActionItem> actions, String contextPath, TrackerDto tracker, Integer branchId, String mode) {
        ActionItem action = new ActionItem("", null);
        String modePart = mode == null ? "" : "&mode=" + mode;
        String branchPart = branchId == null ? "" : "&branchId=" + branchId;
        action.setOnClick("inlinePopup.show('" + contextPath + "/branching/trackerBaselinesAndBranches.spr?trackerId=" +
                tracker.getId() + branchPart + modePart + "', {geometry: 'large'});return false;");
        action.setToolTip("baselines.and.branches.title");
        action.setIcon("/images/newskin/actionIcons/icon-branch-bl-blue.png");
        action.setActionIconMode(true);

        actions.put("showBaselinesAndBranches", action);
    }

    private void addImport(Map<String, ActionItem> actions, String contextPath, TrackerDto tracker) {
        actions.put("import", createImportAction(contextPath, tracker));
    }

    /**
     * Added only when the import controller finds the tracker applicable. Without the license the
     * entry stays visible but disabled, and the tooltip explains the missing license.
     */
    private void addImportFromDOORS(Map<String, ActionItem> actions, String contextPath, TrackerDto tracker) {
		if (DoorsImportController.isApplicable(tracker)) {
			ActionItem action = new ActionItem("doors.bridge.tracker.import.label", null);
			action.setIcon(contextPath + "/images/doors/icon_ibm_doors_12x12.png");
			action.setToolTip(hasDoorsLicense() ? "doors.bridge.tracker.import.tooltip" : "remote.missing.license");
			action.setOnClick("return importFromDOORS(" + tracker.getId() + ")");
			action.setDisabled(!hasDoorsLicense());

			actions.put("importFromDOORS", action);
		}
	}

    /**
     * Follows the same pattern as the import above: applicability gates presence, and the license
     * gates enabled state and tooltip.
     */
    private void addImportFromJIRA(Map<String, ActionItem> actions, String contextPath, TrackerDto tracker) {
		if (JiraImportController.isApplicable(tracker)) {
			ActionItem action = new ActionItem("jira.tracker.sync.label", null);
			action.setIcon(contextPath + "/images/jira/icon_jira_12x12.png");
            action.setToolTip("jira.tracker.sync.tooltip");
			action.setToolTip(hasJiraLicense() ? "jira.tracker.sync.tooltip" : "remote.missing.license");
			action.setOnClick("return syncWithJIRA(" + tracker.getId() + ")");
			action.setDisabled(!hasJiraLicense());

			actions.put("syncWithJIRA", action);
		}
	}

    /**
     * Both checks read the inherited licenseCode for a named feature.
     */
    private boolean hasJiraLicense() {
        return licenseCode.isEnabled("jiraIntegration");
    }

	private boolean hasDoorsLicense() {
		return licenseCode.isEnabled("doorsBridge");
	}

	/**
	 * Needs the "Agile" license feature; the action itself links to the related release tracker.
	 */
	private void addSprintPlanning(Map<String, ActionItem> actions, UserDto user, String contextPath, TrackerDto tracker) {
        if (licenseCode.isEnabled("Agile")) {
            actions.put("sprintPlanning", createSprintPlanningAction(contextPath, user, tracker));
        }
	}

	private void addNonTabularViewActions(Map<String, ActionItem> actions, HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker, Baseline baseline) {
        actions.putAll(createNonTabularViewActions(request, contextPath, user, tracker, baseline));
	}

	/**
	 * Applies only to test case trackers and reads the set of test run trackers from the
	 * availableTestRunTrackers request attribute. One tracker gives a single icon action under
	 * "newTestRun". Several give one entry each keyed by id, for example "newTestRun4" and
	 * "newTestRun8". Any exception, such as a failed cast of the attribute, is swallowed so the
	 * menu still builds.
	 */
	private void addNewTestRun(Map<String, ActionItem> actions, TrackerDto tracker, HttpServletRequest request) {
		if(tracker.isTestCase()) {
			try {
                Set<TrackerDto> testRunTrackers = (Set<TrackerDto>) request.getAttribute("availableTestRunTrackers");
                if (testRunTrackers != null && testRunTrackers.size() > 0) {
                    if (testRunTrackers.size() == 1) {
                        TrackerDto testRunTracker = testRunTrackers.iterator().next();
                        ActionItem newTestRunAction = new ActionItem("tracker.type.Testrun.create.label", "javascript:createTestRunFromTestCases(" + testRunTracker.getId() + ");");
                        newTestRunAction.setActionIconMode(true);
                        newTestRunAction.setToolTip("tracker.type.Testrun.create.label");
                        newTestRunAction.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon-new-test-run.png");
                        actions.put("newTestRun", newTestRunAction);
                    } else {
                        // create an action item for each test run tracker to show them in the sub-menu:
                        for (TrackerDto testRunTracker : testRunTrackers) {
                            ActionItem childActionItem = new ActionItem(getLongTrackerLabel(request, testRunTracker),"javascript:createTestRunFromTestCases(" + testRunTracker.getId() + ");");
                            actions.put("newTestRun" + testRunTracker.getId(), childActionItem);
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
		}
	}

	/**
	 * Skipped in review mode, where a missing mode parameter trims to "" and passes. Also skipped
	 * on baselines and release trackers, and when the user lacks baseline_admin or the "baselines"
	 * license.
	 */
	private void addNewBaseline(Map<String, ActionItem> actions, HttpServletRequest request, UserDto user, TrackerDto tracker, Baseline baseline) {
		String mode = StringUtils.trimToEmpty(request.getParameter("mode"));

		if ((!mode.equals("review"))
				&& (baseline == null)
				&& !tracker.isA(TrackerTypeDto.RELEASE)
				&& hasBaselineAdminPerm(user, tracker)
				&& licenseCode.isEnabled("baselines")) {
			ProjectDto project = tracker.getProject();

			createNewBaselineAction(actions, request, user, tracker, project, false, NEW_BASELINE);
            createNewBaselineAction(actions, request, user, tracker, project, true, NEW_BASELINE_WITH_RElOAD);
		}
	}

    /**
     * The builder may return null, in which case nothing is stored. Otherwise the generic baseline
     * label and tooltip are replaced with the tracker-scoped keys.
     */
    private void createNewBaselineAction(Map<String, ActionItem> actions, HttpServletRequest request, UserDto user,
            TrackerDto tracker, ProjectDto project, boolean reload, String key) {
        ActionItem baselineActionItem = this.baselineActionMenuBuilder.createNewBaseLineAction(request, user, project, tracker, reload);

        if (baselineActionItem != null) {
            baselineActionItem.setLabel("baseline.tracker.create.label");
            baselineActionItem.setToolTip("baseline.tracker.create.tooltip");
            actions.put(key, baselineActionItem);
        }
    }

    /**
     * Returns false when the tracker has no project or there is no user; otherwise it returns the
     * project's baseline_admin permission.
     */
    private boolean hasBaselineAdminPerm(UserDto user, TrackerDto tracker) {
        boolean result;
        ProjectDto project = tracker.getProject();
        if (project != null && user != null) {
            EntityCache cache = EntityCache.getInstance(user);
            result = cache.hasPermission(project, ProjectPermission.baseline_admin);
        }else {
            result = false;
        }

        return result;
    }

	/**
	 * The onClick builds its URL from a contextPath variable that must exist in the page script,
	 * not from the server's context path.
	 */
	private void addReferenceSettings(Map<String, ActionItem> actions, HttpServletRequest request) {
		ActionItem referenceSettingsActionItem = new ActionItem(
				"cmdb.version.stats.configuration.link",
				"#",
				"javascript:showPopupInline(contextPath + '/bugs/tracker/versionStats/configuration.spr')");
		referenceSettingsActionItem.setIcon("/images/newskin/item/reference-small.png");
		actions.put("referenceSettings", referenceSettingsActionItem);
	}

	/**
	 * Follow state is checked for the tracker entity type through the shared factory.
	 */
	private void addFollow(Map<String, ActionItem> actions, UserDto user, TrackerDto tracker) {
        actions.put("Follow", ArtifactListContextActionMenuBuilder.createFollowUnfollowAction(user, subscriptionManager, tracker, EntityCache.TRACKER_TYPE));
    }

	private void addViewTrackerItems(Map<String, ActionItem> actions, String contextPath, TrackerDto tracker) {
		actions.put("viewTrackerItems", new ActionItem("tracker.issues.view.label", contextPath + tracker.getUrlLink()));
	}

	/**
	 * Adds the Word export and, because exportSelectionToo is true, the selection export as well.
	 */
	private void addExportToWord(Map<String, ActionItem> actions, HttpServletRequest request, Baseline baseline, TrackerDto tracker) {
		actions.putAll(createExportToWordAction(request, tracker, baseline, null, true));
	}

	/**
	 * Lock and Unlock use the inherited keys, so this entry takes the place of whichever one the
	 * superclass built.
	 */
	private void addLockTracker(Map<String, ActionItem> actions, String contextPath, TrackerDto tracker) {
		ActionItem lock = new ActionItem("document.lock.label", contextPath + "/doc/lockArtifact.spr?doc_id=" + tracker.getId());
		lock.setToolTip("document.lock.tooltip");
		lock.setIcon(contextPath + "/images/newskin/action/lock.png");
		actions.put("Lock", lock);
	}

	private void addUnlockTracker(Map<String, ActionItem> actions, String contextPath, TrackerDto tracker) {
		ActionItem unlock = new ActionItem("document.unlock.label", contextPath + "/doc/unlockArtifact.spr?doc_id=" + tracker.getId());
		unlock.setToolTip("document.unlock.tooltip");
		unlock.setIcon(contextPath + "/images/newskin/action/unlock.png");
		actions.put("Unlock", unlock);
	}

	/**
	 * project null short-circuits the other checks. A license veto from checkUserLicense also
	 * disables changes, even when the project itself is active.
	 */
	private boolean isProjectDataManipulationDisabled(HttpServletRequest request, UserDto user, TrackerDto tracker) {
        ProjectDto project = tracker.getProject();
        boolean disabled = (project == null) || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted() || artifactManager.isLockedByAnotherUser(user, tracker.getId());
        try {
            trackerManager.checkUserLicense(request, user, tracker, 2);
        } catch (ChangeVetoedException ex) {
            disabled = true;
        }
        return disabled;
    }

    /**
     * A non-numeric view_id is ignored and leaves viewId null. A subtreeRoot parameter that
     * resolves to an existing item replaces the passed issues with that single item.
     */
    static Map<String, ActionItem> createExportToWordAction(HttpServletRequest request, TrackerDto tracker, Baseline baseline, List<TrackerItemDto> issues, boolean exportSelectionToo) {
    	Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
    	Integer viewId = null;
        if (StringUtils.isNotBlank(request.getParameter("view_id"))) {
            try {
                viewId = Integer.valueOf(request.getParameter("view_id"));
            } catch (Exception e) {
                // ignore
            }
        }

    	if (StringUtils.isNotBlank(request.getParameter("subtreeRoot"))) {
    		Integer subtreeRoot = Common.tryToCreateInteger(request.getParameter("subtreeRoot"));
    		if (subtreeRoot != null) {
                UserDto user = ControllerUtils.getCurrentUser(request);
    			TrackerItemDto rootItem = TrackerItemManager.getInstance().findById(user, subtreeRoot);
    			if (rootItem != null) {
    				issues = Collections.singletonList(rootItem);
    			}
    		}
    	}
    	// Returns null when a non-empty selection filters to nothing; then no exportToWord entry
    	// is added.
    	ActionItem exportToWordRoundtrip = createExportToWordAction(request, tracker, baseline, issues, viewId);
    	if (exportToWordRoundtrip != null) {
    		actions.put("exportToWord", exportToWordRoundtrip);
    	}

    	// Example: tracker 5 with no baseline gives the onClick "return exportSelectionToWord('5',
    	// '')".
    	if (exportSelectionToo) {
    		ActionItem exportSelectionToWord = new ActionItem("tracker.view.layout.document.export.selection.to.word", "#");
    		exportSelectionToWord.setOnClick(String.format("return exportSelectionToWord('%s', '%s')", tracker.getId(), baseline == null ? "" : baseline.getId()));
    		actions.put("exportSelectionToWord", exportSelectionToWord);
    	}

		return actions;
	}

    /**
     * A null list gives an empty list. Null entries are dropped, and test run items are kept only
     * when they have no parent, so only top-level runs are exported.
     */
    private static List<TrackerItemDto> filterIssuesExportable(List<TrackerItemDto> issues) {
		if (issues == null) return Collections.emptyList();
		List<TrackerItemDto> filtered = Lists.newArrayList(Iterables.filter(issues, new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(TrackerItemDto input) {
				if (input == null) return false;
				if (TestRun.isTestRunType(input)) return input.getParent() == null;
				return true;
			}
		}));
		return filtered;
	}

	public static ActionItem createExportToWordAction(HttpServletRequest request, TrackerDto tracker, Baseline baseline, List<TrackerItemDto> issues, Integer viewId) {
    	// An empty input means "export the whole tracker". A non-empty input that the filter
    	// empties means nothing is exportable, so null is returned.
    	boolean wasEmpty = CollectionUtils.isEmpty(issues);
    	issues = filterIssuesExportable(issues);
        if (!wasEmpty && issues.isEmpty()) {
            // selection is not empty but filter left us no issues
            return null;
        }
        String contextPath = request.getContextPath();
    	String url = "/exportRequirementsAsOffice.spr";
        // Parameters are appended in a fixed order: filter, ids, test-run flags, view, branch.
        // Example: filter "abc", issues 1 and 2, view 3 give
        // "filterPattern=abc&taskIds=1,2&viewId=3".
        String trackerFilter = request.getParameter("trackerFilter");
        String params = "";
        if (!StringUtils.isBlank(trackerFilter)) {
            params = "filterPattern=" + UriUtils.encodeQueryParam(trackerFilter, "UTF-8");
        }
        if (!CollectionUtils.isEmpty(issues)) {
            final String issueIds = Joiner.on(",").join(PersistenceUtils.grabIds(issues));
            params += "&taskIds=" + issueIds;
        }

        // Test run trackers hide the round-trip and project-plan export choices in the export
        // dialog.
        if (TrackerTypeDto.TESTRUN.isInstance(tracker)) {
            params += "&hideRoundtripExport=true&hideMsProjectExport=true";
        }

    	if (viewId != null) {
    		params += "&viewId=" + viewId;
    	}

    	Integer branchId = DocumentViewSupport.findBranchId(request, tracker);
    	if (branchId != null) {
    		params += "&branchId=" + branchId;
    	}

    	return createExportToWordAction(contextPath, url, "exportToOffice", tracker, baseline, params);
	}

    /**
     * Looks up the default RELEASE tracker related to this user-story tracker and links to it.
     * Returns null when none is found.
     */
    private ActionItem createSprintPlanningAction(String contextPath, UserDto user, TrackerDto tracker) {
        TrackerDto releaseTracker = trackerManager.findDefaultRelatedTrackerForATracker(user, tracker, TrackerTypeDto.USERSTORY, TrackerTypeDto.RELEASE);

        if (releaseTracker != null) {
            String trackerUrl = releaseTracker.getUrlLink();

            ActionItem action = new ActionItem("tracker.view.SprintPlanning.label", contextPath + trackerUrl);
            action.setToolTip("tracker.view.SprintPlanning.label");

            return action;
        }

        return null;
    }

	protected ActionItem createTrackerCardboardAction(HttpServletRequest request, TrackerDto tracker) {
		return createCardboardAction(request, tracker);
	}

	/**
	 * Usable without an instance. For a branch, tracker_id holds the master tracker's id and
	 * branchId holds the branch's own id; otherwise branchId comes from the request if it parses.
	 * Example: branch 30 of tracker 12 gives
	 * "/cardboard/trackerCardboard.spr?tracker_id=12&branchId=30".
	 */
	public static ActionItem createCardboardAction(HttpServletRequest request, TrackerDto tracker) {
		String contextPath = request.getContextPath();
        String url = "/cardboard/trackerCardboard.spr?tracker_id=";
        url += (tracker.isBranch() ? BranchDto.narrow(tracker).getTrackerIdOfBranch() : tracker.getId());

        //in case we have a branchID in the request
        Integer branchId = null;
        if(tracker.isBranch()) {
        	branchId = tracker.getId();
        } else if(request.getParameter("branchId") != null) {
        	branchId = Common.tryToCreateInteger(request.getParameter("branchId"));
        }

        if(branchId != null) {
        	url += "&branchId=" + branchId;
        }

        ActionItem action = new ActionItem("tracker.view.layout.cardboard", contextPath + url);
        action.setToolTip("tracker.view.layout.cardboard");
        action.setToolbarIcon(contextPath + "/images/newskin/item/toolbar/cardboard.png");
        action.setIcon(contextPath + "/images/newskin/item/cardboard-s.png");

        action.setCssClass("cardboardActionIcon");
		return action;
	}

    /**
     * The list only ever holds the predefined document view, added when the manager reports one
     * for this tracker. Each view becomes a switch action whose key is its layout prefix plus the
     * view id.
     */
    Map<String, ActionItem> createNonTabularViewActions(HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker, Baseline baseline) {
        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
        List<TrackerViewDto> nonTabularTrackerViews = new ArrayList<TrackerViewDto>();

        if (trackerViewManager.hasDocumentView(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE)) {
            TrackerViewDto defaultDocumentView = TrackerViewManager.createPredefinedTrackerView(user, tracker, TrackerViewManager.ATV_DOCUMENT_VIEW, request);
            nonTabularTrackerViews.add(defaultDocumentView);
        }

        boolean dashboardTrackerViewAdded = false;

        for (TrackerViewDto nonTabularTrackerView : nonTabularTrackerViews) {
            // Unnamed views fall back to the default document view's name. The label is looked up
            // as "tracker.view.<name>.label", with the raw name as the fallback.
            String viewName = StringUtils.isNotEmpty(nonTabularTrackerView.getName()) ? nonTabularTrackerView.getName() : TrackerViewManager.DEFAULT_DOCUMENT_VIEW.getName();
            viewName = trackerViewManager.getText(request, "tracker.view." + viewName + ".label", viewName);

            StringBuilder url = new StringBuilder(contextPath).append(tracker.getUrlLink());
            String separator = "?";

            // The separator becomes &amp; after the first parameter, so the URL is HTML-escaped.
            // For example, baseline 7 and view 9 give ?revision=7&amp;view_id=9.
            if (baseline != null && baseline.getId() != null) {
                url.append(separator);
                separator = "&amp;";
                url.append("revision=").append(baseline.getId());
            }

            url.append(separator).append("view_id=").append(nonTabularTrackerView.getId());

            ActionItem action = new ActionItem(viewName, url.toString());
            // Unlike most entries, this tooltip is literal English text built from the resolved
            // name, not a message key.
            action.setToolTip("Switch to \"" + viewName + "\" view");

            if (nonTabularTrackerView.getLayout().equals(TrackerViewDto.DOCUMENT_LAYOUT)) {
                action.setIcon("/images/newskin/item/document-view-s.png");
            }else if (nonTabularTrackerView.getLayout().equals(TrackerViewDto.DASHBOARD_LAYOUT) && !dashboardTrackerViewAdded) {
                action.setIcon("/images/newskin/item/dashboard-view-s.png");

                dashboardTrackerViewAdded = true;
            }

            actions.put((nonTabularTrackerView.getLayout().equals(TrackerViewDto.DOCUMENT_LAYOUT) ? "switchToDocumentTrackerView" : "switchToDashboardTrackerView") + nonTabularTrackerView.getId(), action);
        }

        return actions;
    }

    /**
     * A plain link to the import page for this tracker, for example
     * "/x/importIssue.spr?tracker_id=5".
     */
    static ActionItem createImportAction(String contextPath, TrackerDto tracker) {
        String url = contextPath + "/importIssue.spr?tracker_id=" + tracker.getId();
        ActionItem action = new ActionItem("tracker.issues.import.label", url);
        action.setToolTip("tracker.issues.import.tooltip");

        return action;
    }

    /**
     * Example: context "/x", url "/exportRequirementsAsOffice.spr", tracker 5, baseline 2, params
     * "filterPattern=abc" give
     * "/x/exportRequirementsAsOffice.spr?tracker_id=5&revision=2&filterPattern=abc". The result is
     * stored as the data-url attribute rather than as the link, and the link stays "#".
     */
    static ActionItem createExportToWordAction(String contextPath, String url, String label, TrackerDto tracker, Baseline baseline, String params) {
    	url = contextPath + url + "?tracker_id=" + tracker.getId();

        if (baseline != null) {
            url += "&revision=" + baseline.getId();
        }

        if (params != null) {
        	url += "&" + params;
        }

    	// The label and tooltip keys come from the label argument; "exportToOffice" gives
    	// "tracker.issues.exportToOffice.label".
    	ActionItem action = new ActionItem("tracker.issues." + label + ".label", "#");
    	action.setToolTip("tracker.issues." + label + ".tooltip");
        action.setOnClick("codebeamer.trackers.exportToOffice(this);");

        Map<String, String> attributes = new HashMap<String, String>();

        attributes.put("data-url", url);

        action.setAttributes(attributes);

        return action;
    }

    /**
     * Every entry shares one client handler, and each url field holds the action name (cut, copy,
     * paste and so on) rather than a real URL. Cut is disabled without move rights; copy is always
     * enabled.
     */
    void createComboBoxActions(Map<String, ActionItem> actions, HttpServletRequest request, TrackerViewDto view, boolean canSubmit, boolean canMove, boolean canMassEdit, boolean canDelete, boolean allowReplication) {
        String onClick = "trackerActionsHandler.onClickHandler(this);return false;";

        if (allowReplication) {
            actions.put("cut", new ActionItem("action.cut.label", "cut").setDisabled(!canMove).setOnClick(onClick));
            actions.put("copy", new ActionItem("action.copy.label", "copy").setOnClick(onClick));

            // getSession(false) avoids creating a session just to build a menu. Without a session
            // the paste entry is left out entirely.
            HttpSession session = request.getSession(false);

            if (session != null) {
                Clipboard clipboard = Clipboard.getInstance(session);
                ActionItem pasteAction = new ActionItem("action.paste.label", "paste");
                // Paste is shown but disabled unless the user may submit and the session clipboard
                // holds something.
                if (!canSubmit || (clipboard == null) || (clipboard.getContents() == null) || (clipboard.getContents().isEmpty())) {
                    pasteAction.setDisabled(true);
                }
                pasteAction.setOnClick(onClick);
                actions.put("paste", pasteAction);
            }
        }

        if (canMassEdit) {
            ActionItem massEdit = new ActionItem("issue.massEdit.label", "massEdit");
            massEdit.setToolTip("issue.massEdit.tooltip");
            massEdit.setOnClick(onClick);

            actions.put("massEdit", massEdit);
        }

        // copyTo is always added when replication is allowed, and moveTo only with move rights.
        if (allowReplication) {
            ActionItem copyTo = new ActionItem("issue.copyTo.label", "copyTo");
            copyTo.setToolTip("issue.copyTo.tooltip");
            copyTo.setOnClick(onClick);

            actions.put("copyTo", copyTo);

            if (canMove) {
                ActionItem moveTo = new ActionItem("issue.moveTo.label", "moveTo");
                moveTo.setToolTip("issue.moveTo.tooltip");
                moveTo.setOnClick(onClick);

                actions.put("moveTo", moveTo);
            }
        }

        if (canDelete) {
            // In the trash view, the delete right offers restore instead of delete.
            if ((view != null) && TrackerViewManager.ATV_TRASH.equals(view.getId())) {
                actions.put("restore", new ActionItem("action.restore.label", "restore").setOnClick(onClick));
            } else {
                actions.put("delete", new ActionItem("action.delete.label", "delete").setOnClick(onClick));
            }
        }
    }

    /**
     * A separator goes in first only when addSeparatorIfNeeded calls for one, and nothing is added
     * when no related tracker is found.
     */
    protected void addRelatedDocumentView(Map<String, ActionItem> actions, HttpServletRequest request, UserDto user, TrackerDto tracker) {
        ActionItem showRelatedDocumentViewAction = createShowRelatedDocumentViewAction(request, request.getContextPath(), user, tracker, "<span class='arrow-icon-after'>&#8594;</span>");

        if (showRelatedDocumentViewAction != null) {
            addSeparatorIfNeeded(actions);

            actions.put("showRelatedDocumentView", showRelatedDocumentViewAction);
        }
    }

    /**
     * Requirement-like trackers with the "TM" license link to the default test plan tracker. Test
     * case trackers with the "RM" license link to the related requirement tracker. Any other case
     * returns null.
     */
    private ActionItem createShowRelatedDocumentViewAction(HttpServletRequest request, String contextPath, UserDto user, TrackerDto tracker, String labelPostfix) {
        TrackerDto targetTracker = null;
        boolean rmLicense = licenseCode.isEnabled("RM");
        boolean tmLicense = licenseCode.isEnabled("TM");

        if (tracker.isRequirementLike() && tmLicense) { // show testplan
            targetTracker = trackerManager.findDefaultTestPlanTracker(user, tracker);
        } else if (tracker.isTestCase() && rmLicense) { // show default requirements tracker
            targetTracker = trackerManager.findDefaultRelatedTrackerForATracker(user, tracker, 17, TrackerTypeDto.TESTCASE, TrackerTypeDto.REQUIREMENT);
        }

        ActionItem action = null;

        if (targetTracker != null) {
            String label = "tracker.view.layout.document.for.type.label";

            // With a postfix, the label is resolved to text right away and the HTML arrow
            // appended. Escaping is then turned off so the span renders, and the target tracker's
            // name fills the label parameter.
            if (StringUtils.isNotBlank(labelPostfix)) {
                MessageSource messageSource = ControllerUtils.getMessageSource(request);
                label = messageSource.getMessage(label, null, request.getLocale()) + labelPostfix;
            }

            action = new ActionItem(label,
                    contextPath + targetTracker.getUrlLink() + "?view_id=" + TrackerViewManager.ATV_DOCUMENT_VIEW);
            action.setLabelParams(Collections.singletonList(targetTracker.getName()));
            action.setIcon("/images/newskin/item/document-view-s.png");
            action.setToolTip("tracker.view.layout.document");
            action.setEscapeLabel(false);
        }

        return action;
    }

    /**
     * Builds two tag entries for the same tracker that differ only in forwardUrl. addTag returns
     * to the tracker, adding view_id when a view is given, for example "?view_id=3".
     * addTagTrackers returns to the project's tracker list.
     */
    private void addTagMenuItem(Map<String, ActionItem> actions, HttpServletRequest request, TrackerDto tracker, TrackerViewDto view) {
		String urlTemplate = "/proj/label/openEntityLabelPopup.do?entityTypeId=%d&entityId=%d&forwardUrl=%s";
		Integer entityTypeId = EntityCache.TRACKER_TYPE;
		Integer entityId = tracker.getId();
		String forwardUrl = tracker.getUrlLink() + (view == null ? "" : "?view_id=" + view.getId());
		String actionUrl = request.getContextPath() + String.format(urlTemplate, entityTypeId, entityId, forwardUrl);

		ActionItem addTag = new ActionItem("tag.add.label", null);
		addTag.setUrl("javascript:addItemIdsAndShowPopupInline(\"" + actionUrl + "\");");

		String actionUrlWithTrackersRedirect = request.getContextPath() + String.format(urlTemplate, entityTypeId, entityId, tracker.getProject().getUrlLink() + "/tracker");
		ActionItem addTagWithTrackersRedirect = new ActionItem("tag.add.label", "javascript:addItemIdsAndShowPopupInline(\"" +
				actionUrlWithTrackersRedirect + "\")");

        actions.put("addTag", addTag);
        actions.put("addTagTrackers", addTagWithTrackersRedirect);
	}

}
