/*
 * Adds per-user review statuses and the last review to the items of root. One bulk request is
 * POSTed to the review statistics URL, and the response is an object keyed by item id. For each
 * item with an object under its id, mapStatus rewrites every status in "statusByUser" from the
 * server code to display text. The array and "lastReview" are then stored on the item as
 * "reviewStatus" and "lastReview". Items without an entry keep their previous content.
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
 * CbRestLoader to fetch the review status.
 */
public class ReviewStatLoader
		implements ExportDataLoaderStep {
	
	private final CbRestApi cbRestApi;

	private final ItemBulkRequestMapper itemBulkRequestMapper;

	private final LoaderUtil loaderUtil;
	
	private static final String JSON_FIELD_STATUS = "status";

	public ReviewStatLoader(CbRestApi cbRestApi, ItemBulkRequestMapper itemBulkRequestMapper, LoaderUtil loaderUtil) {
		this.cbRestApi = cbRestApi;
		this.itemBulkRequestMapper = itemBulkRequestMapper;
		this.loaderUtil = loaderUtil;
	}
	
	@Override
	public void load(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
		ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);
		String jsonRequest = new Gson().toJson(itemBulkRequest);

		JsonElement reviewStatRootElement = cbRestApi.sendPost(exportRequest.getCbExportCallbackUrls().getReviewStatUrl(), jsonRequest);
		JsonObject reviewStatRoot = reviewStatRootElement.getAsJsonObject();

		JsonArray items = root.get("items").getAsJsonArray();
		for (JsonElement itemElement : items) {
			JsonObject item = itemElement.getAsJsonObject();
			String itemUri = item.get("uri").getAsString();
			String itemId = loaderUtil.getIdFromUri(itemUri);

			JsonElement reviewStatElement = reviewStatRoot.get(itemId);
			if (reviewStatElement != null && reviewStatElement.isJsonObject()) {
				JsonObject reviewStatObject = reviewStatElement.getAsJsonObject();
				JsonObject lastReview = reviewStatObject.getAsJsonObject("lastReview");
				JsonArray statusByUser = reviewStatObject.getAsJsonArray("statusByUser");
				// The status objects are changed in place, so the item receives this same array
				// already rewritten.
				for (JsonElement statusElement : statusByUser) {
					JsonObject statusObject = statusElement.getAsJsonObject();
					String cbStatus = statusObject.getAsJsonPrimitive(JSON_FIELD_STATUS).getAsString();
					String statusText = mapStatus(cbStatus);
					statusObject.remove(JSON_FIELD_STATUS);
					statusObject.addProperty(JSON_FIELD_STATUS, statusText);
				}
				item.add("reviewStatus", statusByUser);
				// If the response object has no "lastReview", Gson stores JSON null under this
				// key.
				item.add("lastReview", lastReview);
			}
		}
	}

	/**
	 * Turns a server status code into export text: "ACCEPTED" gives "Approved" and "REJECTED"
	 * gives "Needs More Work". Every other code, including unknown ones, gives "Not Reviewed".
	 */
	private final String mapStatus(String cbStatus) {
		switch (cbStatus) {
			case "ACCEPTED":
				return "Approved";
			case "REJECTED":
				return "Needs More Work";
			default:
				return "Not Reviewed";
		}
	}
}
