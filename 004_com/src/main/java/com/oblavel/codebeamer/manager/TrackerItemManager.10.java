package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.acl.Acl;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	protected static List<PermissionDto> ISSUE_VIEW_PERMISSIONS = null;

	protected static final Integer LAST_ESCALATION_DATE_ID = -1; //Negative value for avoid conflict with fields

	protected ArtifactDao artifactDao;

	protected TrackerManager trackerManager;

	protected TrackerLayoutDao trackerLayoutDao;

	protected TrackerItemDao trackerItemDao;

	protected TrackerDao trackerDao;

	protected AssociationDao associationDao;

	protected TrackerItemHistoryDao trackerItemHistoryDao;

	protected TrackerItemEscalationDao trackerItemEscalationDao;

	protected EscalationLoader escalationLoader;

	/**
	 * Checks whether a list of tracker items can be moved under the specified parent item in a tracker and
	 * returns the list of changes which would occur during the move operation if it was to happen.
	 *
	 * @param user either a session user whose permissions or a permission to override permissions should be used
	 * @param tracker the target tracker (only id and type needs to be initialized if parent is not null)
	 * @param parent the optional parent item under which the items should be moved
	 * @param items the list of tracker items to move (only id and tracker is needed and potentially version)
	 * @return A list of delta change descriptors which will occur on the moved items
	 */
	public List<TrackerItemHistoryEntryDto> prepareMove(UserDto user, TrackerDto tracker, TrackerItemDto parent, Collection<TrackerItemDto> items) {
		// Stays the shared empty list until the first real change, so an empty result costs no
		// allocation; it must be replaced before add is called, which both change branches do.
		List<TrackerItemHistoryEntryDto> changes = Collections.emptyList();

		// When a parent is given, its tracker wins over the tracker argument; the parent is
		// reloaded only when its tracker or tracker type is not initialized.
		if (parent != null && parent.getId() != null) {
			tracker = parent.getTracker();
			if (tracker == null || tracker.getId() == null || tracker.getType() == null || tracker.getType().getId() == null) {
				parent = trackerItemDao.findById(user, parent.getId());
				if (parent != null) {
					tracker = parent.getTracker();
				}
			}
		} else if (tracker != null && tracker.getId() != null && (tracker.getType() == null || tracker.getType().getId() == null)) {
			tracker = trackerDao.findById(user, tracker.getId());
		}

		if (tracker != null) {
			if (items != null && items.size() > 0) {
				Iterator<TrackerItemDto> it = items.iterator();
				while (it.hasNext()) {
					TrackerItemDto item = it.next();
					if (item == null || item.getId() == null) {
						// Removing through the iterator mutates the caller's collection, so a
						// fixed-size or unmodifiable collection throws here when it holds a null
						// item, an item without id, or an id that no longer resolves.
						it.remove();
						continue;
					}

					TrackerDto oldTracker = item.getTracker();
					if (oldTracker == null || oldTracker.getId() == null || oldTracker.getType() == null || oldTracker.getType().getId() == null) {
						item = trackerItemDao.findById(user, item.getId());
						if (item == null) {
							it.remove();
							continue;
						}

						oldTracker = item.getTracker();
					}

					// Items cannot cross between a category tracker and a non-category tracker;
					// one such item aborts the whole call, even after earlier items were already
					// modified in place.
					if (oldTracker.isCategory() != tracker.isCategory()) {
						throw new IllegalArgumentException("Cannot move " + item.getInterwikiLink() + " to " + tracker.getInterwikiLink());
					}

					// The parent is compared before the tracker is reassigned, so one item can
					// yield up to three entries: parent change, tracker change and project change,
					// all for the same next version.
					if (!IdentifiableDto.equals(parent, item.getParent())) {
						if (changes.isEmpty()) {
							// Create the change list only if there is something to move
							changes = new ArrayList<TrackerItemHistoryEntryDto>();
						}

						// The history entry uses item.getVersion() + 1 because it describes the
						// version the update will produce; a null version throws here, so callers
						// that pass items without a version must rely on the reload above having
						// filled it in.
						changes.add(new TrackerItemHistoryEntryDto(item, item.getVersion() + 1, new TrackerLayoutLabelDto(76), item.getParent() == null ? null : item.getParentItem().getInterwikiLink(), parent == null ? null : parent.getInterwikiLink()));
						// The items are updated in place, so after this call the passed DTOs
						// already carry the new parent and tracker even though nothing has been
						// persisted.
						item.setParent(parent);
					}

					if (!IdentifiableDto.equals(tracker, oldTracker)) {
						if (changes.isEmpty()) {
							// Create the change list only if there is something to move
							changes = new ArrayList<TrackerItemHistoryEntryDto>();
						}

						changes.add(new TrackerItemHistoryEntryDto(item, item.getVersion() + 1, new TrackerLayoutLabelDto(1), oldTracker.getInterwikiLink(), tracker.getInterwikiLink()));
						item.setTracker(tracker);

						if (!IdentifiableDto.equals(tracker.getProject(), oldTracker.getProject())) {
							changes.add(new TrackerItemHistoryEntryDto(item, item.getVersion() + 1, new TrackerLayoutLabelDto(72), oldTracker.getProject().getInterwikiLink(), tracker.getProject().getInterwikiLink()));
						}
					}
				}
			}
		} else {
			throw new IllegalArgumentException("Invalid target tracker");
		}

		return changes;
	}

	/**
	 * Recursively collects all items to transfer from the specified list of items and their children,
	 * and put them to the result map with their id.
	 *
	 * @param items the list top-level tracker item, whose children to be collected
	 * @param result the map to put the items into, keys are item ids, values are items themselves
	 */
	private void collectItemsToTransfer(final List<TrackerItemDto> items, final Map<Integer, TrackerItemDto> result) {
		if (items != null && items.size() > 0) {
			for (TrackerItemDto item : items) {
				result.put(item.getId(), item);
				if (item.getChildren() != null && !item.getChildren().isEmpty()) {
					// Children are reloaded through the DAO rather than taken from getChildren(),
					// which is used only to decide whether the item has sub-items at all.
					collectItemsToTransfer(trackerItemDao.findSubItems(null, item), result);
				}
			}
		}
	}

	/**
	 * Copies or move a list of items within the target tracker specified by user under the
	 * specified parent at the specified position.
	 *
	 * @param user either a session user whose permissions or a permission to override permissions should be used
	 * @param tracker the target tracker
	 * @param parent the optional parent item under which the items will be transferred
	 * @param position the optional position defining where the items should be inserted
	 * @param isMove whether the items should be moved instead of copied
	 * @param items the list of items to transfer, looked up in itemMap by their id
	 *
	 * @return a mapping between the original items and the transferred ones
	 */
	private Map<TrackerItemDto, TrackerItemDto> transferItems(UserDto user, TrackerDto tracker, TrackerItemDto parent, Position position, boolean isMove,
			List<TrackerItemDto> items, Map<Integer, TrackerItemDto> itemMap, Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, RoleMapper roleMapper) {
		Map<TrackerItemDto, TrackerItemDto> result = Collections.emptyMap();

		if (items == null || items.size() <= 0) {
			return result;
		}

		result = new HashMap<TrackerItemDto, TrackerItemDto>(items.size());

		// Pending escalations are cancelled before anything changes, so moved items do not fire
		// rules of their old position; they are rescheduled by schedule() at the end.
		if (isMove && escalationLoader != null) {
			escalationLoader.cancelAll(PersistenceUtils.grabIds(items));
		}

		Map<Integer, Integer> ordinals = Collections.emptyMap();
		if (position != null) {
			// Ordinals are computed against the requested parent first; for any position other
			// than Child the items become siblings of that parent, so the effective parent is
			// lifted one level afterwards.
			ordinals = trackerItemDao.getOrdinals(tracker, parent, position, items);
			if (parent != null && position != Position.Child) {
				parent = parent.getParentItem();
			}
		}

		for (TrackerItemDto item : items) {
			TrackerItemDto source = itemMap.get(item.getId());
			if (source == null) {
				log.warn(item + " not found in itemMap");
				continue;
			}
			// From here on the itemMap copy is used, because the passed items may only carry an id
			// while the map holds the fully loaded entities collected by collectItemsToTransfer.
			item = source;

			try {
				TrackerItemDto newItem = copyProperties(user, item, tracker, parent, ordinals.get(item.getId()), fieldMapping, roleMapper, isMove);

				if (newItem != null) {
					// Transfer the sub-items under the transferred item
					transferItems(user, tracker, newItem, null, isMove, item.getChildren(), itemMap, fieldMapping, roleMapper);
				} else {
					// If nothing has been changed, keep the original item
					newItem = item;
				}

				result.put(item, newItem);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				// Any failure discards the whole mapping and skips scheduling, even though items
				// handled earlier in the loop were already written.
				return Collections.emptyMap();
			}
		}

		// Schedule the escalations for the transferred items
		schedule(tracker.getId(), result.values(), isMove);

		return result;
	}

	/**
	 * Copy or move properties of item to a newly initialized item whose properties derive from item.
	 *
	 * @param user either a session user whose permissions or a permission to override permissions should be used
	 * @param item the source item to derive properties from
	 * @param tracker the target tracker
	 * @param parent the optional parent item under which the item should be transferred
	 * @param ordinal the optional ordinal value where the item will be inserted
	 * @param fieldMapping can be used to map field from source items to the field values in the target items if they differ
	 * @param isMove whether the item should be moved instead of copied
	 *
	 * @return the transferred item, or null if nothing had to be changed
	 */
	private TrackerItemDto copyProperties(UserDto user, TrackerItemDto item, TrackerDto tracker, TrackerItemDto parent, Integer ordinal,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, RoleMapper roleMapper, boolean isMove) {
		TrackerItemDto newItem = null;

		// A move that keeps both tracker and parent only reorders: the item is rewritten solely
		// through updateOrdinal, and null is returned when no ordinal was requested, which the
		// caller reads as "unchanged".
		if (isMove && IdentifiableDto.equals(tracker, item.getTracker()) && IdentifiableDto.equals(parent, item.getParent())) {
			// In case of move when there is no effective difference, only the ordinal is updated
			if (ordinal != null) {
				// Move the item within the tracker
				newItem = new TrackerItemDto(item.getId());
				newItem.setOrdinal(ordinal);
				trackerItemDao.updateOrdinal(newItem);
			}
		} else {
			if (IdentifiableDto.equals(tracker, item.getTracker())) {
				// Within the same tracker every field is valid for the target, so a clone is
				// enough; across trackers only the fields present in fieldMapping are carried
				// over, plus description and attachments.
				newItem = item.clone();
			} else {
				newItem = new TrackerItemDto();
				newItem.setTracker(tracker);

				for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> field : fieldMapping.entrySet()) {
					copyFieldValue(item, field.getKey(), newItem, field.getValue(), roleMapper);
				}

				newItem.setDescription(item.getDescription());
				newItem.setDescriptionFormat(item.getDescriptionFormat());
				newItem.setAttachments(item.getAttachments());
			}

			newItem.setTracker(tracker);
			newItem.setParent(parent);
			if (ordinal != null) {
				newItem.setOrdinal(ordinal);
			}

			if (isMove) {
				newItem.setId(item.getId());
				newItem.setVersion(item.getVersion());

				// The move history is rebuilt from the source item, which still holds the old
				// tracker and parent; prepareMove also rewrites that source item in place.
				List<TrackerItemHistoryEntryDto> changes = prepareMove(user, tracker, parent, Collections.singletonList(item)); // Recreate the details of the move
				if (changes != null && changes.size() > 0) {
					newItem.setModifier(user);
					// Clearing the modification date is expected to let the update stamp it.
					newItem.setModifiedAt(null);

					trackerItemDao.update(newItem);

					trackerItemHistoryDao.create(changes);
				}
			} else {
				newItem.setId(null);
				newItem.setVersion(null);
				newItem.setSubmitter(user);
				newItem.setSubmittedAt(null);

				trackerItemDao.create(newItem);

				// Copies record a submitter and submission date change when the copier differs
				// from the original submitter, so the original authorship stays traceable; this
				// assumes the source item has a submitter and submission date.
				if (!user.equals(item.getSubmitter())) {
					List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>(2);
					changes.add(new TrackerItemHistoryEntryDto(newItem, newItem.getVersion(), new TrackerLayoutLabelDto(6), item.getSubmitter().getId().toString(), user.getId().toString()));
					changes.add(new TrackerItemHistoryEntryDto(newItem, newItem.getVersion(), new TrackerLayoutLabelDto(4), TrackerLayoutLabelDto.getGMTDateTimeFormat().format(item.getSubmittedAt()), TrackerLayoutLabelDto.getGMTDateTimeFormat().format(newItem.getSubmittedAt())));

					trackerItemHistoryDao.create(changes);
				}

				// The copy is linked to its source as a related association, and the source's
				// other associations are duplicated onto the copy.
				AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto, TrackerItemDto>(newItem, item);
				association.setSubmitter(user);
				association.setTypeId(AssociationTypeDto.RELATED);
				association.setDescription("Copy of");

				associationDao.create(association);

				associationDao.copyAll(association.getFrom(), association.getTo());
			}

			// Notifications and attachment permissions are migrated for every copy, and for moves
			// only when the tracker changes, since a move within a tracker keeps them valid.
			if (!isMove || !IdentifiableDto.equals(tracker, item.getTracker())) {
				List<TrackerNotificationDto> notifications = trackerDao.findItemNotificationConfig(item, null, false);
				if (notifications != null && notifications.size() > 0) {
					// Check if the notifications need to be moved or only copied
					if (isMove) {
						// Delete the old tracker item notifications
						trackerDao.deleteNotificationConfig(notifications);
					}

					// Duplicate the notifications for the new tracker item
					checkNotifications(newItem, notifications, roleMapper);
				}

				List<? extends ArtifactDto> attachments = item.getAttachments();
				if (attachments != null && attachments.size() > 0) {
					// Migrate access permissions for attachments
					AclCache acl = EntityCache.getInstance(user).getAclCache();

					// Prefetch all access permission for faster processing
					acl.getObjectAccessPermissions(PersistenceUtils.grabIdSet(attachments));

					Map<Integer, Map<Integer, List<AccessPermissionDto>>> migratedPerms = new HashMap<Integer, Map<Integer,List<AccessPermissionDto>>>(attachments.size());
					for (ArtifactDto attachment : attachments) {
						List<AccessPermissionDto> permissions = acl.getObjectAccessPermissions(attachment.getId(), item.getId());
						if (permissions == null || permissions.size() <= 0) {
							continue;
						}

						List<AccessPermissionDto> migrated = new ArrayList<AccessPermissionDto>(permissions.size());
						for (AccessPermissionDto permission : permissions) {
							// Role permissions are remapped when a role mapper exists and dropped
							// if the role has no counterpart; field permissions are remapped
							// through fieldMapping unless the field is listed as not mappable.
							if (permission.getRoleId() != null) {
								if (roleMapper != null) {
									RoleDto role = roleMapper.getRole(permission.getRoleId());
									if (role != null) {
										migrated.add(new AccessPermissionDto(role, permission.getAccess()));
									}
								} else {
									migrated.add(permission);
								}
							} else if (permission.getFieldId() != null) {
								Integer fieldId = permission.getFieldId();

								if (TrackerLayoutLabelDto.notMapableFields.contains(fieldId)) {
									// Some fields cannot be mapped, just copy
									migrated.add(permission);
								} else {
									TrackerLayoutLabelDto targetField = fieldMapping.get(new TrackerLayoutLabelDto(fieldId.intValue()));
									if (targetField != null) {
										migrated.add(new AccessPermissionDto(null, targetField.getId(), permission.getAccess()));
									}
								}
							}
						}

						// Keys are attachment ids, the inner key is the new item id; attachments
						// with no permissions are left out entirely.
						migratedPerms.put(attachment.getId(), Collections.singletonMap(newItem.getId(), migrated));
					}

					artifactDao.setAccessPermissions(migratedPerms);
				}
			}
		}

		return newItem;
	}

	/**
	 * Copies field value form one tracker item (source) to another tracker item (destination).
	 *
	 * @param sourceItem the source item
	 * @param sourceField the source field from the source item
	 * @param destinationItem the destination item
	 * @param destinationField the destination field from the destination item
	 * @param roleMapper role mapper service
	 *
	 */
	private void copyFieldValue(TrackerItemDto sourceItem, TrackerLayoutLabelDto sourceField, TrackerItemDto destinationItem, TrackerLayoutLabelDto destinationField, RoleMapper roleMapper) {
		if (sourceField == null || destinationField == null) {
			return;
		}

		Object value = sourceField.getValue(sourceItem);
		if (log.isTraceEnabled()) {
			log.debug("Copying <" + value + "> from field <" + sourceField + "> to field <" + destinationField + ">");
		}

		if (value != null) {
			if (value instanceof TrackerChoiceOptionDto) {
				// Choice values must be translated to the target tracker's options; an option with
				// no match becomes null and so clears the field.
				value = processChoiceOption(destinationItem.getTracker(), destinationField, (TrackerChoiceOptionDto)value);
			} else if (value instanceof List) {
				List<?> sourceValues = (List<?>)value;
				if (!sourceValues.isEmpty()) {
					List<Object> targetValues = new ArrayList<Object>(sourceValues.size());
					for (Object object : sourceValues) {
						if (object instanceof TrackerChoiceOptionDto) {
							object = processChoiceOption(destinationItem.getTracker(), destinationField, (TrackerChoiceOptionDto)object);
						} else {
							object = checkRoles(roleMapper, object);
						}

						if (object != null) {
							// Unmatched options and unmapped roles come back as null and are
							// dropped, so a multi-value field may end up with fewer values or an
							// empty list.
							targetValues.add(object); //filter out possible null values
						}
					}

					value = targetValues;
				}
			}
		}

		try {
			// A value that does not fit the destination field is logged and skipped, so one bad
			// field does not stop the copy of the others.
			destinationField.setValue(destinationItem, value);
		} catch (Throwable ex) {
			log.warn("Copying <" + value + "> from field <" + sourceField + "> to field <" + destinationField + "> failed", ex);
		}
	}

	/**
	 * Maps specified giver option from the source tracker to the destination tracker.
	 * The option is looked up first by its lowercase name, then by its id.
	 *
	 * @param trackerDto configured tracker (as destination)
	 * @param destinationField a field, in where the source option is applied (as destination)
	 * @param choiceOptionDto choice option candidate
	 * @return null if no matching option is found
	 */
	private TrackerChoiceOptionDto processChoiceOption(TrackerDto trackerDto, TrackerLayoutLabelDto destinationField, TrackerChoiceOptionDto choiceOptionDto) {
		TrackerChoiceOptionDto result = null;

		// Options without an id or with a blank name are never mapped and yield null.
		if (choiceOptionDto.getId() != null && StringUtils.isNotBlank(choiceOptionDto.getName())) {
			// The option map is keyed by both lowercase name and id, so the name match takes
			// precedence over an id that may point to a different option in the target tracker.
			Map<Object, TrackerChoiceOptionDto> trackerOptions = (Map) trackerLayoutDao.getTrackerChoiceOptions(trackerDto).get(destinationField.getId());
			if (trackerOptions != null) {
				//Try to find the destination option by the name
				result = trackerOptions.get(choiceOptionDto.getName().toLowerCase());

				// If not found, try to find by the id
				if (result == null) {
					result = trackerOptions.get(choiceOptionDto.getId());
				}
			}
		}

		return result;
	}

	/**
	 * Ensures all notifications are valid and duplicate them for the new tracker item.
	 *
	 * @param newItem the new tracker item
	 * @param notifications the list of duplicated notification for the old tracker item
	 */
	private void checkNotifications(TrackerItemDto newItem, List<TrackerNotificationDto> notifications, RoleMapper roleMapper) {
		GroupDto trackerGroup = new GroupDto(null, 3, newItem.getTracker().getId());
		// The permission list is built lazily once and shared by all instances; concurrent first
		// calls may build it twice, which yields the same content.
		if (ISSUE_VIEW_PERMISSIONS == null) {
			ISSUE_VIEW_PERMISSIONS = Collections.unmodifiableList(PersistenceUtils.createList(
					Acl.findPermission("issue_view"),
					Acl.findPermission("issue_view_not_own")));
		}

		Iterator<TrackerNotificationDto> it = notifications.iterator();
		while (it.hasNext()) {
			TrackerNotificationDto notification = it.next();
			notification.setTrackerItem(newItem);

			// Check for permissions if there is a user assigned
			if (notification.getUser() != null) {
				// A user who cannot view issues in the target tracker loses the subscription
				// instead of being notified about an item they cannot see.
				if (!Acl.hasUserPermission(notification.getUser(), ISSUE_VIEW_PERMISSIONS, trackerGroup)) {
					it.remove();
				}
			} else if (notification.getRole() != null && roleMapper != null) {
				RoleDto role = roleMapper.getRole(notification.getRole());
				if (role != null) {
					notification.setRole(role);
				} else {
					it.remove();
				}
			}
		}

		trackerDao.setNotificationConfig(notifications);
	}

	/**
	 * Loads all issues referencing a version.
	 */
	public List<TrackerItemDto> findTrackerItemsByVersion(UserDto user, Integer versionId) {
		List<TrackerItemDto> trackerItems = trackerItemDao.getReferringIssues(user, versionId, Collections.singletonMap(TrackerItemFieldHandler.VERSION_LABEL_ID, (List)null), null, null, null, 0);

		//Sort the issues across trackers
		Collections.sort(trackerItems, new MultiTrackerItemDtoComparator(1));

		return trackerItems;
	}

	/**
	 * Queries anchors specified by an escalation rules of an item.
	 *
	 * @param item the item for which the anchors are queried
	 * @param layout the optional configuration of the tracker of the item
	 * @param rules the rules in a collection provider by various sources
	 * @param update whether the last field modification and last escalation dates should be queried
	 *
	 * @return a Mapping between the anchor type and the defined anchor for that type
	 */
	public Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> getAnchors(TrackerItemDto item, TrackerLayoutDto layout, Collection<List<TrackerItemEscalationRuleDto>> rules, boolean update) {
		Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> result = new HashMap<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>>(4);

		if (item != null && rules != null && rules.size() > 0) {
			for (List<TrackerItemEscalationRuleDto> steps : rules) {
				if (steps == null) {
					continue;
				}

				for (TrackerItemEscalationRuleDto step : steps) {
					if (step == null) {
						continue;
					}

					// A rule without an anchor is treated as AFTER.
					TrackerItemEscalationRuleDto.Anchor anchor = step.getAnchor() != null ? step.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER;

					Map<Integer, Date> fieldValues = result.get(anchor);
					if (fieldValues == null) {
						fieldValues = new TreeMap<Integer, Date>();
						result.put(anchor, fieldValues);
					}

					if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(anchor)) {
						// The last escalation date is stored under a negative key so it never
						// collides with a field id in the same map; its value is filled only on
						// update.
						fieldValues.put(LAST_ESCALATION_DATE_ID, null);
						continue;
					}

					if (step.getFieldId() == null) {
						continue;
					}

					if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION.equals(anchor)) {
						// The submission date is replaced by the last modification date on update
						fieldValues.put(step.getFieldId(), item.getSubmittedAt());
						continue;
					}

					// Keep the first anchor found for a field
					if (!fieldValues.containsKey(step.getFieldId())) {
						if (layout == null && item.getTracker() != null) {
							// The layout is fetched at most once per call and reused for all later
							// steps.
							layout = trackerManager.getBasicLayout(item.getTracker().getId());
						}

						fieldValues.put(step.getFieldId(), getAnchor(item, layout, step));
					}
				}
			}

			if (update) {
				Map<Integer, Date> fieldValues = result.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION);
				if (fieldValues != null && fieldValues.size() > 0) {
					fieldValues.putAll(trackerItemHistoryDao.findLastFieldModification(item.getId(), fieldValues.keySet()));
				}

				fieldValues = result.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION);
				if (fieldValues != null && fieldValues.size() > 0) {
					fieldValues.put(LAST_ESCALATION_DATE_ID, trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId()));
				}
			}
		}

		return result;
	}

	/**
	 * Queries current anchor value of an item defined by a rule.
	 *
	 * @param item the item for which the anchor of a rule needs to be queried
	 * @param layout the optional configuration of the tracker of the item (to read the current field value)
	 * @param rule the rule defining the trigger
	 *
	 * @return the current anchor
	 */
	public Date getAnchor(TrackerItemDto item, TrackerLayoutDto layout, TrackerItemEscalationRuleDto rule) {
		Date result = null;

		if (item != null && rule != null) {
			if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) {
				result = trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId());
			} else if (rule.getFieldId() != null) {
				if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION.equals(rule.getAnchor())) {
					// A field never modified in history falls back to the submission date.
					result = (Date)trackerItemHistoryDao.findLastFieldModification(item.getId(), Collections.singleton(rule.getFieldId())).get(rule.getFieldId());
					if (result == null) {
						result = item.getSubmittedAt();
					}
				} else {
					if (layout == null && item.getTracker() != null) {
						layout = trackerManager.getBasicLayout(item.getTracker().getId());
					}

					if (layout != null) {
						TrackerLayoutLabelDto field = layout.getField(rule.getFieldId());
						if (field != null) {
							Object value = field.getValue(item);
							// Fields whose value is not a date give no anchor, so the result stays
							// null.
							if (value instanceof Date) {
								result = (Date)value;
							}
						}
					}
				}
			}
		}

		return result;
	}
}
