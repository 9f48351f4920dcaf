/*
 * Fetches the exported tracker's definition with one GET and stores it as "tracker" on root, with
 * "id" set to the tracker id from the export request.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.CbRestApi;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataLoaderStep;

/**
 * CbRestLoader to fetch the definition of the exported tracker.
 */
public class TrackerDefinitionLoader
		implements ExportDataLoaderStep {

	private final CbRestApi cbRestApi;

	public TrackerDefinitionLoader(CbRestApi cbRestApi) {
		this.cbRestApi = cbRestApi;
	}

	@Override
	public void load(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
		int trackerId = exportRequest.getTrackerId();

		JsonElement jsonElement = cbRestApi.sendGet(exportRequest.getCbExportCallbackUrls().getTrackerUrl());
		JsonObject tracker = jsonElement.getAsJsonObject();
		// Overwrites any "id" the response carried, so the stored id always matches the request.
		tracker.addProperty("id", Integer.valueOf(trackerId));

		root.add("tracker", tracker);
	}
}
