package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetNotificationDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.security.acl.Acl;

import static com.oblavel.codebeamer.persistence.util.PersistenceUtils.createSingleItemList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Supports getting and updating subscriptions of artifacts, trackers, tracker items, source repositories and forums, and getting the role
 * permissions related to a subscription.
 */
public class SubscriptionManager {
	private static final Logger log = Logger.getLogger(SubscriptionManager.class);

	private static final Map<Integer, List<PermissionDto>> TypeSubscriptionPermissions = new HashMap<Integer, List<PermissionDto>>(8);

	private static SubscriptionManager instance = new SubscriptionManager();

	protected SubscriptionManager() {
	}

	public static SubscriptionManager getInstance() {
		return instance;
	}

	/**
	 * @param groupRolePermissionDao the groupRolePermissionDao to set
	 */
	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	/**
	 * @param artifactDao the artifactDao to set
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	/**
	 * @param artifactManager the artifactManager to set
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	/**
	 * @param trackerDao the trackerDao to set
	 */
	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	/**
	 * @param scmChangeSetDao the scmChangeSetDao to set
	 */
	public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
		this.scmChangeSetDao = scmChangeSetDao;
	}

	/**
	 * @param forumDao the forumDao to set
	 */
	public void setForumDao(ForumDao forumDao) {
		this.forumDao = forumDao;
	}

	private GroupRolePermissionDao groupRolePermissionDao;
	private ArtifactDao artifactDao;
	private ArtifactManager artifactManager;
	private TrackerDao trackerDao;
	private ScmChangeSetDao scmChangeSetDao;
	private ForumDao forumDao;

	/**
	 * Find the subscription related permissions by the entity type.
	 *
	 * @param typeId the specified entity type
	 * @return the related subscription permissions of the specified entity type
	 */
	public List<PermissionDto> getTypeSubscriptionPermissions(Integer typeId) {
		List<PermissionDto> permissions = Collections.emptyList();
		if (typeId != null) {
			synchronized (TypeSubscriptionPermissions) {
				if (TypeSubscriptionPermissions.isEmpty()) {
					// The cache is filled once, on the first call with a non-null type, and all
					// five entries are built under the same lock, so a reader never sees a partly
					// built map. Every list is wrapped unmodifiable because the same instance is
					// handed to every caller.
					permissions = new ArrayList<>(2);
					permissions.add(Acl.findPermission("document_subscribe"));
					permissions.add(Acl.findPermission("document_subscribe_others"));
					TypeSubscriptionPermissions.put(ArtifactManager.ARTIFACT, Collections.unmodifiableList(permissions));

					permissions = new ArrayList<>(2);
					permissions.add(Acl.findPermission("tracker_subscribe"));
					permissions.add(Acl.findPermission("tracker_subscribe_others"));
					TypeSubscriptionPermissions.put(Integer.valueOf(3), Collections.unmodifiableList(permissions));

					permissions = new ArrayList<>(2);
					permissions.add(Acl.findPermission("issue_subscribe"));
					permissions.add(Acl.findPermission("issue_subscribe_others"));
					TypeSubscriptionPermissions.put(Integer.valueOf(9), Collections.unmodifiableList(permissions));

					permissions = new ArrayList<>(1);
					permissions.add(Acl.findPermission("scm_view"));
					// Source repositories have no own subscribe permission: view access to the
					// repository is enough to subscribe.
					TypeSubscriptionPermissions.put(Integer.valueOf(7), Collections.unmodifiableList(permissions));

					permissions = new ArrayList<>(2);
					permissions.add(Acl.findPermission("forum_subscribe"));
					permissions.add(Acl.findPermission("forum_subscribe_others"));
					TypeSubscriptionPermissions.put(Integer.valueOf(4), Collections.unmodifiableList(permissions));
				}
				// An unknown type gives null, not an empty list. Callers such as
				// findEntitySubscriptionPermissions check for both.
				permissions = TypeSubscriptionPermissions.get(typeId);
			}
		}
		return permissions;
	}

	/**
	 * Find an item subscription of a given entity.
	 *
	 * @param user the given user
	 * @param entityTypeId the specified entity type
	 * @param entity the given entity
	 * @return the item subscription by the user and by the specified type and specified entity, or null if the given user has no permission to
	 *         subscribe to the given entity
	 */
	public SubscriptionDto findSubscriptionByUserAndEntity(UserDto user, Integer entityTypeId, IdentifiableDto entity) {
		SubscriptionDto result = null;
		if (entity != null && entity.getId() != null) {
			// checkEntity may replace the entity with a reloaded instance, so the lookup by ID
			// afterwards uses the caller's ID, which both instances share.
			Map<Integer, SubscriptionDto> subscriptions = findSubscriptionsByUserAndEntities(user, entityTypeId, createSingleItemList(checkEntity(entityTypeId, entity)));
			result = subscriptions.get(entity.getId());
		}
		return result;
	}

	/**
	 * Find a list of item subscriptions of given entities.
	 *
	 * @param user the given user
	 * @param entityTypeId the specified entity type
	 * @param entities the given entities
	 * @return a map of the item subscriptions to the given entities by the user and by the specified type, but the map doesn't contain any item
	 *         subscription of any entity which the given user has no permission to subscribe to
	 */
	public Map<Integer, SubscriptionDto> findSubscriptionsByUserAndEntities(UserDto user, Integer entityTypeId, Collection<? extends IdentifiableDto> entities) {
		Map<Integer, SubscriptionDto> subscriptions = Collections.emptyMap();
		// An empty result means the user holds none of the type's subscription permissions on any
		// of the entities, so no subscriptions are looked up at all.
		Map<Integer, Map<RoleDto, List<PermissionDto>>> entityRolePerms = findEntitySubscriptionPermissions(user, entityTypeId, entities);
		if (!entityRolePerms.isEmpty()) {
			// All roles that grant a permission on any of the entities are collected, so the
			// default role-based notifications of these roles can be fetched in one query.
			Set<RoleDto> roles = new HashSet<>(4);
			for (Map<RoleDto, List<PermissionDto>> rolePerms : entityRolePerms.values()) {
				roles.addAll(rolePerms.keySet());
			}
			// Unboxing a null entityTypeId here cannot happen, because
			// findEntitySubscriptionPermissions returns an empty map for a null type.
			switch (entityTypeId) {
				case 5:
					subscriptions = findArtifactSubscriptions(entities, user, roles, entityRolePerms);
					break;
				case 3:
					// "trackers" and "items" select which notification rows the tracker DAO
					// returns, and findTrackerSubscriptions compares with "items" to decide the
					// subject type.
					subscriptions = findTrackerSubscriptions("trackers", entities, user, roles, entityRolePerms);
					break;
				case 9:
					subscriptions = findTrackerSubscriptions("items", entities, user, roles, entityRolePerms);
					break;
				case 7:
					subscriptions = findSourceSubscriptions(entities, user, roles, entityRolePerms);
					break;
				case 4:
					subscriptions = findForumSubscriptions(entities, user, roles, entityRolePerms);
					break;
				default:
					log.warn("Subscribing entity type " + entityTypeId + " is not supported");
			}
		}
		return subscriptions;
	}

	/**
	 * @param user the given user
	 * @param entityTypeId the specified entity type
	 * @param entityIds the given entity IDs
	 * @param permissions the permissions
	 * @return a map of given entity IDs to the lists of permission holders which have at least one of the given permissions
	 */
	protected Map<Integer, Map<RoleDto, List<PermissionDto>>> findEntitySubscriptionPermissions(UserDto user, Integer entityTypeId,
			Collection entityIds, Collection permissions) {
		Map<Integer, Map<RoleDto, List<PermissionDto>>> entityRolePerms = Collections.emptyMap();
		if (entityTypeId != null && entityIds != null && !entityIds.isEmpty()) {
			// The result is flattened from one row per granted (group, role, permission). A row's
			// group carries the object ID that the permission applies to, which becomes the outer
			// key.
			Collection<GroupRolePermissionDto> found = groupRolePermissionDao.findUserObjectPermissions(user, entityTypeId, entityIds, permissions, true);
			if (!found.isEmpty()) {
				// Entities with no granted permission get no key at all, rather than an empty role
				// map.
				entityRolePerms = new HashMap<Integer, Map<RoleDto, List<PermissionDto>>>(entityIds.size());

				for (GroupRolePermissionDto granted : found) {
					GroupDto entity = granted.getGroup();
					RoleDto role = granted.getRole();
					Map<RoleDto, List<PermissionDto>> rolePerms = entityRolePerms.get(entity.getObjectId());
					if (rolePerms == null) {
						entityRolePerms.put(entity.getObjectId(), rolePerms = new HashMap<RoleDto, List<PermissionDto>>(4));
					}
					List<PermissionDto> perms = rolePerms.get(role);
					if (perms == null) {
						// The list is sized for the worst case where a role holds every requested
						// permission. For example, with two requested permissions, a role granting
						// both adds two entries here.
						rolePerms.put(role, perms = new ArrayList<PermissionDto>(permissions.size()));
					}
					perms.add(granted.getPermission());
				}
			}
		}
		return entityRolePerms;
	}

	/**
	 * Get the permission roles related to the given children entities.
	 *
	 * @param user the given user
	 * @param parentTypeId the given parent entity type
	 * @param parents the parent entity IDs mapped to their children entity IDs
	 * @param permissions the permissions
	 * @param size the number of children
	 * @return the given children entity IDs mapped to the lists of permission holders which have at least one of the given permissions
	 */
	protected Map<Integer, Map<RoleDto, List<PermissionDto>>> getChildrenSubscriptionPermissions(UserDto user,
			Integer parentTypeId, Map<Integer, List<Integer>> parents, Collection<PermissionDto> permissions, int size) {
		// Permissions are checked once per parent, not per child. Every child then shares its
		// parent's role map instance, so changing the map for one child changes it for all
		// siblings.
		Map<Integer, Map<RoleDto, List<PermissionDto>>> parentRolePerms = findEntitySubscriptionPermissions(user, parentTypeId, parents.keySet(), permissions);
		Map<Integer, Map<RoleDto, List<PermissionDto>>> childRolePerms = new HashMap<Integer, Map<RoleDto, List<PermissionDto>>>(size);

		for (Map.Entry<Integer, List<Integer>> entry : parents.entrySet()) {
			Integer parent = entry.getKey();
			List<Integer> children = entry.getValue();
			Map<RoleDto, List<PermissionDto>> rolePerms = parentRolePerms.get(parent);
			if (rolePerms == null) {
				// Children of a parent without permissions still get a key, mapped to an empty
				// map. Callers treat an empty map the same as no permission.
				rolePerms = Collections.emptyMap();
			}
			for (Integer childId : children) {
				childRolePerms.put(childId, rolePerms);
			}
		}
		return childRolePerms;
	}

	/**
	 * @param user the given user
	 * @param entityTypeId the specified entity type ID
	 * @param entities the given entities
	 * @return a map of given entity IDs to the lists of permission holders which have at least one of the related subscription permissions of the entity type
	 */
	protected Map<Integer, Map<RoleDto, List<PermissionDto>>> findEntitySubscriptionPermissions(UserDto user, Integer entityTypeId,
			Collection<? extends IdentifiableDto> entities) {
		Map<Integer, Map<RoleDto, List<PermissionDto>>> entityRolePerms = Collections.emptyMap();
		if (user != null && entityTypeId != null && entities != null && !entities.isEmpty()) {
			List<PermissionDto> permissions = getTypeSubscriptionPermissions(entityTypeId);
			if (permissions != null && !permissions.isEmpty()) {
				// Artifacts are checked through their project's permissions. The only exception is
				// a type-8 artifact that has no project and is owned by the user, which is granted
				// all subscription permissions through a synthetic role.
				if (entityTypeId.intValue() == 5) {
					Map<Integer, List<Integer>> projects = new HashMap<Integer, List<Integer>>(4);
					Set<ArtifactDto> userWikiPages = null;
					for (IdentifiableDto object : entities) {
						ArtifactDto artifact = (ArtifactDto) object;
						// Artifacts are grouped by project ID so each project is queried only
						// once. For example, artifacts 11 and 12 in project 2 become {2: [11,
						// 12]}.
						if (artifact.getProject() != null) {
							List<Integer> members = projects.get(artifact.getProject().getId());
							if (members == null) {
								projects.put(artifact.getProject().getId(), members = new ArrayList<Integer>(entities.size()));
							}
							members.add(artifact.getId());
						} else if (artifact.getTypeId() != null && artifact.getTypeId().intValue() == 8 && user.equals(artifact.getOwner())) {
							if (userWikiPages == null) {
								userWikiPages = new HashSet<>(entities.size());
							}
							userWikiPages.add(artifact);
						}
					}
					entityRolePerms = getChildrenSubscriptionPermissions(user, ArtifactManager.PROJECT, projects, permissions, entities.size());

					if (userWikiPages != null) {
						// This role exists only in memory, with ID 0 and the name "user". Its map
						// is shared by all such pages and holds the full permission list of the
						// type.
						RoleDto userRole = new RoleDto(Integer.valueOf(0));
						Map<RoleDto, List<PermissionDto>> userPerms = new HashMap<>(2);

						userRole.setName("user");
						userPerms.put(userRole, permissions);

						for (ArtifactDto wikiPage : userWikiPages) {
							entityRolePerms.put(wikiPage.getId(), userPerms);
						}
					}
				} else if (entityTypeId.intValue() == 9) {
					Map<Integer, List<Integer>> trackers = new HashMap<Integer, List<Integer>>(4);
					for (IdentifiableDto object : entities) {
						TrackerItemDto item = (TrackerItemDto) object;
						// Every item must already have its tracker set. checkEntity ensures this
						// for the single-entity entry points.
						List<Integer> items = trackers.get(item.getTracker().getId());
						if (items == null) {
							trackers.put(item.getTracker().getId(), items = new ArrayList<Integer>(entities.size()));
						}
						items.add(item.getId());
					}
					entityRolePerms = getChildrenSubscriptionPermissions(user, 3, trackers, permissions, entities.size());
				} else if (entityTypeId.intValue() == 7) {
					// A source repository's ID is looked up as a project object ID, so a
					// repository is checked and later keyed by its project.
					entityRolePerms = findEntitySubscriptionPermissions(user, ArtifactManager.PROJECT, entities, permissions);
				} else {
					entityRolePerms = findEntitySubscriptionPermissions(user, entityTypeId, entities, permissions);
				}
			} else {
				// This is reached when the type has no cached permission list.
				log.warn("Subscribing entity type " + entityTypeId + " is not supported");
			}
		}
		return entityRolePerms;
	}

	/**
	 * Find the subscriptions of directory contents.
	 *
	 * @param user the given user
	 * @param projectId the given parent project ID
	 * @param directoryId the optional given parent directory ID
	 * @return the subscriptions of first level directory contents
	 */
	public Map<Integer, SubscriptionDto> findDirectoryContentSubscriptions(UserDto user, Integer projectId, Integer directoryId) {
		Map<Integer, SubscriptionDto> subscriptions = Collections.emptyMap();
		if (user != null && user.getId() != null && projectId != null) {
			Map<Integer, Map<RoleDto, List<PermissionDto>>> projectRolePerms
					= findEntitySubscriptionPermissions(user, EntityCache.PROJECT_TYPE, createSingleItemList(projectId), getTypeSubscriptionPermissions(EntityCache.ARTIFACT_TYPE));

			if (!projectRolePerms.isEmpty()) {
				Map<RoleDto, List<PermissionDto>> rolePerms = projectRolePerms.get(projectId);
				List<ArtifactNotificationConfigDto> notifications = artifactDao.findArtifactNotifications(projectId, directoryId, createSingleItemList(user), rolePerms.keySet());

				// The returned map creates candidate entries on demand, so it also answers for
				// artifacts in the directory that have no notification row yet.
				subscriptions = new ArtifactSubscriptions(projectId, directoryId, user, rolePerms, notifications);
			}
		}
		return subscriptions;
	}

	/**
	 * Find the subscriptions of the given artifacts by the given user.
	 *
	 * @param artifacts the given artifacts
	 * @param user the given user
	 * @param roles the involved roles of the default permissions
	 * @param artifactRolePerms role related permissions but the map does not have any related permission role of any related permission
	 * @return a map of the artifacts mapped to related subscriptions by the given user, the map may contain subscriptions for artifacts that may
	 *         not be required because of the given role related permissions map
	 */
	protected Map<Integer, SubscriptionDto> findArtifactSubscriptions(Collection<? extends IdentifiableDto> artifacts, UserDto user, Collection<RoleDto> roles, Map<Integer, Map<RoleDto, List<PermissionDto>>> artifactRolePerms) {
		// Notifications are fetched both for the user and for every collected role. The role rows
		// are default subscriptions, which are then filtered per artifact against that artifact's
		// roles.
		Map<Integer, List<ArtifactNotificationConfigDto>> subscriptions = artifactDao.findArtifactNotificationConfig(artifacts, createSingleItemList(user), roles);
		Map<Integer, SubscriptionDto> result = new HashMap<Integer, SubscriptionDto>(subscriptions.size());

		for (Map.Entry<Integer, List<ArtifactNotificationConfigDto>> entry : subscriptions.entrySet()) {
			Map<RoleDto, List<PermissionDto>> rolePerms = artifactRolePerms.get(entry.getKey());
			// An artifact stays editable only while no matching role default is found. The first
			// matching default row switches this off for the whole entry.
			boolean canSubscribe = rolePerms != null && !rolePerms.isEmpty();

			SubscriptionDto subscription = new SubscriptionDto();
			subscription.setReadEventSetting(new SubscriptionDto.Setting());
			subscription.setWriteEventSetting(new SubscriptionDto.Setting());
			subscription.setSubscriber(user);
			for (ArtifactNotificationConfigDto notification : entry.getValue()) {
				// check whether this or a default notification
				if (notification.getUser() == null) {
					// A role default counts only if that role grants a subscription permission on
					// this particular artifact. Roles collected from other artifacts are skipped
					// here.
					if (notification.getRole() == null || rolePerms == null || !rolePerms.containsKey(notification.getRole())) {
						// disregard this role related default notification because of the given permission role filter
						continue;
					}

					// found a role based default subscription, so the given user cannot edit this subscription
					canSubscribe = false;
				}

				subscription.setSubject(notification.getArtifact());
				// Read and write flags only ever switch on. Any non-zero value in any counted row,
				// personal or default, marks the event as subscribed.
				if (notification.getReadNotification() != null && notification.getReadNotification().intValue() != 0) {
					subscription.getReadEventSetting().setSubscribed(true);
				}
				if (notification.getWriteNotification() != null && notification.getWriteNotification().intValue() != 0) {
					subscription.getWriteEventSetting().setSubscribed(true);
				}
			}
			subscription.getReadEventSetting().setEditable(canSubscribe);
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			result.put(entry.getKey(), subscription);
		}
		// Artifacts that have permissions but no notification row are added as unsubscribed,
		// editable candidates that include a read setting.
		return addCandidateSubscriptions(result, user, artifactRolePerms, ArtifactDto.class, true);
	}

	/**
	 * Find the tracker item subscriptions of the given tracker by the given user.
	 *
	 * @param user the given user
	 * @param tracker the given tracker
	 * @return a map of tracker item subscriptions by the given user related to the given tracker
	 */
	public Map<Integer, SubscriptionDto> findTrackerItemSubscriptions(UserDto user, TrackerDto tracker) {
		Map<Integer, SubscriptionDto> subscriptions = Collections.emptyMap();
		if (user != null && user.getId() != null && tracker != null && tracker.getId() != null) {
			Map<Integer, Map<RoleDto, List<PermissionDto>>> trackerRolePerms
					= findEntitySubscriptionPermissions(user, EntityCache.TRACKER_TYPE, createSingleItemList(tracker));

			if (!trackerRolePerms.isEmpty()) {
				Map<RoleDto, List<PermissionDto>> rolePerms = trackerRolePerms.get(tracker.getId());
				// Passing the permitted roles lets role-based default notifications of the
				// tracker's items be returned along with the user's own ones.
				List<TrackerNotificationDto> notifications = trackerDao.findTrackerItemNotifications(tracker, createSingleItemList(user), rolePerms.keySet());

				subscriptions = new TrackerItemSubscriptions(tracker, user, rolePerms, notifications);
			}
		}
		return subscriptions;
	}

	/**
	 * Find the tracker subscriptions (or item ones) of the given trackers or tracker items by the given user.
	 *
	 * @param type specify the searched tracker item or tracker notification type
	 * @param ids the given tracker or tracker item IDs
	 * @param user the given user
	 * @param roles the involved roles of the default permissions
	 * @param idRolePerms role related permissions but the map does not have any related permission role of any related permission of the item or
	 *        tracker ID
	 * @return a map of tracker or tracker item IDs mapped to related subscriptions by the given user, the map may contain subscriptions for items
	 *         that may not be required because of the given role related permissions map
	 */
	protected Map<Integer, SubscriptionDto> findTrackerSubscriptions(String type, Collection<? extends IdentifiableDto> ids, UserDto user,
			Collection<RoleDto> roles, Map<Integer, Map<RoleDto, List<PermissionDto>>> idRolePerms) {
		Map<Integer, List<TrackerNotificationDto>> subscriptions = trackerDao.findTrackerNotifications(type, ids, createSingleItemList(user), roles);
		Map<Integer, SubscriptionDto> result = new HashMap<Integer, SubscriptionDto>(subscriptions.size());

		for (Map.Entry<Integer, List<TrackerNotificationDto>> entry : subscriptions.entrySet()) {
			Map<RoleDto, List<PermissionDto>> rolePerms = idRolePerms.get(entry.getKey());
			// This has the same editability rule as artifacts, but it uses only a write event,
			// because trackers and items carry a single notified flag.
			boolean canSubscribe = rolePerms != null && !rolePerms.isEmpty();

			SubscriptionDto subscription = new SubscriptionDto();
			subscription.setWriteEventSetting(new SubscriptionDto.Setting());
			subscription.setSubscriber(user);
			for (TrackerNotificationDto notification : entry.getValue()) {
				// check whether this or a default notification
				if (notification.getUser() == null) {
					if (notification.getRole() == null || rolePerms == null || !rolePerms.containsKey(notification.getRole())) {
						// disregard this role related default notification because of the given permission role filter
						continue;
					}

					// found a role based default subscription, so the given user cannot edit this subscription
					canSubscribe = false;
				}

				if ("items".equals(type)) {
					subscription.setSubject(notification.getTrackerItem());
				} else {
					// For tracker notifications, the tracker is reached through the row's item, so
					// the DAO must return rows with an item that has its tracker set.
					subscription.setSubject(notification.getTrackerItem().getTracker());
				}

				if (Boolean.TRUE.equals(notification.getNotified())) {
					subscription.getWriteEventSetting().setSubscribed(true);
				}
			}
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			result.put(entry.getKey(), subscription);
		}
		return addCandidateSubscriptions(result, user, idRolePerms, "items".equals(type) ? TrackerItemDto.class : TrackerDto.class, false);
	}

	/**
	 * Find the subscriptions of the given forums by the given user.
	 *
	 * @param forums the given forums
	 * @param user the given user
	 * @param roles the involved roles of the default permissions
	 * @param forumRolePerms role related permissions but the map does not have any related permission role of any related permission of any forum
	 * @return a map of the forum IDs mapped to related subscriptions by the given user, the map may contain subscriptions for forum IDs that may
	 *         not be required because of the given role related permissions map
	 */
	protected Map<Integer, SubscriptionDto> findForumSubscriptions(Collection<? extends IdentifiableDto> forums, UserDto user, Collection<RoleDto> roles, Map<Integer, Map<RoleDto, List<PermissionDto>>> forumRolePerms) {
		Map<Integer, List<ForumNotificationDto>> subscriptions = forumDao.findForumNotifications(forums, createSingleItemList(user), roles);
		Map<Integer, SubscriptionDto> result = new HashMap<>(subscriptions.size());

		for (Map.Entry<Integer, List<ForumNotificationDto>> entry : subscriptions.entrySet()) {
			Map<RoleDto, List<PermissionDto>> rolePerms = forumRolePerms.get(entry.getKey());
			// This follows the same rule as for trackers and artifacts. A forum row that is
			// counted always means subscribed, because forum rows have no separate flag here.
			boolean canSubscribe = rolePerms != null && !rolePerms.isEmpty();

			SubscriptionDto subscription = new SubscriptionDto();
			subscription.setWriteEventSetting(new SubscriptionDto.Setting());
			subscription.setSubscriber(user);
			for (ForumNotificationDto notification : entry.getValue()) {
				// check whether this or a default notification
				if (notification.getUser() == null) {
					if (notification.getRole() == null || rolePerms == null || !rolePerms.containsKey(notification.getRole())) {
						// disregard this role related default notification because of the given permission role filter
						continue;
					}

					// found a role based default subscription, so the given user cannot edit this subscription
					canSubscribe = false;
				}

				subscription.setSubject(notification.getForum());
				subscription.getWriteEventSetting().setSubscribed(true);
			}
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			result.put(entry.getKey(), subscription);
		}
		return addCandidateSubscriptions(result, user, forumRolePerms, ForumDto.class, false);
	}

	/**
	 * Find the subscriptions of the given source repositories by the given user.
	 *
	 * @param sources the given repositories
	 * @param user the given user
	 * @param roles the involved roles of the default permissions
	 * @param sourceRolePerms role related permissions but the map does not have any related permission role of any related permission of any
	 *        source repository, and these can be the project permissions of the involved projects
	 * @return a map of the source repository IDs mapped to related subscriptions by the given user, the map may contain subscriptions for other
	 *         source repositories of the involved projects that may not be required because of the given role related permissions map
	 */
	protected Map<Integer, SubscriptionDto> findSourceSubscriptions(Collection<? extends IdentifiableDto> sources, UserDto user,
			Collection<RoleDto> roles, Map<Integer, Map<RoleDto, List<PermissionDto>>> sourceRolePerms) {
		Map<Integer, List<ScmChangeSetNotificationDto>> subscriptions = scmChangeSetDao.findScmChangeSetNotifications(sources, createSingleItemList(user), roles);
		Map<Integer, SubscriptionDto> result = new HashMap<>(subscriptions.size());

		for (Map.Entry<Integer, List<ScmChangeSetNotificationDto>> entry : subscriptions.entrySet()) {
			Map<RoleDto, List<PermissionDto>> rolePerms = sourceRolePerms.get(entry.getKey());
			// The entry key is a project ID, matching how source permissions are keyed in
			// findEntitySubscriptionPermissions.
			boolean canSubscribe = rolePerms != null && !rolePerms.isEmpty();

			SubscriptionDto subscription = new SubscriptionDto();
			subscription.setWriteEventSetting(new SubscriptionDto.Setting());
			subscription.setSubscriber(user);
			for (ScmChangeSetNotificationDto notification : entry.getValue()) {
				// check whether this or a default notification
				if (notification.getUser() == null) {
					// Source notifications carry only a role ID, so a RoleDto is built from it for
					// the lookup. This relies on RoleDto equality matching by ID.
					if (notification.getRoleId() == null || rolePerms == null || !rolePerms.containsKey(new RoleDto(notification.getRoleId()))) {
						// disregard this role related default notification because of the given permission role filter
						continue;
					}

					// found a role based default subscription, so the given user cannot edit this subscription
					canSubscribe = false;
				}

				// The subject is the project, because repository subscriptions are stored per
				// project.
				subscription.setSubject(notification.getProject());
				subscription.getWriteEventSetting().setSubscribed(true);
			}
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			result.put(entry.getKey(), subscription);
		}
		return addCandidateSubscriptions(result, user, sourceRolePerms, ProjectDto.class, false);
	}

	/**
	 * Create and attach new subscriptions (initialized with defaults) to the given existing ones.
	 *
	 * @param subscriptions the given existing subscriptions
	 * @param user the given user
	 * @param objRolePerms the related role permissions
	 * @param objClass the related entity class
	 * @param withReadEvent true if subscription has read event
	 * @return the given extended subscription map
	 */
	protected Map<Integer, SubscriptionDto> addCandidateSubscriptions(Map<Integer, SubscriptionDto> subscriptions, UserDto user, Map<Integer, Map<RoleDto, List<PermissionDto>>> objRolePerms, Class<? extends IdentifiableDto> objClass, boolean withReadEvent) {
		for (Map.Entry<Integer, Map<RoleDto, List<PermissionDto>>> entry : objRolePerms.entrySet()) {
			Map<RoleDto, List<PermissionDto>> rolePerms = entry.getValue();
			// Only objects that have permissions and no existing subscription get a candidate, so
			// existing subscriptions are never overwritten.
			if (rolePerms != null && !rolePerms.isEmpty() && !subscriptions.containsKey(entry.getKey())) {
				try {
					// create a default dto object only for setting up a possible subscription candidate
					IdentifiableDto subject = objClass.newInstance();
					SubscriptionDto subscription = new SubscriptionDto();
					subscription.setWriteEventSetting(new SubscriptionDto.Setting());
					subscription.getWriteEventSetting().setEditable(true);
					subscription.setSubscriber(user);
					subscription.setSubject(subject);
					subject.setId(entry.getKey());
					if (withReadEvent) {
						subscription.setReadEventSetting(new SubscriptionDto.Setting());
						subscription.getReadEventSetting().setEditable(true);
					}
					// The given map may be the immutable empty map, so it is replaced before the
					// first put. A non-empty map is extended in place and returned.
					if (subscriptions.isEmpty()) {
						subscriptions = new HashMap<Integer, SubscriptionDto>(objRolePerms.size());
					}
					subscriptions.put(entry.getKey(), subscription);
				} catch (Throwable ex) {
					log.warn("Instantiating new " + objClass + " failed", ex);
				}
			}
		}
		return subscriptions;
	}

	/**
	 * Update subscriptions.
	 *
	 * @param user the given user
	 * @param entityTypeId the specified entity type
	 * @param entities the given entities
	 * @param writeSubscribed set to true to subscribe, or false to unsubscribe
	 */
	public void updateSubscriptions(UserDto user, Integer entityTypeId, Collection<? extends IdentifiableDto> entities, boolean writeSubscribed) {
		if (user != null && entityTypeId != null && entities != null && !entities.isEmpty()) {
			// Permissions are checked per entity. Entities without permission are only logged, so
			// a mixed batch partly succeeds without any error.
			Map<Integer, Map<RoleDto, List<PermissionDto>>> entityRolePerms = findEntitySubscriptionPermissions(user, entityTypeId, entities);
			for (IdentifiableDto entity : entities) {
				Integer entityId = entity.getId();
				Map<RoleDto, List<PermissionDto>> rolePerms = entityRolePerms.get(entityId);
				if (rolePerms != null && !rolePerms.isEmpty()) {
					log.debug((writeSubscribed ? "Subscribing to " : "Unsubscribing from ") + "entity type " + entityTypeId + " #" + entityId);
					switch (entityTypeId) {
						case 5:
							// The full artifact is needed here. The permission check above has
							// already used the artifact as passed in.
							ArtifactDto artifact = (ArtifactDto) checkEntity(entityTypeId, entity);
							List userBasedArtifactSubscriptions
									= artifactDao.findNotificationConfigByArtifact(artifact, createSingleItemList(user.getId()));

							// The current read setting is kept only when exactly one personal row
							// exists. Otherwise read is reset to not subscribed, and only the
							// write setting follows the argument.
							ArtifactNotificationConfigDto userBasedArtifactSubscription = userBasedArtifactSubscriptions.size() == 1 ? (ArtifactNotificationConfigDto) userBasedArtifactSubscriptions.get(0) : null;
							Integer readSubscribed = userBasedArtifactSubscription != null ? userBasedArtifactSubscription.getReadNotification() : ArtifactNotificationConfigDto.NOT_SUBSCRIBED;
							artifactManager.setNotifications(user, artifact, readSubscribed, writeSubscribed ? ArtifactNotificationConfigDto.SUBSCRIBED : ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
							break;
						case 3:
							// A tracker-level notification is expressed as a row whose item is a
							// placeholder carrying only the tracker.
							TrackerDto tracker = new TrackerDto();
							TrackerItemDto dummyItem = new TrackerItemDto();
							TrackerNotificationDto trackerNotification = new TrackerNotificationDto();

							tracker.setId(entityId);
							dummyItem.setTracker(tracker);
							trackerNotification.setTrackerItem(dummyItem);
							trackerNotification.setUser(user);
							trackerNotification.setNotified(writeSubscribed);
							trackerDao.setNotificationConfig(createSingleItemList(trackerNotification));
							break;
						case 9:
							TrackerNotificationDto itemNotification = new TrackerNotificationDto();
							TrackerItemDto item = (TrackerItemDto) checkEntity(entityTypeId, entity);

							itemNotification.setTrackerItem(item);
							itemNotification.setUser(user);
							itemNotification.setNotified(writeSubscribed);
							trackerDao.setNotificationConfig(createSingleItemList(itemNotification));
							break;
						case 7:
							ScmChangeSetNotificationDto scmChangeSetNotification = new ScmChangeSetNotificationDto();
							ProjectDto project = new ProjectDto();

							project.setId(entityId);
							scmChangeSetNotification.setProject(project);
							scmChangeSetNotification.setUser(user);

							// Source subscriptions have no notified flag, so unsubscribing deletes
							// the user's row rather than writing false.
							if (writeSubscribed) {
								scmChangeSetDao.setNotificationConfig(createSingleItemList(scmChangeSetNotification));
							} else {
								scmChangeSetDao.deleteNotificationConfig(createSingleItemList(scmChangeSetNotification));
							}
							break;
						case 4:
							ForumNotificationDto forumNotification = new ForumNotificationDto();
							ForumDto forum = new ForumDto();

							forum.setId(entityId);
							forumNotification.setForum(forum);
							forumNotification.setUser(user);
							forumNotification.setNotified(writeSubscribed);
							forumDao.setNotificationConfig(createSingleItemList(forumNotification));
							break;
						default:
							log.warn("Subscribing entity type " + entityTypeId + " is not supported");
					}
				} else {
					log.info("User " + user + " has no permission to " + (writeSubscribed ? "subscribe to " : "unsubscribe from ") + "entity type "
							+ entityTypeId + " #" + entityId);
				}
			}
		}
	}

	/**
	 * Update a single subscription.
	 *
	 * @param user the given user
	 * @param entityTypeId the entity type
	 * @param entity the given entity
	 * @param writeSubscribed set to true to subscribe, or false to unsubscribe
	 */
	public void updateSubscription(UserDto user, Integer entityTypeId, IdentifiableDto entity, boolean writeSubscribed) {
		if (entity != null && entity.getId() != null) {
			// The entity is completed first, because the permission check needs the item's tracker
			// or the artifact's project and type.
			updateSubscriptions(user, entityTypeId, createSingleItemList(checkEntity(entityTypeId, entity)), writeSubscribed);
		}
	}

	/**
	 * Ensures, where applicable, that the provided entity has all the required properties set.
	 *
	 * @param entityTypeId the entity type
	 * @param entity the given entity
	 * @return The entity itself or a new instance with properties loaded from the database
	 */
	protected IdentifiableDto checkEntity(Integer entityTypeId, IdentifiableDto entity) {
		if (entityTypeId != null && entity != null && entity.getId() != null) {
			if (entityTypeId.intValue() == 9) {
				// An item without its tracker is replaced by an item that has the same ID and has
				// its tracker loaded by item ID.
				if (!(entity instanceof TrackerItemDto) || ((TrackerItemDto) entity).getTracker() == null) {
					TrackerItemDto item = new TrackerItemDto();

					item.setId(entity.getId());
					item.setTracker(trackerDao.findByItemId(entity.getId()));
					entity = item;
				}
			} else if (entityTypeId.intValue() == 5
					&& (!(entity instanceof ArtifactDto)
					|| ((ArtifactDto) entity).getTypeId() == null)) {

				// An artifact whose type ID is missing is reloaded in full, because the wiki-page
				// rule and the project grouping depend on these properties.
				entity = artifactDao.findById(entity.getId());
			}
		}
		return entity;
	}

	/**
	 * This map lazily creates an editable, unsubscribed entry for any tracker item key requested
	 * through get. Those entries are created only while the user holds subscription permissions on
	 * the tracker.
	 */
	public static class TrackerItemSubscriptions extends HashMap<Integer, SubscriptionDto> {
		private UserDto user;
		private TrackerDto tracker;
		private Map<RoleDto, List<PermissionDto>> rolePerms;

		/**
		 * Create a container of subscriptions of tracker items related to a given tracker by a given user.
		 *
		 * @param tracker the given tracker related to item IDs
		 * @param user the given user related to notifications
		 * @param rolePerms the role related permissions
		 * @param notifications the notification list
		 */
		public TrackerItemSubscriptions(TrackerDto tracker, UserDto user, Map<RoleDto, List<PermissionDto>> rolePerms, List<TrackerNotificationDto> notifications) {
			super(notifications.size());
			for (TrackerNotificationDto notification : notifications) {
				TrackerItemDto item = notification.getTrackerItem();
				if (item != null && item.getId() != null) {
					// Several rows for the same item, personal or role default, are merged into
					// one entry. Subscribed is set if any row is notified.
					SubscriptionDto subscription = get(item.getId());
					if (subscription == null) {
						subscription = new SubscriptionDto();
						subscription.setWriteEventSetting(new SubscriptionDto.Setting());
						subscription.setSubscriber(user);
						subscription.setSubject(item);
						put(item.getId(), subscription);
					}
					// Only personal rows mark an entry editable. An item that has only role
					// default rows stays not editable.
					if (notification.getUser() != null) {
						subscription.getWriteEventSetting().setEditable(rolePerms != null && (!rolePerms.isEmpty()));
					}
					if (Boolean.TRUE.equals(notification.getNotified())) {
						subscription.getWriteEventSetting().setSubscribed(true);
					}
				}
			}
			// The fields are set after filling the map, so the get calls in the loop above do not
			// create candidates.
			this.user = user;
			this.tracker = tracker;
			this.rolePerms = rolePerms;
		}

		@Override
		public SubscriptionDto get(Object key) {
			SubscriptionDto subscription = super.get(key);
			if (subscription == null) {
				// The created entry is stored, so later calls return the same instance, and the
				// map's size and keys grow as entries are queried.
				if (tracker != null && key instanceof Integer && rolePerms != null && !rolePerms.isEmpty()) {
					TrackerItemDto item = new TrackerItemDto();
					item.setId((Integer) key);
					item.setTracker(tracker);

					// create a default writable subscription for the existing tracker item related subscription permissions
					subscription = new SubscriptionDto();
					subscription.setSubscriber(user);
					subscription.setSubject(item);
					subscription.setWriteEventSetting(new SubscriptionDto.Setting());
					subscription.getWriteEventSetting().setEditable(true);
					put((Integer) key, subscription);
				}
			}
			return subscription;
		}
	}

	/**
	 * This is the artifact counterpart of TrackerItemSubscriptions. It creates editable read and
	 * write candidates on demand for any artifact ID in the project, which carry the optional
	 * parent directory.
	 */
	public static class ArtifactSubscriptions extends HashMap<Integer, SubscriptionDto> {
		private UserDto user;
		private ProjectDto project;
		private ArtifactDto parent;
		private Map<RoleDto, List<PermissionDto>> rolePerms;

		/**
		 * Create a container of subscriptions of artifacts related to a given project or parent artifact by a given user.
		 *
		 * @param projectId the given project ID related to artifact IDs
		 * @param parentId the optional parent document ID related to artifact IDs
		 * @param user the given user related to notifications
		 * @param rolePerms the role related permissions
		 * @param notifications the notification list
		 */
		public ArtifactSubscriptions(Integer projectId, Integer parentId, UserDto user, Map<RoleDto, List<PermissionDto>> rolePerms, List<ArtifactNotificationConfigDto> notifications) {
			super(notifications.size());
			for (ArtifactNotificationConfigDto notification : notifications) {
				ArtifactDto object = notification.getArtifact();
				if (object != null && object.getId() != null) {
					SubscriptionDto subscription = get(object.getId());
					if (subscription == null) {
						subscription = new SubscriptionDto();
						subscription.setReadEventSetting(new SubscriptionDto.Setting());
						subscription.setWriteEventSetting(new SubscriptionDto.Setting());
						subscription.setSubscriber(user);
						subscription.setSubject(object);
						put(object.getId(), subscription);
					}
					// As for tracker items, only personal rows make the read and write settings
					// editable, and role defaults leave them read-only.
					if (notification.getUser() != null) {
						subscription.getReadEventSetting().setEditable(rolePerms != null && (!rolePerms.isEmpty()));
						subscription.getWriteEventSetting().setEditable(rolePerms != null && (!rolePerms.isEmpty()));
					}
					if (notification.getReadNotification() != null && notification.getReadNotification().intValue() != 0) {
						subscription.getReadEventSetting().setSubscribed(true);
					}
					if (notification.getWriteNotification() != null && notification.getWriteNotification().intValue() != 0) {
						subscription.getWriteEventSetting().setSubscribed(true);
					}
				}
			}
			this.user = user;
			// The project placeholder is always set here, so the project check in get only has to
			// hold once the constructor has finished.
			project = new ProjectDto();
			project.setId(projectId);
			this.rolePerms = rolePerms;
			if (parentId != null) {
				parent = new ArtifactDto();
				parent.setId(parentId);
			}
		}

		@Override
		public SubscriptionDto get(Object key) {
			SubscriptionDto subscription = super.get(key);
			if (subscription == null) {
				if (project != null && key instanceof Integer && rolePerms != null && !rolePerms.isEmpty()) {
					ArtifactDto artifact = new ArtifactDto();
					artifact.setId((Integer) key);
					artifact.setProject(project);
					artifact.setParent(parent);

					// create a default writable subscription for the existing artifact related subscription permissions
					subscription = new SubscriptionDto();
					subscription.setSubscriber(user);
					subscription.setSubject(artifact);
					subscription.setWriteEventSetting(new SubscriptionDto.Setting());
					subscription.getWriteEventSetting().setEditable(true);
					subscription.setReadEventSetting(new SubscriptionDto.Setting());
					subscription.getReadEventSetting().setEditable(true);
					put((Integer) key, subscription);
				}
			}
			return subscription;
		}
	}
}
