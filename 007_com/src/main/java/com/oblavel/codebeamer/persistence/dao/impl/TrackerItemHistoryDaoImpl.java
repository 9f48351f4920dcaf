/*
 * Stores and reads the change history of tracker items. Revisions and their per-field change
 * entries are written in batches inside transactions. They are read back either as flat entry
 * lists per item or as revision lists per item, with fields resolved against the tracker layout.
 * getChangeHistory keeps raw revisions in the DAO cache as unmodifiable sorted maps keyed by
 * version, storing NO_REVISIONS for items without history, and clearCache empties that cache under
 * its write lock. getRevisionHistory works on clones of each revision and change before attaching
 * items and fields, and static helpers turn resolved changes into field value updates or pick the
 * revisions that touched a field.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class TrackerItemHistoryDaoImpl extends AbstractDao implements TrackerItemHistoryDao {

	public static final Logger log = Logger.getLogger(TrackerItemHistoryDaoImpl.class);

	/** Singleton our lone instance. */
	private static TrackerItemHistoryDao instance = new TrackerItemHistoryDaoImpl();

	public static TrackerItemHistoryDao getInstance() {
		return instance;
	}

	/**
	 * Should list entries even if their field is not in the layout or does not exist any more? 
	 */
	private boolean showEntriesForUnknownFields = false;

	public boolean isShowEntriesForUnknownFields() {
		return showEntriesForUnknownFields;
	}

	public void setShowEntriesForUnknownFields(boolean showEntriesForUnknownFields) {
		this.showEntriesForUnknownFields = showEntriesForUnknownFields;
	}

	@Override
	public void clearCache() {
		// A null cache means there is nothing to clear; otherwise the write lock is held across
		// the clear so readers of the same cache wait until it is empty.
		Cache cache = getCache();
		if (cache != null) {
			final Lock write = cache.getReadWriteLock().writeLock();
			write.lock();
			try {
				cache.clear();
			} finally {
				write.unlock();
			}
		}
	}

	@Override
	public void create(TrackerItemHistoryEntryDto history) {
		// A null entry is ignored without error.
		if (history != null) {
			create("createTrackerItemFieldHistory", history);
		}
	}

	@Override
	public void create(List<TrackerItemHistoryEntryDto> items) {
		batch(1, "createTrackerItemFieldHistory", items);
	}

	@Override
	public void create(TrackerItemRevisionDto revision) {
		// Revisions without id or version are skipped silently; otherwise the header row is
		// inserted first and its change entries after it, both inside the same doInTransaction
		// callback.
		if (revision != null && revision.getId() != null && revision.getVersion() != null) {
			doInTransaction(new TransactionCallback<TrackerItemRevisionDto>() {
				@Override
				public TrackerItemRevisionDto doInTransaction(TransactionStatus transaction) throws Exception {
					create("createTrackerItemHistory", revision);
					batch(transaction, 1, 100, "createTrackerItemFieldHistory", revision.getChanges());
					return revision;
				}
			});
		}
	}

	@Override
	public void createRevisions(final Collection<? extends TrackerItemRevisionDto> revisions) {
		// Headers of all revisions are batched first, then the changes of every revision are
		// gathered into one list and batched, so change rows are only inserted after every header;
		// revisions with null or empty change lists add nothing.
		if (revisions != null && revisions.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					batch(transaction, 1, 100, "createTrackerItemHistory", revisions);

					List<TrackerItemHistoryEntryDto> allChanges = new ArrayList<>(100);
					for (TrackerItemRevisionDto revision : revisions) {
						if (revision.getChanges() != null && revision.getChanges().size() > 0) {
							allChanges.addAll(revision.getChanges());
						}
					}
					batch(transaction, 1, 100, "createTrackerItemFieldHistory", allChanges);
					return null;
				}
			});
		}
	}

	@Override
	public int delete(TransactionStatus transaction, Collection<? extends TrackerItemRevisionDto> revisions) {
		// Runs in the caller's transaction and returns the count reported by batch.
		return batch(transaction, 3, 200, "deleteTrackerItemHistory", revisions);
	}

	@Override
	public List<TrackerItemHistoryEntryDto> findAll() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<TrackerItemHistoryEntryDto> findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	public List<TrackerItemHistoryEntryDto> findById(Integer id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<TrackerItemHistoryEntryDto> findByItemId(UserDto user, Integer itemId) {
		// A null revision means no revision filter, so every change of the item is returned.
		return findByItemAndRevision(user, itemId, null);
	}

	@Override
	public List<TrackerItemHistoryEntryDto> findByItemAndRevision(UserDto user, Integer itemId, Integer revision) {
		List<TrackerItemHistoryEntryDto> result = null;
		// An unknown item or an item without history yields an empty list rather than null. A
		// revision that is null or not above zero turns off the revision filter, e.g.
		// findByItemAndRevision(user, 42, 0) returns all entries of item 42, sorted descending.
		TrackerItemDto item = TrackerItemDaoImpl.getInstance().findById(itemId);
		if (item != null) {
			List<Integer> revisions = (revision != null && revision > 0)? Collections.singletonList(revision) : null;
			result = findByItemAndLabelIds(user, Collections.singletonMap(item.getId(), item), null, revisions, false).get(itemId);
		}
		return (result != null)? result : Collections.emptyList();
	}

	@Override
	public Map<Integer, List<TrackerItemHistoryEntryDto>> findByItemAndLabelIds(UserDto user, Map<Integer, TrackerItemDto> items, Collection<?> fields, Collection<?> revisions, boolean sortAscending) {
		Map<Integer, List<TrackerItemHistoryEntryDto>> result         = Collections.emptyMap();
		// A null id list means no filter, while a non-null empty list for fields or revisions
		// makes the method return the empty map without running the query.
		List<Integer>                                  fieldIds       = PersistenceUtils.grabIds(fields);
		List<Integer>                                  revisionIds    = PersistenceUtils.grabIds(revisions);

		if (items != null && items.size() > 0 && (fieldIds == null || fieldIds.size() > 0) && (revisionIds == null || revisionIds.size() > 0)) {
			Map<String, Object> params = new HashMap<>(8);
			// Above 500 items the query filters by the items' trackers; items without a tracker id
			// add nothing, and an entry that arrives without item and field and whose id is not a
			// key of items finds no item below and is left out of the result.
			if (items.size() > 500) {
				// For many items, query by their trackers instead of by item ids
				Set<Integer> trackers = new HashSet<>();
				for (TrackerItemDto item : items.values()) {
					if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
						trackers.add(item.getTracker().getId());
					}
				}
				params.put("trackerIds", new ArrayList<>(trackers));
			}
			else {
				params.put("taskIds", new ArrayList<>(items.keySet()));
			}
			if (fieldIds != null) {
				params.put("fieldIds", fieldIds);
			}
			if (revisionIds != null) {
				params.put("revisionIds", revisionIds);
			}
			// The query decides the order; grouping below keeps that order inside each item's
			// list.
			params.put("sortAscending", sortAscending);

			List<TrackerItemHistoryEntryDto> history = findList("findTrackerItemFieldChanges", params);
			if (history != null && history.size() > 0) {
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				// The map is only allocated when the query returned rows; otherwise the immutable
				// empty map is returned.
				result = new HashMap<>(items.size());

				for (TrackerItemHistoryEntryDto entry : history) {
					TrackerLayoutLabelDto field = entry.getField();
					TrackerItemDto        item  = entry.getDto();

					// Only entries that arrive with neither item nor field are resolved here,
					// reading the item id from getId and the raw field id from getTypeId; entries
					// that already carry either are grouped as they are.
					if (item == null && field == null) {
						Integer fieldId;

						fieldId = entry.getTypeId();
						item    = items.get(entry.getId());

						if (item != null) {
							EntityResolver.setReferableDto(entry, item);

							if (fieldId != null) {
								// cellId keeps the raw id for the row index, while for a table
								// cell fieldId is replaced by the column id so the layout lookup
								// finds the column definition.
								Integer cellId = fieldId;
								int     tableIndex  = TrackerLayoutLabelDto.getTableIndex(fieldId);

								if (tableIndex != -1) {
									int columnIndex = TrackerLayoutLabelDto.getTableColumnIndex(fieldId);
									fieldId = TrackerLayoutLabelDto.getTableColumnId(tableIndex, columnIndex);
								}

								TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
								if (layout != null && (field = layout.getField(fieldId)) != null) {
									// A table cell gets a synthetic label holding the table label
									// as title and row + 1 as offset, linked to the column field;
									// row 2 of table "Costs", column "Amount", gives offset 3 and
									// the name "Costs[2].Amount".
									if (tableIndex != -1) {
										TrackerLayoutLabelDto table = layout.getField(TrackerLayoutLabelDto.getTableId(tableIndex));
										TrackerLayoutLabelDto cell  = new TrackerLayoutLabelDto();
										int                   row   = TrackerLayoutLabelDto.getTableRowIndex(cellId);
										
										cell.setTitle(table.getLabel());
										cell.setOffset(row + 1);
										entry.setField(new LinkedLayoutLabelDto(cell, field));
										entry.setFieldName(table.getLabel() + "[" + row + "]." + field.getLabel());
									}
									else {
										entry.setField(field);
										entry.setFieldName(field.getLabel());
									}
								}
								else if (!showEntriesForUnknownFields) {
									// Either the $field is not in the item's current layout, or
									// the field does not exist any more.
									// In both cases we skip this entry!
									continue;
								}
								else {
									// Placeholder label holding just the field id, named from its
									// own getProperty, so the entry can still be listed.
									field = new TrackerLayoutLabelDto();
									field.setId(fieldId);
									field.setName(field.getProperty());

									entry.setField(field);
									entry.setFieldName(field.getLabel());
								}
							}
							else {
								// A change without a field id is kept, but with no field attached.
								entry.setField(null);
							}
						}
					}

					// Item lists are created on the first entry for an item id; an entry whose
					// item stays null is dropped.
					if (item != null) {
						List<TrackerItemHistoryEntryDto> entries = result.get(item.getId());
						if (entries == null) {
							result.put(item.getId(), entries = new ArrayList<>());
						}
						entries.add(entry);
					}
				}
			}
		}

		return result;
	}

	@Override
	public Map<Integer, List<TrackerItemRevisionDto>> getRevisionHistory(UserDto user, Map<Integer, TrackerItemDto> items, Collection<?> revisionIds, Collection<?> fields, boolean restoreDtos, boolean ascending) {
		Map<Integer, List<TrackerItemRevisionDto>> result      = Collections.emptyMap();
		// Here a null or empty field collection means no field filter; revisionIds is rebound to
		// its id set inside the condition, and a non-null empty set returns the empty map.
		Set<Integer>                               fieldIds    = PersistenceUtils.grabIdSet(fields);

		if (items != null && items.size() > 0 && ((revisionIds = PersistenceUtils.grabIdSet(revisionIds)) == null || revisionIds.size() > 0)) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			result = new HashMap<>(items.size());

			// Every item id returned by the resolver gets a list in the result; ids missing from
			// items or with empty history map to the empty list.
			Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisionHistory = resolver.getItemRevisionHistory(items.keySet());
			for (Map.Entry<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisions : itemRevisionHistory.entrySet()) {
				TrackerItemDto item      = items.get(itemRevisions.getKey());
				List<TrackerItemRevisionDto>   revisions = Collections.emptyList();
				SortedMap<Integer, TrackerItemRevisionDto> revisionHistory = itemRevisions.getValue();

				if (item != null && revisionHistory != null && revisionHistory.size() > 0) {
					revisions = new ArrayList<>(revisionHistory.size());

					// Revisions are visited in the key order of the sorted map, which is the
					// ascending order of the result before the optional reverse.
					for (TrackerItemRevisionDto revision : revisionHistory.values()) {
						if (revisionIds != null && !revisionIds.contains(revision.getVersion())) {
							continue;
						}

						// Skip revisions without a change of one of the requested fields
						boolean                         match   = (fieldIds == null || fieldIds.isEmpty());
						List<TrackerItemHistoryEntryDto> changes = revision.getChanges();

						if (changes != null && changes.size() > 0 && !match) {
							for (TrackerItemHistoryEntryDto change : changes) {
								if (fieldIds.contains(change.getTypeId())) {
									match = true;
									break;
								}
							}
						}

						if (!match) {
							continue;
						}

						// The setters below act on the clone, not on the object held in
						// revisionHistory.
						revision = (TrackerItemRevisionDto) revision.clone();

						// With restoreDtos the revision points at the item returned by
						// resolver.restore for that version and baseline, otherwise at the current
						// item.
						EntityResolver.setReferableDto(revision, restoreDtos ? resolver.restore(item, revision.getVersion(), null, revision.getBaseline()) : item);

						if (changes != null && changes.size() > 0) {
							// Without a tracker there is no layout, and the cloned changes are
							// kept without a resolved field.
							TrackerDto                     tracker = (revision.getDto() != null)? revision.getDto().getTracker(): null;
							TrackerLayoutDto               layout  = (tracker != null)?           resolver.getBasicLayout(tracker.getId()): null;
							TrackerLayoutDto               historic = null;
							List<TrackerItemHistoryEntryDto>       resolved = new ArrayList<>(changes.size());

							for (TrackerItemHistoryEntryDto change : changes) {
								// The raw type id is read before cloning and before it is mapped
								// to a table or column id.
								Integer fieldId = change.getTypeId();

								change = change.clone();
								change.setDto(revision.getDto());
								change.setVersion(revision.getVersion());

								// Let's try to find the field in the item's current or historic layout
								if (layout != null) {
									Integer cellId = fieldId;
									// For a cell id, a column index of -1 marks a change to the
									// whole table, so the table id is looked up; otherwise the
									// column id is.
									int     tblIdx = TrackerLayoutLabelDto.getTableIndex(cellId);

									if (tblIdx != -1) {
										int colIdx = TrackerLayoutLabelDto.getTableColumnIndex(cellId);

										fieldId = (colIdx == -1)? TrackerLayoutLabelDto.getTableId(tblIdx): TrackerLayoutLabelDto.getTableColumnId(tblIdx, colIdx);
									}

									TrackerLayoutLabelDto field = layout.getField(fieldId);
									// The layout as of the revision's submission time is loaded at
									// most once per revision and reused for its other changes; a
									// field found only there is wrapped in a label marked deleted,
									// with the choice options as of that time for choice fields.
									if (field == null && fieldId != null) {
										if (historic == null) {
											historic = resolver.getBasicLayoutAt(tracker.getId(), revision.getSubmittedAt());
										}

										if ((field = historic.getField(fieldId)) != null) {
											TrackerLayoutLabelDto histFld = new TrackerLayoutLabelDto();

											histFld.setAttribute("deleted", Boolean.TRUE);

											if (field.isChoiceField()) {
												histFld.setAttribute("options", resolver.getFieldChoiceOptionsAt(tracker, fieldId, revision.getSubmittedAt()));
											}

											field = new LinkedLayoutLabelDto(histFld, field);
										}
									}

									if (field != null) {
										// The table label comes from the current layout for a
										// column, or is the field itself for a whole-table change,
										// then from the historic layout, and finally the
										// placeholder "table[n]".
										if (tblIdx != -1) {
											TrackerLayoutLabelDto table   = field.isTableColumn()? layout.getField(TrackerLayoutLabelDto.getTableId(tblIdx)): field;
	
											if (table == null && historic != null) {
												table = historic.getField(TrackerLayoutLabelDto.getTableId(tblIdx));
											}
	
											String        tableName = (table != null)? table.getName(): ("table[" + tblIdx + "]");
											StringBuilder fieldName = new StringBuilder(tableName.length() + 8 + StringUtils.length(field.getName())).append(tableName);
											// Row -1 gives offset 0 and adds no "[row]" part. Row
											// 0 of table "Tasks", column "Cost", gives
											// "Tasks[0].Cost", while a whole-table change gives
											// just "Tasks".
											int           rowIdx    = TrackerLayoutLabelDto.getTableRowIndex(cellId);
	
											// The title and offset identify the table row of this cell
											TrackerLayoutLabelDto cell = new TrackerLayoutLabelDto();
	
											cell.setTitle(tableName);
											cell.setOffset(rowIdx + 1);
	
											if (rowIdx != -1) {
												fieldName.append("[").append(rowIdx).append("]");
											}
											if (field.isTableColumn()) {
												fieldName.append(".").append(field.getName());
											}
	
											change.setField(new LinkedLayoutLabelDto(cell, field));
											change.setFieldName(fieldName.toString());
										}
										else {
											change.setField(field);
											change.setFieldName(field.getName());
										}
									}
								}

								// Changes whose field could not be resolved are still kept,
								// without a field.
								resolved.add(change);
							}

							if (resolved.size() > 1) {
								Collections.sort(resolved, TrackerItemRevisionDto.CHANGE_COMPARATOR);
							}

							revision.setChanges(resolved);
						}

						revisions.add(revision);
					}
				}

				// Reversing the key-ordered list gives the newest revision first when ascending is
				// false.
				if (revisions.size() > 1 && !ascending) {
					Collections.reverse(revisions);
				}

				result.put(itemRevisions.getKey(), revisions);
			}
		}

		return result;
	}

	@Override
	public Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> getChangeHistory(Collection<?> items) {
		// Ids are looked up in the cache under "revision-history" plus the item id; ids not found
		// there, or all ids when there is no cache, are collected in missing.
		Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> result = Collections.emptyMap();
		List<Integer>                                            itemIds = PersistenceUtils.grabIds(items);

		if (itemIds != null && itemIds.size() > 0) {
			Set<Integer> missing = new HashSet<>(itemIds.size());

			result = new HashMap<>(itemIds.size());

			Cache cache = getCache();
			if (cache != null) {
				for (Integer itemId : itemIds) {
					@SuppressWarnings("unchecked")
					SortedMap<Integer, TrackerItemRevisionDto> itemRevisions = (SortedMap<Integer, TrackerItemRevisionDto>) cache.getObject(getCacheKey("revision-history", itemId));

					if (itemRevisions != null) {
						result.put(itemId, itemRevisions);
					}
					else {
						missing.add(itemId);
					}
				}
			}
			else {
				missing.addAll(itemIds);
			}

			if (missing.size() > 0) {
				// Only the missing ids are queried, through an IN clause on REV.task_id; rows are
				// grouped by item id into maps sorted by version, and for a repeated version the
				// later row wins.
				List<TrackerItemRevisionDto> found = getSqlSession().selectList("findTrackerItemsChangeHistory", getInClause("REV.task_id", missing));

				if (found != null && found.size() > 0) {
					Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> deltas = new HashMap<>(missing.size());

					for (TrackerItemRevisionDto revision : found) {
						SortedMap<Integer, TrackerItemRevisionDto> revisions = deltas.get(revision.getId());

						if (revisions == null) {
							deltas.put(revision.getId(), revisions = new TreeMap<>());
						}

						revisions.put(revision.getVersion(), revision);
					}

					for (Map.Entry<Integer, SortedMap<Integer, TrackerItemRevisionDto>> delta : deltas.entrySet()) {
						// Unmodifiable views go into both the cache and the result, so no caller
						// can change the cached history.
						SortedMap<Integer, TrackerItemRevisionDto> revisions = Collections.unmodifiableSortedMap(delta.getValue());

						if (cache != null) {
							cache.putObject(getCacheKey("revision-history", delta.getKey()), revisions);
						}

						result.put(delta.getKey(), revisions);
						missing.remove(delta.getKey());
					}

					deltas.clear();
				}

				// Ids that produced no rows get NO_REVISIONS, in the cache too, so the next call
				// is served from the cache; for ids [1, 2, 3] with 1 cached and rows only for 2,
				// id 3 gets NO_REVISIONS.
				if (missing.size() > 0) {
					// Make sure an empty map is also cached
					for (Integer itemId : missing) {
						if (cache != null) {
							cache.putObject(getCacheKey("revision-history", itemId), NO_REVISIONS);
						}

						result.put(itemId, NO_REVISIONS);
					}
				}
			}
		}

		return result;
	}

	@Override
	public int setCustomFieldValues(final Collection<? extends IdentifiableFieldValueDto> customFieldValues) {
		int result = 0;

		// Empty input returns 0 without a transaction. Stored values are deleted for every given
		// entry, but only entries with id, field id and a non-blank string are inserted again, so
		// a blank value clears the field; the insert count is returned.
		if (customFieldValues != null && customFieldValues.size() > 0) {
			result = doInTransaction(new TransactionCallback<Integer>() {
				@Override
				public Integer doInTransaction(TransactionStatus transaction) throws Exception {
					batch(transaction, 3, customFieldValues.size(), "deleteItemFieldValue", customFieldValues);

					List<IdentifiableFieldValueDto> newFieldValues = new ArrayList<IdentifiableFieldValueDto>(customFieldValues.size());

					for (IdentifiableFieldValueDto customFieldValue : customFieldValues) {
						if (customFieldValue != null && customFieldValue.getId() != null && customFieldValue.getFieldId() != null &&
							StringUtils.isNotBlank(customFieldValue.getStringValue())) {
							newFieldValues.add(customFieldValue);
						}
					}

					return batch(transaction, 1, newFieldValues.size(), "createItemFieldValue", newFieldValues);
				}
			}).intValue();
		}

		return result;
	}

	@Override
	public Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> findTrackerItemRevisionsNewerThanCustomFieldValue(Integer trackerId, int fieldIdx) {
		Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> result = Collections.emptyMap();

		// A null tracker or a negative field index returns the empty map. The index is turned into
		// a field id with getCustomFieldId, and the result is sorted by item id, each value sorted
		// by version.
		if (trackerId != null && fieldIdx >= 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldId", TrackerLayoutLabelDto.getCustomFieldId(fieldIdx));

			List<TrackerItemRevisionDto> found = findList("findTrackerItemRevisionsNewerThanCustomFieldValue", params);
			if (found != null && found.size() > 0) {
				result = new TreeMap<>();

				for (TrackerItemRevisionDto revision : found) {
					SortedMap<Integer, TrackerItemRevisionDto> revisions = result.get(revision.getId());

					if (revisions == null) {
						result.put(revision.getId(), revisions = new TreeMap<>());
					}
					revisions.put(revision.getVersion(), revision);
				}
			}
		}

		return result;
	}

	/**
	 * Resolves {@link TrackerItemHistoryEntryDto}s in $revisions and groups them by field.
	 * 
	 * @param tracker the tracker layout to resolve the fields in
	 * @param revisions the revisions to consider
	 * @return the field changes in $revisions, by field id
	 */
	public static Map<Integer, List<IdentifiableFieldValueDto>> getFieldChanges(final TrackerLayoutDto tracker, final SortedMap<Integer, TrackerItemRevisionDto> revisions) {
		Map<Integer, List<IdentifiableFieldValueDto>> result = Collections.emptyMap();
		// Revisions are visited in key order. The first change of a field records the revision,
		// version and old value, and each later change overwrites only the new value. Changes A→B
		// in revision 3 and B→C in revision 4 give old A and new C. Fields not in the given layout
		// are ignored.
		if (tracker != null && revisions != null && revisions.size() > 0) {
			Map<Integer, TrackerItemHistoryEntryDto> fieldDiff = new HashMap<>();

			for (TrackerItemRevisionDto revision : revisions.values()) {
				if (revision != null) {
					List<TrackerItemHistoryEntryDto> changes = revision.getChanges();

					if (changes != null && changes.size() > 0) {
						for (TrackerItemHistoryEntryDto change : changes) {
							if (change != null) {
								// Use the resolved field if there is one, otherwise the raw field id
								TrackerLayoutLabelDto field = tracker.getField((change.getField() != null)? change.getField().getId(): change.getTypeId());

								if (field != null) {
									TrackerItemHistoryEntryDto diff = fieldDiff.get(field.getId());
									if (diff == null) {
										diff = new TrackerItemHistoryEntryDto();

										diff.setDto(revision.getDto());
										diff.setVersion(revision.getVersion());
										diff.setField(field);
										diff.setOldValue(change.getOldValue());

										fieldDiff.put(field.getId(), diff);
									}
									// We're interested in the newest value of the field only
									diff.setNewValue(change.getNewValue());
								}
							}
						}
					}
				}
			}

			if (fieldDiff.size() > 0) {
				// The resolving below runs with deleted flags ignored and attachment permission
				// checks off; the options returned by the first setOptions call are passed back in
				// finally, even when an error is thrown.
				EntityCache                    cache   = EntityCache.getInstance(null);
				EnumSet<EntityCache.Option>    options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag, EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
				try {
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);

					result = new HashMap<>(fieldDiff.size());
					for (TrackerItemHistoryEntryDto changed : fieldDiff.values()) {
						TrackerLayoutLabelDto field = changed.getField();

						// A field whose net old and new strings are equal, as after A→B then B→A,
						// produces no update.
						if (!StringUtils.equals(changed.getOldValue(), changed.getNewValue())) {
							try {
								Object newValue = resolver.decodeString(field, changed.getNewValue());

								// A single Set update is made unless the field is a
								// multi-selection user, choice, language or country field that is
								// not a foreign key. In that case old values missing from the new
								// list become Remove and the remaining new values become Add: old
								// [1, 2] and new [2, 3] give Remove 1 and Add 3.
								if (!(field.isUserReferenceField() || field.isChoiceField() || field.isLanguageField() || field.isCountryField()) || field.isForeignKey() || !Boolean.TRUE.equals(field.getMultipleSelection())) {
									result.put(field.getId(), Collections.singletonList(new IdentifiableFieldValueDto(changed, field.getId(), (Comparable<?>) newValue, FieldUpdateOp.Set.ordinal())));
								}
								else {
									// Multiselection fields use the magic FieldUpdateOp
									Object        oldValue  = resolver.decodeString(field, changed.getOldValue());
									// A decoded value that is not a List counts as an empty list.
									List<Object>  newValues = (newValue instanceof List<?>)? (List<Object>) newValue:  Collections.emptyList();
									List<Object>  oldValues = (oldValue instanceof List<?>)? (List<Object>) oldValue: Collections.emptyList();
									List<IdentifiableFieldValueDto> diff      = new ArrayList<>(newValues.size() + oldValues.size());

									if (oldValues.size() > 0) {
										for (Object value : oldValues) {
											if (value instanceof Comparable<?> && !newValues.remove(value)) {
												diff.add(new IdentifiableFieldValueDto(changed, field.getId(), (Comparable<?>) value, FieldUpdateOp.Remove.ordinal()));
											}
										}
									}
									if (newValues.size() > 0) {
										for (Object value : newValues) {
											if (value instanceof Comparable<?>) {
												diff.add(new IdentifiableFieldValueDto(changed, field.getId(), (Comparable<?>) value, FieldUpdateOp.Add.ordinal()));
											}
										}
									}
									result.put(field.getId(), diff);
								}
							}
							catch (Throwable ex) {
								// Log the error and ignore this field
								log.error("Resolving " + changed + " failed", ex);
							}
						}
					}
				}
				finally {
					cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
				}
			}
		}

		return result;
	}
	
	@Override
	public Map<Integer, Date> findLastFieldModification(Integer itemId, Collection<?> fields) {
		Map<Integer, Date> result = Collections.emptyMap();

		// A null item returns the empty map; null or empty fields mean every field. Each row maps
		// its field id to its date, and a later row with the same field id replaces an earlier
		// one.
		if (itemId != null) {
			Map<String, Object> params = new HashMap<>(4);

			params.put("taskId", itemId);

			List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
			if (fieldIds != null && fieldIds.size() > 0) {
				params.put("fieldIds", fieldIds);
			}

			List<IdentifiableFieldValueDto> found = findList("findLastFieldModification", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<>(found.size());
				for (IdentifiableFieldValueDto entry : found) {
					result.put(entry.getFieldId(), entry.getDateValue());
				}
			}
		}

		return result;
	}

	@Override
	public String findLastFieldValueInPreviousStatus(Integer itemId, Integer fieldId, String defaultValue) {
		String result = defaultValue;

		// The first row of the last status modification gives, in its type id, the revision of the
		// last status change; the field is read at the revision before it, so a status change in
		// revision 7 reads the value at revision 6. Without a status change, the default is
		// returned.
		if (itemId != null && fieldId != null) {
			Map<String, Object> params = new HashMap<>(4);

			params.put("taskId", itemId);

			params.put("fieldIds", Collections.singletonList(TrackerItemFieldHandler.STATUS_LABEL_ID));

			List<IdentifiableFieldValueDto> found = findList("findLastFieldModification", params);
			if (found != null && found.size() > 0) {
				params.remove("fieldIds");
				params.put("fieldId", fieldId);

				// IdentifiableDto.getTypeId() is the revision during which the status changed last
				params.put("revision", found.get(0).getTypeId().intValue() - 1);
				params.put("defaultValue", defaultValue);

				List<String> lastValues = findList("findFieldValueAt", params);
				if (lastValues != null && lastValues.size() > 0) {
					// Use last/newest change
					result = lastValues.get(0);
					if (lastValues.size() > 1) {
						log.warn("Found more than one last field value for " + params + ": Using first one");
					}
				}
			}
		}

		return result;
	}

	/**
	 * Searches the field modification history entry for the value in $field.
	 * 
	 * @param field the field to look for
	 * @param changes the changes to search in
	 * @return the change for $field, or {@code null} if not found
	 */
	@SuppressWarnings("unchecked")
	public static <T extends TrackerItemHistoryEntryDto> T getChange(TrackerLayoutLabelDto field, Collection<T> changes) {
		// A change matches by its resolved field, or, when it has none, by its raw type id equal
		// to the field id. The first match is returned; a null field id or empty input gives null.
		if (field != null && field.getId() != null && changes != null && changes.size() > 0) {
			for (T change : changes) {
				if (change != null && (IdentifiableDto.equals(field, change.getField()) || (change.getField() == null && field.getId().equals(change.getTypeId())))) {
					return change;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns that subset of $revisions where TrackerItemHistoryEntryDto for the $field was found.
	 * 
	 * @param field the field to look for
	 * @param revisions list of revisions to search in
	 * @return list of those items in $revisions where the value changed
	 */
	public static <T extends TrackerItemRevisionDto> List<T> changedInRevisions(TrackerLayoutLabelDto field, Collection<T> revisions) {
		// Input order is kept; the list is created on the first match, so no matches returns the
		// immutable empty list.
		List<T> result = Collections.emptyList();

		if (field != null && field.getId() != null && revisions != null && revisions.size() > 0) {
			for (T revision : revisions) {
				if (revision != null && getChange(field, revision.getChanges()) != null) {
					if (result.isEmpty()) {
						result = new ArrayList<>();
					}
					result.add(revision);
				}
			}
		}

		return result;
	}
}
