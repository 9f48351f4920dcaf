/*
 * Extends the add/update task command for editing by hiding chosen layout fields from both the
 * ordered field list and the field map keyed by id. Two field ids are hidden by default, and
 * callers add more through hideFields. For test case trackers, the test steps table is also
 * dropped from the list.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.servlet.bugs.controller.AddUpdateTaskCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command object for edit issue/task action
 */
public class EditIssueCommand extends AddUpdateTaskCommand {
	
	/**
	 * Incoming html description parameter  
	 */
	private String descriptionHtml;

	/**
	 * Holds the starting hidden ids. hiddenFields begins as a copy of this list and grows on its
	 * own.
	 */
	private final List<Integer> defaultHiddenFields = new ArrayList<>(Arrays.asList(Integer.valueOf(3), 
			Integer.valueOf(80)));
	private List<Integer> hiddenFields = new ArrayList<>(defaultHiddenFields);
	
    @Override
    public List<TrackerLayoutLabelDto> getLayoutList() {
    	List<TrackerLayoutLabelDto> layoutList = super.getLayoutList();
    	List<TrackerLayoutLabelDto> filtered = new ArrayList<>();
    	
    	for (TrackerLayoutLabelDto field : layoutList) {
    		if (!hiddenFields.contains(field.getId())) {
    			filtered.add(field);
    		}
    	}
    	
    	// Only getLayoutList drops the test steps table; getLayoutField does not remove it.
    	boolean isTestCaseTracker = TrackerTypeDto.TESTCASE.equals(tracker.getType());
 
        if (isTestCaseTracker) {
           filtered = removeFields(filtered, TestCase.TEST_STEPS_TABLE_FINDER);
        }
        
    	return filtered;
    }
    	
    @Override
    public Map<Integer, TrackerLayoutLabelDto> getLayoutField() {
    	// The superclass map is copied so the removals below do not change it.
    	Map<Integer, TrackerLayoutLabelDto> layoutField = new HashMap<>(super.getLayoutField());
    	
    	for (Integer fieldId : hiddenFields) {
    		layoutField.remove(fieldId);
    	}
    
    	return layoutField;
   }
    
    /**
     * At least one id is required. Duplicates do no harm, since both getters only test membership
     * or remove by key.
     */
    public void hideFields(Integer fieldId, Integer ... extraIds) {
    	hiddenFields.add(fieldId);
    	hiddenFields.addAll(Arrays.asList(extraIds));
    }
	
	public String getDescriptionHtml() {
		return descriptionHtml;
	}

	public void setDescriptionHtml(String descriptionHtml) {
		this.descriptionHtml = descriptionHtml;
	}
}
