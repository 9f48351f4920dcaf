/*
 * Fills the "testCases" property of each item of a test run document, then runs item processing
 * over all loaded test cases together. load returns at once unless loaderUtil reports the tracker
 * as "TESTRUN". Otherwise one POST fetches an object keyed by item id. Each item's "testCases" is
 * replaced with its array, or with an empty array when none is returned, and every test case joins
 * one batch that is passed to exportDataProcessor after the loop.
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
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataProcessor;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ItemBulkRequestMapper;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.LoaderUtil;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.dto.ItemBulkRequest;

/**
 * Loads and processes TestCase items of a TestRun document.
 */
public class TestCaseLoader
		implements ExportDataLoaderStep {

	private static final String PROPERTY_TEST_CASES = "testCases";

	private final CbRestApi cbRestApi;

	private final ItemBulkRequestMapper itemBulkRequestMapper;

	private final LoaderUtil loaderUtil;

	private final ExportDataProcessor exportDataProcessor;

	public TestCaseLoader(CbRestApi cbRestApi, ItemBulkRequestMapper itemBulkRequestMapper, LoaderUtil loaderUtil,
			ExportDataProcessor exportDataProcessor) {
		this.cbRestApi = cbRestApi;
		this.itemBulkRequestMapper = itemBulkRequestMapper;
		this.loaderUtil = loaderUtil;
		this.exportDataProcessor = exportDataProcessor;
	}

	@Override
	public void load(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
		// This only works for TEST_RUN documents.
		if (!loaderUtil.trackerIs("TESTRUN", root)) {
			return;
		}

		// Collect the test cases of all items, so they are processed together in one batch.
		JsonArray loadedTestCaseItems = new JsonArray();

		// One bulk call covers every item of the request; the lookups below only pick entries out
		// of this object.
		JsonObject testCasesByItem = loadTestCases(exportRequest);

		JsonArray items = root.get("items").getAsJsonArray();
		for (JsonElement itemElement : items) {
			JsonObject item = itemElement.getAsJsonObject();
			String itemUri = item.get("uri").getAsString();
			String itemId = loaderUtil.getIdFromUri(itemUri);

			JsonArray testCases = testCasesByItem.getAsJsonArray(itemId);
			replaceTestCasesOfItem(item, testCases);

			if (testCases != null) {
				// addAll adds the same element objects, so changes made by the processing below
				// also appear in the items' "testCases" arrays.
				loadedTestCaseItems.addAll(testCases);
			}
		}

		// Runs once, after every item has its test cases. It also runs with an empty batch when
		// nothing was returned.
		exportDataProcessor.runTrackerItemProcessing(exportRequest, exportContext, loadedTestCaseItems);
	}

	private JsonObject loadTestCases(ExportRequest exportRequest) {
		ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);
		String jsonRequest = new Gson().toJson(itemBulkRequest);

		return cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getTestCaseUrl(), jsonRequest).getAsJsonObject();
	}

	/**
	 * An item without an entry gets an empty array, so any earlier value under "testCases" is
	 * always dropped.
	 */
	private void replaceTestCasesOfItem(JsonObject item, JsonArray testCases) {
		item.remove(PROPERTY_TEST_CASES);
		if (testCases == null) {
			item.add(PROPERTY_TEST_CASES, new JsonArray());
		} else {
			item.add(PROPERTY_TEST_CASES, testCases);
		}
	}
}
