package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.transaction.TransactionStatus;

/**
 * Task Change History DAO
 */
public interface TrackerItemHistoryDao extends BaseDao<TrackerItemHistoryEntryDto> {

	/**
	 * Shared empty result for revision lookups; it is unmodifiable, so callers that receive it
	 * must copy it before adding entries, or the put fails at runtime.
	 */
	public static final SortedMap<Integer /*revision number*/, TrackerItemRevisionDto> NO_REVISIONS = Collections.unmodifiableSortedMap(new TreeMap<Integer , TrackerItemRevisionDto>());

	/**
	 * Any cached history must be dropped here after writes made outside this DAO, or later reads
	 * can return stale revisions.
	 */
	void clearCache();

	public void create(TrackerItemHistoryEntryDto historyEntry);

	/**
	 * Bulk form of the single-entry create; an empty list has nothing to insert.
	 */
	void create(List<TrackerItemHistoryEntryDto> historyEntries);

	public void create(TrackerItemRevisionDto revision);

	void createRevisions(Collection<? extends TrackerItemRevisionDto> revisions);

	/**
	 * Runs inside the caller's transaction status; the returned count is the number of rows
	 * removed, which can be lower than the number of revisions passed.
	 */
	public int delete(TransactionStatus transactionStatus, Collection<? extends TrackerItemRevisionDto> revisions);

	public List<TrackerItemHistoryEntryDto> findByItemId(UserDto user, Integer itemId);

	public List<TrackerItemHistoryEntryDto> findByItemAndRevision(UserDto user, Integer itemId, Integer revision);

	/**
	 * Results are keyed by item ID; only items present in the given map can appear as keys.
	 */
	public Map<Integer /*itemId*/, List<TrackerItemHistoryEntryDto>> findByItemAndLabelIds(UserDto user, Map<Integer, TrackerItemDto> items, Collection<?> fields, Collection<?> revisions, boolean sortAscending);

	/**
	 * Keyed by item ID like the history lookup; the flags choose whether the DTOs are restored and
	 * whether the revisions are sorted ascending.
	 */
	public Map<Integer /*itemId*/, List<TrackerItemRevisionDto>> getRevisionHistory(UserDto user, Map<Integer, TrackerItemDto> items, Collection<?> revisionIds, Collection<?> fields, boolean restoreDtos, boolean ascending);

	/***
	 * @return the recorded change history of the item's selected fields
	 */
	public Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> getChangeHistory(Collection<?> items);

	/**
	 * Returns the affected row count, so zero means no value matched an existing revision.
	 */
	public int setCustomFieldValues(Collection<? extends IdentifiableFieldValueDto> values);

	/**
	 * Find {@link TrackerItemRevisionDto}s of the {@code trackerId} tracker that do not contain the custom field with index {@code fieldIdx}.
	 *
	 * @return the historical tracker item revisions with the specific fieldId
	 */
	public Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> findTrackerItemRevisionsNewerThanCustomFieldValue(final Integer trackerId, final int fieldIdx);

	/**
	 * Keys are field IDs; a field with no recorded change in the item has no entry, so callers
	 * must handle a missing key.
	 */
	public Map<Integer, Date> findLastFieldModification(Integer itemId, Collection<?> fields);

	/**
	 * Returns the last value of the field that the issue had before its status last changed, or defaultValue.
	 */
	public String findLastFieldValueInPreviousStatus(Integer issueId, Integer fieldId, String defaultValue);

}
