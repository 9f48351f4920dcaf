package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventListDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemsWithFieldValuesDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableExtendedFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionStatus;

/**
 * Combines the base, versioned-reference, criteria and index DAO contracts for items. The
 * column-map update overloads take keys of TrackerItemDaoImpl.Param, so this interface depends on
 * that implementation class. Many id parameters are Collection<?>, so the compiler does not check
 * their element type.
 */
public interface TrackerItemDao extends BaseDao<TrackerItemDto>, VersionedReferableDao<TrackerItemDto, TrackerItemRevisionDto>, CriteriaDao<TrackerItemDto>, IndexedDao<TrackerItemDto> {
	/**
	 * Time filter codes 0 to 9. They are plain codes, not bit masks: TF_TODAY_AND_OVERDUE is 3,
	 * which equals 1|2, but TF_NEXT_7_DAYS_AND_OVERDUE is 6, not 5|1. Never combine them with |.
	 */
	public static final int TF_NOFILTER = 0;
	public static final int TF_OVERDUE = 1;
	public static final int TF_TODAY = 2;
	public static final int TF_TODAY_AND_OVERDUE = 3;
	public static final int TF_TOMORROW = 4;
	public static final int TF_NEXT_7_DAYS = 5;
	public static final int TF_NEXT_7_DAYS_AND_OVERDUE = 6;
	public static final int TF_CURRENT_MONTH = 7;
	public static final int TF_OVERTIME = 8;
	public static final int TF_DELAYED = 9;

	/**
	 * Length limit for item names, 255.
	 */
	public static final int NAME_MAX_LENGTH = 255;

	/**
	 * Holds exactly Flag.Deleted and Flag.Closed. It is unmodifiable, so a caller needing another
	 * flag set must copy it, for example with EnumSet.copyOf, rather than add to it.
	 */
	public static final Set<Flag> ONLY_OPEN = Collections.unmodifiableSet(EnumSet.of(Flag.Deleted, Flag.Closed));

	/**
	 * Each of these four lists has exactly one element and cannot be modified, so each can be
	 * passed directly as a memberFields argument.
	 */
	public static final List<Integer> SUBMITTED_BY = Collections.singletonList(6);
	public static final List<Integer> ASSIGNED_TO = Collections.singletonList(5);
	public static final List<Integer> SUPERVISED_BY = Collections.singletonList(32);
	public static final List<Integer> SUBSCRIBED_BY = Collections.singletonList(20);

	/**
	 * Built from the single elements of the lists above, so changing one of those constants
	 * changes this list too. Order is submitted, assigned, supervised, giving [6, 5, 32].
	 */
	public static final List<Integer> DEFAULT_MEMBER_FIELDS = Collections.unmodifiableList(Arrays.asList(
		SUBMITTED_BY.get(0), ASSIGNED_TO.get(0), SUPERVISED_BY.get(0)
	));

	/**
	 * The same three values followed by the subscribed value, giving [6, 5, 32, 20]. It cannot be
	 * modified.
	 */
	public static final List<Integer> DEFAULT_MEMBER_FIELDS_PLUS_SUBSCRIBED = Collections.unmodifiableList(Arrays.asList(
		SUBMITTED_BY.get(0), ASSIGNED_TO.get(0), SUPERVISED_BY.get(0), SUBSCRIBED_BY.get(0)
	));

	/**
	 * Check the <b>parentId</b> and <b>order</b> fields in the specified {@link TrackerItemDto}. If the <b>parentId</b> and <b>order</b>
	 * are unspecified (null), set the <b>parentId</b> and <b>order</b> to the {@link TrackerDto#getRootNode()} with the last free order.
	 * @param item an existing or non-existing {@link TrackerItemDto}
	 */
	void checkParent(TrackerItemDto item);

	/**
	 * Create the specified {@link TrackerItemDto} - with the right ordering.
	 * @param trackerItem a non-existing TrackerItemDto which should be created in the DB.
	 */
	void create(TrackerItemDto trackerItem);

	/**
	 * Create the specified {@link TrackerItemDto}s - with the right ordering. <p>
	 * Creates the items in the specified order. Use {@link #checkParent(TrackerItemDto)} to establish the hierarchy.
	 */
	void create(Collection<? extends TrackerItemDto> items);

	/**
	 * Single and collection forms of update; the Map overloads further down take an explicit
	 * column map.
	 */
	void update(TrackerItemDto trackerItem);

	void update(Collection<? extends TrackerItemDto> items);

	/**
	 * Update the order of the specified {@link TrackerItemDto}.
	 */
	void updateOrdinal(TrackerItemDto item);

	/**
	 * Update the order of the specified {@link TrackerItemDto}s.
	 */
	void updateOrdinals(Collection<? extends TrackerItemDto> items);

	/**
	 * Update the specified {@link TrackerItemDto} as modified.<br>
	 * (Updates the modification data in the database.)
	 */
	void updateAsModified(TrackerItemDto item);

	/**
	 * Update the specified {@link TrackerItemDto}s as modified.<br>
	 * (Updates the modification data in the database.)
	 */
	void updateAsModified(Collection<? extends TrackerItemDto> items);

	/**
	 * Clear the flags of the specified {@link TrackerItemDto}s.
	 */
	void clearFlags(Collection<? extends TrackerItemDto> items);

	/**
	 * Return the names of the specified {@link TrackerItemDto}s.
	 */
	List<NamedDto> getTrackerItemNames(Integer trackerId, Collection<?> ids, Integer limit);

	/**
	 * Update the name of the specified {@link TrackerItemDto}s.
	 */
	void updateTrackerItemName(Collection<? extends TrackerItemDto> items);

	/**
	 * Results are Sets, so each returned id appears once.
	 */
	Set<Integer> delete(Integer id, UserDto lastEditing);

	Set<Integer> delete(Collection<?> ids, UserDto lastEditing);

	/**
	 * The argument order differs from delete: the editing user comes first and a second UserDto,
	 * assignTo, comes last. Both users are UserDto, so swapping them still compiles.
	 */
	Set<Integer> remove(UserDto lastEditing, Integer trackerItemId, UserDto assignTo);

	Set<Integer> remove(UserDto lastEditing, Collection<?> ids, UserDto assignTo);

	/**
	 * Takes whole items rather than ids, unlike delete and remove.
	 */
	Set<Integer> restore(UserDto lastEditing, List<TrackerItemDto> affectedItems);

	/**
	 * Check that the specified {@link IdentifiableDto} represents a {@link TrackerItemDto}.<p>
	 * Return the specified {@link IdentifiableDto}
	 * as {@link TrackerItemDto} if it represents a {@link TrackerItemDto}.
	 */
	TrackerItemDto checkItem(IdentifiableDto dto);

	/**
	 * Return the {@link Directory} structure representing the contents of the <code>tracker</code>.<br>
	 * <b>Note:</b> All items in the <code>tracker</code> are loaded into memory.
	 */
	Directory getTrackerOutline(Integer trackerId);

	/**
	 * Return the {@link Directory} structure representing the contents of the <code>tracker</code>.<br>
	 * <b>Note:</b> All items in the <code>tracker</code> are loaded into memory.
	 */
	Directory getTrackerOutline(Integer trackerId, boolean includeDeleted);

	/**
	 * Return the table of contents of the <code>item</code>
	 */
	Map<Integer, ReleaseId> getTrackerItemParagraphs(Integer itemId);

	/**
	 * Return the table of contents (order) of all the child items of the <code>item</code>.
	 */
	Map<Integer, Integer> getOrdinals(TrackerDto tracker, TrackerItemDto parent, Position position, Collection<? extends TrackerItemDto> items);

	/**
	 * Overload keyed by tracker id, item ids and a directory id instead of DTOs and a Position.
	 */
	Map<Integer, Integer> getOrdinals(Integer trackerId, Collection<?> ids, Integer directoryId);

	/**
	 * Find an item for each specified <code>itemIds</code>.<br>
	 * (The list of items will be sorted according to the specified tracker hierarchy
	 * and ordering.)
	 */
	List<TrackerItemDto> findById(UserDto current, Collection<?> ids, boolean includeDescription, boolean includeImporterFlags, List<Integer> memberFields);

	/**
	 * Gets the number of items created after the given timestamp
	 */
	Integer findCreatedAfterCount(Date date);

	/**
	 * Gets the last item Id in any number of items from the parameterized tracker id
	 */
	Integer findLastItemId(Integer trackerId);

	/**
	 * Find all items for the specified <code>tracker</code>.<br>
	 * (The list of items will be sorted according to hierarchy and ordering.)
	 *
	 * @param trackerId id of the tracker to load the items from.
	 * @return all items for the specified <code>tracker</code>
	 */
	List<TrackerItemDto> findByTracker(Integer trackerId);

	/**
	 * Find all items in the specified <code>trackers</code>.<br>
	 * (The list of items will be sorted according to the specified tracker hierarchy
	 * and ordering.)
	 */
	List<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags);

	/**
	 * Find at most <code>limit</code> items in the specified <code>trackers</code>.<br>
	 * (The list of items will be sorted according to the specified tracker hierarchy
	 * and ordering.)
	 */
	List<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, int limit);

	/**
	 * Find all items in the specified <code>trackers</code>.<br>
	 * (The list of items will be sorted according to the specified tracker hierarchy
	 * and ordering.)
	 */
	List<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, int limit, boolean includeDescription, boolean includeImporterFlags, List<Integer> memberFields);

	/**
	 * Find at most <code>limit</code> items in the specified <code>trackers</code> hierarchically sorted.
	 */
	List<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, int limit, Criteria orderBy, boolean includeDescription, boolean includeImporterFlags, List<Integer> memberFields);

	/**
	 * Find at most <code>PaginatedDtoList.getPageSize()</code> items in the specified <code>trackers</code> with the
	 * <code>PaginatedDtoList.getOffset()</code> hierarchically sorted.
	 */
	PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, PaginatedDtoList<?> page);

	/**
	 * Find at most <code>limit</code> items in the specified <code>trackers</code> sorted.
	 */
	PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, int limit, PaginatedDtoList<?> page);

	/**
	 * Find at most <code>limit</code> items in the specified <code>trackers</code> sorted.
	 */
	PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, int limit, boolean includeDescription, boolean includeImporterFlags, List<Integer> memberFields, PaginatedDtoList<?> page);

	/**
	 * Find at most <code>limit</code> items in the specified <code>trackers</code> satisfying
	 * the specified <code>criteria</code>, starting at <code>offset</code>.
	 */
	PaginatedDtoList<TrackerItemDto> findByCriteria(UserDto current, Collection<Integer> trackerIds, Criteria criteria, Set<Flag> flags, int offset, int limit);

	/**
	 * Three booleans sit side by side at the end; their order is includeDescription,
	 * includeImporterFlags, includeThemes, and swapping them still compiles. drafts is a Boolean,
	 * so null is a third value separate from true and false.
	 */
	PaginatedDtoList<TrackerItemDto> findByCbQlCriteria(UserDto current, CbQLCriteria queryCriteria, Set<Flag> flags, int offset, int limit,
			Collection<?> trackerIds, Boolean drafts, Set<Integer> itemsToBeIncluded, Set<Integer> itemsToBeExcluded, List<Integer> memberFields,
			boolean includeDescription, boolean includeImporterFlags, boolean includeThemes);

	/**
	 * Get parameters for group by criteria.
	 */
	public Map<String, Object> collectCbQLGroupParameters(UserDto userDto, CbQLCriteria criteria, Set<Flag> flags,
			Collection<?> trackers, Boolean includeDrafts, boolean includeDeleted, boolean includeClosed, boolean includeThemes);

	/**
	 * Find group values based on tracker item.
	 * 
	 * @param criteria the query criteria
	 * @param parameters the parameters
	 * @return the list of group values
	 */
	public List<LinkedHashMap<String, Serializable>> findGroupsBasedOnTrackerItemByCbQlCriteria(CbQLCriteria criteria, Map<String, Object> parameters);

	/**
	 * Takes a parameter map of the same type that collectCbQLGroupParameters returns.
	 */
	PaginatedDtoList<CbQLGroupByResultDto> findByGroupAndCbQlCriteria(UserDto current, CbQLCriteria queryCriteria, Set<Flag> flags, int offset, int limit,
			Map<String, Object> parameters, List<Integer> memberFields, QueryContext queryContext);

	/**
	 * Same filters as the paged findByCriteria, but with no offset or limit; it returns only a
	 * count.
	 */
	int countByCriteria(UserDto current, Collection<Integer> trackerIds, Criteria criteria, Set<Flag> flags);

	/**
	 * Has no tracker id restriction beyond what the criteria itself holds.
	 */
	List<TrackerItemDto> findByCriteria(UserDto current, Criteria criteria, Set<Flag> flags);

	/**
	 * Same as above, with the member fields to load.
	 */
	List<TrackerItemDto> findByCriteria(UserDto current, Criteria criteria, Set<Flag> flags, List<Integer> memberFields);
	
	/**
	 * Loads a subset of columns; contrast with findAllColumnsWithoutReferencesByCriteria.
	 */
	List<TrackerItemDto> findOnlyReferenceColumnsByCriteria(UserDto current, Criteria criteria, Set<Flag> flags);

	/**
	 * The converse of findOnlyReferenceColumnsByCriteria.
	 */
	List<TrackerItemDto> findAllColumnsWithoutReferencesByCriteria(UserDto current, Criteria criteria,
			Set<TrackerItemDto.Flag> flags, boolean includeImporterFlags);
	
	/**
	 * Adds summaryOnly after includeImporterFlags; both are booleans, so their order matters.
	 */
	List<TrackerItemDto> findAllColumnsWithoutReferencesByCriteria(UserDto current, Criteria criteria,
			Set<TrackerItemDto.Flag> flags, boolean includeImporterFlags, boolean summaryOnly);
	
	/**
	 * limit is an Integer here, not an int, so null is accepted by the signature.
	 */
	List<TrackerItemDto> findOnlyReferenceColumnsAndDescriptionByCriteria(UserDto current, Criteria criteria,
			Set<TrackerItemDto.Flag> flags, Integer limit, List<Integer> memberFields);

	/**
	 * Find all <code>trackerItems</code> as subItems for the specified <code>parent</code> item
	 * according to the hierarchy and ordering.
	 *
	 * @param parent {@link TrackerItemDto}
	 * @return list of <code>trackerItems</code> as subItems for the specified <code>parent</code> item
	 */
	List<TrackerItemDto> findSubItems(UserDto current, TrackerItemDto parent);

	/**
	 * Adds a flag set to the two-argument form.
	 */
	List<TrackerItemDto> findSubItems(UserDto current, TrackerItemDto parent, Set<Flag> flags);

	/**
	 * Adds a tracker restriction to the flag form.
	 */
	List<TrackerItemDto> findSubItems(UserDto current, TrackerItemDto parent, Collection<?> trackers, Set<Flag> flags);

	/**
	 * Return child items matching flags or view issues permission.
	 */
	PaginatedDtoList<TrackerItemDto> getChildrenPage(UserDto current, TrackerItemDto parent, Collection<?> trackers, Set<Flag> flags, Date since, PaginatedDtoList<?> pager);

	/**
	 * Return child revisions
	 */
	List<TrackerItemRevisionDto> getChildrenRevisions(UserDto current, Object parent);

	/**
	 * Paged form of getChildrenRevisions. parent is typed Object, so the compiler does not check
	 * it.
	 */
	PaginatedDtoList<TrackerItemRevisionDto> getChildrenRevisionsPage(UserDto current, Object parent, PaginatedDtoList<?> pager);

	List<TrackerItemDto> findRelatedIssues(UserDto current, Integer trackerItemId, List<Integer> memberFields);

	/**
	 * Work log bounded by fromDate and toDate, under the same parent, tracker and flag filters as
	 * findSubItems.
	 */
	List<TrackerItemDto> getWorkLog(UserDto current, TrackerItemDto parent, Collection<?> trackers, Date fromDate, Date toDate, Set<Flag> flags, List<Integer> memberFields);

	/**
	 * Return all issues which assigned to, supervised by or submitted by the specified user.
	 */
	List<TrackerItemDto> findByUser(UserDto userDto, Collection<?> trackerIds, UserDto assignedTo,
			boolean ignoreTrackerPermissions, Collection<?> priorities, Collection<?> releases, Boolean isDescending,
			Set<Flag> flags, Criteria orderBy, int limit);

	/**
	 * Takes the same arguments as the list form of findByUser but returns an Integer-to-Integer
	 * map instead of items.
	 */
	Map<Integer, Integer> findByUserStats(UserDto userDto, Collection<?> trackerIds, UserDto assignedTo, boolean ignoreTrackerPermissions,
			Collection<?> priorities, Collection<?> releases, Boolean isDescending, Set<Flag> flags, Criteria orderBy, int limit);

	/**
	 * Return all issues which assigned to, supervised by or submitted by the specified user.
	 */
	PaginatedDtoList<TrackerItemDto> findByUser(UserDto userDto, Collection<?> trackerIds, UserDto assignedTo,
			boolean ignoreTrackerPermissions, Collection<?> priorities, Collection<?> releases, Boolean isDescending,
			Set<Flag> flags, Criteria orderBy, int limit, Collection<?> excludeItemIds, PaginatedDtoList<TrackerItemDto> pager);

	/**
	 * Find all referred <code>TrackerItemDto</code>s which referenced by the specified item
	 *
	 * @param itemId id of the referring item
	 * @return list of referenced <code>TrackerItemDto</code>s
	 */
	List<TrackerItemDto> getReferencedItems(UserDto user, Integer itemId, Collection<?> trackerIds, Collection<?> trackerTypeIds, Set<Flag> flags, Criteria orderBy, int limit);

	/**
	 * Collection form that returns one flat list. Use getReferencedItemsPerReferrer to keep the
	 * results grouped by referring item.
	 */
	List<TrackerItemDto> getReferencedItems(UserDto user, Collection<?> itemIds, Collection<?> trackerIds, Collection<?> trackerTypeIds, Set<Flag> flags, Criteria orderBy, int limit);

	/**
	 * Find all referred <code>TrackerItemDto</code>s which referenced by the specified items
	 *
	 * @param itemIds
	 *            ids of the referring items
	 * @return the referenced <code>TrackerItemDto</code>s per referring item
	 */
	Map<Integer, List<TrackerItemDto>> getReferencedItemsPerReferrer(UserDto user, Collection<?> itemIds, Collection<?> trackerIds, Collection<?> trackerTypeIds, Set<Flag> flags,
			Criteria orderBy, int limit);

	/**
	 * Find all referred <code>TrackerItemDto</code>s of the specified revision.
	 *
	 * @param revision {@link TrackerItemRevisionDto}
	 * @return list of referenced item revisions (if it is an empty list,
	 * well it is because nothing is associated with the item)
	 */
	List<TrackerItemRevisionDto> getReferencedItemRevisions(UserDto user, TrackerItemRevisionDto revision, Collection<?> trackerIds, Collection<?> trackerTypeIds, TrackerItemFlagsOption orOp, int limit);

	/**
	 * Baseline form. It filters with a TrackerItemFlagsOption rather than a Set<Flag>.
	 */
	List<TrackerItemRevisionDto> getReferencedItemRevisions(UserDto user, Baseline baseline, Collection<?> itemIds, Collection<?> trackerIds, Collection<?> trackerTypeIds, TrackerItemFlagsOption orOp, int limit);

	/**
	 * Same as above, grouped by referring item id.
	 */
	Map<Integer, List<TrackerItemRevisionDto>> getReferencedItemRevisionsPerReferrer(UserDto user, Baseline baseline, Collection<?> itemIds, Collection<?> trackerIds, Collection<?> trackerTypeIds, TrackerItemFlagsOption orOp, int limit);

	PaginatedDtoList<TrackerItemDto> getReferringIssuesPage(UserDto user, TrackerItemDto current, Map<Integer, List<Integer>> referenceToFieldIds, Collection<?> trackerIds, Set<Flag> flags, Criteria orderBy, int limit, boolean fetchParents, PaginatedDtoList<?> page);

	/**
	 * Extends the paged form above with onlyCheckedFieldIds and allFieldIds.
	 */
	PaginatedDtoList<TrackerItemDto> getReferringIssuesPage(UserDto user, TrackerItemDto current, Map<Integer, List<Integer>> referenceToFieldIds,
			Collection<?> trackerIds, Set<Flag> flags, Criteria orderBy, int limit, boolean fetchParents, PaginatedDtoList<?> page, List<Integer> onlyCheckedFieldIds, List<Integer> allFieldIds);

	List<TrackerItemDto> getReferringIssues(UserDto user, Integer itemId, Map<Integer, List<Integer>> referenceToFieldIds,
			Collection<?> trackerIds, Set<Flag> flags, Criteria orderBy, int limit);

	/**
	 * Takes a directoryId and trackerTypeIds, while the form at the end of this group takes
	 * trackerIds in that position. The parameter types line up closely enough that a wrong call
	 * may still compile.
	 */
	Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> itemIds, Integer directoryId, Map<Integer, List<Integer>> referenceToFieldIds, Collection<?> trackerTypeIds, Set<Flag> flags, Criteria orderBy, int limit);

	/**
	 * sortDescending is a Boolean, so null is allowed as well as true and false.
	 */
	Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> itemIds, Integer directoryId, Map<Integer, List<Integer>> referenceToFieldIds, Collection<?> trackerTypeIds, Set<Flag> flags, Criteria orderBy, int limit, Boolean sortDescending);

	/**
	 * Adds fetchParents to the form above.
	 */
	Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> itemIds, Integer directoryId, Map<Integer, List<Integer>> referenceToFieldIds, Collection<?> trackerTypeIds, Set<Flag> flags, Criteria orderBy, int limit, Boolean sortDescending, boolean fetchParents);

	Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> itemIds, Map<Integer, List<Integer>> referenceToFieldIds, Collection<?> trackerIds, Set<Flag> flags, Criteria orderBy, int limit);

	/**
	 * All filters are carried in a single TrackerItemReferenceFilterDto.
	 */
	List<TrackerItemDto> getReferringIssues(UserDto user, TrackerItemDto current, TrackerItemReferenceFilterDto criteria);

	/**
	 * Revision form. It filters with a TrackerItemFlagsOption instead of flags and an order.
	 */
	List<TrackerItemRevisionDto> getReferringIssues(UserDto user, TrackerItemRevisionDto current, Map<Integer, List<Integer>> referenceToFieldIds, Collection<?> trackerIds, TrackerItemFlagsOption orOp, int limit);

	PaginatedDtoList<TrackerItemRevisionDto> getReferringIssuesPage(UserDto user, TrackerItemRevisionDto current, Map<Integer, List<Integer>> referenceToFieldIds, Collection<?> trackerIds, TrackerItemFlagsOption orOp, int limit, boolean fetchParents, PaginatedDtoList<?> page);

	/**
	 * Baseline form, grouped by item id.
	 */
	Map<Integer, List<TrackerItemRevisionDto>> getReferringIssues(UserDto user, Baseline baseline, Collection<?> itemIds, Map<Integer, List<Integer>> referenceToFieldIds, Collection<?> trackerTypeIds, TrackerItemFlagsOption orOp, int limit);

	/**
	 * Get a mapping between item names and item ids
	 * @param trackerId the directory id - if null all trackerItems will be searched
	 * @param subtreeRootItemId searching inside a specific tree of trackerItems
	 * @return the mapping item names and item ids
	 */
	public Map<String, Integer> getItemIdLookupMap(Integer trackerId, Integer subtreeRootItemId);

	List<TrackerItemRevisionDto> findTrackerItemBaselines(UserDto current, TrackerItemDto trackerItemDto);

	/**
	 * Same as above, with control over whether descriptions are loaded.
	 */
	List<TrackerItemRevisionDto> findTrackerItemBaselines(UserDto current, TrackerItemDto trackerItemDto, boolean includeDescription);

	/**
	 * Paged by offset and pageSize instead of a PaginatedDtoList.
	 */
	List<TrackerItemDto> findItemsInBaselineByTracker(Integer baselineId, Integer trackerId, int offset, int pageSize);

	/**
	 * Find the VersionReference (baseline, tracker item revision) tuples
	 * located in the specified baseline and already contained in the same tracker.
	 * @param baselineId the identifier of the baseline where we want to find tracker items
	 * @param trackerId the identifier of the tracker where we want to search for items in the baseline
	 * @return a list of VersionReferences
	 */
	List<VersionReferenceDto> findItemsInBaselineInSameTracker(Integer baselineId, Integer trackerId);

	List<VersionReferenceDto> findItemsInBaselineInTracker(Integer baselineId, Integer trackerId);

	List<VersionReferenceDto> findItemsInBaseline(Integer baselineId, Collection<Integer> itemIds);

	/**
	 * Returns baselines as ArtifactDto, not as Baseline.
	 */
	List<ArtifactDto> findBaselinesContainingItemRevision(UserDto current, VersionReferenceDto<? extends TrackerItemDto> itemReference);

	List<TrackerItemDto> findRecentTrackerItems(UserDto current, Collection<?> trackerIds, int limit);

	/**
	 * Bounded by maxResult and by minDate.
	 */
	List<TrackerItemDto> findRecentTrackerItems(UserDto current, Collection<?> trackerIds, int maxResult, Date minDate);

	/**
	 * Takes the same filter arguments as the list form of findByUser.
	 */
	List<TrackerItemDto> findRecentUserItems(UserDto userDto, Collection<?> trackerIds, UserDto assignedTo,
		boolean ignoreTrackerPermissions, Collection<?> priorities, Collection<?> releases, Boolean isDescending, Set<Flag> flags, Criteria orderBy, int limit);

	List<TrackerItemHistoryEventListDto> getItemHistoryEventsList(Collection<?> itemIds);

	List<TrackerItemHistoryEventDto> getRecentItemHistoryEventsList(Collection<?> itemIds);

	/**
	 * Return all the TrackerItems in a project
	 *
	 * @param project the project whose items we are fetching
	 *
	 * @return List of all TrackerItemIds in the project
	 */
	List<Integer> getAllTaskIdsInProject(ProjectDto project);

	/**
	 * Check which of the specified ids really belong to a task item
	 *
	 * @param taskIds the identifiers to check
	 */
	List<Integer> verifyTaskId(Collection<Integer> taskIds);

	/**
	 * Which of the specified items has a source code change (bound) in them.
	 */
	Set<Integer> getItemsHavingCommits(Collection<Integer> itemIds);

	/**
	 * Supplies the extended field values for the indexing contract this interface extends.
	 */
	List<IdentifiableExtendedFieldValueDto> findFieldValuesToIndex(Collection<?> itemIds);

	/**
	 * Returns a list of id lists rather than DTOs.
	 */
	List<List<Integer>> findTrackerParentTaskHierarchy(Integer trackerId);

	/**
	 * batchSize sets the batch size used for the count.
	 */
	TrackerItemsWithFieldValuesDto countTrackerItemsWithFieldValues(UserDto userDto, Collection<?> trackerIds,
			Collection<?> fieldIds, int batchSize);

	/**
	 * Update items in the datatable to a modified tracker layout
	 */
	void updateTrackerItemsAfterTrackerLayoutChange(UserDto current, Date timestamp, TrackerDto dto, NodeHierarchy.Node nodeHierarchy,
			TrackerLayoutDto layout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> optionsByValue);

	@Deprecated
	void clearColumns(Integer trackerId, List<NamedDto> fields);

	@Deprecated
	void deleteFieldValues(Integer trackerId, List<Integer> subElementIds);

	@Deprecated
	void deleteFieldReferences(Integer trackerId, List<Integer> subElementIds);

	/**
	 * optionsByFieldIdByValue is keyed first by field id, then by value.
	 */
	void updateTrackerItemsAfterChoiceOptionChange(UserDto user, TrackerDto tracker, NodeHierarchy.Node nodeHierarchy, Set<Integer> refIds, Map<Integer, Map<Object, TrackerChoiceOptionDto>> optionsByFieldIdByValue);

	void clearCache();

	TrackerItemFieldComparator getOrderBy(PaginatedDtoList<?> page, TrackerLayoutDto dto);

	TrackerItemFieldComparator getOrderBy(PaginatedDtoList<?> page, Collection<? extends TrackerLayoutLabelDto> nodes);

	/**
	 * Takes an item field comparator together with a Criteria order.
	 */
	Criteria getSQLOrderBy(TrackerItemFieldComparator cmp, Criteria orderBy);

	/**
	 * Builds a Criteria order from a pager and an original order.
	 */
	Criteria getOrderBy(PaginatedDtoList<?> pager, Criteria originalOrderBy);

	/**
	 * referenceDirection is an Integer code and sortDirection a Boolean, so null is accepted for
	 * either.
	 */
	Collection<TrackerItemDto> getReferredOrReferrerItems(UserDto currentUser, Collection<Integer> trackerIds, Collection<Integer> trackerItemIds,
			Set<TrackerTypeDto> trackerTypes, Integer referenceDirection, Baseline baseline, Boolean sortDirection);

	/**
	 * Takes the caller's Spring TransactionStatus, so it runs inside a transaction the caller
	 * already holds. linkedItemIds is a raw Collection with no element type check.
	 */
	void updateNotFieldBasedSuspectedItemLinks(TransactionStatus txStatus, Collection linkedItemIds, List<Integer> fieldIds,
			List<EntityReferenceDto> visibleLinkedItemIds, Integer trackerItemId);

	/**
	 * Column-limited update: only the columns given as TrackerItemDaoImpl.Param keys are passed
	 * with their values.
	 */
	void update(TrackerItemDto item, Map<TrackerItemDaoImpl.Param, Object> updateColumns);

	/**
	 * Collection form of the column-limited update.
	 */
	void update(Collection<? extends TrackerItemDto> items, Map<TrackerItemDaoImpl.Param, Object> updateColumns);

	/**
	 * Returns a single Integer id.
	 */
	Integer findFirstRootTrackerItemByExactName(Integer parentId, String artifactName);

	/**
	 * return a map with name - ID pairs, directly under the parent with id parentId.
	 *
	 * @param parentId tree parent
	 * @return map of children name -id pairs.
	 */
	Map<String, Integer> findTrackerItemChildrenById(Integer trackerId, Integer parentId);

	/**
	 * An MxN map of item to referenced item diff.
	 *
	 * @param user current user
	 * @param itemIds tracker item ids to analyze
	 * @param baseline baseline 1
	 * @return a Map with item id, and Referrer field label pair with the referenced item dto that is different.
	 */
	Map<Integer, Map<Integer, List<NamedDto>>> getItemBaselineReferences(UserDto user, List<Integer> itemIds,
			Baseline baseline);

	/**
	 * Although it is a count, it still takes orderBy, limit and memberFields like the list
	 * queries.
	 */
	Integer countReferringItems(UserDto current, TrackerItemDto item,
			Map<Integer, List<Integer>> referencedFieldIds,
			Collection<?> trackerIds, Set<TrackerItemDto.Flag> flags, Criteria orderBy, int limit,
			List<Integer> memberFields);

	/**
	 * Returns the tracker role refs of any fields which should not have staff from a staff changed removal.
	 *
	 * @param params criteria to the query given from the caller
	 * @return the list of field access roles that should not be removed
	 */
	List<TrackerFieldAccessPermissionDto> findInvalidTrackerItemsStaffForDelete(Map<String, Object> params);

	Integer getItemCount();

	/**
	 * Get all the referenced artifacts based on item ids and a fieldId
	 * 
	 * @param itemIds the item ids to query on
	 * @param fieldsId the field current referred to
	 * @return a map of baseline and referred item
	 */
	Map<Integer, List<VersionReferenceDto>> getReferenceFieldHistory(Collection<Integer> itemIds, Integer fieldsId);
}
