package com.oblavel.codebeamer.excelimport.controller;

import com.oblavel.codebeamer.excelimport.service.IssueImportService;
import com.oblavel.codebeamer.excelimport.testrun.MaxConfig;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
public class IssueImportController extends AbstractImportController {

	private static final Logger logger = LogManager.getLogger(IssueImportController.class);

	private final IssueImportService issueImportService;

	@Autowired
	public IssueImportController(IssueImportService issueImportService) {
		this.issueImportService = issueImportService;
	}

	/**
	 * Limited to the configured number of concurrent requests; excess requests get 429.
	 */
	@ParallelRequestGuard
	@PostMapping("/import-excel")
	public void importExcel(HttpServletRequest request, HttpServletResponse response) throws IOException {
		processRequest(request, response);
	}

	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		File inputFile = null;
		File resultFile = null;
		String importId = null;
		try {
			importId = getImportId(request);
			logger.info("Starting Remote excel import with importId: {}", importId);

			inputFile = createInputZipFile(request);
			// Both temp files are created before the import starts; the service fills the result
			// file.
			resultFile = createResultZipFile(request);
			final MaxConfig maxConfig = getMaxConfig(request);

			issueImportService.doImport(importId, inputFile, resultFile, maxConfig);

			response.setContentType("application/octet-stream");
			// The result zip is streamed as the response body.
			FileUtils.copyFile(resultFile, response.getOutputStream());
		} catch (final Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure becomes a 500 carrying the exception message. If output was already
			// partly streamed, the status may no longer take effect.
			HttpErrorUtils.sendError(response, HttpStatus.INTERNAL_SERVER_ERROR, e);
		} finally {
			// Temp files are always deleted, including on failure; deleteQuietly accepts null when
			// creation failed early.
			FileUtils.deleteQuietly(inputFile);
			FileUtils.deleteQuietly(resultFile);
			logger.info("Finished Remote excel import with importId: {}", importId);
		}
	}
}
