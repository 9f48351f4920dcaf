/*
 * Renders rows of deleted tracker items: a selection checkbox for items the current user may act
 * on, and the item name with a fallback.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import org.apache.commons.text.StringEscapeUtils;

public class TrashLayoutDecorator extends TrackerSimpleLayoutDecorator {
	public String getCheckbox() {
		TrackerItemDto item = getItem();
		// Because && binds tighter than ||, the box appears when the user has issue_delete on the
		// tracker and is the item's modifier, or holds cmdb_admin on the project for category
		// trackers (tracker_admin for others).
		if (item != null && item.getTracker() != null &&
			(resolver.getEntityCache().hasPermission(item.getTracker(), TrackerPermission.issue_delete) &&
			 IdentifiableDto.equals(item.getModifier(), user) || 
			resolver.getEntityCache().hasPermission(item.getProject(), item.getTracker().isCategory() ? ProjectPermission.cmdb_admin : ProjectPermission.tracker_admin))) {
			return "<input type=\"checkbox\" name=\"trackerItemTrashId\" value=\"" + item.getId() + "\" />";
		}
		
		return "";
	}
	
	@Override
	public String getName() {
		TrackerLayoutLabelDto field = getField(NAME_LABEL_ID);
		if (isVisible(field)) {
			TrackerItemRevisionDto item = getItemRevision();
			String name = (String) field.getValue(item.getDto());
			// Items without a name value fall back to the ReqIF summary; either is HTML-escaped,
			// and a hidden name field gives null.
			if (name == null) {
				name = item.getDto().getReqIfSummary();
			}
			
			name = StringEscapeUtils.escapeHtml4(name);
			return name;
		}
		
		return null;
	}
}
