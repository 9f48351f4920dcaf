package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections.MapUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

@SuppressWarnings({ "unchecked" })
public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto>
		implements TrackerItemDao {

	private static final Logger logger = Logger.getLogger(TrackerItemDaoImpl.class);

	// Keys of the options map read by the update methods and by updateSuspectedItemLinks.
	public enum Param {
		INITIATOR,

		UPDATE_SUSPECTED,

		EXCLUDE_FROM_SUSPECTED_UPDATE,

		CLEAR_SUSPECTED_REF
	}

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	@Override
	public void update(final TrackerItemDto item, final Map<Param, Object> params) {

		// Should we check and update references with potential SUSPECTED links?
		final boolean updateSuspected;
		// A missing UPDATE_SUSPECTED entry defaults to true and is written back, so callees that
		// read params see the same value.
		if (MapUtils.isNotEmpty(params) && params.containsKey(Param.UPDATE_SUSPECTED)) {
			updateSuspected = (Boolean)params.get(Param.UPDATE_SUSPECTED);
		} else {
			params.put(Param.UPDATE_SUSPECTED, Boolean.TRUE);
			updateSuspected = true;
		}

		// Suspected marking of reverse bidirectional references follows updateSuspected, unless
		// CLEAR_SUSPECTED_REF is true, which turns it off.
		final boolean updateBiDirectReverse;
		if ( updateSuspected && MapUtils.isNotEmpty(params) && params.containsKey(Param.CLEAR_SUSPECTED_REF)) {
			updateBiDirectReverse = !(Boolean)params.get(Param.CLEAR_SUSPECTED_REF);
		} else {
			updateBiDirectReverse = updateSuspected;
		}

		if (item != null && item.getId() != null) {

			final SessionCache session = SessionCache.getInstance();
			TrackerItemDto prev = doInTransaction(new TransactionCallback<TrackerItemDto>() {

				@Override
				public TrackerItemDto doInTransaction(TransactionStatus transaction) throws Exception {

					// The head row is locked inside the transaction before prepareUpdate compares
					// the item against it.
					TrackerItemDto head = findObject("lockTrackerItem", item.getId());

					Date now = new Date();

					prepareUpdate(item, head, now);

					int updateCount = update("updateTrackerItem", item);
					// Exactly one updated row means the item was the head revision. Otherwise
					// cached copies are evicted so the stale version is not served again, and the
					// exception rolls back the transaction.
					if (updateCount == 1) {
						create("createNewItemRevision", item);

						createItemFieldValues(transaction, null, Collections.singletonList(item), true,
								updateBiDirectReverse, params);

						if (doLog(item)) {
							log(item.getModifier(), item.getModifiedAt(), ActivityLogEntryDto.Type.Modify, item, null);
						}
						auditTrailSupport.logUpdateItems(Collections.singletonList(item));

						// Suspected links are only checked when the item has a tracker and a
						// project with an id.
						if(updateSuspectedCheck(item) && updateSuspected) {
							updateSuspectedItemLinks(transaction, Collections.singletonList(item), Collections.singletonList(item.getId()), params);
						}

					} else {
						if (session != null) {
							session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
						}
						Cache cache = getCache();
						if (cache != null) {
							cache.removeObject(getCacheKey(item.getModifier(), item.getId()));
						}

						throw new IllegalArgumentException("Attempt to update non head revision #" + item.getVersion()
								+ " of " + item);
					}

					return head;
				}
			});

			// The item and both its previous and its new parent are evicted, because a change of
			// parent alters both parents' children.
			if (session != null) {
				Set<Integer> affected = new HashSet<>(4);
				affected.add(item.getId());
				if (prev.getParent() != null && prev.getParent().getId() != null) {
					affected.add(prev.getParent().getId());
				}
				if (item.getParent() != null && item.getParent().getId() != null) {
					affected.add(item.getParent().getId());
				}
				session.remove(EntityCache.TRACKER_ITEM_TYPE, affected);
			}

		}
	}

	// True only when the item has a tracker and a project with a non-null id.
	private boolean updateSuspectedCheck(final TrackerItemDto item) {
		boolean result = false;

		if(item != null) {
			TrackerDto tracker = item.getTracker();
			ProjectDto project = item.getProject();
			if (tracker != null && project != null && (project.getId() != null)) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public void update(final Collection<? extends TrackerItemDto> items) {
		// A fresh modifiable EnumMap is used because update(items, params) and
		// updateSuspectedItemLinks may put entries into it.
		final Map<Param, Object> params = new EnumMap<>(Param.class);
		params.put(Param.UPDATE_SUSPECTED, Boolean.TRUE);
		update(items, params);
	}

	@Override
	public void update(final Collection<? extends TrackerItemDto> items, final Map<Param, Object> params) {

		// Should we check and update references with potential SUSPECTED links?
		final boolean updateSuspected;
		if (MapUtils.isNotEmpty(params) && params.containsKey(Param.UPDATE_SUSPECTED)) {
			updateSuspected = (Boolean)params.get(Param.UPDATE_SUSPECTED);
		} else {
			params.put(Param.UPDATE_SUSPECTED, Boolean.TRUE);
			updateSuspected = true;
		}

		if (items != null && items.size() > 0) {
			final SessionCache session = SessionCache.getInstance();
			Set<Integer> affected = doInTransaction(new TransactionCallback<Set<Integer>>() {

				@Override
				public Set<Integer> doInTransaction(TransactionStatus transaction) throws Exception {

					Date now = new Date();

					List<Integer> rootIds = PersistenceUtils.grabIds(items);

					// Affected ids are only collected when a session cache exists. Otherwise the
					// transaction returns null, which the check after it allows for.
					Set<Integer> itemIds = session != null ? new HashSet<>(rootIds) : null;

					String taskIds = getInClause("TASK.id", rootIds);
					List<TrackerItemDto> _heads = (List<TrackerItemDto>)getSqlSession().selectList("lockTrackerItems",
							taskIds);
					Map<Integer, TrackerItemDto> heads = PersistenceUtils.createLookupMap(_heads);

					for (TrackerItemDto item : items) {
						TrackerItemDto head = heads.get(item != null ? item.getId() : null);

						prepareUpdate(item, head, now);

						if (itemIds != null) {
							if (head.getParent() != null && head.getParent().getId() != null) {
								itemIds.add(head.getParent().getId());
							}
							if (item.getParent() != null && item.getParent().getId() != null) {
								itemIds.add(item.getParent().getId());
							}
						}
					}

					// If the batch update changes no rows, the whole batch is treated as an
					// attempt to update a non-head revision.
					if (batch(transaction, 2, 250, "updateTrackerItem", items) > 0) {
						batch(transaction, 1, 1000, "createNewItemRevision", items);

						createItemFieldValues(transaction, null, items, true, updateSuspected, params);

						List<ActivityLogEntryDto<TrackerItemDto>> logEntries = new ArrayList<>(items.size());
						for (TrackerItemDto item : items) {
							// Items without a modifier are not written to the activity log.
							if (item.getModifier() != null) {
								if (doLog(item)) {
									logEntries.add(new ActivityLogEntryDto<>(item.getModifier(), item.getModifiedAt(),
											ActivityLogEntryDto.Type.Modify, item, null));
								}
							}
						}
						log(transaction, logEntries);

						if (updateSuspected) {
							updateSuspectedItemLinks(transaction, items, rootIds, params);
						}
						
						auditTrailSupport.logUpdateItems(items);

						return itemIds;
					} else {
						if (session != null) {
							session.remove(EntityCache.TRACKER_ITEM_TYPE, rootIds);
						}
						// The error message names only the first item, although the cache
						// evictions cover all root ids.
						TrackerItemDto item = items.iterator().next();
						Cache cache = getCache();
						if (cache != null) {
							for (Integer itemId : rootIds) {
								cache.removeObject(getCacheKey(item.getModifier(), itemId));
							}
						}
						throw new IllegalArgumentException("Attempt to update non head revision #" + item.getVersion()
								+ " of " + item);
					}
				}
			});

			if (session != null && affected != null && affected.size() > 0) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, affected);
			}
		}
	}

	/**
	 * Check for and update references with potential SUSPECTED links
	 */
	public void updateSuspectedItemLinks(TransactionStatus transaction, Collection<? extends TrackerItemDto> items, List<Integer> itemIds,
			Map<Param, Object> updateParams) {

		// The global DontUpdateSuspectedLinks option turns off all suspected-link handling,
		// whatever the caller's params say.
		final boolean updateSuspected = !EntityCache.getInstance().hasOption(EntityCache.TRACKER_ITEM_TYPE,
				EntityCache.Option.DontUpdateSuspectedLinks);

		if (!updateSuspected) {
			if (logger.isDebugEnabled()) {
				logger.debug("Skipping update suspected links because global setting turned this off:" + items + "," + itemIds);
			}
			return;
		}

		// Exclusions are applied to fresh copies, so the collections passed in are never modified.
		if (updateParams != null && updateParams.containsKey(Param.EXCLUDE_FROM_SUSPECTED_UPDATE)) {
			if (updateParams.get(Param.EXCLUDE_FROM_SUSPECTED_UPDATE) instanceof Collection) {

				@SuppressWarnings("unchecked")
				Collection<Integer> excludeIds = (Collection<Integer>)updateParams
						.get(Param.EXCLUDE_FROM_SUSPECTED_UPDATE);

				// filter on item id
				if (itemIds != null) {
					itemIds = new ArrayList<>(itemIds);
					Iterator<Integer> it = itemIds.iterator();
					while (it.hasNext()) {
						Integer currentItemId = it.next();
						if (excludeIds.contains(currentItemId)) {
							it.remove();
							if (logger.isDebugEnabled()) {
								logger.debug(
										"Skipping update suspected links because its tracker configuration :" + currentItemId);
							}
						}
					}
				}

				// filter on item
				if (items != null) {
					items = new ArrayList<>(items);
					Iterator<? extends TrackerItemDto> it = items.iterator();
					while (it.hasNext()) {
						TrackerItemDto currentItem = it.next();
						if (excludeIds.contains(currentItem.getId())) {
							it.remove();
							if (logger.isDebugEnabled()) {
								logger.debug(
										"Skipping update suspected links because its tracker configuration :" + currentItem);
							}
						}
					}
				}
			}
		}

		if (items != null && items.size() > 0) {

			final Date now = new Date();

			Map<String, Object> params = new HashMap<>();
			// The query takes the filtered id list when one is given, otherwise the items
			// themselves.
			params.put("list", itemIds != null ? itemIds : items);
			params.put("toTypeId", EntityCache.TRACKER_ITEM_TYPE);
			params.put("fromTypeId", EntityCache.TRACKER_ITEM_TYPE);

			// The initiating item is excluded so that it is not marked suspected by its own
			// change.
			if (MapUtils.isNotEmpty(updateParams) && updateParams.containsKey(Param.INITIATOR)) {
				params.put("except", ((TrackerItemDto) updateParams.get(Param.INITIATOR)).getId());
			}

			List<EntityReferenceDto> suspectedLinks = findList("findSuspectedItemLinks", params);
			if (suspectedLinks != null && suspectedLinks.size() > 0) {
				List<EntityReferenceDto> notFieldAssociation = new ArrayList<>();
				Set<Integer> fromTrackerItems = new HashSet<>(itemIds.size());
				Map<Integer, Set<EntityReferenceDto>> linksPerItem = new HashMap<>(itemIds.size());
				for (EntityReferenceDto link : suspectedLinks) {
					// A field id of 0 marks a link that is not a field association. Such links are
					// passed to updateNotFieldBasedSuspectedItemLinks at the end.
					if (link.getFieldId() != 0) {

						// Accumulate Suspected Links per Source Items
						// (Artifact/TrackerItem)
						Set<EntityReferenceDto> itemLinks = linksPerItem.get(link.getFrom().getId());
						if (itemLinks == null) {
							linksPerItem.put(link.getFrom().getId(), itemLinks = new HashSet<>());
						}

						fromTrackerItems.add(link.getFrom().getId());
						itemLinks.add(link);

					} else {
						notFieldAssociation.add(link);
					}
				}

				Map<Integer, ? extends TrackerItemDto> targetItems = PersistenceUtils.createLookupMap(items);
				Map<Integer, TrackerItemDto> itemMap = new HashMap<>();
				EntityCache noPermissionCache = EntityCache.getInstance();
				noPermissionCache.load(EntityCache.TRACKER_ITEM_TYPE, fromTrackerItems);

				// Keep only the source items that could be loaded
				for (Integer currentItemId : fromTrackerItems) {
					TrackerItemDto currentItem = noPermissionCache.getTrackerItem(currentItemId);
					if (currentItem != null) {
						itemMap.put(currentItem.getId(), currentItem);
					}
				}

				fromTrackerItems.clear();
				fromTrackerItems.addAll(itemMap.keySet());

				// Now the actual work for Tracker Items
				List<TrackerItemDto> modified = new ArrayList<>(fromTrackerItems.size());
				List<TrackerItemHistoryEntryDto> allChanges = new ArrayList<>();

				for (Integer currentFromId : fromTrackerItems) {

					Set<EntityReferenceDto> itemLinks = linksPerItem.get(currentFromId);
					if (itemLinks != null && itemLinks.size() > 0) {

						final TrackerItemDto originalItem = itemMap.get(currentFromId);
						// Clone the cached source item and patch only the clone. The untouched
						// original in itemMap is needed later to compute the history diff, and
						// makeReferencesModifiable lets the clone's references be changed.
						final TrackerItemDto fromItemModified = originalItem.clone();
						fromItemModified.makeReferencesModifiable();

						TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();

						collector.add(fromItemModified);

						Map<EntityReferenceDto, TrackerItemReferenceWrapperDto> references = collector
								.getReferenceToAssociationMap();

						for (EntityReferenceDto itemLink : itemLinks) {
							for (TrackerItemReferenceWrapperDto currentRefWrapper : references.values()) {
								if (itemLink.getId().equals(currentRefWrapper.getReferenceDataDto().getAssocId())) {

									// Only propagating, non-reverse references that are neither
									// incoming bidirectional nor already suspected
									if(currentRefWrapper.getReferenceDataDto().isPropagatingSuspects() &&
										!currentRefWrapper.getReferenceDataDto().isReverse() && // Not a Reverse
										!isIncomingBiDirect(targetItems.get(currentRefWrapper.getId()), currentRefWrapper) && // Not a bidirectional link/reverse reference
										!isOutgoingSuspected(currentRefWrapper) ) {   //Not already SUSPECTED

										// Patch on a copy
										ArtifactDto associationArtifact = new ArtifactDto(currentRefWrapper.getReferenceDataDto().getAssociationArtifact());
										currentRefWrapper.getReferenceDataDto().setAssociactionArtifact(associationArtifact);

										currentRefWrapper.getReferenceDataDto().setSuspected(true);

										if (currentRefWrapper.getReferenceDataDto().isBiDirectReference()) {
											currentRefWrapper.getReferenceDataDto().setBiDirectOutgoingSuspected(true);
										}

										currentRefWrapper.getReferenceDataDto()
												.setReferrerItemId(fromItemModified.getId());

										// The patched source item takes the modifier of the
										// updated target item, so the change is attributed to that
										// user.
										TrackerItemDto currentTargetItem = targetItems.get(currentRefWrapper.getId());
										if (currentTargetItem != null && currentTargetItem.getModifier() != null) {
											fromItemModified.setModifier(currentTargetItem.getModifier());
										}
									}

									// Only the first wrapper whose association id matches is
									// examined, whether or not it was marked.
									break;
								}
							}
						}

						// Every source item that has field links is stamped and rewritten, even
						// when none of its references qualified.
						fromItemModified.setModifiedAt(now);

						modified.add(fromItemModified);
					}
				}

				if (updateParams == null) {
					// In the unlikely event that someone passes in NULL
					updateParams = new EnumMap<>(Param.class);
				}
				// No suspect link propagation for this update
				updateParams.put(Param.UPDATE_SUSPECTED, Boolean.FALSE);
				update(modified, updateParams);

				// Now computing Items History changes for field changes analysis
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();
				// History compares each rewritten item against its pre-patch original from the
				// cache, so only the suspected-flag changes are recorded.
				for (TrackerItemDto itemDto : modified) {
					final TrackerItemDto originalItem = itemMap.get(itemDto.getId());

					TrackerLayoutDto itemLayout = resolver.getTrackerLayout(itemDto.getTracker().getId());

					List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator.compare(
						itemLayout.getFields(), itemDto, originalItem);

					allChanges.addAll(changes);
				}

				// Batch Tracker Item History
				TrackerItemHistoryDaoImpl.getInstance().create(allChanges);

				// Take care of not field based suspected links
				updateNotFieldBasedSuspectedItemLinks(transaction, items, itemIds, notFieldAssociation, EntityCache.TRACKER_ITEM_TYPE);
			}
		}
	}

	private boolean isOutgoingSuspected(TrackerItemReferenceWrapperDto currentRefWrapper) {
		// For a bidirectional reference the outgoing-suspected flag decides. For any other
		// reference the plain suspected flag decides.
		return (currentRefWrapper.getReferenceDataDto().isBiDirectReference() && currentRefWrapper.getReferenceDataDto().isBiDirectOutgoingSuspected()) ||
			   (!currentRefWrapper.getReferenceDataDto().isBiDirectReference() && currentRefWrapper.getReferenceDataDto().isSuspected());
	}

	private boolean isIncomingBiDirect(TrackerItemDto trackerItemDto, TrackerItemReferenceWrapperDto currentRefWrapper) {
		// This is true only for a bidirectional reference whose target is not among the items
		// being updated. Such a link is treated as incoming and is not marked.
		return (trackerItemDto != null) ? false : currentRefWrapper.getReferenceDataDto().isBiDirectReference();
	}

}
