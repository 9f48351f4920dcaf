/*
 * Builds one menu entry per risk tracker found for the item, each opening the risk creation page
 * with the tracker, the item as requirementId, and the referring field. Nothing is added without
 * the RM license feature, for a grouping item, or when the item has no risk-type field.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GenerateRiskActionMenuBuilder extends TrackerItemReferringItemActionsMenuBuilder {

    @Autowired
    private TrackerManager trackerManager;

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto item) throws Exception {
        Map<String, ActionItem> actions = new HashMap<>();

        // This field only gates the menu; the URL uses the field from the pair found below.
        TrackerLayoutLabelDto riskField = getFirstFieldByTpe(user, item, TrackerTypeDto.RISK);
        boolean canGenerateRisk = trackerManager.getLicenseCode().isEnabled("RM") && riskField != null;
        if (!item.isGroupingItem() && canGenerateRisk) {
            Pair<TrackerLayoutLabelDto, Collection<TrackerDto>> pair = findReferencingTrackersByType(user, item, TrackerTypeDto.RISK);
            if (pair != null && !pair.getRight().isEmpty()) {
                for (TrackerDto riskTracker : pair.getRight()) {
                    // Tracker 5, item 42 and field 9 give
                    // .../trackers/risk/create.spr?tracker_id=5&requirementId=42&fieldId=9.
                    String url = request.getContextPath() + "/trackers/risk/create.spr?tracker_id=" + riskTracker.getId() + "&requirementId=" + item.getId()
                            + "&fieldId=" + pair.getLeft().getId();
                    ActionItem riskMenu = new ActionItem(getLongTrackerLabel(request, riskTracker), url);
                    // The tracker id in the key keeps one entry per risk tracker.
                    actions.put("generateRisk" + riskTracker.getId(), riskMenu);
                }
            }
        }

        return actions;
    }
}
