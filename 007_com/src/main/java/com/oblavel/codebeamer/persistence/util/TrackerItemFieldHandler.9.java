package com.oblavel.codebeamer.persistence.util;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections.Predicate;

/**
 * Simple helper class to execute {@link TrackerItemDto} field operations.
 */
public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

	public static final Integer STATUS_LABEL_ID = Integer.valueOf(7);
	public static final Integer PRIORITY_LABEL_ID = Integer.valueOf(2);

	public static final Predicate RolePredicate = new Predicate() {

		@Override
		public boolean evaluate(Object object) {
			return object instanceof RoleDto;
		}

	};

	public static final Predicate GroupPredicate = new Predicate() {

		@Override
		public boolean evaluate(Object object) {
			return object instanceof ArtifactDto && ((ArtifactDto) object).isA(18);
		}

	};

	protected EntityCache entityCache;

	/** Temporary version specific item cache */
	private Map<Baseline, Map<Integer, Map<Integer, NamedDto>>> baselineItemCache = null;

	public void setItemFieldValue(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, Object value) throws Exception {
		// Items or fields without an id are ignored silently.
		if (item == null || field == null || field.getId() == null) {
			return;
		}
		if (layout == null) {
			layout = getItemLayout(item);
		}
		if (field.isTable()) {
			setTable(user, item, layout, (Table) value);
		} else {
			if (field.isTableColumn()) {
				// Table column values are encoded to strings one by one. A non-collection or empty
				// value stores an empty list.
				List<String> values = Collections.emptyList();
				if (value instanceof Collection) {
					Collection<?> objects = (Collection<?>) value;
					if (objects.size() > 0) {
						values = new ArrayList<String>(objects.size());
						for (Object object : objects) {
							values.add(TrackerItemFieldHandler.encodeString(field, object));
						}
					}
				}
				field.setValue(item, values);
			} else {
				// A null value is stored as null, clearing the field, without any encoding.
				if (value == null) {
					// continue with the null value
				} else if (field.isUserDefined()) {
					value = TrackerItemFieldHandler.encodeString(field, value);
				} else if (field.isForeignKey()) {
					if (value instanceof Collection) {
						Collection<?> values = (Collection<?>) value;
						// Foreign key fields hold a single value, so only the first element of a
						// collection is kept. An empty collection clears the field.
						value = values.size() > 0 ? values.iterator().next() : null;
					}
				} else if (field.isChoiceField()) {
					if (value instanceof NamedDto) {
						// Choice fields store lists, so a single option is wrapped.
						value = Collections.singletonList((NamedDto) value);
					}
				}
				field.setValue(item, value);
			}
		}
	}

	public Object checkItemFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field, FilterPredicate<?> predicate, Object value, boolean checkMemberFields, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers, boolean onlyWithItemAccess) {
		Object result = value;
		// Values of field 36 bypass every check, including member expansion and the predicate.
		if (field != null && field.getId() != null && field.getId().equals(36)) {
			// values of the field with id 36 are returned unchecked
			return result;
		} else if (value instanceof Collection) {
			Collection<?> values = (Collection<?>) value;
			if (values.size() > 0) {
				List<Object> checked = new ArrayList<Object>(values.size());
				for (Object object : values) {
					// Each element is checked recursively. Nested collection results are flattened
					// and deduplicated, and null or rejected elements are dropped. An empty input
					// collection is returned as is.
					if ((result = checkItemFieldValue(item, field, predicate, object, checkMemberFields, projRoleMembers, onlyWithItemAccess)) != null) {
						if (result instanceof Collection) {
							for (Object elem : (Collection<?>) result) {
								if (elem != null && !checked.contains(elem)) {
									checked.add(elem);
								}
							}
						} else {
							checked.add(result);
						}
					}
				}
				result = checked;
			}
		} else if (value instanceof TrackerChoiceOptionDto) {
			result = mapFieldChoiceOption(item.getTracker(), field, (TrackerChoiceOptionDto) value);
		} else if (value instanceof NamedDto) {
			if (field.isUserReferenceField()) {
				// Member expansion runs only when the direct check finds no match. The expanded
				// members are then checked again recursively.
				if (checkMemberFields && (result = checkItemMemberFieldValue(item, field, value, projRoleMembers, onlyWithItemAccess)) == null) {
					Object members = null;
					if (((FilterPredicate) MemberFieldPredicate).evaluate(value)) {
						members = getItemFieldValue(getUser(), item, getItemLayout(item), (TrackerLayoutLabelDto) value);
					} else if (RolePredicate.evaluate(value)) {
						RoleDto role = (RoleDto) value;
						Set<UserDto> users = null;
						Set<ArtifactDto> groups = null;
						// Member type 4 allows groups and 2 allows users. When the field allows
						// both and both are non-empty, groups come first in the combined list.
						if (field.allowsMemberType(4)) {
							groups = getItemRoleGroups(item, role);
						}
						if (field.allowsMemberType(2)) {
							users = getItemRoleMembers(item, role, true);
						}
						if (groups != null && groups.size() > 0) {
							if (users != null && users.size() > 0) {
								List<NamedDto> roleMembers = new ArrayList<NamedDto>(groups.size() + users.size());
								roleMembers.addAll(groups);
								roleMembers.addAll(users); // allow both
								members = roleMembers;
							} else {
								members = groups;
							}
						} else {
							members = users;
						}
					} else if (GroupPredicate.evaluate(value)) {
						if (field.allowsMemberType(2)) {
							members = getGroupMembers(getUser(), (ArtifactDto) value);
						}
					}
					if (members != null) {
						result = checkItemFieldValue(item, field, predicate, members, checkMemberFields, projRoleMembers, onlyWithItemAccess);
					}
				}
			} else if (predicate != null) {
				// Non-user references pass only if the predicate accepts them. With no predicate,
				// the value is returned unchanged.
				result = ((FilterPredicate) predicate).evaluate(value) ? value : null;
			}
		}
		return result;
	}

	/**
	 * Generic method to access the value of a single item field
	 */
	public <T> T getItemFieldValueByFieldIdOrName(UserDto user, TrackerItemDto item, Integer fieldId, String fieldName) {
		TrackerLayoutDto layout = getItemLayout(item);
		TrackerLayoutLabelDto field = getItemField(user, item, layout, fieldId, fieldName);
		T result = getItemFieldValue(user, item, layout, field);
		return result;
	}

	/**
	 * Generic method to access the value of a single item field
	 */
	public <T> T getItemFieldValueByFieldId(UserDto user, TrackerItemDto item, Integer fieldId) {
		return getItemFieldValueByFieldIdOrName(user, item, fieldId, null);
	}

	/**
	 * Generic method to access the value of a single item field
	 */
	public <T> T getItemFieldValueByFieldName(UserDto user, TrackerItemDto item, String fieldName) {
		return getItemFieldValueByFieldIdOrName(user, item, null, fieldName);
	}

	/**
	 * Returns a default field mapping between the layouts of two trackers.
	 *
	 * @param sourceTrackerId the source tracker {@link Integer id}
	 * @param targetTrackerId the target tracker {@link Integer id}
	 * @return the {@link TrackerItemFieldMapping field mapping}
	 */
	public TrackerItemFieldMapping getDefaultFieldMapping(Integer sourceTrackerId, Integer targetTrackerId) {
		TrackerLayoutDto source = getBasicLayout(sourceTrackerId);
		TrackerLayoutDto target = getBasicLayout(targetTrackerId);
		return new TrackerItemFieldMapping(source, target);
	}

	/**
	 * Returns the cache map for a baseline and type id, creating the missing levels on demand, so
	 * the result is never null. The null baseline is a valid key for current, non-versioned data.
	 */
	protected Map<Integer, NamedDto> getItemCache(Baseline baseline, Integer typeId) {
		Map<Integer, NamedDto> itemCache = null;
		Map<Integer, Map<Integer, NamedDto>> baselineCache = null;
		if (baselineItemCache == null) {
			baselineItemCache = new HashMap<Baseline, Map<Integer, Map<Integer, NamedDto>>>(4);
		} else {
			baselineCache = baselineItemCache.get(baseline);
		}
		if (baselineCache == null) {
			baselineItemCache.put(baseline, baselineCache = new HashMap<Integer, Map<Integer, NamedDto>>(8));
		} else {
			itemCache = baselineCache.get(typeId);
		}
		if (itemCache == null) {
			baselineCache.put(typeId, itemCache = new HashMap<Integer, NamedDto>());
		}
		return itemCache;
	}

	/**
	 * Read-only check that never creates cache levels. Returns false for a null type or id, or
	 * when the cache was never built.
	 */
	protected boolean itemCacheContainsKey(Baseline baseline, Integer typeId, Integer id) {
		if (baselineItemCache != null && typeId != null && id != null) {
			Map<Integer, Map<Integer, NamedDto>> baselineCache = baselineItemCache.get(baseline);
			if (baselineCache != null) {
				Map<Integer, NamedDto> itemCache = baselineCache.get(typeId);
				if (itemCache != null) {
					return itemCache.containsKey(id);
				}
			}
		}
		return false;
	}

	@Override
	public Set<Integer> getTypeAlias(TrackerItemDto item) {
		return Collections.emptySet();
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemDto> items) {
		if (cache != null && cache.getUser() != null && items != null && items.size() > 0) {
			Map<Integer, Set<Integer>> itemRefs = new HashMap<Integer, Set<Integer>>();
			itemRefs.put(EntityCache.TRACKER_ITEM_TYPE, new HashSet<Integer>());
			itemRefs.put(EntityCache.TRACKER_TYPE, new HashSet<Integer>());
			Map<Integer, Set<Integer>> itemsPerTracker = new HashMap<Integer, Set<Integer>>();
			// Plain items have no baseline, so all of their references are collected under the
			// null key.
			Map<Baseline, Map<Integer, Set<Integer>>> independentItemRefs = Collections.singletonMap(null, itemRefs);

			// Clear the temporary version specific item cache
			if (baselineItemCache != null) {
				baselineItemCache.clear();
			}
			Map<Integer, NamedDto> itemCache = getItemCache(null, EntityCache.TRACKER_ITEM_TYPE);
			for (TrackerItemDto item : items) {
				if (item != null && item.getId() != null) {
					if (item.getTracker() != null && item.getTracker().getId() != null) {
						Set<Integer> trackerItemIds = itemsPerTracker.get(item.getTracker().getId());
						if (trackerItemIds == null) {
							itemsPerTracker.put(item.getTracker().getId(), trackerItemIds = new HashSet<Integer>(items.size()));
						}
						trackerItemIds.add(item.getId());
					}
					// Placeholder entry. It marks the item as already collected before its
					// references are loaded, and the second loop over the items replaces it.
					itemCache.put(item.getId(), null);
					collectReferences(item, 0, independentItemRefs, null, null);
				}
			}
			// Attachment permission checks are suspended while loading. The previous options are
			// restored in the finally block even if a load fails, so the shared cache does not
			// keep this override.
			EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
			try {
				for (Map.Entry<Integer, Set<Integer>> refs : itemRefs.entrySet()) {
					// except for the directly collected items we pre-load all kinds of items
					 if (!EntityCache.TRACKER_ITEM_TYPE.equals(refs.getKey())) {
						cache.load(refs.getKey(), refs.getValue());
					}
				}
			} finally {
				cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
			}
			getItemsStaff(itemsPerTracker);
			for (TrackerItemDto item : items) {
				if (item != null && item.getId() != null) {
					// The item cache is filled in two passes. First every id is put with a null
					// value, and only after references, staff and choice options are loaded is it
					// replaced by the permission-checked item. An unreadable item keeps a null
					// value, so itemCacheContainsKey still reports it as known.
					itemCache.put(item.getId(), checkPermissions(cache, item));
				}
			}
			getTrackersChoiceOptions(itemsPerTracker.keySet());
			itemsPerTracker.clear();
			itemRefs.clear();
		}
	}

	public void prepareRevisionCheck(EntityCache cache, Collection<TrackerItemRevisionDto> revisions) {
		if (cache != null && cache.getUser() != null && revisions != null && revisions.size() > 0) {
			Map<Integer, Set<Integer>> itemsPerTracker = new HashMap<Integer, Set<Integer>>();
			Set<Integer> baselineItemIds = null;
			Map<Baseline, Map<Integer, Set<Integer>>> baselineItemRefs = new HashMap<Baseline, Map<Integer, Set<Integer>>>();
			Map<Integer, Set<Integer>> independentRefs = new HashMap<Integer, Set<Integer>>();
			independentRefs.put(EntityCache.TRACKER_ITEM_TYPE, new HashSet<Integer>());
			independentRefs.put(EntityCache.TRACKER_TYPE, new HashSet<Integer>());
			baselineItemRefs.put(null, independentRefs);

			// Clear the temporary version specific item cache
			if (baselineItemCache != null) {
				baselineItemCache.clear();
			}
			for (TrackerItemRevisionDto revision : revisions) {
				TrackerItemDto item = revision != null ? revision.getDto() : null;
				if (item != null && item.getId() != null) {
					if (item.getTracker() != null && item.getTracker().getId() != null) {
						Set<Integer> trackerItemIds = itemsPerTracker.get(item.getTracker().getId());
						if (trackerItemIds == null) {
							itemsPerTracker.put(item.getTracker().getId(), trackerItemIds = new HashSet<Integer>(revisions.size()));
						}
						trackerItemIds.add(item.getId());
					}
					// Placeholder per baseline. A revision without a baseline lands in the null
					// (current) bucket, shared with plain items.
					getItemCache(revision.getBaseline(), EntityCache.TRACKER_ITEM_TYPE).put(item.getId(), null);
				}
			}

			// pre-load the specific version of the item attachments
			Map<Baseline, Set<Integer>> preLoadBaselineItemArtifactVersions = new HashMap<Baseline, Set<Integer>>();
			for (TrackerItemRevisionDto revision : revisions) {
				if (revision != null && revision.getBaseline() != null && revision.getDto() != null && revision.getDto().getAttachments() != null) {
					List<Integer> currentIds = PersistenceUtils.grabIds(((TrackerItemDto) revision.getDto()).getAttachments());
					Set<Integer> baselineIds = preLoadBaselineItemArtifactVersions.get(revision.getBaseline());
					if (baselineIds == null) {
						preLoadBaselineItemArtifactVersions.put(revision.getBaseline(), baselineIds = new HashSet<Integer>());
					}
					baselineIds.addAll(currentIds);
				}
			}
			for (Map.Entry<Baseline, Set<Integer>> currentBaseline : preLoadBaselineItemArtifactVersions.entrySet()) {
				// Nodes of each baseline are loaded in one batch per baseline before references
				// are resolved. getNode lookups in the loop below rely on this.
				currentBaseline.getKey().loadNodes(PersistenceUtils.grabIds(currentBaseline.getValue()));
			}

			for (TrackerItemRevisionDto revision : revisions) {
				TrackerItemDto item = revision != null ? revision.getDto() : null;
				if (item != null && item.getId() != null) {
					if (revision.getBaseline() != null) {
						Map<Integer, Set<Integer>> itemRefs = baselineItemRefs.get(revision.getBaseline());
						if (itemRefs == null) {
							itemRefs = new HashMap<Integer, Set<Integer>>();
							itemRefs.put(EntityCache.TRACKER_ITEM_TYPE, new HashSet<Integer>());
							baselineItemRefs.put(revision.getBaseline(), itemRefs);
						}
						if (baselineItemIds == null) {
							baselineItemIds = new HashSet<Integer>(revisions.size());
						}
						collectReferences(item, 0, baselineItemRefs, revision.getBaseline(), baselineItemIds);
					} else {
						collectReferences(item, 0, baselineItemRefs, null, null);
					}
				}
			}
			// Besides skipping attachment permission checks, deleted attachments are also loaded,
			// because an older baseline may still reference them.
			EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions, EntityCache.Option.IgnoreDeletedFlag), true);
			try {
				for (Map.Entry<Baseline, Map<Integer, Set<Integer>>> baselineItems : baselineItemRefs.entrySet()) {
					Baseline baseline = baselineItems.getKey();
					Map<Integer, Set<Integer>> itemRefs = baselineItems.getValue();
					for (Map.Entry<Integer, Set<Integer>> refs : itemRefs.entrySet()) {
						// except for the directly collected items we pre-load all kinds of items
						if (!EntityCache.TRACKER_ITEM_TYPE.equals(refs.getKey())) {
							if (baseline != null) {
								List<VersionReferenceDto<?>> vrefs = new ArrayList<VersionReferenceDto<?>>(refs.getValue().size());
								for (Integer id : refs.getValue()) {
									if (EntityCache.ARTIFACT_TYPE.equals(refs.getKey())) {
										Directory.Node node = baseline.getNode(id);
										// A node missing from the baseline falls back to version 1
										// of the attachment.
										vrefs.add(new ArtifactRevision(id, Integer.valueOf(node != null ? node.getVersion() : 1), baseline));
									} else {
										vrefs.add(new VersionReferenceDto(refs.getKey(), id, baseline.getId()));
									}
								}
								EntityResolver.getInstance().resolve(cache.getUser(), vrefs);
								Map<Integer, NamedDto> itemCache = getItemCache(baseline, refs.getKey());
								for (VersionReferenceDto<?> vref : vrefs) {
									// Resolved references whose dto is not a NamedDto are stored
									// as null. The key stays present, so the entry counts as
									// looked up.
									itemCache.put(vref.getId(), vref.getDto() instanceof NamedDto ? (NamedDto) vref.getDto() : null);
								}
							} else {
								cache.load(refs.getKey(), refs.getValue());
							}
						}
					}
					// Each baseline's reference sets are cleared once loaded, to release memory
					// while the remaining baselines are processed.
					itemRefs.clear();
				}
			} finally {
				cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
			}
			getItemsStaff(itemsPerTracker);
			for (TrackerItemRevisionDto revision : revisions) {
				TrackerItemDto item = revision != null ? revision.getDto() : null;
				if (item != null && item.getId() != null) {
					getItemCache(revision.getBaseline(), EntityCache.TRACKER_ITEM_TYPE).put(item.getId(), checkPermissions(cache, item));
				}
			}
			getTrackersChoiceOptions(itemsPerTracker.keySet());
			itemsPerTracker.clear();
			baselineItemRefs.clear();

			// Revision history is fetched only when at least one revision had a baseline. Only
			// then is baselineItemIds created and filled.
			if (baselineItemIds != null && baselineItemIds.size() > 0) {
				getItemRevisionHistory(baselineItemIds);
				baselineItemIds.clear();
			}
		}
	}

	@Override
	public TrackerItemDto checkPermissions(EntityCache cache, TrackerItemDto item) {
		if (cache != null && item != null && !isReadable(cache.getUser(), item)) {
			return null;
		}
		return item;
	}

	public ArtifactDto checkAttachmentPermissions(UserDto user, TrackerItemDto item, ArtifactDto artifact) {
		if (user != null && artifact != null) {
			// The owner of an attachment always sees it. For anyone else, access is denied only
			// when explicit permissions exist and none of them grant access.
			if (!IdentifiableDto.equals(user, artifact.getOwner())) {
				List<AccessPermissionDto> permissions = entityCache.getAclCache().getObjectAccessPermissions(artifact.getId(), item != null ? item.getId() : null);
				if (permissions.size() > 0 && !hasAccess(user, item, getItemLayout(item), permissions, 1)) {
					return null;
				}
			}
		}
		return artifact;
	}

	/**
	 * Try to fetch the binary revision of an item attachment,
	 * based on the last modification timestamp of the parent item fetched.
	 *
	 * @return the attachment revision not newer than the item, or the given attachment otherwise
	 */
	public ArtifactDto restoreAttachmentRevision(UserDto user, TrackerItemDto item, ArtifactDto attachment) {
		if (isRestored(item) && attachment != null && attachment.getLastModifiedAt().compareTo(item.getModifiedAt()) > 0) {
			PaginatedDtoList<ArtifactDto> attachmentHistory = ArtifactDaoImpl.getInstance().getRevisionHistory(getUser(), attachment.getId(), null, null);
			if (attachmentHistory != null) {
				List<ArtifactDto> attachmentRevisions = attachmentHistory.getList();
				if (attachmentRevisions != null && attachmentRevisions.size() > 0) {
					for (ArtifactDto attachmentRevision : attachmentRevisions) {
						attachment = attachmentRevision;
						if (attachmentRevision.getLastModifiedAt().compareTo(item.getModifiedAt()) <= 0) {
							// we've eventually found an attachment that is older or equal to the item timestamp
							break;
						}
					}
				}
			}
		}
		return attachment;
	}

	public void resolveItemReferences(TrackerItemDto item) {
		if (item != null) {
			TrackerDto tracker = entityCache.getTracker(item.getTracker());
			if (tracker != null) {
				item.setTracker(tracker);
			}
			item.setSubmitter(entityCache.getUser(item.getSubmitter()));
			item.setModifier(entityCache.getUser(item.getModifier()));
			if (item.getStatus() != null) {
				// The status and priority objects are replaced with the tracker's own choice
				// options, found by their ids. If the tracker is not in the cache, null is passed
				// as the tracker.
				item.setStatus(getFieldChoiceOption(tracker, STATUS_LABEL_ID, item.getStatus().getId()));
			}
			if (item.getNamedPriority() != null) {
				item.setNamedPriority(getFieldChoiceOption(tracker, PRIORITY_LABEL_ID, item.getNamedPriority().getId()));
			}
		}
	}

	@Override
	public TrackerItemDto createCacheEntry(EntityCache cache, TrackerItemDto item) {
		EnumSet<EntityCache.Option> options = null;
		// Restored items keep their historic references, so resolving is skipped. Deleted
		// attachments must also be loadable while the references are checked.
		boolean restored = isRestored(item);
		if (restored) {
			options = entityCache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		}
		try {
			if (!restored) {
				resolveItemReferences(item);
			}
			checkReferences(item, null);

			// Cached entries are wrapped read-only. Only exact TrackerItemDto instances and pull
			// requests are wrapped, and other subclasses are returned as they are.
			if (item instanceof ScmPullRequestDto) {
				item = new ReadOnlyPullRequestDto(item);
			} else if (TrackerItemDto.class.equals(item.getClass())) {
				item = new ReadOnlyTrackerItemDto(item);
			}
		} finally {
			if (restored) {
				// The artifact options are reset only when they were changed above, so the null
				// options of a non-restored item are never applied.
				entityCache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
			}
		}
		return item;
	}

	public TrackerItemDto createBaselineEntry(EntityCache cache, Baseline baseline, TrackerItemDto item) {
		checkReferences(item, baseline);
		return item;
	}

}
