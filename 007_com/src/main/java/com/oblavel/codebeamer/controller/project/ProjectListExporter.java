/*
 * Builds an XLSX spreadsheet of projects and writes it to a given stream. The constructor keeps
 * the project list and a message resolver bound to the request. export counts members for all
 * projects in one lookup and writes a bold header row of localized labels. It then adds one row
 * for each project that passes the open-and-recent filter, sizes the columns and writes the
 * workbook. createRow fills its cells left to right in the same order as the header codes, colors
 * the status cell from a static status-to-hex map, and gives negative budget and time differences
 * a red fill.
 */
package com.oblavel.codebeamer.controller.project;

import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class ProjectListExporter {

	private List<ProjectDto> projects;

	private SimpleMessageResolver resolver;

	/**
	 * Obtained once per exporter from the singleton; countMembers and getAdminUsers both query
	 * through it.
	 */
	private ProjectManager projectManager = ProjectManager.getInstance();

	/**
	 * Maps status names to hex fill colors; a status outside these three keys gives null from
	 * getStatusColor.
	 */
	private static Map<String, String> colors = new HashMap<String, String>() {{
		put("ok", "#00a85d");
		put("warning", "#ffab46");
		put("alert", "#b31317");
	}};

	/**
	 * Message codes for the header row, where position i becomes column i. createRow writes its 13
	 * cells in this same order, so adding or moving a code needs a matching change there.
	 */
	private static final String[] headers = new String[] {
			"project.name.label",
			"project.browser.project.status.label",
			"project.estimatedBudget.label",
			"project.spentBudget.label",
			"project.budgetDifference.label",
			"project.estimatedTime.label",
			"project.spentTime.label",
			"project.timeDifference.label",
			"project.closeDate.label",
			"project.category.label",
			"project.administrators.title",
			"project.members.title",
			"project.createdAt.label"
	};

	/**
	 * Largest number of days past a project's end date for which it is still exported.
	 */
	private static final long END_DATE_SPAN = 365;

	public ProjectListExporter(HttpServletRequest request, List<ProjectDto> projects) {
		this.projects = projects;
		resolver = SimpleMessageResolver.getInstance(request);
	}

	public void export(OutputStream out) throws IOException {
		Workbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		// Counted once for the whole list so that createRow can look up each project's member
		// count by id instead of querying once per row.
		Map<Integer, Integer> memberCounts = countMembers();

		createHeader(sheet);

		// Only open projects whose end date passed less than END_DATE_SPAN days ago are exported
		int rowCount = 0;
		for (int i = 0; i < projects.size(); i++) {
			ProjectDto project = projects.get(i);
			// dateDiff stays 0 when a project has no end date, so such open projects always pass
			// the filter.
			int dateDiff = 0;
			if (project.getEndDate() != null) {
				DateTime today = new DateTime();
				DateTime endDate = new DateTime(project.getEndDate());
				// Counts calendar days from end date to today, ignoring time of day: an end date
				// 400 days ago gives 400 and the project is skipped, while one 10 days ahead gives
				// -10 and it is kept.
				dateDiff = Days.daysBetween(endDate.toLocalDate(), today.toLocalDate()).getDays();
			}
			if (!project.isClosed() && dateDiff < END_DATE_SPAN) {
				// Incremented before use so data rows start at 1, under header row 0, and stay
				// contiguous when projects are skipped.
				rowCount++;
				createRow(sheet, project, memberCounts, rowCount);
			}
		}

		// Auto-sizing runs after all rows exist so the widths fit their content.
		for (int i = 0; i < headers.length; i++) {
			sheet.autoSizeColumn(i);
		}
		// Columns 8 (close date) and 12 (created at) are then fixed at 5120 units of 1/256
		// character, that is 20 characters, overriding the auto-size.
		sheet.setColumnWidth(8, 5120);
		sheet.setColumnWidth(12, 5120);
		workbook.write(out);
		workbook.close();
	}

	/**
	 * Writes row 0 in bold, resolving each header code through the request's message resolver. The
	 * style is set as the row style and also on each cell.
	 */
	private void createHeader(Sheet sheet) {
		Row header = sheet.createRow(0);
		Font font = sheet.getWorkbook().createFont();
		font.setBold(true);

		CellStyle style = sheet.getWorkbook().createCellStyle();
		style.setFont(font);
		header.setRowStyle(style);
		for (int i = 0; i < headers.length; i++) {
			String code = headers[i];
			createTextCell(header, resolver.getMessage(code), i).setCellStyle(style);
		}
	}

	private void createRow(Sheet sheet, ProjectDto project, Map<Integer, Integer> memberCounts, int rowNum) {
		Row row = sheet.createRow(rowNum);
		int index = 0;
		createTextCell(row, project.getName(), index++);

		// Status comes from the "projectStatus" attribute and falls back to "ok" when absent. Its
		// string form selects both the fill color and the label key project.status.<name>.label.
		Object status = project.getAttribute("projectStatus");
		String statusName = "ok";
		if (status != null) {
			statusName = status.toString();
		}
		CellStyle style = sheet.getWorkbook().createCellStyle();
		XSSFColor color = POIExcelUtils.createColor(ProjectListExporter.getStatusColor(statusName));
		((XSSFCellStyle)style).setFillForegroundColor(color);
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		Font font = sheet.getWorkbook().createFont();
		POIExcelUtils.setColor(font, "#FFFFFF");
		style.setFont(font);

		// positiveNumberStyle keeps default formatting; negativeNumberStyle gets a red fill and
		// the same white font as the status cell.
		CellStyle positiveNumberStyle = sheet.getWorkbook().createCellStyle();
		CellStyle negativeNumberStyle = sheet.getWorkbook().createCellStyle();
		((XSSFCellStyle)negativeNumberStyle).setFillForegroundColor(POIExcelUtils.createColor("#FF0000"));
		negativeNumberStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		negativeNumberStyle.setFont(font);

		createTextCell(row, resolver.getMessage("project.status." + statusName + ".label"), index++).setCellStyle(style);

		// A missing attribute becomes "", which computeDifference treats as absent or as zero.
		String estimatedBudget = project.getAttribute(ProjectController.CustomAttribute.ESTIMATED_BUDGET.getFieldName()) == null ? "" :
				project.getAttribute(ProjectController.CustomAttribute.ESTIMATED_BUDGET.getFieldName()).toString();
		createTextCell(row, estimatedBudget, index++);

		String spentBudget = project.getAttribute(ProjectController.CustomAttribute.SPENT_BUDGET.getFieldName()) == null ? "" :
				project.getAttribute(ProjectController.CustomAttribute.SPENT_BUDGET.getFieldName()).toString();
		createTextCell(row, spentBudget, index++);

		// For example, estimated "100" and spent "130" give -30 and the red style, while two empty
		// values give null and an empty, default-styled cell.
		Integer budgetDifference = computeDifference(estimatedBudget, spentBudget);
		CellStyle budgetDiffCellStyle = budgetDifference == null ? positiveNumberStyle : budgetDifference < 0 ? negativeNumberStyle : positiveNumberStyle;
		createTextCell(row, budgetDifference == null ? "" : budgetDifference.toString(), index++).setCellStyle(budgetDiffCellStyle);

		String estimatedTime = project.getAttribute(ProjectController.CustomAttribute.ESTIMATED_TIME.getFieldName()) == null ? "" :
				project.getAttribute(ProjectController.CustomAttribute.ESTIMATED_TIME.getFieldName()).toString();
		createTextCell(row, estimatedTime, index++);

		String spentTime = project.getAttribute(ProjectController.CustomAttribute.SPENT_TIME.getFieldName()) == null ? "" :
				project.getAttribute(ProjectController.CustomAttribute.SPENT_TIME.getFieldName()).toString();
		createTextCell(row, spentTime, index++);

		Integer timeDifference = computeDifference(estimatedTime, spentTime);
		CellStyle timeDiffCellStyle = timeDifference == null ? positiveNumberStyle : timeDifference < 0 ? negativeNumberStyle : positiveNumberStyle;
		createTextCell(row, timeDifference == null ? "" : timeDifference.toString(), index++).setCellStyle(timeDiffCellStyle);

		createDateCell(row, project.getEndDate(), index++);

		// A null category shows "--"; otherwise the label key project.category.<category>.label is
		// resolved, with the raw category passed as the third argument.
		String category = project.getCategory() == null ? "--" : resolver.getMessage("project.category." + project.getCategory() + ".label", new Object[] {}, project.getCategory());
		createTextCell(row, category, index++);
		// Runs a separate administrator lookup for each exported row.
		String admins = getAdminUsers(project);
		createTextCell(row, admins, index++);
		// The count comes from the map built by countMembers, keyed by project id.
		createTextCell(row, memberCounts.get(project.getId()).toString(), index++);
		createDateCell(row, project.getCreatedAt(), index++);
	}

	static String getStatusColor(String statusName) {
		return colors.get(statusName);
	}

	/**
	 * Returns value1 minus value2, or null when both values are null or empty, or when either
	 * fails StringUtils.isNumeric. In commons-lang an empty string counts as numeric, so a single
	 * empty side is read as 0: "50" and "" give 50, "" and "20" give -20. Signs and decimals such
	 * as "-5" or "2.5" fail the check and give null. A digit string too long for an int makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private Integer computeDifference(String value1, String value2) {
		if ((value1 == null || value1.equals("")) && (value2 == null || value2.equals(""))) {
			return null;
		}
		if (StringUtils.isNumeric(value1) && StringUtils.isNumeric(value2)) {
			Integer intValue1 = value1 == null || value1.equals("") ? 0 : Integer.valueOf(value1);
			Integer intValue2 = value2 == null || value2.equals("") ? 0 : Integer.valueOf(value2);
			return intValue1 - intValue2;
		}
		return null;
	}

	/**
	 * Always creates the cell. A null date leaves it blank and unstyled; otherwise the cell gets
	 * the date value and an "m/d/yy h:mm" number format, so the spreadsheet shows it as a date.
	 */
	private Cell createDateCell(Row row, Date date, int columnIndex) {
		Workbook workbook = row.getSheet().getWorkbook();

		CreationHelper createHelper = workbook.getCreationHelper();

		Cell cell = row.createCell(columnIndex);
		if (date != null) {
			CellStyle style = workbook.createCellStyle();
			style.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"));
			cell.setCellStyle(style);
			cell.setCellValue(date);
		}
		return cell;
	}

	/**
	 * Forces the string type, so budgets, differences and counts are stored as text rather than
	 * numbers.
	 */
	private Cell createTextCell(Row row, String value, int columnIndex) {
		Cell cell = row.createCell(columnIndex);
		cell.setCellType(CellType.STRING);
		cell.setCellValue(value);
		return cell;
	}

	/**
	 * Turns the member-set map from one findMemberUsers call over all projects into counts per
	 * project id. A null set counts as 0, and ids missing from the returned map get no entry.
	 */
	private Map<Integer, Integer> countMembers() {
		Map<Integer, Set<UserDto>> members = projectManager.findMemberUsers(projects, null);
		Map<Integer, Integer> result = new HashMap<>();
		for (Map.Entry<Integer, Set<UserDto>> entry : members.entrySet()) {
			result.put(entry.getKey(), entry.getValue() == null ? 0 : entry.getValue().size());
		}
		return result;
	}

	/**
	 * Looks up the administrators of this one project and joins their display names with ", ".
	 * Each name is the real name, else the login name, else "". Names pass through a HashSet, so
	 * duplicates collapse and the joined order is not fixed.
	 */
	private String getAdminUsers(ProjectDto project) {
		Map<Integer, Set<UserDto>> admins = projectManager.findAdministratorUsers(Collections.singletonList(project));
		Set<String> names = new HashSet<>();
		for (UserDto admin : admins.get(project.getId())) {
			names.add(admin.getRealName() == null ? admin.getName() == null ?  "" : admin.getName() : admin.getRealName());
		}

		return StringUtils.join(names, ", ");
	}
}
