/*
 * Stores execution statistics on each item of a test run document. After the "TESTRUN" check
 * through loaderUtil, one bulk request is POSTed to the test run statistics URL. The response
 * object, keyed by item id, is then read once per item.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.CbRestApi;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataLoaderStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ItemBulkRequestMapper;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.LoaderUtil;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.dto.ItemBulkRequest;

/**
 * Loads TestRun statistics for execution statuses for TestRun items. Applies
 * only to TEST_RUN documents.
 */
public class TestRunStatLoader implements ExportDataLoaderStep {

	private final CbRestApi cbRestApi;

	private final ItemBulkRequestMapper itemBulkRequestMapper;

	private final LoaderUtil loaderUtil;

	public TestRunStatLoader(CbRestApi cbRestApi, ItemBulkRequestMapper itemBulkRequestMapper, LoaderUtil loaderUtil) {
		this.cbRestApi = cbRestApi;
		this.itemBulkRequestMapper = itemBulkRequestMapper;
		this.loaderUtil = loaderUtil;
	}

	@Override
	public void load(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
		// This only works for TEST_RUN documents.
		if (!loaderUtil.trackerIs("TESTRUN", root)) {
			return;
		}

		// A single call returns the statistics for all items of the request.
		JsonObject statsByItem = loadTestRunStats(exportRequest);

		JsonArray items = root.get("items").getAsJsonArray();
		for (JsonElement itemElement : items) {
			JsonObject item = itemElement.getAsJsonObject();
			String itemUri = item.get("uri").getAsString();
			String itemId = loaderUtil.getIdFromUri(itemUri);

			// Gives null when the response has no entry for this id. Gson's add then stores JSON
			// null, so every item gets a "testRunStat" property, replacing any earlier value.
			JsonObject stat = statsByItem.getAsJsonObject(itemId);
			item.add("testRunStat", stat);
		}
	}

	/**
	 * Builds the bulk request from the export request, serializes it with Gson and returns the
	 * response as an object.
	 */
	private JsonObject loadTestRunStats(ExportRequest exportRequest) {
		ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);
		String jsonRequest = new Gson().toJson(itemBulkRequest);

		return cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getTestRunStatUrl(), jsonRequest).getAsJsonObject();
	}
}
