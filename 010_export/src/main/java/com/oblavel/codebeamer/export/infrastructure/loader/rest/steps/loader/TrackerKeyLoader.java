/*
 * Adds each referenced tracker's "keyName" to the tracker references inside root. load walks root
 * with JsonTraversal, using visitOnLeave as the leave callback. For each object reported under the
 * key "items", it reads the tracker uri, fetches that tracker by GET from the REST base URL plus
 * the uri, and copies its "keyName" into the reference.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.CbRestApi;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataLoaderStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.CbJsonTraversalContext;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.JsonTraversal;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.json.JsonTraversalContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Loader that finds the trackers of all items in the document and fetches the
 * key name from the tracker setup.
 */
public class TrackerKeyLoader
		implements ExportDataLoaderStep {

	private final CbRestApi cbRestApi;

	/**
	 * Caches fetched trackers by uri. It is never cleared, so later load calls on the same
	 * instance reuse trackers fetched earlier.
	 */
	private final Map<String, JsonObject> trackers;

	public TrackerKeyLoader(CbRestApi cbRestApi) {
		this.cbRestApi = cbRestApi;
		this.trackers = new HashMap<>();
	}

	@Override
	public void load(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
		CbJsonTraversalContext context = new CbJsonTraversalContext(exportRequest);

		JsonTraversal traversal = new JsonTraversal(context, null, this::visitOnLeave);
		traversal.traverse(root);
	}

	private void visitOnLeave(String key, JsonElement value, JsonTraversalContext context) {
		CbJsonTraversalContext cbContext = (CbJsonTraversalContext) context;

		if (value.isJsonObject()) {
			JsonObject jsonObject = value.getAsJsonObject();

			if ("items".equals(key)) {
				JsonObject trackerRef = jsonObject.get("tracker").getAsJsonObject();
				String trackerUri = trackerRef.get("uri").getAsString();

				if (!trackers.containsKey(trackerUri)) {
					// Only the first object with a given uri triggers a request; the rest use the
					// cached tracker.
					JsonElement trackerElement = cbRestApi.sendGet(cbContext.getExportRequest().getCbRestUrl() + trackerUri);
					trackers.put(trackerUri, trackerElement.getAsJsonObject());
				}

				if (trackers.containsKey(trackerUri)) {
					// A tracker without "keyName" yields null here, which Gson stores as JSON
					// null.
					trackerRef.add("keyName", trackers.get(trackerUri).get("keyName"));
				}
			}
		}
	}
}
