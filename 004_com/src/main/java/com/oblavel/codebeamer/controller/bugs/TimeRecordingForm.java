package com.oblavel.codebeamer.controller.bugs;

import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.AddUpdateTaskForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * This class is used in the <code>TimeRecordingController</code> to render the
 * form to enter one worklog.<br><br>
 *
 * The layout used in the page will be a subset of the tracker layout.
 */
public class TimeRecordingForm extends AddUpdateTaskForm {

	/**
	 * map field id to its offset in the form.
	 */
	public static final Map<Integer, Integer> fieldOffsets = new HashMap<Integer, Integer>();
	static {
		// Field id to position in the work log form. getLayoutList gives listed fields this offset
		// and then sorts by offset.
		fieldOffsets.put(8, 1);
		fieldOffsets.put(9, 2);
		fieldOffsets.put(11, 3);
		fieldOffsets.put(3, 4);
		fieldOffsets.put(2, 5);
		fieldOffsets.put(10, 6);
	}

	/**
	 * The subject task cannot be set through this form, the call is ignored.
	 */
	@Override
	public void setTask_id(String task_id) {
		//ignore
	}

	@Override
	protected String formatDate(Date date) {
		String string = null;
		if (date != null) {
			UserDto usr = getUser();
			// Uses the user's date pattern, falling back to "MMM dd yyyy" when there is no user or
			// the pattern is empty. A null time zone means the JVM default.
			FastDateFormat df = FastDateFormat.getInstance(usr != null ? StringUtils.defaultIfEmpty(usr.getDateFormatPattern(), "MMM dd yyyy") : "MMM dd yyyy", usr != null ? usr.getTimeZone() : null, locale);
			string = df.format(date);
		}

		return string;
	}

	@Override
	public List<TrackerLayoutLabelDto> getLayoutList() {
		// Copied so removals and replacements leave the superclass's list unchanged.
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(super.getLayoutList());
		boolean sort = false;

		ListIterator<TrackerLayoutLabelDto> it = fields.listIterator();
		while (it.hasNext()) {
			TrackerLayoutLabelDto field = it.next();
			switch (field.getId()) {
			// fields not offered when entering a work log
			case 0:
			case 1:
			case 4:
			case 5:
			case 6:
			case 7:
			case 17:
			case 29:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 79:
			case 80:
			case 84:
			case 88:
				it.remove();
				break;
			default:
				Integer offset = fieldOffsets.get(field.getId());
				if (offset != null) {
					// The offset goes on a new proxy label linked to the field, not on the shared
					// field object itself.
					TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
					proxy.setOffset(offset);
					it.set(new LinkedLayoutLabelDto(proxy, field));
					sort = true;
				}
				break;
			}
		}

		// Sorts only when at least one offset was applied; otherwise the inherited order is kept.
		if (sort) {
			Collections.sort(fields, new TrackerLayoutLabelDto.OffsetComparator());
		}

		return fields;
	}

	public String getCategory() {
		String[] values = getChoiceFieldValues(String.valueOf(2));
		// First selected value of the category choice field, or null when none is selected.
		return values != null && values.length > 0 ? values[0] : null;
	}

	public void setCategory(String category) {
		setChoiceFieldValues(String.valueOf(2), new String[] { category });
	}

	/**
	 * Stores the request's references into the tracker item and validates the parameters.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request){
		ActionErrors ae = new ActionErrors();

		//save references into the tracker item
		TrackerItemDto worklog = getTrackerItem();
		// References are copied into the item before validateParameters runs.
		saveReferencesToTrackerItem(request, worklog);

		validateParameters(ae);
		return ae;
	}
}
