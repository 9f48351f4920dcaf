/*
 * Sets out the persistence operations for tracker items. These cover create, update, delete and
 * remove, lookups by id, tracker, user, criteria, parent and reference, history and baseline
 * queries, and updates to stored items after a tracker's layout or choice options change. Many
 * queries share one parameter pattern: the acting UserDto, a Set<Flag> filter, a limit and a list
 * of field ids. The flag set and field id constants declared here fit straight into those
 * parameters.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventListDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Combines four generic DAO contracts. TrackerItemDto fills every entity slot and
 * TrackerItemRevisionDto is the revision type, so one implementation must satisfy all four for the
 * same entity class.
 */
public interface TrackerItemDao extends BaseDao<TrackerItemDto>, VersionedReferableDao<TrackerItemDto, TrackerItemRevisionDto>, CriteriaDao<TrackerItemDto>,
		IndexedDao<TrackerItemDto> {

	/**
	 * Time filter codes as plain ints from 0 to 9, each one distinct. Because the type is int,
	 * nothing here rejects a value outside that range.
	 */
	int TF_NOFILTER = 0;
	int TF_OVERDUE = 1;
	int TF_TODAY = 2;
	int TF_TODAY_AND_OVERDUE = 3;
	int TF_TOMORROW = 4;
	int TF_NEXT_7_DAYS = 5;
	int TF_NEXT_7_DAYS_AND_OVERDUE = 6;
	int TF_CURRENT_MONTH = 7;
	int TF_OVERTIME = 8;
	int TF_DELAYED = 9;

	/**
	 * Holds exactly two flags, Deleted and Closed, in an unmodifiable view. Calling add or remove
	 * on it throws UnsupportedOperationException, so a caller that needs a different flag set must
	 * copy it first, for example with EnumSet.copyOf.
	 */
	Set<Flag> ONLY_OPEN = Collections.unmodifiableSet(EnumSet.of(Flag.Deleted, Flag.Closed));

	/**
	 * Each of these is an immutable one-element field id list made with Collections.singletonList.
	 * They can be passed directly wherever a List<Integer> of field ids is expected, and a callee
	 * cannot change them.
	 */
	List<Integer> SUBMITTED_BY = Collections.singletonList(Integer.valueOf(6));
	List<Integer> ASSIGNED_TO = Collections.singletonList(Integer.valueOf(5));
	List<Integer> SUPERVISED_BY = Collections.singletonList(Integer.valueOf(32));
	/**
	 * Built from the first element of each of the three lists above, giving 6, 5, 32 in that
	 * order. Changing one of those constants changes this list too, and this list is also
	 * unmodifiable.
	 */
	List<Integer> DEFAULT_MEMBER_FIELDS = Collections.unmodifiableList(Arrays.asList(SUBMITTED_BY.get(0), ASSIGNED_TO.get(0), SUPERVISED_BY.get(0)));

	void checkParent(TrackerItemDto trackerItemDto);

	/**
	 * The create and update methods from BaseDao are redeclared here for TrackerItemDto. Each
	 * comes in a single-item form and a collection form.
	 */
	@Override
	void create(TrackerItemDto trackerItemDto);

	@Override
	void create(Collection<? extends TrackerItemDto> trackerItemDtos);

	@Override
	void update(TrackerItemDto trackerDto);

	@Override
	void update(Collection<? extends TrackerItemDto> trackerDtoCollection);

	void updateOrdinal(TrackerItemDto trackerDto);

	void updateAsModified(TrackerItemDto trackerItem);

	void updateAsModified(Collection<? extends TrackerItemDto> trackerItems);

	void clearFlags(Collection<? extends TrackerItemDto> trackerItems);

	/**
	 * delete takes only ids and no user, while remove below also takes the acting UserDto. The
	 * collection forms accept Collection<?>, so element types are not checked at compile time.
	 */
	void delete(Integer id);

	void delete(Collection<?> ids);

	void remove(UserDto currentUser, Integer trackerItemOrId);

	void remove(UserDto currentUser, Collection<?> trackerItemOrIds);

	TrackerItemDto checkItem(IdentifiableDto trackerItemDto);

	Directory getTrackerOutline(Integer trackerId);

	Map<Integer, ReleaseId> getTrackerItemParagraphs(Integer trackerItemId);

	/**
	 * Takes the tracker, the target parent item, a Position and the dragged items, and returns an
	 * Integer-to-Integer map. The dragged items come as a collection, so several can be placed in
	 * one call.
	 */
	Map<Integer, Integer> getOrdinals(TrackerDto tracker, TrackerItemDto parentTrackerItem, Position position,
			Collection<? extends TrackerItemDto> trackerItemUnderDrag);

	/**
	 * includeClosed and includeDeleted are separate switches. usedFieldIds is a List<Integer> of
	 * the same kind as the field id constants above.
	 */
	List<TrackerItemDto> findById(UserDto currentUser, Collection<?> ids, boolean includeClosed, boolean includeDeleted, List<Integer> usedFieldIds);

	Integer findCreatedAfterCount(Date date);

	List<TrackerItemDto> findByTracker(Integer trackerId);

	/**
	 * The findByTrackers overloads grow one step at a time: flags, then a limit, then sub-item,
	 * deletion and field id options, then an extra Criteria. The PaginatedDtoList forms below
	 * mirror these steps and also take a page argument.
	 */
	List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, Set<Flag> flags);

	List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, Set<Flag> flags, int limit);
	
	List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, Set<Flag> flags, int limit, boolean withSubItems, boolean includeDeleted,
			List<Integer> usedFieldIds);

	List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, Set<Flag> filterFlags, int limit, Criteria extraCriteria,
			boolean withSubItems, boolean includeDeleted, List<Integer> usedFieldIds);

	PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, Set<Flag> filterFlags, PaginatedDtoList<?> page);

	PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, Set<Flag> filterFlags, int limit, PaginatedDtoList<?> page);

	PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackerIds, Set<Flag> filterFlags, int limit, boolean withSubItems,
			boolean includeDeleted, List<Integer> usedFieldIds, PaginatedDtoList<?> page);

	/**
	 * This overload takes the offset and limit as ints instead of a page object. Its trackerIds is
	 * typed Collection<Integer> rather than Collection<?>.
	 */
	PaginatedDtoList<TrackerItemDto> findByCriteria(UserDto user, Collection<Integer> trackerIds, Criteria criteria,
			Set<Flag> filterFlags, int offset, int limit);

	List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria, Set<Flag> usedFlags);

	/**
	 * The three findSubItems overloads add, in turn, a flag set and a tracker id filter to the
	 * parent lookup.
	 */
	List<TrackerItemDto> findSubItems(UserDto currentUser, TrackerItemDto parent);

	List<TrackerItemDto> findSubItems(UserDto currentUser, TrackerItemDto parent, Set<Flag> usedFlags);

	List<TrackerItemDto> findSubItems(UserDto currentUser, TrackerItemDto parent, Collection<?> trackerIds, Set<Flag> usedFlags);

	/**
	 * parent is typed Object here, unlike the TrackerItemDto parent of findSubItems, and the
	 * result is a list of revisions, not items.
	 */
	List<TrackerItemRevisionDto> getChildrenRevisions(UserDto currentUser, Object parent);

	List<TrackerItemDto> findRelatedIssues(UserDto currentUser, Integer taskId, List<Integer> usedFieldIds);

	/**
	 * Finds all the issues which have worklogs for the specified parent issue and all of its children.
	 * 
	 * If the {@code startDate} and {@code endDate} parameter is specified, the method finds only those issues which have worklogs in the specified time
	 * interval.
	 * 
	 * @param parent
	 *            The parent item.
	 * @param trackerIds
	 *            The list of tracker ids to filter for. If {@code null}, the method searched in all the available trackers.
	 * @param startDate
	 *            If specified, only the issues which have worklogs from the specified {@code startDate} are included in the search. {@code null} if no date
	 *            restriction is to be applied.
	 * @param endDate
	 *            If specified, only the issues which have worklogs till the specified {@code endDate} are included in the search. {@code null} if no date
	 *            restriction is to be applied.
	 * @param flags
	 *            The extra filter for the search.
	 * @return The list of issues which have worklogs for the specified {@code parent}.
	 */
	List<TrackerItemDto> getWorkLog(UserDto currentUser, TrackerItemDto parent, Collection<?> trackerIds, Date startDate, Date endDate, Set<Flag> flags);

	/**
	 * open is a boxed Boolean, so null is a third possible value beside true and false. The
	 * paginated overload also takes orderByFieldIds and a page typed to TrackerItemDto.
	 */
	List<TrackerItemDto> findByUser(UserDto currentUser, Collection<?> trackerIds, UserDto user, boolean includeWatchItems, Collection<?> userReferenceFieldIds,
			Collection<?> statusIds, Boolean open, Set<Flag> flags, Criteria criteria, int limit);

	PaginatedDtoList<TrackerItemDto> findByUser(UserDto currentUser, Collection<?> trackerIds, UserDto user, boolean includeWatchItems, Collection<?> userReferenceFieldIds,
			Collection<?> statusIds, Boolean open, Set<Flag> flags, Criteria criteria, int limit, Collection<?> orderByFieldIds, PaginatedDtoList<TrackerItemDto> page);

	/**
	 * The getReferringIssues overloads differ in how the referred item is given: by id, as an item
	 * with a filter DTO, or as a revision. The revision form returns revisions and takes a
	 * TrackerItemFlagsOption in place of a Set<Flag>.
	 */
	List<TrackerItemDto> getReferringIssues(UserDto user, Integer referredId,
			Map<Integer, List<Integer>> referenceFieldIds, Collection<?> statusIds, Set<Flag> flags, Criteria extraCriteria, int limit);

	List<TrackerItemDto> getReferringIssues(UserDto user, TrackerItemDto referred, TrackerItemReferenceFilterDto trackerItemReferenceFilterDto);

	List<TrackerItemRevisionDto> getReferringIssues(UserDto user, TrackerItemRevisionDto referredRevision,
			Map<Integer, List<Integer>> referenceFieldIds, Collection<?> trackerIds, TrackerItemFlagsOption flagsOption, int limit);

	List<TrackerItemRevisionDto> findTrackerItemBaselines(UserDto user, TrackerItemDto trackerItem);

	List<ArtifactDto> findBaselinesContainingItemRevision(UserDto user, VersionReferenceDto<? extends TrackerItemDto> trackerItemRev);

	List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection<?> trackerIds, int numberOfItems);

	List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection<?> trackerIds, int numberOfItems, Date referenceDate);

	/**
	 * Takes the same parameter list as the first findByUser, with the member in the position of
	 * the user whose items are searched.
	 */
	List<TrackerItemDto> findRecentUserItems(UserDto user, Collection<?> trackerIds, UserDto member, boolean includeWatchItems, Collection<?> userReferenceFieldIds,
			Collection<?> statusIds, Boolean open, Set<Flag> flags, Criteria criteria, int limit);

	List<TrackerItemHistoryEventListDto> getItemHistoryEventsList(Collection<?> trackerItemIdList);

	List<TrackerItemHistoryEventDto> getRecentItemHistoryEventsList(Collection<?> trackerItemIdList);

	List<TrackerItemDto> findSubscribedBy(UserDto user);

	List<Integer> getAllTaskIdsInProject(ProjectDto project);

	Integer verifyTaskId(Integer taskId);

	List<IdentifiableFieldValueDto> findNotIndexedFieldValues(Integer trackerItemId, boolean searchWordRemoved);

	List<List<Integer>> findTrackerParentTaskHierarchy(Integer trackerId);

	/**
	 * The choiceOptions map has the same shape as the inner maps of removedTrackerChoiceOptions in
	 * the two update methods below. getReferenceToChoiceValueMapping maps in the opposite
	 * direction, from ReferenceDto to Integer.
	 */
	Map<Integer, ReferenceDto<?>> getChoiceValueToReferenceMapping(
			Map<Object, TrackerChoiceOptionDto> choiceOptions, Collection<? extends ReferenceFilterDto> referenceFilterDtos);

	Map<ReferenceDto<?>, Integer> getReferenceToChoiceValueMapping(TrackerLayoutLabelDto trackerLayoutLabelDto);

	/**
	 * Both tracker-wide update methods throw SQLException, a checked exception that callers must
	 * catch or rethrow. They take the same user, tracker, group hierarchy node and removed-options
	 * map. One takes the new layout and the other a set of affected field ids.
	 */
	void updateTrackerItemsAfterTrackerLayoutChange(UserDto user, TrackerDto tracker, GroupHierarchy.Node groupHierarchy,
			TrackerLayoutDto newLayout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> removedTrackerChoiceOptions) throws SQLException;

	void clearColumns(Integer trackerId, List<NamedDto> columns);

	void deleteFieldValues(Integer trackerItemId, List<Integer> choiceFieldIds);

	void deleteFieldReferences(Integer trackerItemId, List<Integer> referenceFieldIds);

	void updateTrackerItemsAfterChoiceOptionChange(UserDto user, TrackerDto tracker, GroupHierarchy.Node groupHierarchy,
			Set<Integer> affectedFieldIds, Map<Integer, Map<Object, TrackerChoiceOptionDto>> removedTrackerChoiceOptions) throws SQLException;

	/**
	 * Takes no arguments, so it cannot be limited to one tracker or one item.
	 */
	void clearCache();
}
