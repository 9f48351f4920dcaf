/*
 * Collects counters for a traceability matrix, keyed by tracker parameter lists: item counts per
 * list in insertion order, and child counts in no set order, beside a copy of the lists the matrix
 * uses.
 */
package com.oblavel.codebeamer.controller.support.traceability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MatrixStats {
	private final List<List<TrackerParameter>> parameters;
	private final Map<List<TrackerParameter>, Integer> originalParamItemsCount;
	private final Map<List<TrackerParameter>, Integer> childrenCount;

	public MatrixStats(List<List<TrackerParameter>> parameters) {
		// Copies only the outer list; the inner lists are shared with the caller.
		this.parameters = new ArrayList<>(parameters);
		this.originalParamItemsCount = new LinkedHashMap<>();
		this.childrenCount = new HashMap<>();
	}

	/**
	 * Overwrites any earlier count with zero; keys already present keep their first position in
	 * the ordered map.
	 */
	public void setParamItemsCountersToZero(List<List<TrackerParameter>> params) {
		for (List<TrackerParameter> param : params) {
			originalParamItemsCount.put(param, 0);
		}
	}

	public List<List<TrackerParameter>> getParameters() {
		return parameters;
	}

	public Map<List<TrackerParameter>, Integer> getOriginalParamItemsCount() {
		return originalParamItemsCount;
	}

	public Map<List<TrackerParameter>, Integer> getChildrenCount() {
		return childrenCount;
	}
}
