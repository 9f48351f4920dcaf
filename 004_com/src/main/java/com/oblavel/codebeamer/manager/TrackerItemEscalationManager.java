/*
 * Keeps a tracker's escalation rules grouped by view name. updateGroup loads the rules as a map
 * from view name to rule list and replaces or removes the list for one view. Only if that changed
 * the map does it flatten every group into one list and save it through the tracker manager.
 * deleteGroup resolves the view by id and calls updateGroup with no rules, and all three
 * collaborators must be set through the setters first.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Consistently handle a set of {@link TrackerItemEscalationRuleDto} objects as a group.
 */
public class TrackerItemEscalationManager {

    private static final Logger logger = Logger.getLogger(TrackerItemEscalationManager.class);

    private TrackerItemEscalationDao trackerItemEscalationDao;

    private TrackerViewDao trackerViewDao;

    private TrackerManager trackerManager;

    public void deleteGroup(UserDto user, Integer trackerId, Integer viewId) throws AccessRightsException {

        // An unknown view id is logged as a warning and no rules are changed.
        TrackerViewDto view = trackerViewDao.findById(viewId);
        if (view == null) {
            logger.warn(String.format("Can not delete rules for view #%s, because the view is not found", viewId));
            return;
        }
        this.updateGroup(user, trackerId, view, null);
    }

    public void updateGroup(UserDto user, Integer trackerId, TrackerViewDto view, List<TrackerItemEscalationRuleDto> escalationLevels) throws AccessRightsException {

        Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(trackerId);

        // The DAO's map is copied so the put and remove below do not alter the map it returned.
        escalationRules = new HashMap<String, List<TrackerItemEscalationRuleDto>>(escalationRules);

        boolean save;

        // A null or empty list deletes the view's group; saving happens only if a group was
        // actually removed, so deleting an absent group writes nothing.
        if (escalationLevels == null || escalationLevels.isEmpty()) {

            save = escalationRules.remove(view.getName()) != null;
        } else {
            // Groups are keyed by view name, so two views with the same name share one group.
            escalationRules.put(view.getName(), escalationLevels);
            save = true;
        }

        if (save) {

            saveTrackerEscalationRules(user, trackerId, escalationRules);
        }
    }

    private void saveTrackerEscalationRules(UserDto user, Integer trackerId, Map<String, List<TrackerItemEscalationRuleDto>> escalationRules)
            throws AccessRightsException {

        // Null lists are skipped, and rule order follows the HashMap's iteration order, not any
        // view order.
        List<TrackerItemEscalationRuleDto> flat = new ArrayList<TrackerItemEscalationRuleDto>();

        for (List<TrackerItemEscalationRuleDto> list : escalationRules.values()) {
            if (list != null) {
                flat.addAll(list);
            }
        }

        // The flat list becomes the tracker's whole rule set and is passed with a TrackerDto
        // carrying only the tracker id.
        trackerManager.setTrackerEscalationRules(user, new TrackerDto(trackerId, null), flat);
    }

    public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
        this.trackerItemEscalationDao = trackerItemEscalationDao;
    }

    public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
        this.trackerViewDao = trackerViewDao;
    }

    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }
}
