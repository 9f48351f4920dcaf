package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class TestSetEditorCommand extends AbstractTestEditorWithParametersEditorCommand {

    /**
     * The currently selected, edited or about to edit {@link TrackerDto} for which we are adding a new
     * {@link TrackerItemDto}.
     */
    protected transient TrackerDto testSetTracker;

    /**
     * The currently selected, edited or about to edit Test-Set {@link TrackerItemDto}.
     */
    protected transient TrackerItemDto testSet;

    /**
     * Contains the test-case issue IDs in an explicit order.
     */
    private Integer[] testCaseIdsInOrder;

    private Set<Integer> testSetsInCycleIds = new HashSet<>();

    @Override
    public void setTask_id(String id) {
        // a blank id is ignored, it could not be converted to an Integer
        if (StringUtils.isBlank(id)) {
            return;
        }

        super.setTask_id(id);
    }


    public Integer getTaskId() {
        // The id is stored as a String in the parent class and converted here. A non-numeric value
        // would throw NumberFormatException, but blank values never reach it because setTask_id
        // drops them.
        return getTask_id() == null ? null : Integer.valueOf(getTask_id());
    }

    public Integer[] getTestCaseIdsInOrder() {
        return testCaseIdsInOrder;
    }

    public void setTestCaseIdsInOrder(Integer[] testCaseIdsInOrder) {
        this.testCaseIdsInOrder = testCaseIdsInOrder;
    }

    public boolean isTestCasesEditable() {
        return isTableFieldEditable(TestSet.TEST_CASE_TABLE_FINDER);
    }

    /**
     * Get the layout fields, without the test cases field.
     * @return
     */
    @Override
    public List<TrackerLayoutLabelDto> getLayoutList() {
    	// The filtered list is computed once and cached in fields. Later calls return the cache,
    	// so a change to the layout after the first call is not seen.
    	if (fields == null) {
        	// the test cases field is handled separately
        	fields = super.getLayoutList();
        	// Writes the filtered list back to the parent's field, so the parent's own use of
        	// fields also leaves out the test cases field, which this editor renders separately.
        	super.fields = removeFields(fields, TestSet.TEST_CASE_TABLE_FINDER);
        }
        return fields;
    }

    public Set<Integer> getTestSetsInCycleIds() {
        return testSetsInCycleIds;
    }

    public void setTestSetsInCycleIds(Set<Integer> testSetsInCycleIds) {
        this.testSetsInCycleIds = testSetsInCycleIds;
    }


}
