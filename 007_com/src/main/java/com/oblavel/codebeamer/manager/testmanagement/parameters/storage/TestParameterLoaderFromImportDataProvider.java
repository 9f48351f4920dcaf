/*
 * Turns tabular rows from an ImportDataProvider, such as a spreadsheet loader, into
 * TestParameters, with one row giving the names and the rows from a start index giving the values.
 * The two indexes default to 0 and 1 and are set through chainable setters before load is called.
 * Names are loaded before values, and a failure in either step is logged while the partly filled
 * result is returned instead of thrown.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

import com.oblavel.codebeamer.flow.form.ExcelLoader;
import com.oblavel.codebeamer.flow.form.ImportDataProvider;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class TestParameterLoaderFromImportDataProvider implements ITestParametersLoader {
    private static final Logger logger = Logger.getLogger(TestParameterLoaderFromImportDataProvider.class);

    /**
     * Each inner list is one row of cell values.
     */
    private ImportDataProvider<? extends List<List<?>>> importDataProvider;

    public TestParameterLoaderFromImportDataProvider(ImportDataProvider importDataProvider) {
        this.importDataProvider = importDataProvider;
    }

    public TestParameterLoaderFromImportDataProvider(ExcelLoader excelLoader) {
        this.importDataProvider = (ImportDataProvider) excelLoader;
    }

    /**
     * By default row 0 holds the names and data starts at row 1; both setters return this so calls
     * can be chained.
     */
    private int parameterNamesRowIndex = 0;
    private int firstDataRowIndex = 1;

    public int getParameterNamesRowIndex() {
        return parameterNamesRowIndex;
    }

    public TestParameterLoaderFromImportDataProvider setParameterNamesRowIndex(int parameterNamesRowIndex) {
        this.parameterNamesRowIndex = parameterNamesRowIndex;
        return this;
    }

    public int getFirstDataRowIndex() {
        return firstDataRowIndex;
    }

    public TestParameterLoaderFromImportDataProvider setFirstDataRowIndex(int firstDataRowIndex) {
        this.firstDataRowIndex = firstDataRowIndex;
        return this;
    }

    @Override
    public TestParameters load(InputStream input) throws IOException {
        logger.info("Importing data using provider:" + importDataProvider);

        TestParameters testParameters = new TestParameters();
        // Without a provider, load returns an empty TestParameters.
        if (importDataProvider != null) {
            List<List<?>> rawData = importDataProvider.load(input, null, null);
            if (logger.isDebugEnabled()) {
                logger.debug("Raw data from provider:" + rawData);
            }

            try {
                // A failure here skips value loading entirely, leaving a result with no names and
                // no values.
                loadParameterNames(testParameters, rawData);
            } catch (Throwable th) {
                logger.warn("Parameter name loading is failed", th);
                return testParameters; //give up and return with partial or no data.
            }

            try {
                loadParameterValues(testParameters, rawData);
            } catch (Throwable th) {
                logger.warn("Parameter values loading is failed", th);
                return testParameters;//give up and return with partial or no data.
            }
        }
        return testParameters;
    }


    protected void loadParameterNames(TestParameters testParameters, List<List<?>> rawData) {
        // An index past the last row throws here, and load catches it.
        List<?> namesRow = rawData.get(parameterNamesRowIndex);
        int idx = 0;
        List<String> parameterNames = new ArrayList<>();
        for (Object nameObj : namesRow) {
            // A null cell is named by its position, so a null third cell becomes "column2".
            String name = nameObj == null ? "column" + idx : String.valueOf(nameObj);
            parameterNames.add(name);
            idx++;
        }
        testParameters.setParameterNames(parameterNames);
        logger.info("Parameter names loaded:<" + parameterNames + ">");
    }

    protected void loadParameterValues(TestParameters testParameters, List<List<?>> rawData) {
        // A view of the rows from firstDataRowIndex to the end: with 5 rows and index 1, rows 1 to
        // 4 become values. If both indexes are 0, the names row is also loaded as data, and an
        // index above the row count throws, which load catches.
        List<List<?>> inputRows = rawData.subList(firstDataRowIndex, rawData.size());
        testParameters.setParameterValues(inputRows);
        testParameters.compactValues(null, null);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
