/*
 * Writes a tracker report into a temporary landscape PDF file, with one iText table for each
 * report query. getFile opens the document and writes a header with the creation time, name and
 * description. writeQuery then builds each query's table: a title row, an optional summary block,
 * a column header row, and the item rows. Item rows come from writeQueryResult, which can follow
 * each item with extra rows for its description, history, children, references, comments and
 * associations. The exportedRows counter is shared across all queries and pages of one export, and
 * reaching maxExportRows stops the item loop, the paging loop and the query loop. The document
 * field is set only while getFile runs, so every writer method depends on being called from inside
 * it.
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
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Export tracker report to PDF.
 */
public class PDFTrackerReportExporter extends TrackerReportResultExporter {

    private static final Logger log = Logger.getLogger(PDFTrackerReportExporter.class);

    /**
     * Assigned and opened in getFile and set to null after a successful export; writeHeader and
     * writeQuery add content to it, so they only work while getFile is running.
     */
    private Document document;

    /**
     * Reused by the typed getCell to test whether a date has a zero time of day; it is reset with
     * setTime before each read.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Set once in the constructor; each flag adds its own block of extra rows under every exported
     * item.
     */
    private boolean writeComments, writeDescriptions, writeHistory, writeAssociations, writeChildren;

    /** max number of rows to export */
    private int maxExportRows;
    /**
     * Counts only top-level items written, summed over every query and page of the export; rows
     * for children, references, comments and so on are not counted.
     */
    private int exportedRows;

    /**
     * All three fonts are 7 pt black Helvetica: bold for header text, normal for data cells,
     * italic for the secondary rows and notices.
     */
    private static final Font headerFont = FontFactory.getFont(FontFactory.HELVETICA, 7, Font.BOLD, new Color(0, 0, 0));
    private static final Font normalFont = FontFactory.getFont(FontFactory.HELVETICA, 7, Font.NORMAL, new Color(0, 0, 0));
    private static final Font commentFont = FontFactory.getFont(FontFactory.HELVETICA, 7, Font.ITALIC, new Color(0, 0, 0));

    public PDFTrackerReportExporter(Report report, UserDto user, Locale locale, TrackerSimpleLayoutDecorator resolver,
            ArtifactDto repdoc, boolean exportDescription, boolean exportComment, boolean exportHistory, boolean exportAssociations, boolean exportChildren, Map<String, Object> dynamicParameters) {
        super(report, user, locale, resolver, repdoc, dynamicParameters);
        this.writeDescriptions=exportDescription;
        this.writeComments=exportComment;
        this.writeHistory=exportHistory;
        this.writeAssociations=exportAssociations;
        this.writeChildren=exportChildren;
        // The row limit is read once, when the exporter is constructed.
        this.maxExportRows = Config.getMaxReportExportRows();
        this.exportedRows = 0;
    }

    @Override
    public File getFile() throws IOException {
        // The temp file is created before the document so the failure path below can delete it.
        File result = File.createTempFile("cbpdf", ".pdf");
        // Rotated A4 gives a landscape page, which leaves more width for many field columns.
        document = new Document(PageSize.A4.rotate());
        document.setMargins(10, 10 , 10, 10);
        try {
            // Binding the writer to the stream has to happen before document.open(), or nothing is
            // written to the file.
            PdfWriter.getInstance(document, new FileOutputStream(result));
            try {
                document.open();
                writeHeader();

                int total;

                // Queries are written in report order; each one gets the exporting user before it
                // runs, because writeQueryResult filters items through rq.getUser(), and is
                // cleared afterwards.
                Iterator<?> reportQueries = report.getQueries().iterator();
                while (reportQueries.hasNext()) {
                    TrackerReportQuery rq = (TrackerReportQuery) reportQueries.next();
                    rq.setUser(user);
                    // total is the full result size of this query, or its item count when a
                    // summary is shown; it is used only in the truncation notice.
                    total = this.writeQuery(rq);
                    rq.clear();

                    // if we exceed the max export rows - no more queries
                    if (this.exportedRows >= this.maxExportRows) {
                        // The limit is checked after the query's table has been added, so the
                        // notice appears below the table that reached it. {1} is the total of that
                        // last query only: with a limit of 1000 and a query of 2500 items, the
                        // text reads "first 1000 of 2500".
                        Paragraph p = new Paragraph();
                        Chunk chunk = new Chunk(getText("report.export.pdf.truncated", "Notice: PDF export truncated to first {0} of {1} items !", String.valueOf(this.maxExportRows), String.valueOf(total)),commentFont);
                        p.add(chunk);
                        document.add(p);
                        break;
                    }
                }
            } finally {
                // Closing in finally finalizes the PDF even after a write error; the catch below
                // then discards the file.
                document.close();
            }
        } catch (Throwable ex) {
            // Any Throwable, Errors included, is logged, the partial file is deleted, and the
            // failure is rethrown as an IOException with the original as its cause.
            String message =  "PDF Export of " + this.repdoc.getPath() + " failed";
            log.warn(message, ex);
            result.delete();
            throw (IOException) new IOException(message).initCause(ex);
        }
        // The document is cleared only on success; on failure the exception leaves the method
        // before this line.
        document = null;
        return result;
    }

    /**
     * Writes three bold label/value paragraphs; a null description becomes an empty string, and
     * the final empty paragraph separates the header from the first table.
     */
    private void writeHeader() throws DocumentException {
        Paragraph p;
        Chunk chunk;
        p = new Paragraph();
        chunk = new Chunk(getText("report.export.date.label", "Created") + ": ",headerFont);
        p.add(chunk);
        chunk = new Chunk(dateTimeFomat.format(new Date()),headerFont);
        p.add(chunk);
        document.add(p);
        p = new Paragraph();
        chunk = new Chunk(getText("document.name.label", "Name") + ": ",headerFont);
        p.add(chunk);
        chunk = new Chunk(this.repdoc.getName(),headerFont);
        p.add(chunk);
        document.add(p);
        p = new Paragraph();
        chunk = new Chunk(getText("document.description.label", "Description") + ": ",headerFont);
        p.add(chunk);
        chunk = new Chunk(StringUtils.defaultString(this.repdoc.getDescription()),headerFont);
        p.add(chunk);
        document.add(p);
        p = new Paragraph();
        document.add(p);
    }

    /**
     * The table has one leading column plus one column per query field, and every row must fill
     * exactly that many columns (counting colspans) for cells to line up. Returns the query's
     * total for the truncation notice.
     */
    private int writeQuery(TrackerReportQuery rq) throws DocumentException {
        List<TrackerLayoutLabelDto> fields = rq.getFields();
        Table table = new Table(1 + fields.size());
        table.setWidth(100f);
        table.setSpacing(0f);
        table.setPadding(1.5f);

        // query header
        Cell header;
        String tableHeader = null;
        // Merged reports get a fixed title; otherwise the title names the project and tracker.
        // getText's second argument is the fallback text when no localized key exists.
        if (rq.getReport().isMerged()) {
            tableHeader = getText("report.merged.label", "Merged results");
        } else {
            tableHeader = getText("project.label", "Project") + ": " +
                rq.getTracker().getProject().getName() + ", " +
                getText(rq.getTracker().isCategory() ? "cmdb.category.label" : "tracker.label", rq.getTracker().getTrackerTypeName()) + ": " +
                getText("tracker." + rq.getTracker().getName() + ".label", rq.getTracker().getName());
        }

        // The title spans all 1 + fields.size() columns.
        header = getCell(tableHeader);
        header.setColspan(1 + fields.size());
        header.setHeader(true);
        header.setHorizontalAlignment(Cell.ALIGN_LEFT);
        table.addCell(header);

        // Paging is used only when there is no summary block; with a summary the query's items are
        // written in a single pass.
        boolean paginated = true;

        // summary header
        Map<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> summary = rq.getItemSummary();
        // Each summary field takes two columns (value name, count) side by side, and a filler cell
        // covers the columns left over and every summary row. Example: 5 fields and 2 summary
        // fields give a 6-column table; the headers use 4 columns and the filler gets colspan 2.
        // If the longest list has 3 entries, the filler gets rowspan 4. This needs 2 *
        // summary.size() to be at most 1 + fields.size().
        if (summary != null && summary.size() > 0) {
            paginated = false;
            int rows = 0;
            for (Map.Entry<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> summaryField : summary.entrySet()) {
                header = getCell(getText("tracker.field." + summaryField.getKey().getLabel() + ".label", summaryField.getKey().getLabelWithoutBR()));
                header.setColspan(2);
                header.setGrayFill(0.9f);
                header.setHorizontalAlignment(Cell.ALIGN_LEFT);
                table.addCell(header);
                // rows ends up as the length of the longest value list, so the loop below draws
                // that many summary rows.
                rows = Math.max(rows, summaryField.getValue().size());
            }
            Cell filler = getCell("");
            filler.setColspan(1 + fields.size() - 2 * summary.size());
            filler.setRowspan(1 + rows);
            table.addCell(filler);

            // data rows
            for (int row = 0; row < rows; row++) {
                for (Map.Entry<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> summaryField : summary.entrySet()) {
                    // Shorter lists are padded with an empty two-column cell so later summary
                    // fields stay in their own columns.
                    if (row < summaryField.getValue().size()) {
                        ChartTrackerItemsByLabelDto value = summaryField.getValue().get(row);
                        Cell name = getCell(getText("tracker.choice." + value.getLabelName() + ".label", value.getLabelName()));
                        name.setHorizontalAlignment(Cell.ALIGN_LEFT);
                        table.addCell(name);
                        Cell count = getCell(value.getTotalCount().toString());
                        count.setHorizontalAlignment(Cell.ALIGN_RIGHT);
                        table.addCell(count);
                    } else {
                        Cell empty = getCell("");
                        empty.setColspan(2);
                        table.addCell(empty);
                    }
                }
            }
        }

        // field headers

        Cell hdrCell = getCell(getText("report.export.content.label", "Content"), normalFont);
        // Heads the leading column, which holds the "Issue"/"Item" label or a section title in
        // each row.
        hdrCell.setGrayFill(0.9f);
        hdrCell.setHeader(true);
        table.addCell(hdrCell);

        for (TrackerLayoutLabelDto ld : fields) {
            hdrCell = getCell(getText("tracker.field." + ld.getLabel() + ".label", ld.getLabelWithoutBR()));
            hdrCell.setGrayFill(0.9f);
            hdrCell.setHeader(true);
            table.addCell(hdrCell);
        }
        // Every cell added so far becomes part of the table header rows, which iText can repeat
        // when the table continues onto a new page.
        table.endHeaders();

        int result = 0;

        // write tracker items
        if (paginated) {
            // Pages are 1-based with 500 items each. Paging continues while the row limit has not
            // been reached and items remain. Example: with 1234 items, pages 1, 2 and 3 are
            // written, then 1234 > 1500 fails and the loop ends.
            int pageNo = 0;
            do {
                pageNo++;
                // Each page asks for 500 items, so the page offsets stay aligned. When the export
                // limit is close, the item loop stops writing once the limit is reached.
                rq.setPage(new PaginatedDtoList<TrackerItemDto>(pageNo, 500, null, 0));
                this.writeQueryResult(rq, table);
            } while (this.exportedRows < this.maxExportRows && rq.getPage().getFullListSize() > pageNo * 500);
            // Reports the full result size even when the row limit cut the output short.
            result = rq.getPage().getFullListSize();
        } else {
            this.writeQueryResult(rq, table);
            result = rq.getItems().size();
        }

        // The whole table, every page of items included, is built in memory before it is added to
        // the document in one step.
        document.add(table);

        return result;
    }

    /**
     * Writes one row per item: a kind label followed by one cell per field. Each optional block
     * after it starts with a label cell whose rowspan covers all of that block's rows.
     */
    private void writeQueryResult(TrackerReportQuery rq, Table table) throws BadElementException {
        List<TrackerLayoutLabelDto> fields = rq.getFields();
        // Items are filtered by property-level security for the query's user before anything is
        // written, and the decorator receives that filtered list.
        List<TrackerItemDto> trackerItems = this.applyPropertyLevelSecurity(rq.getUser(), rq.getItems());

        // save items to decorator
        this.decorator.setPageItems(trackerItems);

        // get references
        Map<Integer, List<TrackerItemDto>> referringIssues = null;
        // References and associations are loaded once for the whole page of items, keyed by item
        // id, rather than once per item.
        if (this.isExportReferences()) {
            referringIssues = this.getReferringIssues(trackerItems);
        }

        Map<Integer, List<AssociationDto<?, ?>>> associations = null;
        if (this.writeAssociations) {
            associations = this.getItemsAssociations(trackerItems);
        }

        // Configuration items are labelled "Item" and all others "Issue".
        for (TrackerItemDto trackerItem : trackerItems) {
            table.addCell(getCell(trackerItem.isConfigItem() ?  getText("cmdb.category.item.label",
                    "Item") : getText("issue.label", "Issue")));

            // write out cells
            for (TrackerLayoutLabelDto ld : fields) {
                // A null value still gets an empty cell, so the row keeps its column count.
                Object value = getQueryItemFieldValue(rq, trackerItem, ld);

                if (value == null) {
                    table.addCell(new Cell(""));
                } else {
                    // The value is formatted against the field that rq.getMergedField returns for
                    // the item's own tracker.
                    table.addCell(this.getCell(trackerItem, rq.getMergedField(trackerItem.getTracker(), ld), value));
                }
            }

            // The description row is a right-aligned label in the first column plus one cell
            // spanning every field column.
            if (writeDescriptions) {
                Cell cell = getCell(getText("issue.description.label", "Description"), commentFont);
                cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
                table.addCell(cell);

                cell = getCell(trackerItem.getDescription(), commentFont);
                cell.setColspan(fields.size());
                cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
                table.addCell(cell);
            }

            // write history
            if (writeHistory) {
                Map<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> historyPerField = getHistoryPerField(rq, trackerItem);
                if (historyPerField != null && historyPerField.size() > 0) {
                    writeItemHistory(rq, table, historyPerField);
                }
            }

            // write children
            if (writeChildren) {
                // Children are loaded only when the item already reports a non-empty list; they
                // are then fetched again with findSubItems and stored back on the item before
                // writing.
                List<TrackerItemDto> children = trackerItem.getChildren();
                if (children != null && !children.isEmpty()) {
                    children = TrackerItemDaoImpl.getInstance().findSubItems(null, trackerItem);
                    trackerItem.setChildren(children);

                    writeItemChildren(table, fields, children);
                }
            }

            // references
            if (referringIssues != null) {
                List<TrackerItemDto> references = referringIssues.get(trackerItem.getId());

                if (references != null && references.size() > 0) {
                    writeItemReferences(table, fields, references);
                }
            }

            // comments
            if (writeComments) {
                List<? extends ArtifactDto> itemComments = getItemComments(trackerItem);
                if (itemComments != null && itemComments.size() > 0) {
                    writeItemComments(table, fields, itemComments);
                }
            }

            // write associations
            if (writeAssociations) {
                // associations is never null here, because it was built earlier in this call under
                // the same writeAssociations flag.
                List<AssociationDto<?,?>> itemAssocs = associations.get(trackerItem.getId());

                if (itemAssocs != null && !itemAssocs.isEmpty()) {
                    writeItemAssociations(table, fields, itemAssocs);
                }
            }

            // Breaking here leaves the rest of the current page unwritten; the callers see the
            // counter and stop too.
            this.exportedRows++;
            if (this.exportedRows >= this.maxExportRows) {
                break;
            }
        }
    }

    /**
     * Write item history.
     */
    private void writeItemHistory(TrackerReportQuery query, Table table,
            Map<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> historyPerField)
            throws BadElementException {
        // The History label spans one row per revision across all fields. Example: field A with 2
        // revisions and field B with 3 gives rowspan 5.
        int rows = 0;

        for (List<TrackerItemRevisionDto> hist : historyPerField.values()) {
            rows += hist.size();
        }

        Cell cell = getCell(getText("issue.history.title", "History"), commentFont);
        cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
        cell.setVerticalAlignment(Cell.ALIGN_TOP);
        cell.setRowspan(rows);
        table.addCell(cell);

        for (Map.Entry<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> hist : historyPerField.entrySet()) {
            TrackerLayoutLabelDto field = hist.getKey();

            for (TrackerItemRevisionDto rev : hist.getValue()) {
                // Picks, from this revision's changes, the entry that belongs to the current
                // field.
                TrackerItemHistoryEntryDto entry = this.getChange(field, rev.getChanges());

                for (TrackerLayoutLabelDto ld : query.getFields()) {
                    // Each revision row fills every query column. Id 0 shows the changed field's
                    // name (its label when the entry name is blank), 87 the revision version, 4
                    // its submit time, and 6 its submitter. The changed field's own column shows
                    // the new value, or "--" when that is blank; all other columns stay empty.
                    switch (ld.getId()) {
                    case 0: {
                        String fldname = entry.getFieldName();
                        if (StringUtils.isBlank(fldname) && field != null) {
                            fldname = field.getLabelWithoutBR();
                        }
                        cell = this.getCell(getText("tracker.field." + fldname + ".label", fldname), commentFont);
                        break;
                    }
                    case 87:
                        cell = getCell(null, ld, rev.getVersion());
                        break;
                    case 4:
                        cell = getCell(null, ld, rev.getSubmittedAt());
                        break;
                    case 6:
                        cell = getCell(null, ld, rev.getSubmitter());
                        break;
                    default:
                        if (ld.getId().equals(field.getId())) {
                            String value = getHistoryValue(field, entry.getNewValue());
                            if (StringUtils.isBlank(value)) {
                                cell = new Cell("--");
                            } else {
                                cell = this.getCell(null, field, value);
                            }
                        } else {
                            cell = new Cell("");
                        }
                    }

                    table.addCell(cell);
                }
            }
        }
    }

    /**
     * Write item children
     * @param table
     * @param fields
     * @param children
     */
    private void writeItemChildren(Table table, List<TrackerLayoutLabelDto> fields, List<TrackerItemDto> children) throws BadElementException {
        // One row per child. Child values come straight from fld.getValue, without the per-query
        // value lookup used for top-level items.
        Cell cell = getCell(getText("tracker.field.Children.label", "Children"), commentFont);
        cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
        cell.setVerticalAlignment(Cell.ALIGN_TOP);
        cell.setRowspan(children.size());
        table.addCell(cell);

        for (TrackerItemDto child : children) {
            for (TrackerLayoutLabelDto fld : fields) {
                Object value = fld.getValue(child);
                if (value == null) {
                    table.addCell(new Cell(""));
                } else {
                    table.addCell(this.getCell(child, fld, value));
                }
            }
        }
    }

    /**
     * Write item referring items
     * @param table
     * @param fields
     * @param items
     */
    private void writeItemReferences(Table table, List<TrackerLayoutLabelDto> fields, List<TrackerItemDto> items) throws BadElementException {

        Cell cell = getCell(getText("issue.references.title", "References"), commentFont);
        cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
        cell.setVerticalAlignment(Cell.ALIGN_TOP);
        cell.setRowspan(items.size());
        table.addCell(cell);

        for (TrackerItemDto item : items) {
            // A referring item can come from another tracker, so its own layout is resolved, and
            // getRefField maps each report column to that layout's matching field.
            TrackerLayoutDto layout = this.resolver.getItemLayout(item);

            for (TrackerLayoutLabelDto field : fields) {
                TrackerLayoutLabelDto refFld = getRefField(layout, field);

                Object value = this.getFieldValue(item, layout, refFld);
                if (value == null) {
                    table.addCell(new Cell(""));
                } else {
                    table.addCell(this.getCell(item, refFld, value));
                }
            }
        }
    }

    /**
     * Write item comments
     * @param table
     * @param fields
     * @param itemComments
     */
    private void writeItemComments(Table table, List<TrackerLayoutLabelDto> fields, List<? extends ArtifactDto> itemComments) throws BadElementException {
        // Only columns 3, 4 and 6 are filled, with the comment text, its creation time and its
        // owner; all other columns are left empty.
        Cell cell = getCell(getText("comments.label", "Comments"), commentFont);
        cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
        cell.setVerticalAlignment(Cell.ALIGN_TOP);
        cell.setRowspan(itemComments.size());
        table.addCell(cell);

        for (ArtifactDto comment : itemComments) {
            for (TrackerLayoutLabelDto field : fields) {
                switch (field.getId()) {
                case 3:
                    cell = this.getCell(comment.getDescription(), commentFont);
                    break;
                case 4:
                    cell = this.getCell(null, field, comment.getCreatedAt());
                    break;
                case 6:
                    cell = this.getCell(null, field, comment.getOwner());
                    break;
                default:
                    cell = new Cell("");
                }

                table.addCell(cell);
            }
        }
    }

    /**
     * Fills column 0 with a link text, 3 with the target's name or the URL, 4 and 6 with submit
     * time and submitter, and 7 with the association type; the rest stay empty.
     */
    private void writeItemAssociations(Table table, List<TrackerLayoutLabelDto> fields, List<AssociationDto<?,?>> itemAssocs) throws BadElementException {
        Cell cell = getCell(getText("associations.title", "Associations"), commentFont);
        cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
        cell.setVerticalAlignment(Cell.ALIGN_TOP);
        cell.setRowspan(itemAssocs.size());
        table.addCell(cell);

        for (AssociationDto<?,?> assoc : itemAssocs) {
            for (TrackerLayoutLabelDto field : fields) {
                switch (field.getId()) {
                case 0: {
                    String linkTxt = "";
                    // Without a resolved target, the link text stays empty. A tracker item target
                    // shows its key and id instead of the interwiki link.
                    if (assoc.getTo() != null && assoc.getTo().getDto() != null) {
                        linkTxt = assoc.getTo().getInterwikiLink();
                        if (assoc.getTo().getDto() instanceof TrackerItemDto) {
                            linkTxt = ((TrackerItemDto) assoc.getTo().getDto()).getKeyAndId();
                        } else if (linkTxt != null && linkTxt.length()>2) {
                            // drop the first and last character of the link
                            linkTxt = linkTxt.substring(1, linkTxt.length()-1);
                        }
                    }
                    cell = getCell(linkTxt, commentFont);
                    break;
                }
                case 3:
                    // When the association has no resolved target, its URL is shown instead of a
                    // name.
                    cell = this.getCell((assoc.getTo() != null && assoc.getTo().getDto() != null) ? this.getNamedDtoValue(assoc.getTo().getDto(), false) : assoc.getUrl(), commentFont);
                    break;
                case 4:
                    cell = this.getCell(null, field, assoc.getSubmittedAt());
                    break;
                case 6:
                    cell = this.getCell(null, field, assoc.getSubmitter());
                    break;
                case 7: {
                    // An association type that cannot be resolved gives an empty cell.
                    AssociationTypeDto assocType = getAssocType(assoc.getTypeId());
                    cell = this.getCell(assocType != null ? this.getNamedDtoValue(assocType) : "", commentFont);
                    break;
                }
                default:
                    cell = new Cell("");
                }

                table.addCell(cell);
            }
        }
    }

    /**
     * Convert field value to cell value
     * @param item
     * @param field
     * @param value
     * @return
     * @throws BadElementException
     */
    private Cell getCell(TrackerItemDto item, TrackerLayoutLabelDto field, Object value) throws BadElementException {
        // Formats the value by the field's input type. Type 1 falls through to type 2
        // (right-aligned) unless an item is given and the field id is 0; that case shows the
        // item's key and id, left-aligned. Type 3 takes a Date or parses a String: a time of
        // exactly 00:00 is shown as a date only, 14:30 as date and time, and an unparseable value
        // becomes empty. Other types turn lists into a string and named objects into their name
        // value.
        int labelId = field.getId();

        int vAlign = Cell.ALIGN_TOP;
        int hAlign = Cell.ALIGN_LEFT;

        switch (field.getInputType()) {
        case 1:
            if (item != null && labelId == 0) {
                value = item.getKeyAndId();
                break;
            }
        case 2:
            hAlign = Cell.ALIGN_RIGHT;
            break;
        case 3:
            hAlign = Cell.ALIGN_RIGHT;
            Date dateValue = null;
            if (value instanceof Date) {
                dateValue = (Date) value;
            } else if (value instanceof String) {
                dateValue = convertStringToDate((String) value);
            }
            if (dateValue != null) {
                this.calendar.setTime(dateValue);
                if (this.calendar.get(Calendar.HOUR_OF_DAY) == 0 &&
                    this.calendar.get(Calendar.MINUTE) == 0) {
                    value = this.dateFomat.format(dateValue);
                } else {
                    value = this.dateTimeFomat.format(dateValue);
                }
            } else {
                value = "";
            }
            break;
        default:
            if (value instanceof List<?>) {
                value = convertListToString((List<?>) value);
            } else if (value instanceof NamedDto) {
                value = this.getNamedDtoValue(value);
            }
            if (value == null) {
                value = "";
            }
            break;
        }

        Cell cell = getCell(value.toString());
        cell.setHorizontalAlignment(hAlign);
        cell.setVerticalAlignment(vAlign);
        return cell;
    }

    /**
     * trimToEmpty turns a null value into an empty cell. Leading 8 suits the 7 pt fonts, and top
     * alignment keeps text level next to cells with a rowspan.
     */
    private Cell getCell(String value, Font font) throws BadElementException {
        Cell cell = new Cell(new Chunk(StringUtils.trimToEmpty(value), font));
        cell.setVerticalAlignment(Cell.ALIGN_TOP);
        cell.setLeading(8);
        return cell;
    }
    /**
     * Plain cells use the normal 7 pt font.
     */
    private Cell getCell(String value) throws BadElementException {
        return getCell(value, normalFont);
    }
}
