package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.GroupUserRoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.PermissionDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper class to compute Tracker Fields Access rights and field value translations.
 *
 * If you create an instance of this class by using the {@link #getInstance()} or {@link #getInstance(UserDto)} method,
 * its cache will be tied to the current {@link EntityCache} instance as a resource, thus will be garbage collected
 * eventually.
 *
 * Otherwise, if you create the instance by using the {@link #TrackerItemFieldHandler(EntityCache)} constructor, the
 * cache content will persist until the instance itself gets garbage collected. In this latter use case, don't forget
 * to {@link #close()} the container as soon as possible to minimize memory usage.
 */
public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

	/**
	 * Common logger
	 */
	public static final Logger logger = Logger.getLogger(TrackerItemFieldHandler.class);

	/**
	 * Field ID of the item type field
	 */
	public static final Integer TYPE_LABEL_ID = Integer.valueOf(1);

	/**
	 * Field ID of the parent field
	 */
	public static final Integer PARENT_LABEL_ID = Integer.valueOf(76);

	/**
	 * Field ID of the submitter field
	 */
	public static final Integer SUBMITTED_BY_LABEL_ID = Integer.valueOf(6);

	/**
	 * Field ID of the modifier field
	 */
	public static final Integer MODIFIED_BY_LABEL_ID = Integer.valueOf(75);

	/**
	 * Field ID of the assigned to field
	 */
	public static final Integer ASSIGNED_TO_LABEL_ID = Integer.valueOf(5);

	/**
	 * Field ID of the supervisor field
	 */
	public static final Integer SUPERVISOR_LABEL_ID = Integer.valueOf(32);

	/**
	 * Field ID of the status field
	 */
	public static final Integer STATUS_LABEL_ID = Integer.valueOf(7);

	/**
	 * Field ID of the priority field
	 */
	public static final Integer PRIORITY_LABEL_ID = Integer.valueOf(2);

	/**
	 * Field ID of the category field
	 */
	public static final Integer CATEGORY_LABEL_ID = Integer.valueOf(13);

	/**
	 * Field ID of the milestones field
	 */
	public static final Integer MILESTONES_LABEL_ID = Integer.valueOf(30);

	/**
	 * Field ID of the subject field
	 */
	public static final Integer SUBJECT_LABEL_ID = Integer.valueOf(17);

	/**
	 * Field ID of the platform field
	 */
	public static final Integer PLATFORM_LABEL_ID = Integer.valueOf(16);

	/**
	 * Field ID of the resolution field
	 */
	public static final Integer RESOLUTION_LABEL_ID = Integer.valueOf(15);

	/**
	 * Field ID of the severity field
	 */
	public static final Integer SEVERITY_LABEL_ID = Integer.valueOf(14);

	/**
	 * Field ID of the version field
	 */
	public static final Integer VERSION_LABEL_ID = Integer.valueOf(31);

	/**
	 * Field ID of the task dependencies field
	 */
	public static final Integer DEPENDENCY_LABEL_ID = Integer.valueOf(77);

	/**
	 * Field ID of the task references field
	 */
	public static final Integer REFERERS_LABEL_ID = Integer.valueOf(78);

	/**
	 * Field ID of the sub-tasks field
	 */
	public static final Integer CHILDREN_LABEL_ID = Integer.valueOf(79);

	/**
	 * Field ID of the item template field
	 */
	public static final Integer TEMPLATE_LABEL_ID = Integer.valueOf(82);

	/**
	 * Field ID of the item flags field
	 */
	public static final Integer FLAGS_LABEL_ID = Integer.valueOf(85);

	/**
	 * Field ID of the item staff field
	 */
	public static final Integer STAFF_LABEL_ID = Integer.valueOf(83);

	/**
	 * Field ID of the attachments field
	 */
	public static final Integer ATTACHMENTS_LABEL_ID = Integer.valueOf(88);

	/**
	 * Field ID of the spent hours field
	 */
	public static final Integer SPENT_H_LABEL_ID = Integer.valueOf(11);

	/**
	 * The fields restored when resolving historic item references
	 */
	public static final Set<Integer> REFERENCE_FIELD_IDS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
		TYPE_LABEL_ID, PARENT_LABEL_ID, TEMPLATE_LABEL_ID,
		PRIORITY_LABEL_ID, STATUS_LABEL_ID, Integer.valueOf(3),
		ASSIGNED_TO_LABEL_ID, SUPERVISOR_LABEL_ID, FLAGS_LABEL_ID)));

	/**
	 * The resource type under which the handler is registered to the EntityCache
	 */
	public static final String FIELD_HANDLER_RESOURCE = "itemFieldHandler";

	/**
	 * Tracker Layout DAO to get the definition of the tracker fields
	 */
	private static final TrackerLayoutDao trackerLayoutDao = TrackerLayoutDaoImpl.getInstance();

	/**
	 * DAO to retrieve change history of work items
	 */
	private static final TrackerItemHistoryDao trackerItemHistoryDao = TrackerItemHistoryDaoImpl.getInstance();

	/**
	 * Resolver to decode interwiki references
	 */
	private static final EntityReferenceResolver entityReferenceResolver = EntityReferenceResolver.getInstance();

	/**
	 * The system wide entity cache
	 */
	protected EntityCache entityCache;

	/**
	 * Lookup caches of this handler
	 */
	private Map<Integer, BasicLayoutDto>		 	layoutCache = null;
	private Map<Integer, Map<ReferenceDto, ReadOnlyLayoutDto>> 	transitionLayoutCache;
	private Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> choiceCache = null;
	private Map<Integer, Map<RoleDto, Set<UserDto>>>			itemStaffCache = null;
	private Map<Baseline, Map<Integer, Map<Integer, NamedDto>>>	baselineItemCache = null;
	private Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>>					itemRevisions = null;
	private Map<Integer, Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>>>	itemFieldHistory = null;

	/**
	 * Type, parent and flags are never checked. Fields 3, 80 and 84 are checked only when names
	 * are checked. Other compared fields are checked unless computed by a formula.
	 */
	public static boolean doCheck(TrackerLayoutLabelDto field, boolean checkName) {
		if (TrackerItemPropertyComparator.doCompare(field)) {
			switch (field.getId().intValue()) {
			case 1:
			case 76: case 85:
				return false;
			case 3:
			case 80: case 84:
				return checkName;
			default:
				return field.getFormula() == null;
			}
		}

		return false;
	}

	/**
	 * Check whether this is a field with implicit access rights
	 */
	public static boolean isImplicitAccessible(TrackerLayoutLabelDto field) {
		if (field != null && field.getId() != null) {
			switch (field.getId().intValue()) {
			case 1: case 76: case 77: case 79: case 88:
				return true;
			}
		}

		return false;
	}

	public static boolean isMemberField(TrackerLayoutLabelDto field) {
		return field != null && !MODIFIED_BY_LABEL_ID.equals(field.getId()) && field.isUserReferenceField();
	}

	/**
	 * Get the verifier instance for the current system entity cache
	 */
	public static TrackerItemFieldHandler getInstance() {
		return getInstance(EntityCache.getInstance(null));
	}

	/**
	 * Get the verifier instance for the current system entity cache with the given user substituted
	 */
	public static TrackerItemFieldHandler getInstance(UserDto user) {
		return getInstance(EntityCache.getInstance(user));
	}

	/**
	 * Get the verifier instance for the given entity cache
	 */
	public static TrackerItemFieldHandler getInstance(EntityCache entityCache) {
		// One handler is kept per entity cache, so its lookups live as long as that cache.
		TrackerItemFieldHandler fieldHandler = entityCache.getResource(FIELD_HANDLER_RESOURCE, TrackerItemFieldHandler.class);
		if (fieldHandler == null) {
			entityCache.addResource(FIELD_HANDLER_RESOURCE, fieldHandler = new TrackerItemFieldHandler(entityCache));
		}

		return fieldHandler;
	}

	/**
	 * Create a new Field Handler with the given entity cache
	 */
	protected TrackerItemFieldHandler(EntityCache entityCache) {
		this.entityCache = entityCache;
	}

	/**
	 * The user this handler is working with
	 */
	public UserDto getUser() {
		return entityCache.getUser();
	}

	/**
	 * The entity cache this handler is working for
	 */
	public EntityCache getEntityCache() {
		return entityCache;
	}

	/**
	 * Get the tracker layout for the given tracker ID
	 */
	public BasicLayoutDto getBasicLayout(Integer trackerId) {
		BasicLayoutDto layout = null;

		if (trackerId != null) {
			// A new cache is empty, so the lookup is skipped on the very first call.
			if (layoutCache == null) {
				layoutCache = new HashMap<Integer, BasicLayoutDto>(4);
			} else {
				layout = layoutCache.get(trackerId);
			}

			// A null layout is cached too, so trackers without a layout are not looked up in the
			// database again.
			if (layout == null && !layoutCache.containsKey(trackerId)) {
				layoutCache.put(trackerId, layout = trackerLayoutDao.getBasicLayout(trackerId));
			}
		}

		return layout;
	}

	/**
	 * Get the entry status layout of the tracker. The web UI shows this layout usually when an item is to be created.
	 */
	public ReadOnlyLayoutDto getTrackerLayout(Integer trackerId) {
		return getStatusLayout(trackerId, null);
	}

	/**
	 * Get the entry status layout of the tracker filtered for the given access rights.<br>
	 * The web UI shows this layout usually when an item is to be created.
	 */
	public ReadOnlyLayoutDto getTrackerLayout(Integer trackerId, int /*AccessPermissionDto.*/permission) {
		return (ReadOnlyLayoutDto) filterFields(getStatusLayout(trackerId, null), null, permission);
	}

	/**
	 * Get the status layout with the given status of the tracker. The web UI shows this layout usually when an item with
	 * the given status is to be created.
	 */
	public ReadOnlyLayoutDto getStatusLayout(Integer trackerId, Integer statusId) {
		BasicLayoutDto layout = getBasicLayout(trackerId);
		return layout != null ? layout.getStatusLayout(statusId) : null;
	}

	/**
	 * Get the layout for the given tracker item. The web UI shows this layout usually after an item has been created and
	 * is to be modified.
	 */
	public ReadOnlyLayoutDto getItemLayout(TrackerItemDto item) {
		ReadOnlyLayoutDto layout = null;
		if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
			Integer statusId = null;
			// Status-specific layouts apply only to configuration items or workflow trackers.
			// Otherwise the entry layout is used, whatever the status.
			if (item.getStatus() != null && (item.isConfigItem() || item.getTracker().isUsingWorkflow())) {
				statusId = item.getStatus().getId();
			}

			layout = getStatusLayout(item.getTracker().getId(), statusId);
		}

		return layout;
	}

	/**
	 * Get the layout for the given tracker and transition. The web UI shows this layout usually as a modal popup with
	 * Transition Fields on active workflows.
	 */
	public ReadOnlyLayoutDto getTransitionLayout(Integer trackerId, WorkflowTransitionDto transition) {
		ReadOnlyLayoutDto layout = null;

		if (trackerId != null) {
			BasicLayoutDto basic = getBasicLayout(trackerId);
			if (basic != null) {
				if (transition != null) {
					// Transition layouts are keyed by the from and to status pair, so transitions
					// sharing both statuses share one cached layout.
					ReferenceDto transitionKey = new ReferenceDto(transition.getFromStatusId(), transition.getToStatusId());

					Map<ReferenceDto, ReadOnlyLayoutDto> transitionLayouts = null;
					if (transitionLayoutCache == null) {
						transitionLayoutCache = new HashMap<Integer, Map<ReferenceDto, ReadOnlyLayoutDto>>();
					} else {
						transitionLayouts = transitionLayoutCache.get(trackerId);
					}

					if (transitionLayouts == null) {
						transitionLayoutCache.put(trackerId, transitionLayouts = new HashMap<ReferenceDto, ReadOnlyLayoutDto>());
					}

					if ((layout = transitionLayouts.get(transitionKey)) == null) {
						Map<Integer, TrackerLayoutLabelDto> origin = Collections.emptyMap();
						Map<Integer, TrackerLayoutLabelDto> update = PersistenceUtils.createLookupMap(WorkflowTransitionDaoImpl.getInstance().getFieldUpdates(transition));
						Map<Integer, TrackerLayoutLabelDto> target = basic.getDefaultsPerField(transition.getToStatusId());

						if (IdentifiableDto.compareInteger(transition.getFromStatusId(), transition.getToStatusId()) != 0) {
							origin = basic.getDefaultsPerField(transition.getFromStatusId());
						}

						// If neither status nor the transition defines per-field settings, the
						// plain field list is used and no merged fields are built.
						if (basic.getFields() != null && (target.size() > 0 || origin.size() > 0 || update.size() > 0)) {
							List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(basic.getFields().size());
							for (TrackerLayoutLabelDto field : basic.getFields()) {
								field = getTransitionField(field, origin.get(field.getId()), target.get(field.getId()), update.get(field.getId()));
								fields.add(field);
							}

							layout = new ReadOnlyLayoutDto(basic.getTracker(), fields, null);
						} else {
							layout = new ReadOnlyLayoutDto(basic.getTracker(), basic.getFields(), null);
						}

						transitionLayouts.put(transitionKey, layout);
					}
				} else {
					//no transition: use the entry status layout
					layout = basic.getStatusLayout(null);
				}
			}
		}

		return layout;
	}

	/**
	 * Get all user & group reference fields of the given tracker
	 * @see #getBasicLayout(Integer)
	 */
	public List<TrackerLayoutLabelDto> getMemberFields(Integer trackerId) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();

		BasicLayoutDto layout = getBasicLayout(trackerId);
		if (layout != null && layout.getFields() != null && layout.getFields().size() > 0) {
			result = new ArrayList<TrackerLayoutLabelDto>();
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				if (isMemberField(field)) {
					result.add(field);
				}
			}
		}

		return result;
	}

	/**
	 * Merge the permissions of the two given field access definitions into one
	 *
	 * @param origin the source status fields
	 * @param target the target status fields
	 * @param update the field in the workflow table showing the default value assigned to the field in the workflow
	 * @return the field with the merged access permissions
	 */
	protected TrackerLayoutLabelDto getTransitionField(TrackerLayoutLabelDto field, TrackerLayoutLabelDto origin, TrackerLayoutLabelDto target, TrackerLayoutLabelDto update) {
		TrackerLayoutLabelDto result = field;

		// Origin permissions are used only when the transition really changes status. The caller
		// passes an empty origin map for a transition into the same status.
		Collection<? extends AccessPermissionDto> srcPerms = origin != null ? origin.getAccessPermissions() : null;
		if (target != null) {
			Collection<? extends AccessPermissionDto> tgtPerms = target.getAccessPermissions();

			if (srcPerms != null && srcPerms.size() > 0) {
				if (tgtPerms != null && tgtPerms.size() > 0) {
					// On a status change a field gets the rules of both the source and the target
					// status, since the user edits it while leaving one and entering the other.
					List<AccessPermissionDto> mergedPerms = new ArrayList<AccessPermissionDto>(srcPerms.size() + tgtPerms.size());
					mergedPerms.addAll(srcPerms);
					mergedPerms.addAll(tgtPerms);
					srcPerms = Collections.unmodifiableList(mergedPerms);
				}

				TrackerLayoutLabelDto access = new TrackerLayoutLabelDto();
				// A field the workflow fills in is forced to read-only, unless the target status
				// also requires it. In that case the workflow default must be present.
				access.setAccessPermissions(fixUpdatePermissions(srcPerms, update, !Boolean.TRUE.equals(target.getRequired())));
				target = new LinkedLayoutLabelDto(access, target);
			} else if (tgtPerms != null && tgtPerms.size() > 0) {
				Collection<? extends AccessPermissionDto> updPerms = fixUpdatePermissions(tgtPerms, update, !Boolean.TRUE.equals(target.getRequired()));
				// fixUpdatePermissions returns the same collection when nothing changed, so the
				// identity check avoids wrapping the target needlessly.
				if (updPerms != tgtPerms) {	//a new collection means some permissions were fixed
					TrackerLayoutLabelDto access = new TrackerLayoutLabelDto();
					access.setAccessPermissions(updPerms);
					target = new LinkedLayoutLabelDto(access, target);
				}
			}

			// The chosen target access overlays the base field, which keeps the field's own
			// definition and replaces only what the status defines.
			result = new LinkedLayoutLabelDto(target, field);
		} else if (srcPerms != null && srcPerms.size() > 0) {
			TrackerLayoutLabelDto access = new TrackerLayoutLabelDto();
			access.setAccessPermissions(fixUpdatePermissions(srcPerms, update, true));
			result = new LinkedLayoutLabelDto(access, field);
		}

		return result;
	}

	protected Collection<? extends AccessPermissionDto> fixUpdatePermissions(Collection<? extends AccessPermissionDto> perms, TrackerLayoutLabelDto update, boolean force) {
		if (perms != null && perms.size() > 0 && update != null) {
			// Forcing applies only to fields the workflow update marks as required. Without force,
			// it also needs a real default value, meaning non-null and not the text "null".
			if (Boolean.TRUE.equals(update.getRequired()) && (force || update.getDefaultValue() != null && !"null".equalsIgnoreCase(update.getDefaultValue()))) {
				List<AccessPermissionDto> fixedPerms = new ArrayList<AccessPermissionDto>(perms.size());

				boolean fixed = false;
				for (AccessPermissionDto perm : perms) {
					// Any rule with the write bit becomes read-only (1) for that role and field.
					// Rules without write stay as they are.
					if (perm.hasAccess(2)) {
						perm = new ReadOnlyAccessPermissionDto(perm.getRoleId(), perm.getFieldId(), 1);
						fixed = true;
					}
					fixedPerms.add(perm);
				}

				if (fixed) {
					perms = Collections.unmodifiableList(fixedPerms);
				}
			}
		}

		return perms;
	}

	/**
	 * Get all reference field options of the given tracker with no layout
	 * @see #getTrackerLayout(Integer)
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getChoiceOptions(TrackerDto tracker) {
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = null;

		if (tracker != null && tracker.getId() != null) {
			if (choiceCache == null) {
				choiceCache = new HashMap<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>(4);
			} else {
				result = choiceCache.get(tracker.getId());
			}

			if (result == null) {
				// A null result from the DAO is not treated as cached, so the next call queries
				// again. Callers always get a non-null map.
				choiceCache.put(tracker.getId(), result = trackerLayoutDao.getTrackerChoiceOptions(tracker));
			}
		}

		return result != null ? result : Collections.EMPTY_MAP;
	}

	/**
	 * Get the possible reference choice options of the given field of the given tracker
	 * @see #getChoiceOptions(TrackerDto)
	 */
	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(TrackerDto tracker, Integer fieldId) {
		Map<Object, TrackerChoiceOptionDto> result = null;

		if (fieldId != null) {
			result = getChoiceOptions(tracker).get(fieldId);
		}

		return result != null ? result : Collections.EMPTY_MAP;
	}

	/**
	 * Find the reference choice option with the given key of the given field of the given tracker
	 * @see #getFieldChoiceOptions(TrackerDto, Integer)
	 */
	public TrackerChoiceOptionDto getFieldChoiceOption(TrackerDto tracker, Integer fieldId, Object optionId) {
		TrackerChoiceOptionDto option = null;

		if (optionId != null) {
			option = getFieldChoiceOptions(tracker, fieldId).get(optionId);
		}

		return option;
	}

	/**
	 * Get the staff (members with roles) of the given items
	 */
	public Map<Integer, Map<RoleDto, Set<UserDto>>> getItemsStaff(Collection<Integer> itemIds) {
		if (itemIds != null && itemIds.size() > 0) {
			if (itemStaffCache == null) {
				itemStaffCache = new HashMap<Integer, Map<RoleDto, Set<UserDto>>>(Math.max(itemIds.size(), 16));
			} else {
				// The given collection is modified: IDs already cached are removed, and later
				// found and empty IDs too. Callers must pass a modifiable collection they no
				// longer need intact.
				itemIds.removeAll(itemStaffCache.keySet());
			}

			if (itemIds.size() > 0) {
				Map<Integer, Map<RoleDto, Set<UserDto>>> found = GroupUserRoleDaoImpl.getInstance().findByTypedObjectIdAndRoleId(EntityCache.TRACKER_ITEM_TYPE, itemIds, null, true, false);
				if (found != null && found.size() > 0) {
					for (Entry<Integer, Map<RoleDto, Set<UserDto>>> item : found.entrySet()) {
						if (item.getValue() != null && item.getValue().size() > 0) {
							for (Entry<RoleDto, Set<UserDto>> role : item.getValue().entrySet()) {
								if (role.getValue() != null && role.getValue().size() > 0) {
									role.setValue(Collections.unmodifiableSet(role.getValue()));
								}
							}
							itemStaffCache.put(item.getKey(), Collections.unmodifiableMap(item.getValue()));
						}
					}

					itemIds.removeAll(found.keySet());
				}

				if (itemIds.size() > 0) {
					for (Integer itemId : itemIds) {
						// Items with no staff are cached as an empty map. This keeps later lookups
						// from querying the database again for them.
						itemStaffCache.put(itemId, Collections.EMPTY_MAP);
					}
				}
			}
		}

		return itemStaffCache;
	}

	/**
	 * Get the staff (members with roles) of the given item
	 */
	public Map<RoleDto, Set<UserDto>> getItemStaff(Integer itemId) {
		Map<RoleDto, Set<UserDto>> result = null;

		// A cache hit returns at once. Only a miss or a first call reaches getItemsStaff, which
		// takes a fresh single-item list because it empties the list it is given.
		if (itemId != null && (itemStaffCache == null || (result = itemStaffCache.get(itemId)) == null)) {
			result = getItemsStaff(PersistenceUtils.createSingleItemList(itemId)).get(itemId);
		}

		return result != null ? result : Collections.EMPTY_MAP;
	}

	/**
	 * Get the roles of the given user for the given object
	 * @see AclCache#getUserObjectRoles(UserDto, NamedDto)
	 */
	public List<RoleDto> getUserObjectRoles(UserDto user, NamedDto object) {
		List<RoleDto> roles = entityCache.getAclCache().getUserObjectRoles(user, object);

		if (roles != null && roles.size() > 0 && object instanceof TrackerItemDto && object.getId() != null) {
			Map<RoleDto, Set<UserDto>> special = getItemStaff(object.getId());
			if (special != null && special.size() > 0) {
				// The list is copied before removals so the list held by the ACL cache is never
				// changed.
				roles = new ArrayList<RoleDto>(roles);
				for (Iterator<RoleDto> it = roles.iterator(); it.hasNext(); ) {
					RoleDto role = it.next();
					// Item staff overrides the role members from the ACL cache. A role that has an
					// explicit member set on the item is kept only if the user is in it. Roles
					// with no item-level entry stay as granted.
					Set<UserDto> members = special.get(role);
					if (members != null && !members.contains(user)) {
						it.remove();
					}
				}
			}
		}

		return roles;
	}

	/**
	 * Get the roles of the current user for the given object
	 * @see #getUserObjectRoles(UserDto, NamedDto)
	 */
	public List<RoleDto> getUserObjectRoles(NamedDto object) {
		return getUserObjectRoles(getUser(), object);
	}

	/**
	 * Get the permissions of the given user for the given item
	 */
	public Set<String> getUserItemPermissions(UserDto user, TrackerItemDto item) {
		Set<String> result = Collections.emptySet();

		if (item != null && item.getTracker() != null) {
			// A new item has no ID, so there are no item-level roles yet, and the user's
			// permissions on the tracker apply instead.
			if (item.getId() == null) {
				result = entityCache.getAclCache().getUserPermissions(user, EntityCache.TRACKER_TYPE, item.getTracker().getId());
			} else {
				List<RoleDto> roles = getUserObjectRoles(user, item);
				if (roles != null && roles.size() > 0) {
					// Permissions are collected from the roles left after item staff filtering. A
					// TreeSet removes duplicates that several roles share.
					Map<RoleDto, Set<String>> rolePerms = entityCache.getAclCache().getObjectRolePermissions(EntityCache.TRACKER_TYPE, item.getTracker().getId());
					if (rolePerms != null && rolePerms.size() > 0) {
						result = new TreeSet<String>();
						for (RoleDto role : roles) {
							Set<String> perms = rolePerms.get(role);
							if (perms != null && perms.size() > 0) {
								result.addAll(perms);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Get the permissions of the current user for the given item
	 * @see #getUserItemPermissions(UserDto,TrackerItemDto)
	 */
	public Set<String> getUserItemPermissions(TrackerItemDto item) {
		return getUserItemPermissions(getUser(), item);
	}

	/**
	 * Get the revision logs of the tracker items with the given IDs
	 *
	 * @param itemIds the item IDs of interest
	 * @return the revision history mapped by ID and version
	 */
	public Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> getItemRevisionHistory(Set<Integer> itemIds) {
		if (itemIds != null && itemIds.size() > 0) {
			Set<Integer> missing = null;
			// Only IDs not yet cached are loaded. On the first call the given set itself is used
			// and is not modified.
			if (itemRevisions != null && !itemRevisions.isEmpty()) {
				missing = new HashSet(itemIds);
				missing.removeAll(itemRevisions.keySet());
			} else {
				itemRevisions = new HashMap<Integer, SortedMap<Integer, TrackerItemRevisionDto>>(Math.max(16, itemIds.size()));
				missing = itemIds;
			}

			if (missing.size() > 0) {
				for (Map.Entry<Integer, SortedMap<Integer, TrackerItemRevisionDto>> delta : trackerItemHistoryDao.getChangeHistory(missing).entrySet()) {
					SortedMap<Integer, TrackerItemRevisionDto> revisions = delta.getValue();
					if (revisions != null && revisions.size() > 0) {
						SortedMap<Integer, TrackerItemRevisionDto> resolved = new TreeMap<Integer, TrackerItemRevisionDto>();
						for (TrackerItemRevisionDto revision : revisions.values()) {
							// Submitters are replaced by cached user objects on a clone, so the
							// DAO's revision objects stay as they were.
							UserDto submitter = entityCache.getUser(revision.getSubmitter());
							if (submitter != null) {
								revision = (TrackerItemRevisionDto) revision.clone();
								revision.setSubmitter(submitter);
							}
							resolved.put(revision.getVersion(), revision);
						}

						//make these maps unmodifiable
						revisions = Collections.unmodifiableSortedMap(resolved);
					}
					// Items the DAO returned with no revisions are cached as well, keeping what it
					// gave, possibly null.
					itemRevisions.put(delta.getKey(), revisions);
				}
			}
		}
		// The returned map holds every item loaded so far, not just the requested ones.
		return itemRevisions != null ? itemRevisions : Collections.EMPTY_MAP;
	}

	/**
	 * Get the revision logs of the given tracker item.
	 *
	 * @param itemId the item ID of interest
	 * @return the revision history mapped by version
	 */
	public SortedMap<Integer, TrackerItemRevisionDto> getRevisionHistory(Integer itemId) {
		SortedMap<Integer, TrackerItemRevisionDto> result = itemId != null ? getItemRevisionHistory(Collections.singleton(itemId)).get(itemId) : null;
		return result != null ? result : TrackerItemHistoryDao.NO_REVISIONS;
	}

	/**
	 * Get a particular historic tracker item revision
	 */
	public TrackerItemRevisionDto getRevision(Integer itemId, Integer version) {
		TrackerItemRevisionDto result = null;

		if (itemId != null && version != null) {
			SortedMap<Integer, TrackerItemRevisionDto> revisions = getRevisionHistory(itemId);
			if (revisions != null) {
				result = revisions.get(version);
			}
		}

		return result;
	}

	/**
	 * Get the field revisions of the given tracker item
	 *
	 * @param itemId the item IDs of interest
	 * @return the field revision history mapped by their field ID and version
	 */
	public Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>> getFieldChangeHistory(Integer itemId) {
		Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>> result = null;

		if (itemId != null) {
			if (itemFieldHistory == null) {
				itemFieldHistory = new HashMap<Integer, Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>>>();
			} else {
				result = itemFieldHistory.get(itemId);
			}

			if (result == null) {
				// Field history is built from the revisions as a field ID to version to change
				// map. An item with no revisions is cached with an empty map.
				SortedMap<Integer, TrackerItemRevisionDto> revisions = getRevisionHistory(itemId);
				if (revisions != null && revisions.size() > 0) {
					result = new HashMap<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>>();
					for (TrackerItemRevisionDto revision : revisions.values()) {
						if (revision.getChanges() != null && revision.getChanges().size() > 0) {
							for (TrackerItemHistoryEntryDto change : revision.getChanges()) {
								SortedMap<Integer, TrackerItemHistoryEntryDto> fieldHistory = result.get(change.getTypeId());
								if (fieldHistory == null) {
									result.put(change.getTypeId(), fieldHistory = new TreeMap<Integer, TrackerItemHistoryEntryDto>());
								}
								fieldHistory.put(change.getVersion(), change);
							}
						}
					}
				} else {
					result = Collections.emptyMap(); //this is final
				}

				itemFieldHistory.put(itemId, result);
			}
		}

		return result != null ? result : Collections.EMPTY_MAP;
	}

	/**
	 * Restore the selected tracker item from its history
	 *
	 * @param item the item to restore
	 * @param version the version of the revision to restore to (null = no restore)
	 * @param fieldIds the fields to update (null = all fields)
	 * @return the restored item instance
	 */
	public TrackerItemDto restore(TrackerItemDto item, Integer version, Collection<Integer> fieldIds) {
		// Restoring only makes sense for an older version. Restoring the current or a newer
		// version returns the given item unchanged and not cloned.
		if (item != null && item.getId() != null && version != null && version.compareTo(item.getVersion()) < 0) {
			TrackerItemRevisionDto revision = getRevision(item.getId(), version);
			if (revision != null) {
				// The item is cloned before any setter runs, so the caller's instance and any
				// cached instance are never changed by a restore.
				item = item.clone();

				item.setVersion(revision.getVersion());
				item.setModifiedAt(revision.getSubmittedAt());

				item.setModifier(revision.getSubmitter());
				// Children are not kept in the field history, so they are dropped instead of
				// showing today's children on a historic revision.
				item.setChildren(null);

				if ((fieldIds == null || fieldIds.size() > 0) && item.getTracker() != null) {
					TrackerLayoutDto layout = getBasicLayout(item.getTracker().getId());
					Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>> history = getFieldChangeHistory(item.getId());
					if (layout != null && history != null && history.size() > 0) {
						if (fieldIds == null) {
							// With no field filter, every field that has a recorded change is
							// restored. Fields that never changed already hold their historic
							// value.
							fieldIds = history.keySet();
						}

						for (Integer fieldId : fieldIds) {
							final TrackerLayoutLabelDto field = layout.getField(fieldId);
							final SortedMap<Integer, TrackerItemHistoryEntryDto> changes = history.get(fieldId);
							if (field != null && changes != null && changes.size() > 0) {
								String value = "null"; //default is to reset value if it was created later
								// The field's changes are ordered by version. Changes after the
								// target revision carry its value as their old value, so the first
								// later change gives the historic value. Example: changes at
								// versions 3, 5 and 8, restoring to version 6, gives the old value
								// of change 8. Changes at or before the target carry it as their
								// new value.
								for (TrackerItemHistoryEntryDto change : changes.values()) {
									int where = IdentifiableDto.compareInteger(change.getVersion(), revision.getVersion());
									if (where > 0) {
										value = change.getOldValue();
									} else {
										// When the last change of the field is at or before the
										// target revision, the current item value is already
										// correct, so the reset marker keeps the field untouched.
										if (change.getVersion().equals(changes.lastKey())) {
											value = "null"; //latest change, force reset
										} else {
											value = change.getNewValue();
										}
									}

									// Stop at the first change at or after the target version.
									// Later changes cannot tell anything more about the value at
									// that revision.
									if (where >= 0) {
										break;
									}
								}

								// A restored value is applied only when the scan assigned a
								// different string instance than the "null" literal. Both the
								// initial default and the forced reset use that literal, so in
								// those cases the field is left as it is in the clone.
								if (value != "null") {
									try {
										field.setValue(item, decodeFieldValue(field, value));
									} catch (Throwable ex) {
										logger.warn("Restoring historic " + revision + " field " + field + " value '" + value + "' failed", ex);
									}
								}
							}
						}
					}
				}
			}
		}

		return item;
	}

	/**
	 * Restore the selected revision of this tracker item from its history
	 *
	 * @return the restored item, which is also set as the DTO of the given revision, or null if no restore operation was done
	 */
	public TrackerItemDto restore(TrackerItemDto item, TrackerItemRevisionDto revision) {
		if (item != null && revision != null && IdentifiableDto.equals(item, revision)) {
			Integer version = revision.getVersion();

			// A revision with no version is looked up at the item's current version only to copy
			// its submitter and time. The restore itself then gets a null version and does
			// nothing.
			TrackerItemRevisionDto found = getRevision(item.getId(), version != null ? version : item.getVersion());
			if (found != null) {
				revision.setSubmittedAt(found.getSubmittedAt());
				revision.setSubmitter(found.getSubmitter());

				revision.setDto(restore(item, version, null));
				// The version is set back after the restore because the item may keep it
				// unchanged, such as with a null version.
				revision.setVersion(version);
				return revision.getDto();
			}
		}

		return null;
	}

	/**
	 * Attach missing revision information or update the existing to the given revisions
	 *
	 * @param items the items to restore
	 * @param revisions the revisions to restore
	 */
	public void restore(Collection<? extends TrackerItemDto> items, Collection<? extends TrackerItemRevisionDto> revisions) {
		Map<Integer, ? extends TrackerItemDto> itemMap = PersistenceUtils.createLookupMap(items);

		if (itemMap != null && itemMap.size() > 0 && revisions != null && revisions.size() > 0) {
			// Revision histories of all items are loaded in one call before the per-revision
			// restores, which then hit the cache.
			getItemRevisionHistory(itemMap.keySet());

			for (TrackerItemRevisionDto revision : revisions) {
				if (revision != null) {
					restore(itemMap.get(revision.getId()), revision);
				}
			}
		}
	}

	/**
	 * Decode the default value string of the given field
	 * @see #decodeFieldValue(TrackerLayoutLabelDto, String)
	 */
	public Object getDefaultValue(TrackerLayoutLabelDto field) {
		return field != null ? decodeFieldValue(field, field.getDefaultValue()) : null;
	}

	/**
	 * Decode the given value of the given field
	 */
	public Object decodeFieldValue(TrackerLayoutLabelDto field, String encoded) {
		Object value = null;

		// Blank text and the text "null", in any case, decode to null.
		if (field != null && field.getId() != null && (encoded = StringUtils.trimToNull(encoded)) != null && !"null".equalsIgnoreCase(encoded)) {
			if (field.isChoiceField() || fieldIsReference(field)) {
				List<? extends NamedDto> choices = decodeChoiceValues(field, encoded);
				if (choices != null && choices.size() > 0) {
					// Foreign key fields hold a single value, so only the first decoded choice is
					// used. Other choice fields get the whole list.
					if (field.isForeignKey()) {
						value = choices.get(0);
					} else {
						value = choices;
					}
				}
			} else {
				try {
					value = TrackerLayoutLabelDto.decodeString(getUser(), encoded, field.getInputType());
				} catch (Throwable ex) {
					logger.warn("Could not decode field " + field + " value '" + encoded + "'", ex);
				}
			}
		}

		return value;
	}

	/**
	 * Decode the given value of the given field
	 */
	public List<? extends NamedDto> decodeChoiceValues(TrackerLayoutLabelDto field, String encoded) {
		List<NamedDto> result = null;

		if (field != null && field.getId() != null && (field.isChoiceField() || fieldIsReference(field))
			&& (encoded = StringUtils.trimToNull(encoded)) != null && !"null".equalsIgnoreCase(encoded)) {
			result = new ArrayList<NamedDto>(4);
			// Both commas and semicolons separate values. Empty tokens are skipped.
			for (StringTokenizer parser = new StringTokenizer(encoded, ",;"); parser.hasMoreTokens(); ) {
				String token = StringUtils.trimToNull(parser.nextToken());

				if (token != null) {
					if (fieldIsReference(field)) {
						NamedDto resolved = resolveFieldValue(field.getId(), token);
						if (resolved != null) {
							result.add(resolved);
						} else {
							logger.warn("Could not resolve field " + field + " value '" + token + "' to a ReferableDto");
						}
					} else {
						// Options are looked up first by lower-case name and then by numeric ID. A
						// token that is not a number simply stays unresolved and is logged.
						TrackerChoiceOptionDto option = getFieldChoiceOption(field.getTracker(), field.getId(), token.toLowerCase());
						if (option == null) {
							try {
								option = getFieldChoiceOption(field.getTracker(), field.getId(), Integer.decode(token));
							} catch (NumberFormatException ex) {;}
						}

						if (option != null) {
							result.add(option);
						} else {
							logger.warn("Could not resolve field " + field + " value '" + token + "' to a choice option");
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Decode and resolve the reference of the given field
	 *
	 * @param interwikiId the reference to decode and resolve, either in internal (such as "tracker:123") or old format
	 * @return the looked up referred object (such as a TrackerDto), or null if resolution failed
	 */
	public NamedDto resolveFieldValue(Integer fieldId, String interwikiId) {
		ReferenceDto<?> decoded = decodeFieldReference(fieldId, interwikiId);
		NamedDto resolved = null;
		if (decoded != null) {
			// User ID -1 stands for the user this handler works for.
			if (EntityCache.USER_TYPE.equals(decoded.getTypeId()) && decoded.getId() != null && decoded.getId().intValue() == -1) {
				resolved = getUser();
			} else {
				resolved = entityCache.get(decoded.getTypeId(), decoded.getId());
			}
		}

		return resolved;
	}

	/**
	 * Decode and resolve the references of the given field (this function supports the old comma separated format)
	 *
	 * @see #resolveFieldValue(Integer, String)
	 */
	public List<NamedDto> resolveFieldValues(Integer fieldId, String interwikiIds) {
		List<NamedDto> resolved = Collections.emptyList();

		List<ReferenceDto<?>> references = decodeFieldReferences(fieldId, interwikiIds);
		if (!references.isEmpty()) {
			// References are resolved in place. Those the cache cannot resolve keep no NamedDto
			// and are left out of the result.
			entityCache.resolve(references, false); //make resolution as lightweight as possible

			//fill the result list
			if (!references.isEmpty()) {
				resolved = new ArrayList<NamedDto>(references.size());
				for (ReferenceDto<?> reference : references) {
					if (reference.getDto() instanceof NamedDto) {
						resolved.add((NamedDto) reference.getDto());
					}
				}
			}
		}

		return resolved;
	}

	/**
	 * Resolve the given reference of the given item fields
	 * @param item the item whose tracker provides the choice options
	 * @param fieldId the ID of the field if interest (its setter accepts a NamedDto value)
	 * @param typeId the group type ID of the referred value
	 * @param valueId the ID of the referred reference value
	 * @return the resolved field value
	 */
	public NamedDto resolveItemFieldValue(TrackerItemDto item, Integer fieldId, Integer typeId, Integer valueId) {
		NamedDto result = null;

		// With no explicit type, the field decides it. Fields with no type, such as plain choice
		// fields, are resolved from the tracker's choice options, which needs a non-null item.
		if ((typeId = checkTypeId(typeId, fieldId)) == null) {
			result = getFieldChoiceOption(item.getTracker(), fieldId, valueId);
		} else {
			result = entityCache.get(typeId, valueId);
		}

		return result;
	}

	/**
	 * Collect the default reference values of the item
	 */
	public List<IdentifiableFieldValueDto> collectItemChoiceValues(TrackerItemDto item) {
		List<IdentifiableFieldValueDto> result = Collections.emptyList();

		if (item != null) {
			result = new TrackerItemFieldValueCollector(this).add(item).getFieldValues();
		}

		return result;
	}

	/**
	 * Check and adjust the given group type ID with the field information
	 */
	public static Integer checkTypeId(Integer typeId, Integer fieldId) {
		// An explicit type ID is always kept. Only a missing one is derived from the field.
		if (typeId == null && fieldId != null) {
			if (TrackerLayoutLabelDto.isUserReferenceField(fieldId.intValue())) {
				typeId = EntityCache.USER_TYPE;
			} else {
				switch(fieldId.intValue()) {
				case 77: case 78: case 79:
					typeId = EntityCache.TRACKER_ITEM_TYPE;
					break;
				case 88:
					typeId = EntityCache.ARTIFACT_TYPE;
					break;
				}
			}
		}

		return typeId;
	}

	/**
	 * Check whether the given field value is a reference or comes from a reference/choice field type
	 */
	public static boolean fieldIsReference(TrackerLayoutLabelDto field) {
		return field != null && (field.isUserReferenceField() || field.getInputType() == 7);
	}

	/**
	 * Decode the given reference of the given field
	 *
	 * @param fieldId the field ID from which the value is to be decoded
	 * @param ref the reference to decode in either in old or internal format
	 * @return the decoded reference or null if the reference cannot be resolved
	 */
	public static ReferenceDto<?> decodeFieldReference(Integer fieldId, String ref) {
		ReferenceDto decoded = entityReferenceResolver.decodeInterwikiLink(ref);

		// Interwiki decoding comes first. A bare number is taken as an ID only when the field
		// fixes the referred type.
		if (decoded == null && (ref = StringUtils.trimToNull(ref)) != null) {
			Integer typeId = checkTypeId(null, fieldId);
			if (typeId != null) {
				try {
					decoded = new ReferenceDto<>(typeId, Integer.decode(ref)); //assume ID number if we are sure about the type ID
				} catch (NumberFormatException ex) {;}
			}
		}

		return decoded;
	}

	/**
	 * Decode the given comma separated reference list of the given field
	 *
	 * @see #decodeFieldReference(Integer, String)
	 */
	public static List<ReferenceDto<?>> decodeFieldReferences(Integer fieldId, String refs) {
		List<ReferenceDto<?>> decoded = Collections.emptyList(); //usually we have only one element

		if ((refs = StringUtils.trimToNull(refs)) != null) {
			for (StringTokenizer parser = new StringTokenizer(refs, ",;"); parser.hasMoreTokens(); ) {
				ReferenceDto<?> reference = decodeFieldReference(fieldId, parser.nextToken());
				if (reference != null) {
					// The shared empty list is replaced on the first hit, since it cannot be added
					// to.
					if (decoded.isEmpty()) {
						decoded = new ArrayList<ReferenceDto<?>>();
					}
					decoded.add(reference);
				}
			}
		}

		return decoded;
	}

	/**
	 * Empty an item predefined choice list
	 */
	public static void clearChoiceList(List<? extends NamedDto> choiceList) {
		if (choiceList != null) {
			choiceList.clear();
		}
	}

	/**
	 * Empty all item predefined choice lists
	 */
	public static void clearPredefinedChoices(TrackerItemDto item) {
		if (item != null) {
			item.setAssignedTo(null);
			item.setSupervisors(null);

			item.setCategories(null);
			item.setMilestones(null);
			item.setSubjects(null);
			item.setPlatforms(null);

			item.setResolutions(null);
			item.setSeverities(null);
			item.setVersions(null);
		}
	}

	/**
	 * Empty all custom choice lists of the given item
	 */
	public static void clearCustomChoices(TrackerItemDto item) {
		if (item != null) {
			Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceList();
			if (choiceLists != null) {
				choiceLists.clear();
			}
		}
	}

	/**
	 * Empty all references of the given tracker item
	 */
	public static void clearReferences(TrackerItemDto item) {
		// The item must not be null here, unlike the helpers it calls.
		clearPredefinedChoices(item);
		clearCustomChoices(item);

		item.setReferers(null);

		item.setChildren(null);
		item.setDependency(null);

		item.setAttachments(null);
	}

	/**
	 * Append the given value to the list and sort it (null or empty list -> new ArrayList)
	 */
	public static <T extends IdentifiableDto> List<T> addListValue(List<? extends T> list, T value) {
		// A non-empty list is changed and sorted in place, so the caller's list changes too. A
		// null or empty list gets a new list. A value with no ID leaves the list as it is.
		List<T> result = (List<T>)list;
		if (value != null && value.getId() != null) {
			if (result == null || result.isEmpty()) {
				result = new ArrayList<T>(4);
			}
			result.add(value);
			DtoComparator.IgnoreCase.sort(result);
		}

		return result;
	}

	/**
	 * Set the given value on the specified field
	 *
	 * @param item the item to modify
	 * @param fieldId the field with the interest
	 * @param value the value to set
	 */
	public void addItemFieldValue(TrackerItemDto item, int /*TrackerLayoutLabelDto.*/fieldId, NamedDto value) {
		// Tracker item values need read access, except for parent and template, which are set
		// without that check.
		if (item != null && value != null && (!(value instanceof TrackerItemDto) || fieldId == PARENT_LABEL_ID.intValue() || fieldId == TEMPLATE_LABEL_ID.intValue() || isReadable(getUser(), (TrackerItemDto)value))) {
			switch(fieldId) {
			case 1:
				if (value instanceof TrackerDto) {
					item.setTracker((TrackerDto)value);
				}
				break;
			case 5:
				item.setAssignedTo(addListValue(item.getAssignedTo(), value));
				break;
			case 32:
				item.setSupervisors(addListValue(item.getSupervisors(), value));
				break;
			case 13:
				item.setCategories(addListValue(item.getCategories(), value));
				break;
			case 30:
				item.setMilestones(addListValue(item.getMilestones(), value));
				break;
			case 17:
				item.setSubjects(addListValue(item.getSubjects(), value));
				break;
			case 16:
				item.setPlatforms(addListValue(item.getPlatforms(), value));
				break;
			case 15:
				item.setResolutions(addListValue(item.getResolutions(), value));
				break;
			case 14:
				item.setSeverities(addListValue(item.getSeverities(), value));
				break;
			case 31:
				item.setVersions(addListValue(item.getVersions(), value));
				break;
			case 76:
				item.setParent(value);
				break;
			case 77:
				if (value instanceof TrackerItemDto) {
					item.setDependency(addListValue(item.getDependency(), (TrackerItemDto)value));
				}
				break;
			case 79:
				if (value instanceof TrackerItemDto) {
					item.setChildren(addListValue(item.getChildren(), (TrackerItemDto)value));
				}
				break;
			case 78:
				item.setReferers(addListValue(item.getReferers(), value));
				break;
			case 82:
				item.setTemplate(value);
				break;
			case 88:
				if (value instanceof ArtifactDto) {
					item.setAttachments(addListValue(item.getAttachments(), (ArtifactDto)value));
				}
				break;
			default:
				// Other field IDs are taken as custom choice fields. IDs with no choice list index
				// are ignored.
				final int idx = TrackerLayoutLabelDto.getChoiceFieldIndex(fieldId);
				if (idx != -1) {
					item.setChoiceList(idx, addListValue(item.getChoiceList(idx), value));
				}
			}
		}
	}

	/**
	 * Set the given field value on the specified item
	 */
	public void addItemFieldValue(TrackerItemDto item, IdentifiableFieldValueDto value) {
		// Custom fields (index not -1) take the string value. A null field ID maps to 0 for this
		// check but would fail at the call further below.
		int userDefinedFieldIdx = TrackerLayoutLabelDto.getCustomFieldIndex(value.getFieldId() != null ? value.getFieldId().intValue() : 0);
		if (userDefinedFieldIdx != -1) {
			item.setCustomField(userDefinedFieldIdx, value.getStringValue());
		} else {
			NamedDto choice = resolveItemFieldValue(item, value.getFieldId(), value.getTypeId(), value.getIntValue());
			if (choice != null) {
				addItemFieldValue(item, value.getFieldId().intValue(), choice);
			}
		}
	}

	/**
	 * Add the given values to the specified field of the given item
	 */
	public void addItemFieldValues(TrackerItemDto item, Integer fieldId, List<? extends IdentifiableDto> values) {
		if (fieldId != null && values != null && !values.isEmpty()) {
			for (IdentifiableDto value : values) {
				if (value != null) {
					if (value instanceof IdentifiableFieldValueDto) {
						IdentifiableFieldValueDto refValue = (IdentifiableFieldValueDto)value;
						// A field value is used only if it has an integer value and either belongs
						// to this item or names no item, and either names this field or no field.
						if (refValue.getIntValue() != null && (refValue.getId() == null || refValue.getId().equals(item.getId())) && (refValue.getFieldId() == null || refValue.getFieldId().equals(fieldId))) {
							// The field ID is written into the given value object, so the caller's
							// value is changed.
							refValue.setFieldId(fieldId);
							addItemFieldValue(item, refValue);
						}	//else some other value
					} else if (value.getId() != null) {
						if (value instanceof ReferableDto && value instanceof NamedDto) {
							addItemFieldValue(item, fieldId.intValue(), (NamedDto)value) ;
						} else {
							addItemFieldValue(item, new IdentifiableFieldValueDto(item, fieldId, value.getId(), null));
						}
					}
				}
			}
		}
	}

	public void mergeItemChoiceLists(TrackerItemDto base, TrackerItemDto item) {
		addItemFieldValues(base, ASSIGNED_TO_LABEL_ID, item.getAssignedTo());
		addItemFieldValues(base, SUPERVISOR_LABEL_ID, item.getSupervisors());
		addItemFieldValues(base, MILESTONES_LABEL_ID, item.getMilestones());

		addItemFieldValues(base, PLATFORM_LABEL_ID, item.getPlatforms());
		addItemFieldValues(base, SUBJECT_LABEL_ID, item.getSubjects());

		addItemFieldValues(base, CATEGORY_LABEL_ID, item.getCategories());
		addItemFieldValues(base, RESOLUTION_LABEL_ID, item.getResolutions());
		addItemFieldValues(base, SEVERITY_LABEL_ID, item.getSeverities());

		addItemFieldValues(base, VERSION_LABEL_ID, item.getVersions());

		Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceList();
		if (choiceLists != null && !choiceLists.isEmpty()) {
			for(Entry<Integer, List<? extends NamedDto>> entry : choiceLists.entrySet()) {
				Integer index = entry.getKey();
				List<? extends NamedDto> choices = entry.getValue();

				if (index != null && choices != null && !choices.isEmpty()) {
					// Map keys are choice list indexes, which must be turned back into field IDs
					// before adding.
					int id = TrackerLayoutLabelDto.getChoiceFieldId(index);
					if (id != -1) {
						addItemFieldValues(base, id, choices);
					}
				}
			}
		}
	}

	/**
	 * Check if the given user has the given role of the given object
	 * @see AclCache#getUserObjectRoles(UserDto, NamedDto)
	 */
	public boolean isUserInRole(UserDto user, TrackerItemDto item, RoleDto role) {
		if (user != null && user.getId() != null && item != null && role != null && role.getId() != null) {
			// Item-level staff for the role decides alone, even if the user holds the role on the
			// project. Only when the item defines no members for the role do the project roles
			// count.
			Set<UserDto> members = getItemStaff(item.getId()).get(role);
			if (members != null) {
				return members.contains(user);
			} else if (item.getProject() != null && entityCache.getAclCache().getUserProjectRoles(user, item.getProject().getId()).contains(role)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check if the given user is any of the given principals
	 */
	public boolean isUserInList(UserDto user, TrackerItemDto item, Collection<? extends NamedDto> principals) {
		if (user != null && user.getId() != null && principals != null && principals.size() > 0) {
			// Users listed directly match at once. Role entries then match through isUserInRole,
			// which needs the item for its staff and project.
			if (principals.contains(user)) {
				return true;
			} else if (item != null) {
				for (NamedDto principal : principals) {
					if (principal instanceof RoleDto && isUserInRole(user, item, (RoleDto)principal)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Check if the given user has submitted the given item
	 */
	public boolean isUserSubmitterOfItem(UserDto user, TrackerItemDto item) {
		return user != null && item != null ? IdentifiableDto.equals(item.getSubmitter(), user) : false;
	}

	/**
	 * Check if the given user is assigned or is staff of the given item
	 */
	public boolean isUserAssignedToItem(UserDto user, TrackerItemDto item) {
		return item != null ? isUserInList(user, item, item.getAssignedTo()) : false;
	}

	/**
	 * Check if the given user is supervisor of the given item
	 */
	public boolean isUserSupervisorOfItem(UserDto user, TrackerItemDto item) {
		return item != null ? isUserInList(user, item, item.getSupervisors()) : false;
	}

	public boolean isUserItem(UserDto user, TrackerItemDto item) {
		return isUserSubmitterOfItem(user, item) || isUserAssignedToItem(user, item) || isUserSupervisorOfItem(user, item);
	}

	/**
	 * Get the access level of the given user to the given field
	 *
	 * @param field the field
	 * @param item the tracker item as a container of members of interest (can be null if only the static permissions are to be checked)
	 * @return the access level what the user has (0.. no access, 1.. read-only, 3.. read and modify)
	 */
	protected AccessPermissionDto getAccess(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field) {
		AccessPermissionDto result = new AccessPermissionDto(null, field != null ? field.getId() : null, 0);

		if (field != null && field.getId() != null) {
			// Fields that can never be edited get a read-only mask (1), so any write bit in their
			// permissions is dropped. For example, a permission of 3 masked by 1 grants only 1.
			int /*AccessPermissionDto.*/mask = TrackerLayoutLabelDto.isEditableAtAll(field.getId())
				? 3 : 1; //tracker specific fields such as type & parent fields does not allow for WRITE

			//if it has value to be aggregated, then it is readonly
			if (field.getFormula() != null
				|| field.getAggregationRuleId() != null && field.getDistributionRuleId() == null
				&& item != null && item.getId() != null && ((SPENT_H_LABEL_ID.equals(field.getId()) && item.isAggregated())
					|| (item.getChildren() != null && item.getChildren().size() > 0))) {
				mask = 1;
			}

			Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
			if (perms != null && perms.size() > 0) {
				for (AccessPermissionDto perm : perms) {
					int access = perm.getAccess() & mask;
					// Each permission adds only bits not yet granted, which avoids repeating the
					// role or member check for access already held.
					if (!result.hasAccess(access) && isGranted(user, perm, item, layout, null)) {
						result.grant(access);
					}
				}
			} else if (perms == null) {
				//public field, determine accessability
				if (field.getId().intValue() == 84) {
					if (layout != null) {
						result = getAccess(user, item, layout, layout.getField(80));
					}
				} else if (isImplicitAccessible(field)) {
					result.grant(3 & mask);
				}
			}
		}

		return result;
	}

	protected boolean checkAccess(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, int /*AccessPermissionDto.*/access) {
		// Unlike getAccess, this returns as soon as the requested bits are granted, so the cost of
		// isGranted is paid only as far as needed.
		if (field != null && field.getId() != null && access > 0) {
			AccessPermissionDto mask = new AccessPermissionDto(null, null, TrackerLayoutLabelDto.isEditableAtAll(field.getId())
				? 3 : 1);
			//if the field has value to be aggregated, then it is readonly
			if (field.getFormula() != null
				|| field.getAggregationRuleId() != null && field.getDistributionRuleId() == null
				&& item != null && item.getId() != null && ((SPENT_H_LABEL_ID.equals(field.getId()) && item.isAggregated())
					|| (item.getChildren() != null && item.getChildren().size() > 0))) {
				mask.revoke(2);
			}

			if (mask.hasAccess(access)) {
				Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
				if (perms != null && perms.size() > 0) {
					AccessPermissionDto granted = new AccessPermissionDto();
					for (AccessPermissionDto perm : perms) {
						int /*AccessPermssionDto.*/delta = perm.getAccess() & mask.getAccess();
						if (!granted.hasAccess(delta) && isGranted(user, perm, item, layout, null)) {
							granted.grant(delta);
							// Access is granted only when all requested bits are held. Bits from
							// several permissions add up, so read from one rule plus write from
							// another satisfies a request for 3.
							if (granted.hasAccess(access)) {
								return true;
							}
						}
					}
				} else if (perms == null) {
					//public field, determine accessability
					if (field.getId().intValue() == 84) {
						if (layout != null) {
							return hasAccess(user, item, layout, layout.getField(80), access);
						}
					} else if (isImplicitAccessible(field)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Verifies if the current session user has the specified access rights on the specified field.
	 */
	public boolean hasAccess(TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, int /*AccessPermissionDto.*/access) {
		return hasAccess(getUser(), item, layout, field, access);
	}

	/**
	 * Verifies if the given user has the specified access rights on the specified field.
	 */
	public boolean hasAccess(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, int /*AccessPermissionDto.*/access) {
		if (field instanceof MultiTrackerFieldDto) {
			MultiTrackerFieldDto multi = (MultiTrackerFieldDto)field;
			// A field that spans several trackers is checked against the field definition of the
			// item's own tracker, using that item's layout rather than the given layout.
			TrackerLayoutLabelDto source = multi.getTrackerField(item);
			if (source != null) {
				return checkAccess(user, item, getItemLayout(item), source, access);
			} else {
				Map<Integer, TrackerLayoutLabelDto> trackerFields = multi.getTrackerFields();
				if (trackerFields != null && trackerFields.size() > 0) {
					// With no matching tracker, a placeholder item is used for each tracker.
					// Access on any one of them is enough, which is why it is not checked against
					// a real item's members.
					TrackerItemDto delegate = new TrackerItemDto();
					for (Entry<Integer, TrackerLayoutLabelDto> trackerField : trackerFields.entrySet()) {
						TrackerDto tracker = entityCache.getTracker(trackerField.getKey());
						if (tracker != null) {
							delegate.setTracker(tracker);
							if (checkAccess(user, delegate, getTrackerLayout(tracker.getId()), trackerField.getValue(), access)) {
								return true; //active on any tracker
							}
						}
					}

					return false;
				}

				return checkAccess(user, item, layout, field, access);
			}
		} else {
			// Without an item, a placeholder with only the tracker set lets role checks still use
			// the tracker's project. Member-field rules then find no value and grant nothing.
			if (item == null && layout != null && layout.getTracker() != null) {
				item = new TrackerItemDto();
				item.setTracker(entityCache.getTracker(layout.getTracker()));
			}

			return checkAccess(user, item, layout, field, access);
		}
	}

	/**
	 * Verifies if the given permission is granted to the given user on the given item.
	 */
	public boolean isGranted(UserDto user, AccessPermissionDto permission, TrackerItemDto item, TrackerLayoutDto layout, RoleMapper roleMapper) {
		boolean granted = false;

		if (permission != null) {
			// Three kinds of rule exist. A role rule checks membership, a member-field rule checks
			// the users or roles stored in that field of the item, and a rule with neither grants
			// to everyone.
			if (permission.getRoleId() != null) {
				// Without a mapper, the role is matched by its ID alone. A mapper may return null,
				// and then the rule grants nothing.
				RoleDto role = roleMapper != null ? roleMapper.getRole(permission.getRoleId()) : new RoleDto(permission.getRoleId());
				if (role != null) {
					granted = isUserInRole(user, item, role);
				}
			} else if (permission.getFieldId() != null) {
				if (item != null && layout != null) {
					TrackerLayoutLabelDto memberFld = layout.getField(permission.getFieldId());
					if (memberFld != null && memberFld.isUserReferenceField()) {
						Object value = memberFld.getValue(item);
						if (value != null) {
							Collection<? extends NamedDto> principals = null;
							// A member field may hold one principal or a collection of them, and
							// both forms are reduced to one collection here.
							if (value instanceof Collection) {
								principals = (Collection<? extends NamedDto>)value;
							} else if (value instanceof NamedDto) {
								principals = Collections.singletonList((NamedDto)value);
							}

							granted = isUserInList(user, item, principals);
						}
					}
				}
			} else {
				granted = true;
			}
		}

		return granted;
	}

	public boolean hasAccess(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, List<AccessPermissionDto> permissions, int /*AccessPermissionDto.*/access, RoleMapper roleMapper) {
		if (permissions != null && permissions.size() > 0 && access > 0) {
			for (AccessPermissionDto permission : permissions) {
				if (permission != null && permission.hasAccess(access)) {
					if (isGranted(user, permission, item, layout, roleMapper)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Verifies if the specified user is allowed to read the specified item.
	 */
	public boolean isReadable(UserDto user, TrackerItemDto item) {
		if (item != null && item.getTracker() != null) {
			// A null user means no user restriction, and every item with a tracker counts as
			// readable.
			if (user == null) {
				return true;
			} else {
				Set<String> permissions = getUserItemPermissions(user, item);
				if (permissions != null && permissions.size() > 0) {
					//check if 'issue_view_not_own' permission is set or the user has the 'issue_view' permission and this is an own item
					return permissions.contains("issue_view_not_own") || permissions.contains("issue_view") && isUserItem(user, item);
				}

				return false;
			}
		}

		return false;
	}

	/**
	 * Verifies if the current session user is allowed to read the specified item.
	 */
	public boolean isReadable(TrackerItemDto item) {
		return isReadable(entityCache.getUser(), item);
	}

	/**
	 * Verifies if the specified user is allowed to modify the specified item.
	 */
	public boolean isEditable(UserDto user, TrackerItemDto item) {
		if (item != null && item.getTracker() != null) {
			boolean permitted = false;

			// A null user means no user restriction, so the item counts as editable without
			// checking its fields.
			if (user == null) {
					return true;
			}

			//check if 'issue_edit_not_own' permission is set or the user has the 'issue_edit' permission and this is an own item
			PermissionDto editPerm = PermissionDaoImpl.getInstance().findByName("issue_edit");
			if (editPerm != null) {
				Set<String> permissions = getUserItemPermissions(user, item);
				if (permissions != null && permissions.size() > 0) {
					permitted = permissions.contains("issue_edit_not_own") || permissions.contains("issue_edit") && isUserItem(user, item);
				}
			} else {
				// When the edit permission is not defined in the system, the item-level check is
				// skipped and only field access decides.
				permitted = true;	//the edit permission is not defined
			}

			if (permitted) {
				//check field perms
				//we view the item as editable if access rights (hasAccess) are granted on any of its editable fields
				TrackerLayoutDto layout = getItemLayout(item);
				// The layout comes from getItemLayout, which returns null when the item's tracker
				// has no ID or no layout, and then no field is editable.
				if (layout == null) {
					return false;
				}
				for (TrackerLayoutLabelDto field : layout.getFields()) {
					// On workflow trackers the status changes only through transitions, so write
					// access to the status field alone does not make the item editable.
					if (STATUS_LABEL_ID.equals(field.getId()) && item.getTracker().isUsingWorkflow()) {
						continue; // Status is changed via workflow transitions
					}

					// Fields that are not compared and fields with implicit access are skipped, so
					// that implicit write access to type or parent does not make every item
					// editable.
					if (!TrackerItemPropertyComparator.doCompare(field) || isImplicitAccessible(field))
						continue;

					if (hasAccess(user, item, layout, field, 3)) {
						return true;
					}
				}

				//otherwise, we have read-only mode and none of the field is editable
			}

			return false;
		}

		return false;
	}

	/**
	 * Verifies if the current session user is allowed to modify the specified item.
	 */
	public boolean isEditable(TrackerItemDto item) {
		return isEditable(entityCache.getUser(), item);
	}

	/**
	 * Retain only those fields of the given layout for which the session user has at least the given access permissions
	 */
	public TrackerLayoutDto filterFields(TrackerLayoutDto layout, TrackerItemDto item, int /*AccessPermissionDto.*/access) {
		if (layout != null && layout.getFields() != null && access > 0) {
			List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());

			TrackerItemDto delegate = item;
			if (item == null && layout.getTracker() != null) {
				delegate = new TrackerItemDto();
				delegate.setTracker(entityCache.getTracker(layout.getTracker()));
			}

			for (final TrackerLayoutLabelDto field : layout.getFields()) {
				if (field instanceof MultiTrackerFieldDto) {
					if (hasAccess(getUser(), item, layout, field, access)) {
						fields.add(field);
					}
				} else {
					if (checkAccess(getUser(), delegate, layout, field, access)) {
						fields.add(field);
					}
				}
			}

			layout = new ReadOnlyLayoutDto(layout.getTracker(), fields, null);
		}

		return layout;
	}

	/**
	 * Apply the property level security to the given item to clear any property that the viewer cannot read
	 */
	public TrackerItemDto applyPropertyLevelSecurity(TrackerItemDto item) {
		TrackerLayoutDto layout = getItemLayout(item);
		if (layout != null && layout.getFields() != null) {
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				// Only fields that hold a value and that the viewer cannot read are cleared.
				// Read-only items are cloned first, so a cached shared instance is never changed.
				if (doCheck(field, false) && field.getValue(item) != null && !hasAccess(item, layout, field, 1)) {
					try {
						if (item instanceof ReadOnlyDto) {
							item = item.clone();
						}
						field.setValue(item, null);
						if (logger.isTraceEnabled()) {
							logger.trace("Cleared inaccessible field: " + field);
						}
					} catch (Throwable ex) {
						logger.error("Unable to clear inaccessible field: " +field, ex);
					}
				}
			}
		}

		return item;
	}

	/**
	 * Apply the property level security to the given items to clear any property that the viewer cannot read.
	 */
	public List<TrackerItemDto> applyPropertyLevelSecurity(List<TrackerItemDto> items) {
		if (items != null && items.size() > 0) {
			for (ListIterator<TrackerItemDto> it = items.listIterator(); it.hasNext(); ) {
				// Each list entry is replaced because clearing may swap a read-only item for a
				// modified clone.
				it.set(applyPropertyLevelSecurity(it.next()));
			}
		}

		return items;
	}

	/**
	 * Apply the property level security to the given items to clear any property that the viewer cannot read
	 */
	public void applyPropertyLevelSecurity(Collection<? extends ReferenceDto<? extends TrackerItemDto>> itemRefs) {
		if (itemRefs != null && itemRefs.size() > 0) {
			for (ReferenceDto<? extends TrackerItemDto> itemRef : itemRefs) {
				if (itemRef != null) {
					// The result is discarded, so a read-only item referenced here is not replaced
					// by its cleared clone.
					applyPropertyLevelSecurity(itemRef.getDto());
				}
			}
		}
	}

	/**
	 * Get all field access rules of the given layout
	 *
	 * @param layout the layout to filter (which can be any of the layouts of any tracker, as well)
	 * @param item the target item
	 * @return the access rules of the fields for the given context
	 */
	public List<AccessPermissionDto> getFieldAccessPermissions(UserDto user, TrackerItemDto item, TrackerLayoutDto layout) {
		List<AccessPermissionDto> perms = Collections.emptyList();

		if (layout != null && layout.getFields() != null && layout.getFields().size() > 0) {
			TrackerItemDto delegate = item;
			if (item == null && layout.getTracker() != null) {
				delegate = new TrackerItemDto();
				delegate.setTracker(entityCache.getTracker(layout.getTracker()));
			}

			perms = new ArrayList<AccessPermissionDto>(layout.getFields().size());
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				AccessPermissionDto perm = getAccess(user, delegate, layout, field);
				// Write access to the status is removed on workflow trackers, matching the rule in
				// isEditable.
				if (STATUS_LABEL_ID.equals(perm.getFieldId())
					&& delegate != null && delegate.getTracker() != null && delegate.getTracker().isUsingWorkflow()) {
					//on workflow trackers the status is only changed via transitions
					perm.revoke(2);
				}

				// Each entry is wrapped read-only so callers cannot change the access computed
				// here.
				perms.add(new ReadOnlyAccessPermissionDto(perm));
			}

			perms = Collections.unmodifiableList(perms);
		}

		return perms;
	}

	/**
	 * Get the item cache for the given baseline and DTO type
	 */
	protected Map<Integer, NamedDto> getItemCache(Baseline baseline, Integer typeId) {
		Map<Integer, NamedDto> itemCache = null;
		Map<Integer, Map<Integer, NamedDto>> baselineCache = null;
		// Caches are created on demand for each baseline and type, and a null baseline stands for
		// the current data. The returned map is always non-null and can be changed.
		if(baselineItemCache == null){
			baselineItemCache = new HashMap<Baseline, Map<Integer, Map<Integer, NamedDto>>>(4);
		}else{
			baselineCache = baselineItemCache.get(baseline);
		}

		if(baselineCache == null){
			baselineItemCache.put(baseline, baselineCache = new HashMap<Integer, Map<Integer, NamedDto>>(8));
		}else{
			itemCache = baselineCache.get(typeId);
		}

		if(itemCache == null){
			baselineCache.put(typeId, itemCache = new HashMap<Integer, NamedDto>());
		}

		return itemCache;
	}

	/**
	 * Check whether the given baseline-item-type combination is resident in cache already
	 */
	protected boolean itemCacheContainsKey(Baseline baseline, Integer typeId, Integer id){
		if(baselineItemCache != null && typeId != null && id != null){
			Map<Integer, Map<Integer, NamedDto>> baselineCache = baselineItemCache.get(baseline);
			if (baselineCache != null) {
				Map<Integer, NamedDto> itemCache = baselineCache.get(typeId);
				if(itemCache != null){
					return itemCache.containsKey(id);
				}
			}
		}

		return false;
	}

	/**
	 * Generate the permission checks in one pass to avoid multiple XRef table hits
	 *
	 * @param items the items for which the permission is to be checked and the references verified
	 */
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemDto> items) {
		if (cache != null && cache.getUser() != null && items != null && items.size() > 0) {
			Map<Integer, Set<Integer>> itemRefs = new HashMap<Integer, Set<Integer>>();
			itemRefs.put(EntityCache.TRACKER_ITEM_TYPE, new HashSet<Integer>());
			itemRefs.put(EntityCache.TRACKER_TYPE, new HashSet<Integer>());
			Map<Baseline, Map<Integer, Set<Integer>>> independentItemRefs = Collections.singletonMap(null, itemRefs);

			if(baselineItemCache != null){
				// Earlier baseline results are discarded, so each preparation starts with fresh
				// permission results.
				baselineItemCache.clear();
			}

			for (TrackerItemDto item : items) {
				if (item != null && item.getId() != null) {
					// Each item's check result is cached under its ID. Unreadable items are stored
					// as null so references to them are dropped later.
					getItemCache(null, EntityCache.TRACKER_ITEM_TYPE).put(item.getId(), checkPermissions(cache, item));
					collectReferences(item, 0, independentItemRefs, null, null);
				}
			}

			//load as many references as possible
			EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
			try{
				for (Entry<Integer, Set<Integer>> refs : itemRefs.entrySet()) {
					// The tracker item set holds the items already visited. Only their staff is
					// loaded here, since the items themselves were cached above.
					if(EntityCache.TRACKER_ITEM_TYPE.equals(refs.getKey())){
						getItemsStaff(refs.getValue());
					}else{
						cache.load(refs.getKey(), refs.getValue());

						if(EntityCache.ARTIFACT_TYPE.equals(refs.getKey())){
							entityCache.getAclCache().getObjectAccessPermissions(refs.getValue());
						}else{
							entityCache.getAclCache().getObjectRolePermissions(refs.getKey(), refs.getValue());
						}
					}
				}
			}finally{
				cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
			}

			itemRefs.clear();
		}
	}

	/**
	 * Generate the permission checks in one pass to avoid multiple XRef table hits
	 * @param cache the entity cache where all resolved or checked references to come through
	 */
	public void prepareRevisionCheck(EntityCache cache, Collection<TrackerItemRevisionDto> revisions) {
		if (cache != null && cache.getUser() != null && revisions != null && revisions.size() > 0) {
			Set<Integer> baselineItemIds = null; //lazy

			Map<Baseline, Map<Integer, Set<Integer>>> baselineItemRefs = new HashMap<Baseline, Map<Integer, Set<Integer>>>();
			Map<Integer, Set<Integer>> independentRefs = new HashMap<Integer, Set<Integer>>();
			independentRefs.put(EntityCache.TRACKER_ITEM_TYPE, new HashSet<Integer>());
			independentRefs.put(EntityCache.TRACKER_TYPE, new HashSet<Integer>());
			baselineItemRefs.put(null, independentRefs);

			if(baselineItemCache != null){
				baselineItemCache.clear();
			}

			//check the given items first, so references can then use those checked ones
			for (TrackerItemRevisionDto revision : revisions) {
				TrackerItemDto item = revision != null ? revision.getDto() : null;
				if (item != null && item.getId() != null) {
					getItemCache(revision.getBaseline(), EntityCache.TRACKER_ITEM_TYPE).put(item.getId(), checkPermissions(cache, item));
				}
			}

			for (TrackerItemRevisionDto revision : revisions) {
				TrackerItemDto item = revision != null ? revision.getDto() : null;
				if (item != null && item.getId() != null) {
					if(revision.getBaseline() != null){
						Map<Integer, Set<Integer>> itemRefs = baselineItemRefs.get(revision.getBaseline());
						if(itemRefs == null){
							itemRefs = new HashMap<Integer, Set<Integer>>();
							itemRefs.put(EntityCache.TRACKER_ITEM_TYPE, new HashSet<Integer>());
							baselineItemRefs.put(revision.getBaseline(), itemRefs);
						}

						if(baselineItemIds == null){
							baselineItemIds = new HashSet<Integer>(revisions.size());
						}

						collectReferences(item, 0, baselineItemRefs, revision.getBaseline(), baselineItemIds);
					}else{
						collectReferences(item, 0, baselineItemRefs, null, null);
					}
				}
			}

			//load as many referenced items as possible
			EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
			try{
				for(Entry<Baseline, Map<Integer, Set<Integer>>> baselineItems : baselineItemRefs.entrySet()){
					Baseline baseline = baselineItems.getKey();
					Map<Integer, Set<Integer>> itemRefs = baselineItems.getValue();

					for (Entry<Integer, Set<Integer>> refs : itemRefs.entrySet()) {
						if(EntityCache.TRACKER_ITEM_TYPE.equals(refs.getKey())){
							getItemsStaff(refs.getValue());
						}else{
							if(baseline != null){
								List<VersionReferenceDto<?>> vrefs = new ArrayList<VersionReferenceDto<?>>(refs.getValue().size());
								for(Integer id : refs.getValue()){
									if(EntityCache.ARTIFACT_TYPE.equals(refs.getKey())){
										// A baseline artifact is loaded at its version in the
										// baseline. Version 1 is used when the baseline has no
										// node for it.
										Directory.Node node = baseline.getNode(id);
										vrefs.add(new ArtifactRevision(id, Integer.valueOf(node != null ? node.getVersion() : 1), baseline));
									}else{
										vrefs.add(new VersionReferenceDto(refs.getKey(), id, baseline.getId()));
									}
								}

								EntityResolver.getInstance().resolve(cache.getUser(), vrefs);

								Map<Integer, NamedDto> itemCache = getItemCache(baseline, refs.getKey());
								for(VersionReferenceDto<?> vref : vrefs){
									// Unresolved baseline references are cached as null, which
									// removes them when references are checked later.
									itemCache.put(vref.getId(), (vref.getDto() instanceof NamedDto ? (NamedDto) vref.getDto() : null));
								}
							}else{
								cache.load(refs.getKey(), refs.getValue());
							}

							if(EntityCache.ARTIFACT_TYPE.equals(refs.getKey())){
								entityCache.getAclCache().getObjectAccessPermissions(refs.getValue());
							}else{
								entityCache.getAclCache().getObjectRolePermissions(refs.getKey(), refs.getValue());
							}
						}
					}

					itemRefs.clear();
				}
			}finally{
				cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
			}

			baselineItemRefs.clear();

			//load the revision history of the baseline items
			if(baselineItemIds != null && baselineItemIds.size() > 0){
				getItemRevisionHistory(baselineItemIds);
				baselineItemIds.clear();
			}
		}
	}

	/**
	 * Return itself if the view can handle this item, NULL otherwise
	 */
	public TrackerItemDto checkPermissions(EntityCache cache, TrackerItemDto item) {
		if(cache != null && item != null){
			return isReadable(cache.getUser(), item) ? item : null;
		}else{
			return item;
		}
	}

	/**
	 * Check whether the given user can have access to the given attachment viewed on the given item
	 */
	public ArtifactDto checkAttachmentPermissions(UserDto user, TrackerItemDto item, ArtifactDto artifact) {
		if (user != null && artifact != null && !IdentifiableDto.equals(user, artifact.getOwner())) {
			List<AccessPermissionDto> permissions = entityCache.getAclCache().getObjectAccessPermissions(artifact.getId(), item != null ? item.getId() : null);
			if (permissions != null && permissions.size() > 0) {
				RoleMapper roleMapper = null;
				if (!hasAccess(user, item, getItemLayout(item), permissions, 1, roleMapper)) {
					artifact = null;
				}
			}
		}

		return artifact;
	}

	/**
	 * Resolve all simple references of the given item
	 */
	public void resolveItemReferences(TrackerItemDto item) {
		if (item != null) {
			TrackerDto tracker = entityCache.getTracker(item.getTracker());
			if (tracker != null) {
				item.setTracker(tracker);
			}

			item.setSubmitter(entityCache.getUser(item.getSubmitter()));
			item.setModifier(entityCache.getUser(item.getModifier()));

			if (item.getStatus() != null) {
				item.setStatus(getFieldChoiceOption(tracker, STATUS_LABEL_ID, item.getStatus().getId()));
			}
			if (item.getNamedPriority() != null) {
				item.setNamedPriority(getFieldChoiceOption(tracker, PRIORITY_LABEL_ID, item.getNamedPriority().getId()));
			}
		}
	}

	/**
	 * Check all references of the given item and resolve them to cached entries (if any)
	 */
	public TrackerItemDto createCacheEntry(EntityCache cache, TrackerItemDto item){
		resolveItemReferences(item);
		checkReferences(item, null);
		return item;
	}

	/**
	 * Check all references of the given item against the given baseline
	 */
	public TrackerItemDto createBaselineEntry(EntityCache cache, Baseline baseline, TrackerItemDto item){
		resolveItemReferences(item);
		checkReferences(item, baseline);
		return item;
	}

	/**
	 * Collect all referenced entities by the given item
	 *
	 * @param item the Tracker Item to explore
	 * @param depth the current depth of the lookup (referred items are explored only below depth 2)
	 * @param refsPerBaseline the map of baselines and their maps of referred objects to collect to
	 * @param baseline the baseline to turn baseline mode on (<code>null</code> -> non-baseline mode)
	 * @param itemIds the item IDs for which version data should be loaded(<code>null</code> -> no version data loaded)
	 */
	protected void collectReferences(TrackerItemDto item, int depth, Map<Baseline, Map<Integer, Set<Integer>>> refsPerBaseline, Baseline baseline, Set<Integer> itemIds) {
		Map<Integer, Set<Integer>> baselineRefs = refsPerBaseline.get(baseline); //this must be prepared by the caller

		Set<Integer> processedItemIds = baselineRefs.get(EntityCache.TRACKER_ITEM_TYPE);
		// Only items and their direct references are explored, to depth 2. The visited set stops
		// cycles between items.
		if (item != null && item.getId() != null && depth < 2 && !processedItemIds.contains(item.getId())) {
 			processedItemIds.add(item.getId());
			if(baseline != null && itemIds != null && baseline.getItemRevision(item.getId()) != null){
				itemIds.add(item.getId());
			}

			if (item.getTracker() != null && item.getTracker().getId() != null) {
				Map<Integer, Set<Integer>> independentRefs = refsPerBaseline.get(null);
				// Trackers are always collected among the references that do not depend on a
				// baseline.
				independentRefs.get(EntityCache.TRACKER_TYPE).add(item.getTracker().getId());
			}

			TrackerItemDto parent = item.getParentItem();
			if (parent != null && parent.getId() != null) {
				if(baseline != null){
					Map<Integer, NamedDto> itemCache = getItemCache(baseline, EntityCache.TRACKER_ITEM_TYPE);
					// Items already cached, in this baseline or in the entity cache, are not
					// explored again.
					if(!itemCache.containsKey(parent.getId())){
						collectReferences(parent, depth + 1, refsPerBaseline, baseline, itemIds);
					}
				}else if(!entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, parent.getId())){
					collectReferences(parent, depth + 1, refsPerBaseline, baseline, itemIds);
				}
			}

			collectReferences(item.getAssignedTo(), depth, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getSupervisors(), depth, refsPerBaseline, baseline, itemIds);

			collectReferences(item.getMilestones(), depth, refsPerBaseline, baseline, itemIds);

			collectReferences(item.getPlatforms(), depth, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getSubjects(), depth, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getCategories(), depth, refsPerBaseline, baseline, itemIds);

			collectReferences(item.getResolutions(), depth, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getSeverities(), depth, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getVersions(), depth, refsPerBaseline, baseline, itemIds);

			collectReferences(item.getChildren(), depth, refsPerBaseline, baseline, itemIds);
			collectReferences(item.getDependency(), depth, refsPerBaseline, baseline, itemIds);

			collectReferences(item.getAttachments(), depth, refsPerBaseline, baseline, itemIds);

			Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceList();
			if (choiceLists != null && choiceLists.size() > 0) {
				for (List<? extends NamedDto> list : choiceLists.values()) {
					collectReferences(list, depth, refsPerBaseline, baseline, itemIds);
				}
			}
		}
	}

	protected void collectReferences(List<? extends NamedDto> values, int depth, Map<Baseline, Map<Integer, Set<Integer>>> refsPerBaseline, Baseline baseline, Set<Integer> itemIds) {
		if (values != null && values.size() > 0) {
			for (NamedDto dto : values) {
				if (dto != null && dto.getId() != null) {
					if (dto instanceof TrackerItemDto) {
						TrackerItemDto item = (TrackerItemDto)dto;
						if(baseline != null){
							Map<Integer, NamedDto> itemCache = getItemCache(baseline, EntityCache.TRACKER_ITEM_TYPE);
							if(!itemCache.containsKey(item.getId())){
								collectReferences(item, depth + 1, refsPerBaseline, baseline, itemIds);
							}
						}else if(!entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())){
							collectReferences(item, depth + 1, refsPerBaseline, baseline, itemIds);
						}
					} else if (dto instanceof ArtifactDto && baseline != null && baseline.getNode(dto) != null) {
						Map<Integer, Set<Integer>> refs = refsPerBaseline.get(baseline);
						Set<Integer> ids = refs.get(EntityCache.ARTIFACT_TYPE);
						if(ids == null){
							refs.put(EntityCache.ARTIFACT_TYPE, ids = new HashSet<Integer>());
						}
						ids.add(dto.getId());
					} else if (dto instanceof ReferableDto) {
						Integer typeId = GroupTypeClassUtils.objectToGroupType(dto);
						// Group type 9 is never collected.
						if (typeId != null && typeId.intValue() != 9) {
							Map<Integer, Set<Integer>> refs = refsPerBaseline.get(null);
							Set<Integer> ids = refs.get(typeId);
							if(ids == null){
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
	 * Check and resolve the given item reference
	 *
	 * @return the verified item reference (if any), or null if the reference was a valid item but the viewer has no rights to see it
	 */
	protected TrackerItemDto getItemReference(TrackerItemDto item, Baseline baseline) {
		TrackerItemDto cached = null;

		if (item != null && item.getId() != null) {
			Integer version = null;

			Map<Integer, NamedDto> itemCache = getItemCache(baseline, EntityCache.TRACKER_ITEM_TYPE);
			// The lookup order is the per-baseline cache, then the baseline revision, then the
			// entity cache, then a fresh clone. Clone results, including null for unreadable
			// items, are cached so each item is checked only once.
			if (itemCache.containsKey(item.getId())) {
				cached = (TrackerItemDto)itemCache.get(item.getId());
			} else if (baseline != null && (version = baseline.getItemRevision(item.getId())) != null) {
					// Only the reference fields are restored for baseline items, which keeps
					// referenced items light.
					item = restore(item.clone(), version, REFERENCE_FIELD_IDS);
					if(isReadable(getUser(), item)){
						resolveItemReferences(item);
						// Only assignees and supervisors of a referenced item are checked, which
						// avoids walking deeper into references.
						item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));
						item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));
						cached = item;
					}
					itemCache.put(item.getId(), cached);
			} else if (entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())) {
				cached = entityCache.getTrackerItem(item.getId());
			} else {
				if (isReadable(getUser(), item = (TrackerItemDto)item.clone())) {
					resolveItemReferences(item);
					item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));
					item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));
					cached = item;
				}
				itemCache.put(item.getId(), cached);
			}
		}

		return cached;
	}

	/**
	 * Retain only verified references of the given object (this function does NOT clone the given object)
	 */
	protected void checkReferences(TrackerItemDto item, Baseline baseline) {
		if (item != null && getUser() != null) {
			TrackerItemDto parent = getItemReference(item.getParentItem(), baseline);
			// An unreadable or unresolved parent leaves the existing parent reference in place.
			if (parent != null) {
				item.setParent(parent);
			}

			EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
			try{
				item.setAssignedTo(checkReferences(item, item.getAssignedTo(), baseline));	//perform cache lookup and permission check on the current baseline
				item.setSupervisors(checkReferences(item, item.getSupervisors(), baseline));

				item.setMilestones(checkReferences(item, item.getMilestones(), baseline));

				item.setPlatforms(checkReferences(item, item.getPlatforms(), baseline));
				item.setSubjects(checkReferences(item, item.getSubjects(), baseline));
				item.setCategories(checkReferences(item, item.getCategories(), baseline));

				item.setResolutions(checkReferences(item, item.getResolutions(), baseline));
				item.setSeverities(checkReferences(item, item.getSeverities(), baseline));
				item.setVersions(checkReferences(item, item.getVersions(), baseline));

				item.setChildren(checkReferences(item, item.getChildren(), baseline));
				item.setDependency(checkReferences(item, item.getDependency(), baseline));

				item.setAttachments(checkReferences(item, item.getAttachments(), baseline)); //control the access via permission check

				Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceList();
				if (choiceLists != null && !choiceLists.isEmpty()) {
					for (Iterator<Entry<Integer, List<? extends NamedDto>>> it = choiceLists.entrySet().iterator(); it.hasNext(); ) {
						Entry<Integer, List<? extends NamedDto>> entry = it.next();

						List<? extends NamedDto> checked = checkReferences(item, entry.getValue(), baseline);
						if (checked != null && checked.size() > 0) {
							// Choice lists are updated in the item's own map, and lists left empty
							// are removed.
							entry.setValue(checked);	//note that we modify the given map intentionally
						} else {
							it.remove();
						}
					}
				}
			}finally{
				entityCache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
			}
		}
	}

	/**
	 * Check list references for this item and corresponding lookup in the given lookup cache
	 */
	protected <T extends NamedDto> List<T> checkReferences(TrackerItemDto item, List<T> values, Baseline baseline) {
		if (values != null && values.size() > 0) {
			UserDto user = getUser();

			// The list is copied so the given list stays untouched. An empty result becomes null.
			List<T> checked = new ArrayList<T>(values);
			for (ListIterator<T> it = checked.listIterator(); it.hasNext(); ) {
				T check = it.next();
				if (check != null && check.getId() != null) {
					if (check instanceof TrackerItemDto) {
						TrackerItemDto dto = getItemReference((TrackerItemDto)check, baseline);
						if (dto != null) {
							it.set((T)dto);
						} else {
							it.remove();
						}
					} else if (check instanceof ReferableDto) {
						Integer typeId = GroupTypeClassUtils.objectToGroupType(check);
						NamedDto dto = null;
						// Baseline-cached objects are preferred, and the entity cache fills any
						// gap.
						if(itemCacheContainsKey(baseline, typeId, check.getId())){
							dto = getItemCache(baseline, typeId).get(check.getId());
						}else{
							dto = entityCache.get(typeId, check.getId());
						}

						if (dto instanceof ArtifactDto) {
							dto = checkAttachmentPermissions(user, item, (ArtifactDto)dto);
						}

						if (dto != null) {
							it.set((T)dto);
						} else {
							it.remove();
						}
					}
				} else {
					it.remove();
				}
			}

			values = (checked.isEmpty() ? null : checked);
		}

		return values;
	}

	public void checkItemChoices(TrackerItemDto item) {
		checkItemChoiceLists(item, null);
	}

	public void checkItemChoiceLists(TrackerItemDto item, TrackerItemDto prev) {
		if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
			TrackerLayoutDto layout = getBasicLayout(item.getTracker().getId());

			if (item.getStatus() != null) {
				item.setStatus(getFieldChoiceOption(item.getTracker(), STATUS_LABEL_ID, item.getStatus().getId()));
			}

			if (item.getNamedPriority() != null) {
				item.setNamedPriority(getFieldChoiceOption(item.getTracker(), PRIORITY_LABEL_ID, item.getNamedPriority().getId()));
			}
			
			// The previous state is used only if it is the same item.
			if (!IdentifiableDto.equals(item, prev)) {
				prev = null;
			}

			EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
			try {
				item.setAssignedTo(checkItemChoices(item, layout, NamedDto.class, item.getAssignedTo(), prev != null ? prev.getAssignedTo() : null, ASSIGNED_TO_LABEL_ID));
				item.setSupervisors(checkItemChoices(item, layout, NamedDto.class, item.getSupervisors(), prev != null ? prev.getSupervisors() : null, SUPERVISOR_LABEL_ID));

				item.setMilestones(checkItemChoices(item, layout, NamedDto.class, item.getMilestones(), prev != null ? prev.getMilestones() : null, MILESTONES_LABEL_ID));

				item.setPlatforms(checkItemChoices(item, layout, NamedDto.class, item.getPlatforms(), prev != null ? prev.getPlatforms() : null, PLATFORM_LABEL_ID));
				item.setSubjects(checkItemChoices(item, layout, NamedDto.class, item.getSubjects(), prev != null ? prev.getSubjects() : null, SUBJECT_LABEL_ID));
				item.setCategories(checkItemChoices(item, layout, NamedDto.class, item.getCategories(), prev != null ? prev.getCategories() : null, CATEGORY_LABEL_ID));

				item.setResolutions(checkItemChoices(item, layout, NamedDto.class, item.getResolutions(), prev != null ? prev.getResolutions() : null, RESOLUTION_LABEL_ID));
				item.setSeverities(checkItemChoices(item, layout, NamedDto.class, item.getSeverities(), prev != null ? prev.getSeverities() : null, SEVERITY_LABEL_ID));
				item.setVersions(checkItemChoices(item, layout, NamedDto.class, item.getVersions(), prev != null ? prev.getVersions() : null, VERSION_LABEL_ID));

				item.setAttachments(checkItemChoices(item, layout, ArtifactDto.class, item.getAttachments(), prev != null ? prev.getAttachments() : null, ATTACHMENTS_LABEL_ID));

				Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceList();
				if (choiceLists != null && choiceLists.size() > 0) {
					for (Iterator<Entry<Integer, List<? extends NamedDto>>> it = choiceLists.entrySet().iterator(); it.hasNext(); ) {
						Entry<Integer, List<? extends NamedDto>> entry = it.next();
						Integer index = entry.getKey();
						List<? extends NamedDto> choices = entry.getValue();

						try {
							if (index != null && choices != null) {
								int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(index);
								if (fieldId != -1) {
									List<? extends NamedDto> checked = checkItemChoices(item, layout, NamedDto.class, choices, prev != null ? prev.getChoiceList(index) : null, fieldId);
									if (checked != null && !checked.isEmpty()) {
										entry.setValue(checked);
									} else {
										it.remove();
									}
								} else {
									it.remove();
								}
							} else {
								it.remove();
							}
						} catch (Throwable ex) {
							//ignore invalid choice lists in the item
						}
					}
				}

				// Previous custom lists that the new item dropped are revisited, so references the
				// user cannot see are kept.
				if (prev != null && (choiceLists = prev.getChoiceList()) != null && choiceLists.size() > 0) {
					for (Entry<Integer, List<? extends NamedDto>> entry : choiceLists.entrySet()) {
						Integer index = entry.getKey();
						if (index != null && item.getChoiceList(index) == null) {
							int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(index);
							if (fieldId != -1) {
								item.setChoiceList(index, checkItemChoices(item, layout, NamedDto.class, null, entry.getValue(), fieldId));
							}
						}
					}
				}
			} finally {
				entityCache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
			}

			TrackerItemFlagHandler.setFlags(item);
		}
	}

	/**
	 * Return the translated list of all choice elements with respect to the DB and the session lookup caches
	 *
	 * @return a list of valid choice elements, or null if there were no valid element in the given list
	 */
	protected <T extends NamedDto> List<? extends T> checkItemChoices(TrackerItemDto item, TrackerLayoutDto layout, Class<T> valueClass, List<? extends T> values, List<? extends T> oldvals, Integer fieldId) {
		List<T> result = values != null && values.size() > 0 ? new ArrayList<T>(values) : null;

		if (result != null && result.size() > 0) {
			for (ListIterator<T> it = result.listIterator(); it.hasNext(); ) {
				T dto = it.next();
				if (dto != null && dto.getId() != null) {
					NamedDto resolved = null;
					if (dto instanceof ReferableDto) {
						resolved = resolveItemFieldValue(item, fieldId, GroupTypeClassUtils.objectToGroupType(dto), dto.getId());
					} else {
						resolved = resolveItemFieldValue(item, fieldId, null, dto.getId());
					}

					if (valueClass.isInstance(resolved)) {
						it.set(valueClass.cast(resolved));
					} else {
						it.remove();
					}
				} else {
					it.remove();
				}
			}
		}

		//retain old references the user cannot access
		UserDto user = null;
		if (oldvals != null && oldvals.size() > 0 && (user = getUser()) != null) {
			for (T dto : oldvals) {
				// Old values the user can no longer see are kept, since the user could not have
				// removed them on purpose.
				if (dto instanceof ReferableDto && (result == null || !result.contains(dto))) {
					NamedDto check = entityCache.get(dto);
					if (check instanceof ArtifactDto) {
						check = checkAttachmentPermissions(user, item, (ArtifactDto)check);
					}
					if (check == null) {
						if (result == null) {
							result = new ArrayList<T>(oldvals.size());
						}
						result.add(dto);
					}
				}
			}
		}

		// An empty result is returned as null, and others are sorted by name, ignoring case.
		return result != null && !result.isEmpty() ? DtoComparator.IgnoreCase.sort(result) : null;
	}

	/**
	 * Let the given Tracker ID out of this handler
	 */
	public void delete(Integer trackerId) {
		if (trackerId != null) {
			if (choiceCache != null) {
				choiceCache.remove(trackerId);
			}

			if (layoutCache != null) {
				layoutCache.remove(trackerId);
			}

			if(transitionLayoutCache != null){
				transitionLayoutCache.remove(trackerId);
			}
		}
	}

	/**
	 * Let the given Tracker IDs out of this handler
	 */
	public void delete(Collection<Integer> trackerIds) {
		if (trackerIds != null && trackerIds.size() > 0) {
			for (Integer trackerId : trackerIds) {
				delete(trackerId);
			}
		}
	}

	/**
	 * Clear the tracker layout and choice caches
	 */
	public void clearCache() {
		if (choiceCache != null) {
			choiceCache.clear();
		}

		if (layoutCache != null) {
			layoutCache.clear();
		}

		if(transitionLayoutCache != null){
			transitionLayoutCache.clear();
		}
	}

	/**
	 * Clear all caches
	 */
	public void clear() {
		clearCache();
		if (itemStaffCache != null) {
			itemStaffCache.clear();
		}
		if (itemRevisions != null) {
			itemRevisions.clear();
		}
		if (itemFieldHistory != null) {
			itemFieldHistory.clear();
		}
		if(baselineItemCache != null){
			baselineItemCache.clear();
		}
	}

	/**
	 * Close this handler
	 * @see #clear()
	 */
	public void close() {
		clear();
		// Caches are set to null after clearing so they are created again if the handler is used
		// after closing.
		choiceCache = null;
		layoutCache = null;
		itemRevisions = null;
		itemStaffCache = null;
		itemFieldHistory = null;
		baselineItemCache = null;
		transitionLayoutCache = null;
	}

	/**
	 * Release all caches when due for GC
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
