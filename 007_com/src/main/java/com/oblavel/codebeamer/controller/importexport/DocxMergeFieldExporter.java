/*
 * Produces a Word document with merge fields by handing the work to a separate Java process.
 * export checks the item count and reserves one of a limited number of process slots. It then
 * copies the chosen template to a temporary file, writes a JSON request describing the template,
 * output path, items and callback URLs, and runs the external jar on that request. The process
 * writes the temporary .docx whose File is returned; a non-zero exit code or an I/O error deletes
 * it and raises a RuntimeException. The slot counter is static, so the limit applies across all
 * instances in the JVM.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.google.gson.Gson;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.importexport.issue.CbExportCallbackUrls;
import com.oblavel.codebeamer.controller.importexport.issue.MergeFieldExportOptions;
import com.oblavel.codebeamer.controller.importexport.issue.MergeFieldExportRequest;
import com.oblavel.codebeamer.controller.support.traceability.export.TraceabilityBrowserExportCommand;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.command.CommandExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class DocxMergeFieldExporter {
	private static final Logger logger = Logger.getLogger(DocxMergeFieldExporter.class);
	/**
	 * Resolved once at class load: the templates directory with "/export" appended, handed to the
	 * external process as its library path.
	 */
	private static final String VELOCITY_LIB_PATH = (CBPaths.getInstance().getTemplatesDir()+"/"+"export");

	// property to define the maximum time allowed for a Word export in seconds, default is 600s
	private static final String PROPERTY_CB_EXPORT_WORD_TIMEOUT = "cb.export.word.timeout";
	// property to define the limit of parallel running word export processes
	private static final String PROPERTY_CB_EXPORT_WORD_PROCESS_LIMIT = "cb.export.word.process.limit";
	// default is 10
	private static final int MAX_EXPORT_RUN_PARALLEL = Integer.parseInt(System.getProperty(PROPERTY_CB_EXPORT_WORD_PROCESS_LIMIT, "10"));
	// count the number of running export processes
	private static final AtomicInteger numExportProcessStarted = new AtomicInteger(0);
	// the lock object used to restrict count of parallel processes
	private static final Object exportProcessLock = new Object();

	/**
	 * To export something as a Word doc with Merge fields with the command,
	 * @throws TooManyItemsDocxExportException if too many items are being requested to export
	 */
	public File export(HttpServletRequest request, RoundtripExportCommand command, Class entityType) throws TooManyItemsDocxExportException {
		// Checked before a process slot is reserved, so a rejected request never occupies a slot;
		// if the maximum is 500, then 501 items throw TooManyItemsDocxExportException.
		Collection<TrackerItemDto> items = command.getRequirements().values();
		if (items != null && items.size() > Config.getMaxAllowedWordExportItemCount()) {
			throw new TooManyItemsDocxExportException(items.size());
		}

		// The check and the increment must happen together under the lock, otherwise two threads
		// could both see 9 of 10 slots used and both start, giving 11.
		synchronized (exportProcessLock) {
			if (numExportProcessStarted.get() < MAX_EXPORT_RUN_PARALLEL) {
				numExportProcessStarted.incrementAndGet();
			} else {
				// Thrown before the try block, so the finally below does not decrement a slot that
				// was never taken.
				throw new RuntimeException("Maximum parallel process limit reached, try again later.");
			}
		}
		File exportFile = null;
		try {
			File templateFile =  this.getTemplateFile(request, command, entityType);
			// The returned file belongs to the caller; deleteOnExit removes it at JVM exit only if
			// the caller has not deleted it already.
			exportFile = File.createTempFile("exportAsDocx", ".docx");
			exportFile.deleteOnExit();

			MergeFieldExportRequest exportRequest = buildExportRequest(request, command, templateFile.getAbsolutePath(), VELOCITY_LIB_PATH, exportFile.getAbsolutePath());
			File requestFile = createRequestFile(exportRequest);

			// The request and template files are no longer needed once the external export has
			// produced its exit code, so both are deleted whatever that code is.
			int exitCode = runExportProcess(requestFile);
			requestFile.delete();
			templateFile.delete();
			if (exitCode != 0) {
				exportFile.delete();
				throw new RuntimeException("Export process exited with code " + exitCode);
			}
		} catch (IOException ex) {
			logger.error(ex.getMessage());
			if (exportFile != null && exportFile.exists()) {
				exportFile.delete();
			}
			throw new RuntimeException("Error during export.", ex);
		} finally {
			// Runs on every path after the slot was reserved, success or exception, so the count
			// returns to its former value.
			synchronized (exportProcessLock) {
				numExportProcessStarted.decrementAndGet();
			}
		}

		return exportFile;
	}

	/**
	 * Gathers ids, baseline, item chapters, changed items and callback URLs from the command into
	 * the object serialized for the external process. A TraceabilityBrowserExportCommand marks the
	 * request as multi-tracker, and without a baseline both baseline id and name are null.
	 */
	private MergeFieldExportRequest buildExportRequest(HttpServletRequest request, RoundtripExportCommand command, String templatePath, String velocityLibPath, String exportFilePath) {
		Integer projectId = command.getTracker().getHeadProjectId();
		Integer trackerId = command.getTrackerId();
		boolean multiTracker = command instanceof TraceabilityBrowserExportCommand;
		Integer baselineId = command.getBaseline() == null? null: command.getBaseline().getId();
		String baselineName = command.getBaseline() == null? null: command.getBaseline().getName();
		// Keeps every non test-run item and only those test runs without a parent, keyed by
		// getRelease() of each map key. The LinkedHashMap keeps the command's iteration order, so
		// values() and keySet() passed below stay aligned; when two entries share a key the first
		// id wins, e.g. "1.2" -> 10 then "1.2" -> 11 leaves only 1.2 -> 10.
		Map<String, Integer> chapterToItemId = command.getRequirements().entrySet().stream()
				.filter(entry -> !TrackerTypeDto.TESTRUN.equals(entry.getValue().getTracker().getType())
						|| (entry.getValue().getParent() == null))
				.collect(Collectors.toMap(entry -> entry.getKey().getRelease(), entry -> entry.getValue().getId(), (val1, val2) -> val1, () -> new LinkedHashMap<>()));
		// Only ids whose flag in the changed map is true are sent.
		List<Integer> changedItemIdList = command.getChangedRequirementIdMap().entrySet().stream().filter(entry -> entry.getValue()).map(entry -> entry.getKey()).collect(Collectors.toList());
		String cbUrl = Config.getCodeBeamerBaseUrl(true);

		MergeFieldExportOptions exportOptions = new MergeFieldExportOptions(command.isExternalLinks(), command.isContentEditable(), command.isPropertiesEditable(), command.isExportPluginsAsSource(), command.isExportReviewComments());
		// The same options object goes into both the callback URLs and the request.
		CbExportCallbackUrls urlsWithSecurityToken = CbExportCallbackUrls.getUrlsWithSecurityToken(cbUrl, request, projectId, trackerId, exportOptions);

		return new MergeFieldExportRequest(templatePath, velocityLibPath, exportFilePath, projectId, trackerId, multiTracker, baselineId, baselineName, chapterToItemId.values(), chapterToItemId.keySet(), changedItemIdList, command.getUser().getRealName(), cbUrl, urlsWithSecurityToken, exportOptions);
	}

	/**
	 * Starts "java -jar <export app jar> <request file>", with java resolved from the process
	 * search path and the log directory handed to the executor, and returns the exit code. The
	 * timeout property is read on each call, defaulting to 600 seconds; any exception from the
	 * executor is wrapped in a RuntimeException.
	 */
	private int runExportProcess(File requestFile) {
		List<String> args = new ArrayList<>();

		args.add("java");
		args.add("-jar");
		args.add(CBPaths.getInstance().getMsofficeExportAppJar().getAbsolutePath());
		args.add(requestFile.getAbsolutePath());

		int timeoutSeconds = Integer.parseInt(System.getProperty(PROPERTY_CB_EXPORT_WORD_TIMEOUT, "600"));

		try {
			CommandExecutor executor = new CommandExecutor().execCommand(args, CBPaths.getInstance().getLogDir(), timeoutSeconds);
			return executor.getExitCode();
		} catch (Exception e) {
			throw new RuntimeException("Error in export process", e);
		}

	}

	/**
	 * Copies the selected template stream into a new temporary .docx named after the template,
	 * closing the stream afterwards; a null selection throws RuntimeException. The name must
	 * contain a dot and the part before it needs at least three characters, as File.createTempFile
	 * requires; "spec.docx" gives the prefix "spec".
	 */
	private File getTemplateFile(HttpServletRequest request, RoundtripExportCommand command, Class entityType) throws IOException {
		Pair<String, InputStream> templatePair = command.getTemplateSelection().getTemplate(request, entityType, false, true, command.getExportKind());
		if (templatePair == null) {
			throw new RuntimeException("Template could not be found.");
		}
		String templateName = templatePair.getLeft();
		File templateFile = File.createTempFile(templateName.substring(0,templateName.indexOf('.')), ".docx");
		templateFile.deleteOnExit();
		try(InputStream templateStream = templatePair.getRight()) {
			Files.copy(templateStream, Paths.get(templateFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
		}
		return templateFile;
	}

	/**
	 * Serializes the request with Gson into a new temporary JSON file, whose path is the only
	 * argument passed to the external process.
	 */
	private File createRequestFile(MergeFieldExportRequest exportRequest) throws IOException {
		String exportRequestJson = new com.google.gson.Gson().toJson(exportRequest);
		if (logger.isDebugEnabled()) {
			// the request contains callback URLs with security tokens, so its content is not logged
			logger.debug("Export request created, length: " + exportRequestJson.length());
		}
		File requestFile = File.createTempFile("export-request-", ".json");
		requestFile.deleteOnExit();
		try (PrintWriter printWriter = new PrintWriter(requestFile.getAbsolutePath())) {
			printWriter.print(exportRequestJson);
		}
		return requestFile;
	}

}
