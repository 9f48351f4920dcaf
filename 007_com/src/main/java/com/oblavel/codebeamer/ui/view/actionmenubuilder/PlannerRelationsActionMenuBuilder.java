/*
 * Builds the planner relations menu: an edit link opened as a popup, a "new referring item" entry
 * and a color option. The edit link and the color option appear only when the subject is editable.
 * The referring entry's children come from the inherited referring-item builder, which is run
 * after the set of trackers that reference the subject's tracker is stored on the request.
 * decorateUrl adds popup, no-reload and save-callback parameters after the parent's own decoration
 * of a URL.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Action Items of Planner Relations View.
 *
 * <p>
 * Otherwise same behaviour that Tracker Item referring panel has.
 *</p>
 *
 */
@Component
public class PlannerRelationsActionMenuBuilder extends TrackerItemReferringItemActionsMenuBuilder {

    /**
     * Field-injected, so it is set only after construction.
     */
    @Autowired
    private TrackerManager trackerManager;

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto subject) throws Exception {
        Map<String, ActionItem> result = new LinkedHashMap<>();

        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        boolean editable = fieldHandler.isEditable(subject);
        if (editable) {
            String url = request.getContextPath() + subject.getUpdateUrlLink() + "?isPopup=true";

            ActionItem edit = new ActionItem("action.edit.label", url);
            result.put("edit", edit);
        }

        // The map's lists may share trackers; collecting them into a HashSet removes duplicates
        // but gives no defined order.
        Map<String, List<TrackerDto>> references = trackerManager.findReferencingTrackers(user, subject.getTracker().getId(),
                null, true);
        Set<TrackerDto> trackers = new HashSet<>();
        for (List<TrackerDto> referring: references.values()) {
            trackers.addAll(referring);
        }

        // Stored on the request just before super.doBuild, which receives only the request, the
        // user and the subject.
        request.setAttribute("referringTrackers", trackers);
        Map<String, ActionItem> referringMenus = super.doBuild(request, user, subject);
        ActionItem newReferringItem = new ActionItem("menu.newReferringIssue.title", null);
        // The parent's actions become children in the parent's map order; the entry is added even
        // when that map is empty.
        newReferringItem.setChildren(new ArrayList<>(referringMenus.values()));
        result.put("newReferringItem", newReferringItem);

        if (editable) {
            ActionItem updateColor = new ActionItem("planner.set.color.label", null);
            updateColor.setOnClick("showColorPicker");
            result.put("updateColor", updateColor);
        }

        return result;
    }

    @Override
	protected String decorateUrl(String url) {
		url = super.decorateUrl(url);
		// Appended with "&", so these parameters follow whatever query string the parent's
		// decoration produced.
		url += "&isPopup=true&noReload=true&callback=codebeamer.planner.cardEditorSaveHandler";
		return url;
	}
}
