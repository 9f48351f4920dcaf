/*
 * Command-line entry point that runs one export synchronously. It obtains an ExportRequest, builds
 * the Spring context, and hands the request to the export service, with the upload service as the
 * result callback.
 */
package com.oblavel.codebeamer.export.msword.application;

import com.google.gson.Gson;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.msword.application.context.VelocityContextDi;

import java.io.File;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class WordExportAppMain {

	private final static Logger logger = LoggerFactory.getLogger(WordExportAppMain.class);

	public static void main(String[] args) throws Exception {
		logger.info("Args: {}", args);

		// With no argument, the program ends without exporting anything.
		if (args.length < 1) {
			return;
		}

		ExportRequest exportRequest;
		// The word test selects the built-in request with internal links, no plugins, non-editable
		// content and properties, and review comments on. Any other argument is read as the path
		// to a JSON request file.
		if ("test".equals(args[0])) {
			exportRequest = TestExportRequests.getTestExportRequest(false, false, false, false, true);
		} else {
			// export request
			String requestFilePath = args[0];
			logger.debug("ExportRequest path: " + requestFilePath);
			Scanner scanner = new Scanner(new File(requestFilePath));
			// The \A delimiter makes the whole file one token, and an empty file makes next()
			// throw NoSuchElementException.
			String request = scanner.useDelimiter("\\A").next();
			exportRequest = new Gson().fromJson(request, ExportRequest.class);
			logger.debug("ExportRequest: " + exportRequest.toString());
		}

		// This is set before the context is built, the same order the REST entry point uses.
		VelocityContextDi.setVelocityLibPath(exportRequest.getVelocityLibPath());

		// Spring context
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext("com.oblavel.codebeamer.export.msword.application.context");

		ExportService exportService = (ExportService) ctx.getBean("exportService");
		UploadExportDocumentService uploadExportDocumentService = ctx.getBean("uploadExportDocumentService", UploadExportDocumentService.class);

		exportService.exportSync(exportRequest, uploadExportDocumentService::uploadResultDocument);
	}
}
