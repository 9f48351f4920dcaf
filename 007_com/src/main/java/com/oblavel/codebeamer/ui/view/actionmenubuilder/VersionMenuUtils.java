package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.usersettings.ReleaseViewType;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

/**
 * Utility class, that contains building blocks to produce the menus of a version.
 */
public class VersionMenuUtils {

    private static final String PLANNER_ICON = "/images/newskin/item/planner-s.png";

    private static final String PLANNER_ICON_TOOLBAR = "/images/newskin/item/toolbar/planner.png";

    private static final String CARDBOARD_ICON = "/images/newskin/item/cardboard-s.png";

    private static final String CARDBOARD_ICON_TOOLBAR = "/images/newskin/item/toolbar/cardboard.png";

    private static final String RELEASE_STATS_ICON = "/images/newskin/item/stats-s.png";

    private static final String RELEASE_STATS_ICON_TOOLBAR = "/images/newskin/item/toolbar/stats.png";

    private static final String BUBBLE_CHART_ICON = "/images/newskin/item/bubble-chart-darker.png";

    private static final String BUBBLE_CHART_ICON_TOOLBAR = "/images/newskin/item/toolbar/bubble-chart.png";

    private static final String COVERAGE_ICON = "/images/newskin/action/agile/icon_testcoverage_submenu.png";

    private static final String COVERAGE_ICON_TOOLBAR = "/images/newskin/action/agile/icon_testcoverage_grey.png";

    private static final String TRACEABILITY_ICON = "/images/newskin/item/tb-s.png";

    private VersionMenuUtils() {
        //NOP
    }

    /**
     * Build a planner action for the specific sprint.
     * @param request the current http request to resolve contextPath
     * @param subject the sprint/version
     * @return the built planner action
     */
    public static ActionItem buildPlannerAction(HttpServletRequest request, TrackerItemDto subject) {
        return buildPlannerAction(request, subject, "agile.view.in.planner");
    }

    /**
     * Build a planner action for the specific sprint.
     * @param request the current http request to resolve contextPath
     * @param subject the sprint/version
     * @param translationKey override the default translation key for the action
     * @return the built planner action
     */
    public static ActionItem buildPlannerAction(HttpServletRequest request, TrackerItemDto subject, String translationKey) {
        // Sprint planner URL is "/item/{id}/planner"; for id 42 the result is contextPath +
        // "/item/42/planner".
        return buildPlannerAction(request, translationKey, "/item/" + subject.getId() + "/planner");
    }

    /**
     * Build a planner action pointing to the given url.
     * @param request the current http request to resolve contextPath
     * @param translationKey the translation key for the action
     * @param relativeUrl the url of the planner, relative to the contextPath
     * @return the built planner action
     */
    public static ActionItem buildPlannerAction(HttpServletRequest request, String translationKey, String relativeUrl) {
        // Both the target URL and the icon paths are prefixed with the context path, so
        // relativeUrl must start with "/".
        ActionItem planner = new ActionItem(translationKey, request.getContextPath() + relativeUrl);
        planner.setIcon(request.getContextPath() + PLANNER_ICON);
        planner.setToolbarIcon(request.getContextPath() + PLANNER_ICON_TOOLBAR);
        planner.setCssClass("plannerActionIcon");
        planner.setToolTip("cardboard.view.in.planner");
        return planner;
    }

    /**
     * Build a planner action for the specific release.
     * @param request the current http request to resolve contextPath
     * @param subject the release
     * @return the built planner action
     */
    public static ActionItem buildPlannerAction(HttpServletRequest request, TrackerDto subject) {
        // Release planner URL is built from the tracker's own link rather than an item id, unlike
        // the sprint overloads.
        ActionItem versionStats = new ActionItem("agile.view.in.planner", request.getContextPath() + subject.getUrlLink() + "/planner");
        versionStats.setIcon(request.getContextPath() + PLANNER_ICON);
        versionStats.setToolbarIcon(request.getContextPath() + PLANNER_ICON_TOOLBAR);
        versionStats.setCssClass("plannerActionIcon");
        versionStats.setToolTip("cardboard.view.in.planner");
        return versionStats;
    }

    /**
     * Build a cardboard action for the specific sprint.
     * @param request the current http request to resolve contextPath
     * @param subject the sprint/version
     * @return the built cardboard action
     */
    public static ActionItem buildCardboardAction(HttpServletRequest request, TrackerItemDto subject) {
        ActionItem cardboard = new ActionItem("agile.view.in.cardboard", request.getContextPath() + "/cardboard/" + subject.getId());
        cardboard.setIcon(request.getContextPath() + CARDBOARD_ICON);
        cardboard.setToolbarIcon(request.getContextPath() + CARDBOARD_ICON_TOOLBAR);
        cardboard.setCssClass("cardboardActionIcon");
        cardboard.setToolTip("cardboard.view.tooltip");
        return cardboard;
    }

    /**
     * Build a sprint summary stats action.
     * @param request the current http request to resolve contextPath
     * @param subject the sprint/version
     * @return the built sprint stats action
     */
    public static ActionItem buildVersionStatsAction(HttpServletRequest request, TrackerItemDto subject) {
        ActionItem versionStats = new ActionItem("cmdb.version.stats.menu", request.getContextPath() + "/item/" + subject.getId() + "/stats");
        versionStats.setIcon(request.getContextPath() + RELEASE_STATS_ICON);
        versionStats.setToolbarIcon(request.getContextPath() + RELEASE_STATS_ICON_TOOLBAR);
        versionStats.setCssClass("releaseStatsActionIcon");
        return versionStats;
    }

    /**
     * Build a version summary stats action.
     * @param request the current http request to resolve contextPath
     * @param subject the version/release
     * @return the built version stats action
     */
    public static ActionItem buildVersionStatsAction(HttpServletRequest request, TrackerDto subject) {
        // Starts with the tracker link itself; this target is replaced below when the user's
        // release view setting is the planner.
        ActionItem versionStats = new ActionItem("cmdb.version.stats.menu", request.getContextPath() + subject.getUrlLink());

        UserDto user = ControllerUtils.getCurrentUser(request);
        if (user != null) {
            UserSettingSupport userSettingSupport = UserSettingSupport.getInstance();

            // Users without the setting fall back to the release dashboard view, which keeps the
            // plain tracker link.
            String releaseView = userSettingSupport.getUserSetting(user, UserSetting.RELEASE_VIEW, ReleaseViewType.RELEASE_DASHBOARD.getName());
            ReleaseViewType releaseViewType = ReleaseViewType.lookup(releaseView);

            // When the planner is the default release view the tracker link opens the planner, so
            // stats must point to the explicit "/dashboard" page instead.
            if (releaseViewType != null && ReleaseViewType.PLANNER.equals(releaseViewType)) {
                versionStats = new ActionItem("cmdb.version.stats.menu", request.getContextPath() + subject.getUrlLink() + "/dashboard");
            }
        }

        // Icons and CSS are set after the possible replacement above, so they apply to whichever
        // item is returned.
        versionStats.setIcon(request.getContextPath() + RELEASE_STATS_ICON);
        versionStats.setToolbarIcon(request.getContextPath() + RELEASE_STATS_ICON_TOOLBAR);
        versionStats.setCssClass("releaseStatsActionIcon");
        return versionStats;
    }

    /**
     * Build the "Release notes" menu action for the version.
     * @param request the current http request to resolve contextPath
     * @param version the version
     * @return the built action
     */
    public static ActionItem buildReleaseNotesAction(HttpServletRequest request, TrackerItemDto version) {
        return new ActionItem("cmdb.version.releaseNotes.label", request.getContextPath() + "/proj/cmdb/releaseNotes.spr?task_id=" + version.getId());
    }

    /**
     * Build the "Bubble chart" menu action for the version.
     * @param request the current http request to resolve contextPath
     * @param subject the version
     * @return the built action
     */
    public static ActionItem buildBubbleChartAction(HttpServletRequest request, TrackerItemDto subject) {
        ActionItem bubbleChart = new ActionItem("cmdb.version.bubbleChart.label", request.getContextPath() + "/bubblechart/chart.spr?task_id=" + subject.getId());
        bubbleChart.setToolbarIcon(request.getContextPath() + BUBBLE_CHART_ICON_TOOLBAR);
        bubbleChart.setIcon(request.getContextPath() + BUBBLE_CHART_ICON);
        bubbleChart.setCssClass("bubbleChartActionIcon");
        return bubbleChart;
    }


    /**
     * Builds a "Traceability" menu action item for a version.
     *
     * @param request http request
     * @param version the version
     * @return the action
     */
    public static ActionItem buildTraceabilityAction(HttpServletRequest request, TrackerItemDto version) {
        // The fragment selects the traceability tab on the item page.
        ActionItem actionItem = new ActionItem("tracker.traceability.label", request.getContextPath() + "/item/" + version.getId() + "#task-traceability-tab");
        actionItem.setIcon(request.getContextPath() + TRACEABILITY_ICON);
        actionItem.setToolTip("tracker.traceability.browser.tooltip");
        return actionItem;
    }

    /**
     * Adds two actions to the given map, that are related with generating sprints for a snapshot.
     * One of the actions is adding a sprint schedule to a snapshot with no sprint schedule. The other action generates the next sprint to an
     * existing sprint schedule.
     * @param version the sprint snapshot to anchor the the actions on
     * @param actions map to put the actions to
     * @param callback callback, called when the actions have succeeded
     */
    public static void addSprintScheduleActions(TrackerItemDto version, Map<String, ActionItem> actions, String callback) {
        //No generate actions, if the sprint is within a schedule
        if (version.getParent() != null) {
            // Versions with a parent are sprints inside a schedule and get no generate actions.
            return;
        }

        // A null or empty child list both count as needing the initial sprint.
        boolean needsInitialSprint = CollectionUtils.isEmpty(version.getChildren());
        //Determine whether we need to generate the initial spint, or just add the next one.
        if (needsInitialSprint) {
            //We have no children, generate first sprint
            ActionItem createSprintSchedule = new ActionItem("planner.sprint.schedule.create.label", "#");
            createSprintSchedule.setToolTip("planner.sprint.schedule.create.tooltip");
            // The callback is inserted as raw JavaScript, so it must be a function name or
            // expression, not a quoted string.
            createSprintSchedule.setOnClick("VersionStats.generateSprintSchedule(" + version.getId() + ", " + callback + ")");
            actions.put("createSprintSchedule", createSprintSchedule);
        }

        // The next-sprint action is added in both cases, even alongside the initial schedule
        // action.
        ActionItem addNextSprint = new ActionItem("planner.sprint.generate.next.label", "#");
        addNextSprint.setOnClick("VersionStats.generateNextSprint(" + version.getId() + ", " + callback + ")");
        actions.put("generateNextSprint", addNextSprint);
    }

    /**
     * Adds the menu action item of the menu "Send to merge" and "Send to review".
     *
     * @param request http request
     * @param version the version to which submenu the review items should be added to
     * @param baselineId the baseline id
     * @param hasEditReviewLicense true if the user has edit review license
     * @param hasReadReviewLicense true if the user has read review license
     * @param isMergeRequest true if it is merge request action item
     * @param actions the action items list, to which the new items should be added
     */
    public static void addSendToReviewAction(HttpServletRequest request,
            TrackerItemDto version,
            Integer baselineId,
            boolean hasEditReviewLicense,
            boolean hasReadReviewLicense,
            boolean isMergeRequest,
            Map<String, ActionItem> actions) {
        String urlAction = isMergeRequest ? "createMergeRequest" : "createTrackerItemReview";
        // Example: context "/cb", project 3, version 42 gives
        // "/cb/review/create/createTrackerItemReview.spr?reviewType=releaseReview&projectIds=3&sourceIds=42".
        String url = String.format("%s/review/create/%s.spr?reviewType=releaseReview&projectIds=%d&sourceIds=%d", request.getContextPath(), urlAction, version.getProject().getId(), version.getId());
        if (baselineId != null) {
            url += "&baselineId=" + baselineId;
        }

        String key = isMergeRequest ? "sendMergeRequest" : "sendToReview";
        ActionItem sendToReview = new ActionItem("review.send.to." + (isMergeRequest ? "merge" : "review") + ".label", "#");
        // Edit license opens the review popup; read-only license shows a license warning; with
        // neither license nothing is added to the map.
        if (hasEditReviewLicense) {
            sendToReview.setOnClick("showPopupInline('" + url + "', {geometry: 'large'})");
            actions.put(key, sendToReview);
        }
        else if (hasReadReviewLicense) {
            sendToReview.setOnClick("showReviewLicenseWarning();");
            actions.put(key, sendToReview);
        }
        // The tooltip is set on the item even when it was not added, which has no visible effect
        // in that case.
        sendToReview.setToolTip("review.send.to." + (isMergeRequest ? "merge" : "review") + ".title");
    }

    /**
     * Adds the menu action item of the "Coverage Matrix"
     *
     * @param request http request
     * @param version the version to which submenu the review items should be added to
     * @param actions the action items list, to which the new items should be added
     */
    public static void addCoverageBrowserAction(HttpServletRequest request,
            TrackerItemDto version,
            Map<String, ActionItem> actions) {

        // Unlike the other builders, the coverage icons below are not prefixed with the context
        // path.
        String url = String.format("%s/trackers/coverage/releaseCoverage.spr?task_id=%d", request.getContextPath(), version.getId());

        ActionItem actionItem = new ActionItem("tracker.coverage.browser.label", url);
        actionItem.setToolTip("tracker.coverage.browser.tooltip");
        actionItem.setToolbarIcon(VersionMenuUtils.COVERAGE_ICON_TOOLBAR);
        actionItem.setIcon(VersionMenuUtils.COVERAGE_ICON);
        actionItem.setCssClass("coverageActionIcon");
        actions.put("coverageBrowser", actionItem);
    }

}
