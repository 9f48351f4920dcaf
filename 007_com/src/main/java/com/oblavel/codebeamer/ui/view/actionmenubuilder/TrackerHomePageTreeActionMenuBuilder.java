/*
 * Builds the right-click menu for a node in the tracker home page tree, as an ordered map from
 * action key to ActionItem. The subject is expected to be a Pair of node id and tracker, where a
 * null tracker means the node is a folder. A request attribute "revision" switches to baseline
 * mode: editing and structure actions are dropped, and the remaining links carry the revision.
 * Tracker actions depend on tracker type, workflow use, branch permission and branching license.
 * Folder actions are offered only to project admins outside baseline mode, and separators split
 * the groups in insertion order.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.TrackerHomePageSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

public class TrackerHomePageTreeActionMenuBuilder extends AbstractActionMenuBuilder {

    /**
     * Used in this class only to look up the Baseline for a requested revision.
     */
    @Autowired
    private ArtifactManager artifactManager;

    @Autowired
    private TrackerHomePageSupport trackerHomePageSupport;

    @Autowired
    private BranchSupport branchSupport;

    @Override
    public Map doBuild(final HttpServletRequest request, final UserDto user, final Object subject) throws Exception {
        // LinkedHashMap keeps insertion order, which is the order the items and separators appear
        // in the menu.
        final Map<String, ActionItem> actions = new LinkedHashMap<>();

        String nodeId = null;
        TrackerDto tracker = null;
        // Any other subject type leaves both nodeId and tracker null, so the check below returns
        // an empty menu.
        if (subject instanceof Pair) {
            final Pair<String, TrackerDto> pairObject = (Pair<String, TrackerDto>) subject;
            nodeId = pairObject.getLeft();
            tracker = pairObject.getRight();
        }

        // Placeholder nodes get no menu at all. For example, the ids "hidden" and "folder-hidden"
        // both return the empty map here.
        if (nodeId == null || nodeId.equals("hidden") || nodeId.endsWith("hidden")) {
            return actions;
        }

        // in baseline mode
        Integer revision = null;
        // If the attribute holds a non-Integer, the ClassCastException is swallowed and revision
        // stays null, so the menu is built as for the current version.
        try {
            revision = (Integer) request.getAttribute("revision");
        } catch (final Exception e) {
            // ignore
        }

        if (tracker != null) { // if type is folder, the trackerId is null
            actions.put("open", buildOpenAction(request, tracker, revision));

            actions.put("configure", buildConfigureAction(request, tracker, revision));

            // A Baseline is resolved only when a revision was given. Otherwise null is passed on
            // to both canAddNewItem and the branches action.
            final Baseline baseline = revision == null ? null : artifactManager.getArtifactDao().getBaseline(revision);
            if (trackerHomePageSupport.canAddNewItem(request, user, tracker, baseline)) {
                actions.put("newItem", buildNewItemAction(request, tracker));
            }

            actions.put("separator1", new ActionItem.Separator());

            // Branch viewing needs an outline tracker type, the branch_view project permission and
            // the branching license. Because && short-circuits, non-outline trackers skip the
            // permission and license lookups.
            final boolean isDocumentViewSupported = tracker.getType().isOutline();
            final boolean canViewBranches = isDocumentViewSupported &&
                    EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view) &&
                    branchSupport.hasBranchingLicense();
            if (canViewBranches) {
                actions.put("viewBranches", buildViewBranchesAction(request, tracker, baseline));
            }

            actions.put("separator2", new ActionItem.Separator());
        }

        // Folders, where tracker is null, and non-branch trackers may get a create-folder action;
        // branch trackers never do.
        final boolean canCreateFolder = tracker == null || !tracker.isBranch();

        // Structure changes are offered only for the current version and only to the project_admin
        // role. Both folders and trackers can be renamed, but only folders can be removed.
        if (revision == null && SecurityRequestWrapper.isUserInRole(user, request, "project_admin")) {
            if (canCreateFolder) {
                actions.put("createFolder", buildNewFolderAction(nodeId));
            }

            if (tracker == null) {
                actions.put("removeFolder", buildRemoveFolderAction(nodeId));
            }

            actions.put("renameNode", buildRenameNodeAction(nodeId));

            actions.put("separator3", new ActionItem.Separator());
        }

        // The workflow graph and class diagram are shown only outside baseline mode. The
        // traceability browser also appears in baseline mode and then carries the revision.
        if (tracker != null) {
            if (revision == null) {
                if (tracker.isUsingWorkflow()) {
                    actions.put("stateTransition", buildStateTransitionAction(request, tracker));
                }

                actions.put("classDiagram", buildClassDiagramAction(request, tracker));
            }

            if (!TraceabilityUISupport.EXCLUDE_PREVIOUS_LEVEL_TYPES.contains(tracker.getType())) {
                actions.put("traceability", buildTraceabilityAction(request, tracker, revision));
            }
        }

        return actions;
    }

    private ActionItem buildOpenAction(final HttpServletRequest request, final TrackerDto tracker, final Integer revision) {
        // The separator depends on whether the link already has a query. With revision 12,
        // "/tracker/5?x=1" gets "&revision=12" appended, while "/tracker/5" gets "?revision=12".
        final String sep = tracker.getUrlLink().contains("?") ? "&" : "?";
        return new ActionItem("tracker.openItems.label", request.getContextPath() + tracker.getUrlLink() + (revision != null ? (sep + "revision=" + revision ) : ""));
    }

    private ActionItem buildConfigureAction(final HttpServletRequest request, final TrackerDto tracker, final Integer revision) {
        final ActionItem actionItem = new ActionItem("tracker.customize.label",
                request.getContextPath() + "/proj/tracker/configuration.spr?tracker_id=" + tracker.getId() + (revision != null ? ("&revision=" + revision ) : "") + "&orgDitchnetTabPaneId=tracker-customize-general");
        actionItem.setIcon(request.getContextPath() + "/images/newskin/action/customize-s.png");
        return actionItem;
    }

    private ActionItem buildNewItemAction(final HttpServletRequest request, final TrackerDto tracker) {
        final ActionItem actionItem = new ActionItem("tracker.type.Item.create.label", request.getContextPath() + tracker.getCreateContainedUrlLink());
        actionItem.setIcon(request.getContextPath() + "/images/newskin/action/add-new-s.png");
        return actionItem;
    }

    /**
     * Folder and rename actions have no URL. Their onClick passes the node id in single quotes to
     * a client-side TrackerHomePage function.
     */
    private ActionItem buildNewFolderAction(final String nodeId) {
        final ActionItem actionItem = new ActionItem("tracker.view.layout.document.new.folder", null);
        actionItem.setOnClick("codebeamer.TrackerHomePage.createNewFolder('" + nodeId + "')");
        return actionItem;
    }

    private ActionItem buildRemoveFolderAction(final String nodeId) {
        final ActionItem actionItem = new ActionItem("tracker.homepage.remove.folder.label", null);
        actionItem.setOnClick("codebeamer.TrackerHomePage.removeFolder('" + nodeId + "')");
        return actionItem;
    }

    private ActionItem buildRenameNodeAction(final String nodeId) {
        final ActionItem actionItem = new ActionItem("document.rename.label", null);
        actionItem.setOnClick("codebeamer.TrackerHomePage.renameNode('" + nodeId + "')");
        return actionItem;
    }

    private ActionItem buildStateTransitionAction(final HttpServletRequest request, final TrackerDto tracker) {
        final ActionItem actionItem = new ActionItem("tracker.state.transition.chart.label", request.getContextPath() + "/proj/tracker/workflowGraph.spr?tracker_id=" + tracker.getId());
        actionItem.setIcon(request.getContextPath() + "/images/newskin/item/graph-s.png");
        return actionItem;
    }

    private ActionItem buildClassDiagramAction(final HttpServletRequest request, final TrackerDto tracker) {
        final ActionItem actionItem = new ActionItem("tracker.class.diagram.label", null);
        // The diagram opens through a client-side function that receives the full context-relative
        // URL.
        actionItem.setOnClick("showTrackerConfigurationDiagram('" + request.getContextPath() + "/proj/tracker/classDiagram.spr?tracker_id=" + tracker.getId() + "')");
        return actionItem;
    }

    private ActionItem buildTraceabilityAction(final HttpServletRequest request, final TrackerDto tracker, final Integer revision) {
        final ActionItem actionItem = new ActionItem("tracker.traceability.browser.label", request.getContextPath() + "/proj/tracker/traceabilitybrowser.spr?tracker_id=" + tracker.getId() + (revision != null ? ("&revision=" + revision) : ""));
        actionItem.setIcon(request.getContextPath() + "/images/newskin/action/icon_tb_submenu.png");
        return actionItem;
    }

    /**
     * For a branch tracker, the link names the master tracker, found via
     * BranchDto.getTrackerIdOfBranch, and passes the branch id separately. For example, branch 42
     * of master 10 gives trackerId=10 plus &branchId=42, and &baselineId is added in baseline
     * mode.
     */
    private ActionItem buildViewBranchesAction(final HttpServletRequest request, final TrackerDto tracker, final Baseline baseline) {
        final ActionItem actionItem = new ActionItem("issue.branches.title", null);
        // The user is read from the current request here rather than passed in from doBuild.
        final UserDto user = ControllerUtils.getCurrentUser(request);

        TrackerDto masterTracker = tracker;
        Integer branchId = null;
        if (tracker.isBranch()) {
            masterTracker = EntityCache.getInstance(user).getTracker(BranchDto.getTrackerIdOfBranch(tracker));
            branchId = tracker.getId();
        }

        final String url = request.getContextPath() + "/branching/trackerBaselinesAndBranches.spr?mode=documentView&trackerId=" + masterTracker.getId() + "&orgDitchnetTabPaneId=branches" +
                (baseline == null ? "" : ("&baselineId=" + baseline.getId())) +
                (branchId == null ? "" : ("&branchId=" + branchId));
        // The branches page opens in a large inline popup rather than by navigation.
        actionItem.setOnClick(String.format("inlinePopup.show('%s', {geometry: 'large'})", url));
        return actionItem;
    }
}
