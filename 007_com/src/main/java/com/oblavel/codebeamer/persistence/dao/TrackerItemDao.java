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
	List<NamedDto> getTrackerItemNames(Integer trackerId, Collection<?> ids, Integer idGreaterThan);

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
	 * remover, comes last. Both users are UserDto, so swapping them still compiles.
	 */
	Set<Integer> remove(UserDto lastEditing, Integer trackerItemId, UserDto remover);

	Set<Integer> remove(UserDto lastEditing, Collection<?> ids, UserDto remover);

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
	 * Return the table of contents of the <code>tracker</code>
	 */
	Map<Integer, ReleaseId> getTrackerItemParagraphs(Integer trackerId);

	/**
	 * Return the table of contents (order) of all the child items of the <code>item</code>.
	 */
	Map<Integer, Integer> getOrdinals(TrackerDto tracker, TrackerItemDto parent, Position position, Collection<? extends TrackerItemDto> items);

	/**
	 * Overload keyed by tracker id, item ids and a lower bound for the item ids (exclusive) instead of DTOs and a Position.
	 */
	Map<Integer, Integer> getOrdinals(Integer trackerId, Collection<?> ids, Integer idGreaterThan);

	/**
	 * Find an item for each specified <code>itemIds</code>.<br>
	 * (The list of items will be sorted according to the specified tracker hierarchy
	 * and ordering.)
	 */
	List<TrackerItemDto> findById(UserDto current, Collection<?> ids, boolean allColumns, boolean resolveParent, List<Integer> references);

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
	 * Find the items in the specified <code>trackers</code> that pass the <code>timeFilter</code> (a TF_ constant).<br>
	 * (The list of items will be sorted according to the specified tracker hierarchy
	 * and ordering.)
	 */
	List<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, int timeFilter);

	/**
	 * Find all items in the specified <code>trackers</code>.<br>
	 * (The list of items will be sorted according to the specified tracker hierarchy
	 * and ordering.)
	 */
	List<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, int timeFilter, boolean allColumns, boolean resolveParent, List<Integer> resolveRefs);

	/**
	 * Find the items in the specified <code>trackers</code> that pass the <code>timeFilter</code> (a TF_ constant), hierarchically sorted.
	 */
	List<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, int timeFilter, Criteria criteria, boolean allColumns, boolean resolveParent, List<Integer> resolveRefs);

	/**
	 * Find at most <code>PaginatedDtoList.getPageSize()</code> items in the specified <code>trackers</code> with the
	 * <code>PaginatedDtoList.getOffset()</code> hierarchically sorted.
	 */
	PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, PaginatedDtoList<?> page);

	/**
	 * Find the items in the specified <code>trackers</code> that pass the <code>timeFilter</code> (a TF_ constant), sorted.
	 */
	PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, int timeFilter, PaginatedDtoList<?> page);

	/**
	 * Find the items in the specified <code>trackers</code> that pass the <code>timeFilter</code> (a TF_ constant), sorted.
	 */
	PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto current, Collection<?> trackerIds, Set<Flag> flags, int timeFilter, boolean allColumns, boolean resolveParent, List<Integer> resolveRefs, PaginatedDtoList<?> page);

	/**
	 * Find at most <code>pageSize</code> items in the specified <code>trackers</code> satisfying
	 * the specified <code>criteria</code>, on the page number <code>page</code>.
	 */
	PaginatedDtoList<TrackerItemDto> findByCriteria(UserDto current, Collection<Integer> trackerIds, Criteria criteria, Set<Flag> flags, int page, int pageSize);

	/**
	 * Three booleans sit side by side at the end; their order is fullTextSearch,
	 * showBranchItems, onlyBranchItems, and swapping them still compiles. visibleTracker is a Boolean,
	 * so null is a third value separate from true and false.
	 */
	PaginatedDtoList<TrackerItemDto> findByCbQlCriteria(UserDto current, CbQLCriteria criteria, Set<Flag> flags, int page, int pageSize,
			Collection<?> trackerTypes, Boolean visibleTracker, Set<Integer> trackerIds, Set<Integer> projectIds, List<Integer> resultFields,
			boolean fullTextSearch, boolean showBranchItems, boolean onlyBranchItems);

	/**
	 * Get parameters for group by criteria.
	 */
	public Map<String, Object> collectCbQLGroupParameters(UserDto userDto, CbQLCriteria criteria, Set<Flag> flags,
			Collection<?> trackerTypes, Boolean visibleTracker, boolean fullTextSearch, boolean showBranchItems, boolean onlyBranchItems);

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
	PaginatedDtoList<CbQLGroupByResultDto> findByGroupAndCbQlCriteria(UserDto current, CbQLCriteria criteria, Set<Flag> flags, int page, int pageSize,
			Map<String, Object> parameters, List<Integer> resultFields, QueryContext queryContext);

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
	List<TrackerItemDto> findByCriteria(UserDto current, Criteria criteria, Set<Flag> flags, List<Integer> resolveRefs);
	
	/**
	 * Loads a subset of columns; contrast with findAllColumnsWithoutReferencesByCriteria.
	 */
	List<TrackerItemDto> findOnlyReferenceColumnsByCriteria(UserDto current, Criteria criteria, Set<Flag> flags);

	/**
	 * The converse of findOnlyReferenceColumnsByCriteria.
	 */
	List<TrackerItemDto> findAllColumnsWithoutReferencesByCriteria(UserDto current, Criteria criteria,
			Set<TrackerItemDto.Flag> flags, boolean useDefaultOrderBy);
	
	/**
	 * Adds trackerTypeCriteria after useDefaultOrderBy; both are booleans, so their order matters.
	 */
	List<TrackerItemDto> findAllColumnsWithoutReferencesByCriteria(UserDto current, Criteria criteria,
			Set<TrackerItemDto.Flag> flags, boolean useDefaultOrderBy, boolean trackerTypeCriteria);
	
	/**
	 * descriptionSize is an Integer here, not an int, so null is accepted by the signature.
	 */
	List<TrackerItemDto> findOnlyReferenceColumnsAndDescriptionByCriteria(UserDto current, Criteria criteria,
			Set<TrackerItemDto.Flag> flags, Integer descriptionSize, List<Integer> extraReferenceFields);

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
	PaginatedDtoList<TrackerItemDto> getChildrenPage(UserDto current, TrackerItemDto parent, Collection<?> trackers, Set<Flag> flags, Date submittedAfter, PaginatedDtoList<?> pager);

	/**
	 * Return child revisions
	 */
	List<TrackerItemRevisionDto> getChildrenRevisions(UserDto current, Object parent);

	/**
	 * Paged form of getChildrenRevisions. parent is typed Object, so the compiler does not check
	 * it.
	 */
	PaginatedDtoList<TrackerItemRevisionDto> getChildrenRevisionsPage(UserDto current, Object parent, PaginatedDtoList<?> pager);

	List<TrackerItemDto> findRelatedIssues(UserDto current, Integer taskId, List<Integer> resolveRefs);

	/**
	 * Work log bounded by fromDate and toDate, submitted by the given workers, under the same parent
	 * and flag filters as findSubItems.
	 */
	List<TrackerItemDto> getWorkLog(UserDto current, TrackerItemDto parent, Collection<?> workers, Date fromDate, Date toDate, Set<Flag> flags, List<Integer> resolveRefs);

	/**
	 * Return all issues which assigned to, supervised by or submitted by the specified user.
	 */
	List<TrackerItemDto> findByUser(UserDto userDto, Collection<?> fields, UserDto subject,
			boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb,
			Set<Flag> flags, Criteria criteria, int timeFilter);

	/**
	 * Takes the same arguments as the list form of findByUser but returns an Integer-to-Integer
	 * map instead of items.
	 */
	Map<Integer, Integer> findByUserStats(UserDto userDto, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems,
			Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<Flag> flags, Criteria criteria, int timeFilter);

	/**
	 * Return all issues which assigned to, supervised by or submitted by the specified user.
	 */
	PaginatedDtoList<TrackerItemDto> findByUser(UserDto userDto, Collection<?> fields, UserDto subject,
			boolean onlyDirectUserItems, Collection<?> projectIds, Collection<?> trackerIds, Boolean cmdb,
			Set<Flag> flags, Criteria criteria, int timeFilter, Collection<?> restricted, PaginatedDtoList<TrackerItemDto> pager);

	/**
	 * Find all referred <code>TrackerItemDto</code>s which referenced by the specified item
	 *
	 * @param itemId id of the referring item
	 * @return list of referenced <code>TrackerItemDto</code>s
	 */
	List<TrackerItemDto> getReferencedItems(UserDto user, Integer itemId, Collection<?> fields, Collection<?> types, Set<Flag> flags, Criteria criteria, int timeFilter);

	/**
	 * Collection form that returns one flat list. Use getReferencedItemsPerReferrer to keep the
	 * results grouped by referring item.
	 */
	List<TrackerItemDto> getReferencedItems(UserDto user, Collection<?> itemIds, Collection<?> fields, Collection<?> types, Set<Flag> flags, Criteria criteria, int timeFilter);

	/**
	 * Find all referred <code>TrackerItemDto</code>s which referenced by the specified items
	 *
	 * @param itemIds
	 *            ids of the referring items
	 * @return the referenced <code>TrackerItemDto</code>s per referring item
	 */
	Map<Integer, List<TrackerItemDto>> getReferencedItemsPerReferrer(UserDto user, Collection<?> itemIds, Collection<?> fields, Collection<?> types, Set<Flag> flags,
			Criteria criteria, int timeFilter);

	/**
	 * Find all referred <code>TrackerItemDto</code>s of the specified revision.
	 *
	 * @param revision {@link TrackerItemRevisionDto}
	 * @return list of referenced item revisions (if it is an empty list,
	 * well it is because nothing is associated with the item)
	 */
	List<TrackerItemRevisionDto> getReferencedItemRevisions(UserDto user, TrackerItemRevisionDto revision, Collection<?> fields, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter);

	/**
	 * Baseline form. It filters with a TrackerItemFlagsOption rather than a Set<Flag>.
	 */
	List<TrackerItemRevisionDto> getReferencedItemRevisions(UserDto user, Baseline baseline, Collection<?> itemIds, Collection<?> fields, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter);

	/**
	 * Same as above, grouped by referring item id.
	 */
	Map<Integer, List<TrackerItemRevisionDto>> getReferencedItemRevisionsPerReferrer(UserDto user, Baseline baseline, Collection<?> itemIds, Collection<?> fields, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter);

	PaginatedDtoList<TrackerItemDto> getReferringIssuesPage(UserDto user, TrackerItemDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria, int timeFilter, boolean allColumns, PaginatedDtoList<?> page);

	/**
	 * Extends the paged form above with excludeFields and refFields.
	 */
	PaginatedDtoList<TrackerItemDto> getReferringIssuesPage(UserDto user, TrackerItemDto target, Map<Integer, List<Integer>> refFieldsInTrackers,
			Collection<?> types, Set<Flag> flags, Criteria criteria, int timeFilter, boolean allColumns, PaginatedDtoList<?> page, List<Integer> excludeFields, List<Integer> refFields);

	List<TrackerItemDto> getReferringIssues(UserDto user, Integer targetId, Map<Integer, List<Integer>> refFieldsInTrackers,
			Collection<?> types, Set<Flag> flags, Criteria criteria, int timeFilter);

	/**
	 * Takes a targetTrackerId after the item ids, while the form at the end of this group has
	 * none in that position. The parameter types line up closely enough that a wrong call
	 * may still compile.
	 */
	Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> itemIds, Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria, int timeFilter);

	/**
	 * allColumns is a Boolean, so null is allowed as well as true and false.
	 */
	Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> itemIds, Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria, int timeFilter, Boolean allColumns);

	/**
	 * Adds fetch to the form above.
	 */
	Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> itemIds, Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria, int timeFilter, Boolean allColumns, boolean fetch);

	Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> itemIds, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<Flag> flags, Criteria criteria, int timeFilter);

	/**
	 * All filters are carried in a single TrackerItemReferenceFilterDto.
	 */
	List<TrackerItemDto> getReferringIssues(UserDto user, TrackerItemDto item, TrackerItemReferenceFilterDto criteria);

	/**
	 * Revision form. It filters with a TrackerItemFlagsOption instead of flags and an order.
	 */
	List<TrackerItemRevisionDto> getReferringIssues(UserDto user, TrackerItemRevisionDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter);

	PaginatedDtoList<TrackerItemRevisionDto> getReferringIssuesPage(UserDto user, TrackerItemRevisionDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter, boolean allColumns, PaginatedDtoList<?> page);

	/**
	 * Baseline form, grouped by item id.
	 */
	Map<Integer, List<TrackerItemRevisionDto>> getReferringIssues(UserDto user, Baseline baseline, Collection<?> targets, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter);

	/**
	 * Get a mapping between item names and item ids
	 * @param trackerId the directory id - if null all trackerItems will be searched
	 * @param fieldId the user-defined field whose values are mapped to the item ids
	 * @return the mapping item names and item ids
	 */
	public Map<String, Integer> getItemIdLookupMap(Integer trackerId, Integer fieldId);

	List<TrackerItemRevisionDto> findTrackerItemBaselines(UserDto current, TrackerItemDto trackerItemDto);

	/**
	 * Same as above; showScope names each baseline by its path instead of its name.
	 */
	List<TrackerItemRevisionDto> findTrackerItemBaselines(UserDto current, TrackerItemDto trackerItemDto, boolean showScope);

	/**
	 * Paged by page number and pageSize instead of a PaginatedDtoList.
	 */
	List<TrackerItemDto> findItemsInBaselineByTracker(Integer baselineId, Integer trackerId, int page, int pageSize);

	/**
	 * Find the VersionReference (baseline, tracker item revision) tuples
	 * located in the specified baseline and already contained in the same tracker.
	 * @param baselineId the identifier of the baseline where we want to find tracker items
	 * @param itemId the identifier of an item in the baseline, whose tracker we want to search
	 * @return a list of VersionReferences
	 */
	List<VersionReferenceDto> findItemsInBaselineInSameTracker(Integer baselineId, Integer itemId);

	List<VersionReferenceDto> findItemsInBaselineInTracker(Integer baselineId, Integer trackerId);

	List<VersionReferenceDto> findItemsInBaseline(Integer baselineId, Collection<Integer> itemIds);

	/**
	 * Returns baselines as ArtifactDto, not as Baseline.
	 */
	List<ArtifactDto> findBaselinesContainingItemRevision(UserDto current, VersionReferenceDto<? extends TrackerItemDto> itemReference);

	List<TrackerItemDto> findRecentTrackerItems(UserDto current, Collection<?> trackerIds, int limit);

	/**
	 * Bounded by maxResult and by modifiedAfter.
	 */
	List<TrackerItemDto> findRecentTrackerItems(UserDto current, Collection<?> trackerIds, int maxResult, Date modifiedAfter);

	/**
	 * Takes the same filter arguments as the list form of findByUser.
	 */
	List<TrackerItemDto> findRecentUserItems(UserDto userDto, Collection<?> fields, UserDto subject,
		boolean onlyDirectUserItems, Collection<?> projectIds, Collection<?> trackerIds, Boolean cmdb, Set<Flag> flags, Criteria criteria, int limit);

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
	 * resultItemLimit caps the number of items loaded besides the count.
	 */
	TrackerItemsWithFieldValuesDto countTrackerItemsWithFieldValues(UserDto userDto, Collection<?> trackerIds,
			Collection<?> fieldIds, int resultItemLimit);

	/**
	 * Update items in the datatable to a modified tracker layout
	 */
	void updateTrackerItemsAfterTrackerLayoutChange(UserDto current, Date updateDate, TrackerDto dto, NodeHierarchy.Node scope,
			TrackerLayoutDto oldLayout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices);

	@Deprecated
	void clearColumns(Integer trackerId, List<NamedDto> fields);

	@Deprecated
	void deleteFieldValues(Integer trackerId, List<Integer> fieldIds);

	@Deprecated
	void deleteFieldReferences(Integer trackerId, List<Integer> fieldIds);

	/**
	 * oldValues is keyed first by field id, then by value.
	 */
	void updateTrackerItemsAfterChoiceOptionChange(UserDto user, TrackerDto tracker, NodeHierarchy.Node scope, Set<Integer> fieldIds, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues);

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
	 * limit is an Integer and outgoingOnly a Boolean, so null is accepted for
	 * either.
	 */
	Collection<TrackerItemDto> getReferredOrReferrerItems(UserDto currentUser, Collection<Integer> itemIds, Collection<Integer> excludeItemIds,
			Set<TrackerTypeDto> types, Integer limit, Baseline baseline, Boolean outgoingOnly);

	/**
	 * Takes the caller's Spring TransactionStatus, so it runs inside a transaction the caller
	 * already holds. items is a raw Collection with no element type check.
	 */
	void updateNotFieldBasedSuspectedItemLinks(TransactionStatus txStatus, Collection items, List<Integer> itemIds,
			List<EntityReferenceDto> suspectedLinks, Integer typeId);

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
	Integer findFirstRootTrackerItemByExactName(Integer trackerId, String artifactName);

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
	 * Although it is a count, it still takes criteria, timeFilter and excludeFields like the list
	 * queries.
	 */
	Integer countReferringItems(UserDto current, TrackerItemDto item,
			Map<Integer, List<Integer>> refFieldsInTrackers,
			Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter,
			List<Integer> excludeFields);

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
