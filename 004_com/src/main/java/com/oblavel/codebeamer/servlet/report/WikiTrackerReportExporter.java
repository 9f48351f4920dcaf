/*
 * Writes the items of every tracker query in a report as a wiki-markup table into a temporary
 * UTF-8 file. The constructor does all the work. For each query it writes a heading line, a header
 * row of field labels and then one row per item through writeQueryResults. An I/O failure is
 * stored and deleted file is dropped, so getFile rethrows the failure instead of returning a file.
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

public class WikiTrackerReportExporter extends TrackerReportResultExporter {
    /**
     * Two backslashes and a newline, which end the heading line with a wiki line break.
     */
    private static final String CRLF = "\\\\\n";
    private File file;
    /**
     * Set only when the export in the constructor fails, in which case file is null.
     */
    private IOException error;

    public WikiTrackerReportExporter(Report report, UserDto user, Locale locale, TrackerSimpleLayoutDecorator decorator, ArtifactDto doc, boolean exportDescriptions, boolean exportComments) {
        super(report, user, locale, decorator, doc, null);

        try {
            file = File.createTempFile("cbwki", ".wki");

            TextFormatter formatter = new TextFormatter(locale);
            Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            try {
                for(ReportQuery query : report.getQueries()) {
                    TrackerReportQuery rq = (TrackerReportQuery)query;
                    rq.setUser(user);
                    // Each query is given page 1 with a size of 500, and no further page is
                    // requested.
                    rq.setPage(new PaginatedDtoList<TrackerItemDto>(1, 500, null, 0));

                    output.append("\n");
                    // A merged report gets a single label. Otherwise the heading names the
                    // project, then the category or tracker, each as an interwiki link.
                    if (rq.getReport().isMerged()) {
                        output.write(getText("report.merged.label", "Merged results"));
                    } else {
                        output.append(getText("project.label", "Project")).append(": ").append(rq.getTracker().getProject().getInterwikiLink());
                        output.append(" - ").append(getText(rq.getTracker().isCategory() ? "cmdb.category.label" : "tracker.label", rq.getTracker().getTrackerTypeName())).append(": ").append(rq.getTracker().getInterwikiLink());
                    }
                    output.append(CRLF);

                    // Header cells are opened with a double bar. A label without a
                    // tracker.field.<label>.label text falls back to the label without line-break
                    // markup.
                    for(TrackerLayoutLabelDto fld : rq.getFields()) {
                        output.append("||").append(escapeValue(formatter, getText("tracker.field."+fld.getLabel()+".label", fld.getLabelWithoutBR())));
                    }
                    output.append("\n");

                    writeQueryResults(rq, output, formatter);
                    rq.clear();
                }
            } finally {
                output.flush();
                output.close();
            }
        } catch (IOException ex) {
            error = ex;
            // The file is still null if createTempFile itself threw.
            if (file != null) {
                file.delete();
                file = null;
            }
        }
    }

    /**
     * Returns the same file on every call, or rethrows the stored exception.
     */
    @Override
    public File getFile() throws IOException {
        if (error != null)  {
            throw error;
        }
        return file;
    }

    /**
     * Other referable objects return their plain interwiki link, and anything else is left to the
     * superclass.
     */
    @Override
    protected String getNamedDtoValue(Object dto) {
        if (dto instanceof TrackerItemDto) {
            TrackerItemDto item = (TrackerItemDto)dto;
            String value = item.getInterwikiLink();

            String alias = item.getKeyAndId();
            StringBuilder buf = new StringBuilder(1 + alias.length() + value.length());
            // Drops the first character of the link and puts '[' plus the key-and-id alias and a
            // bar in front, so a link [X] becomes [alias|X].
            buf.append("[").append(alias).append("|").append(value.substring(1));

            return buf.toString();
        } else if (dto instanceof ReferableDto) {
            return ((ReferableDto)dto).getInterwikiLink();
        } else {
            return super.getNamedDtoValue(dto);
        }
    }

    private void writeQueryResults(TrackerReportQuery rq, Writer output, TextFormatter formatter) throws IOException {
        Calendar calendar = Calendar.getInstance();
        List<TrackerLayoutLabelDto> fields = rq.getFields();

        List<TrackerItemDto> trackerItems = applyPropertyLevelSecurity(rq.getUser(), rq.getItems());

        for (TrackerItemDto trackerItem : trackerItems) {
            for(TrackerLayoutLabelDto fld : fields) {
                Object value = getQueryItemFieldValue(rq, trackerItem, fld);
                // In a merged report the field with id 0 is replaced by the item's labelled link.
                if (rq.getReport().isMerged() && fld.getId() == 0) {
                    value = getNamedDtoValue(trackerItem);
                } else if (value == null) {
                    value = "";
                } else if (value instanceof Date) {
                    calendar.setTime((Date)value);
                    // A time of exactly 00:00 gets the date-only format, and any other time, such
                    // as 14:30, gets the date-time format. Seconds are not checked.
                    if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                        value = dateFomat.format((Date)value);
                    } else {
                        value = dateTimeFomat.format((Date)value);
                    }
                } else if (value instanceof List<?>) {
                    value = convertListToString((List<?>)value);
                } else if (value instanceof NamedDto) {
                    value = getNamedDtoValue(value);
                } else if (value instanceof String) {
                    // Only String values are escaped. Dates, list text and links are written as
                    // produced.
                    value = escapeValue(formatter, (String)value);
                }

                output.append("|");
                String valueString = String.valueOf(value);
                // A blank value is written as a single space so the cell keeps its place.
                output.append(StringUtils.isBlank(valueString) ? " " : valueString);
            }
            output.append("\n");
        }
    }

    /**
     * Trims the value and falls back to a single space if nothing is left, so '  ' gives ' ' and '
     * a ' gives 'a' before markup is escaped.
     */
    protected static String escapeValue(TextFormatter formatter, String value) {
        value = StringUtils.defaultString(StringUtils.trimToNull(value), " ");
        value = formatter.escapeWikiMarkup(value);
        return value;
    }
}
