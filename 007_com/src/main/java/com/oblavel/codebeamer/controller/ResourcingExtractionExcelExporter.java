/*
 * Builds an .xlsx resourcing report with Apache POI and writes it to a stream the caller supplies.
 * The data comes from the manager as maps of users, projects, releases, teams and tracker items. A
 * caller sets the labels, author text and timestamp through the setters, then calls
 * createWorkbook, which picks one of three layouts from the command: one sheet per user group, one
 * sheet per team plus an optional no-team sheet, or a single sheet. Each sheet is filled in a
 * fixed order: header, table, footer, then column sizing. The workbook, the sheet being filled,
 * the shared cell styles and the currentRow cursor are instance state that every builder method
 * reads and advances, so one instance builds one workbook at a time.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.wiki.plugins.resourcingextraction.ResourcingExtractionCommand;
import com.oblavel.codebeamer.wiki.plugins.resourcingextraction.ResourcingExtractionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.beanutils.BeanToPropertyValueTransformer;
import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ResourcingExtractionExcelExporter {
	/**
	 * Source of the result maps and their aggregates; the command supplies the project, release,
	 * team and group ids, the date range, the title and the display mode.
	 */
	private ResourcingExtractionManager manager;
	private ResourcingExtractionCommand command;

	/**
	 * Optional footer text; when null no author row is written.
	 */
	private String authorInfo;

	/**
	 * Column header texts for columns 4 to 7, plus placeholder texts; they are read while sheets
	 * are built, so they must be set before createWorkbook.
	 */
	private String storyPointsLabel;
	private String itemCountLabel;
	private String startDateLabel;
	private String endDateLabel;
	private String noItemsLabel;
	private String noTeamLabel;
	/**
	 * Optional footer timestamp, written with the date style; null skips that row.
	 */
	private Calendar dateTime;

	/**
	 * Replaced by createWorkbook on each call; currentSheet is the sheet that every row-writing
	 * method targets.
	 */
	private Workbook workbook;
	private Sheet currentSheet;
	/**
	 * Shared styles created once by setCellStyles and reused for every cell that needs them.
	 */
	private CellStyle boldStyle;
	private CellStyle italicStyle;
	private CellStyle dateCellStyle;
	/**
	 * Built-in POI data format index applied to every date cell through dateCellStyle.
	 */
	private static final short DATETIME_FORMAT = 22;

	/**
	 * Index of the next row to write on currentSheet; each writer increments it after creating a
	 * row, and createWorkbook resets it to 0 between sheets.
	 */
	private int currentRow = 0;
	/**
	 * Report width of columns 0 to 7, used for the title and footer merges and for column sizing.
	 */
	private int columnCount = 8;

	public ResourcingExtractionExcelExporter(ResourcingExtractionManager manager, ResourcingExtractionCommand command) {
		this.manager = manager;
		this.command = command;
	}

	/**
	 * Creates an empty file named cbxls…xlsx in the JVM's default temp directory; nothing here
	 * deletes it.
	 */
	public File createTempFile() throws IOException {
		return File.createTempFile("cbxls", ".xlsx");
	}

	/**
	 * Buffers writes to the file; the caller owns the returned stream and has to close it so
	 * buffered bytes reach the file.
	 */
	public OutputStream getOutputStream(File file) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	public void setAuthorInfo(String authorInfo) {
		this.authorInfo = authorInfo;
	}

	public void setDateTime(Calendar dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * Starts from a new XSSFWorkbook on each call, so the styles made by setCellStyles belong to
	 * this workbook and are shared by all its sheets.
	 */
	public void createWorkbook(UserDto user, OutputStream output) throws IOException {
		this.workbook = new XSSFWorkbook();
		setCellStyles();

		boolean isDisplayReleases = command.isDisplayReleases();

		// In release mode the dates are passed as null, so the user-keyed result is not limited by
		// dates. Both result shapes are always fetched, and the user and project totals are always
		// derived from the user-keyed one.
		Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> result = manager.getResult(user, command.getProjectIds(), isDisplayReleases ? null : command.getFromDate(), isDisplayReleases ? null : command.getToDate());
		Map<ProjectDto, Map<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>>> resultByRelease = manager.getResultByRelease(user, command.getProjectIds(), command.getReleaseIds());

		// Per-user-and-project totals first, then per-user totals summed from them; story points
		// and item counts are aggregated separately.
		Map<UserDto, Map<ProjectDto, Integer>> projectSPAggregationMap = manager.getProjectStoryPointAggregationMap(result);
		Map<UserDto, Integer> userSPAggregationMap = manager.getUserStoryPointAggregationMap(projectSPAggregationMap);
		Map<UserDto, Map<ProjectDto, Integer>> projectItemAggregationMap = manager.getProjectItemCountAggregationMap(result);
		Map<UserDto, Integer> userItemAggregationMap = manager.getUserItemCountAggregationMap(projectItemAggregationMap);

		// Group mode takes precedence when both groups and teams are requested.
		if (command.isDisplayGroups()) {
			Map<UserDto, List<UserGroup>> userGroupsByUser = manager.getUserGroupsByUser(result);
			List<UserGroup> allUserGroups = manager.getAllUserGroups(userGroupsByUser, command.getGroupIds());
			Map<UserDto, List<Integer>> userGroupIdsByUser = new HashMap<>();
			for(Entry<UserDto, List<UserGroup>> entry : userGroupsByUser.entrySet()) {
				userGroupIdsByUser.put(entry.getKey(), (List<Integer>) CollectionUtils.collect(entry.getValue(), new BeanToPropertyValueTransformer("id")));
			}

			// One sheet per group, named from the group name made sheet-safe; the cursor is reset
			// after each sheet so the next sheet writes from row 0.
			for(UserGroup userGroup : allUserGroups) {
				currentSheet = workbook.createSheet();
				workbook.setSheetName(workbook.getSheetIndex(currentSheet), WorkbookUtil.createSafeSheetName(userGroup.getName()));

				createHeader();

				if(isDisplayReleases) {
					createTableByReleases(resultByRelease, userGroup, projectSPAggregationMap, userSPAggregationMap, projectItemAggregationMap, userItemAggregationMap, userGroupsByUser);
				} else {
					createTable(result, userGroup, projectSPAggregationMap, userSPAggregationMap, projectItemAggregationMap, userItemAggregationMap, userGroupsByUser);
				}

				createFooter();
				alignColumnWidth();
				currentRow = 0;
			}
		} else if(command.isDisplayTeams()) {
			// Team mode builds its own lookups: team ids per user, team ids per item, the visible
			// teams, and whether any item has no team.
			Map<UserDto, List<Integer>> teamIdsByUser = manager.getTeamIdsByUser(user, result, command.getProjectIds(), command.getTeamIds());
			Map<TrackerItemDto, List<Integer>> teamIdsByTrackerItem = manager.getTeamIdsByTrackerItem(user, result, teamIdsByUser);
			List<TrackerItemDto> allTeams = manager.getAllVisibleTeams(user, result, teamIdsByTrackerItem, command.getProjectIds(), command.getTeamIds());
			boolean displayNoTeam = manager.hasItemWithNoTeam(user, result);

			// Sorts teams by the natural order of TrackerItemDto, so the sheets appear in that
			// order.
			Collections.sort(allTeams);

			for(TrackerItemDto team : allTeams) {
				currentSheet = workbook.createSheet();
				// Team names go through createUniqueSheetName, so two teams with the same name
				// still get distinct sheets.
				workbook.setSheetName(workbook.getSheetIndex(currentSheet), createUniqueSheetName(team.getName()));
				createHeader();
				createTable(result, team, teamIdsByUser, teamIdsByTrackerItem);
				createFooter();
				alignColumnWidth();
				currentRow = 0;
			}

			// The no-team sheet is added last, and only when some item has no team. It passes null
			// as the team, so createTable lists only the items marked as team-less.
			if(displayNoTeam) {
				currentSheet = workbook.createSheet();
				workbook.setSheetName(workbook.getSheetIndex(currentSheet), noTeamLabel);
				createHeader();
				createTable(result, null, teamIdsByUser, teamIdsByTrackerItem);
				createFooter();
				alignColumnWidth();
			}
		} else {
			// Without groups or teams, a single unnamed sheet holds every user, or every release,
			// with no group filter.
			currentSheet = workbook.createSheet();
			createHeader();

			if(isDisplayReleases) {
				createTableByReleases(resultByRelease, null, projectSPAggregationMap, userSPAggregationMap, projectItemAggregationMap, userItemAggregationMap, null);
			} else {
				createTable(result, null, projectSPAggregationMap, userSPAggregationMap, projectItemAggregationMap, userItemAggregationMap, null);
			}

			createFooter();
			alignColumnWidth();
		}

		// Writes the finished workbook; this method closes neither the stream nor the workbook.
		workbook.write(output);
	}

	/**
	 * Derives a sheet name not yet used in the workbook. Excel limits sheet names to 31
	 * characters, so the safe name is cut to leave room for a suffix such as " (2)" or " (3)".
	 * Example: a 31-character name that is already taken becomes its first 27 characters plus "
	 * (2)", 31 in all; if that is taken too, " (3)" is tried next.
	 */
	private String createUniqueSheetName(String name) {
		String safeName = WorkbookUtil.createSafeSheetName(name);
		String uniqueName = safeName;
		for (int i = 2; workbook.getSheet(uniqueName) != null; i++) {
			String suffix = " (" + i + ")";
			uniqueName = safeName.substring(0, Math.min(safeName.length(), 31 - suffix.length())) + suffix;
		}
		return uniqueName;
	}

	/**
	 * Auto-sizes columns 2 to 5 (key, summary, item count, story points), counting merged cells.
	 * The two date columns get a fixed width of 5000, in POI units of 1/256 of a character, so
	 * about 19 characters.
	 */
	private void alignColumnWidth() {
		for (int i = 2; i < columnCount - 2; i++) { //skip 0, 1; issue/story point, start/end date longer than others
			currentSheet.autoSizeColumn(i, true);
		}

		currentSheet.setColumnWidth(6, 5000);
		currentSheet.setColumnWidth(7, 5000);
	}

	/**
	 * Team-mode table. Totals are recomputed for this team, so counts cover only items assigned to
	 * it; a null team builds the no-team sheet. Rows follow the maps' iteration order: user, then
	 * project, then items.
	 */
	private void createTable(Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> result, TrackerItemDto team, Map<UserDto, List<Integer>> teamIdsByUser, Map<TrackerItemDto, List<Integer>> teamIdsByTrackerItem) {
		boolean oneProject = command.getProjectIds().size() == 1;

		Map<UserDto, Map<ProjectDto, Integer>> projectSPAggregationMap = manager.getProjectStoryPointAggregationMapByTeam(result, teamIdsByTrackerItem, team);
		Map<UserDto, Integer> userSPAggregationMap = manager.getUserStoryPointAggregationMap(projectSPAggregationMap);
		Map<UserDto, Map<ProjectDto, Integer>> projectItemAggregationMap = manager.getProjectItemCountAggregationMapByTeam(result, teamIdsByTrackerItem, team);
		Map<UserDto, Integer> userItemAggregationMap = manager.getUserItemCountAggregationMap(projectItemAggregationMap);

		for (Entry<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> entry : result.entrySet()) {
			UserDto user = entry.getKey();
			// Null when the user belongs to no team, which keeps the user off every named team
			// sheet. The filter below also needs a non-zero team item count, so the count map must
			// hold every user of result.
			List<Integer> teamIds = teamIdsByUser.get(user);

			//filter all users with item count 0 (with no items or with items without sp)
			//filter users which are not in the selected team
			if (!userItemAggregationMap.get(user).equals(0) && (team == null || teamIds != null && teamIds.contains(team.getId()))) {

				//user row
				Row userRow = currentSheet.createRow(currentRow);
				// User row: a bold "name (real name)" merged over columns 0 to 3, the item count
				// in column 4 and bold story points in column 5. Example: name "dev" with real
				// name "Dev One" gives "dev (Dev One)"; with no real name it gives just "dev".
				Cell userCell = userRow.createCell(0);
				String realName = user.getRealName();
				userCell.setCellStyle(boldStyle);
				userCell.setCellValue(user.getName() + (realName != null ? " (" + realName + ')' : ""));
				POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 0, 3));

				Cell userItemCountCell = userRow.createCell(4);
				Integer userItemCountAggregation = userItemAggregationMap.get(user);
				userItemCountCell.setCellValue(userItemCountAggregation);
				Cell userStoryPointCell = userRow.createCell(5);
				userStoryPointCell.setCellStyle(boldStyle);
				Integer userSPAggregation = userSPAggregationMap.get(user);
				// A zero story point total leaves column 5 blank instead of showing 0.
				if (!userSPAggregation.equals(0)) {
					userStoryPointCell.setCellValue(userSPAggregation);
				}

				currentRow++;

				for (Entry<ProjectDto, Set<TrackerItemDto>> project : entry.getValue().entrySet()) {
					// With several projects and a non-zero team count, a project row is written.
					// Otherwise an empty item set still gets a row holding only noItemsLabel. With
					// several projects, items present but a zero count, no project row appears,
					// and the items below are still checked one by one.
					Set<TrackerItemDto> trackerItems = project.getValue();

					//filter all projects with item count 0 (with no items or with items without sp)
					if(!oneProject && !projectItemAggregationMap.get(user).get(project.getKey()).equals(0)) {
						//project row
						Row projectRow = currentSheet.createRow(currentRow);
						Cell projectCell = projectRow.createCell(1);
						String projectRowLabel = project.getKey().getName();

						if(trackerItems.isEmpty()) {
							// Appends the label with no space: project "Alpha" and label "none"
							// give "Alpha(none)".
							projectRowLabel += "(" + noItemsLabel + ')';
						}

						projectCell.setCellStyle(italicStyle);
						projectCell.setCellValue(projectRowLabel);
						Cell projectItemCountCell = projectRow.createCell(4);
						Integer projectItemAggregation = projectItemAggregationMap.get(user).get(project.getKey());
						projectItemCountCell.setCellValue(projectItemAggregation);
						Cell projectStoryPointCell = projectRow.createCell(5);
						Integer projectSPAggregation = projectSPAggregationMap.get(user).get(project.getKey());
						// The project's story points are written only when the user's overall
						// total is non-zero.
						if (!userSPAggregation.equals(0)) {
							projectStoryPointCell.setCellValue(projectSPAggregation);
						}
						// Merges columns 1 to 3 so the project name spans the key and summary
						// columns.
						POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 1, 3));
						currentRow++;
					} else if(trackerItems.isEmpty()) {
						//project row(no items for selected team)
						Row projectRow = currentSheet.createRow(currentRow);
						Cell projectCell = projectRow.createCell(1);
						projectCell.setCellStyle(italicStyle);
						projectCell.setCellValue(noItemsLabel);
						POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 1, 3));
						currentRow++;
					}

					for (TrackerItemDto trackerItem : trackerItems) {
						// Each item is matched against the team again, since the user-keyed result
						// holds items of every team. An item with no team list is never shown; on
						// the no-team sheet only items whose list contains -1 are shown.
						List<Integer> currentTeamIds = teamIdsByTrackerItem.get(trackerItem);

						//item row (filter items in other teams)
						if(currentTeamIds != null && currentTeamIds.contains(team == null ? Integer.valueOf(-1) : team.getId())) {
							// Item row: key in column 2, summary in 3, story points in 5, start
							// and end dates in 6 and 7. Column 4 stays empty because counts appear
							// only on user and project rows, and missing values are shown as "--".
							Row trackerItemRow = currentSheet.createRow(currentRow);
							Cell keyCell = trackerItemRow.createCell(2);

							keyCell.setCellValue(trackerItem.getKeyAndId());
							Cell summaryCell = trackerItemRow.createCell(3);
							summaryCell.setCellValue(trackerItem.getReqIfSummary());
							Cell storyPointCell = trackerItemRow.createCell(5);
							Integer storyPoints = trackerItem.getStoryPoints();
							if (storyPoints != null) {
								storyPointCell.setCellValue(storyPoints);
							} else  {
								storyPointCell.setCellValue("--");
							}

							Date startDate = trackerItem.getStartDate();
							Date endDate = trackerItem.getEndDate();

							Cell startDateCell = trackerItemRow.createCell(6);
							if(startDate != null) {
								// Date cells get the shared date style; without it Excel shows the
								// raw serial number instead of a date.
								startDateCell.setCellStyle(dateCellStyle);
								startDateCell.setCellValue(startDate);
							} else {
								startDateCell.setCellValue("--");
							}

							Cell endDateCell = trackerItemRow.createCell(7);
							if(endDate != null) {
								endDateCell.setCellStyle(dateCellStyle);
								endDateCell.setCellValue(endDate);
							} else {
								endDateCell.setCellValue("--");
							}

							currentRow++;
						}
					}
				}
			}
		}
	}

	/**
	 * Release-mode table: per project an optional italic project row, per release a bold release
	 * row, then per user a user row followed by all of that user's items in the release. No count
	 * filtering happens here. Only the group filter applies when currentUserGroup is non-null, and
	 * then userGroupsByUser must hold every listed user.
	 */
	private void createTableByReleases(Map<ProjectDto, Map<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>>> result, UserGroup currentUserGroup, Map<UserDto, Map<ProjectDto, Integer>> projectSPAggregationMap, Map<UserDto, Integer> userSPAggregationMap,
			Map<UserDto, Map<ProjectDto, Integer>> projectItemAggregationMap, Map<UserDto, Integer> userItemAggregationMap, Map<UserDto, List<UserGroup>> userGroupsByUser) {

		boolean oneProject = command.getProjectIds().size() == 1;

		for(Entry<ProjectDto, Map<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>>> entry : result.entrySet()) {

			ProjectDto project = entry.getKey();

			//project row
			if(!oneProject) {
				// Project row at column 0 with empty cells in 4 and 5, written only when several
				// projects were selected.
				Row projectRow = currentSheet.createRow(currentRow);
				Cell projectCell = projectRow.createCell(0);
				String projectRowLabel = project.getName();
				projectCell.setCellStyle(italicStyle);
				projectCell.setCellValue(projectRowLabel);
				projectRow.createCell(4);
				projectRow.createCell(5);
				POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 0, 3));
				currentRow++;
			}

			for(Entry<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>> releaseEntry : entry.getValue().entrySet()) {
				//release row
				TrackerItemDto release = releaseEntry.getKey();
				// Every release gets a row, even if the group filter then skips all of its users.
				Row releaseRow = currentSheet.createRow(currentRow);
				Cell releaseCell = releaseRow.createCell(0);
				String releaseCellLabel = release.getName();
				releaseCell.setCellStyle(boldStyle);
				releaseCell.setCellValue(releaseCellLabel);
				releaseRow.createCell(4);
				releaseRow.createCell(5);
				POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 0, 3));
				currentRow++;

				for(Entry<UserDto, Set<TrackerItemDto>> userEntry : releaseEntry.getValue().entrySet()) {

					UserDto user = userEntry.getKey();
					Set<TrackerItemDto> trackerItems = userEntry.getValue();

					if(currentUserGroup != null && !userGroupsByUser.get(user).contains(currentUserGroup)) {
						continue;
					}

					//user row
					Row userRow = currentSheet.createRow(currentRow);
					// User totals come from the maps built in createWorkbook from the user-keyed
					// result, so they are not per release: the same totals repeat under each
					// release where the user appears.
					Cell userCell = userRow.createCell(1);
					String realName = user.getRealName();
					userCell.setCellStyle(boldStyle);
					userCell.setCellValue(user.getName() + (realName != null ? " (" + realName + ')' : ""));
					POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 1, 3));

					Cell userItemCountCell = userRow.createCell(4);
					Integer userItemCountAggregation = userItemAggregationMap.get(user);
					userItemCountCell.setCellValue(userItemCountAggregation);
					Cell userStoryPointCell = userRow.createCell(5);
					userStoryPointCell.setCellStyle(boldStyle);
					Integer userSPAggregation = userSPAggregationMap.get(user);
					if (!userSPAggregation.equals(0)) {
						userStoryPointCell.setCellValue(userSPAggregation);
					}

					currentRow++;

					// Items are written unfiltered, one row each, with the same column layout and
					// "--" placeholders as the other tables.
					for (TrackerItemDto trackerItem : trackerItems) {
						Row trackerItemRow = currentSheet.createRow(currentRow);
						Cell keyCell = trackerItemRow.createCell(2);

						keyCell.setCellValue(trackerItem.getKeyAndId());
						Cell summaryCell = trackerItemRow.createCell(3);
						summaryCell.setCellValue(trackerItem.getReqIfSummary());
						Cell storyPointCell = trackerItemRow.createCell(5);
						Integer storyPoints = trackerItem.getStoryPoints();
						if (storyPoints != null) {
							storyPointCell.setCellValue(storyPoints);
						} else  {
							storyPointCell.setCellValue("--");
						}

						Date startDate = trackerItem.getStartDate();
						Date endDate = trackerItem.getEndDate();

						Cell startDateCell = trackerItemRow.createCell(6);
						if(startDate != null) {
							startDateCell.setCellStyle(dateCellStyle);
							startDateCell.setCellValue(startDate);
						} else {
							startDateCell.setCellValue("--");
						}

						Cell endDateCell = trackerItemRow.createCell(7);
						if(endDate != null) {
							endDateCell.setCellStyle(dateCellStyle);
							endDateCell.setCellValue(endDate);
						} else {
							endDateCell.setCellValue("--");
						}

						currentRow++;
					}
				}
			}
		}
	}

	/**
	 * Group-mode and single-sheet table. For each user passing the optional group filter it writes
	 * a user row, then per project a project row when several projects were selected, then every
	 * item. Unlike the team table, users and projects with zero counts are still listed.
	 */
	private void createTable(Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> result, UserGroup currentUserGroup, Map<UserDto, Map<ProjectDto, Integer>> projectSPAggregationMap, Map<UserDto, Integer> userSPAggregationMap,
		Map<UserDto, Map<ProjectDto, Integer>> projectItemAggregationMap, Map<UserDto, Integer> userItemAggregationMap, Map<UserDto, List<UserGroup>> userGroupsByUser) {

		boolean oneProject = command.getProjectIds().size() == 1;

		for (Entry<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> entry : result.entrySet()) {
			UserDto user = entry.getKey();

			// Skips users outside the current group; a null group means the single-sheet layout,
			// with no filter.
			if(currentUserGroup != null && !userGroupsByUser.get(user).contains(currentUserGroup)) {
				continue;
			}

			//user row
			Row userRow = currentSheet.createRow(currentRow);
			Cell userCell = userRow.createCell(0);
			String realName = user.getRealName();
			userCell.setCellStyle(boldStyle);
			userCell.setCellValue(user.getName() + (realName != null ? " (" + realName + ')' : ""));
			POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 0, 3));

			Cell userItemCountCell = userRow.createCell(4);
			Integer userItemCountAggregation = userItemAggregationMap.get(user);
			userItemCountCell.setCellValue(userItemCountAggregation);
			Cell userStoryPointCell = userRow.createCell(5);
			userStoryPointCell.setCellStyle(boldStyle);
			Integer userSPAggregation = userSPAggregationMap.get(user);
			if (!userSPAggregation.equals(0)) {
				userStoryPointCell.setCellValue(userSPAggregation);
			}

			currentRow++;

			for (Entry<ProjectDto, Set<TrackerItemDto>> project : entry.getValue().entrySet()) {
				Set<TrackerItemDto> trackerItems = project.getValue();

				// With several projects the project row is always written, with "(label)" appended
				// when its item set is empty. With one project, only an empty set produces a row,
				// and it holds just noItemsLabel.
				if(!oneProject) {
					//project row
					Row projectRow = currentSheet.createRow(currentRow);
					Cell projectCell = projectRow.createCell(1);
					String projectRowLabel = project.getKey().getName();

					if(trackerItems.isEmpty()) {
						projectRowLabel += "(" + noItemsLabel + ')';
					}

					projectCell.setCellStyle(italicStyle);
					projectCell.setCellValue(projectRowLabel);
					Cell projectItemCountCell = projectRow.createCell(4);
					Integer projectItemAggregation = projectItemAggregationMap.get(user).get(project.getKey());
					projectItemCountCell.setCellValue(projectItemAggregation);
					Cell projectStoryPointCell = projectRow.createCell(5);
					Integer projectSPAggregation = projectSPAggregationMap.get(user).get(project.getKey());
					if (!userSPAggregation.equals(0)) {
						projectStoryPointCell.setCellValue(projectSPAggregation);
					}
					POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 1, 3));
					currentRow++;
				}  else if(trackerItems.isEmpty()) {
					//project row (no items)
					Row projectRow = currentSheet.createRow(currentRow);
					Cell projectCell = projectRow.createCell(1);
					projectCell.setCellStyle(italicStyle);
					projectCell.setCellValue(noItemsLabel);
					POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 1, 3));
					currentRow++;
				}

				// Every item of the project is listed; nothing here filters by team or date.
				for (TrackerItemDto trackerItem : trackerItems) {
					//item row
					Row trackerItemRow = currentSheet.createRow(currentRow);
					Cell keyCell = trackerItemRow.createCell(2);

					keyCell.setCellValue(trackerItem.getKeyAndId());
					Cell summaryCell = trackerItemRow.createCell(3);
					summaryCell.setCellValue(trackerItem.getReqIfSummary());
					Cell storyPointCell = trackerItemRow.createCell(5);
					Integer storyPoints = trackerItem.getStoryPoints();
					if (storyPoints != null) {
						storyPointCell.setCellValue(storyPoints);
					} else  {
						storyPointCell.setCellValue("--");
					}

					Date startDate = trackerItem.getStartDate();
					Date endDate = trackerItem.getEndDate();

					Cell startDateCell = trackerItemRow.createCell(6);
					if(startDate != null) {
						startDateCell.setCellStyle(dateCellStyle);
						startDateCell.setCellValue(startDate);
					} else {
						startDateCell.setCellValue("--");
					}

					Cell endDateCell = trackerItemRow.createCell(7);
					if(endDate != null) {
						endDateCell.setCellStyle(dateCellStyle);
						endDateCell.setCellValue(endDate);
					} else {
						endDateCell.setCellValue("--");
					}

					currentRow++;
				}
			}
		}

	}

	/**
	 * Writes the bold title merged over all eight columns, leaves one blank row, then puts the
	 * column labels in columns 4 to 7. Starting from row 0, the title is row 0, row 1 is blank,
	 * the labels are row 2 and the table starts at row 3.
	 */
	private void createHeader() {
		Row labelRow = currentSheet.createRow(currentRow);
		Cell labelCell = labelRow.createCell(0);
		labelCell.setCellValue(command.getTitle());
		labelCell.setCellStyle(boldStyle);
		POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 0, columnCount - 1));
		currentRow++;
		currentRow++;

		Row headerRow = currentSheet.createRow(currentRow);

		Cell itemCountCell = headerRow.createCell(4);
		itemCountCell.setCellValue(itemCountLabel);
		Cell storyPointCell = headerRow.createCell(5);
		storyPointCell.setCellValue(storyPointsLabel);

		Cell startDateCell = headerRow.createCell(6);
		startDateCell.setCellValue(startDateLabel);
		Cell endDateCell = headerRow.createCell(7);
		endDateCell.setCellValue(endDateLabel);

		currentRow++;
	}

	/**
	 * Leaves one blank row after the table, then adds the optional author row and timestamp row,
	 * each merged across all columns.
	 */
	private void createFooter() {
		currentRow++;
		if (authorInfo != null) {
			Row authorRow = currentSheet.createRow(currentRow);
			Cell authorCell = authorRow.createCell(0);
			// Marks the cell as a string cell before the text is written.
			authorCell.setCellType(CellType.STRING);
			authorCell.setCellValue(authorInfo);
			POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 0, columnCount - 1));
			currentRow++;
		}

		if (dateTime != null) {
			Row dateRow = currentSheet.createRow(currentRow);
			Cell dateCell = dateRow.createCell(0);
			dateCell.setCellStyle(dateCellStyle);
			dateCell.setCellValue(dateTime);
			POIExcelUtils.addMergedRegionUnsafe(currentSheet, new CellRangeAddress(currentRow, currentRow, 0, columnCount - 1));
			currentRow++;
		}
	}

	/**
	 * Creates the bold, italic and date styles once per workbook so row writers reuse them instead
	 * of creating a style per cell. Must run after workbook is assigned and before any sheet is
	 * filled.
	 */
	private void setCellStyles() {
		Font boldFont = workbook.createFont();
		boldFont.setBold(true);
		boldStyle = workbook.createCellStyle();
		boldStyle.setFont(boldFont);

		Font italicFont = workbook.createFont();
		italicFont.setItalic(true);
		italicStyle = workbook.createCellStyle();
		italicStyle.setFont(italicFont);

		CellStyle dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(DATETIME_FORMAT);

		dateCellStyle = dateStyle;
	}

	/**
	 * Label setters; the values are read only while sheets are built, so they must be set before
	 * createWorkbook.
	 */
	public void setStoryPointsLabel(String storyPointsLabel) {
		this.storyPointsLabel = storyPointsLabel;
	}

	public void setItemCountLabel(String itemCountLabel) {
		this.itemCountLabel = itemCountLabel;
	}

	public void setStartDateLabel(String startDateLabel) {
		this.startDateLabel = startDateLabel;
	}

	public void setEndDateLabel(String endDateLabel) {
		this.endDateLabel = endDateLabel;
	}

	public void setNoItemsLabel(String noItemsLabel) {
		this.noItemsLabel = noItemsLabel;
	}

	/**
	 * Used as the name of the no-team sheet; it goes to setSheetName without the safe-name and
	 * uniqueness step applied to team names.
	 */
	public void setNoTeamLabel(String noTeamLabel) {
		this.noTeamLabel = noTeamLabel;
	}
}
