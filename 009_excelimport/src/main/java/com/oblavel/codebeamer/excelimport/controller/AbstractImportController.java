package com.oblavel.codebeamer.excelimport.controller;

import com.oblavel.codebeamer.excelimport.testrun.MaxConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

/**
 * Shared helpers for import endpoints that read the raw request body into temp files and read
 * limits from request headers.
 */
public class AbstractImportController {

    public static final String IMPORT_ID_HEADER = "importId";

    protected String getImportId(HttpServletRequest request) {
        return request.getHeader(IMPORT_ID_HEADER);
    }

    protected File createInputZipFile(HttpServletRequest request) throws IOException {
        return createInputFile(request, ".zip");
    }

    protected File createInputFile(HttpServletRequest request, String extension) throws IOException {
        final String importId = getImportId(request);
        // A missing header gives "null" in the file name prefix. createTempFile adds a unique
        // part, so the same id never collides.
        File inputFile = File.createTempFile("excel_import_inputFile_" + importId, extension);
        try (FileOutputStream outputStream = new FileOutputStream(inputFile)) {
            IOUtils.copy(request.getInputStream(), outputStream);
        }
        // The caller owns the file and must delete it.
        return inputFile;
    }

    protected File createResultZipFile(HttpServletRequest request) throws IOException {
        return createResultFile(request, ".zip");
    }

    protected File createResultFile(HttpServletRequest request, String extension) throws IOException {
        final String importId = getImportId(request);
        return File.createTempFile("excel_import_resultFile_" + importId, extension);
    }

    protected MaxConfig getMaxConfig(HttpServletRequest request) {
        int maxRows = getMaxValue(request, "maxRows");
        int maxColumns = getMaxValue(request, "maxColumns");
        int maxCells = getMaxValue(request, "maxCells");
        return new MaxConfig(maxRows, maxColumns, maxCells);
    }

    private int getMaxValue(HttpServletRequest request, String headerKey) {
        try {
            String headerValue = request.getHeader(headerKey);
            // A missing header (null) or bad number falls back to Integer.MAX_VALUE, so an absent
            // limit means no practical limit.
            return Integer.valueOf(headerValue);
        } catch (Throwable ex) {
            return Integer.MAX_VALUE;
        }
    }

}
