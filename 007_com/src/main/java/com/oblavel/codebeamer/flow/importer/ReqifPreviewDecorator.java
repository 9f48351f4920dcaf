/*
 * Preview decorator for imported ReqIF items that looks up layouts by tracker name in its own map.
 * Layouts must be registered through addReqifLayout before items are rendered. getTable collects,
 * for each custom field that has table columns, the value of its first column for the current
 * item. Every field is reported visible and no extra info is given.
 */
package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReqifPreviewDecorator extends TrackerSimpleLayoutDecorator implements Serializable {

	private Map<String, TrackerLayoutDto> reqifLayout = new HashMap<String, TrackerLayoutDto>();

	public void addReqifLayout(TrackerLayoutDto layout) {
		// Keyed by tracker name, so a second layout for the same name replaces the first.
		reqifLayout.put(layout.getTracker().getName(), layout);
	}

	@Override
	public TrackerLayoutDto getLayout(TrackerItemDto item) {
		if (item != null) {
			// Returns null when no layout was registered for the item's tracker name.
			return reqifLayout.get(item.getTracker().getName());
		}
		return null;
	}

	@Override
	public TrackerLayoutDto getLayout() {
		return getLayout(getItem());
	}

	@Override
	public String getName() {
		TrackerItemDto item = getItem();
		if (item != null) {
			return item.getName();
		}
		return emptyString();
	}

	@Override
	public String getExtraInfo() {
		return null;
	}

	@Override
	public List<Object> getTable() {
		List<Object> tableFields = new LinkedList<Object>();
		// Requires a registered layout for the current item's tracker, since its fields are
		// iterated without a null check.
		TrackerLayoutDto layout = getLayout();
		for (Iterator<TrackerLayoutLabelDto> iter = layout.getFields().iterator(); iter.hasNext();) {
			TrackerLayoutLabelDto field = iter.next();

			// Get the first table column of custom fields
			if (field.getId() != null && 1000000 <= field.getId() && field.getTableColumns().size() > 0) {
				TrackerLayoutLabelDto tableColumnField = field.getTableColumns().get(0);
				// Values are appended in layout field order, one per qualifying field, and may
				// themselves be null.
				Object value = tableColumnField.getValue(getItem());
				tableFields.add(value);
			}
		}

		return tableFields;
	}

	@Override
	public boolean isVisible(TrackerLayoutLabelDto field) {
		return true;
	}

}
