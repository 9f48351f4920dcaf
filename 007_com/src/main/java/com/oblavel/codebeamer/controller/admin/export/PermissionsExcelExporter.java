/*
 * Builds an Excel report of permission audit-trail entries, streamed through an SXSSF workbook to
 * the caller's output stream. The export method creates the workbook and a sheet, writes three
 * header rows, then fills data rows from batches returned by read() for as long as hasMore()
 * reports more. For each entry, the JSON details are parsed into a type-specific permission object
 * chosen by the entry's artifact type id, which fills a fallback map. The Column enum then renders
 * one cell per column, preferring DTO fields and falling back to that map. The currentRow field is
 * shared by the header and entry writers, so the header must be written first.
 */
package com.oblavel.codebeamer.controller.admin.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.AbstractExcelExporter;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.audittrail.ProjectRolePermission;
import com.oblavel.codebeamer.controller.support.audittrail.TrackerFieldPermission;
import com.oblavel.codebeamer.controller.support.audittrail.TrackerPermission;
import com.oblavel.codebeamer.controller.support.audittrail.TransitionArtifact;
import com.oblavel.codebeamer.controller.support.audittrail.UserRolePermission;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailMetadataEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.utils.Common;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * One exporter instance carries row state in currentRow, so each export call should use a fresh
 * instance.
 */
public class PermissionsExcelExporter extends AbstractExcelExporter implements Exporter<AuditTrailEntryDtoWrapper<ArtifactDto>> {

	/**
	 * A single shared mapper is used only through readerFor(...), which builds a new reader for
	 * each parse.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Logs under the {@link ArtifactDaoImpl} category.
	 */
	private static final Logger log = Logger.getLogger(ArtifactDaoImpl.class);

	/**
	 * Keeps at most 500 rows in memory; older rows are flushed by SXSSF to temporary files.
	 */
	private static final int BUFFER_SIZE = 500;


	/**
	 * Each constant pairs a sheet position with a lookup key used by getInstance and a header
	 * title, and supplies its own cell text. The indexes 0 to 5 match declaration order, which the
	 * autosize loop in exportEntries relies on.
	 */
	private enum Column implements ColumnValue {
		USER(0, "user", "User") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				// Uses the DTO's user name when it is present and non-empty; otherwise it uses the
				// "user" entry parsed from the details, which may be absent.
				String result = "";
				UserDto user = dto.getAuditTrailEntryDto().getUser();
				if (user != null && StringUtils.isNotEmpty(user.getName())) {
					result =  dto.getAuditTrailEntryDto().getUser().getName();
				} else {
					result = (String)params.get("user");
				}
				return result;
			}
		},

		ARTIFACT(1, "artifact", "Artifact") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				// With an item of id 42 named "Foo" this yields "[42] Foo", the same shape the
				// details parser puts under "artifact".
				String result = "";
				ArtifactDto item = dto.getItem();
				if (item != null) {
					result = String.format("[%s] %s", dto.getItem().getId(), dto.getItem().getName());
				} else {
					result = (String)params.get("artifact");
				}
				return result;
			}
		},

		EVEN_TYPE(2, "eventType", "Event Type") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				// The resolver is fetched from the Spring context on every cell. The key is
				// "sysadmin.audit.permissions." followed by the event type name, and "N/A" is
				// returned when no message exists.
				SimpleMessageResolver message = ControllerUtils.getSpringBean(request, SimpleMessageResolver.class);
				return message.getMessage("sysadmin.audit.permissions." + dto.getAuditTrailEntryDto().getEventTypeName(), null, "N/A");
			}
		},

		PROJECT(3, "project", "Project") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				// Only a non-empty project name on the item wins; a null item, null project or
				// empty name falls back to the parsed "project" value.
				String result = "";
				ArtifactDto item = dto.getItem();
				if (item != null && item.getProject() != null && !StringUtils.isEmpty(item.getProject().getName())) {
					result = dto.getItem().getProject().getName();
				} else {
					result = (String)params.get("project");
				}
				return result;
			}
		},

		TRACKER(4, "tracker", "Tracker") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				// The tracker name comes only from the parsed details, filled for type ids 16, 36,
				// 25 and 23. Other entries get an empty string.
				String result = "";
				if (params.containsKey("tracker")) {
					result = (String)params.get("tracker");
				}
				return result;
			}
		},

		CREATED_AT(5, "createdAt", "Created At") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params) {
				// Formats with the current user's pattern and time zone plus the request locale,
				// so the request must have a logged-in user.
				UserDto user = ControllerUtils.getCurrentUser(request);
				String pattern = user.getDateTimeFormatPattern();
				TimeZone timeZone = user.getTimeZone();
				Locale locale = request.getLocale();
				return FastDateFormat.getInstance(pattern, timeZone, locale).format(dto.getAuditTrailEntryDto().getCreatedAt());
			}
		};


		/**
		 * Position in the row, the lookup key, and the header text.
		 */
		private int index;
		private String name;
		private String title;

		private Column(int index, String name, String title) {
			this.index = index;
			this.name = name;
			this.title = title;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * A linear scan over the constants by the name field, not the enum constant name. For
		 * example, "tracker" returns TRACKER with index 4. A null or empty name, or an unmatched
		 * one, throws IllegalArgumentException.
		 */
		public static Column getInstance(String name) {
			Column instance = null;
			if (StringUtils.isEmpty(name)) {
				throw new IllegalArgumentException("Column name can not be empty!");
			}
			for (Column column : Column.values()) {
				if (column.getName().equals(name)) {
					instance = column;
					break;
				}
			}
			if (instance == null) {
				throw new IllegalArgumentException("Unknown column name!");
			}
			return instance;
		}
	}

	/**
	 * The single method each Column constant overrides to turn one entry plus its parsed params
	 * into cell text.
	 */
	private interface ColumnValue {
		String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<ArtifactDto> dto, Map<String, Object> params);
	}


	/**
	 * The next free sheet row. The header occupies rows 0 to 2, so data starts at row 3.
	 */
	private int currentRow = 0;

	@Override
	public List<AuditTrailEntryDtoWrapper<ArtifactDto>> read() {
		return Collections.emptyList();
	}

	@Override
	public boolean hasMore() {
		return false;
	}

	/**
	 * The workbook is written and disposed in the finally block even if building the sheet throws,
	 * so a partial file still reaches the stream.
	 */
	@Override
	public void export(HttpServletRequest request, OutputStream out) {
		SXSSFWorkbook workbook = null;
		try {
			workbook = new SXSSFWorkbook(BUFFER_SIZE);
			initializeFontsAndStyles(workbook);

			String mainSheetTitle = "List of users";
			final SXSSFSheet mainSheet = workbook.createSheet(mainSheetTitle);
			// Keeps the same 500-row window as the workbook for this sheet.
			mainSheet.setRandomAccessWindowSize(BUFFER_SIZE);
			// Column tracking is required before autoSizeColumn on a streaming sheet, because
			// flushed rows can no longer be measured.
			mainSheet.trackAllColumnsForAutoSizing();
			createHeader(mainSheet);
			exportEntries(request, mainSheet);
		}
		finally {
			// Writing must happen before dispose, which removes the temporary files that hold the
			// flushed rows. Each step logs its own failure so that dispose still runs.
			if (workbook != null) {
				try {
					// Write workbook out...
					workbook.write(out);
				}
				catch (Exception ex) {
					log.error("Erroro occurred when tried to write data to excel file!", ex);
				}
				try {
					// dispose of temporary files backing this workbook on disk
					workbook.dispose();
				}
				catch (Exception ex) {
					log.error("Erroro occurred when tried to dispose temporary excel files!", ex);
				}
			}
		}
	}

	private void exportEntries(HttpServletRequest request, Sheet sheet) {
		// Each loop pulls one batch, writes a row per entry, and then asks again.
		while (hasMore()) {
			List<AuditTrailEntryDtoWrapper<ArtifactDto>> list = read();
			for (Iterator<AuditTrailEntryDtoWrapper<ArtifactDto>> iterator = list.iterator(); iterator.hasNext();) {
				AuditTrailEntryDtoWrapper<ArtifactDto> dto = iterator.next();
				Row row = sheet.createRow(currentRow++);
				// A fresh map per entry keeps values parsed for one entry from leaking into the
				// next row's fallbacks.
				Map<String, Object> params = new HashMap<>();

				Integer artifactTypeId = null;
				if (CollectionUtils.isNotEmpty(dto.getAuditTrailEntryDto().getMetadatas())) {
					for (AuditTrailMetadataEntryDto metadata : dto.getAuditTrailEntryDto().getMetadatas()) {
						// Only the first ARTIFACT_TYPE_ID metadata entry is used. If there is
						// none, artifactTypeId stays null and no details are parsed.
						if (AuditTrailMetadataEntryDto.AuditTrailMetadataKey.ARTIFACT_TYPE_ID.name().equals(metadata.getkeyName())) {
							artifactTypeId = Common.tryToCreateInteger(metadata.getKeyValue());
							break;
						}
					}
				}

				try {
					// The ids are tested with separate ifs, but they are distinct, so at most one
					// branch parses the details.
					if (artifactTypeId != null) {
						if (artifactTypeId.intValue() == 19) {
							ProjectRolePermission projectRolePermission = jsonMapper.readerFor(ProjectRolePermission.class).readValue(dto.getAuditTrailEntryDto().getDetails());
							params.put("artifact", String.format("[%s] %s", projectRolePermission.getArtifact().getId(), projectRolePermission.getArtifact().getName()));
							params.put("user", String.format("[%s] %s", projectRolePermission.getUser().getId(), projectRolePermission.getUser().getName()));
							params.put("project", projectRolePermission.getProject() != null ? projectRolePermission.getProject().getName() : "");
						}

						if (artifactTypeId.intValue() == 18) {
							UserRolePermission userRolePermission = jsonMapper.readerFor(UserRolePermission.class).readValue(dto.getAuditTrailEntryDto().getDetails());
							params.put("artifact", String.format("[%s] %s", userRolePermission.getArtifact().getId(), userRolePermission.getArtifact().getName()));
							params.put("user", String.format("[%s] %s", userRolePermission.getUser().getId(), userRolePermission.getUser().getName()));
							params.put("project", userRolePermission.getProject() != null ? userRolePermission.getProject().getName() : "");
						}

						// Ids 16 and 36 share the TrackerPermission shape and also fill "tracker".
						if (artifactTypeId.intValue() == 16
								|| artifactTypeId.intValue() == 36) {
							TrackerPermission trackerPermission = jsonMapper.readerFor(TrackerPermission.class).readValue(dto.getAuditTrailEntryDto().getDetails());
							params.put("artifact", String.format("[%s] %s", trackerPermission.getArtifact().getId(), trackerPermission.getArtifact().getName()));
							params.put("user", String.format("[%s] %s", trackerPermission.getUser().getId(), trackerPermission.getUser().getName()));
							params.put("project", trackerPermission.getProject() != null ? trackerPermission.getProject().getName() : "");
							params.put("tracker", trackerPermission.getTracker() != null ? trackerPermission.getTracker().getName() : "");
						}

						if (artifactTypeId.intValue() == 25) {
							TrackerFieldPermission trackerFieldPermission = jsonMapper.readerFor(TrackerFieldPermission.class).readValue(dto.getAuditTrailEntryDto().getDetails());
							params.put("artifact", String.format("[%s] %s", trackerFieldPermission.getArtifact().getId(), trackerFieldPermission.getArtifact().getName()));
							params.put("user", String.format("[%s] %s", trackerFieldPermission.getUser().getId(), trackerFieldPermission.getUser().getName()));
							params.put("project", trackerFieldPermission.getProject() != null ? trackerFieldPermission.getProject().getName() : "");
							params.put("tracker", trackerFieldPermission.getTracker() != null ? trackerFieldPermission.getTracker().getName() : "");
						}

						// A transition carries its own id and name rather than a nested artifact.
						if (artifactTypeId.intValue() == 23) {
							TransitionArtifact transition = jsonMapper.readerFor(TransitionArtifact.class).readValue(dto.getAuditTrailEntryDto().getDetails());
							params.put("artifact", String.format("[%s] %s", transition.getId(), transition.getName()));
							params.put("user", String.format("[%s] %s", transition.getUser().getId(), transition.getUser().getName()));
							params.put("project", transition.getProject() != null ? transition.getProject().getName() : "");
							params.put("tracker", transition.getTracker() != null ? transition.getTracker().getName() : "");
						}
					}
				} catch (Exception ex) {
					// On a parse failure the row is still written. Keys put before the failure
					// stay in params, and later ones are missing.
					log.warn(String.format("Error occurred when tried to parse details of audit entry, id: %s", dto.getAuditTrailEntryDto().getId()), ex);
				}

				// Every column gets a cell, so each data row is complete even when values come
				// back empty.
				for (Column column : Column.values()) {
					Cell cell = row.createCell(getColumnIndex(column.getName()));
					cell.setCellValue(column.getValue(request, dto, params));
				}
			}
		}

		// Runs once after all rows are written, sizing columns 0 to 5 from the tracked widths.
		for (int i = 0; i < Column.values().length; i++) {
			sheet.autoSizeColumn(i);
		}
	}

	/**
	 * The "Run by" header line is written only when this returns a non-null request.
	 */
	protected HttpServletRequest getRequest() {
		return null;
	}

	/**
	 * Header of main sheet.
	 */
	private void createHeader(Sheet sheet) {
		// One bold style is shared by all header cells.
		final CellStyle bold = getBoldCellStyle(sheet.getWorkbook());
		bold.setWrapText(true);
		// Merges row currentRow from column 0 to Column.values().length. With six columns that is
		// 0 to 6, before the row itself is created.
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, Column.values().length));
		Row heading = sheet.createRow(currentRow++);
		Cell userCell = heading.createCell(0);
		userCell.setCellStyle(bold);

		HttpServletRequest request = getRequest();
		if (request != null) {
			userCell.setCellValue("Run by: " + ControllerUtils.getCurrentUser(request));
		}

		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, Column.values().length));
		heading = sheet.createRow(currentRow++);
		Cell createdAtCell = heading.createCell(0);
		createdAtCell.setCellStyle(bold);
		// The timestamp uses Date.toString, not the user's date pattern used by the Created At
		// column.
		createdAtCell.setCellValue("Created at: " + new Date());

		// The third header row carries the column titles at the same indexes used by the data
		// cells.
		heading = sheet.createRow(currentRow++);
		for (Column column: Column.values()) {
			Cell cell = heading.createCell(getColumnIndex(column.getName()));
			cell.setCellStyle(bold);
			cell.setCellValue(column.getTitle());
		}
	}

	@Override
	protected int getColumnIndex(String attributeName) {
		return Column.getInstance(attributeName).getIndex();
	}

}
