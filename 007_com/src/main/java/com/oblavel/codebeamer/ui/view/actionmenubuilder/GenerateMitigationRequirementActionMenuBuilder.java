/*
 * Builds one menu entry per requirement tracker found for the item, each linking to the mitigation
 * requirement creation page. Nothing is added without the RM license feature, for a grouping item,
 * or when getFirstFieldByTpe finds no requirement-type field.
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
public class GenerateMitigationRequirementActionMenuBuilder extends TrackerItemReferringItemActionsMenuBuilder {

    @Autowired
    private TrackerManager trackerManager;
    
    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto item) throws Exception {
        Map<String, ActionItem> actions = new HashMap<>();

        // This field only gates the menu; the URL uses the field returned in the pair below.
        TrackerLayoutLabelDto mitigationReqField = getFirstFieldByTpe(user, item, TrackerTypeDto.REQUIREMENT);
        boolean canGenerateRequirement = trackerManager.getLicenseCode().isEnabled("RM") && mitigationReqField != null;
        if (!item.isGroupingItem() && canGenerateRequirement) {
            Pair<TrackerLayoutLabelDto, Collection<TrackerDto>> pair = findReferencingTrackersByType(user, item, TrackerTypeDto.REQUIREMENT);
            // Left is the referring field and right holds the trackers; a null pair or no trackers
            // gives an empty map.
            if (pair != null && !pair.getRight().isEmpty()) {
                for (TrackerDto requirementTracker : pair.getRight()) {
                    // Tracker 5, item 42 and field 9 give
                    // .../mitigationRequirement/create.spr?tracker_id=5&riskId=42&fieldId=9 after
                    // the context path.
                    String url = request.getContextPath() + "/trackers/mitigationRequirement/create.spr?tracker_id=" + requirementTracker.getId() + "&riskId=" + item.getId()
                            + "&fieldId=" + pair.getLeft().getId();
                    ActionItem riskMenu = new ActionItem(getLongTrackerLabel(request, requirementTracker), url);
                    // The tracker id in the key keeps one entry per tracker.
                    actions.put("generateMitigationRequirement" + requirementTracker.getId(), riskMenu);
                }
            }
        }

        return actions;
    }

}
