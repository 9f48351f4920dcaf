/*
 * Highlights the Action and Expected result cells of test case steps that reuse, or are reused by,
 * steps of other test cases. handleTestCaseReuse turns the item into a TestCase through a
 * short-lived cache and looks up the step by index. A reusing step gets a read-only cell, a fill
 * colour and a hidden comment, while a reused step is only coloured and commented. The two fill
 * styles are created once per helper and shared by all cells marked afterwards.
 */
package com.oblavel.codebeamer.text.excel;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestStep;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.springframework.util.CollectionUtils;

/**
 * Marks the reusing and reused TestCase steps in the exported `Action` and `Expected result` cells.
 *
 * @param <T> subclass of TrackerItemDto
 */
public class TestCaseStepsExcelExportHelper<T extends TrackerItemDto> {
    private static final Logger logger = Logger.getLogger(TestCaseStepsExcelExportHelper.class);

    private AbstractTrackerLayoutedRenderer renderer;

    public TestCaseStepsExcelExportHelper(AbstractTrackerLayoutedRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Soft values and a ten-second expiry keep a converted test case only while consecutive steps
     * of the same item are rendered. The loader uses the renderer's current user and application
     * context.
     */
    private LoadingCache<TrackerItemDto, TestCase<TestStep>> testCaseCache = CacheBuilder.newBuilder()
            .softValues()
            .expireAfterAccess(10, TimeUnit.SECONDS)
            .build(new CacheLoader<TrackerItemDto, TestCase<TestStep>>() {
                @Override
                public TestCase<TestStep> load(TrackerItemDto item) throws Exception {
                    return TestCase.cast(item, renderer.user, renderer.applicationContext);
                }
            });

    private int reuseWarningCommentsCounter = 0;

    private void addReusingStepComment(Cell targetCell, String commentCode, String commentText) {
        // The counter grows on every call, so only the first 100 marked cells of this helper get a
        // comment; later ones keep only the style and constraint.
        if(reuseWarningCommentsCounter++ < 100) {
            // Looks the text up by code and falls back to the given English text when no message
            // is found.
            String txt = renderer.getSimpleMessageResolver().getMessage(commentCode, null, commentText);
            POIExcelUtils.CellComment comment = new POIExcelUtils.CellComment().setText(txt).setWidth(1).setHeight(1);
            Comment cellComment = POIExcelUtils.addCommentToCell(targetCell, comment);
            if(cellComment != null) {
                // Hidden, so the comment only appears when the cell is hovered.
                cellComment.setVisible(false);
            }
        }
    }

    /**
     * Does nothing for a null item, an item that is not a test case, or any other field. Errors,
     * such as a stepIdx beyond the step list, are logged and leave the cell unmarked.
     */
    protected void handleTestCaseReuse(Cell targetCell, Object value, T item, TrackerLayoutLabelDto label, int stepIdx) {
        if(item == null) {
            return;
        }

        if(!item.isA(TrackerTypeDto.TESTCASE)) {
            return;
        }

        try {
            String fieldName = label.getLabelWithoutBR();
            if(!"Action".equalsIgnoreCase(fieldName) && !"Expected result".equalsIgnoreCase(fieldName)) { // it is not reference at this other fields
                return;
            }

            TestCase<TestStep> tc = testCaseCache.get(item);
            if(tc != null) {
                TestStep step = tc.getTestSteps().get(stepIdx);
                if(step.isReferrencing()) { // it is reusing the step of another TestCase
                    if(logger.isDebugEnabled()) {
                        logger.debug("Step is reusing some other Step");
                    }
                    // The constraint covers exactly the target cell: one row and one column.
                    CellRangeAddressList addressList = new CellRangeAddressList(targetCell.getRowIndex(), targetCell.getRowIndex(), targetCell.getColumnIndex(), targetCell.getColumnIndex());
                    renderer.addReadOnlyConstraint(targetCell.getSheet(), addressList, "issue.import.roundtrip.not.eaditable.reusing.Step", "Not editable because reusing other Step");
                    targetCell.setCellStyle(createReusingTestStepCellStyle(targetCell));
                    addReusingStepComment(targetCell, "issue.import.roundtrip.TestCase.step.reusing.comment", "Reusing other Step");
                } else { // maybe this step is reused somewhere else
                    if(!CollectionUtils.isEmpty(step.getReusingMe())) {
                        // reused by other steps: only highlighted, not made read-only
                        targetCell.setCellStyle(createReusedTestStepCellStyle(targetCell));
                        addReusingStepComment(targetCell, "issue.import.roundtrip.TestCase.step.reused.comment", "Reused Step: change with care!");
                    }
                }
            }
        } catch(Throwable th) {
            logger.warn("Can not check TestCase's step if being reused ?" + item + ", stepIdx:" + stepIdx + ", field:" + label, th);
        }
    }

    /**
     * A colour that createColor cannot turn into an XSSFColor leaves a plain new style. Otherwise
     * the style is cast to XSSFCellStyle, so the workbook must be an XSSF one.
     */
    private CellStyle createReferenceStepStyle(Cell cell, String color) {
        Workbook workbook = cell.getSheet().getWorkbook();
        CellStyle style = workbook.createCellStyle();

        XSSFColor c = POIExcelUtils.createColor(color);
        if (c != null) {
            XSSFCellStyle xssfStyle = (XSSFCellStyle) style;
            xssfStyle.setFillForegroundColor(c);
            xssfStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }

        return style;
    }

    private CellStyle reusedTestStepStyle = null;

    private static final String REUSED_COLOR = "#eeffff";

    /**
     * Built from the first cell passed and reused for later cells, so all reused steps share one
     * style.
     */
    private CellStyle createReusedTestStepCellStyle(Cell targetCell) {
        if (reusedTestStepStyle == null) { // used as reuseD
            reusedTestStepStyle = createReferenceStepStyle(targetCell, REUSED_COLOR);
        }
        return reusedTestStepStyle;
    }

    private CellStyle reusingTestStepStyle = null;

    private static final String REUSING_COLOR = "#ffffee";

    private CellStyle createReusingTestStepCellStyle(Cell targetCell) {
        if(reusingTestStepStyle == null) { // used as reusiNG
            reusingTestStepStyle = createReferenceStepStyle(targetCell, REUSING_COLOR);
        }
        return reusingTestStepStyle;
    }
}
