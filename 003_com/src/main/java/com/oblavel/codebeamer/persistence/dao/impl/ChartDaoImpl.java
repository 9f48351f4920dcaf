/*
 * Runs named chart queries for project, tracker, artifact, Gantt and source-code metric charts.
 * Each public method packs its arguments into a parameter map and passes it to getData, which
 * returns the rows. getData normalises that map: collections of ids go through grabIds, a single
 * project id becomes a list under proj_id, and each start or close date gains a companion one day
 * earlier. It also pulls a limit out for findList and defaults currentDate to today. When
 * onlyAvailableTrackerItems and a user are given, the query is narrowed to that user's tracker
 * items through the injected project manager and tracker DAOs, so those setters must run first.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ChartDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ChartArtifactTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartArtifactsTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartCommitTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartCppCodeViolationTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartGanttActivityDto;
import com.oblavel.codebeamer.persistence.dto.ChartGanttOptionDto;
import com.oblavel.codebeamer.persistence.dto.ChartGanttStatsDto;
import com.oblavel.codebeamer.persistence.dto.ChartJavaCodeViolationTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartModificationsPerTrackerItemTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartMostCriticalMemberDto;
import com.oblavel.codebeamer.persistence.dto.ChartMostCriticalMethodByArgumentDto;
import com.oblavel.codebeamer.persistence.dto.ChartMostCriticalMethodByDepthDto;
import com.oblavel.codebeamer.persistence.dto.ChartMostCriticalMethodByLengthDto;
import com.oblavel.codebeamer.persistence.dto.ChartMostCriticalMethodByStatementDto;
import com.oblavel.codebeamer.persistence.dto.ChartMostCriticalSubclassDto;
import com.oblavel.codebeamer.persistence.dto.ChartMostCriticalSuperclassDto;
import com.oblavel.codebeamer.persistence.dto.ChartProjectTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartSourceCodeMetricTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartSourceCodeTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartSymbolTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByLabelDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsBySeverityDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByStatusAndSeverityDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsPerSourceDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerSummaryDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerTrendDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every chart method builds a fresh HashMap and returns getData's rows, cast unchecked to the DTO
 * list it declares; the class keeps no per-call state, only the injected collaborators.
 */
public class ChartDaoImpl extends AbstractDao implements ChartDao {

	/**
	 * Used only by getData, to warn about a limit that cannot be parsed and to log the
	 * tracker-item IN clause at info level.
	 */
	private static final Logger logger = Logger.getLogger(ChartDaoImpl.class);

	/** Parameters for queries */
	private static final String PARAM_ONLY_AVAILABLE_TRACKER_ITEMS = "onlyAvailableTrackerItems";
	/**
	 * getData reads this key and onlyAvailableTrackerItems from the raw map and never copies them
	 * into the query map; the user may be a UserDto or a name that Acl.findUser resolves.
	 */
	private static final String PARAM_USER = "user";
	/**
	 * getData also accepts the key projectId and stores its ids under this name, so the query sees
	 * the project ids as proj_id either way.
	 */
	private static final String PARAM_PROJECT = "proj_id";
	/**
	 * In getData each date under this key and the close-date key gains a companion,
	 * previousStartDate or previousCloseDate, one calendar day earlier.
	 */
	private static final String PARAM_START_DATE = "startDate";
	private static final String PARAM_CLOSE_DATE = "closeDate";
	/**
	 * Never reaches the query map: getData parses it into the row limit handed to findList, and
	 * the chart methods put it only when it is positive.
	 */
	private static final String PARAM_LIMIT = "limit";

	/**
	 * Only getData uses it, to load the user's projects when onlyAvailableTrackerItems is
	 * requested without project ids; it stays null until setProjectManager is called.
	 */
	private ProjectManager projectManager;
	/**
	 * Used by getData to find the trackers of the selected projects when tracker items are
	 * restricted to a user.
	 */
	private TrackerDao trackerDao;
	/**
	 * Used by getData to find the tracker items a user gets from those trackers, which then form
	 * the TASK.id IN clause.
	 */
	private TrackerItemDao trackerItemDao;
	/**
	 * Used only by getTrackerItemsByLabel, to add the choice options that have no rows in the
	 * query result.
	 */
	private TrackerLayoutDao trackerLayoutDao;

	/**
	 * Singleton implementation.
	 */
	private static ChartDaoImpl instance = new ChartDaoImpl();

	/**
	 * Return this class instance.
	 */
	public static ChartDao getInstance() {
		// The instance is built eagerly when the class loads with every collaborator unset, so the
		// setters must have run before any query that needs them.
		return instance;
	}

	@Override
	public List findAll() {
		// This DAO only serves named chart queries; both generic finders throw instead of
		// returning rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public List findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Set Project manager.
	 */
	public void setProjectManager(final ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	/**
	 * Set Tracker DAO.
	 */
	public void setTrackerDao(final TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	/**
	 * Set Tracker Item DAO.
	 */
	public void setTrackerItemDao(final TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	/**
	 * Set Tracker Layout DAO.
	 */
	public void setTrackerLayoutDao(final TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	//
	// Charts
	//

	@Override
	public List<ChartProjectTrendDto> getProjectsTrend(final List<Integer> projectIds) {
		// Null dates are handed to getData, where a date key is set only when Common.convertToDate
		// yields a date.
		return getProjectsTrend(projectIds, null, null);
	}

	@Override
	public List<ChartProjectTrendDto> getProjectsTrend(final List<Integer> projectIds, final java.util.Date start, final java.util.Date endDate) {
		// projectIds is a collection, so getData passes it through grabIds under the same key; a
		// list with any element whose text is letters and spaces only would be dropped instead.
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);
		// The proj_id, startDate and closeDate trio recurs in the source code, symbol, commit and
		// violation trends below; only the query name differs.
		List<ChartProjectTrendDto> chartProjectTrends = getData("projectTrends", params);
		return chartProjectTrends;
	}

	@Override
	public List<ChartArtifactTrendDto> getArtifactTrend(final Integer artifactId) {
		return getArtifactTrend(artifactId, null, null);
	}

	@Override
	public List<ChartArtifactTrendDto> getArtifactTrend(final Integer artifactId, final java.util.Date start, final java.util.Date endDate) {
		Map params = new HashMap();
		// A single id, not a collection, so getData forwards it under object_id unchanged.
		params.put("object_id", artifactId);
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);
		/* files activities */
		params.put("operation_read", 4);
		params.put("operation_insert", 1);
		params.put("operation_update", 3);
		params.put("operation_attr_update", 5);
		List<ChartArtifactTrendDto> chartArtifactTrends = getData("objectHistory", params);
		return chartArtifactTrends;
	}

	@Override
	public List<ChartArtifactsTrendDto> getArtifactsTrend(final List<Integer> artifactIds, final java.util.Date start, final java.util.Date endDate) {
		Map params = new HashMap();
		// The id list becomes a ready IN fragment on HIST.object_id here, so the query receives
		// text instead of a collection and getData forwards it unchanged.
		params.put("objectIdInClause", DatabaseProviderFactory.getProvider().getInClause("HIST.object_id", artifactIds));
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);
		params.put("operation_read", 4);
		params.put("operation_insert", 1);
		params.put("operation_update", 3);
		params.put("operation_attr_update", 5);
		List<ChartArtifactsTrendDto> history = getData("objectHistoryMultiple", params);
		return history;
	}

	@Override
	public List<ChartTrackerSummaryDto> getTrackerSummary(final List<Integer> trackerIds, final Date start) {
		Map params = new HashMap();
		// trackerIds goes through getData's collection handling; start is sent under the
		// before7Days key, so the window begins at whatever date the caller passes.
		params.put("userTrackers", trackerIds);
		params.put("before7Days", start);

		List<ChartTrackerSummaryDto> chartTrackerSummaries = getData("trackerSummaryTrend", params);
		return chartTrackerSummaries;
	}

	@Override
	public List<ChartTrackerTrendDto> getTrackerTrend(final Integer trackerTypeId, final List<TrackerDto> trackers, final Date startDate, final Date endDate) {
		Map params = new HashMap();
		params.put("tracker_type", trackerTypeId);
		// Here the list holds TrackerDto objects; getData tests each object's toString text and,
		// if none is letters and spaces only, replaces the list with grabIds of it.
		params.put("userTrackers", trackers);
		params.put(PARAM_START_DATE, startDate);
		params.put(PARAM_CLOSE_DATE, endDate);
		List<ChartTrackerTrendDto> chartTrackerTrends = getData("trackerTrends", params);
		return chartTrackerTrends;
	}

	@Override
	public List<ChartTrackerItemsByLabelDto> getTrackerItemsByLabel(final Integer labelId, final Integer trackerTypeId, final List<Integer> trackerIds) {
		// Defaults the closed status id to 6, the same value getTrackerItemsBySeverity always
		// sends.
		return getTrackerItemsByLabel(labelId, trackerTypeId, trackerIds, Integer.valueOf(6));
	}

	@Override
	public List<ChartTrackerItemsByLabelDto> getTrackerItemsByLabel(final Integer labelId, final Integer trackerTypeId,
			final List<Integer> trackerIds, final Integer closedStatusId) {
		Map params = new HashMap();
		params.put("label_id", labelId);
		params.put("bug_tracker", trackerTypeId);
		params.put("userTrackers", trackerIds);
		params.put("status_closed", closedStatusId);

		List<ChartTrackerItemsByLabelDto> result = getData("bugsByLabel", params);
		// A null or empty result becomes a one-entry list named Unset, so the returned list is
		// never empty.
		if (result == null || result.isEmpty()) {
			// No result: return a special value 'Unset'.
			result = PersistenceUtils.createSingleItemList(new ChartTrackerItemsByLabelDto("Unset"));
		} else if (trackerIds != null && !trackerIds.isEmpty()) {
			// Add the choice options of the first tracker that are missing from the result
			List<TrackerChoiceOptionDto> options = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(trackerIds.get(0), labelId);
			// Only the first tracker's options are merged, and names match ignoring case. Because
			// added entries join result, a name listed twice among the options is added once.
			// Example: rows High and low with options Low and Medium add a single entry, Medium.
			for (TrackerChoiceOptionDto option : options) {
				boolean found = false;
				for (ChartTrackerItemsByLabelDto entry : result) {
					if (entry.getLabelName().equalsIgnoreCase(option.getName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					// The added entry is built from the option name alone, as the Unset entry is.
					result.add(new ChartTrackerItemsByLabelDto(option.getName()));
				}
			}
		}

		return result;
	}

	@Override
	public List<ChartTrackerItemsBySeverityDto> getTrackerItemsBySeverity(final Integer trackerTypeId, final List<Integer> trackerIds,
			final Date date) {
		Map params = new HashMap();
		params.put("bug_tracker", trackerTypeId);
		params.put("userTrackers", trackerIds);
		// A null date falls back to the current time here, so getData's today default for
		// currentDate never applies to this query.
		params.put("currentDate", date != null ? date : new java.util.Date());
		// The closed status and severity label ids are fixed here, unlike getTrackerItemsByLabel,
		// which takes the closed status as an argument.
		params.put("status_closed", 6);
		params.put("severity_label_id", 14);
		List<ChartTrackerItemsBySeverityDto> chartTrackerItemsBySeverities = getData("bugsBySeverityAndAge", params);
		return chartTrackerItemsBySeverities;
	}

	@Override
	public List<ChartTrackerItemsPerSourceDto> getTrackerItemsPerSourceTrend(final Integer trackerTypeId, final List<Integer> trackerIds) {
		Map params = new HashMap();
		params.put("bug_tracker", trackerTypeId);
		params.put("userTrackers", trackerIds);
		// No currentDate is set here, so getData adds today's date to this query's parameters.
		List<ChartTrackerItemsPerSourceDto> chartTrackerItemsPerSources = getData("bugsSourcesTrends", params);
		return chartTrackerItemsPerSources;
	}

	@Override
	public List<ChartModificationsPerTrackerItemTrendDto> getModificationsPerTrackerItemTrend(final Integer trackerTypeId,
			final List<Integer> trackerIds) {
		Map params = new HashMap();
		params.put("tracker_type", trackerTypeId);
		params.put("userTrackers", trackerIds);
		List<ChartModificationsPerTrackerItemTrendDto> chartModificationPerIssues = getData("reqTrends", params);
		return chartModificationPerIssues;
	}

	@Override
	public List<ChartTrackerItemsByStatusAndSeverityDto> getTrackerItemsByStatusAndSeverity(final List<Integer> projectIds, final List<Integer> statusIds) {
		// The shorter overloads end in the five-argument form; a null trackerId is still forwarded
		// to the query as a key with a null value.
		return getTrackerItemsByStatusAndSeverity(projectIds, null, statusIds);
	}

	@Override
	public List<ChartTrackerItemsByStatusAndSeverityDto> getTrackerItemsByStatusAndSeverity(final List<Integer> projectIds, final Integer trackerId, final List<Integer> statusIds) {
		return getTrackerItemsByStatusAndSeverity(projectIds, trackerId, statusIds, null, null);
	}

	@Override
	public List<ChartTrackerItemsByStatusAndSeverityDto> getTrackerItemsByStatusAndSeverity(final List<Integer> projectIds, final Integer trackerId,
			final List<Integer> statusIds, final java.util.Date start, final java.util.Date endDate) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		params.put("trackerId", trackerId);
		params.put("statusIds", statusIds);
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);
		params.put("severity_label_id", 14);
		// Rows come back as raw maps and are turned into DTOs below; statusIds goes through
		// getData's collection handling like the project ids.
		List<Map> maps = getData("bugzillaBugsBySeverity", params);
		List<ChartTrackerItemsByStatusAndSeverityDto> chartBugzillaIssuesBySeverities = new ArrayList<ChartTrackerItemsByStatusAndSeverityDto>();

		for (Map<String, Object> map : maps) {
			ChartTrackerItemsByStatusAndSeverityDto chartBugzillaIssuesBySeverity = new ChartTrackerItemsByStatusAndSeverityDto();
			chartBugzillaIssuesBySeverity.setSeverity(new TrackerChoiceOptionDto());
			// getId leaves a missing svr_id null, while getLong turns a missing offset or total
			// into 0.
			chartBugzillaIssuesBySeverity.getSeverity().setId(getId(map, "svr_id"));
			chartBugzillaIssuesBySeverity.getSeverity().setName((String) map.get("svr_name"));
			chartBugzillaIssuesBySeverity.setOffset(getLong(map, "svr_offset"));
			chartBugzillaIssuesBySeverity.setTotal(getLong(map, "total_count"));

			Map<Integer, Long> statusCounts = new HashMap();
			// Every column named status_<id> becomes one statusCounts entry keyed by its numeric
			// suffix; a column status_3 holding 12 gives key 3 with count 12. The prefix match is
			// case sensitive, and a suffix that is not a whole number makes Integer.valueOf throw
			// NumberFormatException.
			for (String key : map.keySet()) {
				if (key.startsWith("status_")) {
					Integer statusId = Integer.valueOf(StringUtils.substringAfter(key, "status_"));
					Long statusCount = getLong(map, key);
					statusCounts.put(statusId, statusCount);
				}
			}
			chartBugzillaIssuesBySeverity.setStatusCounts(statusCounts);
			chartBugzillaIssuesBySeverities.add(chartBugzillaIssuesBySeverity);
		}
		return chartBugzillaIssuesBySeverities;
	}

	@Override
	public List<ChartGanttActivityDto> getGanttActivities(final List<Integer> projectIds) {
		// The short form sends no filters, tracker type 6 through the null trackerTypeId, no time
		// dependency, the default order and a null currentDate, which getData keeps as null
		// instead of replacing it with today.
		return getGanttActivities(projectIds, null, null, null, null, null, null, 0, null, null, null, 0);
	}

	@Override
	public List<ChartGanttActivityDto> getGanttActivities(final List<Integer> projectIds, final Integer trackerTypeId, final List<Integer> trackerItemIds,
			final Integer assigneeId,
			final Integer categoryId, final Integer statusId, final Boolean notStatus, final int timeDependency, final Date timeDependencyDate,
			final Date start, final Date endDate, final int orderBy) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		// A null tracker type falls back to 6.
		params.put("tracker_type", trackerTypeId != null ? trackerTypeId : 6);
		// The item id filter is added only for a non-empty list, and is sent as an IN fragment on
		// TASK.id rather than as a collection.
		if (CollectionUtils.isNotEmpty(trackerItemIds)) {
			params.put("trackerItemIdInClause", DatabaseProviderFactory.getProvider().getInClause("TASK.id", trackerItemIds));
		}
		// Each of these three filters maps null to null, -1 to the literal text NULL and any other
		// id to its decimal string; assigneeId 42 is sent as "42" and -1 as "NULL".
		params.put("assigned_to", assigneeId != null ? (assigneeId != -1 ? assigneeId.toString() : "NULL") : null);
		params.put("category", categoryId != null ? (categoryId != -1 ? categoryId.toString() : "NULL") : null);
		params.put("status", statusId != null ? (statusId != -1 ? statusId.toString() : "NULL") : null);
		// Only Boolean.TRUE puts a non-null marker here; null or false leaves the value null.
		params.put("notStatus", Boolean.TRUE.equals(notStatus) ? "something" : null);
		// Codes 1 to 3 select a named timeDependency value; 0 and any other code add no key at
		// all.
		switch (timeDependency) {
		case 0:
			//Nothing to do
			break;
		case 1:
			params.put("timeDependency", "overdue");
			break;
		case 2:
			params.put("timeDependency", "overtime");
			break;
		case 3:
			params.put("timeDependency", "planed");
			break;
		default:
			break;
		}
		// Sent even when null; because the key is then present, getData does not substitute today.
		params.put("currentDate", timeDependencyDate);
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);
		// Codes 1 to 5 choose the orderBy column name; 0 and unknown codes leave the key out of
		// the map.
		switch (orderBy) {
		case 0:
			//default order, do nothing
			break;
		case 1:
			params.put("orderBy", "id");
			break;
		case 2:
			params.put("orderBy", "category");
			break;
		case 3:
			params.put("orderBy", "start_date");
			break;
		case 4:
			params.put("orderBy", "end_date");
			break;
		case 5:
			params.put("orderBy", "complete");
			break;
		default:
			break;
		}
		params.put("summaryLength", 10);
		params.put("category_label_id", 13);
		params.put("assigned_to_label_id", 5);

		List<ChartGanttActivityDto> chartGantActivities = getData("ganttChart", params);
		return chartGantActivities;
	}

	@Override
	public List<ChartGanttOptionDto> getGanttStatuses(final List<Integer> projectIds) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		// No currentDate is given, so getData supplies today's date alongside the project ids.
		List<ChartGanttOptionDto> chartGantStatuses = getData("ganttChartStatusList", params);
		return chartGantStatuses;
	}

	@Override
	public List<ChartGanttOptionDto> getGanttLabels(final List<Integer> projectIds, final Integer labelId) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		params.put("labelId", labelId);
		List<ChartGanttOptionDto> chartGantOptions = getData("ganttChartLabelList", params);
		return chartGantOptions;
	}

	@Override
	public ChartGanttStatsDto getGanntStats(final List<Integer> projectIds, final Date date) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		// A null date is kept as null in the query map rather than defaulting to today, since the
		// key is present.
		params.put("currentDate", date);
		List<ChartGanttStatsDto> found = getData("ganttChartTimeDependentList", params);
		ChartGanttStatsDto chartGanttStats = null;
		// Only a single-row result is used; zero rows or more than one give null, so callers must
		// handle a null stats object.
		if (found.size()==1) {
			chartGanttStats = found.get(0);
		}
		return chartGanttStats;
	}

	@Override
	public List<ChartSourceCodeMetricTrendDto> getSourceCodeMetricSummary(final List<Integer> projectIds) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		List<ChartSourceCodeMetricTrendDto> chartCodeMetricses = getData("codeMetricsOverview", params);
		return chartCodeMetricses;
	}

	@Override
	public List<ChartSourceCodeMetricTrendDto> getSourceCodeMetricTrend(final List<Integer> projectIds) {
		return getSourceCodeMetricTrend(projectIds, null, null);
	}

	@Override
	public List<ChartSourceCodeMetricTrendDto> getSourceCodeMetricTrend(final List<Integer> projectIds, final java.util.Date start, final java.util.Date endDate) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);
		List<ChartSourceCodeMetricTrendDto> chartCodeMetricses = getData("codeMetrics", params);
		return chartCodeMetricses;
	}

	@Override
	public List<ChartCommitTrendDto> getCommitTrend(final List<Integer> projectIds, final Boolean groupByUser) {
		// groupByUser is a Boolean, not a collection, so getData forwards it unchanged, null
		// included.
		return getCommitTrend(projectIds, groupByUser, null, null);
	}

	@Override
	public List<ChartCommitTrendDto> getCommitTrend(final List<Integer> projectIds, final Boolean groupByUser, final java.util.Date startDate,
			final java.util.Date endDate) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		params.put("groupByUser", groupByUser);
		params.put(PARAM_START_DATE, startDate);
		params.put(PARAM_CLOSE_DATE, endDate);
		List<ChartCommitTrendDto> chartCommitStatses = getData("commitsByDate", params);
		return chartCommitStatses;
	}

	@Override
	public List<Map> getValueChanges(final Integer projectId, final java.util.Date startDate,
			final java.util.Date endDate) {
		Map params = new HashMap();
		// A single Integer, not a list: getData wraps it into a one-element list, passes it
		// through grabIds and stores it under proj_id.
		params.put(PARAM_PROJECT, projectId);
		// A year-month-day date format pattern handed to the query as a parameter; Java code does
		// not use it.
		final String dateSelectingPattern = "%Y-%m-%d";
		params.put("dateSelectingPattern", dateSelectingPattern);
		params.put(PARAM_START_DATE, startDate);
		params.put(PARAM_CLOSE_DATE, endDate);
		// Rows are returned as raw maps without any conversion to DTOs.
		List<Map> maps = getData("valuesChanges", params);
		return maps;
	}

	@Override
	public List<ChartSourceCodeTrendDto> getSourceCodeTrend(final List<Integer> projectIds) {
		return getSourceCodeTrend(projectIds, null, null);
	}

	@Override
	public List<ChartSourceCodeTrendDto> getSourceCodeTrend(final List<Integer> projectIds, final java.util.Date startDate, final java.util.Date endDate) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		params.put(PARAM_START_DATE, startDate);
		params.put(PARAM_CLOSE_DATE, endDate);
		List<ChartSourceCodeTrendDto> chartCodeChangeses = getData("codeChanges", params);
		return chartCodeChangeses;
	}

	@Override
	public List<ChartSymbolTrendDto> getSymbolTrend(final List<Integer> projectIds) {
		return getSymbolTrend(projectIds, null, null);
	}

	@Override
	public List<ChartSymbolTrendDto> getSymbolTrend(final List<Integer> projectIds, final Date startDate, final Date endDate) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		params.put(PARAM_START_DATE, startDate);
		params.put(PARAM_CLOSE_DATE, endDate);
		List<ChartSymbolTrendDto> chartCodeChangeses = getData("programSymbolChanges", params);
		return chartCodeChangeses;
	}

	@Override
	public List<ChartJavaCodeViolationTrendDto> getJavaCodeViolationTrend(final List<Integer> projectIds, final java.util.Date startDate, final java.util.Date endDate) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		params.put(PARAM_START_DATE, startDate);
		params.put(PARAM_CLOSE_DATE, endDate);
		List<ChartJavaCodeViolationTrendDto> chartJavaCodeViolationses = getData("javaCodeViolations", params);
		return chartJavaCodeViolationses;
	}

	@Override
	public List<ChartCppCodeViolationTrendDto> getCppCodeViolationTrend(final List<Integer> projectIds, final java.util.Date startDate, final java.util.Date endDate) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		params.put(PARAM_START_DATE, startDate);
		params.put(PARAM_CLOSE_DATE, endDate);
		List<ChartCppCodeViolationTrendDto> chartCppCodeViolationses = getData("cCodeViolations", params);
		return chartCppCodeViolationses;
	}

	@Override
	public List<ChartMostCriticalSuperclassDto> getMostCriticalSuperclasses(final List<Integer> projectIds) {
		// -1 means no limit: only a positive limit is put into the map, so getData then passes 0
		// to findList.
		return getMostCriticalSuperclasses(projectIds, -1);
	}

	@Override
	public List<ChartMostCriticalSuperclassDto> getMostCriticalSuperclasses(final List<Integer> projectIds, final int limit) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		// A limit of zero or below leaves the key out; limit 10 reaches findList as 10, while
		// limit -1 reaches it as 0.
		if (limit > 0) {
			params.put(PARAM_LIMIT, limit);
		}
		List<ChartMostCriticalSuperclassDto> chartMostCriticalSuperclasses = getData("mostCriticalSuperclasses", params);
		return chartMostCriticalSuperclasses;
	}

	@Override
	public List<ChartMostCriticalSubclassDto> getMostCriticalSubclasses(final List<Integer> projectIds) {
		// Same limit rule as the superclass chart: -1 leaves the limit key out.
		return getMostCriticalSubclasses(projectIds, -1);
	}

	@Override
	public List<ChartMostCriticalSubclassDto> getMostCriticalSubclasses(final List<Integer> projectIds, final int limit) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		if (limit > 0) {
			params.put(PARAM_LIMIT, limit);
		}
		List<ChartMostCriticalSubclassDto> chartMostCriticalSubclasses = getData("mostCriticalSubclasses", params);
		return chartMostCriticalSubclasses;
	}

	@Override
	public List<ChartMostCriticalMemberDto> getMostCriticalMembers(final List<Integer> projectIds) {
		// Same limit rule; this overload and the public-member one both return
		// ChartMostCriticalMemberDto rows from different queries.
		return getMostCriticalMembers(projectIds, -1);
	}

	@Override
	public List<ChartMostCriticalMemberDto> getMostCriticalMembers(final List<Integer> projectIds, final int limit) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		if (limit > 0) {
			params.put(PARAM_LIMIT, limit);
		}
		List<ChartMostCriticalMemberDto> chartMostCriticalMembers = getData("mostCriticalMembers", params);
		return chartMostCriticalMembers;
	}

	@Override
	public List<ChartMostCriticalMemberDto> getMostCriticalPublicMembers(final List<Integer> projectIds) {
		return getMostCriticalPublicMembers(projectIds, -1);
	}

	@Override
	public List<ChartMostCriticalMemberDto> getMostCriticalPublicMembers(final List<Integer> projectIds, final int limit) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		if (limit > 0) {
			params.put(PARAM_LIMIT, limit);
		}
		List<ChartMostCriticalMemberDto> chartMostCriticalPublicMembers = getData("mostCriticalPublicMembers", params);
		return chartMostCriticalPublicMembers;
	}

	@Override
	public List<ChartMostCriticalMemberDto> getMostCriticalInheritances(final List<Integer> projectIds) {
		// The inheritance chart also returns ChartMostCriticalMemberDto rows and follows the same
		// limit rule.
		return getMostCriticalInheritances(projectIds, -1);
	}

	@Override
	public List<ChartMostCriticalMemberDto> getMostCriticalInheritances(final List<Integer> projectIds, final int limit) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		if (limit > 0) {
			params.put(PARAM_LIMIT, limit);
		}
		List<ChartMostCriticalMemberDto> chartMostCriticalInheritances = getData("mostCriticalInheritance", params);
		return chartMostCriticalInheritances;
	}

	@Override
	public List<ChartMostCriticalMethodByLengthDto> getMostCriticalMethodsByLength(final List<Integer> projectIds) {
		// The method charts by length, depth, statement and argument share this rule: -1 leaves
		// the limit key out.
		return getMostCriticalMethodsByLength(projectIds, -1);
	}

	@Override
	public List<ChartMostCriticalMethodByLengthDto> getMostCriticalMethodsByLength(final List<Integer> projectIds, final int limit) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		if (limit > 0) {
			params.put(PARAM_LIMIT, limit);
		}
		List<ChartMostCriticalMethodByLengthDto> chartMostCriticalMethods = getData("mostCriticalMethods", params);
		return chartMostCriticalMethods;
	}

	@Override
	public List<ChartMostCriticalMethodByDepthDto> getMostCriticalMethodsByDepth(final List<Integer> projectIds) {
		return getMostCriticalMethodsByDepth(projectIds, -1);
	}

	@Override
	public List<ChartMostCriticalMethodByDepthDto> getMostCriticalMethodsByDepth(final List<Integer> projectIds, final int limit) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		if (limit > 0) {
			params.put(PARAM_LIMIT, limit);
		}
		// Only the query name and DTO type differ from the other method charts; the limit handling
		// is identical.
		List<ChartMostCriticalMethodByDepthDto> chartMostCriticalMethodsDeepest = getData("mostCriticalFunctionsDeepest", params);
		return chartMostCriticalMethodsDeepest;
	}

	@Override
	public List<ChartMostCriticalMethodByStatementDto> getMostCriticalMethodsByStatement(final List<Integer> projectIds) {
		return getMostCriticalMethodsByStatement(projectIds, -1);
	}

	@Override
	public List<ChartMostCriticalMethodByStatementDto> getMostCriticalMethodsByStatement(final List<Integer> projectIds, final int limit) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		if (limit > 0) {
			params.put(PARAM_LIMIT, limit);
		}
		List<ChartMostCriticalMethodByStatementDto> chartMostCriticalMethodsExecutable = getData("mostCriticalFunctionsExecutable", params);
		return chartMostCriticalMethodsExecutable;
	}

	@Override
	public List<ChartMostCriticalMethodByArgumentDto> getMostCriticalMethodsByArgument(final List<Integer> projectIds) {
		return getMostCriticalMethodsByArgument(projectIds, -1);
	}

	@Override
	public List<ChartMostCriticalMethodByArgumentDto> getMostCriticalMethodsByArgument(final List<Integer> projectIds, final int limit) {
		Map params = new HashMap();
		params.put(PARAM_PROJECT, projectIds);
		if (limit > 0) {
			params.put(PARAM_LIMIT, limit);
		}
		List<ChartMostCriticalMethodByArgumentDto> chartMostCriticalMethodsArgument = getData("mostCriticalFunctionsParameters", params);
		return chartMostCriticalMethodsArgument;
	}

	//
	// Helper methods
	//

	/**
	 * Fetch the id element from <code>map</code> by its <code>key</code> and return it as integer.
	 *
	 * @param map The source map of values.
	 * @param key The key of the value.
	 * @return The element identified by <code>key</code> as integer.
	 */
	protected static Integer getId(Map map, String key) {
		// A value that is not a Number throws ClassCastException; a fractional or wider number is
		// narrowed by intValue, so 3.7 becomes 3.
		Number value = (Number) map.get(key);
		if (value == null) {
			// A missing id stays null, not 0, unlike getLong and getDouble.
			return null;
		}
		return Integer.valueOf(value.intValue());
	}

	/**
	 * Fetch the element from <code>map</code> by its <code>key</code> and return it as long.
	 *
	 * @param map The source map of values.
	 * @param key The key of the value.
	 * @return The element identified by <code>key</code> as long, or 0 if missing.
	 */
	protected static Long getLong(Map map, String key) {
		Number value = (Number) map.get(key);
		if (value == null) {
			// A missing count reads as 0, so a status or total column absent from a row still
			// yields a number.
			return new Long(0L);
		}
		return new Long(value.longValue());
	}

	/**
	 * Fetch the element from <code>map</code> by its <code>key</code> and return it as double.
	 *
	 * @param map The source map of values.
	 * @param key The key of the value.
	 * @return The element identified by <code>key</code> as double, or 0 if missing.
	 */
	protected static Double getDouble(Map map, String key) {
		Number value = (Number) map.get(key);
		if (value == null) {
			// A missing value reads as 0.0, matching getLong's treatment of absent columns.
			return new Double(0D);
		}
		return new Double(value.doubleValue());
	}

	/**
	 * Execute the query and return the result set.
	 *
	 * @param query The name of the query.
	 * @param params The parameters of the query.
	 * @return The result of the query.
	 */
	private List getData(final String query, final Map params) {
		// Only keys copied into this map reach the query; the raw params map is read again below
		// for the user and onlyAvailableTrackerItems flags, which are never copied.
		Map filteredParams = new HashMap();
		// Stays 0 unless a limit key parses as an integer; it is passed as findList's last
		// argument and never placed in the query map.
		int iLimit = 0;
		Iterator iter = params.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Object param = params.get(key);

			// Any collection value, under any key, is handled here before the key-name checks
			// below, so proj_id lists come through this branch. If some element's toString is
			// letters and spaces only, the key is dropped entirely; otherwise grabIds of the
			// collection is stored under the same key. For example [3, 7] is kept through grabIds,
			// while a list holding a word is left out.
			if (param instanceof Collection) {
				Collection coll = (Collection) param;
				boolean isAlpha = (CollectionUtils.find(coll, new Predicate() {
					@Override
					public boolean evaluate(final Object arg0) {
						return StringUtils.isAlphaSpace(arg0.toString());
					}
				})) != null;

				if (!isAlpha) {
					param = PersistenceUtils.grabIds(coll);
					filteredParams.put(key, param);
				}
			} else if (PARAM_PROJECT.equalsIgnoreCase(key.toString()) || "projectId".equalsIgnoreCase(key.toString())) {
				// A single project id under proj_id or projectId is wrapped in a one-element list
				// and stored as proj_id after grabIds; getValueChanges with project 12 sends a
				// list holding 12.
				Collection projectIds = (param instanceof Collection) ? (Collection) param : PersistenceUtils.createSingleItemList(param);
				filteredParams.put(PARAM_PROJECT, PersistenceUtils.grabIds(projectIds));
			} else if (PARAM_LIMIT.equalsIgnoreCase(key.toString())) {
				try {
					// Parsing the toString text accepts an Integer or a numeric string; anything
					// else is logged and the limit stays 0.
					iLimit = Integer.parseInt(param.toString());
				} catch (Exception e) {
					logger.warn("Cannot parse limit value: <" + param + ">", e);
				}
			} else if (PARAM_CLOSE_DATE.equals(key)) {
				Date date = Common.convertToDate(param);
				if (date != null) {
					filteredParams.put(key, date);
					// The companion is the same time of day one calendar day earlier, produced by
					// previousDate.
					filteredParams.put("previousCloseDate", previousDate(date));
				}
			} else if (PARAM_START_DATE.equals(key)) {
				Date date = Common.convertToDate(param);
				if (date != null) {
					filteredParams.put(key, date);
					filteredParams.put("previousStartDate", previousDate(date));
				}
			} else {
				/* skip special params */
				if (!PARAM_ONLY_AVAILABLE_TRACKER_ITEMS.equals(key.toString())
						&& !PARAM_USER.equals(key.toString())) {
					filteredParams.put(key, param);
				}
			}
		}

		/* set default current date parameter */
		if (!filteredParams.containsKey("currentDate")) {
			filteredParams.put("currentDate", PersistenceUtils.getToday());
		}

		// projectIds here is the grabIds result; an empty list counts as no projects, so the
		// user's projects are loaded below, though the empty list stays in filteredParams unless
		// replaced.
		List projectIds = (List) filteredParams.get(PARAM_PROJECT);
		if (projectIds != null && projectIds.isEmpty()) {
			projectIds = null;
		}
		// The restriction applies only when the flag's text parses as true through
		// Boolean.valueOf, for example Boolean.TRUE or the string true in any letter case.
		if (params.containsKey(PARAM_ONLY_AVAILABLE_TRACKER_ITEMS) && Boolean.valueOf(params.get(PARAM_ONLY_AVAILABLE_TRACKER_ITEMS).toString())) {
			/* check user parameter */
			UserDto user = null;
			// A missing or null user fails with IllegalArgumentException before any lookup.
			if (!params.containsKey(PARAM_USER) || params.get(PARAM_USER) == null) {
				throw new IllegalArgumentException("UserDto must be provided.");
			}

			/* fetch user object from param object */
			Object userObj = params.get(PARAM_USER);
			// Any value that is not a UserDto is treated as a user name for Acl.findUser; if that
			// lookup yields null, the same exception follows.
			if (userObj instanceof UserDto) {
				user = (UserDto) userObj;
			} else {
				/* try to fetch user by the name */
				user = Acl.findUser(userObj.toString());
			}

			if (user == null) {
				throw new IllegalArgumentException("UserDto must be provided.");
			}

			/* fetch user projects */
			if (projectIds == null) {
				// When the caller gave no project ids, the projects projectManager.findAll returns
				// for the user are used.
				projectIds = projectManager.findAll(user);
			}

			/* check for empty list */
			if (projectIds.isEmpty()) {
				return Collections.emptyList();
			}

			/* set project IDs */
			filteredParams.put(PARAM_PROJECT, PersistenceUtils.grabIds(projectIds));

			/* get available tracker items */
			List trackerList = trackerDao.findByProjectIds(projectIds);
			// The tracker items are found for this user across the trackers of those projects and
			// copied into a new ArrayList.
			List trackerItemList = new ArrayList(trackerItemDao.findByTrackers(user, trackerList, false));
			if (trackerItemList.isEmpty()) {
				return Collections.emptyList();
			}

			/* set IN list parameter */
			String inClause = DatabaseProviderFactory.getProvider().getInClause("TASK.id", PersistenceUtils.grabIds(trackerItemList));
			filteredParams.put("trackerItemIdInClause", inClause);
			if (logger.isInfoEnabled()) {
				logger.info(PARAM_ONLY_AVAILABLE_TRACKER_ITEMS + " <" + inClause + ">");
			}
		}

		// Only the filtered map is sent to findList, with 0 and iLimit as its last two arguments;
		// the raw params map is not passed on.
		List result = findList(query, filteredParams, 0, iLimit);
		return result;
	}

	/**
	 * Return the date before <code>date</code>.
	 *
	 * @param date The current date.
	 * @return The date before <code>date</code>.
	 */
	private java.util.Date previousDate(final java.util.Date date) {
		// A null date gives null rather than failing.
		if (date == null) {
			return null;
		}
		// Calendar.getInstance uses the default time zone and locale; subtracting one DAY_OF_YEAR
		// keeps the time of day and rolls over month and year, so the first day of a year becomes
		// the last day of the previous year.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		return cal.getTime();
	}
}
