/*
 * Extends the planner release menu for the versions view. It first takes the parent builder's
 * actions, then builds the full per-version menu with VersionsViewActionMenuBuilder and keeps only
 * the keys in DEFAULT_MENU_LIST. The parent's actions are then appended after a separator. Before
 * they are appended, they get attributes tying them to the versions table and to VersionStats
 * success and failure callbacks.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.support.AgileSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VersionsViewExtendedActionMenuBuilder extends PlannerReleaseActionMenuBuilder {


    /**
     * These are the keys kept from the delegated menu. Keys the delegate puts but that are not
     * listed here, such as planner, cardboard, versionStats and referenceSettings, are left out of
     * the result.
     */
    private static final List<String> DEFAULT_MENU_LIST = Arrays.asList(
            "details",
            "---",
            "releaseNotes",
            "sendToReview",
            "sendMergeRequest",
            "newSprint",
            "createSprintSchedule",
            "generateNextSprint",
            "coverageBrowser",
            "traceability",
            "bubbleChart",
            "---",
            "slackChannel"
    );


    private final VersionsViewActionMenuBuilder versionsViewActionMenuBuilder;

    @Autowired
    public VersionsViewExtendedActionMenuBuilder(VersionControllerSupport versionControllerSupport, AgileSupport agileSupport, PlannerSupport plannerSupport, TrackerManager trackerManager, LocalizedTextRetriever localizedTextRetriever, VersionsViewActionMenuBuilder versionsViewActionMenuBuilder) {
        super(versionControllerSupport, agileSupport, plannerSupport, trackerManager, localizedTextRetriever);
        this.versionsViewActionMenuBuilder = versionsViewActionMenuBuilder;
    }

    @Override
    protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto subject) throws  Exception {
        Map<String, ActionItem> sendActions = super.doBuild(request, user, subject);

        // Calls the delegate's protected doBuild directly, which the shared package allows. This
        // yields the complete unfiltered version menu.
        Map<String, ActionItem> result = versionsViewActionMenuBuilder.doBuild(request, user, subject);

        // add only the defined menu
        result = filterActions(result, DEFAULT_MENU_LIST);

        // When the parent result holds an emptyAction key, none of its actions are appended and
        // only the filtered menu is returned.
        if (sendActions != null && !sendActions.containsKey("emptyAction")) {
            addSeparatorIfNeeded(result);
            updateSendActions(sendActions);
            result.putAll(sendActions);
        }

        return result;
    }

    /**
     * The attributes are set on the ActionItem objects themselves, so the items are changed in
     * place before putAll copies them into the result.
     */
    private void updateSendActions(Map<String, ActionItem> actions) {
        for (ActionItem action : actions.values()) {
            action.addAttribute("container", "#versionsTable");
            action.addAttribute("successCallback", "VersionStats.afterMassReleaseUpdate");
            action.addAttribute("failureCallback", "VersionStats.afterMassReleaseFailure");
        }
    }
}
