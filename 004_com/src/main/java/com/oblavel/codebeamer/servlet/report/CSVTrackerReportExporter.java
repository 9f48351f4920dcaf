/*
 * Writes every query of a tracker report into one temporary CSV file and returns it. getFile
 * drives the work. For each query it binds the user, writes one header row through writeHeader,
 * then fetches result pages of 1000 items and hands each page to writeResult. writeResult formats
 * dates, lists and named objects, and writeField then quotes and escapes them. The separators set
 * in the constructor are shared by all three writers, and the optional description columns are
 * added to both header and rows so the column counts match.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Export Report results to CSV format.
 */
public class CSVTrackerReportExporter extends TrackerReportResultExporter {

	private boolean exportDescription;
	private String fieldSeparator = ","; // Default is ","
	private String recordSeparator = "\n"; // Default is "\n"

	public CSVTrackerReportExporter(final Report report, final UserDto user, final Locale locale, final TrackerSimpleLayoutDecorator fields, ArtifactDto doc, final boolean exportDescriptions, String fieldSeparator, String recordSeparator) {
		super(report, user, locale, fields, doc, null);
		exportDescription = exportDescriptions;
		// Blank or null arguments keep the defaults. The literal two-character text backslash-t,
		// as typed in a form, becomes a real tab. Only the record separator also understands
		// backslash-r and backslash-n; any other value is used verbatim.
		if (StringUtils.isNotBlank(fieldSeparator)) {
			if ("\\t".equals(fieldSeparator)) {
				// convert to a real tab character
				fieldSeparator = "\t";
			}
			this.fieldSeparator = fieldSeparator;
		}
		if (StringUtils.isNotBlank(recordSeparator)) {
			if ("\\r".equals(recordSeparator)) {
				this.recordSeparator = "\r";
			} else if ("\\n".equals(recordSeparator)) {
				this.recordSeparator = "\n";
			} else {
				this.recordSeparator = recordSeparator; // set the recordSeparator as the value
			}
		}
	}

	@Override
	public File getFile() throws IOException {
		File temp = File.createTempFile("cbcsv", ".csv");
		BufferedWriter recordIter = new BufferedWriter(new FileWriter(temp));

		try {
			// Queries are written one after another into the same file, each preceded by its own
			// header row, with no blank line between them.
			for (ReportQuery query : report.getQueries()) {
				TrackerReportQuery rq = (TrackerReportQuery) query;
				// for permission checking
				rq.setUser(user);

				writeHeader(recordIter, rq);
	
				// The loop continues while the total item count exceeds the items fetched so far.
				// With 2500 items, pages 1, 2 and 3 are written, and the check 2500 > 3000 then
				// stops it. At least one page is always fetched, so an empty query still gets its
				// header.
				int pageNo = 0;
				do {
					// fetch and write the results page by page
					rq.setPage(new PaginatedDtoList(++pageNo, 1000, null, 0));
					writeResult(recordIter, rq);
				} while (rq.getPage().getFullListSize() > pageNo * 2 * 500);
	
				// Releases the query's loaded items before the next query is processed.
				rq.clear();
			}

		} finally {
			// The writer is flushed and closed even when a page fails, but the temporary file
			// itself is not removed here.
			recordIter.flush();
			recordIter.close();
		}

		return temp;
	}

	/**
	 * Write table header.
	 */
	private void writeHeader(Writer out, final TrackerReportQuery rq) throws IOException {
		for (Iterator iter = rq.getFields().iterator(); iter.hasNext();) {
			TrackerLayoutLabelDto ld = (TrackerLayoutLabelDto) iter.next();

			// Header cells are always quoted. The label comes from a localized key, falling back
			// to the label text without line breaks.
			writeField(out, getText("tracker.field." + ld.getLabel() + ".label", ld.getLabelWithoutBR()), true);

			if (iter.hasNext()) {
				out.write(fieldSeparator);
			}
		}
		// Description columns go after the last field with a leading separator, in the same order
		// writeResult uses for the values.
		if (exportDescription) {
			out.write(fieldSeparator);
			out.write(getText("issue.description.label", "Description"));
			out.write(fieldSeparator);
			out.write(getText("issue.descriptionFormat.label", "Description Format"));
		}
		out.write(recordSeparator);
	}

	/**
	 * Write result.
	 */
	private void writeResult(Writer out, final TrackerReportQuery rq) throws IOException {
		Calendar calendar = Calendar.getInstance();
		// Items are filtered through property-level security for the current user before any value
		// is written.
		List<TrackerItemDto> trackerItems = applyPropertyLevelSecurity(user, rq.getItems());

		for (TrackerItemDto trackerItem : trackerItems) {
			for (Iterator fit = rq.getFields().iterator(); fit.hasNext();) {
				TrackerLayoutLabelDto ld = (TrackerLayoutLabelDto) fit.next();
				Object value = getQueryItemFieldValue(rq, trackerItem, ld);
				if (value == null) {
					value = "";
				} else {
					if (value instanceof Date) {
						calendar.setTime((Date) value);
						// A date whose time is exactly midnight (hour and minute both zero) is
						// treated as date-only. For example, 00:00 yields only the date, while
						// 00:05 uses the date-time format.
						if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
							value = dateFomat.format((Date) value);
						} else {
							value = dateTimeFomat.format((Date) value);
						}
					} else if (value instanceof List) {
						value = convertListToString((List<?>) value);
					} else if (value instanceof NamedDto) {
						value = getNamedDtoValue(value);
					}
				}

				writeField(out, value, false);

				if (fit.hasNext()) {
					out.write(fieldSeparator);
				}
			}

			if (exportDescription) {
				out.write(fieldSeparator);
				writeField(out, trackerItem.getDescription(), false);

				out.write(fieldSeparator);
				writeField(out, trackerItem.getDescriptionFormat(), false);
			}
			out.write(recordSeparator);
		}
	}

	/**
	 * Null writes nothing, leaving an empty cell between separators. Values are trimmed, and
	 * embedded double quotes are doubled in quoted values.
	 */
	private void writeField(Writer out, Object value, boolean escape) throws IOException {
		if (value != null) {
			String stringValue = StringUtils.trim(value.toString());
			// Quoting applies only when requested or when the trimmed text contains a separator.
			// With ',' the value a,"b" is written as "a,""b""". The trim drops leading and
			// trailing whitespace, including line breaks at either end.
			if (escape || StringUtils.contains(stringValue, fieldSeparator) || StringUtils.contains(stringValue, recordSeparator)) {
				out.write("\"");
				out.write(StringUtils.replace(stringValue, "\"", "\"\""));
				out.write("\"");
			} else {
				out.write(stringValue);
			}
		}
	}

}
