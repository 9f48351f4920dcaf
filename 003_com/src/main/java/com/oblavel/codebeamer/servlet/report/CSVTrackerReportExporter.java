/*
 * Writes a report's tracker query results into a temporary CSV file. getFile walks each query,
 * writes a header row through writeHeader, then pulls the items page by page and writes one record
 * per item through writeResult. Both go through writeField, which trims each value and quotes it
 * when needed. The separators chosen in the constructor are shared by all writing steps, and an
 * extra Description column is added when exportDescription is set.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CSVTrackerReportExporter extends TrackerReportResultExporter {

	private String fieldSeparator = ",";
	private String recordSeparator = "\n";
	
	private boolean exportDescription;

	/**
	 * 
	 * @param report
	 * @param user
	 * @param document
	 * @param exportDescription to export or not the description column send true here
	 * @param fieldSeparator by default this is comma ","
	 * @param recordSeparator by default this is linefeed "\n"
	 */
	public CSVTrackerReportExporter(final Report report, final UserDto user, final ArtifactDto document, boolean exportDescription, String fieldSeparator, String recordSeparator) {
		super(report, user, document);
		this.exportDescription = exportDescription;
		if (StringUtils.isNotBlank(fieldSeparator)) {
			// A blank argument keeps the default comma. The two-character text backslash-t is
			// turned into a real tab character.
			if ("\\t".equals(fieldSeparator)) {
				fieldSeparator = "\t";
			}
			this.fieldSeparator = fieldSeparator;
		}
		if (StringUtils.isNotBlank(recordSeparator)) {
			// The escaped texts for \r and \n become the real control characters, and any other
			// non-blank value is used as given.
			if ("\\r".equals(recordSeparator)) {
				this.recordSeparator = "\r";
			} else if ("\\n".equals(recordSeparator)) {
				this.recordSeparator = "\n";
			} else {
				this.recordSeparator =  recordSeparator;
			}
		}
	}

	@Override
	public File getFile() throws IOException {
		final File file = File.createTempFile("cbcsv", ".csv");
		final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
	
		try {
			for (final ReportQuery query : report.getQueries()) {
				final TrackerReportQuery rq = (TrackerReportQuery) query;
				rq.setUser(user);
	
				writeHeader(writer, rq);
				
				int pageNo = 0;
				do {
					pageNo++;
					// Each pass asks for page pageNo with 1000 items per page.
					rq.setPage(new PaginatedDtoList<TrackerItemDto>(pageNo, 1000, null, 0));
					writeResult(writer, rq);
				} while (rq.getPage().getFullListSize() > pageNo * 2 * 500);
				rq.clear();
			}
		} finally {
			// Runs even when writing fails, so the writer is always flushed and closed.
			writer.flush();
			writer.close();
		}
	
		return file;
	}

	private void writeHeader(final Writer out, final TrackerReportQuery rq) throws IOException {
		for (Iterator<TrackerLayoutLabelDto> iter = rq.getFields().iterator(); iter.hasNext();) {
			final TrackerLayoutLabelDto ld = iter.next();
			// Header labels are always quoted, because escape is true.
			writeField(out, ld.getLabelWithoutBR(), true);
			
			if (iter.hasNext()) {
				out.write(fieldSeparator);
			}
		}
		// if Description must be exported
		if (exportDescription) {
			// The separator is written before Description even when there are no fields, so such a
			// header starts with a separator.
			out.write(fieldSeparator);
			out.write("Description");
		}
		out.write(recordSeparator);
	}

	private void writeResult(final Writer out, final TrackerReportQuery rq) throws IOException {
		final Calendar calendar = Calendar.getInstance();
		// The items are filtered for the user before writing, so a row holds only the values that
		// user may see.
		final List<TrackerItemDto> trackerItems =  applyPropertyLevelSecurity(user, rq.getItems());
		
		for (TrackerItemDto trackerItem : trackerItems) {
			for (final Iterator<TrackerLayoutLabelDto> fit = rq.getFields().iterator(); fit.hasNext();) {
				Object value = getQueryItemFieldValue(rq, trackerItem, fit.next());
	
				if (value == null) {
					value = "";
				} else if (value instanceof Date) {
					calendar.setTime((Date) value);
					// A time of 00:00 counts as a date-only value and uses dateFomat; any other
					// time uses dateTimeFomat.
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
	
				writeField(out, value, false);
				if (fit.hasNext()) {
					out.write(fieldSeparator);
				}
			}
			// if Description must be exported
			if (exportDescription) {
				out.write(fieldSeparator);
				writeField(out, trackerItem.getDescription(), false);
			}	
			out.write(recordSeparator);
		}
	}

	/**
	 * A null value writes nothing, which leaves an empty cell. When a value is quoted, inner
	 * quotes are doubled, so He said "hi" becomes "He said ""hi""".
	 */
	private void writeField(Writer out, Object value, boolean escape) throws IOException {
		if (value != null) {
			String stringValue = StringUtils.trim(value.toString());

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
