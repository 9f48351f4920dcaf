/*
 * Turns each tagged row of p4 label output into a map of six label properties and stores it in the
 * caller's map under the label name, so a later row with the same name replaces the earlier one.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import java.util.HashMap;
import java.util.Map;

class CollectLabelsToMap extends P4ZTagOutputConsumer {
	final Map labels;
	final PerforceExeScmProvider provider;

	CollectLabelsToMap(PerforceExeScmProvider provider, Map labels) {
		this.provider = provider;
		this.labels = labels;
	}

	@Override
	public void consumeRow(Map<String, String> row) {
		// Any failure while building or storing one row is only logged as a warning, so the
		// remaining rows are still collected.
		try {
			Map<String, String> properties = new HashMap<>();
			properties.put("label", row.get("label"));
			properties.put("Update", row.get("Update"));
			properties.put("Access", row.get("Access"));
			properties.put("Owner", row.get("Owner"));
			properties.put("Options", row.get("Options"));
			properties.put("Description", row.get("Description"));

			labels.put(row.get("label"), properties);
		} catch (Throwable th) {
			PerforceExeScmProvider.logger.warn(th);
		}
	}

}
