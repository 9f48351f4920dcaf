/*
 * Adds tree-table attributes to a rendered row: data-tt-id from the map's id, and
 * data-tt-branch="true" when showBranchIndicator is true.
 */
package com.oblavel.codebeamer.controller.bugs.stats;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("trackerRelationsRowAttributeProvider")
public class TrackerRelationsRowAttributeProvider implements RowAttributeProvider {
	@Override
	public Map<String, String> getAttributesFor(Map<String, Object> trackerItem) {
		Map<String, String> result = new HashMap<String, String>(2);

		// A null or empty map yields an empty result, never null; a present map must hold an
		// Integer id.
		if (trackerItem != null && !trackerItem.isEmpty()) {
			Integer itemId = (Integer) trackerItem.get("id");
			result.put("data-tt-id", itemId.toString());

			if (trackerItem.containsKey("showBranchIndicator") && ((Boolean) trackerItem.get("showBranchIndicator"))) {
				result.put("data-tt-branch", "true");
			}
		}

		return result;
	}
}
