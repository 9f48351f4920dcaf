/*
 * Builds a streaming Excel workbook that lists login audit entries. The export method creates one
 * sheet, calls createHeader for two merged info rows and a title row, then calls exportEntries,
 * which pulls batches through hasMore and read and writes one row per entry. The currentRow field
 * carries the next free row index from the header into the body, so createHeader has to run before
 * exportEntries. Each cell value comes from a Column constant, and its position comes from
 * getColumnIndex, which looks the column up by name. The finally block writes the workbook to the
 * output stream and disposes its temporary files even when building failed.
 */
package com.oblavel.codebeamer.controller.admin.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.AbstractExcelExporter;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;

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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class LoginListExcelExporter extends AbstractExcelExporter implements Exporter<AuditTrailEntryDto> {

	/**
	 * One mapper shared by all entries; it parses each entry's JSON details into a map.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	
	private static final Logger log = Logger.getLogger(ArtifactDaoImpl.class);

	/**
	 * SXSSF keeps this many rows in memory and flushes older rows to temporary files.
	 */
	private static final int BUFFER_SIZE = 500;

	/**
	 * Each constant gives its zero-based sheet index, a lookup name, a header title and the code
	 * that renders one entry's value.
	 */
	private enum Column implements ColumnValue {

		USER(0, "user", "User") {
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
		EVEN_TYPE(1, "eventType", "Event Type") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDto dto, Map<String, Object> params) {
				// The label key is "sysadmin.audit.logins." plus the event type name, and "N/A" is
				// returned when no message matches.
				SimpleMessageResolver message = ControllerUtils.getSpringBean(request, SimpleMessageResolver.class);
				return message.getMessage("sysadmin.audit.logins." + dto.getEventTypeName(), null, "N/A");
			}
		},
		CREATED_AT(2, "createdAt", "Created at") {
			@Override
			public String getValue(HttpServletRequest request, AuditTrailEntryDto dto, Map<String, Object> params) {
				// Formats the entry time in the current user's date-time pattern and time zone,
				// using the request locale.
				UserDto user = ControllerUtils.getCurrentUser(request);
				String pattern = user.getDateTimeFormatPattern();
				TimeZone timeZone = user.getTimeZone();
				Locale locale = request.getLocale();
				return FastDateFormat.getInstance(pattern, timeZone, locale).format(dto.getCreatedAt());
			}
		};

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
		 * Searches the constants linearly by name and throws for an empty or unknown name, so
		 * getColumnIndex never falls back to a default.
		 */
		public static Column getInstance(String name) {
			Column result = null;

			if (StringUtils.isEmpty(name)) {
				throw new IllegalArgumentException("Column name can not be empty!");
			}

			for (Column column : values()) {
				if (column.getName().equals(name)) {
					result = column;
					break;
				}
			}

			if (result == null) {
				throw new IllegalArgumentException("Unknown column name!");
			}

			return result;
		}

	}
	
	private interface ColumnValue {
		String getValue(HttpServletRequest request, AuditTrailEntryDto entry, Map<String, Object> params);
	}
	
	/**
	 * Index of the next row to create, shared by createHeader and exportEntries; it is never
	 * reset.
	 */
	private int currentRow = 0;
	
	@Override
	public void export(HttpServletRequest request, OutputStream out) {
		SXSSFWorkbook workbook = null;
		
		try {
			workbook = new SXSSFWorkbook(BUFFER_SIZE);

			initializeFontsAndStyles(workbook);
			
			String mainSheetTitle = "List of users";
			SXSSFSheet mainSheet = workbook.createSheet(mainSheetTitle);
			// Rows beyond the window can no longer be reached once they have been flushed.
			mainSheet.setRandomAccessWindowSize(BUFFER_SIZE);
			// SXSSF can auto-size only tracked columns, so the autoSizeColumn calls in
			// exportEntries depend on this line.
			mainSheet.trackAllColumnsForAutoSizing();

			createHeader(mainSheet);
			exportEntries(request, mainSheet);
			
		} finally {
			// The workbook is written even if the header or the entries threw, so partial content
			// reaches the stream while the exception still propagates.
			if (workbook != null) {
				// write content of the work book to the given output stream
				try {
					workbook.write(out);
				} catch (Exception ex) {
					log.error("Erroro occurred when tried to write data to excel file!", ex);
				}

				// delete temporary excel files from the file system
				try {
					workbook.dispose();
				} catch (Exception ex) {
					log.error("Erroro occurred when tried to dispose temporary excel files!", ex);
				}
			}
		}
		
	}
	
	private void exportEntries(HttpServletRequest request, Sheet sheet) {
		while(hasMore()) {
			List<AuditTrailEntryDto> list = read();
			
			for (AuditTrailEntryDto dto : list) {
				Row row = sheet.createRow(currentRow++);

				// Starting from an empty map means a parse failure leaves the columns without
				// details instead of with a null map.
				Map<String, Object> params = new HashMap<String, Object>();
				try {
					params = (Map<String, Object>) jsonMapper.readerFor(Map.class).readValue(dto.getDetails());
				} catch (Exception ex) {
					log.warn(String.format("Error occurred when tried to parse details of audit entry, id: %s", dto.getId()), ex);
				}

				for (Column column : Column.values()) {
					// The cell position is resolved by name through getColumnIndex and
					// Column.getIndex: "createdAt" gives column 2.
					Cell cell = row.createCell(getColumnIndex(column.getName()));
					cell.setCellValue(column.getValue(request, dto, params));
				}
			}
		}
		
		// Sizes columns 0 to 2 once every row has been written.
		for(int i = 0; i < Column.values().length; i++){
			sheet.autoSizeColumn(i);
		}
	}
	
	/**
	 * Returns null here, so createHeader leaves the Run by cell empty unless a subclass overrides
	 * this method.
	 */
	protected HttpServletRequest getRequest() {
        return null;
    }
	
	private void createHeader(Sheet sheet) {
		CellStyle bold = getBoldCellStyle(sheet.getWorkbook());
		bold.setWrapText(true);
		
		// The merged region is registered on the row index before that row is created.
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, Column.values().length));
		Row heading = sheet.createRow(currentRow++);
		Cell userCell = heading.createCell(0);
		userCell.setCellStyle(bold);
		
		HttpServletRequest request = getRequest();
		if(request != null) {
			userCell.setCellValue("Run by: " + ControllerUtils.getCurrentUser(request));
		}
		
		POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, Column.values().length));
		heading = sheet.createRow(currentRow++);
		Cell createdAtCell = heading.createCell(0);
		createdAtCell.setCellStyle(bold);
		createdAtCell.setCellValue("Created at: " + new Date());
		
		// The third header row holds the column titles.
		heading = sheet.createRow(currentRow++);
		
		for (Column column : Column.values()) {
			Cell cell = heading.createCell(getColumnIndex(column.getName()));
			cell.setCellStyle(bold);
			cell.setCellValue(column.getTitle());
		}
	}

	/*
	 * Callback for Exporter
	 */
	
	@Override
	protected int getColumnIndex(String attributeName) {
		return Column.getInstance(attributeName).getIndex();
	}

	@Override
	public List<AuditTrailEntryDto> read() {
		// Returns no entries, and hasMore is false, so in this class exportEntries writes no data
		// rows.
		return Collections.emptyList();
	}

	@Override
	public boolean hasMore() {
		return false;
	}

}
