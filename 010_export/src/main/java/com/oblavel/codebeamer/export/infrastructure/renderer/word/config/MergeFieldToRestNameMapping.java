package com.oblavel.codebeamer.export.infrastructure.renderer.word.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps mergefield names to REST API collection names; names without an entry pass through
 * unchanged, so lookups never return null for a non-null name.
 */
public class MergeFieldToRestNameMapping {

	/** The name of those subcomponent attributes which correspond to the entity collections of the REST API. */
	private final Map<String, String> mergeFieldToRestMap = new HashMap<>();

	public MergeFieldToRestNameMapping() {
		mergeFieldToRestMap.put("item", "items");
		mergeFieldToRestMap.put("change", "changes");
		mergeFieldToRestMap.put("testStep", "testSteps");
		mergeFieldToRestMap.put("testCase", "testCases");
		mergeFieldToRestMap.put("testCaseRun", "testCaseRuns");
		mergeFieldToRestMap.put("testStepResult", "testStepResults");
	}

	/**
	 * Get the REST name of the given entity. So if name is "item" then results "items"
	 * @param fieldName is a mergefield name, like "item"
	 * @return the REST name, or the fieldName itself if it has no mapping
	 */
	public String getRestName(String fieldName) {
		String restName = mergeFieldToRestMap.get(fieldName);

		// A null fieldName also has no mapping and is returned as null.
		return restName == null ? fieldName : restName;
	}

}
