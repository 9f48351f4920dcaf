/*
 * Builds the general menu of a project's trackers. For each tracker of the project named by the
 * "projectId" request parameter, it adds a create-item link. The link is added only when the
 * user's cached permissions on that tracker include issue_add and the tracker is not of the
 * pull-request type. Map keys and message keys are derived from each tracker's item name.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Displays the general actions of a tracker.
 */
public class TrackerGeneralActionMenuBuilder extends AbstractActionMenuBuilder {

    @Autowired
    private TrackerDao trackerDao;

    @Override
    protected Map doBuild(HttpServletRequest request, UserDto user, Object e) throws Exception {
        String contextPath = request.getContextPath();
        // A HashMap is used, so the order of the create links is not fixed.
        Map<String, ActionItem> actions = new HashMap<String, ActionItem>();
        // projectId is required; a missing or non-numeric value makes Integer.valueOf throw.
        Integer projectId = Integer.valueOf(request.getParameter("projectId"));
        // Permissions are read through the per-user entity cache, keyed by tracker type and
        // tracker id.
        EntityCache cache = EntityCache.getInstance(user);

        List<TrackerDto> trackers = trackerDao.findByProjectId(projectId);
        if (trackers != null) {
            for (TrackerDto tracker : trackers) {
                Set<String> trackerPermissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
                boolean canSubmit = trackerPermissions.contains("issue_add") && !TrackerTypeDto.DefaultTypes.PULL.isInstance(tracker.getType());
                if (canSubmit) {
                    // For the item name "Bug" the label key is "tracker.type.Bug.create.label" and
                    // the map key is "newBug". Trackers that share an item name replace each
                    // other's entry.
                    ActionItem action = new ActionItem("tracker.type." + tracker.getItemName() + ".create.label", contextPath
                            + tracker.getCreateContainedUrlLink());
                    action.setToolTip("tracker.type." + tracker.getItemName() + ".create.tooltip");
                    actions.put("new" + tracker.getItemName(), action);
                }
            }
        }

        return actions;
    }

}
