package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Stores item history entries and revisions, and answers revision and change history queries.
 */
public interface TrackerItemHistoryDao extends BaseDao<TrackerItemHistoryEntryDto> {

	/**
	 * A shared, immutable empty result, so the same instance can be returned for every item
	 * without revisions. Callers must not try to add to it.
	 */
	SortedMap<Integer, TrackerItemRevisionDto> NO_REVISIONS = Collections.unmodifiableSortedMap(new TreeMap<Integer, TrackerItemRevisionDto>());

	void create(TrackerItemHistoryEntryDto trackerItemHistoryEntryDto);

	void create(List<TrackerItemHistoryEntryDto> trackerItemHistoryEntryDtoList);

	/**
	 * Persists a whole revision. The list overloads persist many entries at once.
	 */
	void create(TrackerItemRevisionDto trackerItemRevisionDto);

	void createRevisions(Collection<? extends TrackerItemRevisionDto> trackerItemRevisionDtos);

	/**
	 * Finds all the History Entries for a specified tracker item, order by the {@code HISTORY_ENTRY_ID} (so in the order they were created).
	 */
	List<TrackerItemHistoryEntryDto> findByItemId(UserDto currentUser, Integer id);

	/**
	 * Finds the all the History Entries for a specified tracker item's current user-friendly revision number.
	 */
	List<TrackerItemHistoryEntryDto> findByItemAndRevision(UserDto currentUser, Integer itemId, Integer revision);

	/**
	 * Gets the item history history entries for the specified tracker items.
	 * @param currentUser the current user
	 * @param trackerItemMap a map of tracker item ids to tracker item DTOs
	 * @param availableReferenceValues the visible values of a reference field for the given tracker item
	 * @param availableTrackerIds the list of tracker ids the user can visit
	 * @param ascending true for ascending order
	 * @return the item history entries grouped by issue id
	 */
	Map<Integer, List<TrackerItemHistoryEntryDto>> findByItemAndLabelIds(UserDto currentUser,
			Map<Integer, TrackerItemDto> trackerItemMap, Collection<?> availableReferenceValues, Collection<?> availableTrackerIds, boolean ascending);
	 
	/**
	 * Gets the issue revision history for the specified tracker items.
	 * 
	 * @param currentUser the current user
	 * @param trackerItemMap a map of tracker item ids to tracker item DTOs
	 * @param availableReferenceValues the visible values of a reference field for the given tracker item
	 * @param availableTrackerIds the list of tracker ids the user can visit
	 * @param cashDifferentLabels whether to cache different labels or not
	 * @param cashDifferentFieldValues whether to cache different field values or not
	 */
	Map<Integer, List<TrackerItemRevisionDto>> getRevisionHistory(UserDto currentUser, Map<Integer, TrackerItemDto> trackerItemMap, 
			Collection<?> availableReferenceValues, Collection<?> availableTrackerIds, boolean cashDifferentLabels, boolean cashDifferentFieldValues);

	/**
	 * The outer map is keyed by tracker item id. Each inner sorted map orders that item's
	 * revisions by their integer key.
	 */
	Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> getChangeHistory(Collection<?> trackerItemIds);

	/**
	 * Returns the last modification date for each of the given fields of one item.
	 */
	Map<Integer, Date> findLastFieldModification(Integer id, Collection<?> usedFieldIds);

	/**
	 * The field is identified by its name, not its id. This looks up the value the field had in
	 * the status before currentStatusId.
	 */
	String findLastFieldValueInPreviousStatus(Integer trackerItemId, Integer currentStatusId, String fieldName);

}
