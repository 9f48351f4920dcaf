/*
 * Turns an uploaded .xlsx workbook's "Run in Excel" sheet into an ImportData. The rows before the
 * first empty row yield the run id from column A, and the next row is the header. The remaining
 * rows are grouped into test case runs by their TEST_RUN cell. Every row passes through a wrapper
 * that counts non-empty rows on maxConfigUtil, and header and step parsing also count columns and
 * cells there. maxConfigUtil.start runs before any row is read, and maxConfigUtil.end plus the
 * merge-region cleanup run in finally on success and failure alike.
 */
package com.oblavel.codebeamer.excelimport.testrun;

import com.google.common.collect.ImmutableList;
import com.oblavel.codebeamer.excelimport.utils.MaxConfigUtil;
import com.oblavel.codebeamer.excelimport.utils.POIExcelUtils;
import com.oblavel.codebeamer.excelimport.utils.POIMergeRegionsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class TestRunImportService {

    private static final Logger logger = LogManager.getLogger(TestRunImportService.class);

    /**
     * Each of these names must be present among the upper-cased header keys built by
     * findColumnIndexes, matched exactly, or the import aborts naming the first one missing.
     */
    private static final List<String> STANDARD_COLUMN_NAMES = ImmutableList.of(
            PredefinedExcelColumn.PRE_ACTION.getColumnName(),
            PredefinedExcelColumn.TEST_RUN.getColumnName(),
            PredefinedExcelColumn.RUNNING_TIME.getColumnName(),
            PredefinedExcelColumn.RUN_RESULT.getColumnName(),
            PredefinedExcelColumn.SEQUENCE.getColumnName(),
            PredefinedExcelColumn.ACTUAL_RESULT.getColumnName(),
            PredefinedExcelColumn.EXPECTED_RESULT.getColumnName());
    private final MaxConfigUtil maxConfigUtil;

    @Autowired
    public TestRunImportService(final MaxConfigUtil maxConfigUtil) {
        this.maxConfigUtil = maxConfigUtil;
    }

    /**
     * Steps run in a fixed order on one shared row iterator: run-id block, then header row, then
     * test case groups. Each step consumes rows, so reordering them would misread the sheet.
     */
    public ImportData doImport(final String importId,
                               final File uploadedFile,
                               MaxConfig maxConfig) {
        logger.info("Starting import process with importId ({}) for input file: {}", importId, uploadedFile);

        // Rejects a null or zero-length file before any stream or workbook is opened.
        checkUploadedFileSizeAndExtension(uploadedFile);

        try (InputStream inputStream = new FileInputStream(uploadedFile);
             Workbook workbook = new XSSFWorkbook(inputStream)) {

            maxConfigUtil.start(maxConfig);
            Sheet runInExcelSheet = workbook.getSheet("Run in Excel");
            if (runInExcelSheet == null) {
                throw new RuntimeException("Run in Excel Sheet is missing.");
            }

            // The wrapper increments the row counter only for non-empty rows, so blank separator
            // rows are passed through but not counted.
            Iterator<Row> rowIterator = new RowIteratorWrapper(runInExcelSheet.iterator(), maxConfigUtil);

            // Get Test Run Id
            Integer excelRunId = obtainRunIdFromExcel(readHeader(rowIterator));

            // readHeader has already consumed the first empty row, so the row after it must be the
            // column header row.
            if (!rowIterator.hasNext()) {
                throw new RuntimeException("Missing header row.");
            }

            // Get column names
            Row row = rowIterator.next();
            // findHeaders and findColumnIndexes read the same row. Headers keep the original text
            // of non-blank cells, while the index map uses upper-cased keys; a duplicated header
            // name keeps its first map position but takes the later column index.
            List<Header> headers = findHeaders(row);

            // Map the upper-cased column names to their indexes
            Map<String, Integer> columnIndexes = findColumnIndexes(row);

            List<TestCaseRun> testCaseRuns = new ArrayList<>();

            TestCaseRunIterator testCaseRunIterator = new TestCaseRunIterator(rowIterator, columnIndexes);

            // hasNext only reports whether raw rows remain. Two consecutive empty rows make next
            // return an empty list, which is skipped here.
            while (testCaseRunIterator.hasNext()) {
                List<Row> testCaseRows = testCaseRunIterator.next();
                if (testCaseRows.isEmpty()) {
                    continue;
                }
                // getCurrentTestCaseRunId must be read right after next, because it reflects the
                // group just returned.
                testCaseRuns.add(createTestCaseRun(testCaseRunIterator.getCurrentTestCaseRunId(), testCaseRows, columnIndexes));
            }

            ImportData importData = new ImportData(excelRunId);
            importData.setHeaders(headers);
            importData.setTestCaseRuns(testCaseRuns);

            return importData;

        } catch (IOException e) {
            // Checked IO failures from opening or parsing the workbook are rethrown unchecked,
            // after which the finally block still runs.
            throw new RuntimeException(e);
        } finally {
            maxConfigUtil.end();
            // Clears the cell addresses held by the POIMergeRegionsUtil singleton whether the
            // import succeeded or threw.
            POIMergeRegionsUtil.getInstance().removeCellAddresses();
        }
    }

    private void checkUploadedFileSizeAndExtension(File uploadedFile) {
        if (uploadedFile == null || uploadedFile.length() == 0) {
            throw new RuntimeException("Excel file is missing or empty.");
        }
    }

    /**
     * Returns column A of the last non-empty row before the first empty row, and consumes that
     * empty row. For rows "Run", "TR-123", blank, the result is "TR-123". It returns null if the
     * sheet has no rows.
     */
    private String readHeader(Iterator<Row> rows) {
        String runId = null;
        while (rows.hasNext()) {
            Row currentRow = rows.next();
            if (checkIfRowIsEmpty(currentRow)) {
                break;
            }
            runId = POIExcelUtils.getCellStringValue(currentRow, 0);
        }

        return runId;
    }

    /**
     * A row is empty when it is null, has no cells, or every cell from the first to one before
     * getLastCellNum is null, BLANK or whitespace-only.
     */
    private static boolean checkIfRowIsEmpty(Row row) {
        if (row == null) {
            return true;
        }
        if (row.getLastCellNum() <= 0) {
            return true;
        }
        boolean isEmptyRow = true;
        for (int cellNum = row.getFirstCellNum(); cellNum < row.getLastCellNum(); cellNum++) {
            Cell cell = row.getCell(cellNum);
            if (cell != null && cell.getCellType() != CellType.BLANK && StringUtils.isNotBlank(cell.toString())) {
                isEmptyRow = false;
            }
        }
        return isEmptyRow;
    }

    /**
     * Uses the text after the last hyphen: "TR-123" gives 123 and "123" gives 123. "TR-" splits to
     * just "TR" because trailing empty parts are dropped, so it fails. The catch rewraps every
     * failure, including the null check's, as "Wrong Test Run Id.".
     */
    private Integer obtainRunIdFromExcel(String runId) {
        if (StringUtils.isEmpty(runId)) {
            throw new RuntimeException("Missing Test Run Id.");
        }
        try {
            String[] split = runId.split("-");
            // tryToCreateInteger returns null instead of throwing, so a null result is treated
            // as "Wrong Test Run Id."
            Integer excelRunId = tryToCreateInteger(split[split.length - 1]);
            if (excelRunId == null) {
                throw new RuntimeException("Wrong Test Run Id.");
            }
            return excelRunId;
        } catch (Exception ex) {
            throw new RuntimeException("Wrong Test Run Id.");
        }
    }

    /**
     * trimToNull turns blank input into null, which createInteger returns as null. Because
     * createInteger decodes like Integer.decode, "010" yields 8 and "0x1A" yields 26. Any parse
     * error also returns null.
     */
    private Integer tryToCreateInteger(String numberString) {
        try {
            return NumberUtils.createInteger(StringUtils.trimToNull(numberString));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps the original header text of non-blank cells in cell order and counts one cell per kept
     * header.
     */
    private List<Header> findHeaders(Row columns) {
        List<Header> headers = new ArrayList<>();
        Iterator<Cell> it = columns.cellIterator();
        while (it.hasNext()) {
            Cell cell = it.next();
            String value = POIExcelUtils.getCellStringValue(cell);
            if (StringUtils.isNotBlank(value)) {
                headers.add(new Header(value));
                maxConfigUtil.increaseCell();
            }
        }
        return headers;
    }

    /**
     * Maps each non-empty header text, upper-cased, to its column index and counts one column per
     * mapped cell. It then fails if any standard column is absent.
     */
    protected Map<String, Integer> findColumnIndexes(Row row) {
        Map<String, Integer> columnIndexes = new LinkedHashMap<>();
        Iterator<Cell> it = row.cellIterator();
        while (it.hasNext()) {
            Cell cell = it.next();
            String value = POIExcelUtils.getCellStringValue(cell);
            if (StringUtils.isNotEmpty(value)) {
                columnIndexes.put(value.toUpperCase(), cell.getColumnIndex());
                maxConfigUtil.increaseColumn();
            }
        }

        for (String standardColumnName : STANDARD_COLUMN_NAMES) {
            if (!columnIndexes.containsKey(standardColumnName)) {
                throw new RuntimeException("Missing standard header: " + standardColumnName);
            }
        }
        return columnIndexes;
    }

    /**
     * Every row except the last becomes a step holding one CellValue per mapped column, in header
     * order. The last row only supplies the conclusion from the EXPECTED_RESULT column. A one-row
     * group therefore has no steps, only a conclusion.
     */
    private TestCaseRun createTestCaseRun(final Integer testCaseRunId, final List<Row> rows,
                                          final Map<String, Integer> columnIndexes) {
        TestCaseRun testCaseRun = new TestCaseRun();

        // Creating Test Case Run Steps
        List<TestCaseRunStep> testCaseRunSteps = new ArrayList<>();

        for (Iterator<Row> it = rows.iterator(); it.hasNext(); ) {
            Row row = it.next();
            if (it.hasNext()) {
                List<CellValue> rowValues = new ArrayList<>();
                for (Map.Entry<String, Integer> column : columnIndexes.entrySet()) {
                    // Counted once per mapped column of each step row, including cells that are
                    // empty or newly created.
                    maxConfigUtil.increaseCell();
                    Cell cell = POIExcelUtils.getOrCreateCell(row, column.getValue());
                    CellValue cellValue = new CellValue();
                    String headerValue = column.getKey();
                    cellValue.setHeaderValue(headerValue);
                    cellValue.setValue(POIExcelUtils.getCellStringValue(cell));
                    rowValues.add(clearValue(headerValue, cellValue));
                }

                TestCaseRunStep testCaseRunStep = new TestCaseRunStep();
                testCaseRunStep.setRowValues(rowValues);
                testCaseRunSteps.add(testCaseRunStep);
            } else {
                // The EXPECTED_RESULT key is always present here, since findColumnIndexes rejected
                // headers without it.
                Cell conclusionCell = POIExcelUtils.getOrCreateCell(row, columnIndexes.get(PredefinedExcelColumn.EXPECTED_RESULT.getColumnName()));
                if (conclusionCell == null) {
                    throw new RuntimeException("Conclusion cell is not found");
                }
                maxConfigUtil.increaseCell();
                testCaseRun.setConclusion(POIExcelUtils.getCellStringValue(conclusionCell));
            }
        }

        testCaseRun.setTestCaseRunSteps(testCaseRunSteps);
        testCaseRun.setTestCaseRunId(testCaseRunId);
        return testCaseRun;
    }

    /**
     * Blank values pass through unchanged. RUNNING_TIME loses one leading apostrophe, so "'00:05"
     * becomes "00:05". TEST_RUN values are normalized, so "12.0" becomes "12". A non-numeric
     * TEST_RUN value throws and aborts the whole import.
     */
    private CellValue clearValue(String headerName, CellValue cellValue) {
        if (cellValue == null || StringUtils.isBlank(cellValue.getValue())) {
            return cellValue;
        }

        if (StringUtils.equalsIgnoreCase(headerName, PredefinedExcelColumn.RUNNING_TIME.getColumnName())
                && StringUtils.startsWith(cellValue.getValue(), "'")) {
            // strip the leading ' out
            cellValue.setValue(cellValue.getValue().substring(1));
        } else if (StringUtils.equalsIgnoreCase(headerName, PredefinedExcelColumn.TEST_RUN.getColumnName())) {
            cellValue.setValue(String.valueOf(getTestRunId(cellValue.getValue())));
        }

        return cellValue;
    }

    /**
     * Tries an exact integer first, then falls back to a double truncated toward zero: "12" gives
     * 12 and "12.7" gives 12. If both fail, it logs and rethrows the NumberFormatException.
     */
    private static Integer getTestRunId(String cellValue) {
        try {
            return Integer.valueOf(cellValue);
        } catch (NumberFormatException ignored) {
            try {
                return (int) Double.parseDouble(cellValue);
            } catch (NumberFormatException e) {
                logger.error("Failed to convert currentTestCaseRunId: {}", cellValue, e);
                throw e;
            }
        }
    }

    /**
     * Groups consecutive data rows that share the same TEST_RUN cell text, compared as exact
     * strings, into one list per test case run.
     */
    private static class TestCaseRunIterator implements Iterator<List<Row>> {
        private final Iterator<Row> rows;
        private final Integer testRunIndex;
        private final int headerSize;
        /**
         * Set from the first row of each group; getCurrentTestCaseRunId reads it after next has
         * returned.
         */
        private String currentTestCaseRunId = null;

        public TestCaseRunIterator(Iterator<Row> rows, Map<String, Integer> columnIndexes) {
            this.rows = rows;
            this.testRunIndex = columnIndexes.get(PredefinedExcelColumn.TEST_RUN.getColumnName());
            this.headerSize = columnIndexes.size();
            if (this.testRunIndex == null) {
                throw new RuntimeException("TestRun column is mandatory");
            }
        }

        @Override
        public boolean hasNext() {
            return rows.hasNext();
        }

        /**
         * Stops at an empty row or at the first row whose TEST_RUN text differs, and that row is
         * consumed either way. A differing row is kept as the group's closing row only if a
         * "Conclusion" cell is found within the first headerSize cells. For example, rows with 5,
         * 5, then a blank run cell plus "Conclusion" form one group of three.
         */
        @Override
        public List<Row> next() {
            List<Row> testCaseRows = new ArrayList<>();
            boolean isFirstRow = true;
            while (rows.hasNext()) {
                Row currentRow = rows.next();
                if (checkIfRowIsEmpty(currentRow)) {
                    break;
                }
                if (isFirstRow) {
                    currentTestCaseRunId = POIExcelUtils.getCellStringValue(currentRow, testRunIndex);
                    // Assert.notNull throws IllegalArgumentException when the first row of a group
                    // has no TEST_RUN value.
                    Assert.notNull(currentTestCaseRunId, "TestRun value cannot be null");
                    isFirstRow = false;
                }

                String currentRowTestCaseRunValue = POIExcelUtils.getCellStringValue(currentRow, testRunIndex);
                if (StringUtils.equals(currentTestCaseRunId, currentRowTestCaseRunValue)) {
                    testCaseRows.add(currentRow);
                } else {
                    // next Test Case
                    // The last line of the Test Case steps always contains the Conclusion
                    if (POIExcelUtils.searchCellByValue("Conclusion", currentRow, headerSize) != null) {
                        testCaseRows.add(currentRow);
                    }
                    break;
                }
            }
            return testCaseRows;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Converts the stored text with getTestRunId, so "7.0" returns 7.
         */
        public Integer getCurrentTestCaseRunId() {
            return getTestRunId(currentTestCaseRunId);
        }
    }

    /**
     * Delegates iteration unchanged and only adds the non-empty row count on each next call.
     */
    private static final class RowIteratorWrapper implements Iterator<Row> {
        private final Iterator<Row> rows;

        private final MaxConfigUtil maxConfigUtil;

        private RowIteratorWrapper(Iterator<Row> rows, MaxConfigUtil maxConfigUtil) {
            this.rows = rows;
            this.maxConfigUtil = maxConfigUtil;
        }

        @Override
        public boolean hasNext() {
            return rows.hasNext();
        }

        @Override
        public Row next() {
            Row row = rows.next();

            if (!checkIfRowIsEmpty(row)) {
                maxConfigUtil.increaseRow();
            }
            return row;
        }
    }
}
