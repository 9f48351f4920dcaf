/*
 * Builds a landscape A4 PDF report of permission-related audit entries and writes it to the given
 * stream: first who ran it and when, then one table with a column per Column constant. Entries
 * come in batches through hasMore and read. For each entry, its ARTIFACT_TYPE_ID metadata chooses
 * which details class is parsed from the entry's JSON details. The parsed names go into a params
 * map, which each Column.getValue falls back on when the entry's own user, item or project is
 * missing. The table stays incomplete while batches are added, so iText can write finished rows
 * early, and is completed and added once more at the end.
 */
package com.oblavel.codebeamer.controller.admin.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.audittrail.ProjectRolePermission;
import com.oblavel.codebeamer.controller.support.audittrail.TrackerFieldPermission;
import com.oblavel.codebeamer.controller.support.audittrail.TrackerPermission;
import com.oblavel.codebeamer.controller.support.audittrail.TransitionArtifact;
import com.oblavel.codebeamer.controller.support.audittrail.UserRolePermission;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailMetadataEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Common;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PermissionsPdfExporter implements Exporter<AuditTrailEntryDtoWrapper<ArtifactDto>> {

	private static final ObjectMapper jsonMapper = new ObjectMapper();

	private static final Logger log = Logger.getLogger(PermissionsPdfExporter.class);

	@Override
	public void export(HttpServletRequest request, OutputStream out) {
		Document document = null;
		try {
			// Rotating A4 swaps width and height, giving a landscape page that fits the table's
			// columns.
			document = new Document(PageSize.A4.rotate());
			// The writer must be bound to the document before open(), or nothing reaches the
			// output stream.
			PdfWriter.getInstance(document, out);
			document.open();
			document.add(new Paragraph("Run by: " + ControllerUtils.getCurrentUser(request)));
			document.add(new Paragraph("Created at: " + new Date()));
			document.add(new Paragraph("\n"));

			// There is one PDF column per enum constant, so adding a constant to Column adds a
			// column with no other change here.
			PdfPTable table = new PdfPTable(Column.values().length);
			// Marking the first row as the header makes iText repeat the column titles at the top
			// of every page.
			table.setHeaderRows(1);
			// Rows are moved whole to the next page instead of being split across a page break.
			table.setSplitRows(false);
			// An incomplete table lets each document.add in the loop write the rows gathered so
			// far while keeping the table open for more.
			table.setComplete(false);

			// Header cells follow enum declaration order, the same order used for the value cells
			// of each entry.
			for (Column column : Column.values()) {
				table.addCell(column.getTitle());
			}

			while (hasMore()) {
				List<AuditTrailEntryDtoWrapper<ArtifactDto>> dtos = read();
				for (AuditTrailEntryDtoWrapper<ArtifactDto> dto : dtos) {
					Map<String, Object> params = new HashMap<>();
					// Stays null when the entry has no metadata or no ARTIFACT_TYPE_ID entry; then
					// nothing is parsed and params stays empty, so columns use only the entry's
					// own data.
					Integer artifactTypeId = null;
					if (CollectionUtils.isNotEmpty(dto.getAuditTrailEntryDto().getMetadatas())) {
						for (AuditTrailMetadataEntryDto metadata : dto.getAuditTrailEntryDto().getMetadatas()) {
							if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.ARTIFACT_TYPE_ID.name().equals(metadata.getkeyName())) {
								artifactTypeId = Common.tryToCreateInteger(metadata.getKeyValue());
								// Only the first ARTIFACT_TYPE_ID entry counts; later ones are
								// ignored.
								break;
							}
						}
					}

					// A parse failure is caught per entry, so one bad details string costs only
					// that entry's fallback values, not the whole report.
					try {
						if (artifactTypeId != null) {
							// Each id test is independent and picks the class the details JSON is
							// read into; every branch fills "artifact", "user" and "project" as
							// "[id] name" text, for example id 42 named Dev gives "[42] Dev".
							if (artifactTypeId == 19) {
								ProjectRolePermission permission = jsonMapper.readerFor(ProjectRolePermission.class).readValue(dto.getAuditTrailEntryDto().getDetails());
								params.put("artifact", String.format("[%s] %s", permission.getArtifact().getId(), permission.getArtifact().getName()));
								params.put("user", String.format("[%s] %s", permission.getUser().getId(), permission.getUser().getName()));
								// A missing project becomes an empty string, so the PROJECT column
								// shows a blank cell for it.
								params.put("project", permission.getProject() != null ? permission.getProject().getName() : "");
							}
							if (artifactTypeId == 18) {
								UserRolePermission permission = jsonMapper.readerFor(UserRolePermission.class).readValue(dto.getAuditTrailEntryDto().getDetails());
								params.put("artifact", String.format("[%s] %s", permission.getArtifact().getId(), permission.getArtifact().getName()));
								params.put("user", String.format("[%s] %s", permission.getUser().getId(), permission.getUser().getName()));
								params.put("project", permission.getProject() != null ? permission.getProject().getName() : "");
							}
							// Both ids take the same path and parse the details as a
							// TrackerPermission; this and the two branches below are the only ones
							// that also fill "tracker".
							if (artifactTypeId == 16 || artifactTypeId == 36) {
								TrackerPermission permission = jsonMapper.readerFor(TrackerPermission.class).readValue(dto.getAuditTrailEntryDto().getDetails());
								params.put("artifact", String.format("[%s] %s", permission.getArtifact().getId(), permission.getArtifact().getName()));
								params.put("user", String.format("[%s] %s", permission.getUser().getId(), permission.getUser().getName()));
								params.put("project", permission.getProject() != null ? permission.getProject().getName() : "");
								params.put("tracker", permission.getTracker() != null ? permission.getTracker().getName() : "");
							}
							if (artifactTypeId == 25) {
								TrackerFieldPermission permission = jsonMapper.readerFor(TrackerFieldPermission.class).readValue(dto.getAuditTrailEntryDto().getDetails());
								params.put("artifact", String.format("[%s] %s", permission.getArtifact().getId(), permission.getArtifact().getName()));
								params.put("user", String.format("[%s] %s", permission.getUser().getId(), permission.getUser().getName()));
								params.put("project", permission.getProject() != null ? permission.getProject().getName() : "");
								params.put("tracker", permission.getTracker() != null ? permission.getTracker().getName() : "");
							}
							if (artifactTypeId == 23) {
								TransitionArtifact permission = jsonMapper.readerFor(TransitionArtifact.class).readValue(dto.getAuditTrailEntryDto().getDetails());
								// Here the id and name come straight from the parsed object, not
								// from a nested artifact as in the other branches.
								params.put("artifact", String.format("[%s] %s", permission.getId(), permission.getName()));
								params.put("user", String.format("[%s] %s", permission.getUser().getId(), permission.getUser().getName()));
								params.put("project", permission.getProject() != null ? permission.getProject().getName() : "");
								params.put("tracker", permission.getTracker() != null ? permission.getTracker().getName() : "");
							}
						}
					} catch (Exception ex) {
						// The row is still written after this warning, with whatever params were
						// set before the failure.
						log.warn(String.format("Error occurred when tried to parse details of audit entry, id: %s", dto.getAuditTrailEntryDto().getId()), ex);
					}

					// Cells are filled in the same enum order as the header, so each value lands
					// under its own title.
					for (Column column : Column.values()) {
						table.addCell(column.getValue(request, dto, params));
					}
				}
				// Adds the table once per batch; while it is incomplete, this writes the rows
				// added since the last add.
				document.add(table);
			}
			// Completing the table and adding it again writes the remaining rows and ends the
			// table.
			table.setComplete(true);
			document.add(table);
			document.close();
		} catch (DocumentException ex) {
			log.error("Error occurred when tried to create pdf file!", ex);
		} finally {
			// Closing in finally makes sure the document is closed even when writing failed
			// partway.
			if (document != null) {
				document.close();
			}
		}
	}

	@Override
	public boolean hasMore() {
		return false;
	}

	@Override
	public List<AuditTrailEntryDtoWrapper<ArtifactDto>> read() {
		return Collections.emptyList();
	}

	/**
	 * Each constant supplies its own cell text from the audit entry, the params map filled in
	 * export and the request; declaration order sets column order.
	 */
	private enum Column implements ColumnValue {
		USER(0, "user", "User") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				String result = "";
				UserDto user = dto.getAuditTrailEntryDto().getUser();
				if (user != null && StringUtils.isNotEmpty(user.getName())) {
					result = dto.getAuditTrailEntryDto().getUser().getName();
				} else {
					result = (String) params.get("user");
				}
				return result;
			}
		},
		ARTIFACT(1, "artifact", "Artifact") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				String result = "";
				ArtifactDto item = dto.getItem();
				if (item != null) {
					result = String.format("[%s] %s", dto.getItem().getId(), dto.getItem().getName());
				} else {
					result = (String) params.get("artifact");
				}
				return result;
			}
		},
		EVEN_TYPE(2, "eventType", "Event Type") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				SimpleMessageResolver message = ControllerUtils.getSpringBean(request, SimpleMessageResolver.class);
				return message.getMessage("sysadmin.audit.permissions." + dto.getAuditTrailEntryDto().getEventTypeName(), null, "N/A");
			}
		},
		PROJECT(3, "project", "Project") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				String result = "";
				ArtifactDto item = dto.getItem();
				if (item != null && item.getProject() != null && !StringUtils.isEmpty(item.getProject().getName())) {
					result = dto.getItem().getProject().getName();
				} else {
					result = (String) params.get("project");
				}
				return result;	}
		},
		TRACKER(4, "tracker", "Tracker") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				String result = "";
				if (params.containsKey("tracker")) {
					result = (String) params.get("tracker");
				}
				return result;
			}
		},
		CREATED_AT(5, "createdAt", "Created At") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				UserDto user = ControllerUtils.getCurrentUser(request);
				String pattern = user.getDateTimeFormatPattern();
				TimeZone timeZone = user.getTimeZone();
				Locale locale = request.getLocale();

				return FastDateFormat.getInstance(pattern, timeZone, locale).format(dto.getAuditTrailEntryDto().getCreatedAt());
			}
		};

		private String title;


		/**
		 * Only the title is kept; it becomes the header cell text.
		 */
		private Column(int index, String name, String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	private interface ColumnValue {

		public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params);
	}
}
