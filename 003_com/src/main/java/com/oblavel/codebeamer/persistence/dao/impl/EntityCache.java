package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.ReferableDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ResourceCache;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Software cache which contains user specific permission data and may access only the
 * session specific cached data. Therefore the user is not required in the method signatures.
 */
public class EntityCache extends ResourceCache {

	//
	// variables
	//

	private static final EntityResolver entityResolver = EntityResolver.getInstance();

	/**
	 * Type of object being accessed when using the cache
	 */
	public static final Integer USER_TYPE               = AclCache.USER_TYPE;
	public static final Integer ROLE_TYPE               = AclCache.ROLE_TYPE;
	public static final Integer PROJECT_TYPE            = AclCache.PROJECT_TYPE;
	public static final Integer ARTIFACT_TYPE           = 5;
	public static final Integer TRACKER_TYPE            = 3;
	public static final Integer TRACKER_ITEM_TYPE       = 9;
	public static final Integer TRACKER_ITEM_COMMENT_TYPE = 10;
	public static final Integer TRACKER_ITEM_ATTACHMENT_TYPE = 12;
	public static final Integer FORUM_TYPE              = 4;
	public static final Integer FORUM_POST_TYPE         = 11;
	public static final Integer BUILD_TYPE              = 6;
	public static final Integer SOURCE_TYPE             = 7;

	/**
	 * The owner user. May be null for system user session
	 */
	private UserDto user;

	/**
	 * Cache for resolving permission related objects. Also used by the super class to store its objects.
	 */
	private AclCache aclCache;

	/**
	 * Cache for the Dtos requesting by their ID's
	 * leave these maps initially null, to avoid creating empty maps
	 */
	private Map<Integer, Map<Integer, NamedDto>> referenceCache;


	//
	// public interface
	//

	/**
	 * Returns the user specific cache for resolving permission related objects and data
	 * @param user the owner user of the cache
	 * @return cache instance belonging to the provided user
	 */
	public static EntityCache getInstance(UserDto user) {
		// Without a current session a throwaway SessionCache is built and used as this cache's ACL
		// cache. It is not installed as the current instance, so a later call without a session
		// gets a different cache.
		EntityCache cache = null;
		SessionCache session = SessionCache.getInstance();
		if (session != null) {
			cache = session.getEntityCache(user);
		} else {
			// create temporary session cache
			cache = new EntityCache(user,
					session = new SessionCache());
			session.addEntityCache(cache);
		}
		return cache;
	}

	/**
	 * Creates the user and session specific cache for resolving permission related objects and data
	 * Do not call directly, use #getInstance(user) only.
	 * @param user
	 */
	protected EntityCache(UserDto user, AclCache aclCache) {
		this.user = user;
		this.aclCache = aclCache;
	}

	public UserDto getUser() {
		return this.user;
	}

	public void setUser(UserDto user) {
		// A different user invalidates everything, since the cached dtos passed that user's
		// permission checks. Setting the same user again keeps the cache.
		if (!IdentifiableDto.equals(user, this.user)) {
			this.user = user;
			clear();
		}
	}

	/**
	 * Returns the underlying ACL cache for this user session cache
	 * @return the internal AclCache instance, or the session cache itself when the cache is shared in the session
	 */
	public AclCache getAclCache() {
		return aclCache;
	}

	public List<RoleDto> getUserGroups() {
		return getAclCache().getUserGroups(this.user);
	}

	public List<RoleDto> getUserProjectRoles(Integer projId) {
		return getAclCache().getUserProjectRoles(this.user, projId);
	}

	public Map<Integer, List<RoleDto>> getUserProjectRoles(Collection<Integer> projIds) {
		return getAclCache().getUserProjectRoles(this.user, projIds);
	}

	public Map<Integer, List<RoleDto>> getAllUserProjectRoles() {
		return getAclCache().getAllUserProjectRoles(this.user);
	}

	public List<RoleDto> getUserObjectRoles(Integer typeId, Integer objId) {
		List<RoleDto> roles = Collections.emptyList();
		// Without a user, type or id, the result is an empty immutable list. Project roles are
		// read directly, while other types first resolve the object through this cache, which may
		// return null if the object is undefined.
		if ((user != null) && (typeId != null) && (objId != null)) {
			if (PROJECT_TYPE.equals(typeId)) {
				roles = getAclCache().getUserProjectRoles(this.user, objId);
			} else {
				NamedDto object = get(typeId, objId);
				roles = getAclCache().getUserObjectRoles(this.user, object);
			}
		}
		return roles;
	}

	public List<RoleDto> getUserObjectRoles(NamedDto object) {
		return getAclCache().getUserObjectRoles(this.user, object);
	}

	public boolean isProjectAdmin(Integer projId) {
		return getAclCache().isProjectAdmin(this.user, projId);
	}

	public boolean isSystemAdmin() {
		return getAclCache().isSystemAdmin(this.user);
	}

	public boolean isUserInList(List<? extends IdentifiableDto> list, Integer projId) {
		return getAclCache().isUserInList(this.user, list, projId);
	}

	/**
	 * Returns the set of permissions which contains the system-level and general project-level permissions of the user.
	 */
	public Set<String> getUserPermissions() {
		return getAclCache().getUserPermissions(this.user);
	}

	public Set<String> getUserPermissions(GroupDto group) {
		return getAclCache().getUserPermissions(this.user, group);
	}

	public Set<String> getUserPermissions(Integer typeId, Integer objId) {
		return getAclCache().getUserPermissions(this.user, typeId, objId);
	}

	public Map<Integer, Set<String>> getUserPermissions(Integer typeId, Collection<Integer> objIds) {
		return getAclCache().getUserPermissions(this.user, typeId, objIds);
	}

	/**
	 * Get the cache entry handler (DAO) for the specified object type
	 * @param typeId type of the resource
	 * @return permission handler DAO
	 */
	public CacheEntryHandler getCacheEntryHandler(Integer typeId) {
		if (typeId != null) {
			ReferableDao<?> dao = entityResolver.getReferableDao(typeId);
			if (dao instanceof CacheEntryHandler) {
				return (CacheEntryHandler)dao;
			}
		}
		return null;
	}

	/**
	 * Prepare a bulk permission check for the specified objects
	 * @param handler permission handler DAO
	 * @param objects the objects which will be checked for permission
	 */
	protected void preparePermissionCheck(CacheEntryHandler handler, Collection objects) {
		if ((handler != null) && (objects != null) && !objects.isEmpty()) {
			handler.preparePermissionCheck(this, objects);
		}
	}

	/**
	 * Checks the permissions for the specified object and creates a new cache entry when permission is
	 * granted to read the dto.
	 * @param object dto which was requested (be sure to explicitly select the fields that are recommended to query)
	 * @return the original dto passed, a new dto instance, or null if permission denied
	 */
	protected <T extends NamedDto> T createCacheEntry(CacheEntryHandler<T> handler, T object) {
		if ((handler != null) && (object != null) && (object.getId() != null)) {
			// check permissions
			if ((user == null) || (object = handler.checkPermissions(this, object)) != null) {
				// create cache entry
				object = handler.createCacheEntry(this, object);
			}
		}
		return object;
	}


	//
	// IdentifiableDto cache
	//

	protected Map<Integer, NamedDto> getCachedReferences(Integer typeId, boolean createIfNotExists) {
		Map<Integer, NamedDto> objCache = null;
		if (typeId != null) {
			// Roles are not kept in referenceCache. They come from the ACL cache's role map, so
			// createIfNotExists has no effect for ROLE_TYPE.
			if (ROLE_TYPE.equals(typeId)) {
				objCache = getAclCache().getRoleCache();
			} else {
				if (createIfNotExists) {
					// The outer map is created lazily. The branch that creates it skips the lookup
					// because a fresh map cannot contain the type yet.
					if (referenceCache == null) {
						referenceCache = new HashMap<Integer, Map<Integer, NamedDto>>(8);
					} else {
						objCache = referenceCache.get(typeId);
					}
					if (objCache == null) {
						referenceCache.put(typeId, objCache = new HashMap<Integer, NamedDto>(32));
					}
				} else if (referenceCache != null) {
					objCache = referenceCache.get(typeId);
				}
			}
		}
		return objCache;
	}

	protected void clearCachedReferences(Integer typeId) {
		Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
		if (cache != null) {
			cache.clear();
		}
	}

	protected NamedDto getCachedReference(Integer typeId, Integer objId) {
		Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
		return (cache != null) && (objId != null) ? cache.get(objId) : null;
	}

	public boolean containsKey(Integer typeId, Integer objId) {
		Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
		return (cache != null) && (objId != null) ? cache.containsKey(objId) : false;
	}

	/**
	 * The result is the intersection of objIds with the cached keys, including undefined entries.
	 * If nothing applies, an immutable empty set is returned.
	 */
	public Set<Integer> containsKeys(Integer typeId, Collection<Integer> objIds) {
		Set<Integer> existing = Collections.emptySet();
		if ((typeId != null) && (objIds != null) && !objIds.isEmpty()) {
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
			if ((cache != null) && !cache.isEmpty()) {
				existing = new HashSet<Integer>(objIds);
				existing.retainAll(cache.keySet());
			}
		}
		return existing;
	}

	/**
	 * The result is a new modifiable set unless the input is null or empty, in which case an
	 * immutable empty set is returned. For example, ids {1,2,3} with {2} cached give {1,3}.
	 */
	public Set<Integer> missingKeys(Integer typeId, Collection<Integer> objIds) {
		Set<Integer> missing = Collections.emptySet();
		if ((typeId != null) && (objIds != null) && !objIds.isEmpty()) {
			missing = new HashSet<Integer>(objIds);
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
			if ((cache != null) && !cache.isEmpty()) {
				missing.removeAll(cache.keySet());
			}
		}
		return missing;
	}

	protected <T extends NamedDto> T put(Integer typeId, Integer objId, T object) {
		if ((typeId != null) && (objId != null)) {
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, true);
			if ((object != null) && (object.getId() != null)) {
				CacheEntryHandler<T> handler = getCacheEntryHandler(typeId);
				preparePermissionCheck(handler, PersistenceUtils.createSingleItemList(object));
				object = createCacheEntry(handler, object);
			}
			// A null or id-less object is still stored under objId, which records that id as
			// undefined.
			cache.put(objId, object);
		}

		return object;
	}

	public <T extends NamedDto> T put(Integer typeId, T object) {
		if ((typeId != null) && (object != null)) {
			object = put(typeId, object.getId(), object);
		}
		return object;
	}

	// TODO: consider class typed put (with object first)?

	public <T extends NamedDto> T put(T object) {
		if ((object != null) && (object.getId() != null)) {
			Integer typeId = GroupTypeClassUtils.objectToGroupType(object);
			object = put(typeId, object);
		}
		return object;
	}

	public <T extends NamedDto> List<T> put(Integer typeId, Collection<T> objects) {
		return put(typeId, null, objects);
	}

	public <T extends NamedDto> List<T> put(Integer typeId, Set<Integer> objIds, Collection<T> objects) {
		List<T> result = Collections.emptyList();
		if (typeId != null) {
			if ((objects != null) && !objects.isEmpty()) {
				Map<Integer, NamedDto> cache = getCachedReferences(typeId, true);
				CacheEntryHandler<T> handler = getCacheEntryHandler(typeId);
				preparePermissionCheck(handler, objects);

				result = new ArrayList<T>(objects.size());
				for (T object : objects) {
					Integer objId = object.getId();
					if (objId != null) {
						// undefined, filtered and real items put into cache
						object = createCacheEntry(handler, object);
						// The entry is stored even when the handler returns null, which caches a
						// permission-denied or filtered item as undefined. Only non-null results
						// reach the returned list.
						cache.put(objId, object);
						// non-undefined real items added to result
						if (object != null) {
							result.add(object);
						}

						// preparation for "missing" handling below
						if ((objIds != null) && !objIds.isEmpty()) {
							objIds.remove(objId);
						}
					}
				}
			}

			// Only ids not yet cached are marked undefined. The ids handled in the loop above were
			// already removed from the caller's set, and the caller's set is mutated in place, so
			// pass a modifiable copy. With a null objIds, missingKeys returns an empty set and
			// nothing is marked.
			objIds = missingKeys(typeId, objIds);
			if ((objIds != null) && !objIds.isEmpty()) {
				Map<Integer, NamedDto> cache = getCachedReferences(typeId, true);
				for (Integer objId : objIds) {
					// "undefined" items put into cache
					cache.put(objId, null);
				}
			}
		}
		return result;
	}

	public void load(Integer typeId, Collection<Integer> objIds) {
		// load part of the current request
		if ((typeId != null) && (objIds != null) && !objIds.isEmpty()) {
			Set<Integer> missingIds = missingKeys(typeId, objIds);
			if (!missingIds.isEmpty()) {
				Collection<? extends ReferableDto> dtos = resolve(typeId, missingIds);

				// resolving may already have put some of the ids into the cache
				missingIds = missingKeys(typeId, objIds);
				if (!missingIds.isEmpty()) {
					Map<Integer, NamedDto> cache = getCachedReferences(typeId, true);
					if ((dtos != null) && !dtos.isEmpty()) {
						// create single cache entry handler for better performance
						CacheEntryHandler handler = getCacheEntryHandler(typeId);
						preparePermissionCheck(handler, dtos);
						for (ReferableDto dto : dtos) {
							if (dto instanceof NamedDto) {
								NamedDto object = (NamedDto)dto;
								// Removing from missingIds both filters out dtos that were already
								// cached and drops duplicate ids in the resolved collection, so
								// each id gets at most one cache entry.
								if ((object.getId() != null) && missingIds.remove(object.getId())) {
									// the object has been successfully resolved
									cache.put(object.getId(), createCacheEntry(handler, object));
								}
							}
						}
					}
					// Whatever was requested but not returned becomes an explicit null entry.
					// Later calls then treat it as known-undefined instead of querying again.
					if (!missingIds.isEmpty()) {
						for (Integer objId : missingIds) {
							// undefined items will be put into the cache
							cache.put(objId, null);
						}
					}
				}
			}
		}
	}

	public NamedDto get(Integer typeId, Integer objId) {
		NamedDto result = null;
		if ((typeId != null) && (objId != null)) {
			result = getCachedReference(typeId, objId);
			// A null result is only re-resolved when the id is absent. A stored null is an earlier
			// negative result and is returned as null without hitting the resolver again.
			if ((result == null) && !containsKey(typeId, objId)) {
				ReferableDto resolved = resolve(typeId, objId);
				// The resolver may populate this cache itself while resolving. If it did, its
				// entry wins and put is skipped, so the handler does not run a second permission
				// check and entry creation on the same object.
				if (containsKey(typeId, objId)) {
					// cache has been updated by the resolve() method
					result = getCachedReference(typeId, objId);
				} else {
					// undefined or created dtos put into cache
					result = put(typeId, objId, (resolved instanceof NamedDto ? (NamedDto)resolved : null));
				}
			}
		}
		return result;
	}

	public <T extends NamedDto> List<T> get(Class<T> type, Collection<Integer> objIds) {
		List<T> result = Collections.emptyList();

		Integer typeId = GroupTypeClassUtils.classToGroupType(type);
		if ((typeId != null) && (objIds != null) && !objIds.isEmpty()) {
			// load the missing items
			load(typeId, objIds);

			Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
			if ((cache != null) && !cache.isEmpty()) {
				// The capacity is capped by both sizes. For example, 100 requested ids against 10
				// cached entries allocate room for 10.
				result = new ArrayList<T>(Math.min(objIds.size(), cache.size()));
				for (Integer objId : objIds) {
					NamedDto dto = cache.get(objId);
					// isInstance is false for null, so undefined entries and entries of another
					// class are skipped.
					if (type.isInstance(dto)) {
						// "undefined" and other type-wise non-resolvable items are not returned
						result.add(type.cast(dto));
					}
				}
				// The result follows the dtos' natural ordering, not the order of objIds.
				if (result.size() > 1) {
					// TODO: must we preserve the original order like a sorted set?
					Collections.sort(result);
				}
			}
		}
		return result;
	}

	public <T extends NamedDto> List<T> getAll(Class<T> type) {
		List<T> result = Collections.emptyList();

		Integer typeId = GroupTypeClassUtils.classToGroupType(type);
		// getAll returns only what is already cached. It never loads from the resolver.
		Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
		if ((cache != null) && !cache.isEmpty()) {
			result = new ArrayList<T>(cache.size());
			for (NamedDto dto : cache.values()) {
				if ((dto != null) && type.isInstance(dto)) {
					// "undefined" and other type-wise non-resolvable items are not returned
					result.add(type.cast(dto));
				}
			}
		}
		return result;
	}

	public <T extends NamedDto> T get(T template) {
		T result = null;
		if ((template != null) && (template.getId() != null)) {
			Integer typeId = GroupTypeClassUtils.objectToGroupType(template);
			result = (T)get(typeId, template.getId());
		}
		return result;
	}

	/**
	 * Removes the cached dto object of the specified template. Also clears the permission of the object.
	 * This does not affect the underlying database objects.
	 * @param object
	 */
	public <T extends NamedDto> T remove(T object) {
		T result = null;
		if ((object != null) && (object.getId() != null)) {
			Integer typeId = GroupTypeClassUtils.objectToGroupType(object);
			result = (T)remove(typeId, object.getId());
		}
		return result;
	}


	public NamedDto remove(Integer typeId, Integer objId) {
		NamedDto result = null;
		if ((typeId != null) && (objId != null)) {
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
			if (cache != null) {
				result = cache.remove(objId);
			}
			// ACL data for the object is dropped even when no dto was cached for it.
			getAclCache().remove(typeId, objId);
		}
		return result;
	}

	public void remove(Integer typeId, Collection<Integer> objIds) {
		if ((typeId != null) && (objIds != null) && !objIds.isEmpty()) {
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
			if (cache != null) {
				for (Integer objId : objIds) {
					cache.remove(objId);
				}
			}

			getAclCache().remove(typeId, objIds);
		}
	}

	public Map<Integer, NamedDto> removeAll(Integer typeId) {
		// ACL data is dropped before the null check. A null typeId is still passed to the ACL
		// cache.
		getAclCache().removeAll(typeId);
		if (typeId != null) {
			if (referenceCache != null) {
				return referenceCache.remove(typeId);
			}
		}
		return null;
	}

	protected ReferableDto resolve(Integer typeId, Integer objId) {
		ReferableDto resolved = null;

		// resolve in the current session
		SessionCache session = SessionCache.getInstance();
		// Resolution must see the session this cache belongs to. When the ACL cache is a
		// SessionCache other than the current thread's one, it is installed for the duration of
		// the call. The finally block restores the previous one even if the resolver throws.
		SessionCache context = aclCache instanceof SessionCache ? (SessionCache)aclCache : null;
		boolean switchContext = (context != null) && (context != session);
		try {
			if (switchContext) {
				SessionCache.setInstance(context);
			}
			resolved = entityResolver.resolve(user, typeId, objId);

		} finally {
			if (switchContext) {
				SessionCache.setInstance(session);
			}
		}

		return resolved;
	}

	protected Collection<? extends ReferableDto> resolve(Integer typeId, Collection<Integer> objIds) {
		Collection<? extends ReferableDto> resolved = Collections.emptyList();

		// resolve in the current session
		SessionCache session = SessionCache.getInstance();
		SessionCache context = aclCache instanceof SessionCache ? (SessionCache)aclCache : null;
		boolean switchContext = (context != null) && (context != session);
		try {
			if (switchContext) {
				SessionCache.setInstance(context);
			}
			resolved = entityResolver.resolve(user, typeId, objIds);

		} finally {
			if (switchContext) {
				SessionCache.setInstance(session);
			}
		}

		return resolved;
	}

	/**
	 * Attempt to resolve a reference. The type is determined by the
	 * type information stored in the reference object.
	 *
	 * @param reference	Reference to resolve.
	 * @return			NamedDto representing reference or null when not resolvable.
	 */
	public NamedDto resolve(ReferenceDto reference) {
		NamedDto result = null;
		if (reference != null) {
			result = get(reference.getTypeId(), reference.getId());
			if (result instanceof ReferableDto) {
				reference.setDto((ReferableDto)result);
			}
		}
		return result;
	}

	/**
	 * Attempt to resolve a set of references. The type is determined by the
	 * type information stored in the reference object.
	 *
	 * @param references			Collection of references to resolve.
	 * @param removeUnresolved		remove unresolved references.
	 * @param accessors				accessors for obtaining references from the collection.
	 */
	@SuppressWarnings("unchecked")
	public <T> void resolve(Collection<T> references, boolean removeUnresolved, ReferenceAccessor<? super T>... accessors) {
		// References are grouped by type so each type is loaded in one batch before its dtos are
		// assigned.
		for (Map.Entry<Integer, List<ReferenceDto>> group : EntityResolver.groupReferences(references, accessors).entrySet()) {
			// pre-load all items, only referenced types are processed
			load(group.getKey(), PersistenceUtils.grabIds(group.getValue()));

			// assign the already loaded dto's for the referenced objects
			for (ReferenceDto reference : group.getValue()) {
				NamedDto resolved = getCachedReference(reference.getTypeId(), reference.getId());
				// Undefined entries and non-referable dtos leave the reference unresolved. Those
				// are the ones removed when removeUnresolved is true.
				if (resolved instanceof ReferableDto) {
					reference.setDto((ReferableDto)resolved);
				}
			}
		}
		// remove the unresolved references
		if (removeUnresolved) {
			EntityResolver.removeUnresolvedReferences(references, accessors);
		}
	}

	public void resolve(Collection<? extends ReferenceDto> references, boolean removeUnresolved) {
		resolve(references, removeUnresolved, EntityResolver.DummyAccessor);
	}

	public void resolveHolderRefs(Collection<? extends ReferenceHolderDto> holders, boolean removeUnresolved) {
		resolve(holders, removeUnresolved, ReferenceHolderDto.Accessor);
	}

	public UserDto getUser(Integer userId) {
		return (UserDto)get(USER_TYPE, userId);
	}

	public UserDto getUser(UserDto template) {
		return template != null ? getUser(template.getId()) : null;
	}

	public ProjectDto getProject(Integer projectId) {
		return (ProjectDto)get(PROJECT_TYPE, projectId);
	}

	public ProjectDto getProject(ProjectDto template) {
		return template != null ? getProject(template.getId()) : null;
	}

	public RoleDto getRole(Integer roleId) {
		return (RoleDto)get(ROLE_TYPE, roleId);
	}

	public RoleDto getRole(RoleDto template) {
		return template != null ? getRole(template.getId()) : null;
	}

	public TrackerDto getTracker(Integer trackerId) {
		return (TrackerDto)get(TRACKER_TYPE, trackerId);
	}

	public TrackerDto getTracker(TrackerDto template) {
		return template != null ? getTracker(template.getId()) : null;
	}

	public TrackerItemDto getTrackerItem(Integer itemId) {
		return (TrackerItemDto)get(TRACKER_ITEM_TYPE, itemId);
	}

	public TrackerItemDto getTrackerItem(TrackerItemDto template) {
		return template != null ? getTrackerItem(template.getId()) : null;
	}

	public ForumDto getForum(Integer forumId) {
		return (ForumDto)get(FORUM_TYPE, forumId);
	}

	public ForumDto getForum(ForumDto template) {
		return template != null ? getForum(template.getId()) : null;
	}

	public ForumPostDto getForumPost(Integer postId) {
		return (ForumPostDto)get(FORUM_POST_TYPE, postId);
	}

	public ForumPostDto getForumPost(ForumPostDto template) {
		return template != null ? getForumPost(template.getId()) : null;
	}

	public ArtifactDto getArtifact(Integer artifactId) {
		return (ArtifactDto)get(ARTIFACT_TYPE, artifactId);
	}

	public ArtifactDto getArtifact(ArtifactDto template) {
		return template != null ? getArtifact(template.getId()) : null;
	}

	//
	// interface methods
	//

	@Override
	public void clear() {
		// Inner maps are cleared before the outer map so any other holder of an inner map, such as
		// the result of removeAll, sees it emptied.
		if ((referenceCache != null) && !referenceCache.isEmpty()) {
			for (Map<Integer, NamedDto> cache : referenceCache.values()) {
				cache.clear();
			}
			referenceCache.clear();
		}
		super.clear();
	}

	@Override
	public void close() {
		// References are dropped after the superclass closes. A closed cache recreates its
		// reference map on the next put.
		super.close();
		user = null;
		referenceCache = null;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

}
