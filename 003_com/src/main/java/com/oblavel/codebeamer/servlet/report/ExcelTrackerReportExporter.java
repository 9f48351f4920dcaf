/*
 * Builds an Excel (HSSF) workbook for a tracker report. The constructor creates one sheet named
 * after the document and writes a creation header. Then, for each query, it writes a two-row query
 * header followed by paged result rows. Every writer shares the currentRow cursor: the per-item
 * writers for description, history, children, comments and associations each advance it before
 * creating rows, and group the rows they add under the item row. Output stops near MAX_ROW_COUNT
 * with a truncation note, and getFile serialises the finished workbook to a temporary .xls file
 * before calling clear.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.CellRangeAddress;

/**
 * Excel exporter
 */
public class ExcelTrackerReportExporter extends TrackerReportResultExporter {
	private static final Logger log = Logger.getLogger(ExcelTrackerReportExporter.class);
	/**
	 * Built-in data format index applied to every date-time style.
	 */
	private static final short DATETIME_FORMAT = 22;
	/**
	 * Chunk size for description and comment text split across rows, and the length that history
	 * values are abbreviated to.
	 */
	private static final short MAX_VALUE_SIZE = 1024;
	/**
	 * Row cap. Result pages shrink to fit below it, items stop being written once currentRow
	 * reaches it, and a truncation note follows.
	 */
	private static final int MAX_ROW_COUNT = 32767;
	
	/**
	 * Shared row cursor. Item rows are created at currentRow; detail writers pre-increment it, so
	 * while they run it points at the last row written, and writeQueryResult steps past it after
	 * each item.
	 */
	private int currentRow = 0;
	private HSSFSheet sheet = null;
	private HSSFWorkbook workbook = null;
	
	private HSSFCellStyle headerStyle = null;
	private HSSFCellStyle dateTimeStyle = null;	
	private HSSFCellStyle trackerValue = null;
	private HSSFCellStyle trackerDateTime = null;
	private HSSFCellStyle descriptionStyle = null;
	
	/**
	 * One palette index is shared by the history fonts so label, value and date cells match.
	 */
	private short historyColor;
	private HSSFCellStyle historyStyle = null;
	private HSSFCellStyle historyValue = null;
	private HSSFCellStyle historyDateTime = null;
	
	/**
	 * One palette index is shared by the comment fonts so label, value and date cells match.
	 */
	private short commentColor;
	private HSSFCellStyle commentStyle = null;
	private HSSFCellStyle commentValue = null;
	private HSSFCellStyle commentDateTime = null;
	private HSSFCellStyle descriptionTextStyle = null;
	
	/**
	 * Does all rendering up front. init must run first because it creates the sheet and every
	 * style the writers use, and it writes the header rows; then each query is rendered page by
	 * page.
	 */
	ExcelTrackerReportExporter(final Report report, final UserDto user, final ArtifactDto document, 
			final boolean exportDescription, final boolean exportComments, final boolean exportHistory, final boolean exportAssociations, final boolean exportChildren) {
		super(report, user, document);
		init(document);
		
		for (ReportQuery query : report.getQueries()) {
			TrackerReportQuery rq = (TrackerReportQuery) query;
			// The query receives the exporting user before any items are fetched; writeQueryResult
			// later passes rq.getUser() to the security filter and the comment lookup.
			rq.setUser(user);
			writeQueryHeader(rq);
			int pageNo = 0;
			// Paging continues while room remains and the full result count exceeds the rows
			// already requested at 500 per page. For 1200 results, pages 1, 2 and 3 are fetched,
			// since 1200 > 500 and 1200 > 1000 but not 1200 > 1500. getFullListSize is read after
			// writeQueryResult has run the page.
			do {
				++pageNo;
				// Pages shrink near the cap so a page never asks for more rows than remain; for
				// example, with currentRow at 32500 the page size is 267.
				int pageSize = Math.min( 500, MAX_ROW_COUNT - currentRow); 
				rq.setPage(new PaginatedDtoList<TrackerItemDto>(pageNo, pageSize, null, 0));
				writeQueryResult(rq, exportDescription, exportComments, exportHistory, exportAssociations, exportChildren);
			} while (currentRow < MAX_ROW_COUNT && rq.getPage().getFullListSize() > pageNo * 500);
			
			// Once the cap is reached, a note row merged over columns 0 to 9 is appended below the
			// last row, the query is cleared, and the break skips all remaining queries.
			if( currentRow >= MAX_ROW_COUNT ) {
				HSSFRow xlsRow = sheet.createRow(++currentRow);
				HSSFCell cell = xlsRow.createCell(1);
				cell.setCellType(HSSFCell.CELL_TYPE_STRING);
				cell.setCellStyle(commentStyle);
				cell.setCellValue(new HSSFRichTextString( "Report (total="+rq.getPage().getFullListSize()+") is truncated here, in order to fit into Excel!" ));
				
				sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow, 0, 9));
				rq.clear();
				break;
			}
			
			// Each query is cleared once its pages are written, before the next query starts.
			rq.clear();
		}
	}
    
    @Override
    public File getFile() throws IOException {
        // The temporary file name starts with cbxls and ends in .xls; the caller receives the
        // File, and nothing here deletes it.
        File result = File.createTempFile( "cbxls", ".xls" );
        OutputStream output = new BufferedOutputStream( new FileOutputStream( result ) );
        try {
			workbook.write( output );
		} finally {
			 output.close();
		}
        
        // clear runs only after a successful write, so the workbook is fully serialised before
        // inherited state is released.
        clear();
       
        return result;
    }
	
	/**
	 * Makes a document name usable as a sheet name. Each of / \ * ? [ ] becomes '-', names over 31
	 * characters are cut to their first 30, and surrounding spaces are then trimmed; for example,
	 * 'A/B [x]' becomes 'A-B -x-'.
	 */
	private String filterSheetName(String nm){
		char[] disallowedChars = {'/', '\\', '*', '?', '[', ']'};
		char replaceChar = '-';
		for (int i=0;i<disallowedChars.length;++i){
			nm = nm.replace(disallowedChars[i], replaceChar);
		}
		
		final int maxSheetName = 31;
		if( nm.length() > maxSheetName)
			nm = nm.substring(0, maxSheetName - 1);
		nm = nm.trim();
		
		log.info("Sheetname <" + nm + ">");
		return nm;
	}
	
	/**
	 * Creates the workbook, its single sheet and every cell style, then writes the header; the
	 * styles must exist before writeHeader, which uses dateTimeStyle.
	 */
	private void init(final ArtifactDto document) {
		workbook = new HSSFWorkbook();
		sheet = workbook.createSheet(filterSheetName(document.getName()));
		
		// Cells in each field-label row use a dotted fill with a bold coloured font.
		headerStyle = workbook.createCellStyle();		
        headerStyle.setFillPattern(HSSFCellStyle.FINE_DOTS);
        // palette color index
        headerStyle.setFillBackgroundColor((short) 54);
		HSSFFont bold = workbook.createFont();
        bold.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        bold.setColor((short) 9);
        headerStyle.setFont(bold);
		
		HSSFFont italic = workbook.createFont();
        italic.setItalic(true);
		
		dateTimeStyle = workbook.createCellStyle();
		dateTimeStyle.setDataFormat(DATETIME_FORMAT);
		
		trackerValue = workbook.createCellStyle();		
		trackerDateTime = workbook.createCellStyle();
		trackerDateTime.setDataFormat(DATETIME_FORMAT);
		
        // Description rows pair a small italic right-aligned label with small top-aligned text,
        // the same pattern the history and comment styles follow below.
        HSSFFont descriptionFont = workbook.createFont();
        descriptionFont.setItalic(true);
        descriptionFont.setFontHeightInPoints((short) 9);
        descriptionStyle = workbook.createCellStyle();
        descriptionStyle.setFont(descriptionFont);
        descriptionStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
        descriptionStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
        
        HSSFFont descriptionTextFont = workbook.createFont();
        descriptionTextFont.setFontHeightInPoints((short) 9);
        descriptionTextStyle = workbook.createCellStyle();
        descriptionTextStyle.setFont(descriptionTextFont);
        descriptionTextStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
        
        // palette color index
        historyColor = 17;
		HSSFFont historyFont = workbook.createFont();
        historyFont.setItalic(true);
        historyFont.setColor(historyColor);
        historyFont.setFontHeightInPoints((short) 9);
		historyStyle = workbook.createCellStyle();
		historyStyle.setFont(historyFont);
        historyStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
        historyStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
        
        HSSFFont historyValueFont = workbook.createFont();
        historyValueFont.setColor(historyColor);
        historyValueFont.setFontHeightInPoints((short) 9);
		historyValue = workbook.createCellStyle();
        historyValue.setFont(historyValueFont);
        
        // History date cells combine the date format with the history value font so they keep the
        // history colour.
        historyDateTime = workbook.createCellStyle();
        historyDateTime .setDataFormat(DATETIME_FORMAT);
        historyDateTime.setFont(historyValueFont);
		
        // palette color index
        commentColor = 12;
        HSSFFont commentFont = workbook.createFont();
        commentFont.setItalic(true);
        commentFont.setColor(commentColor);
        commentFont.setFontHeightInPoints((short) 9);
        // commentStyle also labels the Children and Associations blocks and the truncation note;
        // commentValue and commentDateTime also style association cells.
        commentStyle = workbook.createCellStyle();
        commentStyle.setFont(commentFont);
        commentStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
        commentStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
        
        HSSFFont commentValueFont = workbook.createFont();
        commentValueFont.setColor(commentColor);
        commentValueFont.setFontHeightInPoints((short) 9);
        commentValue = workbook.createCellStyle();
        commentValue.setFont(commentValueFont);
        commentValue.setAlignment(HSSFCellStyle.ALIGN_LEFT);
        commentValue.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
        
        commentDateTime = workbook.createCellStyle();
        commentDateTime .setDataFormat(DATETIME_FORMAT);
        commentDateTime.setFont(commentValueFont);
        commentDateTime.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
        commentDateTime.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
        
		writeHeader(document);
	}

	/**
	 * Row 0 holds 'Created' and the export time, merged across columns 1 to 2; the hard-coded row
	 * 0 matches because currentRow starts at zero. When the document has a description format, row
	 * 1 carries the description merged across columns 1 to 9; otherwise the first query header
	 * starts at row 1.
	 */
	private void writeHeader(final ArtifactDto document) {
		HSSFRow xlsRow = sheet.createRow(currentRow++);
		int colNum = 0;
		HSSFCell cell = xlsRow.createCell(colNum++);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue( new HSSFRichTextString( "Created" ) );
		
		cell = xlsRow.createCell(colNum++);
		cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
		cell.setCellValue(new Date());
		cell.setCellStyle(dateTimeStyle);
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 1, 2));
		
		String desp_format = document.getDescriptionFormat();
		if (StringUtils.isNotBlank(desp_format)) {
			xlsRow = sheet.createRow(currentRow);
			colNum = 0;
			cell = xlsRow.createCell(colNum++);
			cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
			cell.setCellValue( new HSSFRichTextString( "Description" ) );
			cell = xlsRow.createCell(colNum++);
			cell.setCellType(HSSFCell.CELL_TYPE_STRING);
			cell.setCellValue( new HSSFRichTextString( document.getDescription() ) );
			
			sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow, 1, 9));
			// Skips the description row plus one blank row, e.g. from 1 to 3, before the first
			// query header.
			currentRow += 2;
		}
	}
	
	/**
	 * Uses two rows. The first is a title row, either 'Merged Report' or 'Tracker' followed by
	 * 'project > tracker' merged over columns 1 to 9. The second is the label row, with 'Content'
	 * in column 0 and field i in column i + 1, the layout every result writer follows.
	 */
	private void writeQueryHeader(TrackerReportQuery rq) {
		HSSFRow xlsRow = sheet.createRow(currentRow++);
		int colNum = 0;
		HSSFCell cell = xlsRow.createCell(colNum++);
		if (rq.getReport().isMerged()) {
			cell.setCellValue(new HSSFRichTextString("Merged Report"));
		} else {
			cell.setCellValue(new HSSFRichTextString("Tracker"));
			cell = xlsRow.createCell(colNum++);
			cell.setCellValue(new HSSFRichTextString(
					rq.getTracker().getProject().getName() + " > " + rq.getTracker().getName()));
			// currentRow has already been incremented, so currentRow-1 is the title row.
			sheet.addMergedRegion(new CellRangeAddress(currentRow-1, currentRow-1, 1, 9));
		}
		
		xlsRow = sheet.createRow(currentRow++);
		colNum = 0;
		cell = xlsRow.createCell(colNum++);
		cell.setCellStyle(headerStyle);
		cell.setCellValue( new HSSFRichTextString( "Content" ) );
		
		for (TrackerLayoutLabelDto ld : rq.getFields()) {
			cell = xlsRow.createCell( colNum++ );
			cell.setCellStyle(headerStyle);
			cell.setCellValue( new HSSFRichTextString( ld.getLabelWithoutBR() ) );
		}
	}
	
	/**
	 * Writes one page of items: each item gets a row at currentRow, followed by its detail blocks
	 * in a fixed order of description, history, children, comments and associations. Comments and
	 * associations are fetched for the whole page at once and only when requested; otherwise the
	 * maps stay null, which is why each later lookup sits behind the same flag.
	 */
	private void writeQueryResult(final TrackerReportQuery rq, boolean exportDescriptions, boolean exportComments, boolean exportHistory, boolean exportAssociations, boolean exportChildren) {
		List<TrackerLayoutLabelDto> fields = rq.getFields();
		// Items pass through the property-level security filter before anything is written.
		List<TrackerItemDto> trackerItems = applyPropertyLevelSecurity(rq.getUser(), rq.getItems() );
		Map<Integer, List<TrackerItemCommentDto>> comments = null;
		if (exportComments) {
			comments = getItemsComments( rq.getUser(), trackerItems );
		}
		Map<Integer, List<AssociationDto>> associations = null;
		if (exportAssociations) {
			associations = getItemsAssociations(trackerItems);
		}
		
		// The cap is tested only before each item; the detail rows of the item being written are
		// added regardless.
		for (Iterator<TrackerItemDto> it = trackerItems.iterator(); it.hasNext() && currentRow < MAX_ROW_COUNT; ) {
			TrackerItemDto trackerItem = it.next();
			int colNum = 0;
			
			HSSFRow xlsRow = sheet.createRow(currentRow);
			
			HSSFCell cell = xlsRow.createCell(colNum++);
			cell.setCellType(HSSFCell.CELL_TYPE_STRING);
            cell.setCellStyle(trackerValue);
			// Column 0 marks config items as 'Item' and all others as 'Issue'.
			cell.setCellValue(new HSSFRichTextString(
					trackerItem.isConfigItem() ? "Item" : "Issue"
			));
			
			for (TrackerLayoutLabelDto ld : fields) {
				cell = xlsRow.createCell(colNum++);
				
				// writeCell receives rq.getMergedField for the item's tracker rather than the
				// header label itself, so that field's input type decides the cell format.
				Object value = getQueryItemFieldValue(rq, trackerItem, ld);
				if (value == null) {
					cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
				} else {
                    // trackerValue is set first; writeCell replaces it with trackerDateTime only
                    // for valid dates.
                    cell.setCellStyle(trackerValue);
					writeCell(cell, trackerItem, rq.getMergedField(trackerItem.getTracker(), ld), value, trackerDateTime);
				}
			}
			
			if(exportDescriptions) {
				String desc = trackerItem.getDescription();
				if (StringUtils.isNotBlank(desc)) {
					// A 2500-character description fills three rows of 1024, 1024 and 452
					// characters, and only the first is labelled 'Description'. Each text cell is
					// merged from column 1 to at least column 32.
					int firstRow = currentRow + 1;
					
					// long descriptions are split over several rows
					do{
						xlsRow = sheet.createRow(++currentRow);
						String descPart = desc;
						int descColNum = 0;
						// The loop ends when the remainder is null or only whitespace, so a
						// whitespace-only tail after a 1024 boundary gets no row of its own.
						if( desc.length() > MAX_VALUE_SIZE) {
							descPart = desc.substring(0, MAX_VALUE_SIZE);
							desc = desc.substring(MAX_VALUE_SIZE);
						} else 
							desc = null;
						
						cell = xlsRow.createCell(descColNum++);
						cell.setCellType(HSSFCell.CELL_TYPE_STRING);
						cell.setCellValue(new HSSFRichTextString(currentRow == firstRow ? "Description" : ""));
						cell.setCellStyle(descriptionStyle);
	                    
						cell = xlsRow.createCell(descColNum);
	                    cell.setCellType(HSSFCell.CELL_TYPE_STRING);
						cell.setCellValue(new HSSFRichTextString(descPart));
						cell.setCellStyle(descriptionTextStyle);
						
						sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow, 1, Math.max(32, fields.size()-1)));
					}while( StringUtils.isNotBlank(desc) );
	                
					// Column 0 is merged only when more than one row was written; the rows are
					// then grouped so they collapse under the item row.
					if(currentRow > firstRow)
						sheet.addMergedRegion(new CellRangeAddress(firstRow, currentRow, 0, 0));
					
					sheet.groupRow(firstRow, currentRow);
				}
			}
			
			// History rows start one below the item row, as do all the detail blocks after it.
			if(exportHistory)
				writeItemHistory(rq, rq.getItemHistory(trackerItem.getId()));
			
			if (exportChildren) {
                List<TrackerItemDto> children = trackerItem.getChildren();
                // Children are written only when the item already lists some. They are then
                // re-read through findSubItems, filtered by the security check, stored back on the
                // item and written.
                if(children != null && !children.isEmpty()){
                    children = applyPropertyLevelSecurity(rq.getUser(), TrackerItemDaoImpl.getInstance().findSubItems(rq.getUser(), trackerItem));
                    trackerItem.setChildren(children);
                    writeItemChildren(fields, children);
                }
			}

			if (exportComments) {
				List<TrackerItemCommentDto> itemComments = comments.get(trackerItem.getId());
				if (itemComments != null && !itemComments.isEmpty()) {
					writeItemComments(fields, itemComments);
				}
			}
			
			if (exportAssociations) {
				List<AssociationDto> itemAssocs = associations.get(trackerItem.getId());
				if (itemAssocs != null && !itemAssocs.isEmpty()) {
					writeItemAssociations(fields, itemAssocs);
				}
			}
			
			// Moves past the item row or its last detail row so the next item starts on a fresh
			// row.
			++currentRow;
		}
	}
	
	/**
	 * Writes one row per history entry, with 'History' on the first. Columns with label id 0, 4
	 * and 6 receive the changed field's name, the change time and the submitter. The column whose
	 * label id equals the entry's label gets the old value, and every other column stays blank.
	 */
	private void writeItemHistory(TrackerReportQuery query, List<TrackerItemHistoryEntryDto> history) {
		if (history != null && !history.isEmpty()) {
			int firstRow = currentRow + 1;
			
			for (TrackerItemHistoryEntryDto entry : history) {
				TrackerLayoutLabelDto field = entry.getLabel();
				
				HSSFRow xlsRow = sheet.createRow(++currentRow);
				int colNum = 0;
				
				HSSFCell cell = xlsRow.createCell(colNum++);
                cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                cell.setCellStyle(historyStyle);
				cell.setCellValue(new HSSFRichTextString(currentRow == firstRow ? "History" : ""));
				
				for (TrackerLayoutLabelDto ld : query.getFields()) {
					cell = xlsRow.createCell(colNum++);
					
					switch (ld.getId()) {
						case 0:
						{
							// The entry's own field name is used first; the label text is the
							// fallback when it is blank.
							String fldname = entry.getFieldName();
							if (StringUtils.isBlank(fldname) && field != null) {
								fldname = field.getLabelWithoutBR();
							}
							cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		                    cell.setCellStyle(historyValue);
							cell.setCellValue(new HSSFRichTextString(fldname));
						}
						break;
						case 4:
						{
							cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
		                    cell.setCellStyle(historyDateTime);
							cell.setCellValue(entry.getSubmittedAt());
						}						
						break;
						case 6:
						{
							cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		                    cell.setCellStyle(historyValue);
							// A submitter with an empty name is shown by id instead.
							cell.setCellValue(new HSSFRichTextString(
									StringUtils.defaultIfEmpty(entry.getSubmitter().getName(), String.valueOf(entry.getSubmitter().getId()))
							));
						}
							
						break;
						default:
							// An entry with no label leaves every column not matched above
							// blank.
							if (field != null && ld.getId().equals(field.getId())) {
								// Blank old values show as '--'. Others are cut to MAX_VALUE_SIZE
								// by StringUtils.abbreviate and formatted by the field's input
								// type; writeCell gets no item here, so its hyperlink branch is
								// never taken.
								String value = getHistoryValue(field, entry.getOldValue());
								cell.setCellStyle(historyValue);
								
								if (StringUtils.isBlank(value)) {
									cell.setCellType(HSSFCell.CELL_TYPE_STRING);
									cell.setCellValue(new HSSFRichTextString("--"));
								} else {
									value = StringUtils.abbreviate(value, MAX_VALUE_SIZE);
									writeCell(cell, null, field, value, historyDateTime);
								}
							} else {
								cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
							}
					}
					
				}
			}
			
			if (currentRow > firstRow) {
				sheet.addMergedRegion(new CellRangeAddress(firstRow, currentRow, 0, 0));
			}
			
			sheet.groupRow(firstRow, currentRow);
		}
	}
	
	/**
	 * Splits each comment into 1024-character rows as descriptions are split. Only the column with
	 * label id 3 carries text on every row; ids 4 and 6 get the date and submitter name on the
	 * comment's first row only. A 1500-character comment therefore uses two rows, the second
	 * holding just the remaining 476 characters, and an empty or null description still yields one
	 * row.
	 */
	private void writeItemComments(List<TrackerLayoutLabelDto> fields, List<TrackerItemCommentDto> itemComments) {
		int firstRow = currentRow + 1;
		
		for (TrackerItemCommentDto comment : itemComments) {
			String description = StringUtils.defaultIfEmpty(comment.getDescription(), "");
			int firstCommentRow = currentRow + 1;
			
			do{
				HSSFRow xlsRow = sheet.createRow(++currentRow);
				String descPart = description;
				int colNum = 0;
				
				if( description.length() > MAX_VALUE_SIZE) {
					descPart = description.substring(0, MAX_VALUE_SIZE);
					description = description.substring(MAX_VALUE_SIZE);
				} else 
					description = null;
				
				HSSFCell cell = xlsRow.createCell(colNum++);
				cell.setCellType(HSSFCell.CELL_TYPE_STRING);
				cell.setCellStyle(commentStyle);
				// firstRow labels the whole block once, while firstCommentRow marks where each
				// comment starts.
				cell.setCellValue(new HSSFRichTextString(currentRow == firstRow ? "Comments" : ""));

				for (TrackerLayoutLabelDto ld : fields) {
					cell = xlsRow.createCell(colNum++);
					
					switch (ld.getId()) {
						case 3:
							cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		                    cell.setCellStyle(commentValue);
							cell.setCellValue(new HSSFRichTextString(descPart));
						break;
						case 4:
							if (currentRow == firstCommentRow) {
								cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
								cell.setCellStyle(commentDateTime);
								cell.setCellValue(comment.getSubmittedAt());
							} else {
								cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
							}
						break;
						case 6:
							if (currentRow == firstCommentRow) {
								cell.setCellType(HSSFCell.CELL_TYPE_STRING);
			                    cell.setCellStyle(commentValue);
								cell.setCellValue(new HSSFRichTextString(comment.getSubmitter().getName()));
							} else {
								cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
							}							
						break;
						default:
							cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
					}
				}
			}while( StringUtils.isNotBlank(description) );
		}
		
		if (currentRow > firstRow) {
			sheet.addMergedRegion(new CellRangeAddress(firstRow, currentRow, 0, 0));
		}
		
		sheet.groupRow(firstRow, currentRow);
	}

	/**
	 * Writes one row per association, with 'Associations' on the first. Label ids 3, 4, 6 and 7
	 * get the target description, time, submitter and type name; label id 0 gets a hyperlink
	 * formula; all other columns are blank.
	 */
	private void writeItemAssociations(List<TrackerLayoutLabelDto> fields, List<AssociationDto> itemAssocs) {
		int firstRow = currentRow + 1;
		
		for (AssociationDto assoc : itemAssocs) {
			HSSFRow xlsRow = sheet.createRow(++currentRow);
			int colNum = 0;
			
			HSSFCell cell = xlsRow.createCell(colNum++);
			cell.setCellType(HSSFCell.CELL_TYPE_STRING);
			cell.setCellStyle(commentStyle);
			cell.setCellValue(new HSSFRichTextString(currentRow == firstRow ? "Associations" : ""));
			
			for (TrackerLayoutLabelDto ld : fields) {
				cell = xlsRow.createCell(colNum++);
				
				switch (ld.getId()) {
					case 3:
						cell.setCellType(HSSFCell.CELL_TYPE_STRING);
						cell.setCellStyle(commentValue);
						cell.setCellValue(new HSSFRichTextString(assoc.getToDescription()));
					break;
					case 4:
						cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
						cell.setCellStyle(commentDateTime);
						cell.setCellValue(assoc.getSubmittedAt());
					break;
					case 6:
						cell.setCellType(HSSFCell.CELL_TYPE_STRING);
						cell.setCellStyle(commentValue);
						cell.setCellValue(new HSSFRichTextString(assoc.getSubmitter().getName()));						
					break;
					case 7:
						// An unknown type id yields an empty cell.
						AssociationTypeDto assocType = getAssocType(assoc.getTypeId());
						cell.setCellType(HSSFCell.CELL_TYPE_STRING);
						cell.setCellStyle(commentValue);
						cell.setCellValue(new HSSFRichTextString(assocType != null ? assocType.getName() : ""));						
					break;
					case 0:
						// Link text is the key and id when the target is a tracker item.
						// Otherwise, an interwiki reference longer than two characters loses its
						// first and last character; for example, a six-character text keeps its
						// middle four.
						String linkUrl = Config.getCodeBeamerBaseUrl() + assoc.getToUrl();
						String linkTxt = assoc.getToInterwikiReference();
						if (assoc.getToDto() instanceof TrackerItemDto) {
							linkTxt = ((TrackerItemDto) assoc.getToDto()).getKeyAndId();
						} else if (linkTxt != null && linkTxt.length() > 2) {
							int len = linkTxt.length();
							linkTxt = linkTxt.substring(1, len - 1);
						}
						
						// quotes inside formula string literals must be doubled
						String formula = "HYPERLINK(\"" + StringUtils.replace(linkUrl, "\"", "\"\"") + "\",\""
								+ StringUtils.replace(linkTxt, "\"", "\"\"") + "\")";
						cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
						cell.setCellStyle(commentValue);
						cell.setCellFormula(formula);
					break;
					default:
						cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
				}
			}
		}
		
		if (currentRow > firstRow) {
			sheet.addMergedRegion(new CellRangeAddress(firstRow, currentRow, 0, 0));
		}
		
		sheet.groupRow(firstRow, currentRow);		
	}

	/**
	 * Writes one row per child under a 'Children' label. Values come straight from each label via
	 * ld.getValue rather than through the query, so no merged-field lookup takes place.
	 */
	private void writeItemChildren(List<TrackerLayoutLabelDto> fields, List<TrackerItemDto> children) {
		int firstRow = currentRow + 1;
		
		for (TrackerItemDto child : children) {
			HSSFRow xlsRow = sheet.createRow(++currentRow);
			int colNum = 0;
			
			HSSFCell cell = xlsRow.createCell(colNum++);
			cell.setCellType(HSSFCell.CELL_TYPE_STRING);
            cell.setCellStyle(commentStyle);
			cell.setCellValue( new HSSFRichTextString( currentRow == firstRow ? "Children" : "" ) );
			
			for ( TrackerLayoutLabelDto ld : fields) {
				cell = xlsRow.createCell( colNum++ );
				
				Object value = ld.getValue(child);
				if (value == null) {
					cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
				} else {
                    cell.setCellStyle(trackerValue);
					writeCell(cell, child, ld, value, trackerDateTime);
				}
			}
		}
		
		if (currentRow > firstRow) {
			sheet.addMergedRegion(new CellRangeAddress(firstRow, currentRow, 0, 0));
		}
		
		sheet.groupRow(firstRow, currentRow);
	}
	
	/**
	 * Formats one value by the field's input type: 1 gives a hyperlink for label id 0 when an item
	 * is given, 2 a number, 3 a date, and anything else text.
	 */
	private void writeCell(HSSFCell cell, TrackerItemDto item, TrackerLayoutLabelDto field, Object value, HSSFCellStyle dateStyle) {
		int labelId = field.getId();
		switch (field.getInputType()) {
        	case 1:
            	if (item != null && labelId == 0) {
                    // The formula links to the base URL plus item.getUrlLink() and shows the
                    // item's key and id.
                    String linkUrl = Config.getCodeBeamerBaseUrl() + item.getUrlLink();
                    // quotes inside formula string literals must be doubled
                    String formula = "HYPERLINK(\"" + StringUtils.replace(linkUrl, "\"", "\"\"") + "\",\""
                            + StringUtils.replace(item.getKeyAndId(), "\"", "\"\"") + "\")";
                    cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
                    cell.setCellFormula(formula);
            		break;
            	}
            	// otherwise written as a number
        	case 2:
        		cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
        		try {
	    			// Numbers are used as they are, and other values are parsed with new Double,
	    			// e.g. '12.5' gives 12.5. Text that does not parse, such as 'abc', leaves an
	    			// empty text value instead.
	    			Number numval = value instanceof Number ? (Number)value : new Double( value.toString() );
	        		cell.setCellValue(numval.doubleValue());
        		}catch(Exception ex) {
        			cell.setCellValue(new HSSFRichTextString(""));
        		}
        		break;
        	case 3:
        		cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
        		// Dates may arrive as a Date or as a String converted by convertStringToDate.
        		// Anything else, or a failed conversion, leaves an empty text value with the date
        		// style unset.
        		Date dateValue = null;
        		if (value instanceof Date)
        			dateValue = (Date) value;
        		else if (value instanceof String) {
					dateValue = convertStringToDate((String) value);
        		}
        		if (dateValue != null) {
                    cell.setCellStyle(dateStyle);
        			cell.setCellValue(dateValue);
        			break;
        		}
        		cell.setCellValue(new HSSFRichTextString(""));
        		break;
        	default:
        		// Lists and named DTOs are turned into text by the converters; a null result
        		// becomes an empty string, so toString never runs on null.
        		if (value instanceof List<?>) {
        			value = convertListToString((List<?>) value);
        		} else if (value instanceof NamedDto) {
        			value = getNamedDtoValue(value);
        		}
        		
        		if (value == null ) value = "";
        		
        		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
        		cell.setCellValue(new HSSFRichTextString( value.toString() ));
		}
	}
}
