/*
 * Builds parameter maps for named chart queries (project, artifact and tracker trends, tracker
 * item breakdowns, Gantt data, source-code metrics and "most critical" rankings) and runs them
 * through findList from AbstractDao. Many public methods go through getData, which copies the
 * parameters into a new map: it reduces collections to ids, converts start and close dates and
 * adds the day before each, defaults currentDate to today, and turns a limit key into the result
 * cap. When asked, getData also narrows the query to the tracker items a given user can reach,
 * using the injected project, tracker and tracker item DAOs. Other methods call findList directly
 * with a prepared map and skip that normalization. Overloads with fewer arguments delegate with
 * null dates or a limit of -1.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ChartDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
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
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerSummaryDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerTrendDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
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

@SuppressWarnings("rawtypes")
public class ChartDaoImpl extends AbstractDao implements ChartDao {

	/**
	 * Used by getData to warn about an unparsable limit and to log the IN clause built for the
	 * per-user restriction.
	 */
	private static final Logger logger = Logger.getLogger(ChartDaoImpl.class);

	/**
	 * getData reads this flag with Boolean.valueOf(value.toString()), so only a value whose text
	 * is "true" in any letter case turns the restriction on.
	 */
	private static final String PARAM_ONLY_AVAILABLE_TRACKER_ITEMS = "onlyAvailableTrackerItems";

	/**
	 * The value may be a UserDto or anything whose toString() can be resolved with Acl.findUser;
	 * it is never copied into the query parameters.
	 */
	private static final String PARAM_USER = "user";

	/**
	 * A non-collection value under this key or under "projectId" is wrapped in a list and stored
	 * under this key by getData.
	 */
	private static final String PARAM_PROJECT = "proj_id";

	/**
	 * When getData converts this value to a date, it also adds "previousStartDate", one day
	 * earlier.
	 */
	private static final String PARAM_START_DATE = "startDate";

	/**
	 * When getData converts this value to a date, it also adds "previousCloseDate", one day
	 * earlier.
	 */
	private static final String PARAM_CLOSE_DATE = "closeDate";

	/**
	 * Matched without regard to case; getData removes it from the query parameters and uses it as
	 * the maximum row count.
	 */
	private static final String PARAM_LIMIT = "limit";

	/**
	 * These three collaborators are set only through the setters and are used only in getData's
	 * onlyAvailableTrackerItems branch, where a null one causes a NullPointerException.
	 */
	private ProjectManager projectManager;
	private TrackerDao trackerDao;
	private TrackerItemDao trackerItemDao;
	
	/**
	 * Returns the shared instance built by the default constructor, so its DAO fields stay null
	 * until the setters are called on that instance.
	 */
	public static ChartDao getInstance() {
		return instance;
	}


    /**
     * No unfiltered listing exists for chart data, so both findAll variants throw instead of
     * querying.
     */
    public List findAll() {
        throw new UnsupportedOperationException();
    }

    public List findAll(UserDto user) {
        throw new UnsupportedOperationException();
    }

    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

    /**
     * Passes null for both dates, and getData only adds a date key when Common.convertToDate
     * returns a non-null value.
     */
    public List<ChartProjectTrendDto> getProjectsTrend(Collection<?> projects) {
		return getProjectsTrend(projects, null, null);
	}

	/**
	 * An empty id list returns an immutable empty list without a query, while a null result from
	 * grabIds still runs the query with a null proj_id.
	 */
	public List<ChartProjectTrendDto> getProjectsTrend(Collection<?> projects, Date start, Date endDate) {
		List<ChartProjectTrendDto> result = Collections.emptyList();
		List<Integer> projectIds = PersistenceUtils.grabIds(projects);

		// if grabber is null returns all of them in attached mode
		if (projectIds == null || projectIds.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put(PARAM_PROJECT, projectIds);
			params.put(PARAM_START_DATE, start);
			params.put(PARAM_CLOSE_DATE, endDate);
			
			// The project id list is a Collection, so getData keeps it under proj_id only if no
			// element's text is made up only of letters and spaces. For example [3, 7] is kept.
			result = (List<ChartProjectTrendDto>) getData("projectTrends", params);
		}

		return result;
	}

	public List<ChartArtifactTrendDto> getArtifactTrend(Integer artifactId) {
		return getArtifactTrend(artifactId, null, null);
	}

	/**
	 * The single artifact id goes under object_id unchanged, because getData copies non-collection
	 * values that match no special key as they are.
	 */
	public List<ChartArtifactTrendDto> getArtifactTrend(Integer artifactId, Date start, Date endDate) {
		Map params = new HashMap();
		params.put("object_id", artifactId);
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);

		List<ChartArtifactTrendDto> chartArtifactTrends = (List<ChartArtifactTrendDto>) getData("objectHistory", params);
		return chartArtifactTrends;
	}

	public List<ChartArtifactsTrendDto> getArtifactsTrend(List<Integer> artifactIds, Date start, Date endDate) {
		Map params = new HashMap();
		// The database provider renders the ids as an IN clause on object_id, and that SQL string
		// reaches the query unchanged through getData's default branch.
		params.put("objectIdInClause", DatabaseProviderFactory.getProvider().getInClause("object_id", artifactIds));
		
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);

		List<ChartArtifactsTrendDto> history = (List<ChartArtifactsTrendDto>) getData("objectHistoryMultiple", params);
		
		return history;
	}

	public List<ChartTrackerSummaryDto> getTrackerSummary(List<Integer> trackerIds, Date start) {
		Map params = new HashMap();
		params.put("userTrackers", trackerIds);
		// "before7Days" is not a start or close key, so getData passes this date through without
		// conversion and adds no previous-day value.
		params.put("before7Days", start);

		List<ChartTrackerSummaryDto> chartTrackerSummaries = (List<ChartTrackerSummaryDto>) getData("trackerSummaryTrend", params);
		return chartTrackerSummaries;
	}

	public List<ChartTrackerTrendDto> getTrackerTrend(Integer trackerTypeId, List<TrackerDto> trackers, Date startDate,
			Date endDate) {
		Map params = new HashMap();
		params.put("tracker_type", trackerTypeId);
		// These are TrackerDto objects. getData checks each one's toString(), and if none is made
		// up only of letters and spaces it reduces the list to ids with grabIds; otherwise the key
		// is dropped.
		params.put("userTrackers", trackers);
		params.put(PARAM_START_DATE, startDate);
		params.put(PARAM_CLOSE_DATE, endDate);

		List<ChartTrackerTrendDto> chartTrackerTrends = (List<ChartTrackerTrendDto>) getData("trackerTrends", params);
		return chartTrackerTrends;
	}

	@SuppressWarnings("unchecked")
	public List<ChartTrackerItemsTrendDto> getTrackerItemsTrend(Collection<?> trackers, Date startDate, Date endDate) {
		List<ChartTrackerItemsTrendDto> result = Collections.emptyList();

		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);

		if (trackerIds != null && trackerIds.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(8);
			// The IN clause is built with an empty column name, so the query supplies the column
			// in front of it.
			params.put("inTrackerIds", DatabaseProviderFactory.getProvider().getInClause("", trackerIds));
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);
			
			result = findList("trackerItemsTrend", params);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartTrackerItemsByLabelDto> getTrackerItemsByLabel(Integer labelId, Integer trackerTypeId, List<Integer> trackerIds) {
		List<ChartTrackerItemsByLabelDto> result = Collections.emptyList();

		if ((labelId == null) || (! (TrackerLayoutLabelDto.isChoiceField(labelId) || TrackerLayoutLabelDto.isUserReferenceField(labelId)))) {
			return result;
		} else {
			final Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("label_id", labelId);
			params.put("column_name", TrackerItemRestrictions.getSqlColumnName(labelId));
			// Tells the query whether the label values are user references, the same check that
			// admitted the label above.
			params.put("userRefField", TrackerLayoutLabelDto.isUserReferenceField(labelId));
			params.put("bug_tracker", trackerTypeId);
			params.put("userTrackers", trackerIds);
			result = findList("bugsByLabel", params);
			return result;
		}
	}

	/**
	 * Appends a placeholder entry named name unless an entry with that label name already exists
	 * (case-insensitive). With labels ["High", "Low"] and name "low" the list comes back
	 * unchanged; with name "None" a third entry is added. A null name returns the argument as it
	 * is, even if that is null.
	 */
	protected List<ChartTrackerItemsByLabelDto> addEmptyEntry(List<ChartTrackerItemsByLabelDto> list, String name) {

		if (name != null) {
			// A null or empty list is replaced by a new ArrayList instead of being added to, so an
			// immutable empty result such as Collections.emptyList() is never changed. A non-empty
			// list is changed in place and must allow add.
			if (list != null && list.size() > 0) {

				for (ChartTrackerItemsByLabelDto entry : list) {
					if (name.equalsIgnoreCase(entry.getLabelName())) {
						return list;
					}
				}
			} else {
				list = new ArrayList<ChartTrackerItemsByLabelDto>();
			}

			list.add(new ChartTrackerItemsByLabelDto(name));
		}

		return list;
	}

	@SuppressWarnings("unchecked")
	public List<ChartTrackerItemsBySeverityDto> getTrackerItemsBySeverity(Integer trackerTypeId, List<Integer> trackerIds, Date date) {
		final Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("bug_tracker", trackerTypeId);
		params.put("userTrackers", trackerIds);
		// A null date falls back to the current time, because findList is called directly and
		// getData's currentDate default does not apply here.
		params.put("currentDate", (date != null) ? date : new Date());
		params.put("severity_label_id", 14);
		

		List<ChartTrackerItemsBySeverityDto> chartTrackerItemsBySeverities = findList("bugsBySeverityAndAge", params);
		return chartTrackerItemsBySeverities;
	}

	public List<ChartModificationsPerTrackerItemTrendDto> getModificationsPerTrackerItemTrend(Integer trackerTypeId, List<Integer> trackerIds) {
		Map params = new HashMap();
		params.put("tracker_type", trackerTypeId);
		params.put("userTrackers", trackerIds);

		// Goes through getData, so both id arguments are subject to its collection and default
		// handling.
		List<ChartModificationsPerTrackerItemTrendDto> chartModificationPerIssues = (List<ChartModificationsPerTrackerItemTrendDto>) getData(
				"reqTrends", params);
		return chartModificationPerIssues;
	}

	@SuppressWarnings("unchecked")
	public List<ChartTrackerItemsByStatusAndSeverityDto> getTrackerItemsByStatusAndSeverity(Integer projectId, List<Integer> trackerIds, Integer trackerTypeId, Date startDate, Date endDate) {

		List<ChartTrackerItemsByStatusAndSeverityDto> result = Collections.emptyList();

		// At least one scope is needed. (5, null) queries by project only, (null, null) and (null,
		// []) return the empty list, and (5, []) also returns empty because a supplied list with
		// no ids means nothing to match.
		if ((projectId == null) && (trackerIds == null)) {
			return result;
		} else if ((trackerIds != null) && (trackerIds.size() == 0)) {
			// trackerIds were passed but the list is empty
			return result;
		} else {
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("projectId", projectId);
			params.put("trackerIds", trackerIds);
			params.put("trackerTypeId", trackerTypeId);
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);
			params.put("severity_label_id", 14);
			params.put("status_label_id", 7);

			result = (List<ChartTrackerItemsByStatusAndSeverityDto>) findList("bugsByStatusAndSeverity", params);
			return result;
		}
	}


	/*
	 * Gantt ---------------------------------------------------------------------
	 */
	public List<ChartGanttActivityDto> getGanttActivities(List<Integer> projectIds) {
		// Both int codes are 0, so neither switch in the full overload adds a timeDependency or
		// orderBy key. The tracker type falls back to the task type.
		return getGanttActivities(projectIds, null, null, null, null, null, null, 0, null, null, null, 0);

	}

	public List<ChartGanttActivityDto> getGanttActivities(List<Integer> projectIds, Integer trackerTypeId, List<Integer> trackerItemIds,
			Integer assigneeId, Integer categoryId, Integer statusId, Boolean notStatus, int timeDependency, Date timeDependencyDate, Date start,
			Date endDate, int orderBy) {
		Map params = new HashMap();
		params.put("proj_id", projectIds);
		// A null trackerTypeId is replaced by the id of the default TASK tracker type.
		params.put("tracker_type", trackerTypeId != null ? trackerTypeId : Integer.valueOf(TrackerTypeDto.DefaultTypes.TASK.getId()));

		// The IN clause on TASK.id is added only for a non-empty id list. getData's
		// onlyAvailableTrackerItems branch would overwrite this key if the flag were set.
		if ((trackerItemIds != null) && (! trackerItemIds.isEmpty())) {
			params.put("trackerItemIdInClause", DatabaseProviderFactory.getProvider().getInClause("TASK.id", trackerItemIds));
		}

		// Each filter id becomes a string: null adds no filter value, -1 becomes the literal
		// "NULL", and any other id becomes its decimal text. For example assigneeId 42 gives "42"
		// and -1 gives "NULL".
		params.put("assigned_to", assigneeId != null ? ((assigneeId != -1 ? assigneeId.toString() : "NULL")) : null);
		params.put("category", categoryId != null ? ((categoryId != -1 ? categoryId.toString() : "NULL")) : null);
		params.put("status", statusId != null ? ((statusId != -1 ? statusId.toString() : "NULL")) : null);
		// Only Boolean.TRUE sets a non-null marker string; false and null both store null.
		params.put("notStatus", Boolean.TRUE.equals(notStatus) ? "something" : null);

		// Codes 1, 2 and 3 select a named filter; any other value leaves the key out.
		switch (timeDependency) {
		case 1:
			params.put("timeDependency", "overdue");
			break;
		case 2:
			params.put("timeDependency", "overtime");
			break;
		case 3:
			params.put("timeDependency", "planed");
			break;
		}

		// Even a null timeDependencyDate puts the currentDate key into the map. getData copies it
		// with its null value, so its today default is not applied here.
		params.put("currentDate", timeDependencyDate);
		params.put(PARAM_START_DATE, start);
		params.put(PARAM_CLOSE_DATE, endDate);

		// Codes 1 to 5 pick the sort column; any other value, including the 0 from the short
		// overload, adds no orderBy key.
		switch (orderBy) {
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
		}

		// Fixed values passed to the query as they are.
		params.put("summaryLength", 10);
		params.put("category_label_id", 13);
		params.put("assigned_to_label_id", 5);

		List<ChartGanttActivityDto> chartGantActivities = (List<ChartGanttActivityDto>) getData("ganttChart", params);
		return chartGantActivities;
	}

	public List<ChartGanttOptionDto> getGanttStatuses(List<Integer> projectIds) {
		Map params = new HashMap();
		params.put("proj_id", projectIds);

		List<ChartGanttOptionDto> chartGantStatuses = (List<ChartGanttOptionDto>) getData("ganttChartStatusList", params);
		return chartGantStatuses;
	}

	public List<ChartGanttOptionDto> getGanttLabels(List<Integer> projectIds, Integer labelId) {
		Map params = new HashMap();
		params.put("proj_id", projectIds);
		params.put("labelId", labelId);

		List<ChartGanttOptionDto> chartGantOptions = (List<ChartGanttOptionDto>) getData("ganttChartLabelList", params);
		return chartGantOptions;
	}

	/**
	 * Returns the statistics row only when the query yields exactly one row; zero rows or several
	 * rows both give null.
	 */
	public ChartGanttStatsDto getGanntStats(List<Integer> projectIds, Date date) {
		Map params = new HashMap();
		params.put("proj_id", projectIds);
		params.put("currentDate", date);

		List<ChartGanttStatsDto> found = (List<ChartGanttStatsDto>) getData("ganttChartTimeDependentList", params);

		ChartGanttStatsDto chartGanttStats = null;
		if(found.size()==1){
			chartGanttStats = found.get(0);
		}
		
		return chartGanttStats;		
	}

	// Dashboard
	@SuppressWarnings("unchecked")
	public List<ChartSourceCodeMetricTrendDto> getSourceCodeMetricSummary(Collection<?> repositories){
		List<ChartSourceCodeMetricTrendDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("repositoryIds", repositories);
			
			result = findList("codeMetricsOverview", params);
		}

		return result;
	}

	public List<ChartSourceCodeMetricTrendDto> getSourceCodeMetricTrend(Collection<?> repositories) {
		return getSourceCodeMetricTrend(repositories, null, null);
	}

	@SuppressWarnings("unchecked")
	public List<ChartSourceCodeMetricTrendDto> getSourceCodeMetricTrend(Collection<?> repositories, Date start, Date endDate) {
		List<ChartSourceCodeMetricTrendDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("repositoryIds", repositories);
			params.put(PARAM_START_DATE, start);
			params.put(PARAM_CLOSE_DATE, endDate);
			
			result = (List<ChartSourceCodeMetricTrendDto>) getData("codeMetrics", params);
		}

		return result;
	}

	public List<ChartCommitTrendDto> getCommitTrend(Collection<?> repositories, Boolean groupByUser) {
		return getCommitTrend(repositories, groupByUser, null, null);
	}

	@SuppressWarnings("unchecked")
	public List<ChartCommitTrendDto> getCommitTrend(Collection<?> repositories, Boolean groupByUser, Date startDate, Date endDate) {
		List<ChartCommitTrendDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("repositoryIds", repositories);
			params.put("groupByUser", groupByUser);
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);
			
			result = (List<ChartCommitTrendDto>) getData("commitsByDate", params);
		}

		return result;
	}

	@Deprecated
	@SuppressWarnings("unchecked")
	public List<Map> getValueChanges(Collection<?> repositories, Date startDate, Date endDate){
		List<Map> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("repositoryIds", repositories);
			params.put("dateSelectingPattern", "%Y-%m-%d");
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);
			
			result = (List<Map>) getData("valuesChanges", params);
		}

		return result;
	}

	public List<ChartSourceCodeTrendDto> getSourceCodeTrend(Collection<?> repositories) {
		return getSourceCodeTrend(repositories, null, null);
	}

	@SuppressWarnings("unchecked")
	public List<ChartSourceCodeTrendDto> getSourceCodeTrend(Collection<?> repositories, Date startDate, Date endDate) {

		List<ChartSourceCodeTrendDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("repositoryIds", repositories);
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);

			result = (List<ChartSourceCodeTrendDto>) getData("codeChanges", params);
		}

		return result;
	}

	public List<ChartSymbolTrendDto> getSymbolTrend(Collection<?> repositories) {
		return getSymbolTrend(repositories, null, null);
	}

	@SuppressWarnings("unchecked")
	public List<ChartSymbolTrendDto> getSymbolTrend(Collection<?> repositories, Date startDate, Date endDate) {
		List<ChartSymbolTrendDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("repositoryIds", repositories);
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);

			result = (List<ChartSymbolTrendDto>) getData("programSymbolChanges", params);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartJavaCodeViolationTrendDto> getJavaCodeViolationTrend(Collection<?> repositories, Date startDate, Date endDate) {
		List<ChartJavaCodeViolationTrendDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("repositoryIds", repositories);
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);
			
			result = (List<ChartJavaCodeViolationTrendDto>) getData("javaCodeViolations", params);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartCppCodeViolationTrendDto> getCppCodeViolationTrend(Collection<?> repositories, Date startDate, Date endDate) {
		List<ChartCppCodeViolationTrendDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("repositoryIds", repositories);
			params.put(PARAM_START_DATE, startDate);
			params.put(PARAM_CLOSE_DATE, endDate);
			
			result = (List<ChartCppCodeViolationTrendDto>) getData("cCodeViolations", params);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalSuperclassDto> getMostCriticalSuperclasses(Collection<?> repositories) {
		return getMostCriticalSuperclasses(repositories, -1);
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalSuperclassDto> getMostCriticalSuperclasses(Collection<?> repositories, int limit) {
		List<ChartMostCriticalSuperclassDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("repositoryIds", repositories);
			
			result = findList("mostCriticalSuperclasses", params, 0, limit);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalSubclassDto> getMostCriticalSubclasses(Collection<?> repositories) {
		return getMostCriticalSubclasses(repositories, -1);
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalSubclassDto> getMostCriticalSubclasses(Collection<?> repositories, int limit) {
		List<ChartMostCriticalSubclassDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("repositoryIds", repositories);
			
			result = findList("mostCriticalSubclasses", params, 0, limit);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMemberDto> getMostCriticalMembers(Collection<?> repositories) {
		return getMostCriticalMembers(repositories, -1);
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMemberDto> getMostCriticalMembers(Collection<?> repositories, int limit) {
		List<ChartMostCriticalMemberDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("repositoryIds", repositories);
			
			result = findList("mostCriticalMembers", params, 0, limit);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMemberDto> getMostCriticalPublicMembers(Collection<?> repositories) {
		return getMostCriticalPublicMembers(repositories, -1);
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMemberDto> getMostCriticalPublicMembers(Collection<?> repositories, int limit) {
		List<ChartMostCriticalMemberDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("repositoryIds", repositories);
			
			result = findList("mostCriticalPublicMembers", params, 0, limit);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMemberDto> getMostCriticalInheritances(Collection<?> repositories) {
		return getMostCriticalInheritances(repositories, -1);
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMemberDto> getMostCriticalInheritances(Collection<?> repositories, int limit) {
		List<ChartMostCriticalMemberDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("repositoryIds", repositories);
			
			result = findList("mostCriticalInheritance", params, 0, limit);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMethodByLengthDto> getMostCriticalMethodsByLength(Collection<?> repositories) {
		return getMostCriticalMethodsByLength(repositories, -1);
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMethodByLengthDto> getMostCriticalMethodsByLength(Collection<?> repositories, int limit) {
		List<ChartMostCriticalMethodByLengthDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("repositoryIds", repositories);
			
			result = findList("mostCriticalMethods", params, 0, limit);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMethodByDepthDto> getMostCriticalMethodsByDepth(Collection<?> repositories) {
		return getMostCriticalMethodsByDepth(repositories, -1);
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMethodByDepthDto> getMostCriticalMethodsByDepth(Collection<?> repositories, int limit) {
		List<ChartMostCriticalMethodByDepthDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("repositoryIds", repositories);
			
			result = findList("mostCriticalFunctionsDeepest", params, 0, limit);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMethodByStatementDto> getMostCriticalMethodsByStatement(Collection<?> repositories) {
		return getMostCriticalMethodsByStatement(repositories, -1);
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMethodByStatementDto> getMostCriticalMethodsByStatement(Collection<?> repositories, int limit) {
		List<ChartMostCriticalMethodByStatementDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("repositoryIds", repositories);
			
			result = findList("mostCriticalFunctionsExecutable", params, 0, limit);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMethodByArgumentDto> getMostCriticalMethodsByArgument(Collection<?> repositories) {
		return getMostCriticalMethodsByArgument(repositories, -1);
	}

	@SuppressWarnings("unchecked")
	public List<ChartMostCriticalMethodByArgumentDto> getMostCriticalMethodsByArgument(Collection<?> repositories, int limit) {
		List<ChartMostCriticalMethodByArgumentDto> result = Collections.emptyList();

		repositories = PersistenceUtils.grabIds(repositories);

		if (repositories != null && repositories.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("repositoryIds", repositories);
			
			result = findList("mostCriticalFunctionsParameters", params, 0, limit);
		}

		return result;
	}

	/**
	 * Reads a numeric column from a row map and returns null when it is absent; 12L becomes 12. A
	 * non-Number value throws ClassCastException.
	 */
	protected static Integer getId(Map map, String key) {
		Number value = (Number) map.get(key);
		if (value == null)
			return null;
		else
			return Integer.valueOf(value.intValue());
	}

	/**
	 * Unlike getId, a missing value becomes 0 instead of null.
	 */
	protected static Long getLong(Map map, String key) {
		Number value = (Number) map.get(key);
		if (value == null)
			return Long.valueOf(0);
		else
			return new Long(value.longValue());
	}

	/**
	 * A missing value becomes 0.0, matching getLong's zero default.
	 */
	protected static Double getDouble(Map map, String key) {
		Number value = (Number) map.get(key);
		if (value == null)
			return new Double(0);
		else
			return new Double(value.doubleValue());
	}

	@SuppressWarnings("unchecked")
	private List getData(String query, Map params) {
		Map filteredParams = new HashMap();

		// Stays 0 when no limit key is present or when its value cannot be parsed.
		int iLimit = 0;
		for (Iterator iter = params.keySet().iterator(); iter.hasNext();) {
			Object key = iter.next();
			Object param = params.get(key);

			// This branch comes first, so any Collection value, including a project list under
			// proj_id, is handled here and never reaches the project branch below.
			if (param instanceof Collection) {
				Collection coll = (Collection) param;

				// If any of the values held by the Collection is "alphabetical", the parameter is dropped
				boolean isAlpha = CollectionUtils.find(coll, new Predicate() {

					public boolean evaluate(Object arg0) {
						return StringUtils.isAlphaSpace(arg0.toString());
					}

				}) != null;

				if (!isAlpha) {
					param = PersistenceUtils.grabIds(coll);
					filteredParams.put(key, param);
				}
			} else if (PARAM_PROJECT.equalsIgnoreCase(key.toString()) || "projectId".equalsIgnoreCase(key.toString())){
				final Collection<?> projectIds = (param instanceof Collection<?>) ? (Collection<?>)param : PersistenceUtils.createSingleItemList(param);
				filteredParams.put(PARAM_PROJECT, PersistenceUtils.grabIds(projectIds));
			} else if (PARAM_LIMIT.equalsIgnoreCase(key.toString())) {
				// A bad limit only logs a warning, and the query still runs with the previous
				// iLimit value.
				try {
					iLimit = Integer.parseInt(param.toString());
				} catch (Exception e) {
					logger.warn("Cannot parse limit value: <" + param + ">", e);
				}
			} else if (PARAM_CLOSE_DATE.equals(key)) {
				Date date = Common.convertToDate(param);
				if (date != null) {
					filteredParams.put(key, date);
					filteredParams.put("previousCloseDate", previousDate(date));
				}
			} else if (PARAM_START_DATE.equals(key)) {
				Date date = Common.convertToDate(param);
				if (date != null) {
					filteredParams.put(key, date);
					filteredParams.put("previousStartDate", previousDate(date));
				}
			} else if (PARAM_ONLY_AVAILABLE_TRACKER_ITEMS.equals(key.toString())) {
				// handled after the loop
			} else if (PARAM_USER.equals(key.toString())) {
				// handled after the loop
			} else {
				filteredParams.put(key, param);
			}
		}

		// Only a missing key gets today; a key that is present with a null value keeps null.
		if (!filteredParams.containsKey("currentDate")) {
			filteredParams.put("currentDate", PersistenceUtils.getToday());
		}

		// An empty project list counts as "no projects given", so the restriction branch below
		// loads every project of the user instead.
		List projectIds = (List) filteredParams.get(PARAM_PROJECT);
		if (projectIds != null && projectIds.isEmpty()) {
			projectIds = null;
		}
		
		// The restriction needs a user. A missing or null user, or a string that Acl.findUser
		// cannot resolve, throws IllegalArgumentException.
		if (params.containsKey(PARAM_ONLY_AVAILABLE_TRACKER_ITEMS) && Boolean.valueOf(params.get(PARAM_ONLY_AVAILABLE_TRACKER_ITEMS).toString())) {

			UserDto user = null;

			if (!params.containsKey(PARAM_USER) || params.get(PARAM_USER) == null) {
				throw new IllegalArgumentException(UserDto.class.getSimpleName() + " must be provided.");
			} else {
				Object userObj = params.get("user");

				if (userObj instanceof UserDto) {
					user = (UserDto) userObj;
				} else {
					user = Acl.findUser(userObj.toString());
				}
			}

			if (user == null) {
				throw new IllegalArgumentException(UserDto.class.getSimpleName() + " must be provided.");
			}

			// Without explicit projects, the user's projects come from projectManager. If that
			// list is empty, an immutable empty list is returned without a query.
			if (projectIds == null) {
				// All projects of the user
				projectIds = projectManager.findAll(user);
			}

			if (projectIds.isEmpty()) {
				return Collections.EMPTY_LIST;
			}

			// Overwrites proj_id with the ids of the projects actually used for the restriction.
			filteredParams.put(PARAM_PROJECT, PersistenceUtils.grabIds(projectIds));

			// All trackers of the projects
			List trackerList = trackerDao.findByProjectIds(projectIds);

			List trackerItemList = new ArrayList(trackerItemDao.findByTrackers(user, trackerList, null));

			if (trackerItemList.isEmpty()) {
				return Collections.EMPTY_LIST;
			}

			// Set after the loop, so it replaces any trackerItemIdInClause the caller supplied,
			// for example from getGanttActivities.
			String inClause = DatabaseProviderFactory.getProvider().getInClause("TASK.id", PersistenceUtils.grabIds(trackerItemList));
			filteredParams.put("trackerItemIdInClause", inClause);

			if (logger.isInfoEnabled()) {
				logger.info("onlyAvailableTrackerItems <" + inClause + ">");
			}
		}

		// An iLimit of 0 is passed when no valid limit was given.
		List result = findList(query, filteredParams, 0, iLimit);
		return result;
	}

	/**
	 * Returns the same time of day one day earlier in the default time zone; Calendar.add carries
	 * over month and year boundaries. Null input gives null.
	 */
	private Date previousDate(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		return cal.getTime();
	}

	/**
	 * Created by the default constructor when the class initializes, so its DAO fields are null
	 * until the setters run.
	 */
	private static ChartDaoImpl instance = new ChartDaoImpl();

}
