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
 * Loader for the revision history of the items.
 */
public class HistoryLoader
		implements ExportDataLoaderStep {

	private final CbRestApi cbRestApi;

	private final ItemBulkRequestMapper itemBulkRequestMapper;

	private final LoaderUtil loaderUtil;

	public HistoryLoader(CbRestApi cbRestApi, ItemBulkRequestMapper itemBulkRequestMapper, LoaderUtil loaderUtil) {
		this.cbRestApi = cbRestApi;
		this.itemBulkRequestMapper = itemBulkRequestMapper;
		this.loaderUtil = loaderUtil;
	}

	@Override
	public void load(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
		// The mapper decides which items the single POST asks history for, so its request must
		// cover every item in root.
		ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);
		String jsonRequest = new Gson().toJson(itemBulkRequest);

		// One POST loads the revisions of all items. The response is a JSON object keyed by item id.
		JsonObject historyRoot = cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getHistoryUrl(), jsonRequest)
				.getAsJsonObject();

		// Root must already hold an "items" array, so this step runs after the items are loaded;
		// without it this line throws.
		JsonArray items = root.get("items").getAsJsonArray();
		for (JsonElement itemElement : items) {
			JsonObject item = itemElement.getAsJsonObject();
			// The response is keyed by id, so the id is cut from the item's uri.
			String itemId = loaderUtil.getIdFromUri(item.get("uri").getAsString());

			// Items missing from the response, or mapped to something other than an array, get no
			// "history" key at all rather than an empty one.
			JsonElement historyElement = historyRoot.get(itemId);
			if (historyElement != null && historyElement.isJsonArray()) {
				item.add("history", historyElement.getAsJsonArray());
			}
		}
	}
}
