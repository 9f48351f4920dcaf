/*
 * Builds one "create new item" action for each tracker in the request attribute
 * "referringTrackers", each linking to that tracker's create URL with the current item as source.
 * The trackers are nested by localized new-item label, then by project name, then by localized
 * tracker name. Each level is a TreeMap ordered by the request locale's collator, so entries come
 * out sorted at all three levels. A label names the project and tracker only when the type or the
 * project holds more than one entry. If the attribute is absent or empty, an empty map is
 * returned.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.text.Collator;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

/**
 * Display menu with actions to create new items in the trackers referring to a tracker item.
 */
public class TrackerItemReferringItemActionsMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto item) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		// The attribute must be set earlier in the request; a null or empty collection skips
		// straight to returning the empty map.
		Collection<TrackerDto> referringTrackers = (Collection<TrackerDto>)request.getAttribute("referringTrackers");
		if (referringTrackers != null && referringTrackers.size() > 0) {

			Locale locale = request.getLocale();
			// All three map levels compare keys with this collator. Two trackers whose localized
			// names it judges equal within one type and project share a key, and the later one
			// replaces the earlier one at the put below.
			Collator collator = Collator.getInstance(locale);

			// type -> project -> tracker -> trackerDto
			MessageSource messageSource = ControllerUtils.getMessageSource(request);
			Map<String, Map<String, Map<String, TrackerDto>>> trackerMap = new TreeMap<String, Map<String, Map<String, TrackerDto>>>(collator);
			for (TrackerDto referringTracker : referringTrackers) {
				String projectName = referringTracker.getProject().getName();

				// When no message is defined, the raw tracker name is used, and the new-item label
				// falls back to "New " plus the item name.
				String trackerName = messageSource.getMessage("tracker."+referringTracker.getName()+".label", null, referringTracker.getName(), locale);
				String newItemLabel = messageSource.getMessage("tracker.type."+referringTracker.getItemName()+".create.label", null, "New "+referringTracker.getItemName(), locale);

				Map<String, TrackerDto> typeTrackers = null;
				// When the type map is new, typeTrackers stays null, so the check below also
				// creates the project map in that case.
				Map<String, Map<String, TrackerDto>> typeTrackersPerProject = trackerMap.get(newItemLabel);
				if (typeTrackersPerProject == null) {
					trackerMap.put(newItemLabel, typeTrackersPerProject = new TreeMap<String, Map<String, TrackerDto>>(collator));
				} else {
					typeTrackers = typeTrackersPerProject.get(projectName);
				}
				if (typeTrackers == null) {
					typeTrackersPerProject.put(projectName, typeTrackers = new TreeMap<String, TrackerDto>(collator));
				}

				typeTrackers.put(trackerName, referringTracker);
			}

			// The localized type of the current item is used only in tooltips.
			String currentItemType = messageSource.getMessage("tracker.type."+item.getTypeName(), null, item.getTypeName(), locale);

			// Create actions
			for(Map.Entry<String, Map<String, Map<String, TrackerDto>> > itemType : trackerMap.entrySet()) {
				Map<String, Map<String, TrackerDto> > projects = itemType.getValue();
				for(Map.Entry<String, Map<String, TrackerDto>> project : projects.entrySet()) {
					Map<String, TrackerDto> trackers = project.getValue();
					for(Map.Entry<String, TrackerDto> tracker : trackers.entrySet()) {
						// For context path "/cb" and item 5, the URL is "/cb" + the tracker's
						// create link + "?source_task_id=5".
						String actionUrl = request.getContextPath() + tracker.getValue().getCreateContainedUrlLink() + "?source_task_id=" + item.getId();
						String actionLabel = itemType.getKey();

						// projects counts the projects under this type and trackers counts the
						// trackers in this project. One project with one tracker gives just "New
						// Bug"; two trackers there give "New Bug in P - T".
						if (projects.size() > 1 || trackers.size() > 1) {
							actionLabel = messageSource.getMessage("issue.newReferringIssue.label",
																   new Object[] {itemType.getKey(), project.getKey(), tracker.getKey()},
																   "{0} in {1} - {2}",
																   locale);
						}

						ActionItem action = new ActionItem(actionLabel, actionUrl);
						action.setToolTip(messageSource.getMessage("issue.newReferringIssue.tooltip",
																   new Object[] {itemType.getKey(), currentItemType, project.getKey(), tracker.getKey()},
																   "Create a {0} for this {1} in {2} - {3}",
																   locale));
						// Including the tracker id in the key gives each tracker its own key, even
						// when labels repeat.
						addAction(actions, "newReferringTrackerItem"+tracker.getValue().getId(), action);
					}
				}
			}

		}

		return actions;
    }

}
