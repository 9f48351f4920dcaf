/*
 * Runs an export from a template file on disk into memory, then writes the result to the request's
 * export file path and passes it to the caller's callback. exportAsync only adds Spring's @Async
 * to exportSync, so when it is called through a Spring proxy with async enabled the same work runs
 * on an executor thread. The export is buffered fully in a byte array so the same bytes can be
 * written to disk and also streamed to the callback.
 */
package com.oblavel.codebeamer.export.msword.application;

import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.msword.application.controller.WordExportController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;

public class DefaultExportService implements ExportService {

	private final static Logger logger = LoggerFactory.getLogger(WordExportController.class);

	private final Exporter exporter;

	public DefaultExportService(Exporter exporter) {
		this.exporter = exporter;
	}

	@Override
	@Async
	public void exportAsync(ExportRequest exportRequest, BiConsumer<InputStream, ExportRequest> callback) {
		exportSync(exportRequest, callback);
	}

	@Override
	public void exportSync(ExportRequest exportRequest, BiConsumer<InputStream, ExportRequest> callback) {
		logger.info("Export started based on template \"{}\"", exportRequest.getTemplatePath());
		byte[] exportBytes = null;
		try (InputStream templateDocxStream = new FileInputStream(exportRequest.getTemplatePath())) {
			try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
				// Runtime failures from the exporter, such as CbExportException, are not caught
				// here and leave the method before anything is saved.
				exporter.export(exportRequest, templateDocxStream, outputStream);
				exportBytes = outputStream.toByteArray();
			}
		} catch (IOException e) {
			logger.error("Could not open template file.", e);
		}
		// exportBytes stays null when the template cannot be opened or a stream fails to close;
		// then neither the file nor the callback is produced, though completion is still logged.
		if (exportBytes != null) {
			// A failed local save is only logged, so the callback still receives the result.
			saveResultLocally(exportBytes, exportRequest.getExportFilePath(), false);
			sendResult(exportBytes, exportRequest, callback);
		}
		logger.info("Export completed.");
	}

	private void sendResult(byte[] exportBytes, ExportRequest exportRequest, BiConsumer<InputStream, ExportRequest> callback) {
		// The stream is closed once accept returns, so the callback must consume it before
		// returning.
		try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(exportBytes)) {
			callback.accept(byteArrayInputStream, exportRequest);
		} catch (IOException e) {
			throw new CbExportException("Error", e);
		}
	}

	@SuppressWarnings("Duplicates")
	private void saveResultLocally(byte[] exportBytes, String targetDocxPath, boolean open) {
		logger.info("Saving target file \"{}\"", targetDocxPath);
		boolean success = false;
		try (FileOutputStream fileOutputStream = new FileOutputStream(targetDocxPath)){
			fileOutputStream.write(exportBytes);
			success = true;
		} catch (IOException e) {
			logger.warn("Could not save result locally", e);
		}
		if (success) {
			logger.info("Target file saved \"{}\"", targetDocxPath);
			// The only call above passes false, so this launch branch is not taken from
			// exportSync.
			if (open) {
				Runtime rt = Runtime.getRuntime();
				try {
					rt.exec("\"C:\\Program Files (x86)\\Microsoft Office\\root\\Office16\\WINWORD.EXE\" " + targetDocxPath);
				} catch (IOException e) {
					logger.warn("Could not start Word", e);
				}
			}
		}
	}

	private String localRenderedDocumentPath(String templateDocxPath) {
		String currentThreadName = Thread.currentThread().getName();
		return  System.getProperty("user.dir") + "/out_" + new File(templateDocxPath).getName().replaceAll("\\.docx","-") + currentThreadName + ".docx";
	}

}
