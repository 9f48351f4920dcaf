package com.oblavel.codebeamer.export.infrastructure.loader.rest.steps.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.CbRestApi;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.ExportDataLoaderStep;

/**
 * CbRestLoader to fetch the definition of the project of the export.
 */
public class ProjectDefinitionLoader
		implements ExportDataLoaderStep {

	private final CbRestApi cbRestApi;

	public ProjectDefinitionLoader(CbRestApi cbRestApi) {
		this.cbRestApi = cbRestApi;
	}

	@Override
	public void load(ExportRequest exportRequest, ExportContext exportContext, JsonObject root) {
		int projectId = exportRequest.getProjectId();

		JsonElement jsonElement = cbRestApi.sendGet(exportRequest.getCbExportCallbackUrls().getProjectUrl());
		// A response that is not a JSON object throws here, so the export stops.
		JsonObject project = jsonElement.getAsJsonObject();
		// The project id from the export request is written into the fetched definition, as for
		// the tracker.
		project.addProperty("id", Integer.valueOf(projectId));

		// This replaces any "project" already in root.
		root.add("project", project);
	}
}
