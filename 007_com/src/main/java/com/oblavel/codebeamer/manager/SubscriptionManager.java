package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto.Setting;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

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
 * Gather/query, update function for subscription (user-subject) associations
 * {@link com.oblavel.codebeamer.persistence.dto.SubscriptionDto}
 * defined by subjects {@link #checkEntity(Integer, IdentifiableDto)} and subscriber {@link NamedDto}.
 */
public class SubscriptionManager {
	private static final Logger log = Logger.getLogger(SubscriptionManager.class);
	private static SubscriptionManager instance = new SubscriptionManager();

	private ArtifactDao artifactDao;
	private TrackerDao trackerDao;
	private ScmRepositoryDao scmRepositoryDao;

	public static class TrackerItemSubscriptions extends HashMap<Integer, SubscriptionDto> {
		private UserDto user;
		private TrackerDto tracker;
		private boolean editable;

		public TrackerItemSubscriptions(TrackerDto tracker, UserDto user, boolean editable, Collection<TrackerNotificationDto> notifications) {
			// The capacity is sized from the number of rows. Several rows for the same item share
			// one entry.
			super (notifications.size());

			for (TrackerNotificationDto notification : notifications) {
				TrackerItemDto item = notification.getTrackerItem();

				if (item == null || item.getId() == null) {
					continue;
				}

				SubscriptionDto subscription = get(item.getId());

				if (subscription == null) {
					subscription = new SubscriptionDto();
					subscription.setWriteEventSetting(new Setting());
					subscription.setSubscriber(user);
					subscription.setSubject(item);
					put(item.getId(), subscription);
				}

				// Rows without a user come from roles. They leave the setting non-editable, so a
				// subscription inherited through a role cannot be changed here.
				if (notification.getUser() != null) {
					// a subscription belongs to this user directly
					subscription.getWriteEventSetting().setEditable(editable);
				}

				// The flag is only ever set to true, never cleared. Several rows for one item
				// combine as OR: any notified row marks the item subscribed.
				if (Boolean.TRUE.equals(notification.getNotified())) {
					subscription.getWriteEventSetting().setSubscribed(true);
				}
			}

			// The fields are assigned only after the loop. While the loop runs, tracker is still
			// null, so the overridden get below creates no candidates and returns only rows
			// already added. Moving these assignments above the loop would make every first lookup
			// create an editable candidate.
			this.user = user;
			this.tracker = tracker;
			this.editable = editable;
		}

		/**
		 * This lookup changes the map. When the map is editable and was built with a tracker, an
		 * unknown Integer key gets an editable, unsubscribed candidate, which is stored, so size()
		 * grows. containsKey does not do this, so containsKey and get can disagree. Non-Integer
		 * keys never create an entry.
		 */
		public SubscriptionDto get(Object key) {
			SubscriptionDto subscription = super.get(key);

			if (subscription == null && tracker != null && key instanceof Integer && editable) {
				TrackerItemDto item = new TrackerItemDto();
				item.setId((Integer)key);
				item.setTracker(tracker);

				subscription = new SubscriptionDto();
				subscription.setSubscriber(user);
				subscription.setSubject(item);
				subscription.setWriteEventSetting(new Setting());
				subscription.getWriteEventSetting().setEditable(true);

				put((Integer)key, subscription);
			}

			return subscription;
		}
	}
	
	public static class ArtifactSubscriptions extends HashMap<Integer, SubscriptionDto> {
		private UserDto user;
		private ProjectDto project;
		private ArtifactDto parent;
		private boolean editable;

		@SuppressWarnings("deprecation")
		public ArtifactSubscriptions(Integer         projectId,
									 Integer         parentId,
									 UserDto 	     user,
									 boolean         editable,
									 List<ArtifactNotificationConfigDto> notifications) {
			// Same sizing as for tracker items: one entry per artifact, however many rows it has.
			super (notifications.size());

			for (ArtifactNotificationConfigDto notification : notifications) {
				ArtifactDto object = notification.getArtifact();

				if (object == null || object.getId() == null) {
					continue;
				}

				SubscriptionDto subscription = get(object.getId());

				if (subscription == null) {
					subscription = new SubscriptionDto();
					subscription.setReadEventSetting(new Setting());
					subscription.setWriteEventSetting(new Setting());
					subscription.setSubscriber(user);
					subscription.setSubject(object);
					put(object.getId(), subscription);
				}

				// Only rows that belong to the user directly copy the editable flag. Role rows
				// keep the default of the new Setting.
				if (notification.getUser() != null) {
					// a subscription belongs to this user directly
					subscription.getReadEventSetting ().setEditable(editable);
					subscription.getWriteEventSetting().setEditable(editable);
				}
				
				// 1 = read events
				if (notification.isSubscribed(1)) {
					subscription.getReadEventSetting().setSubscribed(true);
				}

				// 2 = write events
				if (notification.isSubscribed(2)) {
					subscription.getWriteEventSetting().setSubscribed(true);
				}
			}

			// The fields are assigned only after the loop. While the loop runs, project is still
			// null, so the overridden get below returns only rows already added and creates no
			// candidates.
			this.user     = user;
			this.project  = new ProjectDto();
			this.project.setId(projectId);
			this.editable = editable;
			
			if (parentId != null) {
				parent = new ArtifactDto();
				parent.setId(parentId);
			}
		}

		/**
		 * This lookup changes the map. When the map is editable, an unknown Integer key gets an
		 * editable candidate with read and write settings, stored under the key. The candidate's
		 * subject carries only its id, the project and the parent directory, if one was given.
		 */
		public SubscriptionDto get(Object key) {
			SubscriptionDto subscription = super.get(key);

			if (subscription == null && project != null && key instanceof Integer && editable) {
				ArtifactDto artifact = new ArtifactDto();
				artifact.setId((Integer)key);
				artifact.setProject(project);
				artifact.setParent(parent);

				subscription = new SubscriptionDto();
				subscription.setSubscriber(user);
				subscription.setSubject(artifact);
				subscription.setWriteEventSetting(new Setting());
				subscription.getWriteEventSetting().setEditable(true);
				subscription.setReadEventSetting (new Setting());
				subscription.getReadEventSetting ().setEditable(true );

				put((Integer)key, subscription);
			}

			return subscription;
		}
	}

	/**
	 * Protected so that subclasses can exist; getInstance always returns the shared instance.
	 */
	protected SubscriptionManager() {}

	public static SubscriptionManager getInstance() {
		return instance;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	/**
	 * Accepted for wiring only; the argument is not kept.
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		// do nothing
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}
	
	public void setScmRepositoryDao(ScmRepositoryDao scmRepositoryDao) {
		this.scmRepositoryDao = scmRepositoryDao;
	}

	/**
	 * Returns the {@link com.oblavel.codebeamer.persistence.dto.SubscriptionDto} of a selected {@link UserDto} on an entity specified by its id from the corresponding DB rows ({@link com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto} or {@link com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto}).
	 *
	 * @param user {@link UserDto} object the subscriptions belong to
	 * @param entityTypeId entity type to select the permission check and {@link #checkEntity(Integer, IdentifiableDto)}
	 * @param entity an {@link IdentifiableDto} reference to an entity
	 * @return {@link SubscriptionDto} or null
	 * @see #checkEntity(Integer, IdentifiableDto)
	 */
	public SubscriptionDto findSubscriptionByUserAndEntity(UserDto user, Integer entityTypeId, IdentifiableDto entity) {
		SubscriptionDto result = null;

		if (entity != null && entity.getId() != null) {
			// The map is keyed by entity id, so the original id is used even when checkEntity
			// returns a different instance. The result is null when the user has no permission
			// entry or no subscription exists.
			result = findSubscriptionsByUserAndEntities(user, entityTypeId,  PersistenceUtils.createSingleItemList(checkEntity(entityTypeId, entity))).get(entity.getId());
		}

		return result;
	}

	/**
	 * Returns all {@link SubscriptionDto} of a selected {@link UserDto} on selected entities from the corresponding DB rows ({@link com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto} or {@link com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto}).
	 *
	 * @param user {@link UserDto} to whom these subscriptions belongs to
	 * @param entityTypeId entity type to select the permission check and {@link #checkEntity(Integer, IdentifiableDto)}
	 * @param entities {@link IdentifiableDto} references to the entities
	 * @return {@link SubscriptionDto} map or empty map
	 * @see #checkEntity(Integer, IdentifiableDto)
	 */
	public Map<Integer, SubscriptionDto> findSubscriptionsByUserAndEntities(UserDto user, Integer entityTypeId, Collection<? extends IdentifiableDto> entities) {
		Map<Integer, SubscriptionDto> result = Collections.emptyMap();

		Map<Integer, Boolean> entityRolePerms = findEntitySubscriptionPermissions(user, entityTypeId, entities);
		
		// Without any permission entry, the immutable empty map is returned and no notification
		// query runs.
		if (entityRolePerms != null && entityRolePerms.size() > 0) {
			Set<Integer> roleIds   = new HashSet<Integer>();
			Set<Integer> projectIds = new HashSet<Integer>(4);
			NodeHierarchy.ProjectIdPredicate projectIdPredicate = new NodeHierarchy.ProjectIdPredicate(null);
			
			for (IdentifiableDto entity : entities) {
				Integer projectId = projectIdPredicate.getId(entity);
				
				if (projectId != null) {
					projectIds.add(projectId);
				}
			}
			
			EntityCache cache = EntityCache.getInstance(user);
			
			// The whole project set is requested first. The loop below then reads the roles of
			// each project one by one.
			cache.getUserProjectRoles(projectIds);
			
			for (Integer projectId : projectIds) {
				roleIds.addAll(cache.getUserProjectRoles(projectId));
			}
			
			switch (entityTypeId) {
			case 3:
			case 4:
				result = findTrackerSubscriptions("trackers", entities, user, roleIds, entityRolePerms);
				break;
			case 9:
				result = findTrackerSubscriptions("items", entities, user, roleIds, entityRolePerms);
				break;
			case 5:
				result = findArtifactSubscriptions(entities, user, roleIds, entityRolePerms);
				break;
			case 18:
				result = findRepositorySubscriptions(entities, user, roleIds, entityRolePerms);
				break;
			default:
				log.warn("Subscribing entity type " + entityTypeId + " is not supported");
			}
		}

		return result;
	}
	
	/**
	 * Returns the subscription rights of the {@link UserDto} on the selected objects (projects, {@link TrackerDto}, {@link ScmRepositoryDto}), using the
	 * subscribe and subscribe-others permissions of {@link ProjectPermission}, {@link TrackerPermission} and {@link ScmRepositoryPermission}.
	 *
	 * @param user who will be examined
	 * @param entityTypeId entity type of the chosen objects
	 * @param entityIds ids of the objects
	 * @return {@link Map} either true or false with the entity ID
	 */
	@SuppressWarnings("deprecation")
	protected Map<Integer, Boolean> getEntitySubscriptionPermissions(UserDto user, Integer entityTypeId, Collection<Integer> entityIds) {
		Map<Integer, Boolean> entityRolePerms = Collections.emptyMap();

		if (entityTypeId != null && entityIds != null && entityIds.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);

			// All ids are loaded into the cache in one call before the per-id permission checks.
			cache.load(entityTypeId, entityIds);
			
			entityRolePerms = new HashMap<Integer, Boolean>(entityIds.size());
			
			for (Integer entityId : entityIds) {
				// Entity types other than the three handled below give false for every id, so the
				// map still holds one entry per requested id.
				boolean granted = false;
				if (EntityCache.PROJECT_TYPE.equals(entityTypeId)) {
					granted = cache.hasPermission(cache.getProject(entityId), ProjectPermission.document_subscribe, ProjectPermission.document_subscribe_others);

				} else if (EntityCache.TRACKER_TYPE.equals(entityTypeId)) {
					granted = cache.hasPermission(cache.getTracker(entityId), TrackerPermission.tracker_subscribe, TrackerPermission.tracker_subscribe_others);

				} else if (EntityCache.REPOSITORY_TYPE.equals(entityTypeId)) {
					granted = cache.hasPermission(cache.getRepository(entityId), ScmRepositoryPermission.scm_repository_changeset_subscribe, ScmRepositoryPermission.scm_repository_changeset_subscribe_others);
				}

				entityRolePerms.put(entityId, granted);
			}
		}

		return entityRolePerms;
	}

	/**
	 * Maps the children entity IDs in "parents" to a boolean that defines whether the user {@link UserDto} can modify the subscription of the child object or not, based on the parent's permission.
	 *
	 * @param user actual user object
	 * @param parentTypeId entity type for permission check
	 * @param parents parent IDs with the IDs of their children
	 * @param size the default size of the returning map
	 * @return a map from the child IDs to the permission of their parent
	 */
	protected Map<Integer, Boolean> getChildrenSubscriptionPermissions(UserDto user, Integer parentTypeId, Map<Integer, List<Integer>> parents, int size) {
		Map<Integer, Boolean> parentPermissions = getEntitySubscriptionPermissions(user, parentTypeId, parents.keySet());
		Map<Integer, Boolean> childrenPermissions = new HashMap<Integer, Boolean>(size);
		
		for (Map.Entry<Integer, List<Integer>> entry : parents.entrySet()) {
			Boolean permission = parentPermissions.get(entry.getKey());
			
			// A parent missing from the permission map counts as no permission. A child listed
			// under two parents keeps the value of the last parent visited.
			if (permission == null) {
				permission = Boolean.FALSE;
			}
				
			for (Integer childId : entry.getValue()) {
				childrenPermissions.put(childId, permission);
			}
		}
		
		return childrenPermissions;
	}
	
	protected Map<Integer, Boolean> findEntitySubscriptionPermissions(UserDto user, Integer entityTypeId, Collection<? extends IdentifiableDto> entities) {
		Map<Integer, Boolean> entityRolePerms = Collections.emptyMap();
		
		if (user != null && entityTypeId != null && entities != null && entities.size() > 0) {
			
			if (EntityCache.ARTIFACT_TYPE.equals(entityTypeId)) {
				Map<Integer, List<Integer>> projects  = new HashMap<Integer, List<Integer>>(4);
				Set                  <ArtifactDto>  userWikiPages = null;
				
				for (IdentifiableDto object : entities) {
					// References are unwrapped so their target DTO is classified.
					if (object instanceof ReferenceDto) {
						object = (IdentifiableDto)((ReferenceDto)object).getDto();
					}
					
					if (object instanceof ArtifactDto) {
						ArtifactDto  artifact = (ArtifactDto)object;
						
						// Artifacts grouped by project take that project's permission. Artifacts
						// without a project get an entry only when they are the user's own pages
						// of type 8. All other artifacts get no entry, which later callers treat
						// as no permission.
						if (artifact.getProject() != null) {
							List<Integer> members = projects.get(artifact.getProject().getId());
							
							if (members == null) {
								projects.put(artifact.getProject().getId(), members = new ArrayList<Integer>(entities.size()));
							}
							
							members.add(artifact.getId());
						} else if (artifact.getTypeId() != null && artifact.getTypeId().intValue() == 8 && user.equals(artifact.getOwner())) {
							// the user's own wiki pages outside of projects
							if (userWikiPages == null) {
								userWikiPages = new HashSet<ArtifactDto>(entities.size());
							}
							
							userWikiPages.add(artifact);
						}
					}
				}
				
				entityRolePerms = getChildrenSubscriptionPermissions(user, EntityCache.PROJECT_TYPE, projects, entities.size());
				
				if (userWikiPages != null) {
					for (ArtifactDto wikiPage: userWikiPages) {
						// This put works because getChildrenSubscriptionPermissions always returns
						// a new HashMap. Own pages get TRUE even when a project entry already
						// exists.
						entityRolePerms.put(wikiPage.getId(), Boolean.TRUE);
					}
				}
			} else if (EntityCache.TRACKER_ITEM_TYPE.equals(entityTypeId)) {
				Map<Integer, List<Integer>> trackers = new HashMap<Integer, List<Integer>>(4);
				
				for (IdentifiableDto object : entities) {
					if (object instanceof ReferenceDto) {
						object = (IdentifiableDto)((ReferenceDto)object).getDto();
					}
					
					if (object instanceof TrackerItemDto) {
						TrackerItemDto item = (TrackerItemDto)object;
						// Each item must carry its tracker, otherwise this throws. checkEntity
						// fills the tracker in when it is missing.
						List<Integer> items = trackers.get(item.getTracker().getId());
						
						if (items == null) {
							trackers.put(item.getTracker().getId(), items = new ArrayList<Integer>(entities.size()));
						}
						
						items.add(item.getId());
					}
				}
				
				entityRolePerms = getChildrenSubscriptionPermissions(user, EntityCache.TRACKER_TYPE, trackers, entities.size());
			} else {
				// Other types are checked directly on their own ids.
				entityRolePerms = getEntitySubscriptionPermissions(user, entityTypeId, PersistenceUtils.grabIdSet(new Collection[]{entities}));
			}					
		}

		return entityRolePerms;
	}	
	
	/**
	 * Find all notifications to a specified project and directory and transform it to ArtifactSubscription (a Map {key = entityId, value
	 * = subscriptionObject}). If there's no subscription the Map should be empty.
	 * @param user belongs to these subscriptions
	 * @param projectId to the subscription specific project
	 * @param directoryId parent directory of the artifacts
	 * @return Map of subscriptions in this directory or empty
	 */
	public Map<Integer, SubscriptionDto> findDirectoryContentSubscriptions(UserDto user, Integer projectId, Integer directoryId) {
		Map<Integer, SubscriptionDto> subscriptions = Collections.emptyMap();
		
		if (user != null && user.getId() != null && projectId != null) {
			// A missing permission entry counts as not editable.
			Boolean editable = getEntitySubscriptionPermissions(user, EntityCache.PROJECT_TYPE, Collections.singleton(projectId)).get(projectId);
			// Notifications are looked up for the user and for the user's roles in the project.
			// The returned map creates candidates on lookup when editable.
			List<ArtifactNotificationConfigDto> notifications = artifactDao.findArtifactNotifications(projectId, directoryId, Collections.singleton(user), EntityCache.getInstance(user).getUserProjectRoles(projectId));
			// The map returned here creates entries lazily from get, see ArtifactSubscriptions.
			subscriptions = new ArtifactSubscriptions(projectId, directoryId, user, editable != null ? editable : false, notifications);
		}
		
		return subscriptions;
	}
	
	/**
	 * Find all notifications to a specified documents and transform it to a Map {key = entityId, value
	 * = subscriptionObject}. Documents the user may subscribe to without an existing subscription get a candidate subscription containing
	 * the searched user as a subscriber, editable but not subscribed.
	 * @param artifacts the selected nodes that we're going to check
	 * @param user the subscriber
	 * @param roleIds a collection of the current user roles
	 * @param artifactRolePerms the calculated permissions of the user to the documents
	 * @return Map of subscriptions or empty
	 */
	protected Map<Integer, SubscriptionDto> findArtifactSubscriptions(Collection<? extends IdentifiableDto> artifacts, UserDto user, Collection<Integer> roleIds, Map<Integer, Boolean> artifactRolePerms) {
		Map<Integer, List<ArtifactNotificationConfigDto>> subscriptions = artifactDao.findArtifactNotificationConfig(artifacts, Collections.singleton(user), roleIds);
		Map<Integer, SubscriptionDto> result = new HashMap<Integer, SubscriptionDto>(subscriptions.size());
		
		for (Map.Entry<Integer, List<ArtifactNotificationConfigDto>> entry : subscriptions.entrySet()) {
			Boolean editable = artifactRolePerms.get(entry.getKey());
			// An id without a permission entry counts as not editable.
			boolean canSubscribe = editable != null ? editable : false;

			SubscriptionDto subscription = new SubscriptionDto();
			subscription.setReadEventSetting(new Setting());
			subscription.setWriteEventSetting(new Setting());
			subscription.setSubscriber(user);
			
			for (ArtifactNotificationConfigDto notification : entry.getValue()) {
				if (notification.getUser() == null) {
					// A row for one of the user's roles marks the subscription subscribed but not
					// editable. A single such row locks the whole entity even when the user has
					// permission. Rows for roles the user does not hold are skipped.
					if (notification.getRole() != null && roleIds != null && roleIds.contains(notification.getRole().getId())) {
						canSubscribe = false;
					} else {
						continue;
					}
				}

				// Each counted row overwrites the subject, so the last counted row wins. If every
				// row is skipped, the subject stays null, yet the entry is still put into the
				// result.
				subscription.setSubject(notification.getArtifact());
				
				if (notification.isSubscribed(1)) {
					subscription.getReadEventSetting().setSubscribed(true);
				}

				if (notification.isSubscribed(2)) {
					subscription.getWriteEventSetting().setSubscribed(true);
				}
			}

			subscription.getReadEventSetting().setEditable(canSubscribe);
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			
			result.put(entry.getKey(), subscription);
		}
		
		// Candidates include read event settings, because artifacts have read and write events.
		return addCandidateSubscriptions(result, user, artifactRolePerms, ArtifactDto.class, true);
	}

	/**
	 * Find all notifications to the items of a specified tracker and transform it to TrackerItemSubscription (a Map {key = entityId, value
	 * = subscriptionObject}). If there's no subscription the Map should be empty.
	 * @param user belongs to these subscriptions
	 * @param tracker the tracker of the items
	 * @return Map of subscriptions in this tracker or empty
	 */
	public Map<Integer, SubscriptionDto> findTrackerItemSubscriptions(UserDto user, TrackerDto tracker) {
		Map<Integer, SubscriptionDto> subscriptions = Collections.emptyMap();
		
		if (user != null && user.getId() != null && tracker != null && tracker.getId() != null) {
			Map<Integer, Boolean> trackerRolePerms = findEntitySubscriptionPermissions(user, EntityCache.TRACKER_TYPE, PersistenceUtils.createSingleItemList(tracker));
			
			// Without a permission entry, the immutable empty map is returned and no notifications
			// are queried.
			if (trackerRolePerms != null && trackerRolePerms.size() > 0) {
				Boolean editable = trackerRolePerms.get(tracker.getId());
				List<TrackerNotificationDto> notifications = trackerDao.findTrackerItemNotifications(tracker, user);
				subscriptions = new TrackerItemSubscriptions(tracker, user, editable != null ? editable : false, notifications);
			}
		}
		
		return subscriptions;
	}
	
	/**
	 * Gets the subscriptions of a tracker/tracker item to the user but if no permission on the corresponding
	 * permission flags, these won't appear.
	 * @param type from which we search for an ID, 'trackers' or 'items'
	 * @param ids of trackers or trackerItems
	 * @param user requesting user from who we need the subscriptions
	 * @param roleIds of the current project to loop through
	 * @param idRolePerms modifying/subscription permission for an id
	 * @return Map of subscription
	 */
	protected Map<Integer, SubscriptionDto> findTrackerSubscriptions(String type, Collection<? extends IdentifiableDto> ids, UserDto user, Collection<Integer> roleIds, Map<Integer, Boolean> idRolePerms) {
		Map<Integer, List<TrackerNotificationDto>> subscriptions = trackerDao.findTrackerNotifications(type, ids, PersistenceUtils.createSingleItemList(user), roleIds);
		Map<Integer, SubscriptionDto> result = new HashMap<Integer, SubscriptionDto>(subscriptions.size());
		
		for (Map.Entry<Integer, List<TrackerNotificationDto>> entry : subscriptions.entrySet()) {
			Boolean editable = idRolePerms.get(entry.getKey());
			boolean canSubscribe = editable != null && editable;

			SubscriptionDto subscription = new SubscriptionDto();
			subscription.setWriteEventSetting(new Setting());
			subscription.setSubscriber(user);
			
			for (TrackerNotificationDto notification : entry.getValue()) {
				if (notification.getUser() == null) {
					// Same rule as for artifacts: a matching role row locks the subscription, and
					// foreign role rows are ignored.
					if (notification.getRole() != null && roleIds != null && roleIds.contains(notification.getRole().getId())) {
						canSubscribe = false;
					} else {
						continue;
					}
				}
				
				if ("items".equals(type)) {
					subscription.setSubject(notification.getTrackerItem());
				} else {
					// For the tracker-level query, the tracker is reached through the row's item,
					// so every row must carry an item with its tracker.
					subscription.setSubject(notification.getTrackerItem().getTracker());
				}
				
				if (Boolean.TRUE.equals(notification.getNotified())) {
					subscription.getWriteEventSetting().setSubscribed(true);
				}
			}
			
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			result.put(entry.getKey(), subscription);
		}
		
		// Tracker and repository candidates get only a write event setting.
		return addCandidateSubscriptions(result, user, idRolePerms, "items".equals(type) ? TrackerItemDto.class : TrackerDto.class, false);
	}
	
	/**
	 * Find all subscribers of the specified repositories and transform them to a Map {key = entityId, value
	 * = subscriptionObject}. Repositories the user may subscribe to without an existing subscription get a candidate subscription containing
	 * the searched user as a subscriber, editable but not subscribed.
	 * @param repositories the selected nodes that we're going to check
	 * @param user the subscriber
	 * @param roleIds a collection of the current user roles
	 * @param repositoryRolePerms the calculated permissions of the user to the repositories
	 * @return Map of subscriptions to the whole repository's changesets or empty
	 */
	protected Map<Integer, SubscriptionDto> findRepositorySubscriptions(Collection<? extends IdentifiableDto> repositories, UserDto user, Collection<Integer> roleIds, Map<Integer, Boolean> repositoryRolePerms) {
		Map<ScmRepositoryDto, List<NamedDto>> subscriptions = scmRepositoryDao.getSubscribers(user, repositories);
		Map<Integer, SubscriptionDto> result = new HashMap<Integer, SubscriptionDto>(subscriptions.size());

		for (Map.Entry<ScmRepositoryDto, List<NamedDto>> entry : subscriptions.entrySet()) {
			ScmRepositoryDto repository = entry.getKey();
			Boolean editable = repositoryRolePerms.get(repository.getId());
			boolean canSubscribe = editable != null && editable;
			boolean isSubscribed = false;
			
			for (NamedDto subscriber : entry.getValue()) {
				if (subscriber instanceof UserDto) {
					if (user.equals(subscriber)) {
						isSubscribed = true;
					}
				} else if  (subscriber instanceof RoleDto && roleIds != null && roleIds.contains(subscriber.getId())) {
					isSubscribed = true;
					canSubscribe = false;
				}
			}
			
			SubscriptionDto subscription = new SubscriptionDto();
			subscription.setSubject(entry.getKey());
			subscription.setSubscriber(user);
			subscription.setWriteEventSetting(new Setting());
			subscription.getWriteEventSetting().setSubscribed(isSubscribed);
			subscription.getWriteEventSetting().setEditable(canSubscribe);
			
			result.put(repository.getId(), subscription);
		}
		
		return addCandidateSubscriptions(result, user, repositoryRolePerms, ScmRepositoryDto.class, false);
	}

	/**
	 * Completes the subscriptions with editable candidate subscriptions for every object the user may subscribe to but has no subscription yet.
	 * The subject of a candidate subscription is a new instance of the requested class carrying only the object ID.
	 * @param subscriptions already gathered subscriptions
	 * @param user subscriber
	 * @param objRolePerms subscription permissions by object ID
	 * @param objClass the class of the subject objects
	 * @param withReadEvent whether the candidates get a read event setting too
	 * @return the subscriptions completed with the candidate subscriptions
	 */
	@SuppressWarnings("deprecation")
	protected Map<Integer, SubscriptionDto> addCandidateSubscriptions(Map<Integer, SubscriptionDto> subscriptions, UserDto user, Map<Integer, Boolean> objRolePerms, Class<? extends IdentifiableDto> objClass, boolean withReadEvent) {
		for (Map.Entry<Integer, Boolean> entry : objRolePerms.entrySet()) {
			// A candidate is added only for ids whose permission is explicitly TRUE and that have
			// no gathered subscription yet. Existing subscriptions are never overwritten.
			if (entry.getValue() != null && entry.getValue() && !subscriptions.containsKey(entry.getKey())) {
				try {
					// This needs an accessible no-argument constructor. If instantiation fails,
					// only that candidate is skipped and logged; the remaining ids are still
					// processed.
					IdentifiableDto subject = objClass.newInstance();
					SubscriptionDto subscription = new SubscriptionDto();
					
					subscription.setWriteEventSetting(new Setting());
					subscription.getWriteEventSetting().setEditable(true);
					subscription.setSubscriber(user);
					subscription.setSubject(subject);
					subject.setId(entry.getKey());
					
					if (withReadEvent) {
						subscription.setReadEventSetting(new Setting());
						subscription.getReadEventSetting().setEditable(true);
					}

					// The incoming map can be an immutable empty map, so a fresh HashMap replaces
					// it before the first put. The returned map can therefore be a different
					// instance from the argument, and callers must use the return value.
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
	 * Checks for permission to the provided entities then creates or updates the related artifact notification config, tracker notification or SCM repository subscriber list of the user.
	 *
	 * @param user subscriber {@link UserDto}
	 * @param entityTypeId used by {@link #findEntitySubscriptionPermissions} and {@link #checkEntity(Integer, IdentifiableDto)}
	 * @param entities to be subscribed
	 * @param writeSubscribed whether the user should be subscribed to write events or not
	 * @see #checkEntity(Integer, IdentifiableDto)
	 */
	public void updateSubscriptions(UserDto user, Integer entityTypeId, Collection<? extends IdentifiableDto> entities, boolean writeSubscribed) {
		if (user != null && entityTypeId != null && entities != null && !entities.isEmpty()) {
			// Entities without a TRUE entry are logged and skipped; the others are still
			// processed.
			Map<Integer, Boolean> entityRolePerms = findEntitySubscriptionPermissions(user, entityTypeId, entities);

			for (IdentifiableDto entity : entities) {
				Integer entityId = entity.getId();
				Boolean editable = entityRolePerms.get(entityId);
				
				if (editable == null || !editable.booleanValue()) {
					log.info("User " + user + " has no permission to " + (writeSubscribed ? "subscribe to " : "unsubscribe from ") + "entity type " + entityTypeId + " #" + entityId);
				} else {
					log.debug((writeSubscribed ? "Subscribing to " : "Unsubscribing from ") + "entity type " + entityTypeId + " #" + entityId);

					switch (entityTypeId) {
					case 3:
					case 4:
						TrackerDto             tracker             = new TrackerDto();
						// Tracker-level notifications are stored as an item that carries only its
						// tracker. The item id is left unset.
						TrackerItemDto         dummyItem           = new TrackerItemDto();
						TrackerNotificationDto trackerNotification = new TrackerNotificationDto();

						tracker.setId(entityId);
						dummyItem.setTracker(tracker);
						trackerNotification.setTrackerItem(dummyItem);
						trackerNotification.setUser(user);
						trackerNotification.setNotified(writeSubscribed);
						
						trackerDao.setNotificationConfig(PersistenceUtils.createSingleItemList(trackerNotification));
						
						break;
					case 9:
						TrackerNotificationDto itemNotification = new TrackerNotificationDto();
						TrackerItemDto         item             = (TrackerItemDto)checkEntity(entityTypeId, entity);
						
						itemNotification.setTrackerItem(item);
						itemNotification.setUser(user);
						itemNotification.setNotified(writeSubscribed);
						
						trackerDao.setNotificationConfig(PersistenceUtils.createSingleItemList(itemNotification));
						
						break;
					case 5:
						ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();
						
						notification.setArtifact((ArtifactDto)checkEntity(entityTypeId, entity));
						notification.setUser(user);

						List<ArtifactNotificationConfigDto> userBasedArtifactSubscriptions = artifactDao.findNotificationConfigByArtifact(notification.getArtifact(), PersistenceUtils.createSingleItemList(user.getId()));

						// keep an existing read event subscription
						if (userBasedArtifactSubscriptions != null && userBasedArtifactSubscriptions.size() > 0 && userBasedArtifactSubscriptions.get(0).isSubscribed(1)) {
							notification.subscribe(1);
						}
						
						// When unsubscribing, the write flag is simply not set, which removes
						// write events while keeping read events.
						if (writeSubscribed) {
							notification.subscribe(2);
						}
						
						artifactDao.setNotificationConfig(PersistenceUtils.createSingleItemList(notification));

						break;
					case 18:
						// The list is copied before any change, so the list returned by the DAO is
						// never modified in place. setSubscribers is called only when membership
						// actually changes, so repeating a request makes no write.
						List<NamedDto> subscribers = scmRepositoryDao.getSubscribers(null, entityId);
						
						if (writeSubscribed) {
							// Membership is decided by UserDto.equals.
							if (!subscribers.contains(user)) {
								subscribers = new ArrayList<>(subscribers);
								subscribers.add(user);
								scmRepositoryDao.setSubscribers(scmRepositoryDao.findById(entityId), subscribers);
							}
						} else {
							if (subscribers.contains(user)) {
								subscribers = new ArrayList<>(subscribers);
								subscribers.remove(user);
								scmRepositoryDao.setSubscribers(scmRepositoryDao.findById(entityId), subscribers);
							}
						}
					    
					    break;
					default:
						log.warn("Subscribing entity type " + entityTypeId + " is not supported");
					}
				}
			}
		}
	}

	/**
	 * Wrapper function for {@link #updateSubscriptions}.
	 * @param user subscriber {@link UserDto}
	 * @param entityTypeId entity type for the permission check and {@link #checkEntity}
	 * @param entity subject {@link IdentifiableDto}
	 * @param writeSubscribed whether the user should be subscribed to write events or not
	 * @see #updateSubscriptions
	 */
	public void updateSubscription(UserDto user, Integer entityTypeId, IdentifiableDto entity, boolean writeSubscribed) {
		if (entity != null && entity.getId() != null) {
			// checkEntity runs first so the permission check sees the item's tracker or the
			// artifact's type and project.
			updateSubscriptions(user, entityTypeId, PersistenceUtils.createSingleItemList(checkEntity(entityTypeId, entity)), writeSubscribed);
		}
	}

	/**
	 * Depending on the entity type, checks whether the entity carries enough data (the tracker of a tracker item, the type of an artifact). If not, it loads the missing data from the DB.
	 *
	 * @param entityTypeId
	 * @param entity
	 * @return the completed {@link IdentifiableDto}
	 */
	protected IdentifiableDto checkEntity(Integer entityTypeId, IdentifiableDto entity) {
		if (entityTypeId != null && entity != null && entity.getId() != null) {
			
			if (EntityCache.TRACKER_ITEM_TYPE.equals(entityTypeId)) {
				// An item without its tracker is replaced by a new instance whose tracker is
				// loaded by item id. The caller's object is not changed.
				if (!(entity instanceof TrackerItemDto) || ((TrackerItemDto)entity).getTracker() == null) {
					TrackerItemDto item = new TrackerItemDto();
					
					item.setId(entity.getId());
					item.setTracker(trackerDao.findByItemId(entity.getId()));
					
					entity = item;
				}
			} else if (EntityCache.ARTIFACT_TYPE.equals(entityTypeId)) {
				// An artifact without its type is replaced by the instance loaded from the DB.
				if (!(entity instanceof ArtifactDto) || ((ArtifactDto)entity).getTypeId() == null) {
					entity = artifactDao.findById(entity.getId());
				}
			}
		}
		
		return entity;
	}
}
