/*
 * Holds the parameters of a copy-from-library request as a mutable bean with no logic: a target
 * tracker, a parent, the item ids, a position string, two copy flags, a test case tracker and four
 * Integer-keyed maps. Each getter returns its field and each setter replaces it, without
 * validation or copying. The four maps start as empty HashMaps, so a caller can fill them through
 * their getters without calling a setter first. The scalar and list fields start as null, and the
 * two booleans start as false.
 */
package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CopyFromLibraryCommand {

	private Integer trackerId;

	private Integer parentId;

	/**
	 * Has no default, so it stays null until setItemIds is called.
	 */
	private List<Integer> itemIds;

	private boolean copyTestCases;

	/**
	 * Both baseline maps start empty rather than null; setBaselineIds and setTestCaseBaselineIds
	 * replace the whole map instance, and they can store null.
	 */
	private Map<Integer, Integer> baselineIds = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> testCaseBaselineIds = new HashMap<Integer, Integer>();

	/**
	 * Each key maps to a list of strings; like the baseline maps, these start empty and are
	 * swapped wholesale by their setters.
	 */
	private Map<Integer, List<String>> fieldMappings = new HashMap<Integer, List<String>>();
	private Map<Integer, List<String>> testCaseFieldMappings = new HashMap<Integer, List<String>>();

	private Integer testCaseTrackerId;
	
	private String position;

	private boolean copyVerifiesField;

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public List<Integer> getItemIds() {
		return itemIds;
	}

	public void setItemIds(List<Integer> itemIds) {
		this.itemIds = itemIds;
	}

	public boolean isCopyTestCases() {
		return copyTestCases;
	}

	public void setCopyTestCases(boolean copyTestCases) {
		this.copyTestCases = copyTestCases;
	}

	public Map<Integer, Integer> getBaselineIds() {
		return baselineIds;
	}

	public void setBaselineIds(Map<Integer, Integer> baselineIds) {
		this.baselineIds = baselineIds;
	}

	public Map<Integer, Integer> getTestCaseBaselineIds() {
		return testCaseBaselineIds;
	}

	public void setTestCaseBaselineIds(Map<Integer, Integer> testCaseBaselineIds) {
		this.testCaseBaselineIds = testCaseBaselineIds;
	}

	public Map<Integer, List<String>> getFieldMappings() {
		return fieldMappings;
	}

	public void setFieldMappings(Map<Integer, List<String>> fieldMappings) {
		this.fieldMappings = fieldMappings;
	}

	public Map<Integer, List<String>> getTestCaseFieldMappings() {
		return testCaseFieldMappings;
	}

	public void setTestCaseFieldMappings(Map<Integer, List<String>> testCaseFieldMappings) {
		this.testCaseFieldMappings = testCaseFieldMappings;
	}

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	public Integer getTestCaseTrackerId() {
		return testCaseTrackerId;
	}

	public void setTestCaseTrackerId(Integer testCaseTrackerId) {
		this.testCaseTrackerId = testCaseTrackerId;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public boolean isCopyVerifiesField() {
		return copyVerifiesField;
	}

	public void setCopyVerifiesField(boolean copyVerifiesField) {
		this.copyVerifiesField = copyVerifiesField;
	}

}
