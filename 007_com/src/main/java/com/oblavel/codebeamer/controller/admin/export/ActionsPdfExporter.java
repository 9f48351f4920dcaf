/*
 * Renders audit trail entries as a landscape A4 PDF written to the given output stream. export
 * writes run-by and created-at paragraphs, then builds one table whose first row holds the column
 * titles and whose following cells come from the Column enum, one row per entry. Entries are
 * pulled in batches through hasMore and read. The table is marked incomplete and added after each
 * batch so finished rows reach the document early, and a final add marks it complete. Each column
 * prefers the entry's own data and falls back to the JSON details parsed for that entry.
 */
package com.oblavel.codebeamer.controller.admin.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.table.renderer.CommonDtoFieldRenderers;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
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

public class ActionsPdfExporter implements Exporter<AuditTrailEntryDtoWrapper<TrackerItemDto>>  {

    /**
     * Parses each entry's details text into a map before the entry's cells are built.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    private static final Logger log = Logger.getLogger(ActionsPdfExporter.class);
    
    /**
     * Same six columns and value rules as the Excel export. Here only the title is kept, because
     * cells go into the table in declaration order.
     */
    private static enum Column implements ColumnValue {
        USER(0, "user", "User") {
            @Override
            public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> dto, Map<String, Object> params) {
                // Uses the audit user's name first, else the details "user" as a string or as an
                // object's "name", else an empty cell.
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
                // With a linked item, the cell is its key-and-id text plus its name as the current
                // user may see it; otherwise only a string "name" from details is used.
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
                // Looks up the message under sysadmin.audit.actions plus the event type name,
                // passing "N/A" as the fallback text.
                SimpleMessageResolver message = ControllerUtils.getSpringBean(request, SimpleMessageResolver.class);
                return message.getMessage("sysadmin.audit.actions." + dto.getAuditTrailEntryDto().getEventTypeName(), null, "N/A");
            }
        },
        PROJECT(3, "project", "Project") {
            @Override
            public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> dto, Map<String, Object> params) {
                String result = "";
                // Uses the item's project name when it is present and non-empty, else the details
                // "project" as a string or as an object's "name".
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
                    // A missing "tracker" key gives null here, which leaves the cell empty just as
                    // a containsKey check would.
                    Object tracker = params.get("tracker");
                    if(tracker != null) {
                        if (tracker instanceof String) {
                            result = (String) params.get("tracker");
                        } else if (tracker instanceof Map) {
                            result = (String) ((Map<?,?>) params.get("tracker")).get("name");
                        }
                    }
                }
                return result;
            }
            
        },
        CREATED_AT(5, "createdAt", "Created At") {
            @Override
            public String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> dto, Map<String, Object> params) {
                // Uses the exporting user's date-time pattern and time zone with the request
                // locale, so the same entry prints differently for each user.
                UserDto user = ControllerUtils.getCurrentUser(request);
                String pattern = user.getDateTimeFormatPattern();
                TimeZone timeZone = user.getTimeZone();
                Locale locale = request.getLocale();
                return FastDateFormat.getInstance(pattern, timeZone, locale).format(dto.getAuditTrailEntryDto().getCreatedAt());
            }
        };
        
        private String title;

        private Column(int index, String name, String title) {
            this.title = title;
        }
        
        public String getTitle() {
            return title;
        }
    }
    
    /**
     * Lets each Column constant compute its own cell text from the request, the entry and the
     * parsed details.
     */
    private interface ColumnValue {
        String getValue(HttpServletRequest request, AuditTrailEntryDtoWrapper<TrackerItemDto> wrapper, Map<String, Object> params);
    }

    @Override
    public void export(HttpServletRequest request, OutputStream out) {
        Document document = null;
        
        try {
            // Rotated A4 gives a landscape page for the six-column table; the writer is attached
            // before open so that content goes to out.
            document = new Document(PageSize.A4.rotate());
            PdfWriter.getInstance(document, out);            
            document.open();
            
            // Concatenation prints the user's toString form; the date uses Date.toString in the
            // server's default time zone.
            document.add(new Paragraph("Run by: " + ControllerUtils.getCurrentUser(request)));
            document.add(new Paragraph("Created at: " + new Date()));
            document.add(new Paragraph("\n"));
            
            // Cells fill the table left to right, six per row, so each group of six addCell calls
            // forms one row: first the six titles, then six values per entry.
            PdfPTable table = new PdfPTable(Column.values().length);
            // The first row is repeated as a header on every page the table spans.
            table.setHeaderRows(1);
            table.setSplitRows(false); //not allows to divide table rows.
            // An incomplete table lets each document.add in the loop render the rows finished so
            // far and release them, instead of holding every entry until the end.
            table.setComplete(false);
            for (Column column : Column.values()) {
                table.addCell(column.getTitle());
            }
            
            while (hasMore()) {
                List<AuditTrailEntryDtoWrapper<TrackerItemDto>> dtos = read();
                for (AuditTrailEntryDtoWrapper<TrackerItemDto> dto : dtos) {
                    // Starts empty so that a parse failure is only logged and the details-based
                    // fallbacks find no keys.
                    Map<String, Object> params = new HashMap<String, Object>();
                    try {
                        params = jsonMapper.readerFor(Map.class).readValue(dto.getAuditTrailEntryDto().getDetails());
                    } catch (Exception ex) {
                        log.warn(String.format("Error occurred when tried to parse details of audit entry, id: %s", dto.getAuditTrailEntryDto().getId()), ex);
                    }
                    for (Column column : Column.values()) {
                        table.addCell(column.getValue(request, dto, params));
                    }
                }
                // Adds this batch's rows to the document; when hasMore is false from the start,
                // the loop never runs.
                document.add(table);
            }
            // The final add with the table marked complete renders any rows not yet written.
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

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public List<AuditTrailEntryDtoWrapper<TrackerItemDto>> read() {
        return Collections.emptyList();
    }
}
