/*
 * Loads the test case runs of each item in a test run document, processes them in one batch, then
 * copies preAction and postAction from the item's test cases onto the runs. load skips documents
 * whose tracker loaderUtil does not report as "TESTRUN". It POSTs one bulk request whose response
 * is keyed by item id, attaches each array as "testCaseRuns" and collects all runs for
 * exportDataProcessor. resolveTestCaseReferences runs only after that processing, so the
 * processing does not see the copied actions. It reads the item's own "testCases" array, so an
 * item without one gets no actions copied.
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

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads and processes TestCaseRun items of a TestRun document.
 */
public class TestCaseRunLoader
		implements ExportDataLoaderStep {

	private final CbRestApi cbRestApi;

	private final ItemBulkRequestMapper itemBulkRequestMapper;

	private final LoaderUtil loaderUtil;

	private final ExportDataProcessor exportDataProcessor;

	public TestCaseRunLoader(CbRestApi cbRestApi, ItemBulkRequestMapper itemBulkRequestMapper, LoaderUtil loaderUtil,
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

		// Collect the test case runs of all items, so they are processed together in one batch.
		JsonArray loadedTestCaseRunItems = new JsonArray();

		// The response maps item ids to arrays of test case runs.
		JsonObject testCasesByItem = loadTestCaseRuns(exportRequest);

		JsonArray items = root.get("items").getAsJsonArray();
		for (JsonElement itemElement : items) {
			JsonObject item = itemElement.getAsJsonObject();
			String itemUri = item.get("uri").getAsString();
			String itemId = loaderUtil.getIdFromUri(itemUri);

			JsonArray testCaseRuns = testCasesByItem.getAsJsonArray(itemId);
			// An item without an entry gets no test case runs and is skipped.
			if (testCaseRuns == null) {
				continue;
			}
			item.add("testCaseRuns", testCaseRuns);

			// The runs are shared by reference, so changes made by the processing also show inside
			// the items.
			loadedTestCaseRunItems.addAll(testCaseRuns);
		}

		exportDataProcessor.runTrackerItemProcessing(exportRequest, exportContext, loadedTestCaseRunItems);
		
		resolveTestCaseReferences(items);
	}

	/**
	 * For each item that has both "testCases" and "testCaseRuns", indexes the test cases by uri
	 * and gives each run the actions of the test case it references. If a test case uri appears
	 * twice, the later object is kept.
	 */
	private void resolveTestCaseReferences(JsonArray items) {
		for (JsonElement itemElement : items) {
			JsonObject item = itemElement.getAsJsonObject();
			JsonArray testCases = item.getAsJsonArray("testCases");
			if (testCases == null) {
				continue;
			}

			Map<String, JsonObject> testCasesByUri = new LinkedHashMap<>();
			for (JsonElement testCaseElement : testCases) {
				JsonObject testCase = testCaseElement.getAsJsonObject();
				testCasesByUri.put(testCase.get("uri").getAsString(), testCase);
			}

			JsonArray testCaseRuns = item.getAsJsonArray("testCaseRuns");
			if (testCaseRuns == null) {
				continue;
			}

			for (JsonElement testCaseRunElement : testCaseRuns) {
				JsonObject testCaseRun = testCaseRunElement.getAsJsonObject();
				// The reference is read three arrays deep, using only the first element at each
				// level. A run's reference therefore has the shape [[[{"uri":...}]]], and any
				// further entries are ignored.
				JsonArray testCasesRefArray = testCaseRun.getAsJsonArray("testCases");
				if (testCasesRefArray == null || testCasesRefArray.size() <= 0) {
					continue;
				}

				JsonArray array2 = testCasesRefArray.get(0).getAsJsonArray();
				if (array2 == null || array2.size() <= 0) {
					continue;
				}

				JsonArray array3 = array2.get(0).getAsJsonArray();
				if (array3 == null || array3.size() <= 0) {
					continue;
				}

				JsonObject testCaseRef = array3.get(0).getAsJsonObject();
				String testCaseUri = testCaseRef.get("uri").getAsString();

				// The referenced uri must be among the item's own test cases. An unknown uri gives
				// null here and the run is skipped.
				JsonObject testCase = testCasesByUri.get(testCaseUri);
				if (testCase == null) {
					continue;
				}
				JsonElement preAction = testCase.get("preAction");
				if (preAction != null) {
					// Only present values are copied; a missing preAction or postAction leaves the
					// run's own property as it was.
					testCaseRun.addProperty("preAction", preAction.getAsString());
				}
				JsonElement postAction = testCase.get("postAction");
				if (postAction != null) {
					testCaseRun.addProperty("postAction", postAction.getAsString());
				}
			}
		}
	}

	private JsonObject loadTestCaseRuns(ExportRequest exportRequest) {
		ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);
		String jsonRequest = new Gson().toJson(itemBulkRequest);

		return cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getTestCaseRunUrl(), jsonRequest).getAsJsonObject();
	}
}
