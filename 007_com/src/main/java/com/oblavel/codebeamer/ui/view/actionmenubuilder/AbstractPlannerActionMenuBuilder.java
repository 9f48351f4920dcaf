/*
 * Base for planner menu builders whose subject is a tracker item used as a version or release. It
 * holds the support services given to its constructor. It gives subclasses helpers to list sibling
 * or child versions and open releases, both sorted through VersionsViewModel. It also adds a
 * disabled placeholder to an empty menu and reorders a full action map into a fixed key list with
 * separators.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.support.AgileSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractPlannerActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

    protected static final String EMPTY_ACTION = "emptyAction";
    protected static final String SEPARATOR = "---";

    /**
     * Caps the list returned by findOpenReleasesInReleaseTracker at ten entries.
     */
    private static final int MAX_SEND_TO_VERSIONS = 10;
    protected final VersionControllerSupport versionControllerSupport;
    private final AgileSupport agileSupport;
    protected final PlannerSupport plannerSupport;
    protected final TrackerManager trackerManager;

    public AbstractPlannerActionMenuBuilder(final VersionControllerSupport versionControllerSupport,
            final AgileSupport agileSupport,
            final PlannerSupport plannerSupport,
            final TrackerManager trackerManager) {
        this.versionControllerSupport = versionControllerSupport;
        this.agileSupport = agileSupport;
        this.plannerSupport = plannerSupport;
        this.trackerManager = trackerManager;
    }

    @Override
    protected abstract Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user,
            TrackerItemDto subject) throws Exception;

    protected boolean canUpdateIssueOrder(UserDto user, TrackerItemDto release) {
       return versionControllerSupport.canUpdateIssueOrder(user, release);
   }

    protected boolean hasAgileLicense() {
        return agileSupport.hasAgileLicense();
    }

    /**
     * With a parent, the list comes from the parent's planner versions; without one, it comes from
     * the version's own only if it has children. The version itself is then removed. A null
     * version, or one with neither parent nor children, yields an empty list.
     */
    protected List<TrackerItemDto> findSiblingOrChildVersions(final HttpServletRequest req, UserDto user, TrackerItemDto version) {
        List<TrackerItemDto> versions = new ArrayList<>();
        if (version != null) {
           if (version.getParentItem() != null) {
               versions = plannerSupport.findPlannerVersionAndDescendants(user, version.getParentItem(), false);
           } else if (!CollectionUtils.isEmpty(version.getChildren())) {
               versions = plannerSupport.findPlannerVersionAndDescendants(user, version, false);
           }
           versions.remove(version);
        }
        VersionsViewModel versionsViewModel = new VersionsViewModel(req, user);
        versionsViewModel.sortVersions(versions);

        return versions;
    }

    protected List<TrackerItemDto> findOpenReleasesInReleaseTracker(final HttpServletRequest req, UserDto user, Integer relaseTrackerId) {
        TrackerDto relaseTracker = trackerManager.findById(user, relaseTrackerId);
        List<TrackerItemDto> results = new ArrayList<>();
        if (relaseTracker != null) {
            results = plannerSupport.findOpenReleasesForReleaseTracker(user, relaseTracker.getId());
        }
        VersionsViewModel versionsViewModel = new VersionsViewModel(req, user);
        versionsViewModel.sortVersions(results);

        // Sorting happens before the cut, so the first ten in sorted order are kept; subList
        // returns a view backed by results. An unknown tracker id gives an empty list.
        return results.subList(0, Math.min(results.size(), MAX_SEND_TO_VERSIONS));
    }

    protected void addEmptyAction(Map<String, ActionItem> result) {
        // Only an existing, empty map gets the disabled "menu.empty" entry, so an empty menu still
        // shows one inactive line.
        if (result != null && result.isEmpty()) {
            ActionItem emptyAction = new ActionItem("menu.empty", "#");
            emptyAction.setDisabled(true);
            result.put(EMPTY_ACTION, emptyAction);
        }
    }

    /**
     * Output order follows menuList, not actions. Keys missing from actions are skipped, and each
     * "---" not present as an action becomes a fresh separator key: menuList [a, ---, b, ---] with
     * actions {a, b} gives a, "---", b, "----".
     */
    protected Map<String, ActionItem> filterActions(Map<String, ActionItem> actions, List<String> menuList) {
        Map<String, ActionItem> result = new LinkedHashMap<>();
        for (String key : menuList) {
            if (actions.containsKey(key)) {
                result.put(key, actions.get(key));
            } else if (key.equals(SEPARATOR)) {
                addSeparator(result);
            }
        }

        return result;
    }
}
