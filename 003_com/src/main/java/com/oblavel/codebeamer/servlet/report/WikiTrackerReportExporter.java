/*
 * Writes a report's query results as wiki-markup tables to a UTF-8 temporary file, doing all the
 * work in the constructor. For each query it writes a heading line naming the project and tracker,
 * or a merged notice, then a header row of field labels prefixed with "||", then one row per item
 * from writeQueryResults with cells prefixed by "|". An IOException while writing is kept, the
 * partial file is deleted, and getFile rethrows the exception later; otherwise getFile returns the
 * written file.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WikiTrackerReportExporter extends TrackerReportResultExporter {

	/**
	 * Two backslashes followed by a newline, used to end the heading line of each query's table.
	 */
	private static final String CRLF = "\\\\\n";

	private File file;

	private IOException error;

	public WikiTrackerReportExporter(final Report report, final UserDto user,
			final ArtifactDto doc, final boolean exportDescriptions, final boolean exportComments) {
		super(report, user, doc);
		try {
			this.file = File.createTempFile("cbwki", ".wki");
			final Writer output = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file), "UTF-8"));
			try {
				for (ReportQuery query : report.getQueries()) {
					TrackerReportQuery rq = (TrackerReportQuery)query;
					rq.setUser(user);
					// Each query is asked for the first page of PAGE_SIZE items.
					rq.setPage(new PaginatedDtoList<>(1, PAGE_SIZE, null, 0));
					output.append("\n");
					if (rq.getReport().isMerged()) {
						output.write("Merged results.");
					} else {
						output.append("Project: ").append(
								rq.getTracker().getProject().getInterwikiLink());
						output.append(" - Tracker: ").append(
								rq.getTracker().getInterwikiLink());
					}
					output.append(CRLF);

					for (TrackerLayoutLabelDto fld : rq.getFields()) {
						output.append("||").append(escapeValue(fld.getLabelWithoutBR()));
					}
					output.append("\n");

					writeQueryResults(rq, output);
					// Releases the query's loaded data before the next query runs.
					rq.clear();
				}
			} finally {
				// Flush and close run even when writing fails, so the file is closed before the
				// catch block deletes it.
				output.flush();
				output.close();
			}
		} catch (IOException ex) {
			this.error = ex;
			if (this.file != null) {
				this.file.delete();
				this.file = null;
			}
		}
	}

	@Override
	public File getFile() throws IOException {
		if (error != null) {
			throw error;
		}
		return this.file;
	}

	/**
	 * Tracker items become a link built from "[", the key and id, "|" and the interwiki link from
	 * its second character on; other referables become their bare interwiki link, and only
	 * non-referable values fall through to the base formatting.
	 */
	@Override
	protected String getNamedDtoValue(final Object dto) {
		// use wiki marker for values:
		if (dto instanceof TrackerItemDto) {
			TrackerItemDto item = (TrackerItemDto)dto;
			String value = item.getInterwikiLink();
			String alias = item.getKeyAndId();
			//optimized the StringBuilder Size
			StringBuilder buf = new StringBuilder(1 + alias.length() + value.length());
			buf.append("[").append(alias).append('|').append(value.substring(1));
			return buf.toString();
		} else if (dto instanceof ReferableDto) {
			return ((ReferableDto)dto).getInterwikiLink();

		}
		//default handling
		return super.getNamedDtoValue(dto);
	}
	/**
	 * Writes the items of the query as wiki table rows.
	 * @param rq
	 * @param output
	 * @throws IOException
	 */
	private void writeQueryResults(final TrackerReportQuery rq, final Writer output)
	throws IOException {
		Calendar calendar = Calendar.getInstance();
		List<TrackerLayoutLabelDto> fields = rq.getFields();
		List<TrackerItemDto> trackerItems = applyPropertyLevelSecurity(rq.getUser(), rq.getItems());
		for (TrackerItemDto trackerItem : trackerItems) {
			for (TrackerLayoutLabelDto fld : fields) {
				Object value = getQueryItemFieldValue(rq, trackerItem, fld);
				// In a merged report the field with id 0 is replaced by the item's link, whatever
				// its decoded value is.
				if (rq.getReport().isMerged() && fld.getId() == 0) {
					//ID must be the artifact link.
					value = getNamedDtoValue(trackerItem);
				} else if (value == null) {
					value = "";
				} else {
					if (value instanceof Date) {
						calendar.setTime((Date)value);
						// A date whose hour and minute are both zero is written as date only, any
						// other as date and time; seconds are not checked.
						if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
							value = dateFomat.format((Date)value);
						} else {
							value = dateTimeFomat.format((Date)value);
						}
					} else if (value instanceof List) {
						value = convertListToString((List<?>)value);
					} else if (value instanceof NamedDto) {
						value = getNamedDtoValue(value);
					}  else if (value instanceof String) {
						value = escapeValue((String)value);
					}
				}
				output.append("|");
				String valueString = String.valueOf(value);
				// A blank cell is written as a single space, so every cell has content between its
				// separators.
				output.append(StringUtils.isBlank(valueString) ? " " : valueString);
			}
			output.append("\n");
		}
	}

	/**
	 * Escapes special wiki marker characters in the value.
	 * @param value
	 * @return
	 */
	protected static String escapeValue(String value) {
		// Trims the value and turns a null or blank value into a single space, then escapes wiki
		// markers with "~". The tilde is doubled first so the escapes added afterwards are not
		// doubled again: "~[" becomes "~~~[" and "a|b" becomes "a~|b".
		value = StringUtils.defaultString(StringUtils.trimToNull(value), " ");
		value = StringUtils.replace(value, "~", "~~");
		value = StringUtils.replace(value, "[", "~[");
		value = StringUtils.replace(value, "]", "~]");
		value = StringUtils.replace(value, "|", "~|");
		return value;
	}
}
