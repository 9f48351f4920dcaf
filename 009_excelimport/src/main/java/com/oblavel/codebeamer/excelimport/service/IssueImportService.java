/*
 * Runs one import end to end: it unpacks the request archive into a parsed ImportRequestContext
 * and a temp copy of the spreadsheet, has an ExcelLoader load that copy while working in a fresh
 * temp directory, and then zips that directory, plus the result as import_result.json, into the
 * result file. maxConfigUtil.start is called with the limits before any file work, and end is
 * called in a finally block, so each attempt is bracketed, failed ones included. Every temp file
 * and directory is removed in finally blocks, on success or failure.
 */
package com.oblavel.codebeamer.excelimport.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.excelimport.testrun.MaxConfig;
import com.oblavel.codebeamer.excelimport.utils.MaxConfigUtil;
import com.oblavel.codebeamer.excelimport.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IssueImportService {

	private final ObjectMapper jsonMapper;
	private final MaxConfigUtil maxConfigUtil;

	@Autowired
	public IssueImportService(
			final ObjectMapper jsonMapper,
			final MaxConfigUtil maxConfigUtil) {

		this.jsonMapper = jsonMapper;
		this.maxConfigUtil = maxConfigUtil;
	}

	public void doImport(
			final String importId,
			final File inputFile,
			final File resultFile,
			final MaxConfig maxConfig) throws IOException {

		// Both start as null so the finally block can pass whatever was created;
		// FileUtils.deleteQuietly accepts null and never throws.
		File excelInputTempFile = null;
		File importTempDirectory = null;

		try {

			maxConfigUtil.start(maxConfig);

			// A null suffix makes Java use ".tmp", and the import id in the prefix keeps
			// concurrent imports apart in the temp folder.
			excelInputTempFile = File.createTempFile("excel_import_" + importId + "_input_excel", null);
			final ImportRequestContext requestContext = unzipRequestContext(importId, inputFile, excelInputTempFile);

			final String importTempDirectoryPrefix = "excel_import_" + importId + "_directory_";
			importTempDirectory = Files.createTempDirectory(importTempDirectoryPrefix).toFile();

			if (!importTempDirectory.exists()) {
				throw new IllegalStateException("Failed to create import temp directory with prefix: " + importTempDirectoryPrefix);
			}

			// The loader gets the same directory that is zipped later, so anything it writes there
			// ends up in the result archive.
			final ExcelLoader excelLoader = new ExcelLoader(importTempDirectory, requestContext, maxConfigUtil);
			final ImportResult importResult = excelLoader.load(excelInputTempFile);

			zipImportResult(resultFile, importTempDirectory, importResult);

		} finally {

			// end runs before the deletions, and because deleteQuietly swallows failures, both
			// deletions still run.
			maxConfigUtil.end();
			FileUtils.deleteQuietly(excelInputTempFile);
			FileUtils.deleteQuietly(importTempDirectory);
		}
	}

	/**
	 * The JSON is written into the directory before zipping; reversing the order would leave it
	 * out of the archive, and a loader file with the same name would be overwritten.
	 */
	private void zipImportResult(
			final File resultFile,
			final File importTempDirectory,
			final ImportResult importResult) throws IOException {

		final String json = jsonMapper.writeValueAsString(importResult);
		final File jsonFile = Paths.get(importTempDirectory.getAbsolutePath(), "import_result.json").toFile();
		FileUtils.write(jsonFile, json, StandardCharsets.UTF_8);

		ZipUtil.zip(importTempDirectory.getAbsolutePath(), resultFile.toPath());
	}

	/**
	 * The archive must hold import_request.json and excelFile.xls at its top level; if either is
	 * absent, reading or copying fails with an IOException.
	 */
	private ImportRequestContext unzipRequestContext(
			final String importId,
			final File requestContextFile,
			final File excelInputTempFile) throws IOException {

		File tempDirectory = null;

		try {

			tempDirectory = Files.createTempDirectory("excel_import_" + importId + "_request_context_file_").toFile();
			ZipUtil.unzip(requestContextFile.getAbsolutePath(), tempDirectory);

			final String json = FileUtils.readFileToString(new File(tempDirectory.getAbsolutePath(), "import_request.json"), StandardCharsets.UTF_8);
			final ImportRequestContext importRequestContext = jsonMapper.readValue(json, ImportRequestContext.class);

			// The spreadsheet is copied out before the finally block deletes the extracted
			// directory, so the caller's file outlives the cleanup.
			FileUtils.copyFile(new File(tempDirectory, "excelFile.xls"), excelInputTempFile);

			return importRequestContext;

		} finally {
			FileUtils.deleteQuietly(tempDirectory);
		}
	}
}
