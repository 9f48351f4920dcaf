package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ChartArtifactTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartArtifactsTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartCommitTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartGanttActivityDto;
import com.oblavel.codebeamer.persistence.dto.ChartGanttOptionDto;
import com.oblavel.codebeamer.persistence.dto.ChartGanttStatsDto;
import com.oblavel.codebeamer.persistence.dto.ChartModificationsPerTrackerItemTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartProjectTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByLabelDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsBySeverityDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByStatusAndSeverityDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsTrendDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerSummaryDto;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerTrendDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Chart queries returning trend, summary and gantt data; all reads, with no write methods declared
 * here.
 */
public interface ChartDao extends BaseDao {

	/**
	 * Time dependent constants
	 */
	public static final int TIMEDEP_NONE	  = 0; // Ignores the time dependencies
	/**
	 * Time dependency modes passed as the int timeDependency argument of getGanttActivities;
	 * TIMEDEP_NONE ignores time dependencies.
	 */
	public static final int TIMEDEP_OVERDUE   = 1; // @see getGanttActivities
	/**
	 * Overtime mode for the timeDependency argument of getGanttActivities.
	 */
	public static final int TIMEDEP_OVERTIME  = 2; // @see getGanttActivities
	/**
	 * Planned mode for the timeDependency argument of getGanttActivities.
	 */
	public static final int TIMEDEP_PLANNED   = 3; // @see getGanttActivities

	/**
	 * Order by constants
	 */
	public static final int ORDERBY_NONE	  = 0;
	/**
	 * Sort modes passed as the int sortOption argument of getGanttActivities; ORDERBY_NONE leaves
	 * the order unspecified.
	 */
	public static final int ORDERBY_ID		  = 1;
	/**
	 * Sort by category for the sortOption argument of getGanttActivities.
	 */
	public static final int ORDERBY_CATEGORY  = 2;
	/**
	 * Sort by start date for the sortOption argument of getGanttActivities.
	 */
	public static final int ORDERBY_STARTDATE = 3;
	/**
	 * Sort by end date for the sortOption argument of getGanttActivities.
	 */
	public static final int ORDERBY_ENDDATE   = 4;
	/**
	 * Sort by completion for the sortOption argument of getGanttActivities; the values from 0 to 5
	 * are the whole range defined here.
	 */
	public static final int ORDERBY_COMPLETE  = 5;

	/**
	 * Overview list of statistics for projects
	 *
	 * @param projectIds
	 * @return
	 */
	public List<ChartProjectTrendDto> getProjectsTrend(Collection<?> projectIds);

	/**
	 * Detailed list of statistics for projects
	 *
	 * @param projectIds
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public List<ChartProjectTrendDto> getProjectsTrend(Collection<?> projectIds, Date startDate, Date endDate);

	/**
	 * Overview list of statistics for a specific Document/Wiki
	 *
	 * @param artifactId
	 * @return
	 */
	public List<ChartArtifactTrendDto> getArtifactTrend(Integer artifactId);

	/**
	 * Detailed list of statistics for a specific Document/Wiki
	 *
	 * @param artifactId
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public List<ChartArtifactTrendDto> getArtifactTrend(Integer artifactId, Date startDate, Date endDate);

	/**
	 *
	 * Overview list of statistics for a list of Document/Wiki
	 *
	 * @param artifactIds
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public List<ChartArtifactsTrendDto> getArtifactsTrend(List<Integer> artifactIds, Date startDate, Date endDate);

	/**
	 * Overview list of statistics about the status of trackers
	 *
	 * @param trackerIds
	 * @param workingDate
	 * @return
	 */
	public List<ChartTrackerSummaryDto> getTrackerSummary(List<Integer> trackerIds, Date workingDate);

	/**
	 * List of timelined statistics about the status of the items in the given trackers
	 *
	 * @param trackerTypeId
	 * @param trackers - a list of trackers
	 * @param startDate - not null
	 * @param endDate - not null
	 */
	public List<ChartTrackerTrendDto> getTrackerTrend(Integer trackerTypeId, List<TrackerDto> trackers, Date startDate, Date endDate);

	/**
	 * List of timelined statistics about how many issues of each tracker were created and resolved in a selected timeframe
	 *
	 * There is no limit on the number of trackers in the list.
	 *
	 * @param trackerIds - project and tracker(s)
	 * @param startDate  - start of the timeline
	 * @param endDate    - end of the timeline
	 * @param timeZone - timezone of the current user to return the result aggregated into correct day section (using observed offset).
	 * @return a list of days and how many issues were created/resolved on each day. Days where there is no issues are skipped.
	 */
	public List<ChartTrackerItemsTrendDto> getTrackerItemsTrend(Collection<?> trackerIds, Date startDate, Date endDate, TimeZone timeZone);

	/**
	 * List of trackers and how many issues each label associated with
	 *
	 * Only the status is the label referenced specified will be counted
	 *
	 * @param labelId - NOT NULL - the field (label) to count by
	 * @param trackerTypeId  - NOT NULL - type of the trackers
	 * @param trackerIds    - list of trackers
	 * @return list of label items
	 */
	public List<ChartTrackerItemsByLabelDto> getTrackerItemsByLabel(Integer labelId, Integer trackerTypeId, List<Integer> trackerIds);

	/**
	 * List of trackers and how many issues each label - and "no value" - associated with
	 *
	 * Only the status is the label referenced specified will be counted
	 *
	 * @param labelId - NOT NULL - the field (label) to count by
	 * @param trackerTypeId  - NOT NULL - type of the trackers
	 * @param trackerIds    - list of trackers
	 * @param groupByStatus - if true the counts are grouped by status too (not when the label is the status)
	 * @return list of label items
	 */
	public List<ChartTrackerItemsByLabelDto> getTrackerItemsByLabel(Integer labelId, Integer trackerTypeId, List<Integer> trackerIds, boolean groupByStatus);

	/**
	 * Returns list of items for each Status (labelId).
	 * Each grouping item contains the list of item ids for each severity. For now it is only a list of severity (id, name) pairs.
	 * The caller must decide what information should be gathered / aggregated.
	 *
	 * @param trackerTypeId
	 * @param trackerIds
	 * @param date
	 * @return
	 */
	public List<ChartTrackerItemsBySeverityDto> getTrackerItemsBySeverity(Integer trackerTypeId, List<Integer> trackerIds, Date date);

	/**
	 * Returns how many times an Tracker Item was modified.
	 * If trackerIds is null, then all trackers of the type will be taken into account, otherwise they will be limited.
	 *
	 * @param trackerTypeId - the type of the trackers
	 * @param trackerIds - list of trackers to account.
	 * @return returns a list of ItemIds and the corresponding modification times.
	 */
	public List<ChartModificationsPerTrackerItemTrendDto> getModificationsPerTrackerItemTrend(Integer trackerTypeId, List<Integer> trackerIds);

    /**
     * List of trackers and their items by status and severity
     *
     * @param projectId - project id (or trackerIds)
     * @param trackerIds  - list of trackers (or projectId)
     * @param trackerTypeId    - type of the trackers
     * @param startDate - NOT NULL date when the data is queried from
     * @param endDate - NOT NULL - date when the data is queried to
     * @return list of label items aggregated by status and severity
     */
    public List<ChartTrackerItemsByStatusAndSeverityDto> getTrackerItemsByStatusAndSeverity(Integer projectId, List<Integer> trackerIds, Integer trackerTypeId, Date startDate, Date endDate);

	/**
	 * List of trackers and the count of issues for each resolution and
	 * reference field value (user of component).
	 *
	 * Note: For correct results SINGLE REFERENCE must be L10N_REFERENCE field type!
	 *
	 * @param tracker - the tracker
	 * @param resolutionFieldId - the resolution field to build query
	 * @return list of trackers and their items by resolution and field value items.
	 */
	public <T extends NamedDto> Map<T, Map<NamedDto, Integer>> getTrackerItemCountByRefFieldValueAndResolution(
			UserDto user, TrackerDto tracker, T nullTarget, Integer resolutionFieldId, Criteria criteria);

	/**
	 * List of trackers and the count of issues for each resolution and
	 * reference field value (user of component).
	 *
	 * Note: For correct results SINGLE REFERENCE must be L10N_REFERENCE field type!
	 *
	 * @param tracker - the tracker
	 * @param resolutionFieldId - the resolution field to build query
	 * @param fieldCriteria - additional criteria on the reference field (not visible)
	 * @return list of trackers and their items by resolution and field value items.
	 */
	public <T extends NamedDto> Map<T, Map<NamedDto, Integer>> getTrackerItemCountByRefFieldValueAndResolution(UserDto user,
			TrackerDto tracker, T nullTarget, Integer resolutionFieldId, Criteria criteria, Criteria fieldCriteria, Criteria filterCriteria);

	/**
	 * Returns list of start date and end date counted from scheduledDate to targetDate,
	 * grouped by category, and owner.
	 *
	 * @param projectIds List of id of project related to gantt chart
	 * @return
	 */
	public List<ChartGanttActivityDto> getGanttActivities(List<Integer> projectIds);

	/**
	 * List of activities calculated from a start-date to a total duration.
	 * Only the sub-data will be returned, the master data will be aggregated into the selection.
	 *
	 * The following parameters manipulate the master result-set which will be aggregated into a gantt-chart data result.
	 *
	 * @param projectIds - array of project ids
	 * @param trackerTypeId - items of trackers of this type (null: task trackers)
	 * @param trackerItemIds - only these items, if not empty
	 * @param assigneeId - assigned to this user id (-1: to nobody)
	 * @param categoryId - in this category id (-1: in none)
	 * @param statusId - in this status id (-1: in none)
	 * @param notStatus - true: not in that status instead
	 * @param timeDependency - handling of time
	 * @param timeDependencyDate - the date the time dependency compares with
	 * @param startDate - when the task starts
	 * @param endDate - end of the displayed range
	 * @param sortOption - sort the dataset by this column
	 * @return
	 */
	public List<ChartGanttActivityDto> getGanttActivities(List<Integer> projectIds, Integer trackerTypeId, List<Integer> trackerItemIds, Integer assigneeId, Integer categoryId,
			Integer statusId, Boolean notStatus, int timeDependency, Date timeDependencyDate, Date startDate, Date endDate, int sortOption);

	/**
	 * Returns the statuses for the given projects
	 *
	 * @param projectIds
	 * @return
	 */
	public List<ChartGanttOptionDto> getGanttStatuses(List<Integer> projectIds);

	/**
	 * Returns the labels depending from the projectIds and
	 * labelId
	 *
	 * @param projectIds
	 * @param labelId
	 * @return
	 */
	public List<ChartGanttOptionDto> getGanttLabels(List<Integer> projectIds, Integer labelId);

	/**
	 * Returns the stats for the passed projects for the passed time span
	 *
	 * @param projectIds
	 *            the array of the filtered project ids
	 * @param workingDate
	 *            the UTC time for the current duration
	 * @return
	 */
	public ChartGanttStatsDto getGanntStats(List<Integer> projectIds, Date workingDate);

	/**
	 * Calculates the commit trend for the SCM commits.
	 *
	 * @param repositoryIds
	 *            The repository ids the commits were done
	 * @return
	 */
	public List<ChartCommitTrendDto> getCommitTrend(Collection<?> repositoryIds, Boolean groupByUser);

	/**
	 * Calculates the commit trend for the SCM commits. The range is limited by the two dates.
	 *
	 * @param repositoryIds
	 *            The repository ids the commits were done
	 * @param startDate
	 *            The older time limit for the commits
	 * @param endDate
	 *            The newer time limit for the commits
	 * @return
	 */
	public List<ChartCommitTrendDto> getCommitTrend(Collection<?> repositoryIds, Boolean groupByUser, Date startDate, Date endDate);

}
