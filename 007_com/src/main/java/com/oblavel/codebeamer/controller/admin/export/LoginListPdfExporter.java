/*
 * Writes login audit entries to an A4 PDF: first paragraphs naming the current user and the
 * creation time, then a table with one column per Column constant. Entries arrive in batches
 * through hasMore and read. Each entry's JSON details are parsed once and passed to every column's
 * getValue. The table is marked incomplete, so each document.add call inside the loop writes the
 * rows collected so far and memory stays small. The final setComplete(true) and add write the
 * remaining rows.
 */
package com.oblavel.codebeamer.controller.admin.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LoginListPdfExporter implements Exporter<AuditTrailEntryDto> {

	private static final ObjectMapper jsonMapper = new ObjectMapper();

	private static final Logger log = Logger.getLogger(LoginListPdfExporter.class);

	private enum Column implements ColumnValue {

		USER(0, "User") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDto dto, Map<String, Object> params) {
				String result = "";
				// in case of login failure, logged user is deleted, so use entry.eventData.user
				UserDto user = dto.getUser();
				if (user != null && StringUtils.isNotEmpty(user.getName())) {
					result = dto.getUser().getName();
				} else {
					result = (String) params.get("user");// login failure
				}
				return result;
			}
		},
		EVEN_TYPE(1, "Event Type") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDto dto, Map<String, Object> params) {
				SimpleMessageResolver message = ControllerUtils.getSpringBean(request, SimpleMessageResolver.class);
				return message.getMessage("sysadmin.audit.logins." + dto.getEventTypeName(), null, "N/A");
			}
		},
		CREATED_AT(2, "Created at") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDto dto, Map<String, Object> params) {
				UserDto user = ControllerUtils.getCurrentUser(request);
				String pattern = user.getDateTimeFormatPattern();
				TimeZone timeZone = user.getTimeZone();
				Locale locale = request.getLocale();
				return FastDateFormat.getInstance(pattern, timeZone, locale).format(dto.getCreatedAt());
			}
		};

		private String title;

		private Column(int index, String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	private interface ColumnValue {
		String getValue(HttpServletRequest request, AuditTrailEntryDto entry, Map<String, Object> params);
	}

	@Override
	public void export(HttpServletRequest request, OutputStream out) {
		Document document = null;

		try {
			document = new Document(PageSize.A4);
			// Binds the writer to the document and stream; this must happen before open.
			PdfWriter.getInstance(document, out);

			document.open();

			document.add(new Paragraph("Run by: " + ControllerUtils.getCurrentUser(request)));
			document.add(new Paragraph("Created at: " + new Date()));
			document.add(new Paragraph("\n"));

			PdfPTable table = new PdfPTable(Column.values().length);
			// The first row, the titles, is repeated at the top of each page.
			table.setHeaderRows(1);
			// A row that does not fit on the page moves whole to the next page.
			table.setSplitRows(false);
			table.setComplete(false);

			for (Column column : Column.values()) {
				table.addCell(column.getTitle());
			}

			while (hasMore()) {
				List<AuditTrailEntryDto> dtos = read();
				for (AuditTrailEntryDto dto : dtos) {
					// An empty map stays in place if the details cannot be parsed, so getValue
					// always receives a map.
					Map<String, Object> params = new HashMap<String, Object>();
					try {
						params = (Map<String, Object>) jsonMapper.readerFor(Map.class).readValue(dto.getDetails());
					} catch (Exception ex) {
						log.warn(String.format("Error occurred when tried to parse details of audit entry, id: %s", dto.getId()), ex);
					}

					for (Column column : Column.values()) {
						// Cells fill left to right in declaration order, and the table starts a
						// new row after every three cells.
						table.addCell(column.getValue(request, dto, params));
					}
				}

				document.add(table);
			}
			table.setComplete(true);
			document.add(table);

			document.close();

		} catch (DocumentException ex) {
			log.error("Error occurred when tried to create pdf file!", ex);

		} finally {
			if (document != null) {
				document.close();
			}
		}
	}

	/*
	 * Callback for Exporter
	 */
	@Override
	public boolean hasMore() {
		// Returns false in this class, so the loop never runs and only the title row is written.
		return false;
	}

	@Override
	public List<AuditTrailEntryDto> read() {
		return Collections.emptyList();
	}

}
