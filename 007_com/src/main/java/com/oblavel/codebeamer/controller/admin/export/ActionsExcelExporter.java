/*
 * Builds a streamed Excel workbook of audit trail entries and writes it to the given output
 * stream. export creates the workbook and one sheet, has createHeader write two merged title rows
 * and a row of column titles, then has exportEntries pull batches through hasMore and read. Each
 * entry becomes one row whose cells come from the Column enum. The currentRow field is shared by
 * both steps, so the header must be written first for data rows to continue below it. Each column
 * takes its value from the entry's own data when present and otherwise from the JSON details
 * parsed for that entry.
 */
package com.oblavel.codebeamer.controller.admin.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.AbstractExcelExporter;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.ui.view.table.renderer.CommonDtoFieldRenderers;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;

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

/**
 *
 * Excel exporter implementation.
 *
 */
public class ActionsExcelExporter extends AbstractExcelExporter implements Exporter<AuditTrailEntryDtoWrapper<TrackerItemDto>> {

    /**
     * Parses each entry's details text into a map in exportEntries.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    private static final Logger log = Logger.getLogger(ArtifactDaoImpl.class);

    /**
     * Rows held in memory by the streaming workbook and sheet; beyond 500, older rows are flushed
     * to temporary files and can no longer be reached through the sheet.
     */
    private static final int BUFFER_SIZE = 500;

    /**
     * One constant per output column: index is the zero-based cell position, name is the key
     * getColumnIndex looks up, and title is the header text. Each index equals the constant's
     * position in the declaration, so iterating values() fills cells 0 to 5 in order.
     */
    private static enum Column implements ColumnValue {
        USER(0, "user", "User") {
            @Override
            public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> dto, Map<String, Object> params) {
                // The audit user's name wins. Otherwise the details key "user" is read either as a
                // plain string or as an object whose "name" entry is used, e.g.
                // {"user":{"name":"x"}} gives x. Anything else leaves the cell empty.
                String result = "";
                UserDto user = dto.getAuditTrailEntryDto().getUser();
                if (user != null && StringUtils.isNotEmpty(user.getName())) {
                    result = dto.getAuditTrailEntryDto().getUser().getName();
                } else if (params.containsKey("user")) {
                    Object userName = params.get("user");
                    if (userName != null) {
                        if (userName instanceof String) {
                            result = (String) params.get("user");
                        } else if(userName instanceof Map) {
                            result = (String) ((Map<?, ?>) params.get("user")).get("name");
                        }
                    }
                }
                return result;
            }   
        },
        WORK_ITEM(1, "workItem", "Artifact") {
            @Override
            public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> dto, Map<String, Object> params) {
                String result = "";
                // A linked item is rendered as its key-and-id text followed by its name as the
                // current user may see it; without an item, only a string "name" from details is
                // used.
                TrackerItemDto item = dto.getItem();
                if (item != null) {
                    DtoFieldRenderers commonDtoFieldRenderers = ControllerUtils.getSpringBean(request, CommonDtoFieldRenderers.class);
                    result = String.format("%s %s", commonDtoFieldRenderers.renderKeyAndId(dto.getItem()),
                            commonDtoFieldRenderers.renderNameWithPermissionChecking(
                                    ControllerUtils.getCurrentUser(request),
                                    request.getLocale(),
                                    dto.getItem()));
                } else if (params.containsKey("name")) {
                    Object name = params.get("name");
                    if (name != null && name instanceof String) {
                        result =  (String) params.get("name");
                    }
                }
                return result;
            }
        },
        EVEN_TYPE(2, "eventType", "Event Type") {
            @Override
            public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> dto, Map<String, Object> params) {
                // The event type name becomes the suffix of a message key, e.g. type X looks up
                // sysadmin.audit.actions.X, with "N/A" passed as the fallback text.
                SimpleMessageResolver message = ControllerUtils.getSpringBean(request, SimpleMessageResolver.class);
                return message.getMessage("sysadmin.audit.actions." + dto.getAuditTrailEntryDto().getEventTypeName(), null, "N/A");
            }
        },
        PROJECT(3, "project", "Project") {
            @Override
            public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> dto, Map<String, Object> params) {
                String result = "";
                // Uses the item's project name when it is non-empty, else the details "project" as
                // a string or as an object's "name".
                TrackerItemDto item = dto.getItem();
                if (item != null && item.getProject() != null && !StringUtils.isEmpty(item.getProject().getName())) {
                    result = dto.getItem().getProject().getName();
                } else if (params.containsKey("project")) {
                    Object project = params.get("project");
                    if (project != null) {
                        if (project instanceof String) {
                            result = (String) params.get("project");
                        } else if (project instanceof Map) {
                            result = (String) ((Map<?, ?>) params.get("project")).get("name");
                        }
                    }
                }
                return result;
            }
        },
        TRACKER(4, "tracker", "Tracker") {
            @Override
            public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> dto, Map<String, Object> params) {
                String result = "";
                TrackerItemDto item = dto.getItem();
                if (item != null && item.getTracker() != null && !StringUtils.isEmpty(item.getTracker().getName())) {
                    result = dto.getItem().getTracker().getName();
                } else {
                    // No containsKey check is needed here: a missing key yields null and leaves
                    // the result empty, the same as in the other columns.
                    Object tracker = params.get("tracker");
                    if(tracker != null) {
                        if (tracker instanceof String) {
                            result = (String) params.get("tracker");
                        } else if (tracker instanceof Map) {
                            result = (String) ((Map<?, ?>) params.get("tracker")).get("name");
                        }
                    }
                }
                return result;
            }
            
        },
        CREATED_AT(5, "createdAt", "Created At") {
            @Override
            public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> dto, Map<String, Object> params) {
                // Formats the entry time in the exporting user's own pattern and time zone with
                // the request locale, so one entry can read differently for different users;
                // FastDateFormat.getInstance caches formatters by these three values.
                UserDto user = ControllerUtils.getCurrentUser(request);
                String pattern = user.getDateTimeFormatPattern();
                TimeZone timeZone = user.getTimeZone();
                Locale locale = request.getLocale();
                return FastDateFormat.getInstance(pattern, timeZone, locale).format(dto.getAuditTrailEntryDto().getCreatedAt());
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
         * Linear search over the six constants by name; an empty or unmatched name throws
         * IllegalArgumentException instead of returning null, so callers never receive a null
         * column.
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
     * Lets each Column constant supply its own cell text from the request, the wrapped entry and
     * the parsed details.
     */
    private interface ColumnValue {
        String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> wrapper, Map<String, Object> params);
    }

    /**
     * Next row to create; createHeader advances it to 3 after its three rows, and exportEntries
     * increments it once per entry.
     */
    private int currentRow = 0;
    
    @Override
    public void export(HttpServletRequest request, OutputStream out) {
        SXSSFWorkbook workbook = null;
        
        try {
            // Streaming workbook keeping at most BUFFER_SIZE rows in memory; fonts and styles are
            // set up on it before any cell is styled.
            workbook = new SXSSFWorkbook(BUFFER_SIZE);
            initializeFontsAndStyles(workbook);
            
            String mainSheetTitle = "List of users";
            
            SXSSFSheet mainSheet = workbook.createSheet(mainSheetTitle);
            mainSheet.setRandomAccessWindowSize(BUFFER_SIZE);
            // Widths are tracked from the start because an SXSSF sheet can auto-size only tracked
            // columns, and rows already flushed to disk would otherwise not count toward the
            // width.
            mainSheet.trackAllColumnsForAutoSizing();
            createHeader(mainSheet);

            exportEntries(request, mainSheet);
            
        } finally {
            if (workbook != null) {
                try {
                    workbook.write(out);
                } catch (Exception ex) {
                    log.error("Erroro occurred when tried to write data to excel file!", ex);
                }
                try {
                    workbook.dispose();
                } catch (Exception ex) {
                    log.error("Erroro occurred when tried to dispose temporary excel files!", ex);
                }
            }
        }
    }
    
    /**
     * Each batch from read becomes consecutive rows. hasMore is checked before every read, so an
     * exporter whose hasMore is false from the start writes no data rows.
     */
    private void exportEntries(HttpServletRequest request, Sheet sheet) {
        while (hasMore()) {
            List<AuditTrailEntryDtoWrapper<TrackerItemDto>> list = read();
            for (AuditTrailEntryDtoWrapper<TrackerItemDto> dto : list) {
                Row row = sheet.createRow(currentRow++);

                // Starts empty so that after a failed parse the columns that read details find no
                // keys and fall back to entry data or an empty string.
                Map<String, Object> params = new HashMap<String, Object>();
                try {
                    params = jsonMapper.readerFor(Map.class).readValue(dto.getAuditTrailEntryDto().getDetails());
                } catch (Exception ex) {
                    log.warn(String.format("Error occurred when tried to parse details of audit entry, id: %s", dto.getAuditTrailEntryDto().getId()), ex);
                }
                
                // Cell positions come from each column's name via getColumnIndex, so every row has
                // six cells in the header's order.
                for (Column column : Column.values()) {
                    Cell cell = row.createCell(getColumnIndex(column.getName()));
                    cell.setCellValue(column.getValue(request, dto, params));
                }
            }
        }
        
        // Sized once after all rows, for columns 0 to 5, using the widths tracked while the rows
        // were streamed.
        for (int i = 0; i < Column.values().length; i++) {
            sheet.autoSizeColumn(i);
        }
    }
    
    // No request is available here; the header's "Run by" cell stays empty unless overridden.
    protected HttpServletRequest getRequest() {
        return null;
    }
    
    /**
     * Writes rows 0 and 1 as bold, wrapped title lines and row 2 as the column titles. The
     * created-at line uses Date.toString and so shows the server's default time zone, unlike the
     * per-user format of the Created At column.
     */
    private void createHeader(Sheet sheet) {
        CellStyle bold = getBoldCellStyle(sheet.getWorkbook());
        bold.setWrapText(true);
        
        // The merged region starts at the current row before that row is created, so it covers the
        // row made on the next line.
        POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, Column.values().length));
        Row heading = sheet.createRow(currentRow++);
        Cell userCell = heading.createCell(0);
        userCell.setCellStyle(bold);
        HttpServletRequest request = getRequest();
        if (request != null) {
            // The user object is joined by string concatenation, so its toString form appears
            // after "Run by: ".
            userCell.setCellValue("Run by: " + ControllerUtils.getCurrentUser(request));
        }
        
        POIExcelUtils.addMergedRegionUnsafe(sheet, new CellRangeAddress(currentRow, currentRow, 0, Column.values().length));
        heading = sheet.createRow(currentRow++);
        Cell createdAtCell = heading.createCell(0);
        createdAtCell.setCellStyle(bold);
        createdAtCell.setCellValue("Created at: " + new Date());
        
        heading = sheet.createRow(currentRow++);
        for (Column column : Column.values()) {
            Cell cell = heading.createCell(getColumnIndex(column.getName()));
            cell.setCellStyle(bold);
            cell.setCellValue(column.getTitle());
        }
    }
    
    @Override
    protected int getColumnIndex(String attributeName) {
        return Column.getInstance(attributeName).getIndex();
    }

    @Override
    public List<AuditTrailEntryDtoWrapper<TrackerItemDto>> read() {
        return Collections.emptyList();
    }

    @Override
    public boolean hasMore() {
        return false;
    }
}
