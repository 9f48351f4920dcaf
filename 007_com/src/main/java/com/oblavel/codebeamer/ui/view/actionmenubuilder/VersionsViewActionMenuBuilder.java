/*
 * Assembles the action menu for a version row in the versions view from links built by
 * VersionMenuUtils, gated by license and tracker permission checks. Items go into an
 * insertion-ordered map in a fixed sequence: view links (details, planner, cardboard, stats and
 * bubble chart), then chat channel management, a separator and release notes. Sprint creation and
 * scheduling follow when Agile is licensed and the user may add items. Review and merge request
 * entries, coverage when TM is licensed, traceability and reference settings come last.
 * VersionsViewExtendedActionMenuBuilder selects items from this map by its keys.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.chatops.ChatOpsChannelManagementController;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VersionsViewActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private ReviewSupport reviewSupport;

    @Override
    protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto version) throws Exception {
        // LinkedHashMap keeps the order in which items are put, and that is the order the menu
        // shows them.
        Map<String, ActionItem> actions = new LinkedHashMap<>();

            ActionItem details = new ActionItem("planner.properties.label", request.getContextPath() + "/item/" + version.getId());
            actions.put("details", details.appendCssClass("detailsActionIcon"));

            actions.put("planner", VersionMenuUtils.buildPlannerAction(request, version));
            actions.put("cardboard", VersionMenuUtils.buildCardboardAction(request, version));

            actions.put("versionStats", VersionMenuUtils.buildVersionStatsAction(request, version));


            actions.put("bubbleChart", VersionMenuUtils.buildBubbleChartAction(request, version));

        ChatOpsChannelManagementController.addManageChatOpsChannelsAction(request, actions, version);

        addSeparator(actions);

        actions.put("releaseNotes", VersionMenuUtils.buildReleaseNotesAction(request, version));

            TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
            int access = fieldHandler.getEntityCache().getAccess(version.getTracker());
            // access is the user's access value for the version's tracker, taken from the entity
            // cache. Sprint actions need both an Agile license and the issue_add permission in
            // that value.
            if (trackerManager.getLicenseCode().isEnabled("Agile") && TrackerPermission.issue_add.check(access)) {
                // The new sprint is created in the version's own tracker with parent_id set to
                // this version, so it becomes a child of the version.
                ActionItem newSprint = new ActionItem("cmdb.version.newsprint.label", request.getContextPath() + "/cmdb/" + version.getTracker().getId() + "/create?parent_id=" + version.getId());
                newSprint.setIcon("/images/newskin/action/add-new-s.png");
                newSprint.appendCssClass("add-new-sprint");
                actions.put("newSprint", newSprint);

                // Adds nothing if this version has a parent. Otherwise it adds generateNextSprint,
                // plus createSprintSchedule when the version has no children; "reload" is the
                // script callback run after success.
                VersionMenuUtils.addSprintScheduleActions(version, actions, "reload");
            }

            // An entry is added only when the user holds an edit review license, which opens the
            // create popup, or a read one, which shows a license warning. With neither license, no
            // sendToReview key is added.
            VersionMenuUtils.addSendToReviewAction(request,
                    version,
                    null,
                    reviewSupport.hasEditLicenseForReview(),
                    reviewSupport.hasReadLicenseForReview(),
                    false,
                    actions);

            // Same rules with isMergeRequest true, which fills the sendMergeRequest key and uses
            // the createMergeRequest URL.
            VersionMenuUtils.addSendToReviewAction(request,
                    version,
                    null,
                    reviewSupport.hasEditLicenseForReview(),
                    reviewSupport.hasReadLicenseForReview(),
                    true,
                    actions);

        if (trackerManager.getLicenseCode().isEnabled("TM")) {
            VersionMenuUtils.addCoverageBrowserAction(request, version, actions);
        }

        actions.put("traceability", VersionMenuUtils.buildTraceabilityAction(request, version));


        addReferenceSettings(actions, request);

        return actions;
    }

    private void addReferenceSettings(Map<String, ActionItem> actions, HttpServletRequest request) {
        ActionItem referenceSettingsActionItem    = new ActionItem("cmdb.version.stats.configuration.link", "#", "javascript:showPopupInline(contextPath + '/bugs/tracker/versionStats/configuration.spr')");
        referenceSettingsActionItem.setIcon("/images/newskin/item/reference-small.png");
        actions.put("referenceSettings", referenceSettingsActionItem);
    }
}
