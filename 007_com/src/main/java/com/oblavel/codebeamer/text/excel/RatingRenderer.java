/*
 * Writes an entity's average rating into a given cell and, when individual ratings exist, appends
 * one row per rating to a "Ratings" sheet of the same workbook. renderRating fetches the stats and
 * fills the average cell. renderRatingDetails then loads the ratings, fills in their comments
 * through the manager, writes a header if the sheet is still empty and links the average cell to
 * the first detail row. renderRatings writes six columns that match HEADERS, then sizes, merges
 * and groups the rows it wrote. The display strings and the link, merge and group switches are
 * plain properties read on every call.
 */
package com.oblavel.codebeamer.text.excel;

import com.oblavel.codebeamer.manager.ObjectRatingManager;
import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Render entity ratings, if any
 * Note, that this is NOT thread-safe.
 *
 * @param <T> subclass of IdentifiableDto and ReferableDto
 */
public class RatingRenderer<T extends IdentifiableDto & ReferableDto> {

    private static final Logger logger = Logger.getLogger(RatingRenderer.class);

    @Autowired
    private ObjectRatingManager objectRatingManager;

    @Autowired
    private ObjectRatingDao objectRaingDao;

    /**
     * Written in place of the average when there are no ratings, and in the submitter column when
     * a rating has no submitter.
     */
    protected String nullValue = "--";

    /**
     * Shown in the submitter and comment columns of a rating whose comment is still null after the
     * comments were filled.
     */
    protected String noPermission = "<hidden>";

    public String getNullValue() {
        return nullValue;
    }

    public void setNullValue(String nullValue) {
        this.nullValue = nullValue;
    }

    public String getNoPermission() {
        return noPermission;
    }

    public void setNoPermission(String noPermission) {
        this.noPermission = noPermission;
    }

    /**
     * Any failure, including one from the detail rendering, is logged as a warning and swallowed,
     * so one entity does not abort the export. When the stats are null nothing is written. When
     * they report zero ratings the cell gets nullValue instead of the average, but the details are
     * still looked up.
     */
    public void renderRating(T item, Cell cell, UserDto exporterUser) {
        try {
            ObjectRatingStatsDto stats = objectRatingManager.findRatingStatsForEntity(item);
            if(stats != null) {
                double average = stats.getAverageRating();
                if(stats.getNumberOfRatings() == 0) {
                    POIExcelUtils.setValue(cell, nullValue);
                } else {
                    POIExcelUtils.setValue(cell, Double.valueOf(average));
                }
                renderRatingDetails(cell, item, stats, exporterUser);
            }
        } catch (Throwable th) {
            logger.warn("Failed to get rating statistics for " + item, th);
        }
    }

    protected void renderRatingDetails(Cell averageCell, T item, ObjectRatingStatsDto stats, UserDto exporterUser) {
        List<ObjectRatingDto> ratings = findEntityRatings(stats, item, exporterUser);
        if(ratings != null && !ratings.isEmpty()) {
            Sheet ratingSheet = POIExcelUtils.getOrCreateSheet(averageCell, "Ratings");

            Cell cursor = POIExcelUtils.startANewRowAtTheEndOfSheet(ratingSheet);

            // Row index 0 means the new row is the sheet's first, so the header goes there and the
            // ratings start on row 1.
            if(cursor.getRowIndex() == 0) { // add header when sheet is empty
                addHeader(cursor);
                cursor = POIExcelUtils.nextRow(cursor);
            }

            // The average cell links to the first rating row of this entity, which is where cursor
            // sits after the optional header.
            POIExcelUtils.createHyperlinkToAnotherCell(averageCell, cursor);

            renderRatings(item, ratings, cursor, averageCell);
        } else {
            logger.info("No ratings found for <" + item + ">");
        }
    }

    /**
     * When set, the name cell of each rating links back to the average cell on the original sheet.
     */
    private boolean createHyperlinkBack = false;

    public void setCreateHyperlinkBack(boolean createHyperlinkBack) {
        this.createHyperlinkBack = createHyperlinkBack;
    }

    public boolean isCreateHyperlinkBack() {
        return createHyperlinkBack;
    }

    private boolean mergeEntityColumns = true;

    private boolean groupRatingRows = true;

    public boolean isGroupRatingRows() {
        return groupRatingRows;
    }

    public void setGroupRatingRows(boolean groupRatingRows) {
        this.groupRatingRows = groupRatingRows;
    }

    public boolean isMergeEntityColumns() {
        return mergeEntityColumns;
    }

    public void setMergeEntityColumns(boolean mergeEntityColumns) {
        this.mergeEntityColumns = mergeEntityColumns;
    }

    /**
     * Expects the cursor in column 0 of the entity's first row. It moves right across six cells
     * per rating and down one row between ratings, so it ends on the last row written.
     */
    protected void renderRatings(T item, List<ObjectRatingDto> ratings, Cell cursor, Cell averageCell) {
        int firstRowIndex = cursor.getRowIndex();
        for (Iterator iter = ratings.iterator(); iter.hasNext(); ) {
            ObjectRatingDto rating = (ObjectRatingDto) iter.next();
            // A null comment after fillRatingComments is taken to mean the exporter may not see
            // it, so both the submitter and the comment are replaced by noPermission.
            boolean hasPermissionToViewComment = rating.getComment() != null;

            POIExcelUtils.setValue(cursor, item.getId());
            POIExcelUtils.createHyperlinkToReferable(cursor, item);

            cursor = POIExcelUtils.rightOf(cursor);
            POIExcelUtils.setValue(cursor, item.getShortDescription());
            // Top alignment keeps the name level with the first rating when the name column is
            // merged over several rows.
            cursor.getCellStyle().setVerticalAlignment(VerticalAlignment.TOP);

            if (createHyperlinkBack && averageCell != null) {
                POIExcelUtils.createHyperlinkToAnotherCell(cursor, averageCell);
            }

            cursor = POIExcelUtils.rightOf(cursor);
            POIExcelUtils.setValue(cursor, rating.getRate());

            cursor = POIExcelUtils.rightOf(cursor);

            if (rating.getSubmitter() == null) {
                POIExcelUtils.setValue(cursor, nullValue);
            } else {
                if (hasPermissionToViewComment) {
                    POIExcelUtils.setValue(cursor, rating.getSubmitter().getName());
                    POIExcelUtils.createHyperlinkToReferable(cursor, rating.getSubmitter());
                } else {
                    POIExcelUtils.setValue(cursor, noPermission);
                }
            }

            cursor = POIExcelUtils.rightOf(cursor);
            POIExcelUtils.setValue(cursor, rating.getSubmittedAt());

            cursor = POIExcelUtils.rightOf(cursor);
            if (hasPermissionToViewComment) {
                POIExcelUtils.setValue(cursor, StringUtils.defaultString(rating.getComment(), ""));
            } else {
                POIExcelUtils.setValue(cursor, noPermission);
            }

            // The cursor moves down only between ratings, so the loop leaves it on the last
            // written row and starts no empty row.
            if (iter.hasNext()) {
                cursor = POIExcelUtils.nextRow(cursor);
            }
        }
        Sheet sheet = cursor.getSheet();
        autoSizeColumns(ratings, sheet, firstRowIndex);

        // Example: three ratings starting at row 5 give lastRowIndex 7. The ID and name cells of
        // rows 5 to 7 are then merged into one block per column, and rows 5 and 6 are grouped.
        int lastRowIndex = firstRowIndex + ratings.size() - 1;
        if(mergeEntityColumns) {
            POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(firstRowIndex, lastRowIndex, 0, 0));
            POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(firstRowIndex, lastRowIndex, 1, 1));
        }

        if(groupRatingRows) {
            // The group stops one row short of the last, so the last rating row of the entity
            // stays outside the outline group.
            sheet.groupRow(firstRowIndex, lastRowIndex - 1);
        }
    }

    /**
     * Column captions written in row 0; their count also sets how many columns autoSizeColumns
     * sizes.
     */
    private List<String> HEADERS = Arrays.asList(new String[] {
            "ID", "Name", "Rate", "Submitter", "Rated at", "Comment"
    });

    protected void addHeader(Cell cursor) {
        CellStyle headerStyle = POIExcelUtils.createHeaderStyle(cursor.getSheet().getWorkbook());
        for (String header : HEADERS) {
            POIExcelUtils.setValue(cursor, header);
            cursor.setCellStyle(headerStyle);
            cursor = POIExcelUtils.rightOf(cursor);
        }
    }

    protected void autoSizeColumns(List<ObjectRatingDto> ratings, Sheet ratingSheet, int firstRowIndex) {
        // Auto-sizing runs only while the entity starts within the first 20 rows, so it is done
        // for the first entities and skipped for later ones. The fixed widths then override the
        // auto size of the name and "Rated at" columns.
        if(firstRowIndex < 20) {
            for(int i = 0; i < HEADERS.size(); ++i) {
                POIExcelUtils.autoSizeColumn(ratingSheet, i);
            }
            ratingSheet.setColumnWidth(1, 256 * 60); // 60 char wide
            ratingSheet.setColumnWidth(4, 256 * 18); // 18 char wide
        }
    }

    /**
     * Loads all ratings of the entity named by the stats' type and id, passing null as the third
     * argument. Comments are filled only when the list is non-empty, and the list is returned as
     * it is, possibly null or empty.
     */
    protected List<ObjectRatingDto> findEntityRatings(ObjectRatingStatsDto stats, T item, UserDto exporterUser) {
        List<ObjectRatingDto> ratings = objectRaingDao.findEntityRatings(stats.getEntityTypeId(), Arrays.asList(stats.getEntityId()), null);
        // fill the rating comment if possible since it will not do so by default
        if(!CollectionUtils.isEmpty(ratings)) {
            fillRatingComments(item, exporterUser, ratings);
        }
        return ratings;
    }

    protected void fillRatingComments(T item, UserDto exporterUser, List<ObjectRatingDto> ratings) {
        // Comment filling needs a NamedDto. For other types the ratings keep their unfilled
        // comments, which renderRatings then shows as noPermission.
        if(item instanceof NamedDto) {
            objectRatingManager.fillRatingComments((NamedDto)item, exporterUser, ratings);
        } else {
            logger.warn("Not a NamedDto ? should never happen!" + item);
        }
    }
}
