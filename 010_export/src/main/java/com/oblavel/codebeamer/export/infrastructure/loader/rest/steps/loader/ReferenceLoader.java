/*
 * Attaches downstream and upstream references to every item in root's "items" array. load builds
 * one bulk request from the export request and runs loadReferences once per direction, so two POST
 * calls are made, each answered with an object keyed by item id. An item with an array under its
 * id gets that array under a property named after the direction, after setReferenceFieldNames has
 * marked which field of each reference points back at that item. Items without an entry are left
 * unchanged.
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
 * Loader for downstream and upstream references.
 */
public class ReferenceLoader
		implements ExportDataLoaderStep {

	private final CbRestApi cbRestApi;

	private final ItemBulkRequestMapper itemBulkRequestMapper;

	private final LoaderUtil loaderUtil;

	public ReferenceLoader(CbRestApi cbRestApi, ItemBulkRequestMapper itemBulkRequestMapper, LoaderUtil loaderUtil) {
		this.cbRestApi = cbRestApi;
		this.itemBulkRequestMapper = itemBulkRequestMapper;
		this.loaderUtil = loaderUtil;
	}

	@Override
	public void load(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
		ItemBulkRequest itemBulkRequest = itemBulkRequestMapper.map(exportRequest);

		// Downstream runs first. Both calls send the same request body; only the URL and the
		// target property differ.
		loadReferences(exportRequest, itemBulkRequest, root, "downstream");
		loadReferences(exportRequest, itemBulkRequest, root, "upstream");
	}

	private void loadReferences(ExportRequest exportRequest, ItemBulkRequest itemBulkRequest, JsonObject root, String direction) {
		String jsonRequest = new Gson().toJson(itemBulkRequest);

		// Any direction other than "downstream" selects the upstream URL.
		String url = "downstream".equals(direction)
				? exportRequest.getCbExportCallbackUrls().getDownstreamRefUrl()
				: exportRequest.getCbExportCallbackUrls().getUpstreamRefUrl();
		JsonElement refRootElement = cbRestApi.sendPost(url, jsonRequest);
		JsonObject refRoot = refRootElement.getAsJsonObject();

		JsonArray items = root.get("items").getAsJsonArray();

		for (JsonElement itemElement : items) {
			JsonObject item = itemElement.getAsJsonObject();
			String itemUri = item.get("uri").getAsString();
			String itemId = loaderUtil.getIdFromUri(itemUri);

			JsonElement referencesElement = refRoot.get(itemId);
			// A missing id or a non-array value leaves the item without this direction's property.
			if (referencesElement != null && referencesElement.isJsonArray()) {
				setReferenceFieldNames(item, referencesElement.getAsJsonArray());
				item.add(direction, referencesElement.getAsJsonArray());
			}
		}
	}

	/**
	 * Marks each reference with the field through which it refers to the given item. For example,
	 * a reference {"field":["A","B"],"A":[{"uri":"x"}],"B":[{"uri":"y"}]} on an item whose uri is
	 * "x" gets "fieldName":"A". If several listed fields contain the item, the last one checked
	 * wins.
	 */
	private void setReferenceFieldNames(JsonObject item, JsonArray references) {
		for (JsonElement refElement : references) {
			JsonObject ref = refElement.getAsJsonObject();
			// The server lists "field" only for references made through a field, and leaves out
			// the fields the user may not read.
			if (!ref.has("field")) {
				continue;
			}
			JsonArray fieldArray = ref.get("field").getAsJsonArray();
			for (JsonElement fieldElement : fieldArray) {
				String field = fieldElement.getAsString();
				if (!ref.has(field) || !ref.get(field).isJsonArray()) {
					continue;
				}
				JsonArray referredItemArray = ref.get(field).getAsJsonArray();
				for (JsonElement referredItemElement : referredItemArray) {
					JsonObject referredItem = referredItemElement.getAsJsonObject();
					// Compares the uri values as JSON elements, so a match needs the same type and
					// value.
					if (item.get("uri").equals(referredItem.get("uri"))) {
						ref.addProperty("fieldName", field);
					}
				}
			}
		}
	}
}
