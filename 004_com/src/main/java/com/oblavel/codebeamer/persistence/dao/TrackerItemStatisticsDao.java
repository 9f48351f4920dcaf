package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserItemStatsDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.TrackerItemDeadlines;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * DAO methods to query Tracker Item statistics
 */
public interface TrackerItemStatisticsDao {
	
	/**
	 * Fixed names used to tell a single item's statistics apart from the totals. Changing them
	 * alters every key that uses them.
	 */
	String ITEM_STATS_NAME = "Item";
	String TOTAL_STATS_NAME = "Total";
	
	/**
	 * A normal {@link ItemStatsBuilder} instance may only be used to create item statistics
	 * without taking into account any computed field and the user's membership in any of the fields. 
	 */
	interface ItemStatsBuilder {
		/**
		 * Initializes the builder. Ensures that the added tracker items were visited
		 * at a consistent moment of time.
		 * 
		 * @param deadlines the date ranges used for statistics (delayed items, et cetera)
		 */
		void init(TrackerItemDeadlines deadlines);

		/**
		 * Includes a tracker item into the stats creation process of a builder.
		 * The per tracker item overhead may be completely avoided if the caller ensures
		 * that the builder was initialized before adding any items. 
		 * 
		 * @param trackerItem the tracker item to include in statistics
		 * @param fieldHandler an optional {@link TrackerItemFieldHandler} for the item
		 */
		void add(TrackerItemDto trackerItem, TrackerItemFieldHandler fieldHandler);
	}
	
	/**
	 * A {@link UserItemStatsBuilder} instance may be used to create item statistics
	 * taking into account any computed field and the user's membership in any of the fields.
	 * The user reference fields must be provided ahead of initialization. 
	 */
	interface UserItemStatsBuilder extends ItemStatsBuilder {
		/**
		 * Initializes the builder. Ensures that the added tracker items were visited
		 * at a consistent moment of time.
		 * 
		 * @param member Compute memberships as if the fields were filled by this user
		 * @param includeWatchItems whether being a watcher would be considered a membership
		 *   or not
		 * @param includeClosed whether to include closed tracker items
		 * @param deadlines the date ranges used for statistics (delayed items, et cetera)
		 */
		void init(List<Integer> fieldIds, UserDto member, boolean includeWatchItems, boolean includeClosed,
				TrackerItemDeadlines deadlines);
	}

	/**
	 * Saves the derived tracker item status counts for the given date to the database.
	 * The implementation MUST ensure that if the supplied {@code createDate}
	 * already exists for an entry, then that entry is deleted and created anew.
	 * If the supplied {@code createDate} is 'null', then the entries will be
	 * marked as deleted rather than actually deleted. Further, the implementation
	 * is expected to delete any entries that, while don't have the supplied
	 * {@code createDate}, impose a status count reset or can contradict with the new
	 * entries unambiguously. In particular, resetting {@code epicCount} or {@code featureCount}
	 * to zero requires all 'Statuses' be reset.
	 * 
	 * @param trackers the trackers for which to create daily stats
	 * @param createDate the date for which to create the stats
	 */
	void createDailyStats(Collection<TrackerDto> trackers, Date createDate);

	/**
	 * Gathers statistics about the tracker item status counts
	 * for the specified {@code trackers}.
	 * 
	 * @param projectIds the tracker set
	 * @param includeClosed whether to include closed items in the counts
	 * @return list of trackerId &lt;=&gt; lists of statusId &lt;=&gt; count maps
	 */
	List<TrackerStatsDto> getItemsStats(UserDto currentUser, Collection<?> projectIds, Collection<?> statusIds, boolean includeClosed);

	/**
	 * closed is a Boolean with three states: true, false or null. The other parameters mirror
	 * TrackerItemDao.findByUser.
	 */
	UserItemStatsDto getUserItemStats(UserDto currentUser, Collection<?> trackerIds,
			UserDto member, boolean includeWatchItems, Collection<?> userReferenceFieldIds,
			Collection<?> statusIds, Boolean closed, Set<Flag> flags, Criteria extraCriteria);

	/**
	 * Returns the same statistics split per user reference field, keyed by field id.
	 */
	Map<Integer, UserItemStatsDto> getUserItemStatsByField(UserDto currentUser, Collection<?> trackerIds, UserDto member,
			boolean includeWatchItems, Collection<?> userReferenceFieldIds, Collection<?> statusIds,
			Boolean closed, Set<Flag> flags, Criteria extraCriteria);

	/**
	 * Returns the statistics split per project. This overload has no user reference field list.
	 */
	Map<ProjectDto, UserItemStatsDto> getUserItemStatsByProject(UserDto currentUser, Collection<?> trackerIds, UserDto member,
			boolean includeWatchItems, Collection<?> statusIds, Boolean closed, Set<Flag> flags,
			Criteria extraCriteria);

	/**
	 * Nests the field split inside the project split.
	 */
	Map<ProjectDto, Map<Integer, UserItemStatsDto>> getUserItemStatsByProjectAndField(UserDto user, Collection<?> trackerIds,
			UserDto member, boolean includeWatchItems, Collection<?> statusIds, Boolean closed,
			Set<Flag> flags, Criteria criteria);

	/**
	 * Feeds the matching items into every builder given. This avoids running one query per
	 * statistic, and no result is returned.
	 */
	void buildUserItemsStats(UserDto currentUser, Collection<?> trackerIds, UserDto member,
			boolean includeWatchItems, Collection<?> userReferenceFieldIds, Collection<?> statusIds,
			Boolean closed, Set<Flag> flags, Criteria extraCriteria, UserItemStatsBuilder ... builders);

	/**
	 * Finds all the children {@code references} and gets the referring items stats
	 * (Bug/Features/Task/Test/... statistics, etc). All the referring items are filtered by they're assigned trackers.
	 * 
	 * @param currentUser the current user
	 */
	Map<Integer, Map<String, Map<String, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto currentUser, Criteria extraCriteria,
			Collection<?> trackerIds, boolean searchWordRemoved);
	
	/**
	 * Finds all the children {@code references} and counts all the referring items
	 * (Bug/Features/Task/Test/... statistics, etc) found. All the referring items are filtered by they're assigned trackers.
	 * 
	 * @param currentUser the current user
	 */
	Map<Integer, TrackerItemStatsDto> getReferringIssueStats(UserDto currentUser, Collection<?> trackerIds,
			Map<Integer, List<Integer>> referenceFields, Collection<?> statusIds, Set<Flag> flags, Criteria extraCriteria, boolean searchWordRemoved);

	/**
	 * Finds all the children {@code references} and counts all the referring items (grouped by they're reference field)
	 * (Bug/Features/Task/Test/... statistics, etc) found. All the referring items are filtered by they're assigned trackers.
	 * 
	 * @param currentUser the current user
	 * @param referenceFields A list of reference fields to filter for
	 * @param statusIds
	 *            A filter for the returned items (by status). If {@code null}, no status-based filtering will be applied.
	 */
	Map<Integer, Map<String, TrackerItemStatsDto>> getReferringIssueStatsGroupedByField(UserDto currentUser, Collection<?> trackerIds, Map<Integer, List<Integer>> referenceFields,
			Collection<?> statusIds, Set<Flag> flags, Criteria extraCriteria, boolean searchWordRemoved);

	/**
	 * Finds all the children {@code references} and counts all the referring items (grouped by they're tracker name)
	 * (Bug/Features/Task/Test/... statistics, etc) found. All the referring items are filtered by they're assigned trackers.
	 * 
	 * @param currentUser the current user
	 * @param referenceFields A list of reference fields to filter for
	 * @param statusIds
	 *            A filter for the returned items (by status). If {@code null}, no status-based filtering will be applied.
	 */
	Map<Integer, Map<String, Map<String, TrackerItemStatsDto>>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto currentUser, Collection<?> trackerIds, Map<Integer, List<Integer>> referenceFields,
			Collection<?> statusIds, Set<Flag> flags, Criteria extraCriteria, boolean searchWordRemoved);
	
	/**
	 * Finds all the children {@code references} for the revision specified by {@code trackerItemRevisionDto}, counts all the referring items (grouped by they're tracker
	 * name)  (Bug/Features/Task/Test/... statistics, etc) found. All the referring items are filtered by they're assigned trackers.
	 * 
	 * @param user the current user
	 * @param trackerItemRevisionDto The revision of a tracker item for whom the children {@code TrackerItemReferenceDto references} records should be found
	 * @param referenceFields A list of reference fields to filter for
	 * @param statusIds
	 *            A filter for the returned items (by status). If {@code null}, no status-based filtering will be applied.
	 */
	Map<String, Map<String, TrackerItemStatsDto>> getReferringIssueStatsGroupedByFieldAndIssueType(UserDto user, TrackerItemRevisionDto trackerItemRevisionDto, 
			Map<Integer, List<Integer>> referenceFields, Collection<?> statusIds, Set<Flag> flags, boolean searchWordRemoved);
	
	/**
	 * Builder-based counterpart of the getReferringIssueStats family. Every builder receives the
	 * same referring items.
	 */
	void buildReferringIssueStats(UserDto currentUser, Collection<?> trackerIds,
			Map<Integer, List<Integer>> referenceFields, Collection<?> statusIds, Set<Flag> flags,
			Criteria extraCriteria, ItemStatsBuilder ... builders);

	/**
	 * Historic variant that counts referring items for a given item revision rather than the
	 * current item.
	 */
	void buildHistoricReferringIssueStats(UserDto user, TrackerItemRevisionDto trackerItemRevisionDto,
			Map<Integer, List<Integer>> referenceFields, Collection<?> statusIds, Set<Flag> flags, ItemStatsBuilder ... builders);

	/**
	 * Finds all the issue types for the given versions.
	 * 
	 * @param versionIds the versions to search for
	 * 
	 * @return a map version id =&gt; issue type DTOs
	 */
	Map<Integer, Set<TrackerTypeDto>> getVersionIssueTypes(Collection<?> versionIds);

	/**
	 * Results are keyed by version id. Within each version, a sorted date map runs over the range
	 * atFrom to atTo, with statistics by name.
	 */
	Map<Integer, SortedMap<Date, Map<String, TrackerItemStatsDto>>> getVersionIssueStats(Collection<?> versionIds, Collection<?> trackerIds, Date atFrom,
			Date atTo);

	/**
	 * Returns item ids mapped to their flags for the items that match the criteria.
	 */
	Map<Integer, Integer> getTrackerItemIdsAndFlags(Criteria criteria);

}
