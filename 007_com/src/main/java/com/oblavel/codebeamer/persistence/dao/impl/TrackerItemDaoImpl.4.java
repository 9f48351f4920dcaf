package com.oblavel.codebeamer.persistence.dao.impl;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemsWithFieldValuesDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements TrackerItemDao {
	private ArtifactDao artifactDao;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	@Autowired
	private TrackerItemStatusBasedReferenceDao trackerItemStatusBasedReferenceDao;

	@Override
	public void updateNotFieldBasedSuspectedItemLinks(final TransactionStatus transaction,
			final Collection items, final List<Integer> itemIds, final List<EntityReferenceDto> suspectedLinks,
			final Integer typeId) {
		// check whether there are suspected links at all, if yes updates the links
		if (items != null && items.size() > 0 && suspectedLinks != null && suspectedLinks.size() > 0) {
			final Set<Integer> allLinks = new HashSet<Integer>(itemIds.size());
			final Map<Integer, Set<Integer>> linksPerItem = new HashMap<Integer, Set<Integer>>(itemIds.size());
			final Map<Integer, Set<Integer>> outgoingAssociation = new HashMap<Integer, Set<Integer>>();
			final Map<Integer, Set<Integer>> incomingAssociation = new HashMap<Integer, Set<Integer>>();

			for (EntityReferenceDto entityReferenceDto : suspectedLinks) {
				// A link is filed under its "to" end when that id is in itemIds, otherwise under
				// its "from" end, so itemIds must not be null once suspectedLinks is non-empty.
				Integer linkItemId = itemIds.contains(entityReferenceDto.getTo().getId()) ?
						entityReferenceDto.getTo().getId() : entityReferenceDto.getFrom().getId();

				Set<Integer> itemLinks = linksPerItem.get(linkItemId);
				if (itemLinks == null) {
					linksPerItem.put(linkItemId, itemLinks = new HashSet<Integer>(8));
				}

				allLinks.add(entityReferenceDto.getId());
				itemLinks.add(entityReferenceDto.getId());
				// The same test splits links: outgoingAssociation is keyed by the "to" id and
				// incomingAssociation by the "from" id, so each link lands in exactly one of the
				// two maps.
				if (itemIds.contains(entityReferenceDto.getTo().getId())) {
					Set<Integer> currentOutgoingAssociations = outgoingAssociation.get(entityReferenceDto.getTo().getId());
					if (currentOutgoingAssociations == null) {
						outgoingAssociation.put(entityReferenceDto.getTo().getId(),
								currentOutgoingAssociations = new HashSet<Integer>());
					}
					currentOutgoingAssociations.add(entityReferenceDto.getId());
				} else {
					Set<Integer> currentIncomingAssociations = incomingAssociation.get(entityReferenceDto.getFrom().getId());
					if (currentIncomingAssociations == null) {
						incomingAssociation.put(entityReferenceDto.getFrom().getId(),
								currentIncomingAssociations = new HashSet<Integer>());
					}
					currentIncomingAssociations.add(entityReferenceDto.getId());
				}
			}

			EntityCache cache = null;
			List<ArtifactDto> modified = new ArrayList<ArtifactDto>(allLinks.size());
			for (Object currentItem : items) {
				Integer id = null;
				UserDto modifiedBy = null;
				Date modifiedAt = null;
				// typeId must be one of these two types; any other leaves id, modifier and time
				// null for the item.
				if (typeId.intValue() == EntityCache.ARTIFACT_TYPE.intValue()) {
					ArtifactDto dto = (ArtifactDto) currentItem;
					id = dto.getId();
					modifiedBy = dto.getLastModifiedBy();
					modifiedAt = dto.getLastModifiedAt();
				} else if (typeId.intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
					TrackerItemDto dto = (TrackerItemDto) currentItem;
					id = dto.getId();
					modifiedBy = dto.getModifier();
					modifiedAt = dto.getModifiedAt();
				}
				// The cache is created once, for the first item's modifier, and every link is
				// loaded in one call so the lookups in the loop below hit the cache.
				if (cache == null) {
					cache = EntityCache.getInstance(modifiedBy);
					// we pre-load all associations
					cache.load(EntityCache.ARTIFACT_TYPE, allLinks);
				}

				Set<Integer> itemLinks = linksPerItem.get(id);
				if (itemLinks != null && itemLinks.size() > 0) {
					for (Integer linkId: itemLinks) {
						ArtifactDto attributes = cache.getArtifact(linkId);
						// we set the suspected flag for those associations having the propagate suspect flag set //
						if (attributes != null && attributes.getStatus() != null && attributes.getStatus().getId() != null
								&& AssociationDto.Flag.PropagateSuspect.check(attributes.getStatus().getId())) {
							// The cached artifact is cloned so only the copy carries the new
							// status; the copy is what gets updated.
							attributes = attributes.clone();
							attributes.setLastModifiedAt(modifiedAt);
							attributes.setLastModifiedBy(modifiedBy);
							attributes.setComment(null);
							attributes.setStatus(new ArtifactStatusDto(
									AssociationDto.Flag.Suspected.set(attributes.getStatus().getId()), null));
							// Each flag call builds on the status id set just before it, so
							// Suspected and the directional flags add up on one value.
							if(AssociationDto.Flag.BiDirect.check(attributes.getStatus().getId())) {
								Set<Integer> currentOutgoingAssociations = outgoingAssociation.get(id);
								if (currentOutgoingAssociations != null && currentOutgoingAssociations.contains(linkId)) {
									attributes.setStatus(new ArtifactStatusDto(
											AssociationDto.Flag.BiDirectOutgoingSuspected.set(attributes.getStatus().getId()), null));
								}
								Set<Integer> currentIncomingAssociations = incomingAssociation.get(id);
								if (currentIncomingAssociations != null && currentIncomingAssociations.contains(linkId)) {
									attributes.setStatus(new ArtifactStatusDto(
											AssociationDto.Flag.BiDirectIncomingSuspected.set(attributes.getStatus().getId()), null));
								}
							}
							modified.add(attributes);
						}
					}
				}
			}
			// All changed links go in one update call, which also runs when no link qualified.
			artifactDao.update(modified);
		}
	}


	public void updateAfterCopying(TransactionStatus transaction, UserDto user,
			Collection<TrackerItemDto> tasks) throws Exception {
		updateAfterCopying(transaction, user, tasks, false);
	}

	public void updateAfterCopying(TransactionStatus transaction,
			UserDto user, Collection<TrackerItemDto> items, boolean isImport) throws Exception {
		if (transaction != null && items != null && items.size() > 0) {
			// updates transient description
			List<TrackerItemDto> toUpdate = new ArrayList<TrackerItemDto>(items.size());
			for (TrackerItemDto item: items) {
				// Only items with an id and a non-blank description are rewritten in the first
				// batch.
				if (item != null && item.getId() != null && StringUtils.isNotBlank(item.getDescription())) {
					toUpdate.add(item);
				}
			}
			// updates the tasks in batches
			batch(transaction, 2, 100, "updateTrackerItemAfterCopying", toUpdate);
			// deletes field values of the copied items
			batch(transaction, 3, items.size(), "deleteItemFieldValues", items);
			// deletes item field references
			batch(transaction, 3, items.size(), "deleteAllItemFieldReferences", items);
			// create item field values again in a second pass, for all copied items
			createItemFieldValues(transaction, user, items, true, !isImport, null);
		}
	}

	@Override
	public Set<Integer> delete(Integer itemId, UserDto remover) {
		return removeOrDelete(null, PersistenceUtils.createSingleItemList(itemId), true, remover);
	}

	@Override
	public Set<Integer> delete(Collection<?> items, UserDto remover) {
		return removeOrDelete(null, items, true, remover);
	}

	@Override
	public Set<Integer> remove(UserDto user, Integer itemId, UserDto remover) {
		return remove(user, PersistenceUtils.createSingleItemList(itemId), remover);
	}

	@Override
	public Set<Integer> remove(UserDto user, Collection<?> items, UserDto remover) {
		return removeOrDelete(user, items, false, remover);
	}

	private Set<Integer> removeOrDelete(final UserDto user, final Collection<?> items, final boolean delete, final UserDto remover) {
		// A TreeSet returns the ids sorted; it is filled inside the transaction and read after it.
		final Set<Integer> taskIds = new TreeSet<Integer>();
		final List<Integer> rootIds = PersistenceUtils.grabIds(items);
		if (rootIds != null && !rootIds.isEmpty()) {
			final SessionCache session = SessionCache.getInstance();
			List<Integer> refreshIds = doInTransaction(new TransactionCallback<List<Integer>>(){
				@Override
				public List<Integer> doInTransaction(TransactionStatus transaction) throws Exception {
					// step I, find parent tasks for removed/deleted tasks
					List<Integer> parentIds = Collections.emptyList();
					// Parent ids are only used to evict cache entries, so they are looked up only
					// when a session cache exists.
					if (session != null) {
						parentIds = getSqlSession().selectList("findParentTaskIds", getInClause("id", rootIds));
					}
					// step II, collects child tasks as well for removed/deleted tasks
					List<Integer> nextIds = new ArrayList<Integer>(rootIds);
					// Walks down one level per query. removeAll drops ids already collected, so an
					// id met twice is never queried again and the loop ends. Example: roots [1],
					// children [2,3], children of 2 and 3 are [1]; 1 is dropped and the loop
					// stops.
					while (nextIds != null && nextIds.size() > 0) {
						nextIds.removeAll(taskIds);
						if (nextIds.size() > 0) {
							taskIds.addAll(nextIds);
							nextIds = getSqlSession().selectList("findChildTaskIds", getInClause("parent_id", nextIds));
						}
					}
					// step III, delete item related entries first (regardless of task is removed or deleted)
					batch(transaction, 3, 200, "deleteTrackerItemNavigationHistory", taskIds);
					batch(transaction, 3, 200, "deleteTrackerItemLabels", taskIds);

					if (delete) {
						// step IV, delete all delete tasks and anything linked to it
						Map<String, Object> parameters = new HashMap<String, Object>(4);
						parameters.put("itemIdsClause", getInClause("TASK.id", taskIds));
						// Trackers and the audit entries are read while the item rows still exist,
						// before deleteTrackerItem.
						List<TrackerItemDto> itemTrackers = findList("findTrackerIdsByItems", parameters);
						auditTrailSupport.logDeleteItems(itemTrackers, remover);

						auditTrailSupport.logRemoveOrDeleteItems(taskIds, remover, true);

						parameters = new HashMap<String, Object>(4);
						parameters.put("fromIdInClause", getInClause("ATT.from_id", taskIds));
						// Attachment ids are collected before associations are deleted; only those
						// found orphaned afterwards are deleted.
						List<Integer> attachmentIds = findList("findTrackerItemAttachmentIds", parameters);
						// delete activity logs
						batch(transaction, 3, 200, "deleteTrackerItemActivities", taskIds);
						// deletes associations before the tasks
						batch(transaction, 3, 200, "deleteTrackerItemAssociations", taskIds);
						batch(transaction, 3, 200, "deleteAssociationsToTrackerItem", taskIds);
						batch(transaction, 3, 200, "deleteTrackerItemReferences", taskIds);
						batch(transaction, 3, 200, "deleteReferencesToTrackerItem", taskIds);
						batch(transaction, 3, 200, "deleteTrackerItemRatings", taskIds);
						// deletes all item revisions before the item
						batch(transaction, 3, 200, "deleteTrackerItemRevisions", taskIds);
						batch(transaction, 3, 200, "deleteTrackerItem", taskIds);

						if (attachmentIds != null && attachmentIds.size() > 0) {
							// The map is reused, so the earlier clause is cleared first.
							parameters.clear();
							parameters.put("objIdInClause", getInClause("OBJ.id", attachmentIds));
							if ((attachmentIds = findList("findOrphanedTrackerItemAttachments", parameters)) != null &&
									attachmentIds.size() > 0) {
								artifactDao.delete(user, attachmentIds);
							}
						}
					} else {
						// step IV, mark all non-removed tasks as removed
						Map<String, Object> parameters = new HashMap<String, Object>(4);
						parameters.put("taskIdInClause", getInClause("id", taskIds));
						List<TrackerItemDto> toRemove = findList("findNonRemovedItems", parameters);
						if (toRemove != null && toRemove.size() > 0) {
							// Falls back to remover; with neither user, no activity is logged and
							// a user with id 1 is set as modifier.
							UserDto removeUser = user;
							if (removeUser == null) {
								removeUser = remover;
							}
							final Date now = new Date();
							if (removeUser != null) {
								// The activity log lists only the root items, not the collected
								// children.
								List<TrackerItemDto> removed = findById(null, rootIds, false, false, TrackerItemRowHandler.RESOLVE_NO_REFERENCES);
								log(transaction, removeUser, now, ActivityLogEntryDto.Type.Delete, removed, null);
							} else {
								removeUser = new UserDto((Integer)1, null);
							}
							// Unlike the delete path, only items not already removed are audited.
							auditTrailSupport.logRemoveOrDeleteItems(PersistenceUtils.grabIds(toRemove), remover, false);

							// we bulk edit items here
							TrackerLayoutLabelDto flagsField = new TrackerLayoutLabelDto(85);
							List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>(toRemove.size());
							for (TrackerItemDto item: toRemove) {
								TrackerItemHistoryEntryDto change = new TrackerItemHistoryEntryDto();
								change.setId(item.getId());
								// Each change targets the next version, e.g. version 4 gets
								// history for version 5. The old flags are read before setDeleted
								// and the new ones after it.
								change.setVersion(item.getVersion() + 1);
								change.setField(flagsField);
								change.setOldValue(String.valueOf(item.getFlags()));
								item.setModifiedAt(now);
								item.setModifier(removeUser);
								item.setDeleted(true);
								change.setNewValue(String.valueOf(item.getFlags()));
								changes.add(change);
							}

							// A revision and history are written only when at least one flags row
							// was updated.
							if (batch(transaction, 2, 100, "updateTrackerItemFlags", toRemove) > 0) {
								batch(transaction, 1, 100, "createNewItemRevision", toRemove);
								batch(transaction, 1, 100, "createTrackerItemFieldHistory", changes);
							}

							// Delete/disable item status based references of the removed items
							trackerItemStatusBasedReferenceDao.removeItems(remover, toRemove);
						}
					}
					return parentIds;
				}});
			// Cache entries are evicted only after the transaction has returned, for both the
			// parents and every removed or deleted item.
			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, refreshIds);
				// also remove items marked as deleted from the cache
				session.remove(EntityCache.TRACKER_ITEM_TYPE, taskIds);
			}
		}
		return taskIds;
	}

	@Override
	public Set<Integer> restore(UserDto user, final List<TrackerItemDto> items) {
		Set<Integer> result = Collections.emptySet();
		// Without a user that has an id, or without items, nothing runs and an empty set is
		// returned.
		if (user != null && user.getId() != null && items != null && items.size() > 0) {
			final SessionCache session = SessionCache.getInstance();
			final UserDto restorer = user;
			result = doInTransaction(new TransactionCallback<Set<Integer>>(){
				@Override
				public Set<Integer> doInTransaction(TransactionStatus transaction) throws Exception {
					// current timestamp
					final Date now = new Date();
					// flags field
					final TrackerLayoutLabelDto flags = new TrackerLayoutLabelDto(85);
					// task IDs to refresh in the cache impacted by the operation (parent tasks)
					final Set<Integer> itemIds = new HashSet<Integer>(items.size());
					final List<TrackerItemDto> restored = new ArrayList<TrackerItemDto>(items.size());
					final List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>(items.size());
					final TrackerLayoutLabelDto parentField = new TrackerLayoutLabelDto(76);
					for (TrackerItemDto item: items) {
						// itemIds.add is false for a repeated id, so each deleted item is restored
						// once; items not marked deleted are skipped.
						if (item != null && item.getId() != null && item.isDeleted() && itemIds.add(item.getId())) {
							// The clone keeps the caller's items unchanged; only the copies are
							// written.
							item = item.clone();
							TrackerItemHistoryEntryDto change = new TrackerItemHistoryEntryDto();
							change.setId(item.getId());
							change.setVersion(item.getVersion() + 1);
							change.setField(flags);
							change.setOldValue(String.valueOf(item.getFlags()));
							// A parent in another tracker is detached, with its own history entry
							// for the same version (old parent, new value null).
							if (item.getParent() != null && !item.getTracker().equals(item.getParentItem().getTracker())) {
								TrackerItemHistoryEntryDto parentChange = new TrackerItemHistoryEntryDto();
								parentChange.setId(item.getId());
								parentChange.setVersion(item.getVersion() + 1);
								parentChange.setField(parentField);
								parentChange.setOldValue(TrackerItemPropertyComparator.toString(parentField, item.getParentItem()));
								parentChange.setNewValue(null);
								changes.add(parentChange);
								item.setParent(null);
							}
							item.setModifiedAt(now);
							item.setModifier(restorer);
							item.setDeleted(false);
							restored.add(item);
							change.setNewValue(String.valueOf(item.getFlags()));
							changes.add(change);
						}
					}
					// Revisions, history, audit and activity log follow only when the flags update
					// touched rows.
					if (batch(transaction, 2, 100, "updateTrackerItemFlagsParent", restored) > 0) {
						batch(transaction, 1, 100, "createNewItemRevision", restored);
						batch(transaction, 1, 100, "createTrackerItemFieldHistory", changes);

						auditTrailSupport.logRestoreItems(restored, restorer);

						log(transaction, restorer, now, ActivityLogEntryDto.Type.Restore, restored, null);
						// itemIds already holds the restored ids; parents that remain are added so
						// they are evicted as well.
						if (session != null) {
							// also, collects parent task IDs for those restored
							for (TrackerItemDto item: restored) {
								if (item.getParent() != null && item.getParent().getId() != null) {
									itemIds.add(item.getParent().getId());
								}
							}
						}
					}

					// Enable item status based references of the restored items
					trackerItemStatusBasedReferenceDao.restoreItems(restorer, restored);

					return itemIds;
				}});
			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		}
		return result;
	}

	@Override
	public TrackerItemsWithFieldValuesDto countTrackerItemsWithFieldValues(UserDto user, Collection<?> trackerIds,
			Collection<?> fieldIds, int resultItemLimit) {
		TrackerItemsWithFieldValuesDto result = new TrackerItemsWithFieldValuesDto();

		Map<Integer, Integer> stat = Collections.emptyMap();
		Set<Integer> trackersWhereSearch = PersistenceUtils.grabIdSet(trackerIds);
		Set<Integer> fieldsToSearch = PersistenceUtils.grabIdSet(fieldIds);

		if (trackersWhereSearch != null && trackersWhereSearch.size() > 0
				&& fieldsToSearch != null && fieldsToSearch.size() > 0) {
			List<NamedDto> columns = new ArrayList<NamedDto>();
			Set<Integer> values = new TreeSet<Integer>();
			Set<Integer> refs = new TreeSet<Integer>();
			for (Integer fieldId: fieldsToSearch) {
				// do not add pseudo fields
				if (fieldId != null && !TrackerLayoutLabelDto.pseudoFields.contains(fieldId)) {
					String column = TrackerItemRestrictions.getSqlColumnName(fieldId);
					// Only the part after the first dot is kept, e.g. "T.name" becomes "name".
					if (column != null && column.contains(".")) {
						columns.add(new NamedDto(fieldId, StringUtils.substringAfter(column, ".")));
					} else if (TrackerLayoutLabelDto.isTableColumn(fieldId)) {
						// Adds 100 derived ids: field 5 gives 105, 205, up to 10005.
						for (int i = 1; i <= 100; i++) {
							values.add(fieldId + i * 100);
						}
					} else if (!TrackerLayoutLabelDto.isForeignKey(fieldId)) {
						// A choice field goes into both values and refs.
						if (TrackerLayoutLabelDto.isUserDefined(fieldId) || TrackerLayoutLabelDto.isChoiceField(fieldId)) {
							values.add(fieldId);
						}
						if (TrackerLayoutLabelDto.isUserReferenceField(fieldId) || TrackerLayoutLabelDto.isChoiceField(fieldId)) {
							refs.add(fieldId);
						}
					}
				}
			}
			// The query runs only if at least one field produced a column, value or ref.
			if (columns.size() > 0 || values.size() > 0 || refs.size() > 0) {
				Map<String, Object> params = new HashMap<String, Object>(8);
				params.put("trackerIds", trackersWhereSearch);
				params.put("columns", columns);
				params.put("values", values);
				params.put("refs", refs);
				List<ReferenceDto> found = findList("countTrackerItemsWithFieldValues", params);
				if (found != null && found.size() > 0) {
					stat = new HashMap<Integer, Integer>(found.size());
					for (ReferenceDto tracker: found) {
						if (tracker != null && tracker.getTypeId() != null) {
							// Counts are keyed by each row's typeId with its id as value; a
							// repeated typeId keeps the last row.
							stat.put(tracker.getTypeId(), tracker.getId());
						}
					}
					// item limit from the upper limit, just in case
					List<Integer> itemIds = findList("findTrackerItemsWithFieldValues", params, 0, resultItemLimit);

					List<TrackerItemDto> items = findById(user, itemIds,
							false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
					Map<Integer, TrackerItemDto> itemMap = items != null ? PersistenceUtils.createLookupMap(items) : Collections.<Integer, TrackerItemDto> emptyMap();

					// add found item refs to result object
					List<ReferenceDto<TrackerItemDto>> resultItems = new ArrayList<ReferenceDto<TrackerItemDto>>(itemMap.size());
					// Results follow the order and count of itemIds; an id that findById did not
					// return gets a null dto.
					for(Integer currentItemId : itemIds) {
						ReferenceDto<TrackerItemDto> currentRef = new ReferenceDto<TrackerItemDto>();
						currentRef.setTypeId(EntityCache.TRACKER_ITEM_TYPE);
						currentRef.setId(currentItemId);
						currentRef.setDto(itemMap.get(currentItemId));
						resultItems.add(currentRef);
					}

					result.setItems(resultItems);
				}
			}
		}
		// stat stays empty when nothing was searched or found, and items are set only when counts
		// were found.
		result.setStatistic(stat);
		return result;
	}
}
