package com.oblavel.codebeamer.excelimport.controller;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.oblavel.codebeamer.excelimport.testrun.ImportData;
import com.oblavel.codebeamer.excelimport.testrun.MaxConfig;
import com.oblavel.codebeamer.excelimport.testrun.TestRunImportService;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TestRunImportController extends AbstractImportController {

    private static final Logger logger = LogManager.getLogger(TestRunImportController.class);

    private final TestRunImportService testRunImportService;
    private final XmlMapper testRunXmlMapper;

    @Autowired
    public TestRunImportController(TestRunImportService testRunImportService, @Qualifier("testRunXmlMapper") XmlMapper testRunXmlMapper) {
        this.testRunImportService = testRunImportService;
        this.testRunXmlMapper = testRunXmlMapper;
    }

    /**
     * Shares one concurrency counter with the issue import endpoint.
     */
    @ParallelRequestGuard
    @PostMapping(value = "/import-test-run-excel")
    public void importTestRun(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doImport(request, response);
    }

    private void doImport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        File inputFile = null;
        String importId = null;
        try {
            importId = getImportId(request);
            // Limits are read before the body is copied, so they show in the start log.
            final MaxConfig maxConfig = getMaxConfig(request);
            logger.info("Starting Remote excel import with importId: ({}), with maxConfig: {}", importId, maxConfig);

            // The body is stored as an .xlsx file; there is no zip wrapping here, unlike the issue
            // import.
            inputFile = createInputFile(request, ".xlsx");

            ImportData data = testRunImportService.doImport(importId, inputFile, maxConfig);

            response.setContentType("application/octet-stream");
            // XML goes straight to the response with no result temp file. If writing fails midway,
            // the 500 may be sent after part of the body.
            testRunXmlMapper.writeValue(response.getOutputStream(), data);
        } catch (final Exception e) {
            logger.error(e.getMessage(), e);
            HttpErrorUtils.sendError(response, HttpStatus.INTERNAL_SERVER_ERROR, e);
        } finally {
            // Only the input file needs cleanup; a null file from an early failure is ignored.
            FileUtils.deleteQuietly(inputFile);
            logger.info("Finished Remote excel import with importId: {}", importId);
        }
    }

}
