package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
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
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto.Setting;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;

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
 * Manager for getting subscription status of objects for a user
 *
 */
public class SubscriptionManager {
	private static final Logger log = Logger.getLogger(SubscriptionManager.class);

	/**
	 * Static map of object types and the permissions checked frequently on one user and object
	 */
	private static final Map<Integer, List<PermissionDto>> TypeSubscriptionPermissions = new HashMap<Integer, List<PermissionDto>>(8);

	/**
	 * Singleton instance
	 */
	private static SubscriptionManager instance = new SubscriptionManager();

	private GroupRolePermissionDao groupRolePermissionDao;
	private ArtifactDao artifactDao;
	private ArtifactManager artifactManager;
	private TrackerDao trackerDao;
	private ForumDao forumDao;
	private ScmRepositoryDao scmRepositoryDao;

	/**
	 * Map wrapper for tracker item subscriptions
	 */
	public static class TrackerItemSubscriptions extends HashMap<Integer, SubscriptionDto> {
		private UserDto user;
		private TrackerDto tracker;
		private Map<RoleDto, List<PermissionDto>> rolePerms;

		/**
		 * Constructs a {@link TrackerItemSubscriptions map} for <code>tracker</code>,
		 * <code>user</code>, <code>rolePerms</code>, <code>notifications</code>
		 * @param tracker
		 * @param user
		 * @param rolePerms
		 * @param notifications
		 */
		public TrackerItemSubscriptions(final TrackerDto tracker, final UserDto user,
				final Map<RoleDto, List<PermissionDto>> rolePerms, final List<TrackerNotificationDto> notifications) {
			super(notifications.size());
			for (TrackerNotificationDto notification : notifications) {
				final TrackerItemDto item = notification.getTrackerItem();
				if (item != null && item.getId() != null) {
					// Several notifications for one item (the user's own and role-based ones)
					// merge into one entry. The overridden get may already create the entry here,
					// because the tracker field is still null during construction, so only the
					// plain lookup happens.
					SubscriptionDto subscription = get(item.getId());
					if (subscription == null) {
						subscription = new SubscriptionDto();
						subscription.setWriteEventSetting(new Setting());
						subscription.setSubscriber(user);
						subscription.setSubject(item);
						put(item.getId(), subscription);
					}
					// Only a notification bound to the user makes the setting editable; role-only
					// notifications leave the default from new Setting().
					if (notification.getUser() != null) {
						// Removable user based subscription
						subscription.getWriteEventSetting().setEditable(rolePerms != null && !rolePerms.isEmpty());
					}
					// Subscribed is only ever set to true, so any notified entry for the item
					// marks it subscribed regardless of order.
					if (Boolean.TRUE.equals(notification.getNotified()) ) {
						subscription.getWriteEventSetting().setSubscribed(true);
					}
				}
			}
			this.user= user;
			// Assigned after the loop on purpose: while null, get() inside the constructor does
			// not create candidate entries.
			this.tracker = tracker; // To allow creation of missing subscriptions
			this.rolePerms = rolePerms;
		}

		@Override
		public SubscriptionDto get(final Object key) {
			SubscriptionDto subscription = super.get(key);
			// Lazily creates a non-subscribed, editable entry for any Integer key when the user
			// holds some subscribe permission on the tracker, so a lookup for an item absent from
			// the notifications still yields an entry. Lookups therefore grow the map; with null
			// or empty rolePerms, a missing key returns null as in a plain HashMap.
			if (subscription == null && tracker != null && key instanceof Integer && rolePerms != null && !rolePerms.isEmpty()) {
				// User can subscribe the item, but it was not included in the notification results => add it as non-subscribed
				final TrackerItemDto item = new TrackerItemDto();
				item.setId((Integer)key);
				item.setTracker(tracker);
				subscription = new SubscriptionDto();
				subscription.setSubscriber(user);
				subscription.setSubject(item);
				// A created subscription carries only a write setting, never a read setting.
				subscription.setWriteEventSetting(new Setting());
				subscription.getWriteEventSetting().setEditable(true);
				put((Integer)key, subscription);
			}
			return subscription;
		}
	}

	/**
	 * Map wrapper for artifact subscriptions
	 */
	public static class ArtifactSubscriptions extends HashMap<Integer, SubscriptionDto> {
		private UserDto user;
		private ProjectDto project;
		private ArtifactDto parent;
		private Map<RoleDto, List<PermissionDto>> rolePerms;

		/**
		 * Constructs a {@link ArtifactSubscriptions map} for <code>projectId</code>, <code>parentId</code>,
		 * <code>user</code>, <code>rolePerms</code>, <code>notifications</code>
		 * @param projectId
		 * @param parentId
		 * @param user
		 * @param rolePerms
		 * @param notifications
		 */
		public ArtifactSubscriptions(final Integer projectId, final Integer parentId, final UserDto user,
				final Map<RoleDto, List<PermissionDto>> rolePerms, final List<ArtifactNotificationConfigDto> notifications) {
			super(notifications.size());
			for (ArtifactNotificationConfigDto notification : notifications) {
				final ArtifactDto object = notification.getArtifact();
				if (object != null && object.getId() != null) {
					// Entries from several notifications for one artifact merge. The project field
					// is still null here, so get() does not create entries during construction.
					SubscriptionDto subscription = get(object.getId());
					if (subscription == null) {
						subscription = new SubscriptionDto();
						subscription.setReadEventSetting(new Setting());
						subscription.setWriteEventSetting(new Setting());
						subscription.setSubscriber(user);
						subscription.setSubject(object);
						put(object.getId(), subscription);
					}
					if (notification.getUser() != null) {
						// Removable user based subscription
						subscription.getReadEventSetting().setEditable(rolePerms != null && !rolePerms.isEmpty());
						subscription.getWriteEventSetting().setEditable(rolePerms != null && !rolePerms.isEmpty());
					}
					// A read or write value counts as subscribed when it is non-null and non-zero;
					// later notifications never clear a flag that an earlier one set.
					if (notification.getReadNotification() != null && notification.getReadNotification().intValue() != 0) {
						subscription.getReadEventSetting().setSubscribed(true);
					}
					if (notification.getWriteNotification() != null && notification.getWriteNotification().intValue() != 0) {
						subscription.getWriteEventSetting().setSubscribed(true);
					}
				}
			}
			this.user= user;
			// Set after the loop so that get() only starts creating missing entries once the map
			// is fully built.
			this.project = new ProjectDto();  // To allow creation of missing subscriptions
			this.project.setId(projectId);
			this.rolePerms = rolePerms;
			// A null parentId leaves parent null, so created artifacts for the root folder have no
			// parent.
			if (parentId != null) {
				this.parent = new ArtifactDto();  // To allow creation of missing subscriptions
				this.parent.setId(parentId);
			}
		}

		@Override
		public SubscriptionDto get(final Object key) {
			SubscriptionDto subscription = super.get(key);
			// Like the tracker item map: an Integer key without an entry gets a fresh
			// non-subscribed entry with both read and write settings editable, as long as the user
			// has some role permission. The created artifact carries only an id, the project id
			// and the parent id when one was given.
			if (subscription == null && project != null && key instanceof Integer && rolePerms != null && !rolePerms.isEmpty()) {
				// Missing subscription object
				final ArtifactDto object = new ArtifactDto();
				object.setId((Integer)key);
				object.setProject(project); 
				object.setParent(parent);
				subscription = new SubscriptionDto();
				subscription.setSubscriber(user);
				subscription.setSubject(object);
				subscription.setWriteEventSetting(new Setting());
				subscription.getWriteEventSetting().setEditable(true);
				subscription.setReadEventSetting(new Setting());
				subscription.getReadEventSetting().setEditable(true);
				put((Integer)key, subscription);
			}
			return subscription;
		}
	}

	protected SubscriptionManager() {
	}

	/**
	 * The singleton instance
	 * @return instance
	 */
	public static SubscriptionManager getInstance() {
		return instance;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao dao) {
		this.groupRolePermissionDao = dao;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setForumDao(ForumDao forumDao) {
		this.forumDao = forumDao;
	}

	public void setScmRepositoryDao(ScmRepositoryDao scmRepositoryDao) {
		this.scmRepositoryDao = scmRepositoryDao;
	}

	/**
	 * Gets required permissions to subscribe <code>typeId</code> object type
	 * @param typeId
	 * @return empty list if <code>typeId</code> is <code>null</code>,
	 * permissions list otherwise (<code>null</code> for unsupported types)
	 *
	 */
	public List<PermissionDto> getTypeSubscriptionPermissions(final Integer typeId) {
		List<PermissionDto> permissions = Collections.emptyList();
		if (typeId != null) {
			// The map is filled lazily on the first call, under the lock that every reader also
			// takes, so filling and lookup never overlap. If Acl.findPermission returns null for a
			// name, the list keeps that null.
			synchronized (TypeSubscriptionPermissions) {
				if (TypeSubscriptionPermissions.isEmpty()) {
					// Initialize map
					permissions = new ArrayList<PermissionDto>(2);
					permissions.add(Acl.findPermission("document_subscribe"));
					permissions.add(Acl.findPermission("document_subscribe_others"));
					TypeSubscriptionPermissions.put(EntityCache.ARTIFACT_TYPE, Collections.unmodifiableList(permissions));

					permissions = new ArrayList<PermissionDto>(2);
					permissions.add(Acl.findPermission("tracker_subscribe"));
					permissions.add(Acl.findPermission("tracker_subscribe_others"));
					TypeSubscriptionPermissions.put(EntityCache.TRACKER_TYPE, Collections.unmodifiableList(permissions));

					permissions = new ArrayList<PermissionDto>(2);
					permissions.add(Acl.findPermission("issue_subscribe"));
					permissions.add(Acl.findPermission("issue_subscribe_others"));
					TypeSubscriptionPermissions.put(EntityCache.TRACKER_ITEM_TYPE, Collections.unmodifiableList(permissions));

					permissions = Collections.singletonList(Acl.findPermission("scm_repository_browse"));
					// Type 18 needs only one permission, the repository browse permission, and
					// uses an immutable singleton list.
					TypeSubscriptionPermissions.put(18, permissions);

					permissions = new ArrayList<PermissionDto>(2);
					permissions.add(Acl.findPermission("forum_subscribe"));
					permissions.add(Acl.findPermission("forum_subscribe_others"));
					TypeSubscriptionPermissions.put(EntityCache.FORUM_TYPE, Collections.unmodifiableList(permissions));
				}

				// An unsupported type yields null, not an empty list; callers test for both.
				permissions = TypeSubscriptionPermissions.get(typeId);
			}
		}
		return permissions;
	}

	/**
	 * Determines subscription status for a <code>user</code> and an <code>entity</code> of <code>entityTypeId</code> type
	 * @param user	user dto
	 * @param entityTypeId	entity type
	 * @param entity	entity to check subscription status
	 * @return <code>null</code> if <code>entity</code> or its id is <code>null</code>,
	 * otherwise the {@link SubscriptionDto} of the entity for the user (or <code>null</code> if there is none)
	 */
	@SuppressWarnings("unchecked")
	public SubscriptionDto findSubscriptionByUserAndEntity(final UserDto user, final Integer entityTypeId, final IdentifiableDto entity) {
		SubscriptionDto result = null;
		if (entity != null && entity.getId() != null) {
			// The entity is first passed through checkEntity, so an item without its tracker or an
			// artifact without its type is reloaded before the batch lookup.
			Map<Integer, SubscriptionDto> results = findSubscriptionsByUserAndEntities(user, entityTypeId, PersistenceUtils.createSingleItemList(checkEntity(entityTypeId, entity)));
			result = results.get(entity.getId());
		}
		return result;
	}

	/**
	 * Determines subscription status for a <code>user</code> and <code>entityTypeId</code> <code>entities</code>
	 * @param user
	 * @param entityTypeId
	 * @param entities
	 * @return map of entity id and subscription, empty if <code>user</code> or <code>entities</code>
	 * is <code>null</code> or none of the entities can be subscribed
	 *
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, SubscriptionDto> findSubscriptionsByUserAndEntities(final UserDto user, final Integer entityTypeId, final Collection<? extends IdentifiableDto> entities) {
		Map<Integer, SubscriptionDto> subscriptions = Collections.emptyMap();
		// Only entities on which the user holds at least one subscribe permission appear in this
		// map; an empty map skips every DAO call and returns an immutable empty map.
		final Map<Integer, Map<RoleDto, List<PermissionDto>>> entityRolePerms = findEntitySubscriptionPermissions(user, entityTypeId, entities);
		if (entityRolePerms != null && entityRolePerms.size() > 0) {
			// The union of all roles over all entities is passed to the DAO, so role-based
			// notifications for any of those roles are fetched in one query.
			final Set<RoleDto> roles = new HashSet<RoleDto>(4);
			for (Map<RoleDto, List<PermissionDto>> rolePerms : entityRolePerms.values()) {
				roles.addAll(rolePerms.keySet());
			}
			// Unboxing: a null entityTypeId cannot reach here, because the permission lookup above
			// returns an empty map for it.
			switch (entityTypeId) {
			case 5:
				subscriptions = findArtifactSubscriptions(entities, user, roles, entityRolePerms);
				break;
			case 3:
				subscriptions = findTrackerSubscriptions("trackers", entities, user, roles, entityRolePerms);
				break;
			case 9:
				subscriptions = findTrackerSubscriptions("items", entities, user, roles, entityRolePerms);
				break;
			case 4:
				subscriptions = findForumSubscriptions(entities, user, roles, entityRolePerms);
				break;
			case 18:
				subscriptions = findRepositorySubscriptions(entities, user, roles, entityRolePerms);
				break;
			default:
				log.warn("Subscribing entity type " + entityTypeId + " is not supported");
				break;
			}
		}
		return subscriptions;
	}

	/**
	 * Determines which permissions are granted on each of <code>entityIds</code>
	 * to <code>user</code> and gives the group and role which grants the permissions
	 * @param user
	 * @param entityTypeId
	 * @param entityIds
	 * @param permissions
	 * @return empty if <code>entityTypeId</code> or <code>entityIds</code> is <code>null</code>,
	 * otherwise map of entity id and role permissions
	 *
	 */
	protected Map<Integer, Map<RoleDto, List<PermissionDto>>> findEntitySubscriptionPermissions(final UserDto user, final Integer entityTypeId, final Collection entityIds, final Collection permissions) {
		// The immutable empty map is returned when there is no input or nothing is granted, so
		// callers must not add to the result in that case.
		Map<Integer, Map<RoleDto, List<PermissionDto>>> entityRolePerms = Collections.emptyMap();
		if (entityTypeId != null && entityIds != null && entityIds.size() > 0) {
			// The final argument is passed as true; the result rows each name the group, which
			// gives the object id, the role and one granted permission.
			final Collection<GroupRolePermissionDto> found = groupRolePermissionDao.findUserObjectPermissions(user, entityTypeId, entityIds, permissions, true);
			if (found != null && found.size() > 0) {
				entityRolePerms = new HashMap<Integer, Map<RoleDto, List<PermissionDto>>>(entityIds.size());
				for (GroupRolePermissionDto granted : found) {
					final GroupDto entity = granted.getGroup();
					final RoleDto role = granted.getRole();
					// Rows are grouped first by the group's object id and then by role. For
					// example, two rows for object 7 with role R and permissions P1 and P2 give
					// {7: {R: [P1, P2]}}.
					Map<RoleDto, List<PermissionDto>> rolePerms = entityRolePerms.get(entity.getObjectId());
					if (rolePerms == null) {
						entityRolePerms.put(entity.getObjectId(), rolePerms = new HashMap<RoleDto, List<PermissionDto>>(4));
					}
					List<PermissionDto> perms = rolePerms.get(role);
					if (perms == null) {
						rolePerms.put(role, perms = new ArrayList<PermissionDto>(permissions.size()));
					}
					perms.add(granted.getPermission());
				}
			}
		}
		return entityRolePerms;
	}

	/**
	 * Maps children ids to the parents' permissions
	 * @param user
	 * @param parentTypeId
	 * @param parents
	 * @param permissions
	 * @param size
	 * @return
	 */
	protected Map<Integer, Map<RoleDto, List<PermissionDto>>> getChildrenSubscriptionPermissions(
			final UserDto user, final Integer parentTypeId,
			final Map<Integer, List<Integer>> parents, 
			final Collection<PermissionDto> permissions, 
			final int size) {
		// Get the permission of all parents
		final Map<Integer, Map<RoleDto, List<PermissionDto>>> parentRolePerms =
			findEntitySubscriptionPermissions(user, parentTypeId, parents.keySet(), permissions);

		// Map children to parents permissions
		final Map<Integer, Map<RoleDto, List<PermissionDto>>> childRolePerms = new HashMap<Integer, Map<RoleDto, List<PermissionDto>>>(size);
		for (Map.Entry<Integer, List<Integer>> entry : parents.entrySet()) {
			final Integer parent = entry.getKey();
			final List<Integer> children = entry.getValue();

			Map<RoleDto, List<PermissionDto>> rolePerms = parentRolePerms.get(parent);
			// Children of a parent without any granted permission still get an entry, but an empty
			// one, which later counts as "cannot subscribe".
			if (rolePerms == null) {
				// Parent without permissions => children get empty rolePerms
				rolePerms = Collections.emptyMap();
			}
			// Copy the parent object's rolePerms to all children
			for (Integer childId : children) {
				// All children of one parent share the same rolePerms map instance; it must not be
				// changed for one child only.
				childRolePerms.put(childId, rolePerms);
			}
		}
		return childRolePerms;
	}

	/**
	 * Get essential: which <code>user</code> has <code>permissions</code> on <code>entityTypeId</code> entities
	 * @param user
	 * @param entityTypeId
	 * @param entities
	 * @return empty if <code>user</code> or entities is <code>null</code>,
	 * map of entity id and role permissions otherwise
	 */
	@SuppressWarnings("unchecked")
	protected Map<Integer, Map<RoleDto, List<PermissionDto>>> findEntitySubscriptionPermissions(final UserDto user, final Integer entityTypeId, final Collection<? extends IdentifiableDto> entities) {
		Map<Integer, Map<RoleDto, List<PermissionDto>>> entityRolePerms = Collections.emptyMap();
		if (user != null && entityTypeId != null && entities != null && entities.size() > 0) {
			// Get what to consider for subscribing
			final List<PermissionDto> permissions = getTypeSubscriptionPermissions(entityTypeId);
			if (permissions != null && permissions.size() > 0) {
				if (entityTypeId.intValue() == 5) {
					final Map<Integer, List<Integer>> projects = new HashMap<Integer, List<Integer>>(4);
					Set<ArtifactDto> userWikiPages = null;
					for (IdentifiableDto object : entities) {
						// A ReferenceDto is unwrapped to its DTO; the cast then assumes an
						// ArtifactDto and fails with ClassCastException otherwise.
						final ArtifactDto artifact = (ArtifactDto) ((object instanceof ReferenceDto) ? ((ReferenceDto) object).getDto() : object);
						// Artifacts with a project take the permissions of that project. Artifacts
						// without a project are kept only when their type is 8 and the user is
						// their owner; all other project-less artifacts get no entry and so cannot
						// be subscribed.
						if (artifact.getProject() != null) {
							List<Integer> members = projects.get(artifact.getProject().getId());
							if (members == null) {
								projects.put(artifact.getProject().getId(), members = new ArrayList<Integer>(entities.size()));
							}
							members.add(artifact.getId());
						} else if (artifact.getTypeId() != null && artifact.getTypeId().intValue() == 8 && user.equals(artifact.getOwner())) {
							if (userWikiPages == null) {
								userWikiPages = new HashSet<ArtifactDto>(entities.size());
							}
							userWikiPages.add(artifact);
						}
					}
					entityRolePerms = getChildrenSubscriptionPermissions(user, EntityCache.PROJECT_TYPE, projects, permissions, entities.size());
					if (userWikiPages != null) {
						// Personal documents (document_subscribe, document_subscribe_others)
						final RoleDto userRole = new RoleDto(0);
						final Map<RoleDto, List<PermissionDto>> userPerms = new HashMap<RoleDto, List<PermissionDto>>(2);
						userRole.setName("user");
						userPerms.put(userRole, permissions);
						for (ArtifactDto wikiPage : userWikiPages) {
							// This put needs a mutable map. getChildrenSubscriptionPermissions
							// always returns a new HashMap, even when there are no projects, so it
							// works here.
							entityRolePerms.put(wikiPage.getId(), userPerms);
						}
					}
				} else if (entityTypeId.intValue() == 9) {
					final Map<Integer, List<Integer>> trackers = new HashMap<Integer, List<Integer>>(4);
					for (IdentifiableDto object : entities) {
						final TrackerItemDto item = (TrackerItemDto) ((object instanceof ReferenceDto) ? ((ReferenceDto) object).getDto() : object);
						// Items are grouped by their tracker, so every item must carry a tracker;
						// checkEntity reloads it where missing.
						List<Integer> items = trackers.get(item.getTracker().getId());
						if (items == null) {
							trackers.put(item.getTracker().getId(), items = new ArrayList<Integer>(entities.size()));
						}
						items.add(item.getId());
					}
					// Items take the permissions granted on their tracker, checked with the item
					// subscribe permissions.
					entityRolePerms = getChildrenSubscriptionPermissions(user, 3, trackers, permissions, entities.size());
				} else {
					// Other types are checked directly on the entities themselves; entities are
					// passed where the method documents ids.
					entityRolePerms = findEntitySubscriptionPermissions(user, entityTypeId, entities, permissions);
				}
			} else {
				log.warn("Subscribing entity type " + entityTypeId + " is not supported");
			}
		}
		return entityRolePerms;
	}

	/**
	 * Finds all folders and documents inside <code>directoryId</code> which <code>user</code> can subscribe
	 * @param user
	 * @param projectId	project id
	 * @param directoryId	folder id or <code>null</code> for root folder
	 * @return
	 */
	public Map<Integer, SubscriptionDto> findDirectoryContentSubscriptions(UserDto user, Integer projectId, Integer directoryId) {
		Map<Integer, SubscriptionDto> subscriptions = Collections.emptyMap();
		// Check permissions on project
		if (user != null && user.getId() != null && projectId != null) {
			// Folder contents are checked against the project with the artifact subscribe
			// permissions; the same role permissions then apply to every entry of the folder.
			final Map<Integer, Map<RoleDto, List<PermissionDto>>> projectRolePerms = findEntitySubscriptionPermissions(user, EntityCache.PROJECT_TYPE, PersistenceUtils.createSingleItemList(projectId), getTypeSubscriptionPermissions(EntityCache.ARTIFACT_TYPE));
			if (!projectRolePerms.isEmpty()) {
				// User has sufficient rights => find notifications
				final Map<RoleDto, List<PermissionDto>> rolePerms = projectRolePerms.get(projectId);
				// Notifications are fetched for the user and for every role the user holds on the
				// project, so role-based subscriptions show up too.
				final List<ArtifactNotificationConfigDto> notifications = artifactDao.findArtifactNotifications(projectId, directoryId, PersistenceUtils.createSingleItemList(user), rolePerms.keySet());
				subscriptions = new ArtifactSubscriptions(projectId, directoryId, user, rolePerms, notifications);
			}
		}
		return subscriptions;
	}

	/**
	 * Gets artifact subscriptions for the given <code>artifacts</code>
	 * which <code>canSubscribe</code> and <code>user</code> is authorized
	 * to subscribe.
	 * @param artifacts
	 * @param user
	 * @return
	 */
	protected Map<Integer, SubscriptionDto> findArtifactSubscriptions(final Collection<? extends IdentifiableDto> artifacts,
			final UserDto user, final Collection<RoleDto> roles, final Map<Integer, Map<RoleDto, List<PermissionDto>>> artifactRolePerms) {
		// Get all subscriptions for all artifacts used
		final Map<Integer, List<ArtifactNotificationConfigDto>> subscriptions = artifactDao.findArtifactNotificationConfig(artifacts, PersistenceUtils.createSingleItemList(user), roles);

		// Convert the notifications into SubscriptionDtos
		final Map<Integer, SubscriptionDto> result = new HashMap<Integer, SubscriptionDto>(subscriptions.size());
		for (Map.Entry<Integer, List<ArtifactNotificationConfigDto>> entry : subscriptions.entrySet()) {
			final Map<RoleDto, List<PermissionDto>> rolePerms = artifactRolePerms.get(entry.getKey());
			boolean canSubscribe = rolePerms != null && !rolePerms.isEmpty();
			SubscriptionDto subscription = new SubscriptionDto();
			subscription.setReadEventSetting(new Setting());
			subscription.setWriteEventSetting(new Setting());
			subscription.setSubscriber(user);
			for (ArtifactNotificationConfigDto notification : entry.getValue()) {
				// A notification without a user is role-based. If its role is one the user holds
				// on this artifact, the user is subscribed through the role and cannot change it;
				// otherwise it does not concern the user and is skipped.
				if (notification.getUser() == null) {
					if (notification.getRole() != null && rolePerms != null && rolePerms.containsKey(notification.getRole())) {
						canSubscribe = false;
					} else {
						// Notification is not created for the user
						continue;
					}
				}
				// The subject is only set from a notification that applies to the user, so an
				// entry built only from skipped notifications has a null subject.
				subscription.setSubject(notification.getArtifact());
				if (notification.getReadNotification() != null && notification.getReadNotification().intValue() != 0) {
					subscription.getReadEventSetting().setSubscribed(true);
				}
				if (notification.getWriteNotification() != null && notification.getWriteNotification().intValue() != 0) {
					subscription.getWriteEventSetting().setSubscribed(true);
				}
			}
			// Editable is set once after the loop, so a single matching role-based notification
			// makes the whole entry read-only.
			subscription.getReadEventSetting().setEditable(canSubscribe);
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			result.put(entry.getKey(), subscription);
		}
		// Add candidate subscriptions
		return addCandidateSubscriptions(result, user, artifactRolePerms, ArtifactDto.class, true);
	}

	/**
	 * Gets all tracker item subscriptions which <code>user</code> is authorized
	 * to subscribe in the given <code>tracker</code>.
	 * @param user
	 * @param tracker
	 * @return
	 */
	public Map<Integer, SubscriptionDto> findTrackerItemSubscriptions(final UserDto user, final TrackerDto tracker) {
		Map<Integer, SubscriptionDto> subscriptions = Collections.emptyMap();
		if (user != null && user.getId() != null && tracker != null && tracker.getId() != null) {
			// Check whether user can subscribe any of the items in tracker => can subscribe tracker
			final Map<Integer, Map<RoleDto, List<PermissionDto>>> trackerRolePerms = findEntitySubscriptionPermissions(user, EntityCache.TRACKER_TYPE, PersistenceUtils.createSingleItemList(tracker.getId()), getTypeSubscriptionPermissions(EntityCache.TRACKER_ITEM_TYPE));
			if (!trackerRolePerms.isEmpty()) {
				// User has sufficient rights => find notifications
				final Map<RoleDto, List<PermissionDto>> rolePerms = trackerRolePerms.get(tracker.getId());
				final List<TrackerNotificationDto> notifications = trackerDao.findTrackerItemNotifications(tracker, PersistenceUtils.createSingleItemList(user), rolePerms.keySet());
				// The returned map creates entries on demand for items without notifications.
				subscriptions = new TrackerItemSubscriptions(tracker, user, rolePerms, notifications);
			}
		}
		return subscriptions;
	}

	/**
	 * Gets tracker or tracker item subscriptions which <code>user</code> is authorized to subscribe.
	 * @param type one of "trackers" or "items"
	 * @param ids
	 * @param user
	 * @param roles
	 * @param idRolePerms
	 * @return
	 */
	protected Map<Integer, SubscriptionDto> findTrackerSubscriptions(final String type, final Collection<? extends IdentifiableDto> ids,
			final UserDto user, final Collection<RoleDto> roles, final Map<Integer, Map<RoleDto, List<PermissionDto>>> idRolePerms) {
		// Get all subscriptions for the trackers or tracker items used
		final Map<Integer, List<TrackerNotificationDto>> subscriptions = trackerDao.findTrackerNotifications(type, ids, PersistenceUtils.createSingleItemList(user), roles);

		// Convert the notifications into SubscriptionDtos
		final Map<Integer, SubscriptionDto> result = new HashMap<Integer, SubscriptionDto>(subscriptions.size());
		for (Map.Entry<Integer, List<TrackerNotificationDto>> entry : subscriptions.entrySet()) {
			final Map<RoleDto, List<PermissionDto>> rolePerms = idRolePerms.get(entry.getKey());
			boolean canSubscribe = rolePerms != null && !rolePerms.isEmpty();
			SubscriptionDto subscription = new SubscriptionDto();
			subscription.setWriteEventSetting(new Setting());
			subscription.setSubscriber(user);
			for (TrackerNotificationDto notification : entry.getValue()) {
				if (notification.getUser() == null) {
					if (notification.getRole() != null && rolePerms != null && rolePerms.containsKey(notification.getRole())) {
						canSubscribe = false;
					} else {
						// Notification is not created for the user
						continue;
					}
				}
				// For "trackers" the subject is the tracker of the notification's item, so tracker
				// notifications are expected to carry an item with its tracker set.
				if ("items".equals(type)) {
					subscription.setSubject(notification.getTrackerItem());
				} else {
					subscription.setSubject(notification.getTrackerItem().getTracker());
				}
				// Only a notified value of TRUE subscribes; null counts as not subscribed.
				if (Boolean.TRUE.equals(notification.getNotified())) {
					subscription.getWriteEventSetting().setSubscribed(true);
				}
			}
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			result.put(entry.getKey(), subscription);
		}
		// Add candidate subscriptions
		return addCandidateSubscriptions(result, user, idRolePerms, "items".equals(type) ? TrackerItemDto.class : TrackerDto.class, false);
	}

	/**
	 * Gets all forum subscriptions which <code>user</code> is authorized
	 * to subscribe in the given <code>forums</code>.
	 * @param forums
	 * @param user
	 * @return
	 */
	protected Map<Integer, SubscriptionDto> findForumSubscriptions(final Collection<? extends IdentifiableDto> forums, final UserDto user, final Collection<RoleDto> roles, final Map<Integer, Map<RoleDto, List<PermissionDto>>> forumRolePerms) {
		final Map<Integer, List<ForumNotificationDto>> subscriptions = forumDao.findForumNotifications(forums, PersistenceUtils.createSingleItemList(user), roles);
		final Map<Integer, SubscriptionDto> result = new HashMap<Integer, SubscriptionDto>(subscriptions.size());
		for (Map.Entry<Integer, List<ForumNotificationDto>> entry : subscriptions.entrySet()) {
			final Map<RoleDto, List<PermissionDto>> rolePerms = forumRolePerms.get(entry.getKey());
			boolean canSubscribe = rolePerms != null && !rolePerms.isEmpty();
			SubscriptionDto subscription = new SubscriptionDto();
			subscription.setWriteEventSetting(new Setting());
			subscription.setSubscriber(user);
			for (ForumNotificationDto notification : entry.getValue()) {
				if (notification.getUser() == null) {
					if (notification.getRole() != null && rolePerms != null && rolePerms.containsKey(notification.getRole())) {
						canSubscribe = false;
					} else {
						// Notification is not created for the user
						continue;
					}
				}
				subscription.setSubject(notification.getForum());
				// Any forum notification that applies to the user means subscribed, with no flag
				// to read.
				subscription.getWriteEventSetting().setSubscribed(true);
			}
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			result.put(entry.getKey(), subscription);
		}
		// Add candidate subscriptions
		return addCandidateSubscriptions(result, user, forumRolePerms, ForumDto.class, false);
	}

	/**
	 * Gets all repository subscriptions which <code>user</code> is authorized
	 * to subscribe in the given <code>repositories</code>.
	 * @param repositories
	 * @param user
	 * @return
	 */
	protected Map<Integer, SubscriptionDto> findRepositorySubscriptions(final Collection<? extends IdentifiableDto> repositories, final UserDto user, final Collection<RoleDto> roles, final Map<Integer, Map<RoleDto, List<PermissionDto>>> repositoryRolePerms) {
		// The DAO returns each repository with its list of subscribers, which may be users or
		// roles.
		final Map<ScmRepositoryDto, List<NamedDto>> subscriptions = scmRepositoryDao.getSubscribers(user, repositories);
		final Map<Integer, SubscriptionDto> result = new HashMap<Integer, SubscriptionDto>(subscriptions.size());
		for (Map.Entry<ScmRepositoryDto, List<NamedDto>> entry : subscriptions.entrySet()) {
			final ScmRepositoryDto repository = entry.getKey();
			final Map<RoleDto, List<PermissionDto>> rolePerms = repositoryRolePerms.get(repository.getId());
			boolean canSubscribe = rolePerms != null && rolePerms.size() > 0;
			boolean isSubscribed = false;
			for (NamedDto subscriber : entry.getValue()) {
				if (subscriber instanceof UserDto) {
					// Only the user themself counts among user subscribers; other users are
					// ignored.
					if (user.equals(subscriber)) {
						isSubscribed = true;
					}
				} else if (subscriber instanceof RoleDto && rolePerms != null && rolePerms.containsKey(subscriber)) {
					isSubscribed = true;
					canSubscribe = false;
				}
			}
			final SubscriptionDto subscription = new SubscriptionDto();
			subscription.setSubject(entry.getKey());
			subscription.setSubscriber(user);
			subscription.setWriteEventSetting(new Setting());
			subscription.getWriteEventSetting().setSubscribed(isSubscribed);
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			result.put(repository.getId(), subscription);
		}
		// Add candidate subscriptions
		return addCandidateSubscriptions(result, user, repositoryRolePerms, ScmRepositoryDto.class, false);
	}

	/**
	 * Add non-existing subscription objects to <code>subscriptions</code>
	 * for the objects which can be subscribed by <code>user</code>.
	 * @param subscriptions The existing subscriptions which will not be overwritten
	 * @param user
	 * @param objRolePerms Map of object id and the role permissions of <code>user</code> on the object
	 * @param objClass The class of new subscription objects to create for filling with <code>user</code> and <code>objId</code>
	 * @return
	 */
	protected Map<Integer, SubscriptionDto> addCandidateSubscriptions(
			Map<Integer, SubscriptionDto> subscriptions, final UserDto user,
			final Map<Integer, Map<RoleDto, List<PermissionDto>>> objRolePerms,
			final Class<? extends IdentifiableDto> objClass, final boolean withReadEvent) {
		// Entries already present are never replaced; only objects with a non-empty permission map
		// and no entry yet get a new editable, unsubscribed entry.
		for (Map.Entry<Integer, Map<RoleDto, List<PermissionDto>>> entry : objRolePerms.entrySet()) {
			final Map<RoleDto, List<PermissionDto>> rolePerms = entry.getValue();
			if (rolePerms != null && !rolePerms.isEmpty() && !subscriptions.containsKey(entry.getKey())) {
				// Object does not have suscription (but user can subscribe)
				try {
					// Create subscription
					final IdentifiableDto subject = objClass.newInstance();
					final SubscriptionDto subscription = new SubscriptionDto();
					subscription.setWriteEventSetting(new Setting());
					subscription.getWriteEventSetting().setEditable(true);
					subscription.setSubscriber(user);
					subscription.setSubject(subject);
					subject.setId(entry.getKey());
					if (withReadEvent) {
						subscription.setReadEventSetting(new Setting());
						subscription.getReadEventSetting().setEditable(true);
					}
					// The incoming map may be the immutable empty map, so it is swapped for a
					// HashMap before the first put. A non-empty incoming map is changed in place.
					if (subscriptions.isEmpty()) {
						// Create new collection to add the subscription
						subscriptions = new HashMap<Integer, SubscriptionDto>(objRolePerms.size());
					}
					subscriptions.put(entry.getKey(), subscription);
				}
				catch (Throwable ex) {
					log.warn("Instantiating new " + objClass + " failed", ex);
				}
			}
		}
		return subscriptions;
	}

	/**
	 * Updates the notifications for <code>user</code> on <code>entities</code>
	 * of <code>entityTypeId</code> type. Ensures to create new notifications
	 * if <code>writeSubscribed</code> and there is none or update existing
	 * notification values to the given ones. Checks permissions if they allow to
	 * create/update notifications.
	 * @param user
	 * @param entityTypeId
	 * @param entities
	 * @param writeSubscribed	new value for write action subscription
	 */
	@SuppressWarnings("unchecked")
	public void updateSubscriptions(final UserDto user, final Integer entityTypeId, final Collection<? extends IdentifiableDto> entities, final boolean writeSubscribed) {
		if (user != null && entityTypeId != null && entities != null && !entities.isEmpty()) {
			// Permissions are checked per entity; entities without any subscribe permission are
			// logged and left unchanged, so one call may change only some of them.
			final Map<Integer, Map<RoleDto, List<PermissionDto>>> entityRolePerms = findEntitySubscriptionPermissions(user, entityTypeId, entities);
			for (IdentifiableDto entity : entities) {
				final Integer entityId = entity.getId();
				final Map<RoleDto, List<PermissionDto>> rolePerms = entityRolePerms.get(entityId);
				if (rolePerms == null || rolePerms.isEmpty()) {
					// User has no subscription permission on this entity => ignore subscribe/unsubscribe
					log.info("User " + user + " has no permission to " + (writeSubscribed ? "subscribe to " : "unsubscribe from ") + "entity type " + entityTypeId + " #" + entityId);
				} else {
					log.debug((writeSubscribed ? "Subscribing to " : "Unsubscribing from ") + "entity type " + entityTypeId + " #" + entityId);
					switch (entityTypeId) {
					case 5:
						// The artifact is reloaded when its type is unknown, because the
						// notification calls below need the full artifact.
						final ArtifactDto artifact = (ArtifactDto) checkEntity(entityTypeId, entity); 
						// Retrieve current status of subscription
						final List userBasedArtifactSubscriptions = artifactDao.findNotificationConfigByArtifact (artifact, PersistenceUtils.createSingleItemList(user.getId()));
						// The current read setting is kept only when exactly one user-based config
						// is found; otherwise the read setting becomes NOT_SUBSCRIBED.
						final ArtifactNotificationConfigDto userBasedArtifactSubscription = userBasedArtifactSubscriptions.size() == 1 ? (ArtifactNotificationConfigDto) userBasedArtifactSubscriptions.get(0) : null;
						final Integer readSubscribed = userBasedArtifactSubscription != null ? userBasedArtifactSubscription.getReadNotification() : ArtifactNotificationConfigDto.NOT_SUBSCRIBED;
						// Set the notification
						artifactManager.setNotifications(user, artifact, readSubscribed, writeSubscribed ? ArtifactNotificationConfigDto.SUBSCRIBED : ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
						break;
					case 4:
						// Forum and tracker notifications are built from ids only; the DAO inserts
						// or updates the row for the user.
						final ForumNotificationDto forumNotification = new ForumNotificationDto();
						final ForumDto forum = new ForumDto();
						forum.setId(entityId);
						forumNotification.setForum(forum);
						forumNotification.setUser(user);
						forumNotification.setNotified(writeSubscribed);
						// Update or insert the notification
						forumDao.setNotificationConfig(PersistenceUtils.createSingleItemList(forumNotification));
						break;
					case 3:
						final TrackerDto tracker = new TrackerDto();
						// A tracker-level notification is carried by an item object that has no id
						// but holds the tracker.
						final TrackerItemDto dummyItem = new TrackerItemDto();
						final TrackerNotificationDto trackerNotification = new TrackerNotificationDto();
						tracker.setId(entityId);
						dummyItem.setTracker(tracker);
						trackerNotification.setTrackerItem(dummyItem);
						trackerNotification.setUser(user);
						trackerNotification.setNotified(writeSubscribed);
						// Update or insert the notification
						trackerDao.setNotificationConfig(PersistenceUtils.createSingleItemList(trackerNotification));
						break;
					case 9:
						final TrackerNotificationDto itemNotification = new TrackerNotificationDto();
						final TrackerItemDto item = (TrackerItemDto) checkEntity(entityTypeId, entity); 
						itemNotification.setTrackerItem(item);
						itemNotification.setUser(user);
						itemNotification.setNotified(writeSubscribed);
						// Update or insert the notification
						trackerDao.setNotificationConfig(PersistenceUtils.createSingleItemList(itemNotification));
						break;
					case 18:
						// Get current subscribers of the repository
						final List<NamedDto> subscribers = scmRepositoryDao.getSubscribers(null, entityId);
						if (writeSubscribed) {
							// Adding or removing only happens on an actual change, so repeated
							// calls do not write again.
							if (!subscribers.contains(user)) {
								// Add only if not subscribing yet
								final List<NamedDto> newList = new ArrayList<NamedDto>(subscribers);
								newList.add(user);
								scmRepositoryDao.setSubscribers(scmRepositoryDao.findById(entityId), newList);
							}
						} else if (subscribers.contains(user)) {
							// Remove only if subscribed
							final List<NamedDto> newList = new ArrayList<NamedDto>(subscribers);
							newList.remove(user);
							scmRepositoryDao.setSubscribers(scmRepositoryDao.findById(entityId), newList);
						}
						break;
					default:
						log.warn("Subscribing entity type " + entityTypeId + " is not supported");
						break;
					}
				}
			}
		}
	}

	/**
	 * Updates the <code>user</code>'s <code>entity</code> which has <code>entityTypeId</code> type.
	 * @param user
	 * @param entityTypeId
	 * @param entity
	 * @param writeSubscribed
	 */
	public void updateSubscription(final UserDto user, final Integer entityTypeId, final IdentifiableDto entity, final boolean writeSubscribed) {
		if (entity != null && entity.getId() != null) {
			updateSubscriptions(user, entityTypeId, PersistenceUtils.createSingleItemList(checkEntity(entityTypeId, entity)), writeSubscribed);
		}
	}

	/**
	 * Ensures that <code>entity</code> has type for <code>entityTypeId</code>
	 * and returns repaired <code>entity</code>
	 * @param entityTypeId
	 * @param entity
	 * @return
	 */
	protected IdentifiableDto checkEntity(final Integer entityTypeId, IdentifiableDto entity) {
		if (entityTypeId != null && entity != null && entity.getId() != null) {
			if (entityTypeId.intValue() == 9) {
				// An item that is not a TrackerItemDto, or has no tracker, is replaced by a new
				// item holding only its id and the tracker found by item id.
				if (!(entity instanceof TrackerItemDto) || ((TrackerItemDto) entity).getTracker() == null) {
					// Item is not in appropriate dto, repair it
					final TrackerItemDto item = new TrackerItemDto();
					item.setId(entity.getId());
					item.setTracker(trackerDao.findByItemId(entity.getId()));
					entity = item;
				}
			} else if (entityTypeId.intValue() == 5) {
				// An artifact that is not an ArtifactDto, or has no type id, is replaced by the
				// one loaded by id, which may be null if nothing is found.
				if (!(entity instanceof ArtifactDto) || ((ArtifactDto) entity).getTypeId() == null) {
					entity = artifactDao.findById(entity.getId());
				}
			}
		}
		// Other types, null input or a null id return the entity unchanged.
		return entity;
	}
}
