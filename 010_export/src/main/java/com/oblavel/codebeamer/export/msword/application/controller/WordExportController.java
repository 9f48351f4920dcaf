/*
 * Receives a JSON export request over JAX-RS under /export, turns it into an ExportRequest with
 * Gson and checks its required fields. It then hands the request to the application's async export
 * service, passing the upload service's uploadResultDocument as the callback, and answers with an
 * empty 200 response. A GET on test returns fixed text.
 */
package com.oblavel.codebeamer.export.msword.application.controller;

import com.google.gson.Gson;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.msword.application.WordExportRestApp;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

@Path("/export")
public class WordExportController { //NOSONAR

    private final static Logger logger = LoggerFactory.getLogger(WordExportController.class);

	@GET
	@Path("test")
	@Produces(MediaType.TEXT_PLAIN)
	public String test() {
		return "Test";
	}

	/**
	 * Parses the JSON export request, validates it and starts the export asynchronously;
	 * the resulting document is uploaded once the export is done.
	 */
	@POST
	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response triggerExportProcess(final String requestBody) {
		final Gson gson = new Gson();
		final ExportRequest exportRequest = gson.fromJson(requestBody, ExportRequest.class);

		// Spring's Assert throws IllegalArgumentException for a null request, a missing projectId,
		// or a null or empty itemIdList, so an invalid request is never queued; an empty body
		// parses to null and fails the first check.
		validateExportRequest(exportRequest);

		// Does not wait for the export, so the OK response only means the request was accepted.
		WordExportRestApp.getAsyncExportService().exportAsync(exportRequest, WordExportRestApp.getUploadExportDocumentService()::uploadResultDocument);

		return Response.ok().build();
	}

	private void validateExportRequest(final ExportRequest exportRequest) {
		Assert.notNull(exportRequest, "exportRequest");
		Assert.notNull(exportRequest.getProjectId(), "exportRequest.projectId");
		Assert.notNull(exportRequest.getItemIdList(), "exportRequest.itemIdList");
		Assert.notEmpty(exportRequest.getItemIdList(), "exportRequest.itemIdList");
	}
}
