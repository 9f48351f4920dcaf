/*
 * Adapts the tracker list context menu for configuration-item categories. It resolves the tracker
 * from the subject and lets the parent build the tracker menu. It then relabels the import and
 * customize entries and points customize to the category configuration page. It also adds a link
 * for viewing the category's items, and adds view-specific entries for non-release trackers
 * reached through TrackerMenuData.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.servlet.bugs.TrackerMenuData;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CategoryListContextActionMenuBuilder extends TrackerListContextActionMenuBuilder {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		String contextPath = request.getContextPath();

		TrackerDto tracker = null;
		TrackerItemDto item = null;
		// The subject comes in three forms. A tracker item gives its own tracker. TrackerMenuData
		// is looked up again through trackerManager, using the branch id when one is set and the
		// tracker's own id otherwise. Anything else is cast to TrackerDto.
		if (subject instanceof TrackerItemDto) {
			item = (TrackerItemDto)subject;
			tracker = item.getTracker();
		} else if(subject instanceof TrackerMenuData){
			TrackerMenuData trackerMenuData = (TrackerMenuData)subject;
			tracker = ((TrackerMenuData) subject).getTracker();
			tracker = (trackerMenuData.getBranchId() != null ? trackerManager.findById(user, trackerMenuData.getBranchId()) : trackerManager.findById(user, tracker.getId()));
		} else {
			tracker = (TrackerDto)subject;
		}

		Map<String, ActionItem> actions = super.doBuild(request, user, subject);
		// With no tracker, the parent's menu is returned unchanged, before any category-specific
		// changes.
		if (tracker == null) {
			return actions;
		}

		// import category
		ActionItem importItems = actions.get("import");
		// The parent menu may not contain this entry, so each relabel is guarded by a null check.
		if (importItems != null) {
			importItems.setLabel("cmdb.category.items.import.label");
			importItems.setToolTip("cmdb.category.items.import.tooltip");
		}

		// customize category
        ActionItem customizeTracker = actions.get("customizeTracker");
		if (customizeTracker != null) {
			customizeTracker.setLabel("cmdb.category.customize.label");
			customizeTracker.setToolTip("cmdb.category.customize.tooltip");
			customizeTracker.setUrl(contextPath + "/proj/cmdb/configuration.spr?tracker_id=" + tracker.getId());
		}

		// view config items
		actions.put("viewConfigItems", new ActionItem("cmdb.category.items.view.label", contextPath + tracker.getUrlLink()));


		// View menus need the view and baseline carried by TrackerMenuData, so plain trackers,
		// tracker items and release trackers get none.
		if (!tracker.isA(TrackerTypeDto.RELEASE) && subject instanceof TrackerMenuData) {
			TrackerViewDto view = ((TrackerMenuData) subject).getView();
			Baseline baseline = ((TrackerMenuData) subject).getBaseline();
			addViewContextMenus(actions, request, user, tracker, view, baseline);
		}

		return actions;
	}

}
