/*
 * Holds the state of the mass-edit page on top of the single-item task form. Each field setter
 * compares the submitted value with the don't-modify label or sentinel. It stores the value and
 * adds the field id to fieldsToUpdate, or removes the id and leaves the value alone. Getters echo
 * the label or sentinel back for unflagged fields. getLayout merges the selected items' layouts
 * into the fields every one of them lets the user edit. reset clears the per-request caches, and
 * the action then reads getSelectedTasks, getLayout, getFieldsToUpdate and the template item.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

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
	public final static String FORM_NAME = "massUpdateTaskForm";
	/**
	 * The default label, the message key for its localized text, and the sentinel value submitted
	 * by selects when the user keeps the current value.
	 */
	public static final String DONT_MODIFIY = "<don't modify>";
	public static final String DONT_MODIFIY_KEY = "issue.massEdit.dontModify.value";
	public static final String DONT_MODIFIY_VALUE = "___DONT_MODIFIY_VALUE__";

	private String[] task_id_list = null;
	/**
	 * selectedTasks and mergedLayout are lazy caches cleared in reset; a null fieldsToUpdate means
	 * no field is flagged.
	 */
	private List<TrackerItemDto> selectedTasks;
	private TrackerLayoutDto mergedLayout;
	private Set<Integer> fieldsToUpdate;
	private String clearDependency = DONT_MODIFIY;

	/**
	 * Sets the superclass's anyLabel and anyValue to the don't-modify pair; anyLabel is what the
	 * setters below compare against.
	 */
	public MassUpdateTaskForm() {
		super.insertAnyField = true;
		super.anyLabel = DONT_MODIFIY;
		super.anyValue = DONT_MODIFIY_VALUE;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		this.selectedTasks = null;
		this.mergedLayout = null;
		this.fieldsToUpdate = null;

		super.reset(mapping, request);
		// The localized label also becomes the default clearDependency choice.
		super.anyLabel = getText(DONT_MODIFIY_KEY, DONT_MODIFIY);
		this.clearDependency = anyLabel;

		final BrowseTrackerAction.SelectedTasksParams selectionParams = new BrowseTrackerAction.SelectedTasksParams(request);
		// Ids from the browse selection replace the list only when present; otherwise the list
		// bound from the submitted form stays.
		if (selectionParams.selected_task_ids != null) {
			this.task_id_list = selectionParams.selected_task_ids;
		}

		// Ensures the next getSelectedTasks call loads items for the id list just read.
		this.selectedTasks = null;
	}

	public String[] getTask_id_list() {
		return (this.task_id_list == null) ? null : (String[]) this.task_id_list.clone();
	}

	public void setTask_id_list(String[] task_list) {
		this.task_id_list = (task_list == null) ? null : (String[]) task_list.clone();
	}

	public List<TrackerItemDto> getSelectedTasks() {
		if (this.selectedTasks == null) {
			if (this.task_id_list != null && this.task_id_list.length > 0) {
				// Loads items through the user; the result stays null when there are no ids, so
				// callers must handle null.
				this.selectedTasks = this.trackerItemManager.getTrackerItemDao().findById(this.user, Arrays.asList(this.task_id_list));
			}
		}
		return this.selectedTasks;
	}

	/**
	 * Merge the layout of the selected tracker items, only show fields that are
	 * accessible to all of them.
	 */
	@Override
	public TrackerLayoutDto getLayout() {
		// The first item seeds the field list with fields that are not pseudo fields and that it
		// grants at level 3. Each later item removes fields it does not grant, and marks a field
		// required if any item requires it. Example: X optional on item A and required on B
		// becomes required; item C without access drops X.
		if (this.mergedLayout == null) {
			List<TrackerItemDto> items = getSelectedTasks();

			if (items != null && items.size() > 0) {
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(this.user);

				List<TrackerLayoutLabelDto> fields = null;
				for (TrackerItemDto item : items) {
					TrackerLayoutDto itemLayout = resolver.getItemLayout(item);

					if (this.tracker == null) {
						// the tracker of first item is enough here
						this.tracker = item.getTracker();
					}

					if (fields == null) {
						// fill up with the item whose layout is the first
						// it doesn't matter that it's not fully strecthed
						// to other items, we'll check those later

						fields = new ArrayList<TrackerLayoutLabelDto>();

						for (TrackerLayoutLabelDto field : itemLayout.getFields()) {
							// Excluded from the seed. Later items only remove entries, so these
							// ids can never appear in the merged layout.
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
								continue;
							}

							if ((!TrackerLayoutLabelDto.pseudoFields.contains(field.getId())) && resolver.hasAccess(item, itemLayout, field, 3)) {
								fields.add(field);
							}
						}

						continue;
					}

					ListIterator<TrackerLayoutLabelDto> it = fields.listIterator();

					while (it.hasNext()) {
						TrackerLayoutLabelDto field = it.next();
						TrackerLayoutLabelDto check = itemLayout.getField(field.getId());
						if (resolver.hasAccess(item, itemLayout, check, 3)) {
							if (Boolean.TRUE.equals(check.getRequired()) && !Boolean.TRUE.equals(field.getRequired())) {
								TrackerLayoutLabelDto overlay = new TrackerLayoutLabelDto();
								overlay.setRequired(Boolean.TRUE);
								// The overlay carries only the required flag and is paired with
								// the original field; set replaces in place without breaking the
								// iteration.
								it.set(new LinkedLayoutLabelDto(overlay, field));
							}
							continue;
						}

						it.remove();
					}
				}

				this.mergedLayout = new TrackerLayoutDto(this.tracker, fields);
			}
		}

		// When no items are selected, the superclass layout is used.
		return (this.mergedLayout != null) ? this.mergedLayout : super.getLayout();
	}

	/**
	 * Ids 7, 3 and 0 are taken from the basic layout when the merged layout lacks them, each
	 * inserted at index 0. With all three missing, the columns start 0, 3, 7, followed by the
	 * merged fields.
	 */
	public List<TrackerLayoutLabelDto> getListLayout() {
		TrackerLayoutDto _layout = getLayout();

		// fields missing from the merged layout are taken from the basic layout
		TrackerLayoutDto _base = this.trackerManager.getBasicLayout(this.getTracker().getId());

		List<TrackerLayoutLabelDto> columns = new ArrayList<TrackerLayoutLabelDto>(_layout.getFields());

		// make sure this field is visible
		if (_layout.getField(7) == null) {
			columns.add(0, _base.getField(7));
		}

		// make sure this field is visible
		if (_layout.getField(3) == null) {
			columns.add(0, _base.getField(3));
		}

		// make sure this field is visible
		if (_layout.getField(0) == null) {
			columns.add(0, _base.getField(0));
		}

		return columns;
	}

	@Override
	protected int getFieldVisibility() {
		// The same level 3 that getLayout and the action pass to hasAccess.
		return 3;
	}

	protected Set<Integer> getFieldsToUpdate() {
		// Never null, so the action can call isEmpty directly.
		return (this.fieldsToUpdate != null) ? this.fieldsToUpdate : Collections.<Integer> emptySet();
	}

	public boolean isToUpdate(final Integer fieldId) {
		return (this.fieldsToUpdate != null) && this.fieldsToUpdate.contains(fieldId);
	}

	/**
	 * A TreeSet keeps ids ascending, so processItem applies fields in id order; a null id is
	 * ignored.
	 */
	public void setToUpdate(final Integer fieldId, final boolean flag) {
		if (fieldId != null) {
			if (flag) {
				if (this.fieldsToUpdate == null) {
					this.fieldsToUpdate = new TreeSet<Integer>();
				}
				this.fieldsToUpdate.add(fieldId);
			} else if (this.fieldsToUpdate != null) {
				this.fieldsToUpdate.remove(fieldId);
			}
		}
	}

	/**
	 * We have to tell to struts how we want to modify the other tasks's
	 * dependencies: should we clear the dependencies or do nothing.
	 */
	public List<LabelValueBean> getClearDependencyOptions() {
		// The second option's value "true" is the only choice the action treats as clearing
		// dependencies.
		List<LabelValueBean> opt = new ArrayList<LabelValueBean>(2);
		opt.add(new LabelValueBean(anyLabel, DONT_MODIFIY_VALUE));
		opt.add(new LabelValueBean(getText("issue.massEdit.clearReferences.label", "Clear"), Boolean.TRUE.toString()));
		return opt;
	}

	public void setClearDependency(String d) {
		this.clearDependency = d;
	}

	public String getClearDependency() {
		return this.clearDependency;
	}

	@Override
	public String getReferenceFieldIds(Integer fieldId) {
		return isToUpdate(fieldId) ? super.getReferenceFieldIds(fieldId) : DONT_MODIFIY_VALUE;
	}

	@Override
	public void setReferenceFieldIds(Integer fieldId, String ids) {
		// The sentinel keeps the current references and unflags the field; any other string, null
		// included, is stored and flagged.
		boolean modify = !DONT_MODIFIY_VALUE.equals(ids);
		if (modify) {
			super.setReferenceFieldIds(fieldId, ids);
		}
		setToUpdate(fieldId, modify);
	}

	@Override
	public void setSummary(String s) {
		// Example: submitting the exact anyLabel text leaves the inherited summary unchanged and
		// removes id 3 from fieldsToUpdate, while any other text, even empty, is stored and flags
		// id 3. The date and hour setters below follow the same rule for ids 8 to 11.
		boolean modify = (!anyLabel.equals(s));
		if (modify) {
			super.setSummary(s);
		}
		setToUpdate(3, modify);
	}

	@Override
	public String getSummary() {
		return isToUpdate(Integer.valueOf(3)) ? super.getSummary() : anyLabel;
	}

	@Override
	public void setStartDate(String s) {
		boolean modify = (!anyLabel.equals(s));
		if (modify) {
			super.setStartDate(s);
		}
		setToUpdate(8, modify);
	}

	@Override
	public String getStartDate() {
		return isToUpdate(Integer.valueOf(8)) ? super.getStartDate() : anyLabel;
	}

	@Override
	public void setCloseDate(String s) {
		boolean modify = (!anyLabel.equals(s));
		if (modify) {
			super.setCloseDate(s);
		}
		setToUpdate(9, modify);
	}

	@Override
	public String getCloseDate() {
		return isToUpdate(Integer.valueOf(9)) ? super.getCloseDate() : anyLabel;
	}

	@Override
	public void setEstimatedHours(String h) {
		boolean modify = (!anyLabel.equals(h));
		if (modify) {
			super.setEstimatedHours(h);
		}
		setToUpdate(10, modify);
	}

	@Override
	public String getEstimatedHours() {
		return isToUpdate(Integer.valueOf(10)) ? super.getEstimatedHours() : anyLabel;
	}

	@Override
	public void setSpentHours(String h) {
		boolean modify = (!anyLabel.equals(h));
		if (modify) {
			super.setSpentHours(h);
		}
		setToUpdate(11, modify);
	}

	@Override
	public String getSpentHours() {
		return isToUpdate(Integer.valueOf(11)) ? super.getSpentHours() : anyLabel;
	}

	@Override
	public void setCustomFieldValue(String key, Object object) {
		// Both the label and the sentinel mean keep the current value; the key must parse as an
		// integer field id.
		boolean modify = (!anyLabel.equals(object) && !DONT_MODIFIY_VALUE.equals(object));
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
	public void setChoiceFieldValues(String fieldId, String[] values) {
		// A null or empty array counts as a change that clears the selection; only the first
		// element is tested against the sentinel.
		boolean modify = (values == null || values.length == 0 || !DONT_MODIFIY_VALUE.equals(values[0]));
		if (modify) {
			super.setChoiceFieldValues(fieldId, values);
		}
		setToUpdate(Integer.valueOf(fieldId), modify);
	}

	@Override
	public String[] getChoiceFieldValues(String fieldId) {
		// Returning the lone sentinel keeps the don't-modify option selected for unflagged choice
		// fields.
		return isToUpdate(Integer.valueOf(fieldId)) ? super.getChoiceFieldValues(fieldId) : new String[] { DONT_MODIFIY_VALUE };
	}

	@Override
	protected void saveReferencesToTrackerItem(HttpServletRequest request, TrackerItemDto targetItem) {
		Integer trackerId = getTracker().getId();

		for (TrackerLayoutLabelDto layoutLabel : getLayoutList()) {
			if (layoutLabel.isDynamicChoice() || layoutLabel.isMemberChoice() || layoutLabel.isLanguageField() || layoutLabel.isCountryField() || (layoutLabel.isReferenceFieldConfigurationAllowed() && Boolean.TRUE.equals(layoutLabel.getMultipleSelection()))) {
				// get and store the ids in the available field of the item
				String ids = this.referenceHandlerSupport.getCurrentValue(trackerId, layoutLabel.getId());
				boolean modify = (!DONT_MODIFIY_VALUE.equals(ids));
				if (modify) {
					try {
						Object value = ids;

						if (layoutLabel.isChoiceField()) {
							// convert the list values to assigned entities prior setting them to the item
							value = ReferenceHandlerSupport.resolveReferencesToIdentifiables(this.user, trackerId, layoutLabel.getId(), ids);
						}

						layoutLabel.setValue(targetItem, value);
					} catch (Throwable ex) {
						modify = false;
						// skip to next available field
					}
				}
				setToUpdate(layoutLabel.getId(), modify);
			}
		}
	}

	@Override
	protected void validateField(ActionErrors errors, final TrackerLayoutLabelDto field, final Object value) {
		// A null or don't-modify value skips the inherited checks, so untouched fields cannot fail
		// validation.
		if (value == null || this.anyLabel.equals(value)) {
			return;
		}
		super.validateField(errors, field, value);
	}
}
