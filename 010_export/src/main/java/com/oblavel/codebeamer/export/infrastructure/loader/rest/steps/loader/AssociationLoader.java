package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.CbExportDataLoaderException;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.CbRestApi;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataLoaderStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ItemBulkRequestMapper;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.LoaderUtil;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.dto.ItemBulkRequest;

/**
 * Loader for the associations of the items: each item gets "assocOut" (associations whose "from"
 * is the item) and "assocIn" (those whose "to" is the item).
 */
public class AssociationLoader
		implements ExportDataLoaderStep {

	private final CbRestApi cbRestApi;

	private final ItemBulkRequestMapper itemBulkRequestMapper;

	private final LoaderUtil loaderUtil;

	public AssociationLoader(CbRestApi cbRestApi, ItemBulkRequestMapper itemBulkRequestMapper, LoaderUtil loaderUtil) {
		this.cbRestApi = cbRestApi;
		this.itemBulkRequestMapper = itemBulkRequestMapper;
		this.loaderUtil = loaderUtil;
	}

	@Override
	public void load(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
		ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);
		// The body as JSON text; its field names are those of ItemBulkRequest.
		String jsonRequest = new Gson().toJson(itemBulkRequest);

		// One POST loads the associations of all items, as one array.
		String url = exportRequest.getCbExportCallbackUrls().getAssociationUrl();
		JsonElement associationsElement = cbRestApi.sendPost(url, jsonRequest);
		if (!associationsElement.isJsonArray()) {
			throw new CbExportDataLoaderException("Endpoint should return an array of associations: " + url);
		}
		JsonArray associations = associationsElement.getAsJsonArray();

		// root must hold an "items" array of objects.
		JsonArray items = root.get("items").getAsJsonArray();
		for (JsonElement itemElement : items) {
			JsonObject item = itemElement.getAsJsonObject();
			String itemId = loaderUtil.getIdOfItem(item);

			JsonArray assocOut = new JsonArray();
			JsonArray assocIn = new JsonArray();
			// Every association is checked against every item, e.g. 100 items and 1000
			// associations give 100000 checks.
			for (JsonElement associationElement : associations) {
				JsonObject association = associationElement.getAsJsonObject();
				if (isItem(association.get("from"), item, itemId)) {
					assocOut.add(association);
				}
				// Not an else: an association from the item to itself lands in both lists.
				if (isItem(association.get("to"), item, itemId)) {
					assocIn.add(association);
				}
			}
			// Replaces any "assocOut" or "assocIn" the item had; an item without associations gets
			// empty arrays.
			item.add("assocOut", assocOut);
			item.add("assocIn", assocIn);
		}
	}

	/**
	 * An end of an association refers to the item when it has the item's "uri", or, without a
	 * uri, the item's "id".
	 */
	private boolean isItem(JsonElement endElement, JsonObject item, String itemId) {
		if (endElement == null || !endElement.isJsonObject()) {
			return false;
		}
		JsonObject end = endElement.getAsJsonObject();
		// When the end has a uri, that decides alone: an item without a uri does not match, and
		// the id is not tried.
		if (end.has("uri")) {
			return item.has("uri") && end.get("uri").getAsString().equals(item.get("uri").getAsString());
		}
		// itemId may come from the item's uri, so an end with only an id can still match an item
		// that has no "id".
		return end.has("id") && end.get("id").getAsString().equals(itemId);
	}
}
