/*
 * Writes the results of a tracker report as a landscape A4 PDF in a temporary file, using iText
 * tables. getFile opens the document, writes a short header and then hands each report query to
 * writeQuery. writeQuery builds one table per query: a title row, an optional summary block, a
 * column header row, and then item rows fetched in pages of 500 through writeQueryResult. Each
 * item row can be followed by nested rows for description, history, children, references, comments
 * and associations. The exportedRows counter is shared across all queries and pages, and once it
 * reaches maxExportRows the export stops with a notice.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.FontSelector;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps per-export state in instance fields (the open document, a reusable calendar and the row
 * counter), so a single getFile run drives all the private writers in sequence.
 */
public class PDFTrackerReportExporter extends TrackerReportResultExporter {

	private static final Logger log = Logger.getLogger(PDFTrackerReportExporter.class);

	private Document document;
	/**
	 * Reused by the date branch of getCell to read the hour and minute of each date value, instead
	 * of creating a new calendar per cell.
	 */
	private Calendar calendar = Calendar.getInstance();

	private boolean writeComments;
	private boolean writeDescriptions;
	private boolean writeHistory;
	private boolean writeAssociations;
	private boolean writeChildren;

	/**
	 * Read from Config once in the constructor; exportedRows is compared against it after every
	 * item and every query.
	 */
	private int maxExportRows;
	/**
	 * Counts only top-level item rows across every query and page of one export; nested history,
	 * comment or association rows do not add to it.
	 */
	private int exportedRows;

	private final static Font headerFont = FontFactory.getFont(FontFactory.HELVETICA, 7, Font.BOLD, BaseColor.BLACK);
	private final static Font normalFont = FontFactory.getFont(FontFactory.HELVETICA, 7, Font.NORMAL, BaseColor.BLACK);
	private final static Font commentFont = FontFactory.getFont(FontFactory.HELVETICA, 7, Font.ITALIC, BaseColor.BLACK);

	/**
	 * A FontSelector splits text into chunks and gives each character the first added font that
	 * has a glyph for it, so the Helvetica fonts are tried first and the CJK fonts below act as
	 * fallbacks.
	 */
	private final static FontSelector headerFontSelector = new FontSelector();
	private final static FontSelector normalFontSelector = new FontSelector();
	private final static FontSelector commentFontSelector = new FontSelector();

	static {
		// Latin fonts
		headerFontSelector.addFont(headerFont);
		normalFontSelector.addFont(normalFont);
		commentFontSelector.addFont(commentFont);

		// Simplified Chinese
		try {
			// Each CJK font comes from iText's Asian font resources and is not embedded; any
			// failure, including a missing resource, is caught as Throwable and logged, so class
			// loading still succeeds and the selectors simply lack those glyphs.
			BaseFont chinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
			headerFontSelector.addFont(new Font(chinese, 7, Font.BOLD, BaseColor.BLACK));
			normalFontSelector.addFont(new Font(chinese, 7, Font.NORMAL, BaseColor.BLACK));
			commentFontSelector.addFont(new Font(chinese, 7, Font.ITALIC, BaseColor.BLACK));
		} catch (Throwable ex) {
			log.error("Could not add font for Simplified Chinese", ex);
		}

		// Traditional Chinese
		try {
			BaseFont chinese = BaseFont.createFont("MSung-Light", "UniCNS-UCS2-H", BaseFont.NOT_EMBEDDED);
			headerFontSelector.addFont(new Font(chinese, 7, Font.BOLD, BaseColor.BLACK));
			normalFontSelector.addFont(new Font(chinese, 7, Font.NORMAL, BaseColor.BLACK));
			commentFontSelector.addFont(new Font(chinese, 7, Font.ITALIC, BaseColor.BLACK));
		} catch (Throwable ex) {
			log.error("Could not add font for Traditional Chinese", ex);
		}

		// Korean
		try {
			BaseFont korean = BaseFont.createFont("HYSMyeongJo-Medium", "UniKS-UCS2-H", BaseFont.NOT_EMBEDDED);
			headerFontSelector.addFont(new Font(korean, 7, Font.BOLD, BaseColor.BLACK));
			normalFontSelector.addFont(new Font(korean, 7, Font.NORMAL, BaseColor.BLACK));
			commentFontSelector.addFont(new Font(korean, 7, Font.ITALIC, BaseColor.BLACK));
		} catch (Throwable ex) {
			log.error("Could not add font for Korean", ex);
		}
	}

	/**
	 * The boolean flags only decide which nested row kinds writeQueryResult emits; references are
	 * governed separately by isExportReferences from the base class.
	 */
	public PDFTrackerReportExporter(Report report, UserDto user, Locale locale, TrackerSimpleLayoutDecorator decorator, ArtifactDto doc,
			boolean exportDescription, boolean exportComment, boolean exportHistory, boolean exportAssociations, boolean exportChildren,
			Map<String, Object> options) {
		super(report, user, locale, decorator, doc, options);
		this.writeDescriptions = exportDescription;
		this.writeComments = exportComment;
		this.writeHistory = exportHistory;
		this.writeAssociations = exportAssociations;
		this.writeChildren = exportChildren;
		this.maxExportRows = Config.getMaxReportExportRows();
		this.exportedRows = 0;
	}

	@Override
	public File getFile() throws IOException {
		// The caller receives and owns this temporary file; on failure it is deleted before the
		// exception is rethrown.
		final File result = File.createTempFile("cbpdf", ".pdf");
		// Rotating A4 gives a landscape page, which leaves more width for one column per report
		// field; margins are 10 points on every side.
		document = new Document(PageSize.A4.rotate());
		document.setMargins(10, 10, 10, 10);

		try {
			// The writer must be attached to the document before open() so that everything added
			// afterwards is streamed into the temporary file.
			PdfWriter.getInstance(document, new FileOutputStream(result));

			try {
				document.open();

				writeHeader();

				// Each query is cast to TrackerReportQuery; a query of another type raises
				// ClassCastException, which the outer handler turns into an IOException.
				for (final ReportQuery query : report.getQueries()) {
					TrackerReportQuery rq = (TrackerReportQuery) query;
					rq.setUser(user);
					// The user is set before writing so that paging and property-level security
					// run as that user, and clear() releases the query's loaded items afterwards.
					int total = writeQuery(rq);
					rq.clear();
					// Checked after each whole query, so the notice follows the table that hit the
					// limit. With a limit of 1000 and a query of 2500 items, the notice reads
					// "first 1000 of 2500" and any later queries are skipped by the break.
					if (exportedRows >= maxExportRows) { // export truncated
						Paragraph p = new Paragraph();
						Phrase phrase = commentFontSelector.process(getText("report.export.pdf.truncated", 
								"Notice: PDF export truncated to first {0} of {1} items !", 
								String.valueOf(maxExportRows), String.valueOf(total)));
						p.add(phrase);
						document.add(p);
						break;
					}
				}
			} finally {
				// Closing in finally flushes and ends the PDF even when writing fails part-way;
				// the outer catch then discards the file.
				document.close();
			}
		} catch (Throwable ex) {
			String message = "PDF Export of " + repdoc.getPath() + " failed";
			log.warn(message, ex);
			result.delete();
			throw (IOException)new IOException(message).initCause(ex);
		}
		// Drops the reference to the finished document; this line is reached only on success.
		document = null;
		return result;
	}

	/**
	 * Writes three label/value paragraphs (creation timestamp, report name, description with null
	 * shown as empty) and then an empty paragraph whose 10-point spacing separates the header from
	 * the first table.
	 */
	private void writeHeader() throws DocumentException {
		Paragraph p = new Paragraph();
		Phrase phrase = headerFontSelector.process(getText("report.export.date.label", "Created") + ": ");
		p.add(phrase);
		phrase = normalFontSelector.process(dateTimeFomat.format(new Date()));
		p.add(phrase);
		document.add(p);
		p = new Paragraph();
		phrase = headerFontSelector.process(getText("document.name.label", "Name") + ": ");
		p.add(phrase);
		phrase = normalFontSelector.process(repdoc.getName());
		p.add(phrase);
		document.add(p);
		p = new Paragraph();
		phrase = headerFontSelector.process(getText("document.description.label", "Description") + ": ");
		p.add(phrase);
		phrase = normalFontSelector.process(StringUtils.defaultString(repdoc.getDescription()));
		p.add(phrase);
		document.add(p);
		p = new Paragraph();
		p.setSpacingAfter(10);
		document.add(p);
	}

	/**
	 * Export a single query table.
	 * @param rq the tracker report query
	 * @return the size of the query result
	 * @throws DocumentException
	 */
	private int writeQuery(TrackerReportQuery rq) throws DocumentException {
		List<TrackerLayoutLabelDto> fields = rq.getFields();

		// Every row this exporter adds must fill exactly 1 + fields.size() columns, counting
		// colspans, or the iText table layout shifts.
		PdfPTable table = new PdfPTable(1 + fields.size()); // 1 is for the item-type
		table.setWidthPercentage(100);
		table.setSpacingBefore(0);
		table.setSpacingAfter(0);

		String tableHeader = null;
		// Merged reports get a single fixed title. Otherwise the title joins the project name, a
		// tracker or category label (falling back to the tracker type name) and the localized
		// tracker name (falling back to its raw name).
		if (rq.getReport().isMerged()) {
			tableHeader = getText("report.merged.label", "Merged results");
		} else {
			tableHeader = getText("project.label", "Project") + ": " + rq.getTracker().getProject().getName() + ", "
					+ getText(rq.getTracker().isCategory() ? "cmdb.category.label" : "tracker.label", rq.getTracker().getTrackerTypeName())
					+ ": " + getText("tracker." + rq.getTracker().getName() + ".label", rq.getTracker().getName());
		}
		// The title cell spans every column so that it forms one full-width row.
		PdfPCell header = getCell(tableHeader);
		header.setColspan(1 + fields.size());
		header.setHorizontalAlignment(Element.ALIGN_LEFT);
		header.setPadding(1.5f);
		header.setPaddingBottom(4);
		table.addCell(header);

		boolean paginated = true; // paging supported
		// A summary takes two columns per summary field (choice name and count) and turns off
		// paging, because the items are then read in a single call.
		Map<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> summary = rq.getItemSummary();
		if ((summary != null) && (summary.size() > 0)) {
			paginated = false; // summary excludes pagination
			int rows = 0;
			for (Entry<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> summaryField : summary.entrySet()) {
				header = getCell(getText("tracker.field." + summaryField.getKey().getLabel() + ".label",
						summaryField.getKey().getLabelWithoutBR()));
				header.setColspan(2);
				header.setGrayFill(0.9f);
				header.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.addCell(header);
				rows = Math.max(rows, summaryField.getValue().size());
			}
			PdfPCell filler = getCell(""); // filler cell
			// The filler takes up the columns left over after the summary pairs. For example, 5
			// fields give 6 columns, and 2 summary fields use 4 of them, so the filler spans 2
			// columns. Its rowspan of 1 + rows covers the summary header row and every value row.
			filler.setColspan(1 + fields.size() - (2 * summary.size()));
			filler.setRowspan(1 + rows);
			table.addCell(filler);
			// rows is the length of the longest summary list; shorter lists are padded with empty
			// two-column cells. For lists of 3 and 1 entries, the second field gets empty cells in
			// rows 2 and 3.
			for (int row = 0; row < rows; row++) {
				for (Entry<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> summaryField : summary.entrySet()) {
					if (row < summaryField.getValue().size()) {
						ChartTrackerItemsByLabelDto value = summaryField.getValue().get(row);
						PdfPCell name = getCell(getText("tracker.choice." + value.getLabelName() + ".label", value.getLabelName()));
						name.setHorizontalAlignment(Element.ALIGN_LEFT);
						table.addCell(name);
						PdfPCell count = getCell(String.valueOf(value.getTotalCount()));
						count.setHorizontalAlignment(Element.ALIGN_RIGHT);
						table.addCell(count);
					} else {
						PdfPCell empty = getCell("");
						empty.setColspan(2);
						table.addCell(empty);
					}
				}
			}
		}

		// The first column holds the item kind (issue or item); its header is followed by one
		// gray-filled header per report field, in the same order used for the item rows.
		PdfPCell hdrCell = getCell(getText("report.export.content.label", "Content"), headerFontSelector);
		hdrCell.setGrayFill(0.9f);
		table.addCell(hdrCell);
		for (TrackerLayoutLabelDto ld : fields) {
			hdrCell = getCell(getText("tracker.field." + ld.getLabel() + ".label", ld.getLabelWithoutBR()), headerFontSelector);
			hdrCell.setGrayFill(0.9f);
			table.addCell(hdrCell);
		}

		int result = 0;
		// Paging continues while the limit is not reached and more items remain beyond the pages
		// read. For 1200 items, page 1 (500 < 1200) and page 2 (1000 < 1200) continue, and page 3
		// stops because 1500 is not greater than 1200.
		if (paginated) {
			int pageNo = 0;
			do {
				// paging processing, at most 500 items per page
				pageNo++;
				// Each page asks for 500 items, so the page offsets stay aligned. When the export
				// limit is close, the item loop stops writing once the limit is reached.
				rq.setPage(new PaginatedDtoList<>(pageNo, 500, null, 0));
				writeQueryResult(rq, table);
			} while (exportedRows < maxExportRows && rq.getPage().getFullListSize() > pageNo * 500);
			// Reports the full result size from the last page read, not the number of rows
			// written, so the truncation notice can show both figures.
			result = rq.getPage().getFullListSize();
		} else {
			writeQueryResult(rq, table);
			result = rq.getItems().size();
		}
		// The table is added only after every page has been written, so the whole query table is
		// built in memory first.
		document.add(table);
		return result;
	}

	private void writeQueryResult(TrackerReportQuery rq, PdfPTable table) throws BadElementException {
		List<TrackerLayoutLabelDto> fields = rq.getFields();

		// Property-level security is applied to the items before any value is read, and the
		// decorator is given the same filtered list it will format values from.
		List<TrackerItemDto> trackerItems = applyPropertyLevelSecurity(rq.getUser(), rq.getItems());
		decorator.setPageItems(trackerItems);

		// References and associations are loaded in bulk for the whole page and keyed by item id,
		// avoiding a separate lookup for each item.
		Map<Integer, List<TrackerItemDto>> referringIssues = null;
		if (isExportReferences()) {
			referringIssues = getReferringIssues(trackerItems) ;
		}

		Map<Integer, List<AssociationDto<?, ?>>> associations = null;
		if (writeAssociations) {
			associations = getItemsAssociations(trackerItems);
		}

		for (TrackerItemDto trackerItem : trackerItems) {
			// item type
			table.addCell(getCell(trackerItem.isConfigItem() ? getText("cmdb.category.item.label", "Item") : getText("issue.label", "Issue")));

			// dynamic fields
			for (TrackerLayoutLabelDto ld : fields) {
				// The value is read through the query so that merged reports can resolve the field
				// for each item's own tracker. Null values still get an empty cell to keep every
				// column aligned.
				Object value = getQueryItemFieldValue(rq, trackerItem, ld);
				if (value != null) {
					table.addCell(getCell(trackerItem, rq.getMergedField(trackerItem.getTracker(), ld), value));
				} else {
					table.addCell(new PdfPCell(new Phrase("")));
				}
			}

			// The description row puts its label in the first column and lets the description span
			// all the field columns.
			if (writeDescriptions) {
				// description table row
				PdfPCell cell = getCell(getText("issue.description.label", "Description"), commentFontSelector);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				table.addCell(cell);
				cell = getCell(trackerItem.getDescription(), commentFontSelector);
				cell.setColspan(fields.size());
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.addCell(cell);
			}

			if (writeHistory) {
				Map<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> historyPerField = getHistoryPerField(rq, trackerItem);
				if ((historyPerField != null) && (historyPerField.size() > 0)) {
					writeItemHistory(rq, table, historyPerField);
				}
			}

			if (writeChildren) {
				List<TrackerItemDto> children = trackerItem.getChildren();
				// Children are reloaded through the DAO only when the item already holds a
				// non-empty child list, and the filtered result replaces that list on the item.
				if ((children != null) && !children.isEmpty()) {
					children = applyPropertyLevelSecurity(rq.getUser(), TrackerItemDaoImpl.getInstance().findSubItems(rq.getUser(), trackerItem));
					trackerItem.setChildren(children);
					writeItemChildren(table, fields, children);
				}
			}

			if (referringIssues != null) {
				List<TrackerItemDto> references = referringIssues.get(trackerItem.getId());
				if (references != null && references.size() > 0) {
					writeItemReferences(table, fields, references);
				}
			}

			if (writeComments) {
				List<? extends ArtifactDto> itemComments = getItemComments(trackerItem);
				if (itemComments != null && itemComments.size() > 0) {
					writeItemComments(table, fields, itemComments);
				}
			}

			if (writeAssociations) {
				// associations is non-null here, because it is loaded whenever writeAssociations
				// is true.
				List<AssociationDto<?, ?>> itemAssocs = associations.get(trackerItem.getId());
				if (itemAssocs != null && !itemAssocs.isEmpty()) {
					writeItemAssociations(table, fields, itemAssocs);
				}
			}
			// The counter grows after all nested rows of the item are written. Breaking here ends
			// the current page, and writeQuery's loop condition then stops further pages.
			if (++exportedRows >= maxExportRows) {
				break;
			}

		}
	}

	/**
	 * Adds one row per revision, grouped by changed field. A label cell in the first column spans
	 * all of them, so for two fields with 3 and 1 revisions the label's rowspan is 4.
	 */
	private void writeItemHistory(TrackerReportQuery query, PdfPTable table,
			Map<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> historyPerField) throws BadElementException {
		// nested history table
		int rows = 0;
		for (List<TrackerItemRevisionDto> history : historyPerField.values()) {
			rows += history.size();
		}
		PdfPCell cell = getCell(getText("issue.history.title", "History"), commentFontSelector);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		cell.setRowspan(rows);
		table.addCell(cell);
		for (Entry<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> history : historyPerField.entrySet()) {
			final TrackerLayoutLabelDto field = history.getKey();
			for (TrackerItemRevisionDto revision : history.getValue()) {
				TrackerItemHistoryEntryDto entry = getChange(field, revision.getChanges());
				for (TrackerLayoutLabelDto ld : query.getFields()) {
					// Only the ids handled below show revision data: date, submitter and version
					// come from the revision, and column 0 names the changed field. Every other
					// column stays empty except the one matching the changed field.
					switch (ld.getId()) {
					case 4: // submission date column
						cell = getCell(null, ld, revision.getSubmittedAt());
						break;
					case 6: // submitter column
						cell = getCell(null, ld, revision.getSubmitter());
						break;
					case 87: // version column
						cell = getCell(null, ld, revision.getVersion());
						break;
					case 0: { // name of the changed field
						String fldname = entry.getFieldName();
						// Falls back to the field's label when the history entry carries no field
						// name, so column 0 is not left blank.
						if (StringUtils.isBlank(fldname) && field != null) {
							fldname = field.getLabelWithoutBR();
						}
						cell = getCell(getText("tracker.field." + fldname + ".label", fldname), commentFontSelector);
						break;
					}
					default:
						// A new value that is blank after conversion is shown as "--", which sets
						// a cleared value apart from an untouched column.
						if (ld.getId().equals(field.getId())) {
							String value = getHistoryValue(field, entry.getNewValue());
							if (StringUtils.isBlank(value)) {
								cell = new PdfPCell(new Phrase("--"));
							} else {
								cell = getCell(null, field, value);
							}
						} else {
							cell = new PdfPCell(new Phrase(""));
						}
						break;
					}
					table.addCell(cell);
				}
			}
		}
	}

	/**
	 * One row per child under a spanning "Children" label. Values are read directly from each
	 * field, not through the query's merged-field lookup.
	 */
	private void writeItemChildren(PdfPTable table, List<TrackerLayoutLabelDto> fields, List<TrackerItemDto> children) throws BadElementException {
		PdfPCell cell = getCell(getText("tracker.field.Children.label", "Children"), commentFontSelector);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		cell.setRowspan(children.size());
		table.addCell(cell);
		for (TrackerItemDto child : children) {
			for (TrackerLayoutLabelDto fld : fields) {
				Object value = fld.getValue(child);
				if (value != null) {
					table.addCell(getCell(child, fld, value));
				} else {
					table.addCell(new PdfPCell(new Phrase("")));
				}
			}
		}
	}

	private void writeItemReferences(PdfPTable table, List<TrackerLayoutLabelDto> fields, List<TrackerItemDto> items) throws BadElementException {
		PdfPCell cell = getCell(getText("issue.references.title", "References"), commentFontSelector);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		cell.setRowspan(items.size());
		table.addCell(cell);
		for (TrackerItemDto item : items) {
			// Each referring item's own layout is resolved, and getRefField maps every report
			// column onto that layout before the value is read.
			TrackerLayoutDto layout = resolver.getItemLayout(item);
			for (TrackerLayoutLabelDto field : fields) {
				TrackerLayoutLabelDto refFld = getRefField(layout, field);
				Object value = getFieldValue(item, layout, refFld);
				if (value != null) {
					table.addCell(getCell(item, refFld, value));
				} else {
					table.addCell(new PdfPCell(new Phrase("")));
				}
			}
		}
	}

	/**
	 * One row per comment; only the date, owner and description columns (ids 4, 6 and 3) get
	 * content, and the rest stay empty.
	 */
	private void writeItemComments(PdfPTable table, List<TrackerLayoutLabelDto> fields, List<? extends ArtifactDto> itemComments)
			throws BadElementException {
		// nested comments table
		PdfPCell cell = getCell(getText("comments.label", "Comments"), commentFontSelector);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		cell.setRowspan(itemComments.size());
		table.addCell(cell);
		for (ArtifactDto comment : itemComments) {
			for (TrackerLayoutLabelDto field : fields) {
				switch (field.getId()) {
				case 4: // submission date column
					cell = getCell(null, field, comment.getCreatedAt());
					break;
				case 6: // submitter column
					cell = getCell(null, field, comment.getOwner());
					break;
				case 3: // description column
					cell = getCell(comment.getDescription(), commentFontSelector);
					break;
				default:
					cell = new PdfPCell(new Phrase(""));
					break;
				}
				table.addCell(cell);
			}
		}
	}

	/**
	 * One row per association under a spanning label, with date, submitter, association type,
	 * target description and target link placed in fixed column ids.
	 */
	private void writeItemAssociations(PdfPTable table, List<TrackerLayoutLabelDto> fields, List<AssociationDto<?, ?>> itemAssocs)
			throws BadElementException {
		// nested association table
		PdfPCell cell = getCell(getText("associations.title", "Associations"), commentFontSelector);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		cell.setRowspan(itemAssocs.size());
		table.addCell(cell);
		for (AssociationDto<?, ?> assoc : itemAssocs) {
			for (TrackerLayoutLabelDto field : fields) {
				switch (field.getId()) {
				case 4: // submission date column
					cell = getCell(null, field, assoc.getSubmittedAt());
					break;
				case 6: // submitter column
					cell = getCell(null, field, assoc.getSubmitter());
					break;
				case 7: { // association type
					AssociationTypeDto assocType = getAssocType(assoc.getTypeId());
					cell = getCell(assocType != null ? getNamedDtoValue(assocType) : "", commentFontSelector);
					break;
				}
				// Shows the target's name when the target object is loaded; otherwise it shows the
				// association's URL.
				case 3: // description column
					cell = getCell(assoc.getTo() != null && assoc.getTo().getDto() != null ? getNamedDtoValue(assoc.getTo().getDto(), false)
							: assoc.getUrl(), commentFontSelector);
					break;
				// For a tracker item target the link text is its key and id. For any other target
				// the interwiki link loses its first and last characters when longer than two, so
				// a 7-character link becomes its middle 5.
				case 0: { // link to the associated target
					String linkTxt = "";
					if (assoc.getTo() != null && assoc.getTo().getDto() != null) {
						linkTxt = assoc.getTo().getInterwikiLink();
						if (assoc.getTo().getDto() instanceof TrackerItemDto) {
							linkTxt = ((TrackerItemDto) assoc.getTo().getDto()).getKeyAndId();
						} else if (linkTxt != null && linkTxt.length() > 2) {
							linkTxt = linkTxt.substring(1, linkTxt.length() - 1);
						}
					}
					cell = getCell(linkTxt, commentFontSelector);
					break;
				}
				default:
					cell = new PdfPCell(new Phrase(""));
					break;
				}
				table.addCell(cell);
			}
		}
	}

	/**
	 * Formats value according to the field's input type. The switch chooses the alignment and may
	 * replace value with a display string before it is wrapped in a cell.
	 */
	private PdfPCell getCell(final TrackerItemDto item, final TrackerLayoutLabelDto field, Object value) throws BadElementException {
		// formats and aligns the value according to the field's input type
		int labelId = field.getId();
		int vAlign = Element.ALIGN_TOP;
		int hAlign = Element.ALIGN_LEFT;
		switch (field.getInputType()) {
		case 1:
			// For input type 1 in column 0 with a known item, the item's key and id replace the
			// value and stay left-aligned. Otherwise the case falls through to the right alignment
			// used for type 2.
			if ((item != null) && (labelId == 0)) {
				value = item.getKeyAndId();
				break;
			}
			// otherwise right-aligned like case 2
		case 2:
			hAlign = Element.ALIGN_RIGHT;
			break;
		// A value at exactly 00:00 prints with the date-only format and any other time with the
		// date-time format; seconds are not checked. Strings that do not convert, and other types,
		// become empty.
		case 3: { // date values
			hAlign = Element.ALIGN_RIGHT;
			Date dateValue = null;
			if (value instanceof Date) {
				dateValue = (Date) value;
			} else if (value instanceof String) {
				dateValue = convertStringToDate((String) value);
			}
			if (dateValue != null) {
				calendar.setTime(dateValue);
				if ((calendar.get(Calendar.HOUR_OF_DAY) == 0) && (calendar.get(Calendar.MINUTE) == 0)) {
					value = dateFomat.format(dateValue);
				} else {
					value = dateTimeFomat.format(dateValue);
				}
			} else {
				value = "";
			}
			break;
		}
		default:
			// For the remaining input types, lists are joined into one string, named DTOs are
			// shown through getNamedDtoValue, and null becomes empty.
			if (value instanceof List) {
				value = convertListToString((List) value);
			} else if (value instanceof NamedDto) {
				value = getNamedDtoValue(value);
			}
			if (value == null) {
				value = ""; 
			}
			break;
		}
		PdfPCell cell = getCell(value.toString());
		cell.setHorizontalAlignment(hAlign);
		cell.setVerticalAlignment(vAlign);
		return cell;
	}

	private PdfPCell getCell(String value, FontSelector fontSelector) throws BadElementException {
		// trimToEmpty turns null into an empty phrase before font selection. The fixed leading of
		// 8 points with no multiplier keeps the 7-point rows compact.
		PdfPCell cell = new PdfPCell(fontSelector.process(StringUtils.trimToEmpty(value)));
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		cell.setLeading(8.0f, 0);
		return cell;
	}

	/**
	 * Body cells default to the normal weight selector, including its CJK fallbacks.
	 */
	private PdfPCell getCell(String value) throws BadElementException {
		return getCell(value, normalFontSelector);
	}

}
