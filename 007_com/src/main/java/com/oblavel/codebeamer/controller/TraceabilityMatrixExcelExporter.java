/*
 * Writes a traceability matrix as an .xlsx workbook through Apache POI. Row 0 holds a bold title.
 * Optional author and date rows follow, then an empty row and a header row with one column per
 * horizontal item. Below it comes one row per vertical item. Where dependencyMap links a vertical
 * item to a horizontal one, the cell gets an arrow picture that shows the link direction and, for
 * suspected links, the text "SUSPECTED". The instance is stateful: currentRow, workbook, sheet and
 * the styles are shared across the private steps of createWorkbook, so each instance should write
 * one workbook.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.TraceabilityMatrixController.DependencyMapEntry;
import com.oblavel.codebeamer.controller.TraceabilityMatrixController.HasSuspectedLinks;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TraceabilityMatrixExcelExporter
{

	private final static short DATETIME_FORMAT = 22; // built-in format m/d/yy h:mm
	private final static HyperlinkType LINK_URL = HyperlinkType.URL;

	private final List<TrackerItemDto> horizontalTrackerItems;
	private final List<TrackerItemDto> verticalTrackerItems;
	/**
	 * Outer key is the vertical item id, inner key the horizontal item id; a missing level at
	 * either key means no dependency and an empty cell.
	 */
	private final Map<Integer, Map<Integer, DependencyMapEntry>> dependencyMap;
	private final HasSuspectedLinks suspects;
	private final HttpServletRequest request;
	private int currentRow = 0;
	private Workbook workbook;
	private Sheet sheet;
	private String authorInfo;
	private Calendar dateTime;

	/**
	 * One label column plus one column per horizontal item, so 3 horizontal items give 4 columns,
	 * and the header rows merge columns 0 to 3.
	 */
	private final int columnNumber;
	/**
	 * Order matters: index 0 is used for H2V links, 1 for V2H links and 2 for every other
	 * direction.
	 */
	private final List<String> picturePaths = new ArrayList<String>(
			3) {
		{
			add("/images/top_to_left_arrow.png");
			add("/images/left_to_top_arrow.png");
			add("/images/top_left_bidir_arrow.png");
		}

	};
	/**
	 * Workbook picture indexes, filled by addPictureData in the same order as picturePaths.
	 */
	private final int[] pictIds = new int[3];

	/** References to created cell styles */
	private CellStyle boldCellStyle;
	private CellStyle dateCellStyle;
	private CellStyle centerCellStyle;
	private CellStyle rightCellStyle;

	/**
	 * params must hold the four keys read below with values of the cast types;
	 * horizontalTrackerItems is needed at once for columnNumber.
	 */
	public TraceabilityMatrixExcelExporter(Map<String, Object> params, HttpServletRequest request)
	{
		this.request = request;
		horizontalTrackerItems = (List<TrackerItemDto>)params.get("horizontalTrackerItems");
		verticalTrackerItems = (List<TrackerItemDto>)params.get("verticalTrackerItems");
		dependencyMap = (Map<Integer, Map<Integer, DependencyMapEntry>>)params.get("dependencyMap");
		suspects = (HasSuspectedLinks)params.get("suspects");
		columnNumber = horizontalTrackerItems.size() + 1;
	}

	/**
	 * Must be called before createWorkbook, or the author row is left out of the header.
	 */
	public void setAuthorInfo(String authorInfo) {
		this.authorInfo = authorInfo;
	}

	/**
	 * Must be called before createWorkbook, or the date row is left out of the header.
	 */
	public void setDateTime(Calendar dateTime) {
		this.dateTime = dateTime;
	}

	public File createTempFile() throws IOException{
		// The file is created in the platform's default temp directory with a generated name.
		return File.createTempFile("cbxls", ".xlsx");
	}

	public OutputStream getOutputStream(File file) throws IOException{
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	/**
	 * Output is written but not closed here, so the caller flushes and closes the stream, for
	 * example the buffered one from getOutputStream.
	 */
	public void createWorkbook(OutputStream output) throws IOException
	{
		workbook = new XSSFWorkbook();
		sheet = workbook.createSheet();
		CreationHelper createHelper = workbook.getCreationHelper();

		// Styles and pictures must exist before the header and matrix cells use them, and
		// createHeader advances currentRow to where the item header row goes.
		createStyles();
		addPictureData();
		createHeader();

		Row row = sheet.createRow(currentRow);
		int i = 1;
		// Double height fits the two lines of each header cell and of each vertical item label.
		float rowHeightInPoints = 2 * sheet.getDefaultRowHeightInPoints();
		for (TrackerItemDto horizontalTrackerItem : horizontalTrackerItems) {
			Cell cell = row.createCell(i);
			// A key and id such as "REQ-42" is split at the dash and shown as "REQ" over "42";
			// only the first two parts are used.
			String[] keyAndId = horizontalTrackerItem.getKeyAndId().split("-");
			cell.setCellStyle(centerCellStyle);
			Hyperlink hyperlink = createHelper.createHyperlink(LINK_URL);
			hyperlink.setAddress(getFullUrl(horizontalTrackerItem.getUrlLink()));
			RichTextString value = new XSSFRichTextString(keyAndId[0] + "\n"  + keyAndId[1]);
			cell.setHyperlink(hyperlink);
			cell.setCellValue(value);
			cell.getRow().setHeightInPoints(rowHeightInPoints);
			i++;
		}

		// Vertical item rows start right after the item header row, with their label in column 0.
		currentRow++;
		i = 0;

		Drawing drawing = sheet.createDrawingPatriarch();
		CreationHelper helper = workbook.getCreationHelper();
		for (TrackerItemDto verticalTrackerItem : verticalTrackerItems) {
			Row itemRow = sheet.createRow(currentRow);
			itemRow.setHeightInPoints(rowHeightInPoints);

			Cell cell = itemRow.createCell(i);

			cell.setCellStyle(rightCellStyle);
			Hyperlink hyperlink = createHelper.createHyperlink(LINK_URL);
			hyperlink.setAddress(getFullUrl(verticalTrackerItem.getUrlLink()));
			RichTextString value = new XSSFRichTextString(verticalTrackerItem.getKeyAndId() + "\n" + verticalTrackerItem.getName());
			cell.setHyperlink(hyperlink);
			cell.setCellValue(value);

			int col = 1;
			for (TrackerItemDto item : horizontalTrackerItems) {
				// Column col matches the position of item in horizontalTrackerItems, plus one for
				// the label column.
				Map<Integer, DependencyMapEntry> verticalDep = dependencyMap.get(verticalTrackerItem.getId());
				if (verticalDep != null) {
					DependencyMapEntry dependency = verticalDep.get(item.getId());
					if (dependency != null) {
						// add suspected data to cell
						if (suspects.hasSuspectedLink(verticalTrackerItem.getId(), item.getId())) {
							// The text cell is created only for suspected links; the arrow picture
							// floats over the cell whether or not it has text.
							Cell suspCell = itemRow.createCell(col);
							suspCell.setCellStyle(centerCellStyle);
							suspCell.setCellValue("SUSPECTED");
						}

						// insert correct arrow
						DependencyMapEntry.Direction direction = dependency.getDirection();
						// Start anchors on this cell and end on the next row and column, with the
						// offsets below shrinking the picture inside this cell.
						ClientAnchor anchor = helper.createClientAnchor();

						anchor.setCol1(col);
						anchor.setRow1(currentRow);
						anchor.setCol2(col + 1);
						anchor.setRow2(currentRow + 1);

						anchor.setDx1(95250);
						anchor.setDy1(95250);
						anchor.setDx2(-95250);
						anchor.setDy2(-95250);

						// The picture moves with its cells when rows or columns shift, but keeps
						// its size.
						anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);

						// For example, a direction named "V2H" picks index 1; any name other than
						// "H2V" or "V2H" gets the two-way arrow at index 2.
						int pictIndex = direction.name().equals("H2V") ? 0 : direction.name().equals("V2H") ? 1 : 2;
						drawing.createPicture(anchor, pictIds[pictIndex]);

					}
				}
				col++;
			}
			currentRow++;
		}

		// Autosize all columns
		for (i = 0; i < columnNumber + 1; i++)
		{
			// Autosizing runs after all cells are filled, so the widths take every label and
			// marker into account.
			sheet.autoSizeColumn(i);
		}

		workbook.write(output);
	}

	/**
	 * Builds an absolute link from the current request: scheme, host and, unless the port is 80 or
	 * 443, ":" and the port, then the context path and the item URL. A server on port 8080
	 * therefore gets ":8080" added.
	 */
	private String getFullUrl(String itemUrl) {
		StringBuilder url = new StringBuilder();
		url.append(request.getScheme()).append("://").append(request.getServerName());
		int port = request.getServerPort();
		if (port != 80 && port != 443) {
			url.append(":").append(port);
		}
		url.append(request.getContextPath()).append(itemUrl);
		return url.toString();
	}

	private void addPictureData() throws IOException {
		int i = 0;
		for (String path : picturePaths) {
			// Paths resolve against the web application's directory, so a missing image file makes
			// FileInputStream throw and stops the export.
			String filePath = request.getSession().getServletContext().getRealPath(path);
			InputStream is = new FileInputStream(filePath);
			byte[] bytes = IOUtils.toByteArray(is);
			// All three images are added as PNG, and the returned index is kept for createPicture.
			pictIds[i] = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG );
			is.close();
			i++;
		}

	}

	/**
	 * Writes between two and four rows, depending on whether authorInfo and dateTime are set, and
	 * leaves currentRow on the first free row.
	 */
	private void createHeader() {
		// Row one, merged, bolded
		Row title = sheet.createRow(currentRow);
		Cell titleCell = title.createCell(0);
		titleCell.setCellType(CellType.STRING);
		titleCell.setCellStyle(boldCellStyle);
		titleCell.setCellValue("Traceability Matrix");
		// The merge spans the label column and all horizontal item columns, so the title stretches
		// across the whole matrix.
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, columnNumber - 1));
		currentRow++;

		// Row two, merged
		if (authorInfo != null) {
			Row authorRow = sheet.createRow(currentRow);
			Cell authorCell = authorRow.createCell(0);
			authorCell.setCellType(CellType.STRING);
			authorCell.setCellValue(authorInfo);
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, columnNumber - 1));
			currentRow++;
		}

		// Row three, merged
		if (dateTime != null) {
			// The Calendar is stored as a date value and shown through dateCellStyle's built-in
			// date-time format.
			Row dateRow = sheet.createRow(currentRow);
			Cell dateCell = dateRow.createCell(0);
			dateCell.setCellStyle(dateCellStyle);
			dateCell.setCellValue(dateTime);
			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, columnNumber - 1));
			currentRow++;
		}

		// Row four, empty
		createEmptyRow();

	}

	/**
	 * Leaves a blank row between the header block and the matrix.
	 */
	private void createEmptyRow() {
		sheet.createRow(currentRow);
		currentRow++;
	}

	/**
	 * Runs once per workbook, because POI cell styles and fonts belong to the workbook that
	 * created them.
	 */
	private void createStyles() {
		CellStyle basicCellStyle = workbook.createCellStyle();
		basicCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

		Font boldFont = workbook.createFont();
		boldFont.setBold(true);
		boldCellStyle = workbook.createCellStyle();
		boldCellStyle.setFont(boldFont);

		dateCellStyle = workbook.createCellStyle();
		dateCellStyle.setDataFormat(DATETIME_FORMAT);

		centerCellStyle = workbook.createCellStyle();
		centerCellStyle.setWrapText(true);
		centerCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
		centerCellStyle.setAlignment(HorizontalAlignment.CENTER);

		// Vertical item labels are right aligned and centered vertically, and they wrap at the
		// newline between the key and id and the name.
		rightCellStyle = workbook.createCellStyle();
		rightCellStyle.setWrapText(true);
		rightCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		rightCellStyle.setAlignment(HorizontalAlignment.RIGHT);
	}

}
