package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Command class for {@linkplain ReferenceSelectController}.
 */
public class SelectReferenceCommand {

	/**
	 * The tracker-id for bugs/activity/tasks
	 */
	private Integer tracker_id = null;
	
	private Integer labelId = null;
	
	/**
	 * The id of the current task
	 */
	private Integer task_id;

	/**
	 * the status-id for states
	 */
	private Integer status_id;

	/**
	 * used with transition_id, status_id
	 */
	private Integer transition_id;
	
	/**
	 * Bean Validation rejects any value with characters other than ASCII letters, digits and
	 * underscore; an empty string still passes because of the * quantifier.
	 */
	@Pattern(regexp="^[a-zA-Z0-9_]*$")
	private String htmlId;
	
	/**
	 * Allows dots, whitespace and square brackets on top of letters, digits and underscore, so
	 * indexed or nested names such as "a.b[0]" validate.
	 */
	@Pattern(regexp="^[a-zA-Z0-9\\.\\s_\\[\\]]*$")
	private String fieldName;
	
	/**
	 * The context to get. Format: 
	 * <ul>
	 * <li>default (tracker-layout-list)
	 * <li>bugtracker/12 (tracker-id)
	 * </ul> 
	 */
	private String context;
	
	/**
	 * Comma separated list of selected ids.
	 */
	private String selectedItems;
	
	/**
	 * If true, the select box allows the selection of multiple values.
	 * By default it allows only one single value and ignores the selected items.
	 */
	private boolean forceMultiSelect = false;
		
	/**
	 * Optional label of a menu-item which removes the fields value.
	 */
	@Pattern(regexp="^[a-zA-Z0-9\\s]*$")
	private String setToDefaultLabel = null;

	/**
	 * Stays null unless the request sets it; no pattern constraint is applied here, unlike the
	 * labels around it.
	 */
	private String defaultValue = null;

	/**
	 * List of items to translate (reference to a translation lable given at client-side.
	 */ 
	private String labelMap = null;
	    
    /**
     * A command string description for {@link LabelMapSpecialValueResolver}
     * @see LabelMapSpecialValueResolver
     */
    private String specialValueResolver;
		
	/**
	 * Defaults to the empty string, not null, and the pattern accepts only letters, digits and
	 * whitespace.
	 */
	@Pattern(regexp="^[a-zA-Z0-9\\s]*$")
	private String emptyValue = "";
		
	/**
	 * Show the unset option.
	 */
	private boolean showUnset = false;
	
	/**
	 * Compared against the split selected items in isUnsetSelected, so it must match an entry of
	 * selectedItems exactly.
	 */
	private String unsetValue = null;
	
	
	/**
	 * Search in the subitems of this keys
	 */
	private String[] searchItem = null;

	/**
	 * Limit the search on the subitems of this keys.
	 */
	private String[] visibleItem = null;
	
	/**
	 * If true, we need to get all WorkItems 
	 */
	private Boolean workItemMode = Boolean.FALSE;
	
	/**
	 * If workItemMode is enabled, we filter on the given tracker-ids
	 */
	private String workItemTrackerIds = null;
	
	/**
	 * If reportMode is enabled, and it doesn't contain the current baselineId, we set the tracker-id to null, and return all items.
	 */
	private Boolean reportMode = Boolean.FALSE;
	
	/**
	 * Used to check if the tracker_id subGrid is already suspect.
	 */
	private Integer baselineId = null;
	
	/**
	 * Indicates that the tree should propagate suspects
	 */
	private Boolean propagateSuspects = Boolean.FALSE;
	
	/**
	 * Indicates that the tree should propagate suspects in reverse order
	 */
	private Boolean reverseSuspect = Boolean.FALSE;

	/**
	 * Indicates that the tree should propagate suspect in bidirectional way
	 */
	private Boolean bidirectionalSuspect = Boolean.FALSE;
	
	/**
	 * If true, the field cans only be selected when we have a dependency to the iten
	 */
	private  Boolean propagateDependencies = Boolean.FALSE;
	
	/**
	 * If true, the request is only for filtering. Only used for user-selector!
	 */
	private boolean filterMode;
	
	/**
	 * search filter
	 */
	private String filter;

	/**
	 * sort column (used in list mode)
	 */
	private String sort;
	
	/**
	 * sort direction (used in list mode)
	 */
	private String dir;

	/**
	 * Get tracker-id for bugs/activity/tasks
	 *  
	 */	
	public Integer getTracker_id() {
		return tracker_id;
	}

	public void setTracker_id(Integer tracker_id) {
		this.tracker_id = tracker_id;
	}

	public Integer getLabelId() {
		return labelId;
	}

	public void setLabelId(Integer labelId) {
		this.labelId = labelId;
	}


	public Integer getTask_id() {
		return task_id;
	}

	public void setTask_id(Integer taskId) {
		this.task_id = taskId;
	}

	/**
	 * @return the status_id
	 */
	public Integer getStatus_id() {
		return status_id;
	}

	/**
	 * @param status_id the status_id to set
	 */
	public void setStatus_id(Integer status_id) {
		this.status_id = status_id;
	}

	/**
	 * @return the transition_id
	 */
	public Integer getTransition_id() {
		return transition_id;
	}

	/**
	 * @param transitionId the transition_id to set
	 */
	public void setTransition_id(Integer transitionId) {
		this.transition_id = transitionId;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * @return the selectedItems
	 */
	public String getSelectedItems() {
		return selectedItems;
	}

	/**
	 * @param selectedItems the selectedItems to set
	 */
	public void setSelectedItems(String selectedItems) {
		this.selectedItems = selectedItems;
	}
	
	
	
	/**
	 * Returns an empty list when selectedItems is null; StringUtils.split drops empty tokens, so
	 * "1,,2" yields [1, 2] and "" yields an empty list.
	 */
	public List<String> getSelectedItemList() {
		if (selectedItems == null) {
			return Collections.emptyList();
		}
		
		//a result of splitting cannot be immutable.
		List<String> list = new ArrayList<String>(Arrays.asList(StringUtils.split(selectedItems, ",")));
		return list;
	}
	
	/**
	 * Each selected id maps to itself, so duplicates in selectedItems collapse to one entry; a new
	 * map is built on every call.
	 */
	public Map<String, String> getSelectedItemMap() {
		final Map<String, String> map = new HashMap<String, String>();
		for (final String item : getSelectedItemList()) {
			map.put(item, item);
		}
		return map;
	}

	/**
	 * Returns true if the select box allows the selection of multiple values.
	 * By default it allows only one single value and ignores the selected items.
	 * @return
	 * The select box allows the selection of multiple values.
	 */
	public boolean isForceMultiSelect() {
		return forceMultiSelect;
	}

	/**
	 * If true, the select box allows the selection of multiple values.
	 * By default it allows only one single value and ignores the selected items.
	 * @param forceMultiSelect
	 * The select box allows the selection of multiple values.
	 */
	public void setForceMultiSelect(boolean forceMultiSelect) {
		this.forceMultiSelect = forceMultiSelect;
	}

	/**
	 * Returns the optional label of a menu-item which removes the fields value.
	 * @return
	 */
	public String getSetToDefaultLabel() {
		return setToDefaultLabel;
	}

	/**
	 * The optional label of a menu-item which removes the fields value.
	 * @param setToDefaultLabel
	 */
	public void setSetToDefaultLabel(String setToDefaultLabel) {
		this.setToDefaultLabel = setToDefaultLabel;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * List of items to translate (reference to a translation lable given at client-side.
	 * @return
	 * A list of translatable lables.
	 */
	public String getLabelMap() {
		return labelMap;
	}

	/**
	 * List of items to translate (reference to a translation lable given at client-side.
	 * @param labelMap
	 * A list of translateable lables.
	 */
	public void setLabelMap(String labelMap) {
		this.labelMap = labelMap;
	}
	
	/**
	 * Returns the requested translation map or null if it is not requested.
	 * @return
	 * The list of labels that need to be translated.
	 */
	public Map<String, String> getLabelTranslationMap() {
		// A null, empty or whitespace-only labelMap returns null rather than an empty map, so
		// callers must check for null.
		if (StringUtils.isNotBlank(labelMap)) {
   	        final LabelMapEncoder encoder = new LabelMapEncoder();
   	        return encoder.decodeLabelMap(labelMap);
        }
		
		return null;
	}

    public String getSpecialValueResolver() {
        return specialValueResolver;
    }

    public void setSpecialValueResolver(String specialValueResolver) {
        this.specialValueResolver = specialValueResolver;
    }

    /**
	 * @return the emptyValue
	 */
	public String getEmptyValue() {
		return emptyValue;
	}

	/**
	 * @param emptyValue the emptyValue to set
	 */
	public void setEmptyValue(String emptyValue) {
		this.emptyValue = emptyValue;
	}

	/**
	 * Get showUnset
	 *  
	 * @return
	 * The showUnset
	 */
	public final boolean isShowUnset() {
		return showUnset;
	}

	/**
	 * Set showUnset
	 *  
	 * @param showUnset
	 * The showUnset to set
	 */
	public final void setShowUnset(boolean showUnset) {
		this.showUnset = showUnset;
	}

	/**
	 * Get unsetValue
	 *  
	 * @return
	 * The unsetValue
	 */
	public final String getUnsetValue() {
		return unsetValue;
	}

	/**
	 * Set unsetValue
	 *  
	 * @param unsetValue
	 * The unsetValue to set
	 */
	public final void setUnsetValue(String unsetValue) {
		this.unsetValue = unsetValue;
	}

	/**
	 * 
	 * @return
	 * True if unset value is currently selected.
	 */
	public boolean isUnsetSelected() {
		// When unsetValue is null this is false, because the split list never contains null.
		return getSelectedItemList().contains(unsetValue);
	}

	/**
	 * If not null, then only the given subitem keys are searched.
	 */
	public String[] getSearchItem() {
		return searchItem;
	}

	/**
	 * If not null, then only the given subitem keys are searched.
	 */
	public void setSearchItem(String[] searchItem) {
		this.searchItem = searchItem;
	}

	/**
	 * If not null, then only the given subitem keys are displayed.
	 */
	public String[] getVisibleItem() {
		return visibleItem;
	}

	/**
	 * If not null, then only the given subitem keys are displayed.
	 */
	public void setVisibleItem(String[] visibleItem) {
		this.visibleItem = visibleItem;
	}

	public String getHtmlId() {
		return htmlId;
	}

	public void setHtmlId(String htmlId) {
		this.htmlId = htmlId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * @return the workItemMode
	 */
	public Boolean getWorkItemMode() {
		return workItemMode;
	}

	/**
	 * @param workItemMode the workItemMode to set
	 */
	public void setWorkItemMode(Boolean workItemMode) {
		this.workItemMode = workItemMode;
	}

	
	/**
	 * @return the workItemTrackerIds
	 */
	public String getWorkItemTrackerIds() {
		return workItemTrackerIds;
	}

	/**
	 * @param workItemTrackerIds the workItemTrackerIds to set
	 */
	public void setWorkItemTrackerIds(String workItemTrackerIds) {
		this.workItemTrackerIds = workItemTrackerIds;
	}

	/** @see {@link #reportMode} */
	public Boolean getReportMode() {
		return reportMode;
	}

	/** @param reportMode the reportMode to set */
	public void setReportMode(Boolean reportMode) {
		this.reportMode = reportMode;
	}

	/** @see {@link #baselineId} */
	public Integer getBaselineId() {
		return baselineId;
	}

	/** @see {@link #baselineId} */
	public void setBaselineId(Integer baselineId) {
		this.baselineId = baselineId;
	}

	/**
	 * @return the {@link #propagateSuspects} 
	 */
	public Boolean getPropagateSuspects() {
		return propagateSuspects;
	}

	/**
	 * @param propagateSuspects the {@link #propagateSuspects} to set
	 */
	public void setPropagateSuspects(Boolean propagateSuspects) {
		this.propagateSuspects = propagateSuspects;
	}

	/**
	 * @return the {@link #reverseSuspect} 
	 */
	public Boolean getReverseSuspect() {
		return reverseSuspect;
	}

	/**
	 * @param reverseSuspect the {@link #reverseSuspect} to set
	 */
	public void setReverseSuspect(Boolean reverseSuspect) {
		this.reverseSuspect = reverseSuspect;
	}

	/**
	 * @return the {@link #bidirectionalSuspect} 
	 */
	public Boolean getBidirectionalSuspect() {
		return bidirectionalSuspect;
	}

	/**
	 * @param bidirectionalSuspect the {@link #bidirectionalSuspect} to set
	 */
	public void setBidirectionalSuspect(Boolean bidirectionalSuspect) {
		this.bidirectionalSuspect = bidirectionalSuspect;
	}

	/**
	 * @return the {@link #propagateDependencies} 
	 */
	public Boolean getPropagateDependencies() {
		return propagateDependencies;
	}

	/**
	 * @param propagateDependencies the {@link #propagateDependencies} to set
	 */
	public void setPropagateDependencies(Boolean propagateDependencies) {
		this.propagateDependencies = propagateDependencies;
	}
	
	/**
	 * If true, the request is only for filtering. Only used for user-selector!
	 */
	public boolean isFilterMode() {
		return filterMode;
	}

	/**
	 * If true, the request is only for filtering. Only used for user-selector!
	 */
	public void setFilterMode(boolean filter) {
		this.filterMode = filter;
	}
	
	/**
	 * search filter
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * search filter
	 */
	public void setFilter(String f) {
		// Blank or whitespace-only input is stored as null and other values are trimmed, so
		// getFilter never returns an empty string.
		filter = StringUtils.trimToNull(f);
	}

	/**
	 * sort column (used in list mode)
	 */
	public String getSort() {
		return sort;
	}

	/**
	 * sort column (used in list mode)
	 */
	public void setSort(String sort) {
		this.sort = sort;
	}

	/**
	 * sort direction (used in list mode)
	 */
	public String getDir() {
		return dir;
	}

	/**
	 * sort direction (used in list mode)
	 */
	public void setDir(String dir) {
		this.dir = dir;
	}
	
	@Override
	public String toString() {
		// Prints every field by reflection, including the user-supplied strings.
		return ReflectionToStringBuilder.toString(this);
	}
}
