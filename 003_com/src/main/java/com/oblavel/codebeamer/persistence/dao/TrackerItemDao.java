/*
 * Declares the persistence contract for tracker items. It covers single and batch writes, lookups
 * by id, tracker, user and criteria, per-user and per-project statistics, history events and task
 * hierarchies. It also covers the work run after a tracker layout changes. Many finders take an
 * int filterRange or timeRange, alongside the TF_ int constants declared at the top. Paged finders
 * take a PaginatedDtoList describing the request and return a PaginatedDtoList of items.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventListDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserProjectItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemsGroupedByProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface TrackerItemDao extends BaseDao<TrackerItemDto>, ReferableDao<TrackerItemDto>, CriteriaDao<TrackerItemDto>,
		IndexedDao<TrackerItemDto> {

	/**
	 * The eleven TF_ codes are distinct ints from 0 to 10, yet some share bits, so a test such as
	 * (range & TF_OVERDUE) != 0 is true for 1, 3, 5, 7 and 9.
	 */
	public static final int TF_NOFILTER = 0;

	public static final int TF_OVERDUE = 1;

	public static final int TF_TODAY = 2;

	/**
	 * TF_TODAY | TF_OVERDUE evaluates to 2 | 1 = 3.
	 */
	public static final int TF_TODAY_AND_OVERDUE = TF_TODAY | TF_OVERDUE;

	public static final int TF_TOMORROW = 4;

	/**
	 * 4 | 1 evaluates to 5, the same value as TF_TOMORROW | TF_OVERDUE.
	 */
	public static final int TF_NEXT_7_DAYS = 4 | 1;

	/**
	 * The literal 6 equals TF_TODAY | TF_TOMORROW, that is 2 | 4.
	 */
	public static final int TF_NEXT_7_DAYS_AND_OVERDUE = 6;

	/**
	 * 7 equals TF_OVERDUE | TF_TODAY | TF_TOMORROW, that is 1 | 2 | 4.
	 */
	public static final int TF_CURRENT_MONTH = 7;

	/**
	 * From 8 on the codes simply count up: 9 is 8 | 1 and 10 is 8 | 2.
	 */
	public static final int TF_OVERTIME = 8;

	public static final int TF_DELAYED = 9;

	public static final int TF_WAITING_FOR_APPROVAL = 10;

	public void checkParent(TrackerItemDto trackerItemDto);

	public void create(TrackerItemDto dto);

	public void create(Collection<TrackerItemDto> items);

	public void update(TrackerItemDto dto);

	public void update(Collection<TrackerItemDto> items);

	/**
	 * updateAsModified and updateAggregated are kept apart from update, each with single and
	 * collection forms; the collection form of updateAggregated accepts any subtype of
	 * TrackerItemDto.
	 */
	public void updateAsModified(TrackerItemDto item);

	public void updateAsModified(Collection<TrackerItemDto> items);

	public void updateAggregated(TrackerItemDto item);

	public void updateAggregated(Collection<? extends TrackerItemDto> items);

	/**
	 * delete and remove are separate id-based pairs, each with a single Integer form and an
	 * untyped Collection<?> form.
	 */
	public void delete(Integer id);

	public void delete(Collection<?> ids);

	public void remove(Integer id);

	public void remove(Collection<?> ids);

	/**
	 * Takes any IdentifiableDto and returns a TrackerItemDto, so a generic reference can be
	 * resolved to an item.
	 */
	public TrackerItemDto checkItem(IdentifiableDto reference);

	public List<TrackerItemDto> findById(UserDto user, Collection<?> ids, boolean fetchStats, boolean eagerLoadQueries, List<Integer> fieldIds);

	public Integer findCreatedAfterCount(Date timeFrom);

	public List<TrackerItemDto> findByTracker(Integer trackerId);

	/**
	 * The findByTrackers overloads add parameters in steps: filterRange, then icludeHidden,
	 * includeClosed and fieldIds. Each step has a List form and a paged PaginatedDtoList form.
	 */
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, boolean fetchStats);

	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, boolean fetchStats, int filterRange);

	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, boolean fetchStats, int filterRange, boolean icludeHidden,
			boolean includeClosed, List<Integer> fieldIds);

	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, boolean fetchStats, PaginatedDtoList<?> page);

	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, boolean fetchStats, int filterRange,
			PaginatedDtoList<?> page);

	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, boolean fetchStats, int filterRange, boolean icludeHidden,
			boolean includeClosed, List<Integer> fieldIds, PaginatedDtoList<?> page);

	/**
	 * Unlike the other paged finders, this one takes page and perPage as ints and a
	 * Collection<Integer> of tracker ids rather than Collection<?>.
	 */
	public PaginatedDtoList<TrackerItemDto> findByCriteria(UserDto user, Collection<Integer> trackerIds, Criteria criteria, int page, int perPage);

	public List<TrackerItemDto> findSubItems(UserDto user, TrackerItemDto item);

	public List<TrackerItemDto> findRelatedIssues(UserDto user, Integer associationTypeId, List<Integer> associationDirections);

	public List<TrackerItemDto> findByUser(UserDto user, Collection<?> trackerIds, int filterRange);

	/**
	 * The four select flags, otherUser and projectIds are the same set taken by getUserItemStats
	 * and getUserProjectItemStats below; here the result is paged.
	 */
	public PaginatedDtoList<TrackerItemDto> findByUser(UserDto user, Collection<?> trackerIds, int filterRange, boolean selectAssigned, boolean selectSubmitted,
			boolean selectSupervised, boolean selectWatched, UserDto otherUser, Collection<?> projectIds, PaginatedDtoList<TrackerItemDto> page);

	public List<TrackerItemDto> findByUser(UserDto user, Collection<?> trackerIds, int filterRange, boolean selectAssigned, boolean selectSubmitted,
			boolean selectSupervised, UserDto useDefaultRolesIfNull);

	public List<TrackerItemDto> findAssignedItemsByUser(UserDto user, Collection<?> trackerIds, int filterRange);

	public List<TrackerItemDto> findSubmittedItemsByUser(UserDto user, Collection<?> trackerIds, int timeRange);

	public List<TrackerItemDto> findSupervisedItemsByUser(UserDto user, Collection<?> trackerIds, int timeRange);

	/**
	 * getUserItemStats returns one UserProjectItemStatsDto, while getUserProjectItemStats returns
	 * a list of them for the same arguments.
	 */
	public UserProjectItemStatsDto getUserItemStats(UserDto user, Collection<?> userTrackerIds, boolean selectAssigned, boolean selectSubmitted,
			boolean selectSupervised, boolean selectWatched, UserDto otherUser, Collection<?> projectIds);

	public List<UserProjectItemStatsDto> getUserProjectItemStats(UserDto user, Collection<?> trackerIds, boolean selectAssigned, boolean selectSubmitted,
			boolean selectSupervised, boolean selectWatched, UserDto otherUser, Collection<?> projectIds);

	/**
	 * Both getUserItemsStats and getUserItemsStatsGroupByProjects have a short form with only user
	 * and tracker ids, and a long form adding includeClosed, otherUser and projectIds.
	 */
	public UserTrackerItemStatsDto getUserItemsStats(UserDto user, Collection<?> trackerIds, boolean includeClosed, UserDto otherUser, Collection<?> projectIds);

	public UserTrackerItemStatsDto getUserItemsStats(UserDto user, Collection<?> trackerIds);

	public List<UserTrackerItemsGroupedByProjectDto> getUserItemsStatsGroupByProjects(UserDto user, Collection<?> trackerIds);

	public List<UserTrackerItemsGroupedByProjectDto> getUserItemsStatsGroupByProjects(UserDto user, Collection<?> trackerIds, boolean includeClosed,
			UserDto otherUser, Collection<?> projectIds);

	public List<TrackerStatsDto> getItemsStats(UserDto targetUser, Collection<?> projectIds, Collection<?> trackerIds, boolean calculateTimePeriodStats);

	/**
	 * Writes rather than reads: it takes target user ids and a Date and returns nothing.
	 */
	public void createDailyStats(Collection<?> targetUserIds, Date date);

	public List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection<?> trackerIds, int maxItems);

	/**
	 * Adds a since Date to the three-argument form above.
	 */
	public List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection<?> trackerIds, int maxItems, Date since);

	public List<TrackerItemDto> findRecentUserItems(UserDto user, Collection<?> userTrackerIds, boolean selectAssigned, boolean selectSubmitted,
			boolean selectSupervised, boolean selectWatched, int limit);

	/**
	 * Both take item ids; the first returns TrackerItemHistoryEventListDto entries and the second
	 * plain TrackerItemHistoryEventDto entries.
	 */
	public List<TrackerItemHistoryEventListDto> getItemHistoryEventsList(Collection<?> itemIds);

	public List<TrackerItemHistoryEventDto> getRecentItemHistoryEventsList(Collection<?> itemIds);

	/**
	 * Find TrackerItems, which the User has subscribed as task
	 *
	 * @param subscriber
	 * @return
	 */
	public List<TrackerItemDto> findSubscribedBy(UserDto subscriber);

	public List<Integer> getAllTaskIdsInProject(ProjectDto project);

	/**
	 * Verify that the TaskId is one of CodeBeamer Item.
	 *
	 * @param taskId
	 * @return TaskId
	 */
	public Integer verifyTaskId(Integer taskId);

	public List<IdentifiableFieldValueDto> findNotIndexedFieldValues(Integer trackerId, boolean isReindexingNeeded);

	/**
	 * The result for one task id comes back as nested lists of integer ids rather than as dtos.
	 */
	public List<List<Integer>> findTrackerParentTaskHierarchy(Integer taskId);

	/**
	 * The inverse of getReferenceToChoiceValueMapping.
	 *
	 * @see this#getReferenceToChoiceValueMapping(TrackerLayoutLabelDto)
	 * @param choiceOptions
	 * @param associationType
	 * @return
	 */
	public Map<Integer, ReferenceDto> getChoiceValueToReferenceMapping(Map<Object, TrackerChoiceOptionDto> choiceOptions, AssociationTypeDto associationType);

	/**
	 * Gets the ids of available (referencable) objects as keys and their choice values as values.
	 *
	 * @param fieldLabel
	 * @return Map with <id, choiceValue> pairs.
	 */
	public Map<ReferenceDto, Integer> getReferenceToChoiceValueMapping(TrackerLayoutLabelDto fieldLabel);

	/**
	 * Takes choice options keyed first by Integer and then by Object, the same shape
	 * TrackerLayoutDao.getTrackerChoiceOptions returns. It is the only method here declared to
	 * throw SQLException, which callers must handle.
	 */
	public void updateTrackerItemsAfterTrackerLayoutChange(UserDto user, TrackerDto tracker, GroupHierarchy.Node trackerNode, TrackerLayoutDto layout,
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions) throws SQLException;

	/**
	 * clearColumns takes NamedDto fields, while deleteFieldValues and deleteFieldAssocs take lists
	 * of Integer ids; all three are scoped to one tracker id.
	 */
	public void clearColumns(Integer trackerId, List<NamedDto> fieldsToClear);

	public void deleteFieldValues(Integer trackerId, List<Integer> ids);

	public void deleteFieldAssocs(Integer trackerId, List<Integer> tmpIds);
}
