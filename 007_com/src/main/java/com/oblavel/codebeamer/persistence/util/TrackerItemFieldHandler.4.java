package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.HistoricItemFieldResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Handles tracker item fields, their permissions and their change history.
 */
public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

	public static final Logger logger = Logger.getLogger(TrackerItemFieldHandler.class);

	
	private static final TrackerItemHistoryDao trackerItemHistoryDao = TrackerItemHistoryDaoImpl.getInstance();
	
	public static final Integer STATUS_LABEL_ID = 7;

	public static final Integer ATTACHMENTS_LABEL_ID = 88;
	
	/** Entity or transient object cache. */
	protected EntityCache entityCache;
	

	
	/** The item revisions. */
	private Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisions = null;

	
	/** Item field history. */
	private Map<Integer, Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>>> itemFieldHistory = null;
	
	/**
	 * Grab all item IDs from the given collection which the user has the specified permission.
	 * 
	 * @param user the user to check permissions for, must be non null
	 * @param items the list of {@link TrackerItemDto} or itemIds
	 * @param checked status map of permission checks per item, could be null
	 * @param permissions one ore more permissions to check
	 * @return collection non null item ID collection
	 */
	public Set<Integer> grabItemIdsWhereUserHasPermission(UserDto user, Collection<?> items, Map<Integer, Boolean> checked, TrackerPermission... permissions) {
		// Any missing user, user ID, item or permission gives an empty, immutable set.
		Set<Integer> result = Collections.emptySet();

		if ((user != null) && (user.getId() != null) && (items != null) && (items.size() > 0) && (permissions != null) && (permissions.length > 0)) {
			Set<Integer> itemIds = new HashSet<Integer>(items.size());
			result = new HashSet<Integer>(items.size());

			for (Object item: items) {
				Integer id = PersistenceUtils.getId(item);
				if (id != null) {
					// A result already cached in the checked map skips the permission check;
					// cached denials are left out of the result.
					Boolean check = (checked != null) ? checked.get(id) : null;

					if (check == null) {
						if (item instanceof ReferenceDto<?>) {
							ReferenceDto<?> ref = (ReferenceDto<?>)item;
							if (ref.getDto() instanceof IdentifiableDto) {
								IdentifiableDto dto = (IdentifiableDto)ref.getDto();

								// A reference is swapped for its DTO only when both carry the same
								// identity, so the DTO's tracker can be used without a lookup.
								if (IdentifiableDto.equals(ref, dto)) {
									item = dto;
								}
							}
						}

						if (item instanceof TrackerItemDto) {
							TrackerItemDto trackerItem = (TrackerItemDto)item;
							if (trackerItem.getId() != null) {
								if (trackerItem.getTracker() != null) {
									if (checkUserItemPermission(user, trackerItem, permissions)) {
										result.add(id);
										if (checked != null) {
											checked.put(id, Boolean.TRUE);
										}
									} else if (checked != null) {
										checked.put(id, Boolean.FALSE);
									}
								} else {
									// Items without a tracker are reloaded in one batch from the
									// entity cache before checking.
									itemIds.add(trackerItem.getId());
								}
							}
						} else {
							itemIds.add(id);
						}						
					} else if (check) {
						result.add(id);
					}					
				}
			}

			if (itemIds.size() > 0) {
				// Ensure entities are loaded by default
				for (TrackerItemDto trackerItem: entityCache.get(TrackerItemDto.class, EntityCache.TRACKER_ITEM_TYPE, itemIds)) {
					// Whatever stays in itemIds after the loop could not be loaded and is recorded
					// as denied.
					itemIds.remove(trackerItem.getId());
					if (checkUserItemPermission(user, trackerItem, permissions)) {
						result.add(trackerItem.getId());
						if (checked != null) {
							checked.put(trackerItem.getId(), Boolean.TRUE);
						}
					} else if (checked != null) {
						checked.put(trackerItem.getId(), Boolean.FALSE);
					}
				}

				// Not found item IDs that has no access too
				if (checked != null) {
					for (Integer itemId: itemIds) {
						checked.put(itemId, Boolean.FALSE);
					}
				}
			}
		}

		return(result);
	}

	/**
	 * Read the change history of items.
	 * 
	 * @param itemIds selected tracker items
	 * @return non null item revisions
	 */
	public Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> getItemRevisionHistory(Set<Integer> itemIds) {
		if ((itemIds != null) && (itemIds.size() > 0)) {
			Set<Integer> missing = null;
			
			// Revisions are cached per item for the life of this handler; only IDs not already
			// cached are fetched.
			if ((itemRevisions != null) && (!itemRevisions.isEmpty())) {
				missing = new HashSet<Integer>(itemIds);
				missing.removeAll(itemRevisions.keySet());
			} else {
				itemRevisions = new HashMap<Integer, SortedMap<Integer,TrackerItemRevisionDto>>(Math.max(16, itemIds.size()));
				
				// The caller's set is used as is and not copied.
				missing = itemIds;
			}
				
			if (missing.size() > 0) {
				for (Map.Entry<Integer, SortedMap<Integer, TrackerItemRevisionDto>> delta: trackerItemHistoryDao.getChangeHistory(missing).entrySet()) {
					SortedMap<Integer, TrackerItemRevisionDto> revisions = delta.getValue();

					if ((revisions != null) && (revisions.size() > 0)) {
						SortedMap<Integer, TrackerItemRevisionDto> resolved = new TreeMap<Integer, TrackerItemRevisionDto>();

						for (TrackerItemRevisionDto revision: revisions.values()) {
							// resolve revision submitter reference
							UserDto submitter = entityCache.getUser(revision.getSubmitter());

							// Set RW cloned submitter
							if (submitter != null) {
								revision = (TrackerItemRevisionDto)revision.clone();
								revision.setSubmitter(submitter);
							}

							resolved.put(revision.getVersion(), revision);
						}

						// Item entries with no revisions are still cached as returned, so they are
						// not fetched again.
						revisions = Collections.unmodifiableSortedMap(resolved);
					}

					itemRevisions.put(delta.getKey(), revisions);
				}
			}
		}

		return((itemRevisions != null) ? itemRevisions : Collections.<Integer, SortedMap<Integer, TrackerItemRevisionDto>>emptyMap());
	}

	/**
	 * Fetch the change history of one tracker item.
	 * 
	 * @param itemId selected tracker item ID
	 * @return non null immutable revision history
	 */
	public SortedMap<Integer, TrackerItemRevisionDto> getRevisionHistory(Integer itemId) {
		// A null item ID or an item with no history gives the shared empty revision constant.
		SortedMap<Integer, TrackerItemRevisionDto> result = (itemId != null) ? getItemRevisionHistory(Collections.singleton(itemId)).get(itemId) : null;

		return((result != null) ? result : TrackerItemHistoryDao.NO_REVISIONS);
	}

	/**
	 * Fetch the historic version of one tracker item revision.
	 * 
	 * @param itemId selected tracker item ID
	 * @param version revision version to look for
	 * @return the fetched item revision
	 */
	public TrackerItemRevisionDto getRevision(Integer itemId, Integer version) {
		TrackerItemRevisionDto result = null;

		if ((itemId != null) && (version != null)) {
			SortedMap<Integer, TrackerItemRevisionDto> revisions = getRevisionHistory(itemId);

			if (revisions != null) {
				result = revisions.get(version);
			}
		}

		return(result);
	}

	/**
	 * Read the change history for each field of one tracker item.
	 * 
	 * @param itemId selected tracker item ID
	 * @return non null field history
	 */
	public Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>> getFieldChangeHistory(Integer itemId) {
		Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>> result = null;

		if (itemId != null) {
			// A newly created cache map means this item cannot be cached yet, so the lookup is
			// skipped.
			if (itemFieldHistory == null) {
				itemFieldHistory = new HashMap<Integer, Map<Integer,SortedMap<Integer,TrackerItemHistoryEntryDto>>>();
			} else {
				result = itemFieldHistory.get(itemId);
			}
			
			if (result == null) {
				SortedMap<Integer, TrackerItemRevisionDto> revisions = getRevisionHistory(itemId);

				if ((revisions != null) && (revisions.size() > 0)) {
					result = new HashMap<Integer, SortedMap<Integer,TrackerItemHistoryEntryDto>>();
					
					for (TrackerItemRevisionDto revision: revisions.values()) {
						if ((revision.getChanges() != null) && (revision.getChanges().size() > 0)) {
							for (TrackerItemHistoryEntryDto change: revision.getChanges()) {
								SortedMap<Integer, TrackerItemHistoryEntryDto> fieldHistory = result.get(change.getTypeId());
								
								if (fieldHistory == null) {
									result.put(change.getTypeId(), fieldHistory = new TreeMap<Integer, TrackerItemHistoryEntryDto>());
								}
								
								// Per field, changes are ordered by version; a second change with
								// the same version replaces the first.
								fieldHistory.put(change.getVersion(), change);
							}
						}
					}
				} else {
					// Items with no revisions are cached as an empty map so history is not read
					// again.
					result = Collections.emptyMap();
				}
				
				itemFieldHistory.put(itemId, result);
			}
		}
		
		return((result != null) ? result : Collections.<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>>emptyMap());
	}
	
	/**
	 * Fetch the fieldChanges of one tracker item.
	 * 
	 * @param field tracker field DTO to fetch
	 * @param revisions tracker item revisions
	 * @return non null field value list
	 */
	public List<IdentifiableFieldValueDto> getFieldChanges(TrackerLayoutLabelDto field,  SortedMap<Integer, TrackerItemRevisionDto> revisions) {
		List<IdentifiableFieldValueDto> result = Collections.emptyList();
		
		if ((field != null) && (field.getId() != null) && (revisions != null) && (revisions.size() > 0)) {
			// Negative indexes mean the field is not a table column; the cell branch below then
			// never matches.
			int tableIndex = TrackerLayoutLabelDto.getTableIndex(field.getId());
			int columnIndex = TrackerLayoutLabelDto.getTableColumnIndex(field.getId());
			// Only the status field keeps every intermediate new value, so each status step can be
			// reported and not just the net change.
			List<String> statusHistory = STATUS_LABEL_ID.equals(field.getId()) ? new ArrayList<String>() : null;
			Map<Integer, TrackerItemHistoryEntryDto> colDiff = null;
			TrackerItemHistoryEntryDto diff = null;
												
			for (TrackerItemRevisionDto revision: revisions.values()) {
				if (revision != null) {
					List<TrackerItemHistoryEntryDto> changes = revision.getChanges();					

					if ((changes != null) && (changes.size() > 0)) {
						for (TrackerItemHistoryEntryDto change: changes) {
							if (change != null) {
								Integer fieldId = (change.getField() != null) ? change.getField().getId() : change.getTypeId();

								if ((fieldId != null) && (fieldId.equals(field.getId()))) {
									// One field change here
									//
									// Consolidate changes to be able to produce a new value based on old and new ones
									//
									// The last old value and the first new value along with the new value
									if (diff == null) {
										diff = new TrackerItemHistoryEntryDto();
										diff.setDto(revision.getDto());
										diff.setVersion(revision.getVersion());
										diff.setField(field);
										diff.setOldValue(change.getOldValue());
									}

									diff.setNewValue(change.getNewValue());
									if (statusHistory != null) statusHistory.add(change.getNewValue());
									// Only the first change of this field per revision is taken
									// into account.
									break;
								} else if ((fieldId != null) && (tableIndex >= 0) && (TrackerLayoutLabelDto.getTableIndex(fieldId) == tableIndex)
											&& (columnIndex >= 0) && (TrackerLayoutLabelDto.getTableColumnIndex(fieldId) == columnIndex)) {
									// One field cell change here
									//
									// Consolidate changes to be able to produce a new value based on old and new ones
									//
									// The last old value and the first new value along with the new value
									int rowIndex = TrackerLayoutLabelDto.getTableRowIndex(fieldId);
									
									// Once a cell change is seen, the plain field diff is dropped
									// and one diff is kept per row, sorted by row index.
									if (colDiff == null) {
										colDiff = new TreeMap<Integer, TrackerItemHistoryEntryDto>();
										diff = null;
									} else {
										diff = colDiff.get(rowIndex);
									}
									
									if (diff == null) {
										diff = new TrackerItemHistoryEntryDto();
										diff.setDto(revision.getDto());
										diff.setVersion(revision.getVersion());
										diff.setField(field);
										diff.setTypeId(fieldId);
										diff.setOldValue(change.getOldValue());
										colDiff.put(rowIndex, diff);
									}

									diff.setNewValue(change.getNewValue());									
								}
							}
						}
					}
				}
			}
			
			if (colDiff != null) {
				//
				// Decode table cell change. Filter out dummy({old/new}Value equal) changes.
				//
				result = new ArrayList<IdentifiableFieldValueDto>(colDiff.size());				
				
				for (Map.Entry<Integer, TrackerItemHistoryEntryDto> entry: colDiff.entrySet()) {
					// Rows whose net old and new strings are equal are left out, e.g. a cell
					// changed from "a" to "b" and back to "a".
					if (((diff = entry.getValue()) != null) && (!StringUtils.equals(diff.getOldValue(), diff.getNewValue()))) {
						result.add(new IdentifiableFieldValueDto(diff, diff.getTypeId(), diff.getNewValue(), Integer.valueOf(FieldUpdateOp.Set.ordinal())));
					}
				}
				
				colDiff.clear();
			} else if ((diff != null) && (!StringUtils.equals(diff.getOldValue(), diff.getNewValue()))) {
				EntityCache cache = getEntityCache();
				// Deleted artifacts and attachments the user cannot see must still decode for
				// history; the earlier options are put back in the finally block.
				EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag, EntityCache.Option.DontCheckIssueAttachmentPermissions), true);

				try {
					// decode historic field values, field value compare when they're not equals
					Object newValue = decodeString(field, diff.getNewValue());

					if (STATUS_LABEL_ID.equals(field.getId())) {
						// Status picker change history
						result = new ArrayList<IdentifiableFieldValueDto>(statusHistory.size());

						for (String newStatus: statusHistory) {
							Object status = decodeFieldValue(field, newStatus);

							if (status instanceof TrackerChoiceOptionDto) {
								result.add(new IdentifiableFieldValueDto(diff, field.getId(), (TrackerChoiceOptionDto)status, Integer.valueOf(FieldUpdateOp.Set.ordinal())));
							}
						}
					} else if ((ATTACHMENTS_LABEL_ID.equals(field.getId())) || ((field.isUserReferenceField() || field.isChoiceField() || field.isLanguageField() || field.isCountryField())
																				&& (!field.isForeignKey()) && (Boolean.TRUE.equals(field.getMultipleSelection())))) {
						// for reference fields more than one value indicates a change, so we can simply process the selection as a removal/addition.
						//
						// multi value list fields diff 
						// remove first the any removed and then add the ones newly added

						Object oldValue = decodeString(field, diff.getOldValue());;

						@SuppressWarnings("unchecked")
						List<Object> newValues = (newValue instanceof List<?>) ? (List<Object>)newValue : Collections.emptyList();
						@SuppressWarnings("unchecked")
						List<Object> oldValues = (oldValue instanceof List<?>) ? (List<Object>)oldValue : Collections.emptyList();
						result = new ArrayList<IdentifiableFieldValueDto>(newValues.size() + oldValues.size());
										
						if (oldValues.size() > 0) {
							for (Object value: oldValues) {
								// remove() also takes matched values out of newValues, so only
								// added ones are left for the Add pass; a value with duplicates in
								// the new list loses only one copy.
								if ((value instanceof Comparable<?>) && (!newValues.remove(value))) {
									result.add(new IdentifiableFieldValueDto(diff, field.getId(), (Comparable<?>)value, Integer.valueOf(FieldUpdateOp.Remove.ordinal())));
								}
							}
						}

						if (newValues.size() > 0) {
							for (Object value: newValues) {
								if (value instanceof Comparable<?>) {
									result.add(new IdentifiableFieldValueDto(diff, field.getId(), (Comparable<?>)value, Integer.valueOf(FieldUpdateOp.Add.ordinal())));
								}
							}
						}
					} else {
						// Scalar or singe value field update
						result = PersistenceUtils.createSingleItemList(new IdentifiableFieldValueDto(diff, field.getId(), (Comparable<?>)newValue, Integer.valueOf(FieldUpdateOp.Set.ordinal())));
					}
				} catch (Throwable ex) {
					logger.error("Resolving " + diff + " failed", ex);
				} finally {
					cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
				}
			}
		}

		return(result);
	}

	/**
	 * Collect all field changes per field in a tracker.
	 * 
	 * @param tracker the tracker which the fields belongs to
	 * @param fieldIds non null selected field IDs
	 * @param revisions the item revisions
	 * @return non null field value list
	 */
	public Map<Integer, List<IdentifiableFieldValueDto>> getFieldChangesPerField(TrackerLayoutDto tracker, Set<Integer> fieldIds, SortedMap<Integer, TrackerItemRevisionDto> revisions) {
		Map<Integer, List<IdentifiableFieldValueDto>> result = Collections.emptyMap();

		// Any field change belonging that belongs the given fields
		if ((tracker != null) && (fieldIds != null) && (fieldIds.size() > 0)
				&& (revisions != null) && (revisions.size() > 0)) {
			result = new HashMap<Integer, List<IdentifiableFieldValueDto>>(fieldIds.size());
			
			for (Integer fieldId: fieldIds) {
				TrackerLayoutLabelDto field = tracker.getField(fieldId);

				if (field != null) {
					if (field.isTable()) {						
						List<TrackerLayoutLabelDto> columns = field.getTableColumns();
						
						if ((columns != null) && (columns.size() > 0)) {
							List<IdentifiableFieldValueDto> columnChanges = new ArrayList<IdentifiableFieldValueDto>(columns.size());
							
							for (TrackerLayoutLabelDto column: columns) {
								List<IdentifiableFieldValueDto> changes = getFieldChanges(column, revisions);
								
								if ((changes != null) && (changes.size() > 0)) {
									// Add one change per table column
									columnChanges.add(new IdentifiableFieldValueDto(changes.get(0).getId(), column.getId(), (Comparable<?>)changes, Integer.valueOf(FieldUpdateOp.Set.ordinal())));
								}
							}
							
							if (columnChanges.size() > 0) {
								result.put(fieldId, columnChanges);
							}
						}
					} else {
						List<IdentifiableFieldValueDto> changes = getFieldChanges(field, revisions);
	
						if ((changes != null) && (changes.size() > 0)) {
							result.put(fieldId, changes);
						}
					}
				}
			}
		}

		return(result);
	}
	
	/**
	 * Collect the last change per field from the given changes.
	 * 
	 * @param changes selected field changes
	 * @return non null field changes
	 */
	public static <T extends TrackerItemHistoryEntryDto> Map<Integer, T> getChangePerField(Collection<T> changes) {
		Map<Integer, T> result = Collections.emptyMap();

		if ((changes != null) && (changes.size() > 0)) {
			result = new HashMap<Integer, T>(changes.size());
			
			for (T change: changes) {
				if (change != null) {
					Integer fieldId = (change.getField() != null) ? change.getField().getId() : change.getTypeId();
					
					if (fieldId != null) {
						// Collect the change, a later one replaces an earlier one
						result.put(fieldId, change);
					}
				}
			}
		}

		return(result);
	}
	
	/**
	 * Collect all changes per field in all revisions.
	 * 
	 * @param revisions non null selected revision history
	 * @return non null field changes
	 */
	public static Map<Integer, List<TrackerItemHistoryEntryDto>> getChangesPerField(Collection<? extends TrackerItemRevisionDto> revisions) {
		Map<Integer, List<TrackerItemHistoryEntryDto>> result = Collections.emptyMap();

		if ((revisions != null) && (revisions.size() > 0)) {
			result = new TreeMap<Integer, List<TrackerItemHistoryEntryDto>>();
			
			for (TrackerItemRevisionDto revision: revisions) {
				if (revision != null) {
					List<TrackerItemHistoryEntryDto> changes = revision.getChanges();					

					if ((changes != null) && (changes.size() > 0)) {
						// Collect the change(s)
						for (TrackerItemHistoryEntryDto change: changes) {
							if (change != null) {
								Integer fieldId = (change.getField() != null) ? change.getField().getId() : change.getTypeId();
								
								if (fieldId != null) {
									List<TrackerItemHistoryEntryDto> fieldChanges = result.get(fieldId);
									
									if (fieldChanges == null) {
										// The map is sorted by field ID; each list keeps revision
										// order.
										result.put(fieldId, fieldChanges = new ArrayList<TrackerItemHistoryEntryDto>(revisions.size()));
									}
									
									fieldChanges.add(change);
								}
							}
						}
					}
				}
			}
		}

		return(result);
	}	
	/**
	 * Mark the transient flag as restored.
	 * 
	 * @param item the current item to tag
	 */
	protected static void setRestored(TrackerItemDto item) {
		// The top bit is kept only in memory to mark a rebuilt historic version; the other flag
		// bits are kept.
		item.setFlags(item.getFlags() | 0x80000000);
	}
	
	/**
	 * Test if the transient flag has the restored flag set.
	 * 
	 * @param item selected tracker item version to test
	 * @return true if the item restored
	 */
	public static boolean isRestored(TrackerItemDto item) {
		// 0x80000000 as an int equals Integer.MIN_VALUE, so this holds only when the top bit is
		// set.
		return((item != null) && ((item.getFlags() & 0x80000000) == Integer.MIN_VALUE));
	}
	
	/**
	 * Restore a field value of an item.
	 * 
	 * @param item the current item to modify
	 * @param field the selected field to compute the new value
	 * @param changes the tracked changes
	 * @param decoder used to decode field value when not null
	 * @param tableIndex table index of the field or -1
	 * @param columnIndex table column index of the field or -1
	 * @param rowIndex table row index of the field or -1
	 * @return true if the value has been modified
	 */
	protected boolean restoreFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field, SortedMap<Integer, TrackerItemHistoryEntryDto> changes, TrackerItemFieldHandler decoder, int tableIndex, int columnIndex, int rowIndex) {
		boolean result = false;

		if ((field != null) && (changes != null) && (changes.size() > 0)) {
			// decode field values
			String value = "null";
			
			// read the recent changes and extract the earliest change value
			// - change if is version is greater then selected one
			// - if the change is the latest one then from current value use the null historic marker, otherwise
			//   retrieve the old value from the next change recent version
			for (TrackerItemHistoryEntryDto change: changes.values()) {
				// Changes are walked in ascending version order. The first change with a version
				// at or after the item's version decides the value; if none does, the newest
				// change's new value is used. Example: changes at 3, 5 and 8 with item version 5
				// give the new value of 5, but item version 8 gives the "null" marker, so the
				// current value stays.
				int where = IdentifiableDto.compareInteger(change.getVersion(), item.getVersion());
									
				if (where > 0) {
					// Current change occurred after ours
					// Take the old value
					value = change.getOldValue();
				} else if (change.getVersion().equals(changes.lastKey())) {
					// This is the last change
					value = "null";
				} else {
					// Take the new value
					value = change.getNewValue();
				}

				// A zero or positive result means the deciding change was found; later entries
				// have higher versions and cannot matter.
				if (where >= 0) {
					// Since the collection is sorted by version idx we can stop search
					break;
				}
			}

			// Compares references, not contents: only the "null" literal assigned above counts as
			// "keep current value", so a history value that merely reads "null" still gets
			// restored.
			if (value != "null") {
				if (decoder == null) {
					decoder = this;
				}
				
				try {
					// Table fields are restored only when both column and row are known; a table
					// index with a missing column or row restores nothing and returns false.
					if (tableIndex != -1) {
						if ((columnIndex != -1) && (rowIndex != -1)) {
							// Restore table cell 
							item.setTableCell(tableIndex, rowIndex, columnIndex, value);
							
							// The raw cell string is stored first; decoded reference values then
							// also go into the reference cell, and with a list each wrapper
							// overwrites the same cell, so the last one stays.
							Object decodedValues = decoder.decodeFieldValue(field, value);
							
							if (decodedValues != null) {
								if (decodedValues instanceof List<?>) {
									List<?> valueList = (List<?>)decodedValues;
									for (Object currentValue : valueList) {
										if (currentValue instanceof TrackerItemReferenceWrapperDto) {
											item.setTableReferenceCell(tableIndex, rowIndex, columnIndex, (TrackerItemReferenceWrapperDto) currentValue);
										}
									}
								} else if (decodedValues instanceof TrackerItemReferenceWrapperDto) {
									item.setTableReferenceCell(tableIndex, rowIndex, columnIndex, (TrackerItemReferenceWrapperDto) decodedValues);
								}
							}
							
							result = true;
						}						
					} else {
						field.setValue(item, decoder.decodeFieldValue(field, value));
						
						result = true;
					}
				} catch (Throwable ex) {
					logger.warn("Restoring historic " + item + " field " + field + " value '" + value + "' failed", ex);
					result = false;
				}
			}
		}

		return(result);
	}

	/**
	 * Replace the choice options of a historic choice field value with the whole
	 * options (id, name, icon, etc.) resolved by the given resolver.
	 */
	protected void restoreFieldChoiceOptions(TrackerItemDto item, TrackerLayoutLabelDto field, HistoricItemFieldResolver resolver) {
		if ((item != null) && (field != null) && (field.isChoiceField())) {
			Object value = TrackerLayoutLabelDto.getValue(item, field.getId());

			if (value instanceof TrackerChoiceOptionDto) {
				TrackerChoiceOptionDto option = (TrackerChoiceOptionDto)value;
				// The resolver may return null, which then becomes the field value.
				option = resolver.getFieldChoiceOption(item.getTracker(), field.getId(), option.getId());

				TrackerLayoutLabelDto.setValue(item, field.getId(), option);
			} else if (value instanceof Collection<?>) {
				Collection<?> values = (Collection<?>)value;

				if (values.size() > 0) {
					boolean replace = false;
					List<NamedDto> checked = new ArrayList<NamedDto>(values.size());

					for (Object elem: values) {
						if (elem instanceof TrackerChoiceOptionDto) {
							TrackerChoiceOptionDto option = (TrackerChoiceOptionDto)elem;
							
							if ((option = resolver.getFieldChoiceOption(item.getTracker(), field.getId(), option.getId())) != null) {
								checked.add(option);
							}

							// A list is rewritten if any element was a choice option, even one
							// that failed to resolve and was dropped; other named elements are
							// kept in place.
							replace = true;
						} else if (elem instanceof NamedDto) {
							checked.add((NamedDto)elem);
						}
					}

					if (replace) {
						TrackerLayoutLabelDto.setValue(item, field.getId(), checked.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(checked));
					}
				}
			}
		}
	}
}
