package com.oblavel.codebeamer.persistence.util;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

	protected EntityCache entityCache;

	/**
	 * Gathers the ids of entities that an item references, grouped per baseline and entity type,
	 * so they can be loaded in bulk. The null baseline key holds references that do not depend on
	 * a baseline, so refsPerBaseline must contain both the given baseline and null, and each must
	 * already have a TRACKER_ITEM_TYPE set.
	 */
	protected void collectReferences(TrackerItemDto item, int deep, Map<Baseline, Map<Integer, Set<Integer>>> refsPerBaseline, Baseline baseline, Set<Integer> itemIds) {
		final Map<Integer, Set<Integer>> baselineRefs = refsPerBaseline.get(baseline);
		final Set<Integer> processedItemIds = baselineRefs.get(EntityCache.TRACKER_ITEM_TYPE);

		// Follow referenced items at most one level deep
		if (item != null && item.getId() != null && deep < 2 && !processedItemIds.contains(item.getId())) {
			processedItemIds.add(item.getId());

			// Only items that have a revision in the baseline are recorded, so itemIds lists just
			// the items that must be restored from baseline history.
			if (baseline != null && itemIds != null && baseline.getItemRevision(item.getId()) != null) {
				itemIds.add(item.getId());
			}

			if (item.getTracker() != null && item.getTracker().getId() != null) {
				// Trackers are always collected under the null key, even when a baseline is given.
				final Map<Integer, Set<Integer>> independentRefs = refsPerBaseline.get(null);
				independentRefs.get(EntityCache.TRACKER_TYPE).add(item.getTracker().getId());
			}

			final TrackerItemDto parent = item.getParentItem();
			if (parent != null && parent.getId() != null) {
				// A parent that is already cached is skipped, so it is neither collected nor
				// descended into again.
				if (baseline != null) {
					final Map<Integer, NamedDto> itemCache = getItemCache(baseline, EntityCache.TRACKER_ITEM_TYPE);
					if (!itemCache.containsKey(parent.getId())) {
						collectReferences(parent, deep + 1, refsPerBaseline, baseline, itemIds);
					}
				} else {
					if (!entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, parent.getId())) {
						collectReferences(parent, deep + 1, refsPerBaseline, baseline, itemIds);
					}
				}
			}

			// Field lists keep the same depth here; the list overload adds one only when it
			// descends into a tracker item.
			collectReferences(item.getAssignedTo(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getSupervisors(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getMilestones(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getPlatforms(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getSubjects(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getTeams(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getCategories(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getResolutions(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getSeverities(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getVersions(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getChildren(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getAttachments(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getBranchMergeChain(), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getMergeInformation(), deep, refsPerBaseline, baseline, itemIds);
			// A singleton list of null is allowed, because the list overload skips null entries.
			collectReferences(Collections.singletonList(item.getBranchOriginalItem()), deep, refsPerBaseline, baseline, itemIds);
			collectReferences(Collections.singletonList(item.getBranchMasterItem()), deep, refsPerBaseline, baseline, itemIds);

			final Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
			if (choiceLists != null && choiceLists.size() > 0) {
				for (List<? extends NamedDto> list : choiceLists.values()) {
					collectReferences(list, deep, refsPerBaseline, baseline, itemIds);
				}
			}
		}
	}

	/**
	 * Routes each referenced entity: tracker items are descended into unless already cached,
	 * artifacts are collected under the baseline only when the baseline contains them, and other
	 * referables are collected only when their type is TRACKER_ITEM_TYPE.
	 */
	protected void collectReferences(List<? extends NamedDto> values, int deep, Map<Baseline, Map<Integer, Set<Integer>>> refsPerBaseline, Baseline baseline, Set<Integer> itemIds) {
		if (values != null && values.size() > 0) {
			for (NamedDto dto : values) {
				if (dto != null && dto.getId() != null) {
					if (dto instanceof TrackerItemDto) {
						final TrackerItemDto item = (TrackerItemDto)dto;

						if (baseline != null) {
							final Map<Integer, NamedDto> itemCache = getItemCache(baseline, EntityCache.TRACKER_ITEM_TYPE);
							if (!itemCache.containsKey(item.getId())) {
								collectReferences(item, deep + 1, refsPerBaseline, baseline, itemIds);
							}
						} else {
							if (!entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())) {
								collectReferences(item, deep + 1, refsPerBaseline, baseline, itemIds);
							}
						}
					} else if (dto instanceof ArtifactDto) {
						final Integer typeId = GroupTypeClassUtils.objectToGroupType(dto);

						// Artifacts that are not part of the baseline are collected under the null
						// key, so they are loaded in their current state.
						final Map<Integer, Set<Integer>> refs = refsPerBaseline.get(baseline == null || baseline.getNode(dto) == null ? null : baseline);
						Set<Integer> ids = refs.get(typeId);
						if (ids == null) {
							refs.put(typeId, ids = new HashSet<Integer>());
						}
						ids.add(dto.getId());
					} else if (dto instanceof ReferableDto) {
						final Integer typeId = GroupTypeClassUtils.objectToGroupType(dto);
						if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId)) {
							final Map<Integer, Set<Integer>> refs = refsPerBaseline.get(null);
							Set<Integer> ids = refs.get(typeId);
							if (ids == null) {
								refs.put(typeId, ids = new HashSet<Integer>());
							}
							ids.add(dto.getId());
						}
					}
				}
			}
		}
	}


	/**
	 * Returns the readable, cached view of a referenced item, or null when the user may not read
	 * it. A reference wrapper input yields a new wrapper around the result that keeps the original
	 * reference data.
	 */
	protected TrackerItemDto getItemReference(TrackerItemDto itemWrapper, Baseline baseline) {
		TrackerItemDto item = (itemWrapper instanceof TrackerItemReferenceWrapperDto ? ((TrackerItemReferenceWrapperDto)itemWrapper).getOriginalTrackerItem() : itemWrapper);
		TrackerItemDto cached = null;

		if (item != null && item.getId() != null) {
			Integer version = null;
			final Map<Integer, NamedDto> itemCache = getItemCache(baseline, EntityCache.TRACKER_ITEM_TYPE);
			// The item cache is bypassed when the wrapper pins a revision, because the cached
			// entry may hold a different version than the one referenced.
			if (itemCache.containsKey(item.getId()) && !(itemWrapper instanceof TrackerItemReferenceWrapperDto && ((TrackerItemReferenceWrapperDto)itemWrapper).getReferenceDataDto().getRevision() != null)) {
				cached = (TrackerItemDto)itemCache.get(item.getId());
			} else if (baseline != null && (version = baseline.getItemRevision(item.getId())) != null) {
				if (itemWrapper instanceof TrackerItemReferenceWrapperDto && ((TrackerItemReferenceWrapperDto)itemWrapper).getReferenceDataDto().getRevision() != null) {
					// A pinned reference revision takes precedence over the baseline revision of
					// the item.
					version = itemWrapper.getVersion();
				}
				// The item is cloned before restoring so that the instance passed in keeps its
				// current field values.
				final TrackerItemDto clone = item.clone();
				item = restore(clone, version, REFERENCE_FIELD_IDS, baseline);

				if (isReadable(getUser(), item)) {
					resolveItemReferences(item);
					item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));
					item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));
					cached = item;
				}
				// Null is cached as well for unreadable items, so a later lookup of the same id
				// hits the cache and is not checked again.
				itemCache.put(item.getId(), cached);
			} else if (itemWrapper instanceof TrackerItemReferenceWrapperDto && ((TrackerItemReferenceWrapperDto)itemWrapper).getReferenceDataDto().getRevision() != null) {
				final Integer revision = ((TrackerItemReferenceWrapperDto)itemWrapper).getReferenceDataDto().getRevision();
				if (entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())) {
					cached = entityCache.getTrackerItem(item.getId());
				}
				// The entity cache entry is reused only when its version equals the pinned
				// revision; otherwise a private clone is resolved. This result is never put into
				// the item cache, so a pinned revision cannot overwrite the shared entry.
				if (cached == null || cached.getVersion() == null || !cached.getVersion().equals(revision)) {
					item = item.clone();
					if (isReadable(getUser(), item)) {
						resolveItemReferences(item);
						item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));
						item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));
						cached = item;
					}
				}
			} else if (entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())) {
				cached = entityCache.getTrackerItem(item.getId());
			} else {
				item = item.clone();
				if (isReadable(getUser(), item)) {
					resolveItemReferences(item);
					item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));
					item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));
					cached = item;
				}
				// Null is cached for unreadable items here too, so permissions are evaluated once
				// per id.
				itemCache.put(item.getId(), cached);
			}
		}

		if (cached != null && itemWrapper instanceof TrackerItemReferenceWrapperDto) {
			final TrackerItemReferenceWrapperDto retWrapper = new TrackerItemReferenceWrapperDto(cached);
			retWrapper.setReferenceDataDto(((TrackerItemReferenceWrapperDto)itemWrapper).getReferenceDataDto());
			cached = retWrapper;
		}

		return cached;
	}


	/**
	 * Replaces every reference on the item with its readable, resolved form, in place. Nothing
	 * happens when there is no current user.
	 */
	protected void checkReferences(TrackerItemDto item, Baseline baseline) {
		if (item != null && getUser() != null) {
			final TrackerItemDto parent = getItemReference(item.getParentItem(), baseline);
			if (parent != null) {
				item.setParent(parent);
			}

			// Attachment permission checks are turned off while references are checked, and the
			// previous options are restored in finally even when a check throws.
			final EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
			try {
				item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));
				item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));
				item.setMilestones(checkReferences(item, item.getMilestones(), baseline));
				item.setPlatforms(checkReferences(item, item.getPlatforms(), baseline));
				item.setSubjects(checkReferences(item, item.getSubjects(), baseline));
				item.setTeams(checkReferences(item, item.getTeams(), baseline));
				item.setCategories(checkReferences(item, item.getCategories(), baseline));
				item.setResolutions(checkReferences(item, item.getResolutions(), baseline));
				item.setSeverities(checkReferences(item, item.getSeverities(), baseline));
				item.setVersions(checkReferences(item, item.getVersions(), baseline));
				item.setChildren(checkReferences(item, item.getChildren(), baseline));
				item.setAttachments(checkReferences(item, item.getAttachments(), baseline));
				item.setBranchMergeChain(checkReferences(item, item.getBranchMergeChain(), baseline));
				item.setBranchMasterItem(checkReference(item, item.getBranchMasterItem(), baseline));
				item.setBranchOriginalItem(checkReference(item, item.getBranchOriginalItem(), baseline));
				item.setMergeInformation(checkReferences(item, item.getMergeInformation(), baseline));

				final Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
				if (choiceLists != null && !choiceLists.isEmpty()) {
					final Iterator<Map.Entry<Integer, List<? extends NamedDto>>> it = choiceLists.entrySet().iterator();
					while (it.hasNext()) {
						final Map.Entry<Integer, List<? extends NamedDto>> entry = it.next();
						final List<? extends NamedDto> checked = checkReferences(item, entry.getValue(), baseline);
						if (checked != null && checked.size() > 0) {
							entry.setValue(checked);
						} else {
							// Choice fields whose references are all unreadable are removed from
							// the map instead of being kept as empty lists.
							it.remove();
						}
					}
				}

				// The map is iterated over a copy because setCustomFieldReference changes the
				// item's own map during the loop.
				Map<Integer, List<TrackerItemReferenceWrapperDto>> customReferences = new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>(item.getCustomFieldReferences());
				for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry : customReferences.entrySet()) {
					if (entry.getValue() != null && !entry.getValue().isEmpty()) {
						final List<? extends NamedDto> checked = checkReferences(item, entry.getValue(), baseline);
						// replace old list with new one containing just readable wrappers
						item.setCustomFieldReference(entry.getKey(), (List) checked);
					}
				}
			} finally {
				entityCache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends NamedDto> T checkReference(TrackerItemDto item, T value, Baseline baseline) {
		T result = null;
		if (value != null) {
			List<T> resultRefs = checkReferences(item, new ArrayList<T>(Collections.singletonList(value)), baseline);
			if (resultRefs != null && resultRefs.size() == 1) {
				result = resultRefs.get(0);
				// keep a branch reference typed as a branch
				if (value instanceof BranchDto && result != null && result instanceof TrackerDto) {
					result = (T) BranchDto.narrow((TrackerDto) result);
				}
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	protected <T extends NamedDto> List<T> checkReferences(TrackerItemDto item, List<T> referables, Baseline baseline) {
		if (referables != null && referables.size() > 0) {
			final UserDto user = getUser();
			final List<T> checked = new ArrayList<T>(referables);
			for (ListIterator<T> it = checked.listIterator(); it.hasNext();) {
				final T check = it.next();
				if (check != null && check.getId() != null) {
					if (check instanceof TrackerItemDto) {
						final TrackerItemDto dto = getItemReference((TrackerItemDto) check, baseline);

						if (dto != null) {
							it.set((T) dto);
						} else {
							it.remove();
						}
					} else if (check instanceof ReferableDto) {
						final Integer typeId = GroupTypeClassUtils.objectToGroupType(check);
						NamedDto dto = null;

						// The baseline's item cache takes precedence over the shared entity cache.
						if (itemCacheContainsKey(baseline, typeId, check.getId())) {
							dto = getItemCache(baseline, typeId).get(check.getId());
						} else {
							dto = entityCache.get(typeId, check.getId());
						}

						if (dto instanceof ArtifactDto) {
							ArtifactDto artifact = (ArtifactDto) dto;
							dto = checkAttachmentPermissions(user, item, artifact);
							// The attachment revision is restored only outside a baseline; inside
							// a baseline the entry from the baseline cache is kept.
							if (dto != null && baseline == null) {
								dto = restoreAttachmentRevision(user, item, artifact);
							}
						}

						if (dto != null) {
							it.set((T) dto);
						} else {
							it.remove();
						}
					}
				} else {
					it.remove();
				}
			}

			referables = checked.isEmpty() ? null : checked;
		}

		return referables;
	}

	public void checkItemChoices(TrackerItemDto item) {
		checkItemChoiceLists(item, null);
	}

}
