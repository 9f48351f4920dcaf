/*
 * Renders tracker report results as wiki table markup into a UTF-8 temporary file, and does all of
 * it while the object is being constructed. The constructor loops over the report queries. For
 * each query it writes a header line with project and tracker links (or a merged label), then a
 * '||' row of localized field labels, then calls writeQueryResults for one '|' row per item. Cell
 * values pass through the inherited field lookup, the date formatters, getNamedDtoValue and
 * escapeValue before they reach the writer. getFile only hands back the finished file or rethrows
 * the IOException recorded during writing.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * Serialize the tracker report results to a wiki table format
 */
public class WikiTrackerReportExporter extends TrackerReportResultExporter {

    /**
     * Two backslash characters followed by a newline, appended to end each query's header line.
     */
    private static final String CRLF = "\\\\\n";

    /**
     * Temporary output file; set back to null when writing fails, after the partial file has been
     * deleted.
     */
    private File file;
    /**
     * IOException captured during construction and rethrown by getFile, since the constructor
     * itself does not declare it.
     */
    private IOException error;

    /**
     * Creates wiki table exporter.
     * 
     * @param report the report to render
     * @param user the current user
     * @param locale the current locale
     * @param decorator the table content renderer
     * @param doc the current wiki page
     * @param exportDescriptions not used by this exporter
     * @param exportComments not used by this exporter
     * @param ctx the global Spring context
     */
    public WikiTrackerReportExporter(Report report, UserDto user, Locale locale, TrackerSimpleLayoutDecorator decorator, ArtifactDto doc,
            boolean exportDescriptions, boolean exportComments, ApplicationContext ctx) {
        // Options are passed as null and the description and comment flags are ignored; the whole
        // export runs here, before any caller can ask for the file.
        super(report, user, locale, decorator, doc, null);

        try {
            file = File.createTempFile("cbwki", ".wki");
            TextFormatter formatter = new TextFormatter(locale, ctx);
            // If anything below throws an IOException, the catch block deletes this file, so a
            // partially written export is never handed out by getFile.
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

            try {
                for (ReportQuery query : report.getQueries()) {
                    TrackerReportQuery rq = (TrackerReportQuery) query;

                    rq.setUser(user);
                    // Only the first page, holding at most 500 items, is requested for each query;
                    // items beyond it are not written.
                    rq.setPage(new PaginatedDtoList<TrackerItemDto>(1, 500, null, 0));

                    // write header
                    out.append("\n");

                    // A merged report writes a single label instead of project and tracker links.
                    if (rq.getReport().isMerged()) {
                        out.write(getText("report.merged.label", "Merged results"));
                    } else {
                        out.append(getText("project.label", "Project")).append(": ").append(rq.getTracker().getProject().getInterwikiLink());
                        // The tracker label key depends on whether the tracker is a category; the
                        // tracker type name is the fallback text for either key.
                        out.append(" - ").append(getText(rq.getTracker().isCategory() ? "cmdb.category.label" : "tracker.label", rq.getTracker().getTrackerTypeName())).append(": ").append(rq.getTracker().getInterwikiLink());
                    }

                    out.append(CRLF);

                    for (TrackerLayoutLabelDto fld : rq.getFields()) {
                        // Each header cell starts with '||'; labels go through escapeValue like
                        // cell values, so a blank label becomes a single space.
                        out.append("||").append(escapeValue(formatter, getText("tracker.field." + fld.getLabel() + ".label", fld.getLabelWithoutBR())));
                    }
                    out.append("\n");

                    writeQueryResults(rq, out, formatter);

                    rq.clear();
                }

            } finally {
                // Flushing and closing in finally releases the file even when a write fails; the
                // exception still reaches the catch below.
                out.flush();
                out.close();
            }
        } catch (IOException ex) {
            // The partial file is removed and file is nulled, so getFile throws this error instead
            // of returning a path.
            error = ex;
            if (file != null) {
                file.delete();
                file = null;
            }
        }
    }

    @Override
    public File getFile()
            throws IOException {
        if (error != null) {
            throw error;
        }
        return file;
    }

    @Override
    protected String getNamedDtoValue(Object dto) {
        // A tracker item becomes a wiki link built as '[' + key-and-id alias + '|' + the item's
        // interwiki link without its first character, so the alias is the visible text.
        if (dto instanceof TrackerItemDto) {
            TrackerItemDto item = (TrackerItemDto) dto;
            String value = item.getInterwikiLink();
            String alias = item.getKeyAndId();
            StringBuilder buf = new StringBuilder(1 + alias.length() + value.length());
            buf.append("[").append(alias).append("|").append(value.substring(1));
            return buf.toString();
        } else if (dto instanceof ReferableDto) {
            return ((ReferableDto) dto).getInterwikiLink();
        }
        return super.getNamedDtoValue(dto);
    }

    private void writeQueryResults(TrackerReportQuery rq, Writer out, TextFormatter formatter)
            throws IOException {
        Calendar calendar = Calendar.getInstance();

        // write the results
        List<TrackerLayoutLabelDto> fields = rq.getFields();
        // Items are filtered by property-level security for the query's user before any cell is
        // written.
        List<TrackerItemDto> trackerItems = applyPropertyLevelSecurity(rq.getUser(), rq.getItems());
        for (TrackerItemDto trackerItem : trackerItems) {
            for (TrackerLayoutLabelDto fld : fields) {
                Object value = getQueryItemFieldValue(rq, trackerItem, fld);

                // In a merged report the field with id 0 shows the item itself as a wiki link,
                // replacing the looked-up value.
                if (rq.getReport().isMerged() && fld.getId().intValue() == 0) {
                    value = getNamedDtoValue(trackerItem);
                } else
                    // convert the value to user readable format
                    if (value == null) {
                        value = "";
                    } else if (value instanceof Date) {
                        calendar.setTime((Date) value);
                        // Only hour and minute are tested, in the calendar's default time zone: a
                        // value at 00:00:45 still prints through dateFomat, while 00:01 prints
                        // through dateTimeFomat.
                        if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                            // if only date - output only the date
                            value = dateFomat.format((Date) value);
                        } else {
                            value = dateTimeFomat.format((Date) value);
                        }
                    } else if (value instanceof List) {
                        // Lists and named objects are converted but not escaped; only plain String
                        // values pass through escapeValue, and other types reach the output via
                        // String.valueOf.
                        value = convertListToString((List<?>) value);
                    } else if (value instanceof NamedDto) {
                        value = getNamedDtoValue(value);
                    } else if (value instanceof String) {
                        value = escapeValue(formatter, (String) value);
                    }

                // append the field to the output, blank values are written as a single space
                out.append("|");
                String valueString = String.valueOf(value);
                // A blank cell, including the empty string that replaces a null value, is written
                // as one space, so no cell is left empty.
                out.append(StringUtils.isBlank(valueString) ? " " : valueString);
            }
            out.append("\n");
        }
    }

    /**
     * Trims the text, replaces empty text with a single space and escapes wiki markup
     *
     * @param formatter the formatter that escapes the wiki markup
     * @param value the input
     * @return value with unsafe characters escaped
     */
    protected static String escapeValue(TextFormatter formatter, String value) {
        // Example: "  ab  " becomes "ab", while null or "   " becomes a single space; the result
        // is then escaped by the formatter.
        value = StringUtils.defaultString(StringUtils.trimToNull(value), " ");
        value = formatter.escapeWikiMarkup(value);
        return value;
    }
}
