/*
 * Writes the Traceability Browser rows as an HSSF (.xls) workbook: a header block, then one sheet
 * row per JSON row with five columns per item, namely reference-type icon, linked code, title,
 * association-type icon and status. createWorkbook is the entry point; setAuthorInfo and
 * setDateTime must be called before it for those lines to appear, and createTempFile and
 * getOutputStream give the caller a file to write into. currentRow, rowSpanRows, the picture ids
 * and the styles are filled during one createWorkbook call, so an instance serves a single export.
 * A rowSpan above one merges an item's cells downward and shifts the following rows right by five
 * columns while the span is open.
 */
package com.oblavel.codebeamer.controller;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.codehaus.jackson.JsonNode;

/**
 * Export excel for Traceability Browser.
 */
public class TraceabilityBrowserExcelExporter {

	/**
	 * Passed to createHyperlink as the hyperlink type for each item code cell.
	 */
	static final int LINK_URL = 1;
	private static final short DATETIME_FORMAT = 22 /* m/d/yy h:mm */;
	private HttpServletRequest request;
	private JsonNode rowsJson;
	private JsonNode trackersJson;
	/**
	 * Next free sheet row; createHeader advances it, and data rows are placed relative to the
	 * value it leaves.
	 */
	private int currentRow = 0;
	private HSSFWorkbook workbook;
	private HSSFSheet sheet;
	private CreationHelper createHelper;
	private HSSFPatriarch drawing;
	private String authorInfo;
	private Calendar dateTime;
	/**
	 * Five columns per tracker, e.g. three trackers give 15; used for the header merges and the
	 * column sizing loop.
	 */
	private int columnNumber;
	/**
	 * One entry per open row span, holding how many rows it still covers; createWorkbook counts
	 * each entry down after every data row.
	 */
	private List<Integer> rowSpanRows = new ArrayList<Integer>();

	private HSSFCellStyle basicCellStyle;
	private HSSFCellStyle boldCellStyle;
	private HSSFCellStyle dateCellStyle;
	private HSSFCellStyle hyperlinkCenterCellStyle;

	// status style name -> HSSF palette color index
	private final Map<String, Integer> statusColorMap = new HashMap<String, Integer>(4) {{
		put("issueStatusNew", 10);
		put("issueStatusVerified", 52);
		put("issueStatusResolved", 57);
		put("issueStatusClosed", 17);
	}};

	/**
	 * Keys must equal the referenceType or associationType text in the JSON; the values are web
	 * paths resolved through the servlet context.
	 */
	private final Map<String, String> picturePaths = new HashMap<String, String>(4) {{
		put("copy of","/images/newskin/action/copy.png");
		put("depends","/images/newskin/action/depends-on-association.png");
		put("RELATION","/images/newskin/action/ref_type_relation.png");
		put("ASSOCIATION","/images/newskin/action/ref_type_assoc.png");
	}};
	/**
	 * Workbook picture index per key; a key present here is what makes createCells draw an icon.
	 */
	private final Map<String, Integer> pictureIds = new HashMap<String, Integer>();

	/**
	 * Filled by createStyles with one style per statusColorMap key.
	 */
	Map<String, HSSFCellStyle> statusCellStyles = new HashMap<String, HSSFCellStyle>();

	/**
	 * Dependencies Export CTOR.
	 * @param request - parameter with a valid servlet context for picture path detection
	 * @param rowsJson - parameter with JSON data of row array
	 * @param trackersJson - parameter with JSON data of trackers
	 */
	public TraceabilityBrowserExcelExporter(HttpServletRequest request, JsonNode rowsJson, JsonNode trackersJson) {
		this.request = request;
		this.rowsJson = rowsJson;
		this.trackersJson = trackersJson;
		this.columnNumber = trackersJson.size() * 5;
	}

	/**
	 * Sets authorInfo
	 * @param authorInfo - the description of the author
	 */
	public void setAuthorInfo(String authorInfo) {
		this.authorInfo = authorInfo;
	}

	/**
	 * Sets date time
	 * @param dateTime - set the date time object of the report
	 */
	public void setDateTime(Calendar dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * Creates temporary file
	 * @return file object
	 * @throws IOException if an I/O error occurs
	 */
	public File createTempFile() throws IOException {
		return File.createTempFile("cbxls", ".xls");
	}

	/**
	 * Gets stream.
	 *
	 * @param file - an XLS file
	 * @return buffered output stream writing the file
	 * @throws IOException
	 */
	public OutputStream getOutputStream(File file) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	/**
	 * Creates excel workbook representing the data of dependency rows.
	 *
	 * @param output
	 * @throws IOException
	 */
	public void createWorkbook(OutputStream output) throws IOException {
		// Create a blank sheet
		this.workbook = new HSSFWorkbook();
		// The workbook must exist before the styles and pictures are created, and the single
		// drawing patriarch is reused for every icon.
		this.sheet = this.workbook.createSheet();
		this.createHelper = this.workbook.getCreationHelper();
		this.drawing = this.sheet.createDrawingPatriarch();
		createStyles();
		addPictureData();

		// With author and date set, rows 0 to 4 hold title, author, date, a blank row and tracker
		// names, so data starts at row 5; without them it starts at row 3.
		createHeader();
		int offset = 0;
		for (short i = 0; i < rowsJson.size(); i++) {
			JsonNode rowJson =  rowsJson.get(i);
			JsonNode cellsJson = rowJson.get("cells");
			HSSFRow row = sheet.createRow((i + currentRow));
			for (short j = 0; j < cellsJson.size(); j++) {
				// The JSON cell j of this row starts at column (j + offset) * 5.
				createCells(cellsJson, row, (i + currentRow), j, offset);
			}
			// add offset to case of row span was set before
			if (!rowSpanRows.isEmpty()) {
				for (int k = 0; k < rowSpanRows.size(); k++) {
					rowSpanRows.set(k, rowSpanRows.get(k) - 1);
					if(Integer.valueOf(0).equals(rowSpanRows.get(k))) {
						rowSpanRows.remove(k);
						// Stepping back keeps the loop on the element that moved into the removed
						// slot.
						k--;
					}
				}
				offset = rowSpanRows.size();
			}
			// Also covers rows after which no span was ever open.
			if (rowSpanRows.isEmpty()) {
				offset = 0;
			}
		}

		for (short i = 0; i < columnNumber; i++) {
			// Icon columns 3, 5, 8, 10 and so on get a fixed width of 3 characters (units of 1/256
			// character); column 0 and the text columns are autosized, with merged cells taken
			// into account.
			if (i != 0 && (i % 5 == 0 || i % 5 == 3)) {
				sheet.setColumnWidth(i, 3 * 256);
			} else {
				sheet.autoSizeColumn(i, true);
			}
		}

		// Only writes; the caller owns and closes the stream.
		workbook.write(output);
    }

	/**
	 * Creates cell element for each row.
	 *
	 * @param cellsJson - a cell is a fragment JSON containing a cell element
	 * @param row - a row within an excel sheet
	 * @param currentRow - current position of a row
	 * @param j - current column position
	 * @param offset -  used if rowspan items require row offset
	 */
	private void createCells(JsonNode cellsJson, HSSFRow row, int currentRow, int j, int offset) {
		JsonNode cellJson = cellsJson.get(j);
		// Row Item Reference type <cell = 0>
		HSSFCell cell0 = row.createCell((j * 5) + (offset * 5));
		cell0.setCellValue("");
		// getTextValue yields null for a non-text node, and a null key is never in pictureIds, so
		// no icon is drawn then.
		String referenceType = cellJson.get("referenceType").getTextValue();
		int refColumnIndex = (j * 5) + (offset * 5);
		if (this.pictureIds.containsKey(referenceType)) {
			// The cast applies to 3 only; the width is 768, three characters.
			sheet.setColumnWidth(refColumnIndex, (short) 3 * 256);
			// add a picture shape
			HSSFClientAnchor anchor = new HSSFClientAnchor();
			anchor.setCol1(refColumnIndex);
			anchor.setRow1(currentRow);
			// The picture moves with its cells but does not resize when they do.
			anchor.setAnchorType(HSSFClientAnchor.MOVE_DONT_RESIZE);
			HSSFPicture pict = this.drawing.createPicture(anchor, this.pictureIds.get(referenceType));
			// Sizes the picture to its image's own dimensions from the anchored top-left cell.
			pict.resize();
		}
		// Row item - Code<Cell = 1>
		HSSFCell cell1 = row.createCell((j * 5) + 1 + (offset * 5));
		cell1.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell1.setCellStyle(hyperlinkCenterCellStyle); // highlighting is used for clickable hyperlink
		Hyperlink hyperlink = createHelper.createHyperlink(LINK_URL); // HYPERLINK_URL
		// Stored links are absolute, built by getFullUrl from the request's scheme, host and port.
		hyperlink.setAddress(getFullUrl(cellJson.get("url").getTextValue()));
		cell1.setHyperlink(hyperlink);
		cell1.setCellValue(cellJson.get("code").getTextValue());

		// Row Item Title <cell = 2>
		HSSFCell cell2 = row.createCell((j * 5) + 2 + (offset * 5));
		cell2.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell2.setCellStyle(basicCellStyle);
		cell2.setCellValue(cellJson.get("title").getTextValue());
		// Row item Association type <cell = 3>
		HSSFCell cell4 = row.createCell((j * 5) + 3 + (offset * 5));
		cell4.setCellValue("");
		String assocType = cellJson.get("associationType").getTextValue();
		int assocColumnIndex = (j * 5) + 3 + (offset * 5);
		if (this.pictureIds.containsKey(assocType)) {
			sheet.setColumnWidth(assocColumnIndex, (short) 3 * 256);
			// add a picture shape
			HSSFClientAnchor anchor = new HSSFClientAnchor();
			anchor.setCol1(assocColumnIndex);
			anchor.setRow1(currentRow);
			anchor.setAnchorType(HSSFClientAnchor.MOVE_DONT_RESIZE);
			HSSFPicture pict = this.drawing.createPicture(anchor, this.pictureIds.get(assocType));
			pict.resize();
		}
		// Row Item Status <cell = 4>
		HSSFCell cell3 = row.createCell((j * 5) + 4 + (offset * 5));
		String statusStyle = cellJson.get("statusStyle").getTextValue();
		// Only statuses with a prebuilt style are coloured; any other status keeps the default
		// cell style.
		if (statusStyle != null && !statusStyle.isEmpty() && this.statusCellStyles.containsKey(statusStyle)) {
			cell3.setCellStyle(this.statusCellStyles.get(statusStyle));
		}
		cell3.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell3.setCellValue(cellJson.get("status").getTextValue());

		// A value of 1 or less means the item covers only its own row and nothing is merged.
		int rowSpan = cellJson.get("rowSpan").asInt();
		if (rowSpan > 1) {
			// Recorded so createWorkbook shifts the following rows right while this span lasts.
			rowSpanRows.add(rowSpan);

			// merge each of the item's five cells over the spanned rows
			this.sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow + rowSpan - 1, refColumnIndex, refColumnIndex));
			this.sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow + rowSpan - 1, (refColumnIndex + 1), (refColumnIndex + 1)));
			this.sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow + rowSpan - 1, (refColumnIndex + 2), (refColumnIndex + 2)));
			this.sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow + rowSpan - 1, (refColumnIndex + 3), (refColumnIndex + 3)));
			this.sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow + rowSpan - 1, (refColumnIndex + 4), (refColumnIndex + 4)));
		}
    }

	/**
	 * Creates header of an XLS file
	 */
	private void createHeader() {
        // header
        HSSFRow title = sheet.createRow(this.currentRow);
    	HSSFCell titleCell = title.createCell(0);
    	titleCell.setCellType(HSSFCell.CELL_TYPE_STRING);
    	titleCell.setCellStyle(this.boldCellStyle);
    	// The first tracker name in the array is used as the title subject.
    	titleCell.setCellValue("Dependencies of " + trackersJson.get(0).getTextValue());
    	// Spans all data columns, e.g. columns 0 to 9 for two trackers.
    	this.sheet.addMergedRegion(new CellRangeAddress(this.currentRow, this.currentRow, 0, this.columnNumber - 1));

		++this.currentRow;
		// add author information
		if (this.authorInfo != null) {
			HSSFRow author = sheet.createRow(this.currentRow);
	    	HSSFCell authorInfoCell = author.createCell(0);
	    	authorInfoCell.setCellType(HSSFCell.CELL_TYPE_STRING);
	    	authorInfoCell.setCellValue(this.authorInfo);
	    	this.sheet.addMergedRegion(new CellRangeAddress(this.currentRow, this.currentRow, 0, this.columnNumber - 1));

			++this.currentRow;
		}
		if (this.dateTime != null) {
			HSSFRow dateRow = this.sheet.createRow(this.currentRow);
	    	HSSFCell dateInfoCell = dateRow.createCell(0);
	    	dateInfoCell.setCellStyle(this.dateCellStyle);
	    	// A Calendar is stored as an Excel date number and shown through dateCellStyle's
	    	// format.
	    	dateInfoCell.setCellValue(this.dateTime);
	    	this.sheet.addMergedRegion(new CellRangeAddress(this.currentRow, this.currentRow, 0, this.columnNumber - 1));

			++this.currentRow;
		}

		createEmptyRow();

		HSSFRow header = sheet.createRow(this.currentRow);
		for (int i = 0; i < trackersJson.size(); i++) {
			JsonNode trackerJson = trackersJson.get(i);
			// Each tracker name sits in the first of its five columns and is merged across all
			// five, e.g. the third tracker covers columns 10 to 14.
			HSSFCell cell = header.createCell(i * 5);
			cell.setCellStyle(this.boldCellStyle);
	        cell.setCellStyle(this.boldCellStyle);
	        cell.setCellValue(StringUtils.trim(trackerJson.getTextValue()));
	        sheet.addMergedRegion(new CellRangeAddress(this.currentRow, this.currentRow, i * 5, i * 5 + 4));
		}
		// currentRow now points at the first data row.
		++this.currentRow;
	}

	/**
	 * Creates a single line with no custom format
	 */
	private void createEmptyRow() {
		sheet.createRow(this.currentRow);
		++this.currentRow;
	}

	/**
	 * Creates complete URL from the path of the url
	 * @param itemUrl - url of the item
	 */
	private String getFullUrl(String itemUrl) {
		StringBuilder url = new StringBuilder();
		url.append(request.getScheme()).append("://").append(request.getServerName());
		int port = request.getServerPort();
		if (port != 80 && port != 443) {
			url.append(":").append(port);
		}

		url.append(itemUrl);
		return url.toString();
	}

	/**
	 * Adds icons that provides relation/association type info
	 * @throws IOException
	 */
	private void addPictureData() throws IOException {
		for (Map.Entry<String, String> entry : picturePaths.entrySet()) {
			// getRealPath maps each web path to a file on disk, so the icons are read from the
			// deployed application's files.
			String filePath = this.request.getSession().getServletContext().getRealPath(entry.getValue());
			InputStream is = new FileInputStream(filePath);
			// The whole PNG is read into memory, added to the workbook, and its index is stored
			// under the same key.
			byte[] bytes = IOUtils.toByteArray(is);
			this.pictureIds.put(entry.getKey(), this.workbook.addPicture(bytes, HSSFWorkbook.PICTURE_TYPE_PNG));
			is.close();
		}
	}

	/**
	 * Creates fonts/styles
	 */
	private void createStyles() {
		// Each createCellStyle and createFont adds a record to the workbook, so styles are built
		// once here and shared by every cell.
		this.basicCellStyle = this.workbook.createCellStyle();
		this.basicCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
		HSSFFont boldFont = this.workbook.createFont();
		boldFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

		HSSFFont boldWhiteFont = this.workbook.createFont();
		boldWhiteFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		boldWhiteFont.setColor(IndexedColors.WHITE.getIndex());

		this.boldCellStyle = this.workbook.createCellStyle();
		this.boldCellStyle.setFont(boldFont);

		this.dateCellStyle = this.workbook.createCellStyle();
		this.dateCellStyle.setDataFormat(DATETIME_FORMAT);

		HSSFCellStyle centerCellStyle = this.workbook.createCellStyle();
		centerCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
		centerCellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		this.hyperlinkCenterCellStyle = this.workbook.createCellStyle();
		HSSFFont hyperlinkFont = this.workbook.createFont();
		hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
		this.hyperlinkCenterCellStyle.setFont(hyperlinkFont);
		this.hyperlinkCenterCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
		this.hyperlinkCenterCellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		// One style per status: bold white text, centred, on a solid fill taken from that status's
		// palette index.
		Iterator<String> it = this.statusColorMap.keySet().iterator();
		while (it.hasNext()) {
			String status = it.next();
			HSSFCellStyle cellStyle = this.workbook.createCellStyle();
			cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
			cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			cellStyle.setFont(boldWhiteFont);
			cellStyle.setFillForegroundColor((short) this.statusColorMap.get(status).intValue());
			cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			this.statusCellStyles.put(status, cellStyle);
		}
	}
}
