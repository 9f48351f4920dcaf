/*
 * A Struts form for editing many tracker items at once, built on the single-item form it extends.
 * For each field, the setter compares the submitted value with the "don't modify" label or marker.
 * Only a changed value is passed to the parent form, and its field id is then recorded in
 * fieldsToUpdate. The getters return the label or marker for untouched fields, so the page shows
 * them as untouched again. getLayout builds one shared layout from the items named in
 * task_id_list, loading them on first use. reset clears these caches for each request.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class MassUpdateTaskForm extends AddUpdateTaskForm {

    public static final String FORM_NAME = "massUpdateTaskForm";

    /**
     * DONT_MODIFIY is the fallback text for the label, DONT_MODIFIY_KEY is its message key, and
     * DONT_MODIFIY_VALUE is the option value that select inputs submit for "leave as is".
     */
    public static final String DONT_MODIFIY = "<don't modify>";
    public static final String DONT_MODIFIY_KEY = "issue.massEdit.dontModify.value";
    public static final String DONT_MODIFIY_VALUE = "___DONT_MODIFIY_VALUE__";

    /**
     * Ids of the selected items; both accessors copy the array, so callers cannot change the
     * form's copy.
     */
    private String[] task_id_list = null;
    /**
     * Loaded by getSelectedTasks on first call and kept until reset.
     */
    private List<TrackerItemDto> selectedTasks;
    private TrackerLayoutDto mergedLayout;
    /**
     * Stays null until a field is first flagged; the TreeSet keeps the field ids in ascending
     * order.
     */
    private Set<Integer> fieldsToUpdate;
    private String clearDependency = DONT_MODIFIY;

    /**
     * Switches on the inherited extra choice entry and labels it with the "don't modify" text and
     * marker value.
     */
    public MassUpdateTaskForm() {
        insertAnyField = true;
        anyLabel = DONT_MODIFIY;
        anyValue = DONT_MODIFIY_VALUE;
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Cached items and layout are dropped so that a new request does not reuse the previous
        // selection.
        selectedTasks = null;
        mergedLayout = null;
        fieldsToUpdate = null;
        super.reset(mapping, request);

        // The localized label replaces the constant, and every getter and setter comparison below
        // uses it.
        anyLabel = getText(DONT_MODIFIY_KEY, DONT_MODIFIY);
        clearDependency = anyLabel;

        BrowseTrackerAction.SelectedTasksParams selectionParams = new BrowseTrackerAction.SelectedTasksParams(request);
        // The id list is replaced only when the request carries a selection; otherwise the earlier
        // list is kept.
        if (selectionParams.selected_task_ids != null) {
            task_id_list = selectionParams.selected_task_ids;
        }
        // Cleared again so that the next getSelectedTasks call loads the items for the id list
        // just set.
        selectedTasks = null;
    }

    public String[] getTask_id_list() {
        return task_id_list == null ? null : task_id_list.clone();
    }

    public void setTask_id_list(String[] task_list) {
        this.task_id_list = task_list == null ? null : task_list.clone();
    }

    public List<TrackerItemDto> getSelectedTasks() {
        // With a null or empty id list nothing is loaded and the method returns null.
        if (selectedTasks == null && task_id_list != null && task_id_list.length > 0) {
            selectedTasks = trackerItemManager.getTrackerItemDao().findById(user, Arrays.asList(task_id_list));
        }
        return selectedTasks;
    }

    @Override
    public TrackerLayoutDto getLayout() {
        if (mergedLayout == null) {
            List<TrackerItemDto> items = getSelectedTasks();
            if (items != null && items.size() > 0) {
                TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
                List<TrackerLayoutLabelDto> fields = null;
                // The first item decides the candidate fields and their order, and each later item
                // can only narrow or tighten that list.
                for (TrackerItemDto item : items) {
                    TrackerLayoutDto itemLayout = resolver.getItemLayout(item);
                    if (tracker == null) {
                        tracker = item.getTracker();
                    }
                    // From the first item's layout, the fields in the listed set and pseudo fields
                    // are dropped, and only fields passing the access check are kept.
                    if (fields == null) {
                        fields = new ArrayList<TrackerLayoutLabelDto>();
                        for (TrackerLayoutLabelDto field : itemLayout.getFields()) {
                            switch (field.getId()) {
                            case 76:
                            case 77:
                            case 78:
                            case 79:
                            case 80:
                            case 81:
                            case 82:
                            case 84:
                            case 85:
                            case 86:
                            case 88:
                                // skip these fields
                                break;
                            default:
                                if (!TrackerLayoutLabelDto.pseudoFields.contains(field.getId())) {
                                    if (resolver.hasAccess(item, itemLayout, field, 3)) {
                                        fields.add(field);
                                    }
                                }
                            }
                        }
                    } else {
                        // For each later item, a field that fails the access check is removed, so
                        // the result holds only fields usable on every item.
                        ListIterator<TrackerLayoutLabelDto> it = fields.listIterator();
                        while (it.hasNext()) {
                            TrackerLayoutLabelDto field = it.next();
                            TrackerLayoutLabelDto check = itemLayout.getField(field.getId());
                            if (resolver.hasAccess(item, itemLayout, check, 3)) {
                                // A field required by any item becomes required in the merge: it
                                // is wrapped in a LinkedLayoutLabelDto over an overlay that only
                                // sets required.
                                if (Boolean.TRUE.equals(check.getRequired()) && !Boolean.TRUE.equals(field.getRequired())) {
                                    TrackerLayoutLabelDto overlay = new TrackerLayoutLabelDto();
                                    overlay.setRequired(Boolean.TRUE);
                                    it.set(new LinkedLayoutLabelDto(overlay, field));
                                }
                            } else {
                                it.remove();
                            }
                        }
                    }
                }
                // The tracker comes from the first item when the form had none.
                mergedLayout = new TrackerLayoutDto(tracker, fields);
            }
        }
        // With no selected items, mergedLayout stays null and the parent's layout is used.
        return mergedLayout != null ? mergedLayout : super.getLayout();
    }

    /**
     * Each of the id, name and status columns missing from the layout is inserted at index 0.
     * Status goes in first, then name, then id, so a layout of [A, B] becomes [id, name, status,
     * A, B].
     */
    public List<TrackerLayoutLabelDto> getListLayout() {
        TrackerLayoutDto _layout = getLayout();
        TrackerLayoutDto _base = trackerManager.getBasicLayout(getTracker().getId());
        List<TrackerLayoutLabelDto> columns = new ArrayList<TrackerLayoutLabelDto>(_layout.getFields());
        if (_layout.getField(TrackerLayoutLabelDto.STATUS_LABEL_ID) == null) {
            columns.add(0, _base.getField(TrackerLayoutLabelDto.STATUS_LABEL_ID));
        }
        if (_layout.getField(TrackerLayoutLabelDto.NAME_LABEL_ID) == null) {
            columns.add(0, _base.getField(TrackerLayoutLabelDto.NAME_LABEL_ID));
        }
        if (_layout.getField(TrackerLayoutLabelDto.ID_LABEL_ID) == null) {
            columns.add(0, _base.getField(TrackerLayoutLabelDto.ID_LABEL_ID));
        }
        return columns;
    }

    @Override
    protected int getFieldVisibility() {
        return 3;
    }

    protected Set<Integer> getFieldsToUpdate() {
        // Returns the shared immutable empty set when nothing is flagged; callers must not add to
        // it.
        return fieldsToUpdate != null ? fieldsToUpdate : (Set<Integer>) Collections.EMPTY_SET;
    }

    public boolean isToUpdate(Integer fieldId) {
        return fieldsToUpdate != null && fieldsToUpdate.contains(fieldId);
    }

    /**
     * A null id is ignored, and clearing a field that was never flagged does nothing.
     */
    public void setToUpdate(Integer fieldId, boolean flag) {
        if (fieldId != null) {
            if (flag) {
                if (fieldsToUpdate == null) {
                    fieldsToUpdate = new TreeSet<Integer>();
                }
                fieldsToUpdate.add(fieldId);
            } else if (fieldsToUpdate != null) {
                fieldsToUpdate.remove(fieldId);
            }
        }
    }

    /**
     * Two options: the marker value for "leave as is", and "true" for clearing references.
     */
    public List<LabelValueBean> getClearDependencyOptions() {
        List<LabelValueBean> opt = new ArrayList<LabelValueBean>(2);
        opt.add(new LabelValueBean(anyLabel, DONT_MODIFIY_VALUE));
        opt.add(new LabelValueBean(getText("issue.massEdit.clearReferences.label", "Clear"), Boolean.TRUE.toString()));
        return opt;
    }

    public void setClearDependency(String d) {
        this.clearDependency = d;
    }

    public String getClearDependency() {
        return clearDependency;
    }

    @Override
    public String getReferenceFieldIds(Integer fieldId) {
        // An untouched reference field is shown with the marker, so its select keeps that choice.
        return isToUpdate(fieldId) ? super.getReferenceFieldIds(fieldId) : DONT_MODIFIY_VALUE;
    }

    @Override
    public void setReferenceFieldIds(Integer fieldId, String ids) {
        // Only a real id list reaches the parent; the marker just unflags the field.
        boolean modify = !DONT_MODIFIY_VALUE.equals(ids);
        if (modify) {
            super.setReferenceFieldIds(fieldId, ids);
        }
        setToUpdate(fieldId, modify);
    }

    @Override
    public void setSummary(String s) {
        // The summary is tracked under field id 3. A value equal to the label means untouched, and
        // anything else, including an empty string, counts as a change. The date and duration
        // setters below follow the same pattern with ids 8, 9, 10 and 11.
        boolean modify = !anyLabel.equals(s);
        if (modify) {
            super.setSummary(s);
        }
        setToUpdate(3, modify);
    }

    @Override
    public String getSummary() {
        return isToUpdate(3) ? super.getSummary() : anyLabel;
    }

    @Override
    public void setStartDate(String s) {
        boolean modify = !anyLabel.equals(s);
        if (modify) {
            super.setStartDate(s);
        }
        setToUpdate(8, modify);
    }

    @Override
    public String getStartDate() {
        return isToUpdate(8) ? super.getStartDate() : anyLabel;
    }

    @Override
    public void setCloseDate(String s) {
        boolean modify = !anyLabel.equals(s);
        if (modify) {
            super.setCloseDate(s);
        }
        setToUpdate(9, modify);
    }

    @Override
    public String getCloseDate() {
        return isToUpdate(9) ? super.getCloseDate() : anyLabel;
    }

    @Override
    public void setEstimatedMillis(String duration) throws ParseException {
        boolean modify = !anyLabel.equals(duration);
        if (modify) {
            super.setEstimatedMillis(duration);
        }
        setToUpdate(10, modify);
    }

    @Override
    public String getEstimatedMillis() {
        return isToUpdate(10) ? super.getEstimatedMillis() : anyLabel;
    }

    @Override
    public void setSpentMillis(String duration) throws ParseException {
        boolean modify = !anyLabel.equals(duration);
        if (modify) {
            super.setSpentMillis(duration);
        }
        setToUpdate(11, modify);
    }

    @Override
    public String getSpentMillis() {
        return isToUpdate(11) ? super.getSpentMillis() : anyLabel;
    }

    @Override
    public void setCustomFieldValue(String key, Object object) throws ParseException {
        // Either the label or the marker counts as untouched. A non-numeric key makes
        // Integer.valueOf throw NumberFormatException.
        boolean modify = !anyLabel.equals(object) && !DONT_MODIFIY_VALUE.equals(object);
        if (modify) {
            super.setCustomFieldValue(key, object);
        }
        setToUpdate(Integer.valueOf(key), modify);
    }

    @Override
    public Object getCustomFieldValue(String key) {
        return isToUpdate(Integer.valueOf(key)) ? super.getCustomFieldValue(key) : anyLabel;
    }

    @Override
    public void setChoiceFieldValues(String fieldId, String values[]) {
        // A null or empty array counts as a change, so the field is cleared on every item.
        // Otherwise only the first element is checked against the marker.
        boolean modify = (values == null || values.length == 0) || !DONT_MODIFIY_VALUE.equals(values[0]);
        if (modify) {
            super.setChoiceFieldValues(fieldId, values);
        }
        setToUpdate(Integer.valueOf(fieldId), modify);
    }

    @Override
    public String[] getChoiceFieldValues(String fieldId) {
        return isToUpdate(Integer.valueOf(fieldId)) ? super.getChoiceFieldValues(fieldId) : new String[] { DONT_MODIFIY_VALUE };
    }

    @Override
    protected void saveReferencesToTrackerItem(HttpServletRequest request, TrackerItemDto targetItem) {
        Integer trackerId = getTracker().getId();
        // Each reference-like field reads its current value from referenceHandlerSupport. If
        // resolving or setting that value throws, the field is left out of the update instead of
        // failing the save.
        for (TrackerLayoutLabelDto field : getLayoutList()) {
            if (field.isDynamicChoice()
                    || field.isMemberChoice()
                    || field.isLanguageField()
                    || field.isCountryField()
                    || (field.isReferenceFieldConfigurationAllowed() && Boolean.TRUE
                            .equals(field.getMultipleSelection()))) {
                String ids = referenceHandlerSupport.getCurrentValue(trackerId, field.getId());
                boolean modify = !DONT_MODIFIY_VALUE.equals(ids);
                if (modify) {
                    try {
                        Object value = ids;
                        if (field.isChoiceField()) {
                            value = ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, trackerId, field.getId(), ids);
                        }
                        field.setValue(targetItem, value);
                    } catch (Throwable ex) {
                        modify = false;
                    }
                }
                setToUpdate(field.getId(), modify);
            }
            // Table fields are always unflagged, so a mass update never writes them.
            if (field.isTable()) {
                setToUpdate(field.getId(), false);
            }
        }
    }

    @Override
    protected void validateField(ActionErrors errors, TrackerLayoutLabelDto field, Object value) {
        // Null values and untouched fields equal to the label skip validation, and table fields
        // are never validated here.
        if (value != null && !anyLabel.equals(value)) {
            if (field.isTable()) {
                return;
            }
            super.validateField(errors, field, value);
        }
    }

}
