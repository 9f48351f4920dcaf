package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Persistence contract for the activity log. Reads take a project id collection, an optional date
 * range and a filter map keyed by an Integer with Integer collections as values; writes accept one
 * entry or a whole collection.
 */
public interface ActivityLogDao {

    /**
     * Add new record to the activity log
     *
     * @param entityBean activity entry and version info
     */
    public void create(ActivityLogEntryDto<?> entityBean);

    /**
     * Add new records to the activity log
     *
     * @param records the activity log items
     */
    public void create(Collection<? extends ActivityLogEntryDto<?>> records);

    /**
     * Return the number of activity log entries for the selected projects.
     *
     */
    public int countLogEntries(Collection<?> projectIds, Date fromDate, Date toDate, Map<Integer, Collection<Integer>> activityLogFilter);

    /**
     * Return list of activity log entries for the selected projects.
     * The latest activity will be the first on the list.
     *
     * @param projectIds to fetch the entries for.
     * @param fromDate first date to query, null to get everything since the begin of times
     * @param toDate last date to query, null to get up to now
     * @param itemsFilter which can disable loading of certain activity types
     * @param pageNumber which page to fetch
     * @param pageSize how many activity entries per page
     *
     * @return List<ActivityLogEntryDto<?>>
     */
    public List<ActivityLogEntryDto<?>> getLogEntries(final UserDto user, final Collection<?> projectIds, Date fromDate, Date toDate, Map<Integer, Collection<Integer>> itemsFilter, int pageNumber, int pageSize);

    /**
     * Returns the activity trend for the specified projects between two dates:
     * a dictionary of activity count every day
     * starting from the beginning of the specified dates.
     *
     * @param projectIds the projects to generate the activity trend for
     * @param fromDate first date to include
     * @param toDate last date to include
     */
    public Map<Integer, SortedMap<Date, Integer>> getActivityTrend(final Collection<?> projectIds, Date fromDate, Date toDate);

	/**
	 * Returns a map from an Integer key to an Integer value for the given projects and date range;
	 * maxResults is passed as an Integer, so callers may supply null. The javadoc above
	 * getActivityTrend does not describe this method.
	 */
	public Map<Integer, Integer> findMostActiveProjects(Collection<?> projectIds, Date fromDate, Date toDate, Integer maxResults);
}
