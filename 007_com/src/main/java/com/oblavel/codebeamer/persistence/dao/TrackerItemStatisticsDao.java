package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsByUserDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.TrackerItemDeadlines;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Statistics related methods of tasks
 */
public interface TrackerItemStatisticsDao {

	/**
	 * Interface implemented by classes which want to execute a custom logic while generating
	 * any item statistics
	 */
	public interface ItemStatsBuilder {

		/**
		 * Called before the items are processed with the requested field IDs.
		 *
		 * @param deadlines The deadlines
		 * @param referenceFields The requested field IDs
		 */
		void init(TrackerItemDeadlines deadlines, List<Integer> referenceFields);

		/**
		 * Called when the statistics of an item is created. Could be called several times for a single item, since there is
		 * one {@link TrackerItemFieldHandler} per field used in the JSP.
		 *
		 * @param item The task that has some relation to the collection object
		 *
		 * @param fieldHandler the field
		 */
		void add(TrackerItemDto item, TrackerItemFieldHandler fieldHandler);

		/**
		 * Called when the completed walking through all items or related actions are done.
		 * An implementation might do some last-minute analysis or structuring the collected data.
		 */
		void finish();
	}

	/**
	 * Interface implemented by classes which want to execute a custom logic while generating
	 * any user related item statistics
	 */
	public interface UserItemStatsBuilder extends ItemStatsBuilder {

		/**
		 * Called before the tasks are processed
		 *
		 * @param fields The IDs of the fields used for grouping (we need them to be sure their value is filled in)
		 * @param user The current user
		 * @param subscribed The IDs of the items the user is subscribed to
		 * @param deadlines The deadlines
		 * @param submitter if true the items submitted by the user are counted too
		 * @param onlyDirect only the items that refer to the user directly
		 */
		void init(List<Integer> fields, UserDto user, Set<Integer> subscribed, boolean submitter, boolean onlyDirect, TrackerItemDeadlines deadlines);
	}

	/**
	 * Group name used for the summed row across all groups; a real group with this name would
	 * collide with it.
	 */
	public static final String TOTAL_STATS_NAME = "Total";

	/**
	 * Asks for stats on the version label only; the null list means no sub-field restriction, so
	 * readers must expect a null value.
	 */
	public static final Map<Integer, List<Integer>> RELEASE_ITEMS = Collections.singletonMap(TrackerItemFieldHandler.VERSION_LABEL_ID, (List<Integer>) null);

	/**
	 * Read-only placeholder group with ID 0 and -1 as its second value, told apart from
	 * TEAM_BACKLOG only by that second value; both are shared, so they must not be changed.
	 */
	public static final ReferenceDto<?> RELEASE_ONLY = new ReadOnlyReferenceDto<ReferenceDto<?>>(new ReferenceDto<>(0, -1, "Release only"));

	/**
	 * Read-only placeholder group for items without a team, using 0 for both values; equality
	 * checks against RELEASE_ONLY rely on that differing second value.
	 */
	public static final ReferenceDto<?> TEAM_BACKLOG = new ReadOnlyReferenceDto<ReferenceDto<?>>(new ReferenceDto<>(0, 0, "Team Backlog"));

	/**
	 * Records whether release team stats were made by the scheduled daily run or on request, so
	 * both kinds can be told apart for the same day.
	 */
	public enum ReleaseTeamStatsCreationType {
		AUTOMATIC, MANUAL;
	}

	/**
	 * Creates one stats snapshot per tracker for the given baseline date; calling twice for the
	 * same date may store duplicate snapshots.
	 */
	public void createDailyStats(final Collection<TrackerDto> trackers, final Date baselineDate);

	/**
	 * Same as the two-argument form, but the stats are tagged with how they were created.
	 */
	public void createDailyStats(final Collection<TrackerDto> trackers, final Date baselineDate, final ReleaseTeamStatsCreationType creationType);

	/**
	 * Writes team stats for each release at the given date; an empty ID list writes nothing.
	 */
	public void createReleaseTeamStats(List<Integer> releaseIds, Date date, ReleaseTeamStatsCreationType creationType);

	/**
	 * build a statistics of tasks
	 * @param user the current user
	 * @param trackers the trackers for which the stats needs to be generated
	 * @param restricted the items to restrict the assigned-to counts to
	 * @param groupByProject group the stats by project
	 * @param includingAssignedTo count the items assigned to the user too
	 * @param includingSubscribers count the items the user is subscribed to too
	 * @param loadTotalAndOpened load the total and open counts too
	 * @return a list of tasks statistics
	 */
	public List<TrackerStatsDto> getItemsStats(UserDto user, Collection<?> trackers, Collection<?> restricted, boolean groupByProject, boolean includingAssignedTo, boolean includingSubscribers, boolean loadTotalAndOpened);

	/**
	 * build statistics of tasks assigned to the user
	 * @param user the current user
	 * @param fields the fields containing the user reference
	 * @param targetUser the final user
	 * @param onlyDirectUserItems only the items that refer to the user directly
	 * @param projects the projects for which the stats needs to be generated
	 * @param trackers the trackers for a project
	 * @param cmdb if not null, only CMDB (true) or only tracker (false) items
	 * @return
	 */
	public UserItemStatsDto getUserItemStats(UserDto user, Collection<?> fields, UserDto targetUser, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<Flag> flags, Criteria forAllItems);

	/**
	 * build statistics of tasks assigned to the user
	 * @param user the current user
	 * @param fields the fields containing the user reference
	 * @param targetUser the final user
	 * @param onlyDirectUserItems only the items that refer to the user directly
	 * @param projects the projects for which the stats needs to be generated
	 * @param trackers the trackers for a project
	 * @param cmdb if not null, only CMDB (true) or only tracker (false) items
	 * @return statistics grouped by field Id
	 */
	public Map<Integer, UserItemStatsDto> getUserItemStatsByField(UserDto user, Collection<?> fields, UserDto targetUser, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<Flag> flags, Criteria forAllItems);

	/**
	 * build statistics of tasks assigned to the user
	 * @param user the current user
	 * @param fields the fields containing the user reference
	 * @param targetUser the final user
	 * @param onlyDirectUserItems only the items that refer to the user directly
	 * @param projects the projects for which the stats needs to be generated
	 * @param cmdb if not null, only CMDB (true) or only tracker (false) items
	 * @return statistics grouped by project
	 */
	public Map<ProjectDto, UserItemStatsDto> getUserItemStatsByProject(UserDto user, Collection<?> fields, UserDto targetUser, boolean onlyDirectUserItems, Collection<?> projects, Boolean cmdb, Set<Flag> flags, Criteria forAllItems);

	/**
	 * build statistics of tasks assigned to the user by project and field
	 * @param user the current user
	 * @param fields the fields containing the user reference
	 * @param targetUser the final user
	 * @param onlyDirectUserItems only the items that refer to the user directly
	 * @param projects the projects for which the stats needs to be generated
	 * @param cmdb if not null, only CMDB (true) or only tracker (false) items
	 * @return statistics grouped by e project and field Id
	 */
	public Map<ProjectDto, Map<Integer, UserItemStatsDto>> getUserItemStatsByProjectAndField(UserDto user, Collection<?> fields, UserDto targetUser, boolean onlyDirectUserItems, Collection<?> projects, Boolean cmdb, Set<Flag> flags, Criteria forAllItems);

	/**
	 * build statistics of tasks assigned to the user
	 * @param user the current user
	 * @param fields the fields containing the user reference
	 * @param targetUser the final user
	 * @param onlyDirectUserItems only the items that refer to the user directly
	 * @param projects the projects for which the stats needs to be generated
	 * @param trackers the trackers for a project
	 * @param cmdb if not null, only CMDB (true) or only tracker (false) items
	 * @param builders an instance of {@link ItemStatsBuilder} which will be notified by the DAO when
	 * it sees a task which is assigned to the given user
	 */
	void buildUserItemsStats(UserDto user, Collection<?> fields, UserDto targetUser, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<Flag> flags, Criteria forAllItems, UserItemStatsBuilder ...builders);

	/**
	 * build a statistics of tasks assigned by the currently logged in user
	 *
	 * @param user the current user
	 * @param flags flags can be used to filter tasks
	 * @return a statistics of tasks assigned by the currently logged in user
	 */
	public TrackerItemStatsByUserDto getUserTrackerItemsStats(UserDto user, Set<Flag> flags);

	/**
	 * Get the number of items submitted by the current user.
	 *
	 * @param user the current user
	 * @param flags
	 */
	public Integer getUserTrackerItemsSubmittedByStats(/*in*/ UserDto user, Set<Flag> flags);

	/**
	 * Get the number of issues assigned to the current user.
	 *
	 * @param loggedInUser
	 * @param flags
	 * @return
	 */
	public abstract Integer getUserTrackerItemsAssignedToStats(/*in*/ UserDto loggedInUser, Set<Flag> flags);

	/**
	 * Get the number of issues assigned to the current user.
	 *
	 * @param loggedInUser
	 * @param flags
	 * @return
	 */
	public abstract Integer getUserTrackerItemsOpenStats(/*in*/ UserDto loggedInUser, Set<Flag> flags);

	/**
	 * Get the number issues which are subscribed by the current user
	 *
	 * @param loggedInUser
	 * @param flags
	 * @return
	 */
	public abstract Integer getUserTrackerItemsSubscribedStats(/*in*/ UserDto loggedInUser, Set<Flag> flags);

	/**
	 *
	 * @param user
	 * @param allItems
	 * @param types
	 * @return itemId -> assocTypeId -> revisionId -> stats
	 *
	 * e.g.
	 * {9113={206={32645=[6 / 5 , 0], 32647=[2 / 1 , 0], 32649=[8 / 8 , 0]}, 227={32659=[1 / 0 , 0]}}}
	 *
	 * Stats structure in case of a baseline of two outgoing task.
	 * Associations:
	 * 6 story is associated with 5 revisions of tests. Therefore the 5 revisions of tests has been passed and the statistics are 6 / 5.
	 * In the second row 2 defect is associated with 1 revision of tests. Therefore the 1 revisions of tests has been passed and the statistics are 2 / 1.
	 * 8 requirement is associated with 8 revision of tests, the 8 revision of tests has been passed and the statistics are 8 / 8.
	 */
	public Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto user, Criteria allItems, Collection<?> types, boolean resolvedCountsAsClosed);

	/**
	 * given a list of tasks, create a map of stats
	 * @param user Currently logged in user
	 * @param items The items whose statistics will be calculated.
	 * @param refFieldsInTrackers The field ids ( which may be virtual ) by who - issueId map will be grouped
	 * @param types The tracker types
	 * @param flags The flags that can be used to filter the items
	 * @param resolvedCountsAsClosed Whether resolved items count as closed
	 * @return the statistics of the issues of the selected fields of selected trackers, grouped by field
	 */
	public Map<Integer, TrackerItemStatsDto> getReferringIssueStats(UserDto user, Collection<?> items, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria allItems, /*deprecated*/ boolean resolvedCountsAsClosed);

	/**
	 * Creates statistics grouped by the specified field
	 * @param user The current user
	 * @param itemIds The IDs of the items for which the statistics shall be calculated
	 * @param refFieldsInTrackers The IDs of the fields used for grouping
	 * @param types The tracker types
	 * @param flags Flags
	 * @param forAllItems The criteria that selects the items to calculate the statistics
	 * @param resolvedCountsAsClosed Whether resolved items count as closed.
	 * @return fieldId -> groupId -> itemsGrouped by issueType
	 */
	public Map<Integer, Map<String, TrackerItemStatsDto>> getReferringIssueStatsGroupedByField(UserDto user, Collection<?> itemIds, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria forAllItems, boolean resolvedCountsAsClosed);

	/**
	 * Creates statistics grouped by the specified field and issueType
	 * @param user The current user
	 * @param itemIds The IDs of the items for which the statistics shall be calculated ( or NULL if {@code forAllItems} is sufficient )
	 * @param refFieldsInTrackers The IDs of the fields used for grouping
	 * @param types The tracker types
	 * @param allowedFlags Flags
	 * @param forAllItems The criteria that selects the items to calculate the statistics
	 * @param resolvedCountsAsClosed Whether resolved items count as closed.
	 * @return fieldId -> groupId -> issueType -> statsValues
	 *
	 * e.g.:
	 * {
	 *  'fieldId':{
	 *   'Active':{
	 *    '206':'3 / 3', $ For the 206 issueType your selection 3 are active and these 3 items has 3 downstream item which represent 3 in downstream coverage column.
	 *    '227':'3 / 3'
	 *   }
	 *   'Closed':{
	 *    '206':'1 / 1',
	 *    '208':'2 / 1'
	 *   }
	 *  }
	 * }
	 */
	public Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto user, Collection<?> itemIds, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> allowedFlags, Criteria forAllItems, boolean resolvedCountsAsClosed);

	/**
	 * Generate the aggregated and unaggregated statistics for the referenced items per tracker format and field
	 *
	 * @param user the currently logged in user
	 * @param revision the current item revision
	 * @param refFieldsInTrackers the list of the fields to query
	 * @param types the tracker types referenced by the given fields
	 * @param allowedFlags flags
	 * @return the statistics for the traces (e.g. test runs)
	 */
	public Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto user, TrackerItemRevisionDto revision, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> allowedFlags, boolean resolvedCountsAsClosed);

	/**
	 * build a statistics of the requested tasks fields
	 * @param user the current user
	 * @param items the tasks
	 * @param refFieldsInTrackers the id of the fields
	 * @param types the tracker types
	 * @param builders an instance of {@link ItemStatsBuilder} which will be notified by the DAO when
	 * it sees a task with an other task, which is related to the given task
	 */
	void buildReferringIssueStats(UserDto user, Collection<?> items, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria forAllItems, ItemStatsBuilder... builders);

	/**
	 * Like buildReferringIssueStats, but also counts test run items, capped at limit test
	 * items.
	 */
	void buildReferringTestRunIssueStats(UserDto user, Collection<?> items, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria forAllItems, Collection<NamedDto> targetItemReleases, int limit, ItemStatsBuilder... builders);

	/**
	 * build a statistics of the historical revision.
	 *
	 * The statistics generator should consider the version history of tracker items.
	 * Associated tracker items with the same revision history like the given item should be ignored,
	 * associated tracker items with a newer (or older?) version than the revision should be considered.
	 *
	 * @param user the current user
	 * @param item the tracker item revision
	 * @param refFieldsInTrackers the id of the fields
	 * @param types the tracker types
	 * @param builders an instance of {@link ItemStatsBuilder} which will be notified by the DAO when
	 * it sees a task with an other task, which is related to the given task
	 */
	public void buildHistoricReferringIssueStats(UserDto user, TrackerItemRevisionDto item, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, ItemStatsBuilder... builders);

	/**
	 * Creates statistics grouped by the specified field
	 * @param user The current user
	 * @param basedOnBaseline The baseline used as base for the stats
	 * @param itemIds The item IDs for whom the statistics shall be determined.
	 * @param refFieldsInTrackers The field IDs used for grouping
	 * @param types The tracker types. The statistics will be grouped per those types.
	 * @param flags Flags for filtering the items
	 * @return The aggregated number of items per tracker.
	 */
	public Map<Integer, Map<String, TrackerItemStatsDto>> getReferringIssueStatsGroupedByField(UserDto user, Baseline basedOnBaseline, Collection<?> itemIds, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, boolean resolvedCountsAsClosed);

	/**
	 * Tracker item trace stats (e.g. Test Runs) is only relevant in case of the baseline contains a marker
	 * to specify the label value.
	 * @param baseline only when the baseline requires the trace stats (e.g. contains a test case run query)
	 */
	public Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto loggedInUser, Baseline baseline, Collection<?> targets, Collection<?> types, Set<Flag> allowedFlags, boolean resolvedCountsAsClosed);

	/**
	 * Tracker item trace stats (e.g. Test Runs) is only relevant in case of the baseline contains a marker
	 * to specify the label value.
	 *
	 * The targets, excludedFields are optional, depends on the logic. If both is null then return with empty map. Always return empty if no Test Run field.
	 *
	 * @param loggedInUser the current user
	 * @param baseline only when the baseline requires the trace stats (e.g. contains a test case run query)
	 * @param targets collection of the target items
	 * @param types Optional tracker types to which narrow the search.
	 * @param allowedFlags allowed flags
	 * @param resolvedCountsAsClosed whether resolved items count as closed
	 * @param excludedFields Optional list of field ids to leave out of the search.
	 */
	Map<Integer, Map<String, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto loggedInUser, Baseline baseline, Collection<?> targets, Collection<?> types, Set<Flag> allowedFlags, boolean resolvedCountsAsClosed, Collection<Integer> excludedFields);

	/**
	 * Baseline form of buildReferringIssueStats: field values are read as they were in the
	 * baseline, not as they are now, and each builder is notified the same way.
	 */
	void buildBaselineReferringIssueStats(final UserDto user, final Baseline baseline, final Collection<?> itemIds, final Map<Integer, List<Integer>> refFieldsInTrackers, final Collection<?> types, final Set<Flag> allowedFlags, ItemStatsBuilder... builders);

	/**
	 * Returns a map where the releaseId is the key and the value is a collection of issue types.
	 * @param releaseIds The IDs of releases
	 * @return The map where the Release Id is the key and Version field values -> all issue types the values is ever associated with
	 */
	Map<Integer, Set<TrackerTypeDto>> getVersionIssueTypes(Collection<?> releaseIds);

	/**
	 * Returns a set of issue types that are part of the team release stats table.
	 * @param team The team
	 * @return The team release stats types
	 */
	Map<Integer, Set<TrackerTypeDto>> getTeamReleaseStatsTypes(ReferableDto team, Collection<?> releaseIds);

	/**
	 * Returns the daily item stats per type of the team in the given releases, between the given dates.
	 * @param team The team
	 * @param releases The releases (or their IDs)
	 * @param types The tracker types (or their IDs) to include
	 * @param from The first day
	 * @param until The last day
	 * @param appendToday Whether to append the stats of today
	 * @param excludeStatuses Items with these status flags are left out
	 * @return The map where the release ID is the key and the value is the stats per day and type
	 */
	Map<Integer, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> getTeamReleaseStats(ReferableDto team, Collection<?> releases, Collection<?> types, Date from, Date until,
			boolean appendToday, Set<Flag> excludeStatuses);

	/**
	 * Returns a set of issue types that are part of the team release stats table.
	 * @param user
	 * @param releaseIds The release IDs
	 * @param teams The teams
	 * @return The team release stats types
	 */
	Map<Integer, Map<ReferenceDto<?>, Set<TrackerTypeDto>>> getReleaseTeamStatsTypes(UserDto user, Collection<?> releaseIds, Collection<? extends ReferableDto> teams);

	/**
	 * @param releaseIds release items value ids
	 * @param startDate The start date of the report.
	 * @param endDate The end date of the report.
	 * @param typeIds The selected issue types.
	 * @return Versions * Daily proposed version stats of each type.
	 *
	 * The result will look like e.g.:
	 * {
	 *   '5146': {
	 *     'Thu Jan 20 00:00:00 CET 2022':{
	 *       '206':'1 / 0',
	 *       '210':'2 / 1'
	 *     },
	 *     'Fri Jan 21 00:00:00 CET 2022':{
	 *       '206':'0 / 0',
	 *       '210':'26 / 22'
	 *     },
	 *     'Sat Jan 22 00:00:00 CET 2022':{
	 *       '206':'1 / 0',
	 *       '210':'0 / 0'
	 *     }
	 *   },
	 *   '4854': {
	 *     'Thu Jan 20 00:00:00 CET 2022':{
	 *       '206':'1 / 0',
	 *       '210':'2 / 1'
	 *     },
	 *     'Fri Jan 21 00:00:00 CET 2022':{
	 *       '206':'0 / 0',
	 *       '210':'26 / 22'
	 *     },
	 *     'Sat Jan 22 00:00:00 CET 2022':{
	 *       '206':'1 / 0',
	 *       '210':'0 / 0'
	 *     }
	 *   }
	 * }
	 */
	Map<Integer, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>> getVersionIssueStats(Collection<?> releaseIds, Collection<?> typeIds, Date startDate, Date endDate, boolean appendToday, Set<Flag> skipFlags);

	/**
	 * @param releaseIds release items value ids
	 * @param startDate The start date of the report.
	 * @param endDate The end date of the report.
	 * @param typeIds The selected issue types.
	 * @return Versions * Team * Daily, proposed version, team stats of each type.
	 *
	 * e.g.:
	 * {
	 *  '4854':{
	 *   '3851':{
	 *    'Thu Jan 20 00:00:00 CET 2022':{
	 *     '208':'1 / 0',
	 *     '238':'0 / 0',
	 *     '206':'1 / 0'
	 *    },
	 *    'Fri Jan 21 00:00:00 CET 2022':{
	 *     '208':'2 / 1',
	 *     '238':'0 / 0',
	 *     '206':'0 / 0'
	 *    },
	 *    'Sat Jan 22 00:00:00 CET 2022':{
	 *     '208':'26 / 22',
	 *     '238':'0 / 0',
	 *     '206':'0 / 0'
	 *    }
	 *   },
	 *   '171117':{
	 *    'Thu Jan 20 00:00:00 CET 2022':{
	 *     '208':'0 / 0',
	 *     '238':'2 / 0',
	 *     '206':'0 / 0'
	 *    },
	 *    'Fri Jan 21 00:00:00 CET 2022':{
	 *     '208':'0 / 0',
	 *     '238':'0 / 0',
	 *     '206':'1 / 0'
	 *    },
	 *    'Sat Jan 22 00:00:00 CET 2022':{
	 *     '208':'0 / 0',
	 *     '238':'0 / 0',
	 *     '206':'0 / 0'
	 *    }
	 *   }
	 *  }
	 * }
	 */
	Map<Integer, Map<ReferenceDto<?>, SortedMap<Date, Map<TrackerTypeDto, TrackerItemStatsDto>>>> getReleaseTeamStats(UserDto user, Collection<?> releaseIds, Collection<? extends ReferableDto> teams, Collection<?> typeIds, Date startDate, Date endDate, boolean appendToday, Set<Flag> skipFlags);

	/**
	 * @param releaseItemIds release items value ids
	 * @param typeIds The selected issue types.
	 * @return Versions * Team proposed version, team stats of each type.
	 *
	 * e.g.:
	 * {
	 *  '4854':{
	 *   '3851':{
	 *    '208':'29 / 22',
	 *    '238':'2 / 0',
	 *    '206':'2 / 0'
	 *   },
	 *   '171117':{
	 *    '208':'0 / 0',
	 *    '238':'0 / 0',
	 *    '206':'0 / 0'
	 *   }
	 *  }
	 * }
	 */
	Map<Integer, Map<ReferenceDto<?>, Map<TrackerTypeDto, TrackerItemStatsDto>>> getReleaseTeamStats(UserDto user, Collection<?> releaseItemIds, Collection<? extends ReferableDto> teams, Collection<?> typeIds, Set<Flag> skipFlags, Criteria forAllItems, boolean resolvedCountsAsClosed);

	/**
	 * @return a Map of issueId and (super)typeId
	 *
	 * e.g.: {8624=329, 8640=298, 8642=298, 8643=298, 8644=301}
	 */
	public Map<Integer, Integer> getTrackerItemIdsAndFlags(final Criteria criteria);
}
