/*
 * Builds an .xlsx workbook listing users and writes it straight to the servlet response as a
 * download. exportUsers first calls createHeader, which writes three title rows, a blank spacer
 * row and a row of column labels, then adds one data row per user through addColumn. The
 * canViewCompany and isDetailed flags add or drop the same columns in createHeader and in the data
 * loop, so the two lists must change together or labels and values drift apart. Labels come from
 * userManager.getText and license names from a SimpleMessageResolver. Any failure is logged and
 * not rethrown.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserExcelExporter {

    public static final Logger logger = Logger.getLogger(UserExcelExporter.class);

    /**
     * Shared singleton; only its licensed-product count is read, to decide whether license cells
     * name the product.
     */
    private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();

    @Autowired
    private UserManager userManager;

    /**
     * Passed to setDataFormat as a built-in format index for the shared date cell style.
     */
    private static final short DATETIME_FORMAT = 22;

    /**
     * Pattern for the timestamp in the second header row ("Created by").
     */
    private static final String DATE_FORMAT = "MM/dd/yy hh:mm";

    /**
     * Six-digit date stamp placed in the download file name.
     */
    private static final String FILE_DATE_FORMAT = "yyMMdd";

    /**
     * userGroupNameList is keyed by user id; a user with no entry gets a null join result, which
     * addColumn leaves as a blank cell.
     */
    public void exportUsers(final List<UserDto> users, final Map<Integer,List<String>> userGroupNameList, final String filterLabel, final boolean isDetailed, final boolean canViewCompany, HttpServletResponse response, HttpServletRequest request) {
        Workbook workbook = null;
        try {
            // XSSF produces the .xlsx format that the file name promises.
            workbook = new XSSFWorkbook();

            Sheet sheet = workbook.createSheet();

            FormulaEvaluator formulaEval = workbook.getCreationHelper().createFormulaEvaluator();
            CellStyle dateCellStyle = workbook.createCellStyle();
            // One style object serves every date cell; styles belong to the workbook, so it is
            // created once here rather than per cell.
            dateCellStyle.setDataFormat(DATETIME_FORMAT);

            // Data rows start at the index createHeader returns, which is 5 (rows 0 to 4 are the
            // header block).
            int currentRow = createHeader(isDetailed , canViewCompany, filterLabel, sheet, request);

            SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
            for (UserDto user : users) {
                Row dataRow = sheet.createRow(currentRow++);

                int columnNumber=0;
                addColumn(user.getName(), columnNumber++, dataRow);
                String groupsString = StringUtils.join(userGroupNameList.get(user.getId()), ", ");
                addColumn(groupsString, columnNumber++, dataRow);
                String userLicense = userLicensesToString(user, messageResolver);
                addColumn(userLicense, columnNumber++, dataRow);
                addColumn(user.getFirstName(), columnNumber++, dataRow);
                addColumn(user.getLastName(), columnNumber++, dataRow);
                addColumn(user.getEmail(), columnNumber++, dataRow);
                if (canViewCompany) {
                    addColumn(user.getCompany(), columnNumber++, dataRow);
                }
                if (isDetailed) {
                    addColumn(user.getPhone(), columnNumber++, dataRow);
                }
                // A null cell type leaves the type unset, so addColumn stores the Date as a
                // Calendar and the date style controls how it shows.
                formulaEval.evaluateFormulaCellEnum(addColumn(user.getLastLogin(), null, columnNumber++, dataRow, dateCellStyle));
                if (isDetailed) {
                    addColumn(user.getRegistryDate(),null, columnNumber++, dataRow, dateCellStyle);
                    // Blank cell under the Account Expiry label keeps the later columns aligned
                    // with the header.
                    addColumn("", columnNumber++, dataRow);
                }
                // Status label key is "user." plus the status value, with "-" when no text is
                // found.
                addColumn(userManager.getText(request, "user." + user.getStatus(), "-"), columnNumber++, dataRow);
                if (isDetailed) {
                    addColumn(user.getDownloadLimit(), columnNumber++, dataRow);
                }
            }

            // With canViewCompany true the header has 9 columns (13 when detailed: plus Phone,
            // Registered, Account Expiry, Upload limit); this width drives both merging and
            // auto-sizing.
            int maxColNumber = isDetailed ? 13 : 9;
            // The three title rows are merged across the table width so their long text spans the
            // columns instead of widening column 0.
            POIExcelUtils.addMergedRegionUnsafe(sheet,new CellRangeAddress(0,0,0,maxColNumber-1));
            POIExcelUtils.addMergedRegionUnsafe(sheet,new CellRangeAddress(1,1,0,maxColNumber-1));
            POIExcelUtils.addMergedRegionUnsafe(sheet,new CellRangeAddress(2,2,0,maxColNumber-1));

            // Auto-sizing reads the cell contents, so it runs only after every row is written.
            for (int i=0; i<maxColNumber; i++) {
                sheet.autoSizeColumn(i);
            }

            // Download headers must be set before the first byte of the workbook reaches the
            // response stream.
            DownloadUtils.setDefaultHeaders(request, response, generateFileName(), false);

            workbook.write(response.getOutputStream());

        } catch (Exception e) {
            // The exception is only logged at warn level; the caller returns normally.
            logger.warn("User list excel export failed!", e);
        } finally {
            try {
                workbook.close();
            } catch (IOException ie) { }
        }
    }

    /**
     * Joins all of a user's licenses into one cell; the product name prefix is added only when
     * more than one product is licensed. Example: entries P1 to T1 and P2 to T2 give "P1 - T1', P2
     * - T2'", where T1' is the resolved message text. With a single product it gives "T1', T2'".
     */
    private String userLicensesToString(UserDto user, SimpleMessageResolver messageResolver) {
        Map<String, UserLicenseType> userLicenses = userManager.getUserLicenseTypes(user);
        boolean showProductName = licenseCode.getLicensedProducts().size() > 1;
        StringBuilder buf = new StringBuilder(40);
        Iterator<Map.Entry<String, UserLicenseType>> it = userLicenses.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, UserLicenseType> userLicense = it.next();
            if (showProductName) {
                buf.append(userLicense.getKey()).append(" - ");
            }
            // Message key uses the license type id, falling back to the enum name when no message
            // exists.
            buf.append(messageResolver.getMessage("user.licenseType." + userLicense.getValue().getId(), userLicense.getValue().name()));
            // A separator goes only between entries, so there is no trailing comma and an empty
            // map yields "".
            if (it.hasNext()) {
                buf.append(", ");
            }
        }
        return buf.toString();
    }

    protected String generateFileName() {
        SimpleDateFormat format = new SimpleDateFormat(FILE_DATE_FORMAT);
        StringBuffer buffer = new StringBuffer();
        buffer.append("cb-user-list-");
        buffer.append(format.format(new Date()));
        buffer.append(".xlsx");
        return buffer.toString();
    }

    /**
     * Shortcut for plain text cells: forces STRING type and applies no style.
     */
    protected void addColumn(Object value, int columnNumber, Row dataRow) {
        addColumn(value, CellType.STRING, columnNumber, dataRow, null);
    }

    /**
     * Creates the cell, applies type and style only when given, then stores the value by its
     * runtime type; a null value leaves the cell blank. It returns the cell so callers can work on
     * it further, as exportUsers does with the formula evaluator.
     */
    protected Cell addColumn(Object value, CellType cellType, int columnNumber, Row dataRow, CellStyle style) {
        Cell cell = dataRow.createCell(columnNumber);
        if (cellType != null) {
            cell.setCellType(cellType);
        }
        if (style != null) {
            cell.setCellStyle(style);
        }

        if (value != null) {
            if (value instanceof Boolean) {
                cell.setCellValue(BooleanUtils.toBoolean((Boolean)value));
            } else if (value instanceof Date) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date)value);
                cell.setCellValue(calendar);
            } else if (value instanceof Calendar) {
                cell.setCellValue((Calendar)value);
            } else if (value instanceof Integer) {
                // Integers are stored as doubles because numeric cells hold double values.
                cell.setCellValue(((Integer) value).doubleValue());
            } else if (value instanceof Double) {
                cell.setCellValue((Double)value);
            } else {
                cell.setCellValue(value.toString());
            }
        }
        return cell;
    }

    /**
     * Writes the fixed five-row header block and returns the next free row index, 5. The label
     * list built below must match, in order and in conditions, the columns written per user in
     * exportUsers.
     */
    protected int createHeader(final boolean isDetailed , final boolean canViewCompany, final String filterLabel, Sheet sheet, HttpServletRequest request) {

        Font boldFont = sheet.getWorkbook().createFont();
        boldFont.setBold(true);
        CellStyle headerCellStyle = sheet.getWorkbook().createCellStyle();
        headerCellStyle.setFont(boldFont);

        int headerRowNum = 0;

        Row headerRow = sheet.createRow(headerRowNum++);
        String titleText = userManager.getText(request, "sysadmin.user.list.label", "User list");
        addColumn(titleText, CellType.STRING, 0, headerRow, headerCellStyle);

        headerRow= sheet.createRow(headerRowNum++);
        StringBuffer buffer = new StringBuffer();
        // The request must carry a logged-in user; its real name goes into the "Created by" line.
        UserDto user = ControllerUtils.getCurrentUser(request);
        String createdByText = userManager.getText(request, "tracker.createdBy.label", "Created by");
        buffer.append(createdByText);
        buffer.append(": ");
        buffer.append(user.getRealName());
        buffer.append(", ");
        buffer.append(new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        addColumn(buffer.toString(), CellType.STRING, 0, headerRow, headerCellStyle);

        headerRow= sheet.createRow(headerRowNum++);
        String filterText = userManager.getText(request, "sysadmin.users.filter.options", "Filter options");
        buffer = new StringBuffer();
        buffer.append(filterText);
        buffer.append(": ");
        buffer.append(filterLabel);
        addColumn(buffer.toString(), CellType.STRING, 0, headerRow, headerCellStyle);

        // Row 3 is left empty as a spacer; the reassignment that follows makes row 4 the label
        // row.
        headerRow= sheet.createRow(headerRowNum++);

        headerRow= sheet.createRow(headerRowNum++);

        // Labels are collected in the same order and under the same flags as the data columns,
        // then written left to right from column 0.
        List<String> headerList = new ArrayList<>();

        headerList.add(userManager.getText(request, "user.account.label","Account"));
        headerList.add(userManager.getText(request, "user.groups.label","Groups"));
        headerList.add(userManager.getText(request, "user.licenseType.label","License Type"));
        headerList.add(userManager.getText(request, "user.firstName.label","First Name"));
        headerList.add(userManager.getText(request, "user.lastName.label","Last Name"));
        headerList.add(userManager.getText(request, "user.email.label","Email"));
        if (canViewCompany) {
            headerList.add(userManager.getText(request, "user.company.label","Company"));
        }
        if (isDetailed) {
            headerList.add(userManager.getText(request, "user.phone.label","Phone"));
        }
        headerList.add(userManager.getText(request, "user.lastLogin.label","Last Login"));
        if (isDetailed) {
            headerList.add(userManager.getText(request, "user.registryDate.label","Registered"));
            headerList.add(userManager.getText(request, "user.accountExpiry.label","Account Expiry"));
        }
        headerList.add(userManager.getText(request, "user.status.label","Status"));

        if (isDetailed) {
            headerList.add(userManager.getText(request, "user.downloadLimit.label", "Upload limit"));
        }

        int columns = 0;
        for (String headerString : headerList) {
            addColumn(headerString, CellType.STRING, columns++, headerRow, headerCellStyle);
        }
        // Returns 5, because five rows were created with post-increment.
        return headerRowNum;
    }
}
