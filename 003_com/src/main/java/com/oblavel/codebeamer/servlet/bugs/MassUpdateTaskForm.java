/*
 * Struts form for editing many tracker items at once, built on the single-item form. Every field
 * starts at a don't-modify sentinel. Each setter records in fieldsToUpdate whether a real value
 * arrived, and each getter returns the sentinel for unmarked fields, so untouched fields
 * round-trip unchanged. The selected items load lazily from task_id_list. Their layouts are merged
 * into one layout holding only the fields common to all, which the action pairs with
 * getFieldsToUpdate.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class MassUpdateTaskForm extends AddUpdateTaskForm {
	public static final String FORM_NAME = "massUpdateTaskForm";

	/**
	 * Label for untouched text fields, checked by the text setters; DONT_MODIFIY_VALUE is the
	 * matching option value checked by choice and reference fields.
	 */
	public static final String DONT_MODIFIY = "<don't modify>";
	public static final String DONT_MODIFIY_VALUE = "___DONT_MODIFIY_VALUE__";
	
	private String[]	task_id_list = null;
	private List<TrackerItemDto> selectedTasks;
	private TrackerLayoutDto mergedLayout; 
	private Set<Integer> fieldsToUpdate;
	/**
	 * Starts at the label, not an option value; the action treats both as no clearing.
	 */
	private String	clearDependency = DONT_MODIFIY;

	public MassUpdateTaskForm() {
		super();
		
	    // Inherited settings are set so the extra any entry carries the don't-modify label and the
	    // sentinel value.
	    this.insertAnyField = true;
	    this.anyLabel = DONT_MODIFIY;
	    this.anyValue = DONT_MODIFIY_VALUE;
	}
	
    /**
     * The inherited method, ensures, that this form object is blank and initialized
     */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Cached items, merged layout and update marks are dropped on every reset. The task ids
		// are replaced only when the request carries a selection; otherwise the previous list is
		// kept.
		selectedTasks = null;
		mergedLayout = null;
		fieldsToUpdate = null;
		super.reset(mapping, request);
		BrowseTrackerAction.SelectedTasksParams selectionParams = new BrowseTrackerAction.SelectedTasksParams(request);
		if ( selectionParams.selected_task_ids != null ) {
			task_id_list = selectionParams.selected_task_ids;
		}
		selectedTasks = null;
	}
	
	public String[] getTask_id_list() {
		// Arrays are cloned both ways, so changing a returned or passed array does not change the
		// form's list.
		return task_id_list == null ? null : task_id_list.clone();
	}
	
	public void setTask_id_list( String[] task_list ) {
		task_id_list = task_list == null ? null : task_list.clone();
	}
	
	public List<TrackerItemDto> getSelectedTasks() {
		// Loaded from the DAO once and cached until reset; stays null when there are no ids.
		if (selectedTasks == null && task_id_list != null && task_id_list.length > 0) {
			selectedTasks = this.trackerItemDao.findById(user, Arrays.asList(task_id_list));
		}
		return selectedTasks;
	}
	
	/**
	 * Merges the layouts of the selected items, or falls back to the inherited layout.
	 */
	@Override
	public TrackerLayoutDto getLayout() {
		if (mergedLayout == null) {
			final List<TrackerItemDto> items = this.getSelectedTasks();
			if (items != null && !items.isEmpty()) {
				Map<Integer, Map<Integer, TrackerLayoutDto>>	layoutsPerTrackerAndStatus = new HashMap<Integer, Map<Integer,TrackerLayoutDto>>(4);
				for (TrackerItemDto item: items) {
					TrackerLayoutDto	itemLayout = null;
					Integer	itemStatus = null;
					// Status counts only for config items or trackers using workflow; otherwise
					// the null status key makes all items of a tracker share one layout.
					if (item.getStatus() != null && (item.isConfigItem() || item.getTracker().isUsingWorkflow())) {
						itemStatus = item.getStatus().getId();
					}
					Map<Integer, TrackerLayoutDto>	layoutPerStatus = layoutsPerTrackerAndStatus.get(item.getTracker().getId());
					if (layoutPerStatus == null) {
						layoutsPerTrackerAndStatus.put(item.getTracker().getId(), layoutPerStatus = new HashMap<Integer, TrackerLayoutDto>(4));
					} else {
						itemLayout = layoutPerStatus.get(itemStatus);
					}
					// Each distinct tracker and status pair is fetched once; for example, items in
					// tracker 1 status 5, tracker 1 status 5 and tracker 2 give two fetches and
					// one merge step.
					if (itemLayout == null) {
						layoutPerStatus.put(itemStatus, itemLayout = trackerManager.findTrackerLayoutByTrackerAndStatus(user, item.getTracker().getId(), itemStatus, Boolean.FALSE));
						if (mergedLayout == null) {
							// The first fetched layout is cloned, with its formula fields removed,
							// as the starting point for the merge.
							mergedLayout = (TrackerLayoutDto)((new TrackerLayoutDto(null, itemLayout.getFields())).clone());
							Iterator<TrackerLayoutLabelDto>	it = mergedLayout.getFields().iterator();
							while (it.hasNext()) {
								TrackerLayoutLabelDto layoutLabel = it.next();
								if (StringUtils.isNotBlank( layoutLabel.getFormula() )) {
									it.remove();
								}
							}
							mergedLayout.setTracker(itemLayout.getTracker());
							mergedLayout.setFields(mergedLayout.getFields());
						} else {
							List<TrackerLayoutLabelDto>	fields = mergedLayout.getFields();
							// Each later layout narrows the merge to the fields present in both,
							// and a field required in any layout becomes required in the merge.
							fields.retainAll(itemLayout.getFields());
							for (TrackerLayoutLabelDto check: itemLayout.getFields()) {
								if (Boolean.TRUE.equals(check.getRequired())) {
									TrackerLayoutLabelDto	field = mergedLayout.getField(check.getId());
									if (field != null) {
										field.setRequired(Boolean.TRUE);
									}
								}
							}
							mergedLayout.setFields(fields);
						}
					}
				}
			}
		}
		// Falls back to the inherited layout when no selected item was loaded.
		return (mergedLayout != null)	? mergedLayout : super.getLayout();
	}
	
	/** @return the fields of the layout, with the basic fields 0, 3 and 7 prepended where missing */
	public List<TrackerLayoutLabelDto> getListLayout() {
		TrackerLayoutDto _layout = getLayout();
		TrackerLayoutDto _base = trackerManager.getBasicLayout(getTracker().getId());

		List<TrackerLayoutLabelDto> columns = new ArrayList<TrackerLayoutLabelDto>(_layout.getFields());

		// Each missing field is inserted at index 0 in the order 7, 3, 0, so the list starts 0, 3,
		// 7; if only 0 and 7 are missing, it starts 0, 7.
		if ( _layout.getField(7) == null ) {
			columns.add(0, _base.getField(7) );
		}
		if ( _layout.getField(3) == null ) {
		 	columns.add(0, _base.getField(3) );
		}
		if ( _layout.getField(0) == null ) {
		 	columns.add(0, _base.getField(0) );
		}
		
		return columns;
	  }
	
	/** @inheritDoc */
	@Override
	protected Boolean getFieldVisibility() {
		// no visibility filtering of fields in mass update
		return Boolean.FALSE;
	}

	protected Set<Integer>	getFieldsToUpdate() {
		// Never null, so the action can call isEmpty and iterate without a check.
		return fieldsToUpdate != null ? fieldsToUpdate : Collections.<Integer>emptySet();
	}

	public boolean isToUpdate(Integer fieldId) {
		return fieldsToUpdate != null && fieldsToUpdate.contains(fieldId);
	}

	public void setToUpdate(Integer fieldId, boolean flag) {
		if (fieldId != null) {
			if (flag) {
				if (fieldsToUpdate == null) {
					// The TreeSet keeps ids sorted, so the action applies fields in ascending id
					// order; duplicate marks collapse to one.
					fieldsToUpdate = new TreeSet<Integer>();
				}
				fieldsToUpdate.add(fieldId);
			} else if (fieldsToUpdate != null) {
				fieldsToUpdate.remove(fieldId);
			}
		}
	}

	public List<LabelValueBean> getClearDependencyOptions() {
		List<LabelValueBean> opt = new ArrayList<LabelValueBean>(2);
		opt.add(new LabelValueBean(DONT_MODIFIY, DONT_MODIFIY_VALUE));
		opt.add(new LabelValueBean("Clear", Boolean.TRUE.toString()));
		return opt;
	}
	
	public void setClearDependency(String d) {
		clearDependency = d;
	}
	
	public String getClearDependency() {
		return clearDependency;
	}

	/** @inheritDoc */
	@Override
	public String getReferenceFieldIds(Integer fieldId) {
		// Untouched fields report the sentinel option value, which setReferenceFieldIds recognises
		// when the form is posted back.
		return isToUpdate(fieldId) ? super.getReferenceFieldIds(fieldId) : DONT_MODIFIY_VALUE;
	}

	/** @inheritDoc */
	@Override
	public void setReferenceFieldIds(Integer fieldId, String ids) {
		// Only a non-sentinel value reaches the parent setter, and the same test marks or unmarks
		// the field; the same pattern repeats in the setters below.
		final boolean	modify = !DONT_MODIFIY_VALUE.equals(ids);
		if (modify) {
			super.setReferenceFieldIds(fieldId, ids);
		}
		setToUpdate(fieldId, modify);
	}

	/** @inheritDoc */
	@Override
	public void setSummary(String s) {
		final boolean	modify = !DONT_MODIFIY.equals(s);
		if (modify) {
			super.setSummary(s);
		}
		setToUpdate(3, modify);
	}

	@Override
	public String getSummary() {
		// The summary uses field id 3; the pairs below use 8, 9, 10 and 11 for start date, close
		// date, estimated hours and spent hours.
		return isToUpdate(Integer.valueOf(3)) ? super.getSummary() : DONT_MODIFIY;
	}

	/** @inheritDoc */
	@Override
	public void setStartDate(String s) {
		final boolean	modify = !DONT_MODIFIY.equals(s);
		if (modify) {
			super.setStartDate(s);
		}
		setToUpdate(8, modify);
	}

	/** @inheritDoc */
	@Override
	public String getStartDate() {
		return isToUpdate(Integer.valueOf(8)) ? super.getStartDate() : DONT_MODIFIY;
	}

	/** @inheritDoc */
	@Override
	public void setCloseDate(String s) {
		final boolean	modify = !DONT_MODIFIY.equals(s);
		if (modify) {
			super.setCloseDate(s);
		}
		setToUpdate(9, modify);
	}

	/** @inheritDoc */
	@Override
	public String getCloseDate() {
		return isToUpdate(Integer.valueOf(9)) ? super.getCloseDate() : DONT_MODIFIY;
	}

	/** @inheritDoc */
	@Override
	public void setEstimatedHours(String h) {
		final boolean	modify = !DONT_MODIFIY.equals(h);
		if (modify) {
			super.setEstimatedHours(h);
		}
		setToUpdate(10, modify);
	}

	/** @inheritDoc */
	@Override
	public String getEstimatedHours() {
		return isToUpdate(Integer.valueOf(10)) ? super.getEstimatedHours() : DONT_MODIFIY;
	}

	/** @inheritDoc */
	@Override
	public void setSpentHours(String h) {
		final boolean	modify = !DONT_MODIFIY.equals(h);
		if (modify) {
			super.setSpentHours(h);
		}
		setToUpdate(11, modify);
	}

	/** @inheritDoc */
	@Override
	public String getSpentHours() {
		return isToUpdate(Integer.valueOf(11)) ? super.getSpentHours() : DONT_MODIFIY;
	}

	/** @inheritDoc */
	@Override
	public void setCustomFieldValue(String key, Object object) {
		// Either sentinel counts as untouched; the key must be a numeric field id, or
		// Integer.valueOf throws NumberFormatException.
		final boolean	modify = !DONT_MODIFIY.equals(object) && !DONT_MODIFIY_VALUE.equals(object);
		if (modify) {
			super.setCustomFieldValue(key, object);
		}
		setToUpdate(Integer.valueOf(key), modify);
	}

	/** @inheritDoc */
	@Override
	public Object getCustomFieldValue(String key) {
		return isToUpdate(Integer.valueOf(key)) ? super.getCustomFieldValue(key) : DONT_MODIFIY;
	}

	/** @inheritDoc */
	@Override
	public void setChoiceFieldValues(String fieldId, String[] values) {
		// A null or empty array counts as a change that clears the choices; only a first entry
		// equal to the sentinel leaves the field untouched, so {sentinel} skips while {} clears.
		final boolean	modify = values == null || values.length == 0 || !DONT_MODIFIY_VALUE.equals(values[0]);
		if (modify) {
			super.setChoiceFieldValues(fieldId, values);
		}
		setToUpdate(Integer.valueOf(fieldId), modify);
	}

	/** @inheritDoc */
	@Override
	public String[] getChoiceFieldValues(String fieldId) {
		// Untouched choice fields show the sentinel as their single selected value.
		return isToUpdate(Integer.valueOf(fieldId)) ? super.getChoiceFieldValues(fieldId) : new String[] { DONT_MODIFIY_VALUE };
	}

	/** @inheritDoc */
	@Override
	protected void saveReferencesToTrackerItem(HttpServletRequest request, TrackerItemDto targetItem) {
		final Integer trackerId = getTracker().getId();
		for (TrackerLayoutLabelDto field : this.getLayoutList()) {
			// Only dynamic and member choice fields are handled; if a value fails to resolve, the
			// exception is swallowed and the field stays unmarked, so it is not applied.
			if (field.isDynamicChoice() || field.isMemberChoice()) {
				final String ids = referenceHandlerSupport.getCurrentValue(trackerId, field.getId());
				boolean modify = !DONT_MODIFIY_VALUE.equals(ids);
				if (modify) {
					try {
						field.setValue(targetItem, referenceHandlerSupport.resolveReferences(user, ids));
					} catch (Throwable ex) {
						modify = false;
					}
				}
				setToUpdate(field.getId(), modify);
			}
		}
	}
	
	/** @inheritDoc */
	@Override
	protected void validateField( ActionErrors errors, TrackerLayoutLabelDto field, Object value ) {
		// Null values and the don't-modify label skip validation, so the inherited checks never
		// run on untouched fields.
		if (value == null || DONT_MODIFIY.equals(value)) {
			return ;
		}
		super.validateField(errors, field, value);
	}
}
