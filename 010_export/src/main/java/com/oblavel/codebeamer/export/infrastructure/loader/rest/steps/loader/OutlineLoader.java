package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.CbRestApi;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataLoaderStep;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.LoaderUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Loads the flat outline of the tracker (nodes with an "id" or "uri" and their "chapter") and
 * gives each exported item its "chapter" and "level", the level being the number of dots of the
 * chapter, as for multi-tracker exports.
 */
public class OutlineLoader
		implements ExportDataLoaderStep {

	private final CbRestApi cbRestApi;

	private final LoaderUtil loaderUtil;

	public OutlineLoader(CbRestApi cbRestApi, LoaderUtil loaderUtil) {
		this.cbRestApi = cbRestApi;
		this.loaderUtil = loaderUtil;
	}

	@Override
	public void load(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
		JsonElement outlineElement = cbRestApi.sendGet(exportRequest.getCbExportCallbackUrls().getOutlineUrl());
		// A response that is not an array leaves every item without chapter and level, and no
		// error is raised.
		if (!outlineElement.isJsonArray()) {
			return;
		}

		Map<String, String> chapterById = new HashMap<>();
		for (JsonElement nodeElement : outlineElement.getAsJsonArray()) {
			JsonObject node = nodeElement.getAsJsonObject();
			// Nodes without a primitive "chapter" are skipped; for a repeated id the later node's
			// chapter wins.
			JsonElement chapter = node.get("chapter");
			if (chapter != null && chapter.isJsonPrimitive()) {
				chapterById.put(loaderUtil.getIdOfItem(node), chapter.getAsString());
			}
		}

		// Root must already hold "items", so this step runs after the items loader.
		JsonArray items = root.get("items").getAsJsonArray();
		for (JsonElement itemElement : items) {
			JsonObject item = itemElement.getAsJsonObject();
			String chapter = chapterById.get(loaderUtil.getIdOfItem(item));
			if (chapter != null) {
				item.addProperty("chapter", chapter);
				// Level is the number of dots: "1" gives 0, "1.1" gives 1, "3.1.2" gives 2.
				item.addProperty("level", StringUtils.countMatches(chapter, "."));
			}
		}
	}
}
