/*
 * Reads Bugzilla data through the importer's SQL session, with every statement id first passed
 * through the importer's query id provider. Most lookups filter by the project's name, and each
 * returns the session's rows unchanged. findAllBugsData alone builds objects: it turns each bug
 * row into a TrackerItemDto and resolves its choice fields and users through lookup maps the
 * importer holds. Those maps must already be filled, and keyed by lowercase text, before
 * findAllBugsData runs.
 */
package com.oblavel.codebeamer.importer.bugzilla.dao;

import com.oblavel.codebeamer.importer.bugzilla.Importer;
import com.oblavel.codebeamer.importer.bugzilla.Utils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BugzillaDaoImpl implements BugzillaDao {

	protected static final Logger logger = Logger.getLogger(BugzillaDaoImpl.class);

	/**
	 * Shared instance; stays null until getInstance first runs.
	 */
	private static BugzillaDaoImpl instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BugzillaDao getInstance() {
		if (instance == null) {
			instance = new BugzillaDaoImpl();
		}

		return instance;
	}

	@Override
	public List findAllUsers(Importer importer) throws SQLException {
		// Passes the literal "disabled" as the statement parameter, unlike the other queries,
		// which take a project name or null.
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllUsers"), "disabled");
	}

	@Override
	public List findAllProjects(Importer importer) throws SQLException {
		// The mapped statement receives null as its parameter.
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllProjects"), null);
	}

	@Override
	public List findAllCategories(Importer importer, ProjectDto project) throws SQLException {
		// Like the lookups below, this filters by the project's name, not its id, and returns the
		// session's rows untyped.
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllCategories"), project.getName());
	}

	@Override
	public List findAllOpSys(Importer importer, ProjectDto project) throws SQLException {
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllOpSys"), project.getName());
	}

	@Override
	public List findAllPlatforms(Importer importer, ProjectDto project) throws SQLException {
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllPlatforms"), project.getName());
	}

	@Override
	public List findAllResolutions(Importer importer, ProjectDto project) throws SQLException {
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllResolutions"), project.getName());
	}

	@Override
	public List findAllSeverities(Importer importer, ProjectDto project) throws SQLException {
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllSeverities"), project.getName());
	}

	@Override
	public List findAllStatuses(Importer importer, ProjectDto project) throws SQLException {
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllStatuses"), project.getName());
	}

	@Override
	public List findAllMilestones(Importer importer, ProjectDto project) throws SQLException {
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllMilestones"), project.getName());
	}

	@Override
	public List findAllVersions(Importer importer, ProjectDto project) throws SQLException {
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllVersions"), project.getName());
	}

	@Override
	public List findAllKeywords(Importer importer, ProjectDto project) throws SQLException {
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllKeywords"), project.getName());
	}

	/**
	 * Runs the bug query for the tracker's project and builds one new TrackerItemDto per row, in
	 * row order, each tied to bugTracker. An unmatched choice or user value logs a warning and
	 * leaves that field unset, so the row still yields an item. No rows gives an empty list.
	 */
	@Override
	public List findAllBugsData(Importer importer, TrackerDto bugTracker) throws SQLException {
		List result = importer.getSqlSession().selectList(
			importer.getQueryIdProvider().getTranslatedQueryId("findAllBugsData"),
			bugTracker.getProject().getName()
		);

		List<TrackerItemDto> trackerItems = new ArrayList<TrackerItemDto>();

		for (Iterator it = result.iterator(); it.hasNext();) {
			final Map crtRow = (Map) it.next();

			final TrackerItemDto item = new TrackerItemDto();
			// The item is added before its fields are filled, so every row produces an item even
			// if its later lookups fail.
			trackerItems.add(item);

			item.setName((String) crtRow.get("summary"));
			item.setTracker(bugTracker);

			// Priorities of the form "P<digit>" map to the digit, "standard" maps to 3
			String priorityString = (String) crtRow.get("priority");
			// Example: "P2" has length 2 and starts with P, so substring(1) gives "2" and priority
			// 2. "STANDARD" matches ignoring case and gives 3. Any other text leaves the priority
			// unset.
			if (priorityString.length() == 2 && priorityString.startsWith("P")) {
				item.setPriority(new Integer(priorityString.substring(1)));
			} else if (priorityString.equalsIgnoreCase("standard")) {
				item.setPriority(new Integer(3));
			} else {
				logger.warn("Unrecognized priority value: " + priorityString);
			}

			String severityString = (String) crtRow.get("severity");
			if (severityString != null) {
				// The value is trimmed and lowercased before lookup, so " Major " and "major"
				// reach the same key. The severities map must therefore use lowercase keys.
				severityString = severityString.trim().toLowerCase();
				// A fresh list is built for each row, so no two items share a choice list.
				List severitiesList = new ArrayList();
				TrackerChoiceOptionDto severityChoiceOption = (TrackerChoiceOptionDto) importer.getSeveritiesMap().get(severityString);
				if (severityChoiceOption == null) {
					logger.warn("Cannot find severity choice option for value: " + severityString);
				} else {
					severitiesList.add(severityChoiceOption);

					item.setSeverities(severitiesList);
				}
			}

			String statusString = (String) crtRow.get("status");
			if (statusString != null) {
				statusString = statusString.trim().toLowerCase();
				// Status is set as a single option, while the other choice fields are set as
				// one-element lists.
				TrackerChoiceOptionDto statusChoiceOption = (TrackerChoiceOptionDto) importer.getStatusesMap().get(statusString);
				if (statusChoiceOption == null) {
					logger.warn("Cannot find status choice option for value: " + statusString);
				} else {
					item.setStatus(statusChoiceOption);
				}
			}

			String opsysString = (String) crtRow.get("opsys");
			if (opsysString != null) {
				opsysString = opsysString.trim().toLowerCase();
				List opsysList = new ArrayList();
				TrackerChoiceOptionDto opsysChoiceOption = (TrackerChoiceOptionDto) importer.getOpsysMap().get(opsysString);
				if (opsysChoiceOption == null) {
					logger.warn("Cannot find opsys choice option for value: " + opsysString);
				} else {
					opsysList.add(opsysChoiceOption);

					item.setOses(opsysList);
				}
			}

			String platformString = (String) crtRow.get("platform");
			if (platformString != null) {
				platformString = platformString.trim().toLowerCase();
				List platformList = new ArrayList();
				TrackerChoiceOptionDto platformChoiceOption = (TrackerChoiceOptionDto) importer.getPlatformsMap().get(platformString);
				if (platformChoiceOption == null) {
					logger.warn("Cannot find platform choice option for value: " + platformString);
				} else {
					platformList.add(platformChoiceOption);

					item.setPlatforms(platformList);
				}
			}

			String categoryString = (String) crtRow.get("category");
			if (categoryString != null) {
				categoryString = categoryString.trim().toLowerCase();
				List categoryList = new ArrayList();
				TrackerChoiceOptionDto categoryChoiceOption = (TrackerChoiceOptionDto) importer.getCategoriesMap().get(categoryString);
				if (categoryChoiceOption == null) {
					logger.warn("Cannot find category choice option for value: " + categoryString);
				} else {
					categoryList.add(categoryChoiceOption);

					item.setCategories(categoryList);
				}
			}

			String resolutionString = (String) crtRow.get("resolution");
			// Values that Utils.isFieldValueEmpty reports as empty are skipped without a warning.
			// Severity, status and the similar fields above log a warning instead.
			if (resolutionString != null && !Utils.isFieldValueEmpty(resolutionString)) {
				resolutionString = resolutionString.trim().toLowerCase();
				List resolutionList = new ArrayList();
				TrackerChoiceOptionDto resolutionChoiceOption = (TrackerChoiceOptionDto) importer.getResolutionsMap().get(resolutionString);
				if (resolutionChoiceOption == null) {
					logger.warn("Cannot find resolution choice option for value: " + resolutionString);
				} else {
					resolutionList.add(resolutionChoiceOption);

					// The resolution option is stored through setResolutions, so any category
					// set just above is kept.
					item.setResolutions(resolutionList);
				}
			}

			String versionString = (String) crtRow.get("version");
			if (versionString != null) {
				versionString = versionString.trim().toLowerCase();
				List versionsList = new ArrayList();
				TrackerChoiceOptionDto versionChoiceOption = (TrackerChoiceOptionDto) importer.getVersionsMap().get(versionString);
				if (versionChoiceOption == null) {
					logger.warn("Cannot find version choice option for value: " + versionString);
				} else {
					versionsList.add(versionChoiceOption);

					item.setVersions(versionsList);
				}
			}

			String assignedToString = (String) crtRow.get("assigned_to");
			if (assignedToString != null) {
				// User names are lowercased but not trimmed before lookup, unlike the choice
				// fields above.
				UserDto assignedToUser = (UserDto) importer.getUsersMap().get(assignedToString.toLowerCase());
				if (assignedToUser != null) {
					List usersList = new ArrayList();
					usersList.add(assignedToUser);

					item.setAssignedTo(usersList);
				} else {
					logger.warn("Could not find assigned_to user: " + assignedToString);
				}
			}

			String reporterString = (String) crtRow.get("reported_by");
			if (reporterString != null) {
				UserDto reporterUser = (UserDto) importer.getUsersMap().get(reporterString.toLowerCase());
				if (reporterUser != null) {
					item.setSubmitter(reporterUser);
				} else {
					logger.warn("Could not find reporter user: " + reporterString);
				}
			}

			// The column must come back as an Integer, or the cast fails.
			Integer bugzillaId = (Integer) crtRow.get("bugzilla_id");
			if (bugzillaId != null) {
				// The id is stored as text in custom field slot 0.
				item.setCustomField(0, bugzillaId.toString());
			}

			// A null date skips the setter and leaves the item's default value.
			Date submittedAtDate = (Date) crtRow.get("submitted_at");
			if (submittedAtDate != null) {
				item.setSubmittedAt(submittedAtDate);
			}

			Date modifiedAtDate = (Date) crtRow.get("modified_at");
			if (modifiedAtDate != null) {
				item.setModifiedAt(modifiedAtDate);
			}

			String targetMilestoneString = (String) crtRow.get("target_milestone");
			if (targetMilestoneString != null && !Utils.isFieldValueEmpty(targetMilestoneString)) {
				// The milestone key is lowercased but not trimmed.
				TrackerChoiceOptionDto targetMilestoneOption = (TrackerChoiceOptionDto) importer.getMilestonesMap().get(targetMilestoneString.toLowerCase());
				if (targetMilestoneOption != null) {
					List milestonesList = new ArrayList();
					milestonesList.add(targetMilestoneOption);

					item.setMilestones(milestonesList);
				} else {
					logger.warn("Could not find choice option for milestone: " + targetMilestoneString);
				}
			}

		}

		return trackerItems;
	}

	/**
	 * Takes the bug id as a String, while findAllBugsData reads bugzilla_id as an Integer.
	 */
	@Override
	public List findAllAttachmentsForBug(Importer importer, String bugzillaId) throws SQLException {
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllAttachmentsForBug"), bugzillaId);
	}

	@Override
	public List findAllCommentsForBug(Importer importer, String bugzillaId) throws SQLException {
		// The statement id is findAllBugComments, which differs from the method name.
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllBugComments"), bugzillaId);
	}

	@Override
	public List findAllHistoryForBug(Importer importer, String bugzillaId) throws SQLException {
		// The statement id is findAllBugHistory, which differs from the method name.
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllBugHistory"), bugzillaId);
	}

	@Override
	public List findAllDependencies(Importer importer) throws SQLException {
		// This query and findAllDuplicates both receive null as their parameter.
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllDependencies"), null);
	}

	@Override
	public List findAllDuplicates(Importer importer) throws SQLException {
		return importer.getSqlSession().selectList(importer.getQueryIdProvider().getTranslatedQueryId("findAllDuplicates"), null);
	}

}
