/*
 * Command object for the time recording popup, built on the task edit form. It hides a fixed set
 * of layout fields, moves six fields to fixed positions, formats dates with the user's pattern,
 * exposes choice field 2 as the category and limits validation to saving references and checking
 * parameters. Binding never changes task_id.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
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

public class TimeRecordingForm extends AddUpdateTaskForm {
    /**
     * Maps a field id to its display offset; each listed field is wrapped with that offset and the
     * list is sorted by offset.
     */
    public static final Map<Integer, Integer> fieldOffsets = new HashMap<Integer, Integer>();
    static {
        fieldOffsets.put(8, 1);
        fieldOffsets.put(9, 2);
        fieldOffsets.put(11, 3);
        fieldOffsets.put(3, 4);
        fieldOffsets.put(2, 5);
        fieldOffsets.put(10, 6);
    }

    @Override
    public void setTask_id(String id) {
        // do nothing
    }

    @Override
    public List<TrackerLayoutLabelDto> getLayoutList() {
        // Works on a copy, so the superclass's list is left as it is.
        List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(super.getLayoutList());
        boolean sort = false;
        for (ListIterator<TrackerLayoutLabelDto> it = fields.listIterator(); it.hasNext();) {
            TrackerLayoutLabelDto field = it.next();
            // The ids listed below are dropped from the time recording layout.
            switch (field.getId()) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 17:
                case 18:
                case 29:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 79:
                case 80:
                case 84:
                case 88:
                    it.remove();
                    break;
                default: {
                    Integer offset = fieldOffsets.get(field.getId());
                    if (offset != null) {
                        // The proxy carries only the offset, and the linked label pairs it with
                        // the original field.
                        TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
                        proxy.setOffset(offset);
                        it.set(new LinkedLayoutLabelDto(proxy, field));
                        sort = true;
                    }
                    break;
                }
            }
        }
        // Sorting happens only when at least one field was wrapped; otherwise the inherited order
        // is kept.
        if (sort) {
            Collections.sort(fields, new TrackerLayoutLabelDto.OffsetComparator());
        }
        return fields;
    }

    @Override
    protected String formatDate(Date date) {
        String string = null;
        if (date != null) {
            UserDto usr = this.getUser();
            // Uses the user's date pattern, or "MMM dd yyyy" when there is no user or the pattern
            // is empty; without a user the time zone passed is null.
            FastDateFormat df = FastDateFormat.getInstance(usr != null ? StringUtils.defaultIfEmpty(usr.getDateFormatPattern(), "MMM dd yyyy") : "MMM dd yyyy", usr != null ? usr.getTimeZone() : null, locale);
            string = df.format(date);
        }
        return string;
    }

    public String getCategory() {
        // The first value of choice field 2, or null when it has none.
        String[] values = getChoiceFieldValues(String.valueOf(2));
        return values != null && values.length > 0 ? values[0] : null;
    }

    public void setCategory(String category) {
        // Replaces any existing values with this single one.
        setChoiceFieldValues(String.valueOf(2), new String[] {category});
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        // References from the request are copied into the work log item before its parameters are
        // validated.
        saveReferencesToTrackerItem(request, getTrackerItem());
        validateParameters(errors);
        return errors;
    }


}
