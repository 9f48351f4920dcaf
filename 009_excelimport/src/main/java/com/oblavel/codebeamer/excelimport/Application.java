package com.oblavel.codebeamer.excelimport;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.oblavel.codebeamer.excelimport.service.IssueImportService;
import com.oblavel.codebeamer.excelimport.testrun.ImportData;
import com.oblavel.codebeamer.excelimport.testrun.MaxConfig;
import com.oblavel.codebeamer.excelimport.testrun.TestRunImportService;
import com.oblavel.codebeamer.excelimport.utils.ImportIdHolder;
import com.oblavel.codebeamer.excelimport.utils.SafeStopWatch;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.Assert;

@SpringBootApplication
public class Application {

	private static final Logger logger = LogManager.getLogger(Application.class);

	private static final String JVM_RUN_MODE = "jvmRunMode";

	// JVM run modes
	private static final String ISSUE_IMPORT_RUN_MODE = "issueImport";
	private static final String TEST_RUN_IMPORT_RUN_MODE = "testRunImport";

	/**
	 * Runs one import in this JVM when any argument equals "jvmRunMode"; otherwise starts the
	 * Spring Boot web application with the same arguments.
	 */
	public static void main(String[] args) throws Exception {
		if (isSingleImportRun(args)) {
			verifyArgumentsAreCorrectForSingleImportRun(args);
			runMeasuredSingleImport(args);
		} else {
			SpringApplication.run(Application.class, args);
		}
	}

	private static boolean isSingleImportRun(String[] args) {
		// Matches the flag at any position and case-sensitively, while runSingleImport then
		// requires it at index 0, ignoring case.
		return Arrays.asList(args).contains(JVM_RUN_MODE);
	}

	private static void verifyArgumentsAreCorrectForSingleImportRun(String[] args) {
		// Exactly nine arguments: the flag, run mode, import id, three file paths and three
		// limits. Any other count fails before the import id is set.
		if (args.length != 9) {
			throw new IllegalArgumentException(
				"JVM run mode has incorrect number of arguments, expected is 9, actual is " + args.length +
							", the version of the excel-import application is probably incorrect");
		}
	}

	private static void runMeasuredSingleImport(String[] args) {
		SafeStopWatch.measure(
			() -> runSingleImport(args),
			(taskTimeMillis, usedMemory) ->
				logger.info("Import ({}) took {}ms, used memory: {}", ImportIdHolder.getImportId(), taskTimeMillis, usedMemory)
		);
	}

	/**
	 * Runs a single import in JVM run mode. Expected arguments:
	 * <p>jvmRunMode [RUN_MODE] [IMPORT_ID] [EXCEL_FILE_PATH] [RESULT_FILE_PATH] [ERROR_FILE_PATH]
	 * [MAX_ROWS] [MAX_COLUMNS] [MAX_CELLS]
	 */
	private static void runSingleImport(final String[] args) throws IOException {
		String importId = null;
		File errorFile = null;
		try {
			final String jvmRunModeFlag = args[0];
			final String runMode = args[1];

			// A flag found elsewhere in the arguments but not first fails here, and that failure
			// is written to the error file.
			Assert.isTrue(StringUtils.equalsIgnoreCase(jvmRunModeFlag, JVM_RUN_MODE), "Must be " + JVM_RUN_MODE);

			importId = args[2];
			// Set before the import so that log lines, including the measured timing, carry this
			// id.
			ImportIdHolder.setImportId(importId);
			final File requestContextFile = new File(args[3]);
			final File resultFile = new File(args[4]);
			errorFile = new File(args[5]);
			final MaxConfig maxConfig = getMaxConfig(args);

			logger.info("Starting JVM excel import with importId ({}) in ({}) mode", importId, runMode);

			doImportByRunMode(runMode, importId, requestContextFile, resultFile, maxConfig);
		} catch (final Exception e) {
			// The error file stays null if the failure happens before its path is read, so nothing
			// is written then. The exception is rethrown after writing.
			if (errorFile != null) {
				FileUtils.write(errorFile, e.getLocalizedMessage());
			}
			throw e;
		} finally {
			logger.info("Finished JVM excel import with importId: {}", importId);
		}
	}

	private static void doImportByRunMode(String runMode, String importId, File inputFile, File resultFile, MaxConfig maxConfig)
		throws IOException {
		// A separate annotation context scans only these packages, so the single run avoids
		// starting the web layer.
		final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
			"com.oblavel.codebeamer.excelimport.service",
			"com.oblavel.codebeamer.excelimport.utils",
			"com.oblavel.codebeamer.excelimport.testrun"
		);

		switch (runMode) {
			case ISSUE_IMPORT_RUN_MODE -> {
				IssueImportService issueImportService = context.getBean(IssueImportService.class);
				issueImportService.doImport(importId, inputFile, resultFile, maxConfig);
			}
			case TEST_RUN_IMPORT_RUN_MODE -> {
				TestRunImportService testRunImportService = context.getBean(TestRunImportService.class);
				XmlMapper testRunXmlMapper = context.getBean("testRunXmlMapper", XmlMapper.class);
				ImportData xmlResultData = testRunImportService.doImport(importId, inputFile, maxConfig);
				// Test run results are serialised as XML into the result file, whereas the issue
				// import service writes its result file itself.
				testRunXmlMapper.writeValue(resultFile, xmlResultData);
			}
			default -> throw new IllegalArgumentException("Not supported runMode: " + runMode);
		}
	}

	private static MaxConfig getMaxConfig(String[] args) {
		int maxRows = getMaxValue(args, 6);
		int maxColumns = getMaxValue(args, 7);
		int maxCells = getMaxValue(args, 8);
		return new MaxConfig(maxRows, maxColumns, maxCells);
	}

	private static int getMaxValue(String[] args, int index) {
		try {
			return Integer.valueOf(args[index]);
		} catch (Throwable ex) {
			// A missing, non-numeric or out-of-range value makes that limit Integer.MAX_VALUE,
			// which means no practical limit.
			return Integer.MAX_VALUE;
		}
	}

}
