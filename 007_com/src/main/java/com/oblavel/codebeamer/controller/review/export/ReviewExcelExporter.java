/*
 * Writes a review or merge request to an XLSX workbook with two sheets. The progress sheet lists
 * each reviewed item with its combined counts, one status row per reviewer and its reference rows;
 * the statistics sheet shows overall and per-reviewer counts. All data comes from the
 * ReviewExportParameters given at construction, and the request is used for message lookup and
 * hyperlinks. The progress sheet is built by appending rows at the shared currentRow field, so the
 * info header, the table heading and the item rows must be written in that order. The status
 * colour and name maps supply both the heading labels and the styling of the status cells.
 */
package com.oblavel.codebeamer.controller.review.export;

import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.review.ReviewStats;
import com.oblavel.codebeamer.controller.support.AbstractExcelExporter;
import com.oblavel.codebeamer.controller.support.ExcelExportUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReviewExcelExporter extends AbstractExcelExporter {

	/**
	 * Used to look up the missing-summary message and passed to ExcelExportUtils.resolveEmptyNames
	 * and createHyperlink.
	 */
	private HttpServletRequest request;

	private ReviewExportParameters parameters;

	/**
	 * Cached per exporter by the create...FontStyle methods, so every statistics row reuses one
	 * style per status instead of adding a new style to the workbook each time.
	 */
	private CellStyle acceptedFontStyle;
	private CellStyle rejectedFontStyle;
	private CellStyle notReviewedFontStyle;

	/**
	 * Column positions on the progress sheet, assigned by post-increment in put order: summary 0,
	 * accepted 1, rejected 2, notReviewed 3, user 4, reviewStatus 5, date 6. The loop bound of 7
	 * in exportReview matches this count.
	 */
	private static final Map<String, Integer> columnIndexes = new HashMap<String, Integer>()
	{{
			int i = 0;
			put("summary", 		i++);
			put("accepted", 	i++);
			put("rejected", 	i++);
			put("notReviewed", 	i++);
			put("user", 	  	i++);
			put("reviewStatus", i++);
			put("date", 	  	i++);
		}};

	/**
	 * Hex colours per status, used as the cell background on reviewer rows and as the font colour
	 * on the statistics sheet.
	 */
	private static final Map<ReviewItemCommentStatusDto.ReviewCommentStatus, String> reviewStatusColors = new HashMap<ReviewItemCommentStatusDto.ReviewCommentStatus, String>() {
		{
			put(ReviewItemCommentStatusDto.ReviewCommentStatus.ACCEPTED, 	 "#27c27c");
			put(ReviewItemCommentStatusDto.ReviewCommentStatus.REJECTED, 	 "#b31317");
			put(ReviewItemCommentStatusDto.ReviewCommentStatus.NOT_REVIEWED, "#5f5f5f");
		}
	};

	/**
	 * Display labels per status, used for the column headings on both sheets and as the text of
	 * each reviewer's status cell.
	 */
	private static final Map<ReviewItemCommentStatusDto.ReviewCommentStatus, String> reviewStatusNames = new HashMap<ReviewItemCommentStatusDto.ReviewCommentStatus, String>() {
		{
			put(ReviewItemCommentStatusDto.ReviewCommentStatus.ACCEPTED, 	 "Approved");
			put(ReviewItemCommentStatusDto.ReviewCommentStatus.REJECTED, 	 "Needs more work");
			put(ReviewItemCommentStatusDto.ReviewCommentStatus.NOT_REVIEWED, "Not reviewed");
		}
	};

	/**
	 * Next free row on the progress sheet. It starts at 0 and is advanced by every method that
	 * writes there, so each row index is used once.
	 */
	private int currentRow;

	public ReviewExcelExporter(HttpServletRequest request,
							   ReviewExportParameters exportParameters) {
		this.parameters = exportParameters;
		this.request = request;
	}

	/**
	 * Sheets are created in order, so the progress sheet comes first and Statistics second.
	 * Closing the workbook in finally releases it even if writing to the stream throws; the stream
	 * itself is not closed here.
	 */
	public void export(OutputStream out) throws IOException {
		Workbook workbook = new XSSFWorkbook();

		initializeFontsAndStyles(workbook);

		String mainSheetTitle = parameters.getReview().isMergeRequest() ? "Merge Request Progress" : "Review Item Progress";
		Sheet mainSheet = workbook.createSheet(mainSheetTitle);
		createHeader(mainSheet);
		exportReview(mainSheet);

		Sheet statsSheet = workbook.createSheet("Statistics");
		exportStatistics(statsSheet);

		try {
			workbook.write(out);
		} finally {
			workbook.close();
		}
	}

	/**
	 * Uses its own local cursor instead of currentRow, because this sheet is laid out
	 * independently. The heading is in row 0, the overall totals in row 1, a blank row 2, then one
	 * row per reviewer from row 3.
	 */
	private void exportStatistics(Sheet sheet) {
		int cursor = 0;

		Row heading = sheet.createRow(cursor++);

		CellStyle bold = getBoldCellStyle(sheet.getWorkbook());
		bold.setWrapText(true);

		Cell summary = heading.createCell(0);
		summary.setCellStyle(bold);
		summary.setCellValue("User");

		Cell accepted = heading.createCell(1);
		accepted.setCellStyle(bold);
		accepted.setCellValue(reviewStatusNames.get(ReviewItemCommentStatusDto.ReviewCommentStatus.ACCEPTED));

		Cell rejected = heading.createCell(2);
		rejected.setCellStyle(bold);
		rejected.setCellValue(reviewStatusNames.get(ReviewItemCommentStatusDto.ReviewCommentStatus.REJECTED));

		Cell notReviewed = heading.createCell(3);
		notReviewed.setCellStyle(bold);
		notReviewed.setCellValue(reviewStatusNames.get(ReviewItemCommentStatusDto.ReviewCommentStatus.NOT_REVIEWED));

		// Overall statistics
		UserDto mock = new UserDto();
		// This UserDto only carries the row label, since exportUserStatistics reads nothing from
		// the user but its name.
		mock.setName("Overall Reviewer Statistics");
		// The post-increment passes row 1 and moves cursor to 2, so the returned value is not
		// needed here.
		exportUserStatistics(cursor++, sheet, mock, parameters.getCombinedTopLevelReviewStats());

		// Empty row to make the table look better
		sheet.createRow(cursor++);

		// Statistics by users
		UserDto user;
		// Each reviewer's row goes at the cursor returned by the previous call, and rows follow
		// the key set's iteration order.
		for (Iterator<UserDto> iterator = parameters.getReviewStatsByReviewer().keySet().iterator(); iterator.hasNext();) {
			user = iterator.next();

			cursor = exportUserStatistics(cursor, sheet, user, parameters.getReviewStatsByReviewer().get(user));
		}

		// Try to resize columns automatically so that they fit the content. Note that we could do this only after
		// the rows have already been created, so this can not be called in the beginning of this method.
		for (int i = 0; i < 4; i++) {
			sheet.autoSizeColumn(i);
		}
	}

	/**
	 * Export the statistics for a user
	 * @param cursor
	 * @param sheet
	 * @param user
	 * @param stats
	 * @return the next row which should be used to draw content
	 */
	private int exportUserStatistics(int cursor, Sheet sheet, UserDto user, ReviewStats stats) {
		// The name cell is always written, but the three count cells only when stats exist, so
		// null stats leave a row holding just the name. Not reviewed is total minus reviewed:
		// total 5 and reviewed 3 gives 2. The method returns the row after the one written.
		Row row = sheet.createRow(cursor++);

		Cell userCell = row.createCell(0);
		userCell.setCellValue(user.getName());

		if (stats != null) {
			Cell acceptedCell = row.createCell(1);
			acceptedCell.setCellValue(stats.getAccepted());
			// The style getters cache their result, so the workbook argument only matters on the
			// first call.
			acceptedCell.setCellStyle(createAcceptedFontStyle(sheet.getWorkbook()));

			Cell rejectedCell = row.createCell(2);
			rejectedCell.setCellValue(stats.getRejected());
			rejectedCell.setCellStyle(createRejectedFontStyle(sheet.getWorkbook()));

			Cell notReviewedCell = row.createCell(3);
			notReviewedCell.setCellValue(stats.getTotal() - stats.getReviewed());
			notReviewedCell.setCellStyle(createNotReviewedFontStyle(sheet.getWorkbook()));
		}

		return cursor;
	}

	/**
	 * The info header must come before the heading because both append at currentRow.
	 */
	private void createHeader(Sheet sheet) {
		createInfoHeader(sheet);

		createTableHeading(sheet);
	}

	/**
	 * The table item headings
	 */
	private void createTableHeading(Sheet sheet) {
		// Each heading cell is placed through getColumnIndex, so the headings line up with the
		// data cells written by exportReview and buildUserStatRows.
		Row heading = sheet.createRow(currentRow++);

		CellStyle bold = getBoldCellStyle(sheet.getWorkbook());
		bold.setWrapText(true);

		Cell summary = heading.createCell(getColumnIndex("summary"));
		summary.setCellStyle(bold);
		summary.setCellValue("Summary");

		Cell status = heading.createCell(getColumnIndex("accepted"));
		status.setCellStyle(bold);
		status.setCellValue(reviewStatusNames.get(ReviewItemCommentStatusDto.ReviewCommentStatus.ACCEPTED));

		Cell rejected = heading.createCell(getColumnIndex("rejected"));
		rejected.setCellStyle(bold);
		rejected.setCellValue(reviewStatusNames.get(ReviewItemCommentStatusDto.ReviewCommentStatus.REJECTED));

		Cell notReviewed = heading.createCell(getColumnIndex("notReviewed"));
		notReviewed.setCellStyle(bold);
		notReviewed.setCellValue(reviewStatusNames.get(ReviewItemCommentStatusDto.ReviewCommentStatus.NOT_REVIEWED));

		Cell userColumn = heading.createCell(getColumnIndex("user"));
		userColumn.setCellStyle(bold);
		userColumn.setCellValue("User");

		Cell reviewStatus = heading.createCell(getColumnIndex("reviewStatus"));
		reviewStatus.setCellStyle(bold);
		reviewStatus.setCellValue("Review Status");

		Cell date = heading.createCell(getColumnIndex("date"));
		date.setCellStyle(bold);
		date.setCellValue("Date");
	}

	/**
	 * Export the review item summaries
	 */
	private void exportReview(Sheet sheet) {
		Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus> itemStatsPerUser;
		CellStyle nameCellStyle = ExcelExportUtils.createLinkStyle(sheet.getWorkbook());
		nameCellStyle.setWrapText(true);
		nameCellStyle.setAlignment(HorizontalAlignment.LEFT);

		// Fallback text for items with an empty name, looked up once before the loop.
		String noSummary = SimpleMessageResolver.getInstance(request).getMessage("tracker.view.layout.document.no.summary");

		// Rows follow the iteration order of getReviewsPerItem's key set. Each kept item produces
		// a summary row, one row per reviewer, any reference sections and a blank separator row.
		for (ReviewItemDto reviewItem : parameters.getReviewsPerItem().keySet()) {
			itemStatsPerUser = parameters.getReviewsPerItem().get(reviewItem);

			TrackerItemDto item = reviewItem.getReviewItem();
			// Items without a tracker item, and grouping items, get no rows at all.
			if (item != null && !item.isGroupingItem()) {
				Row row = sheet.createRow(currentRow++);

				Cell nameCell = row.createCell(getColumnIndex("summary"));
				nameCell.setCellStyle(nameCellStyle);
				// POI column widths are in units of 1/256 of a character, so 15360 equals 60
				// characters.
				sheet.setColumnWidth(nameCell.getColumnIndex(), 15360); // 15360 / 256 chars
				String rawName = StringUtils.isEmpty(item.getName()) ? noSummary : item.getName();
				// For an item at version 3 named Spec, the text is "[<key and id>/3] Spec", with
				// the key part rendered by KeyAndIdUtils.
				final String name = String.format("[%s/%d] %s", KeyAndIdUtils.renderKeyAndId(item), item.getVersion(), rawName);
				nameCell.setCellValue(name);

				final TrackerItemDto reviewItemDto = reviewItem.getReviewItem();
				// The link targets the same version that the cell text shows.
				String url = getUrlWithVersion(reviewItemDto);
				Hyperlink hyperlink = createHyperlink(request, sheet, url);
				nameCell.setHyperlink(hyperlink);

				// Counts come from the combined stats keyed by the same ReviewItemDto, and not
				// reviewed is again total minus reviewed.
				ReviewStats reviewStats = parameters.getCombinedStats().get(reviewItem);
				Cell acceptedCell = row.createCell(getColumnIndex("accepted"));
				acceptedCell.setCellValue(reviewStats.getAccepted());

				Cell rejectedCell = row.createCell(getColumnIndex("rejected"));
				rejectedCell.setCellValue(reviewStats.getRejected());

				Cell notReviewedCell = row.createCell(getColumnIndex("notReviewed"));
				notReviewedCell.setCellValue(reviewStats.getTotal() - reviewStats.getReviewed());

				// These helpers advance currentRow themselves, so they must run after the summary
				// row and before the blank separator.
				buildUserStatRows(sheet, reviewItem, itemStatsPerUser);

				// References are looked up by the tracker item's id, not by the ReviewItemDto.
				buildReferenceRows(sheet, reviewItem.getReviewItem().getId());

				sheet.createRow(currentRow++);
			}
		}

		// Sizing happens after all rows exist and covers the seven columns defined in
		// columnIndexes.
		for (int i = 0; i < 7; i++) {
			sheet.autoSizeColumn(i);
		}
	}

	/**
	 * Appends the version as a query parameter; for version 4 the result is the item URL followed
	 * by ?version=4.
	 */
	private String getUrlWithVersion(TrackerItemDto item) {
		return item.getUrlLink() + "?version=" + item.getVersion();
	}

	/**
	 * Each direction with references gets a bold header in column 0 followed by its reference
	 * rows. Incoming references are labelled downstream and outgoing ones upstream. A null map, or
	 * a missing or empty list for the id, writes nothing for that direction.
	 */
	private void buildReferenceRows(Sheet sheet, Integer originalItemId) {
		// Display the incoming and outgoing references
		CellStyle bold = getBoldCellStyle(sheet.getWorkbook());

		if (parameters.getIncomingReferences() != null &&
			CollectionUtils.isNotEmpty(parameters.getIncomingReferences().get(originalItemId))) {

			List<TrackerItemDto> incoming = parameters.getIncomingReferences().get(originalItemId);

			Row incomingReferenceHeader = sheet.createRow(currentRow++);
			Cell incomingReferenceCell = incomingReferenceHeader.createCell(0);
			incomingReferenceCell.setCellValue("Downstream References");
			incomingReferenceCell.setCellStyle(bold);
			addReferenceRows(sheet, incoming);
		}

		if (parameters.getOutgoingReferences() != null &&
			CollectionUtils.isNotEmpty(parameters.getOutgoingReferences().get(originalItemId))) {

			Row outgoingReferenceHeader = sheet.createRow(currentRow++);
			Cell outgoingReferenceCell = outgoingReferenceHeader.createCell(0);
			outgoingReferenceCell.setCellValue("Upstream References");
			outgoingReferenceCell.setCellStyle(bold);
			addReferenceRows(sheet, parameters.getOutgoingReferences().get(originalItemId));
		}
	}

	/**
	 * Writes one row per reference, putting the linked text in column 1 and merging it through
	 * column 6 so long names span the table.
	 */
	private void addReferenceRows(Sheet sheet, final List<TrackerItemDto> originalReferences) {
		final List<TrackerItemDto> references = ExcelExportUtils.resolveEmptyNames(originalReferences, request);

		TrackerItemDto item;
		Row referenceRow;
		Cell referenceCell;
		CellStyle linkStyle = ExcelExportUtils.createLinkStyle(sheet.getWorkbook());
		linkStyle.setAlignment(HorizontalAlignment.LEFT);
		String cellText;

		for (Iterator<TrackerItemDto> iterator = references.iterator(); iterator.hasNext(); ) {
			item = iterator.next();
			// The row is created at currentRow without incrementing, because the merged region
			// below needs the same index; the increment comes at the end of the loop body.
			referenceRow = sheet.createRow(currentRow);

			cellText = String.format("[%s/%d] %s", KeyAndIdUtils.renderKeyAndId(item), item.getVersion(), item.getName());
			referenceCell = referenceRow.createCell(1);
			referenceCell.setCellValue(cellText);
			referenceCell.setCellStyle(linkStyle);
			referenceCell.setHyperlink(createHyperlink(request, sheet, getUrlWithVersion(item)));

			POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 1, 6));

			++currentRow;
		}
	}

	/**
	 * Writes one row per reviewer in the user, status and date columns. Columns 0 to 3 stay empty,
	 * so these rows sit under the item's summary row.
	 */
	private void buildUserStatRows(Sheet sheet, ReviewItemDto reviewItem, Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus> itemStatsPerUser) {

		UserDto reviewer;
		Cell userCell, reviewStatusCell, dateCell;
		CellStyle reviewStatusCellStyle, dateCellStyle;
		ReviewItemCommentStatusDto.ReviewCommentStatus status;
		String bgColor;
		ReviewItemCommentStatusDto lastStatusComment;
		Date date;
		Row statRow;

		for (Iterator<UserDto> iterator1 = itemStatsPerUser.keySet().iterator(); iterator1.hasNext(); ) {
			reviewer = iterator1.next();
			status = itemStatsPerUser.get(reviewer);

			statRow = sheet.createRow(currentRow++);

			userCell = statRow.createCell(getColumnIndex("user"));
			userCell.setCellValue(reviewer.getName());

			reviewStatusCell = statRow.createCell(getColumnIndex("reviewStatus"));
			bgColor = reviewStatusColors.get(status);
			// A fresh style is built for each row, filled with the status colour and given a bold
			// white font.
			reviewStatusCellStyle = ExcelExportUtils.createColoredCellStyle(sheet.getWorkbook(), bgColor);
			reviewStatusCellStyle.setFont(getBoldWhiteFont(sheet.getWorkbook()));
			reviewStatusCell.setCellStyle(reviewStatusCellStyle);
			reviewStatusCell.setCellValue(reviewStatusNames.get(status));

			dateCell = statRow.createCell(getColumnIndex("date"));
			dateCellStyle = getDateCellStyle(sheet.getWorkbook());
			dateCellStyle.setAlignment(HorizontalAlignment.LEFT);
			dateCell.setCellStyle(dateCellStyle);

			// The date is the creation time of the reviewer's last status comment; with no such
			// comment, the styled date cell stays empty.
			lastStatusComment = reviewItem.getLastStatusCommentByUser(reviewer);
			date = lastStatusComment == null ? null : lastStatusComment.getCreatedAt();
			if (date != null) {
				dateCell.setCellValue(date);
			}
		}
	}

	/**
	 * An unknown name has no entry, and unboxing the null result throws NullPointerException.
	 */
	@Override
	protected int getColumnIndex(String attributeName) {
		return columnIndexes.get(attributeName);
	}

	/**
	 * Shows the review/MR name, the baseline it was created from etc.
	 */
	private void createInfoHeader(Sheet sheet) {
		// With a review set, rows 0 to 3 hold the review link, the baseline line, the export date
		// and a blank row. The review link uses the baselined URL when a baseline is given.
		if (parameters.getReview() != null) {
			String url = parameters.getBaseline() == null ? parameters.getReview().getUrlLink() :
					parameters.getReview().getUrlLinkBaselined(parameters.getBaseline().getId());
			createHeaderLink(currentRow++, url, String.format("Export of %s: %s",
					parameters.getReview().isMergeRequest() ? "Merge Request" : "Review",
					parameters.getReview().getName()), sheet);
		}

		// Without a creation baseline, the line reads HEAD as plain text with no link.
		if (parameters.getCreationBaseline() != null) {
			createHeaderLink(currentRow++, parameters.getCreationBaseline().getUrlLink(),
					String.format("Created from baseline: %s", parameters.getCreationBaseline().getName()), sheet);
		} else {
			createHeaderCellWithText(currentRow++, "HEAD", sheet);
		}

		CellStyle dateCellStyle = getDateCellStyle(sheet.getWorkbook());
		dateCellStyle.setAlignment(HorizontalAlignment.LEFT);

		Row dateRow = sheet.createRow(currentRow++);
		Cell dateCell = dateRow.createCell(0);
		dateCell.setCellValue(new Date());
		dateCell.setCellStyle(getDateCellStyle(sheet.getWorkbook()));
		// currentRow has already moved past the date row, so currentRow - 1 is that row; the merge
		// spans table columns 0 to 6.
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow - 1, currentRow - 1, 0, 6));

		sheet.createRow(currentRow++); // Skip one row
	}

	/**
	 * Reuses createHeaderCellWithText for the row, the text and the merge. It then replaces the
	 * style with a bold, left-aligned link style and attaches the hyperlink.
	 */
	private void createHeaderLink(final int rowNumber, final String url, final String linkText, Sheet sheet) {
		Cell cell = createHeaderCellWithText(rowNumber, linkText, sheet);

		CellStyle leftAlignedLink = ExcelExportUtils.createLinkStyle(sheet.getWorkbook());
		// The XSSFCellStyle cast on the next line relies on the workbook being the XSSFWorkbook
		// created in export.
		leftAlignedLink.setAlignment(HorizontalAlignment.LEFT);
		((XSSFCellStyle) leftAlignedLink).getFont().setBold(true);
		cell.setCellStyle(leftAlignedLink);
		cell.setHyperlink(createHyperlink(request, sheet, url));
	}

	/**
	 * Creates the row, writes the text as a string cell and merges columns 0 to 6 of that row. It
	 * returns the cell so createHeaderLink can style it and add the link.
	 */
	private Cell createHeaderCellWithText(final int rowNumber, final String text, Sheet sheet) {
		Row row = sheet.createRow(rowNumber);
		final Cell cell = row.createCell(0);
		cell.setCellValue(text);
		cell.setCellType(CellType.STRING);

		CellStyle leftAlignedLink = ExcelExportUtils.createBoldCellStyle(sheet.getWorkbook());
		leftAlignedLink.setAlignment(HorizontalAlignment.LEFT);

		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(rowNumber, rowNumber, 0, 6));
		return cell;
	}

	/**
	 * Builds the accepted-colour style on first use and caches it; the rejected and not-reviewed
	 * getters below follow the same pattern.
	 */
	private CellStyle createAcceptedFontStyle(Workbook workbook) {
		if (acceptedFontStyle == null) {
			String colorCode = reviewStatusColors.get(ReviewItemCommentStatusDto.ReviewCommentStatus.ACCEPTED);
			acceptedFontStyle = createColoredFontStyle(workbook, colorCode);
		}

		return acceptedFontStyle;
	}

	private CellStyle createRejectedFontStyle(Workbook workbook) {
		if (rejectedFontStyle == null) {
			String colorCode = reviewStatusColors.get(ReviewItemCommentStatusDto.ReviewCommentStatus.REJECTED);
			rejectedFontStyle = createColoredFontStyle(workbook, colorCode);
		}

		return rejectedFontStyle;
	}

	private CellStyle createNotReviewedFontStyle(Workbook workbook) {
		if (notReviewedFontStyle == null) {
			String colorCode = reviewStatusColors.get(ReviewItemCommentStatusDto.ReviewCommentStatus.NOT_REVIEWED);
			notReviewedFontStyle = createColoredFontStyle(workbook, colorCode);
		}

		return notReviewedFontStyle;
	}

	/**
	 * Only the font colour is set: the hex code becomes an XSSFColor, which is applied through its
	 * index.
	 */
	private CellStyle createColoredFontStyle(Workbook workbook, String colorCode) {
		CellStyle cellStyle = workbook.createCellStyle();

		Font font = workbook.createFont();
		XSSFColor color = POIExcelUtils.createColor(colorCode);
		font.setColor(color.getIndex());

		cellStyle.setFont(font);

		return cellStyle;
	}
}
