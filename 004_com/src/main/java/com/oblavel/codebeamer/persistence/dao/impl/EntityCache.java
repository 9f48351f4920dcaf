/*
 * Keeps a per-user cache of entities, keyed by numeric type code and id, on top of an AclCache
 * that answers role and permission queries. Lookups go through get and load. They check the
 * reference maps first, fetch misses from the EntityResolver under this cache's session context,
 * and pass the results through the type's CacheEntryHandler for permission checks before storing
 * them. Ids that could not be found, or that were denied, are stored as null entries so they are
 * not fetched again. References are resolved in batches per type to fill in their targets, and
 * changing the user, clear and close drop the cached entries.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.ReferableDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ResourceCache;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cached entities of a particular user.
 */
public class EntityCache extends ResourceCache {

	/**
	 * Options are stored per type code in cachingOptions; within this class they are only stored
	 * and reported, never acted on.
	 */
	public static enum Option {
		/** To load objects even if they are marked as deleted */
		IgnoreDeletedFlag,
		/** To prevent to load LOB objects */
		DontLoadLOBs,
		/** To truncate the LOB objects while loading */
		TruncateLOBs,
		/** To skip checking issue attachment permissions */
		DontCheckIssueAttachmentPermissions
	}

	/**
	 * Type codes key the reference maps and are passed to the resolver; the first three come from
	 * AclCache so both caches use the same codes.
	 */
	public static final Integer USER_TYPE = AclCache.USER_TYPE;
	public static final Integer ROLE_TYPE = AclCache.ROLE_TYPE;
	public static final Integer PROJECT_TYPE = AclCache.PROJECT_TYPE;

	/**
	 * The typed getters below cast whatever is cached under these codes to the matching DTO class.
	 */
	public static final Integer ARTIFACT_TYPE = Integer.valueOf(5);
	public static final Integer TRACKER_TYPE = Integer.valueOf(3);
	public static final Integer TRACKER_ITEM_TYPE = Integer.valueOf(9);
	public static final Integer FORUM_TYPE = Integer.valueOf(4);
	public static final Integer FORUM_POST_TYPE = Integer.valueOf(11);
	public static final Integer BUILD_TYPE = Integer.valueOf(6);
	public static final Integer SOURCE_TYPE = Integer.valueOf(7);
	public static final Integer REPOSITORY_TYPE = Integer.valueOf(18);

	/**
	 * Shared resolver that supplies both the DAOs used as cache entry handlers and the loading of
	 * missing objects.
	 */
	private static final EntityResolver entityResolver = EntityResolver.getInstance();

	/**
	 * The user whose view this cache holds; every ACL query and every resolver call passes it.
	 */
	private UserDto user;
	private AclCache aclCache;
	
	/**
	 * Maps type code to (id to object), created lazily. An id mapped to null was resolved but not
	 * found, or its permission check returned null, so get and load do not resolve it again. Role
	 * objects live in the ACL cache's role map instead.
	 */
	private Map<Integer,Map<Integer,NamedDto>> referenceCache;
	/**
	 * Options per type code, created on the first non-empty setOptions.
	 */
	private Map<Integer,EnumSet<Option>> cachingOptions;

	/**
	 * With a current SessionCache, the cache for the user is taken from it. Otherwise a new
	 * SessionCache is created, used as this cache's ACL cache and registered with it; resolve then
	 * makes it the current instance around each resolver call when it is not already current.
	 */
	public static EntityCache getInstance(UserDto u) {
		EntityCache cache = null;

		SessionCache session = SessionCache.getInstance();
		if (session != null) {
			cache = session.getEntityCache(u);
		} else {
			session = new SessionCache();
			cache = new EntityCache(u, session);
			session.addEntityCache(cache);
		}
		return cache;
	}

	protected EntityCache(UserDto user, AclCache aclCache) {
		this.user = user;
		this.aclCache = aclCache;
	}

	public UserDto getUser() {
		return user;
	}

	/**
	 * Compares with IdentifiableDto.equals, so an equal user keeps the entries. A different user
	 * triggers clear, since entries were permission-checked for the previous user.
	 */
	public void setUser(UserDto u) {
		if (!IdentifiableDto.equals(u, user)) {
			user = u;
			clear();
		}
	}

	/**
	 * Read-only view of the live map, or an empty map if no option was ever set; later setOptions
	 * calls show through the view.
	 */
	public Map<Integer,EnumSet<Option>> getOptions() {
		return cachingOptions != null ? Collections.unmodifiableMap(cachingOptions) : Collections.emptyMap();
	}

	/**
	 * Never returns null: an unknown or null type yields a new empty set. A stored set is returned
	 * itself, so changing it changes the cached options.
	 */
	public EnumSet<Option> getOptions(Integer type) {
		EnumSet<Option> options = null;

		if (type != null && cachingOptions != null && cachingOptions.size() > 0) {
			options = cachingOptions.get(type);
		}
		return options != null ? options : EnumSet.noneOf(Option.class);
	}

	public boolean hasOption(Integer type, Option opt) {
		EnumSet<Option> options = null;

		if (type != null && opt != null &&
				cachingOptions != null && cachingOptions.size() > 0) {
			options = cachingOptions.get(type);
		}
		return options != null ? options.contains(opt) : false;
	}

	/**
	 * Stores the options for a type and returns the set stored before, or null. An empty or null
	 * set removes the entry. Without merge, the caller's set itself is stored. With merge, the
	 * union is stored as a new set: previous {DontLoadLOBs} merged with {TruncateLOBs} stores
	 * {TruncateLOBs, DontLoadLOBs} and returns {DontLoadLOBs}.
	 */
	public EnumSet<Option> setOptions(final Integer type, final EnumSet<Option> options, final boolean merge) {
		EnumSet<Option> ret = null;

		if (type != null) {
			if (options != null && options.size() > 0) {
				if (cachingOptions == null) {
					cachingOptions = new HashMap<Integer,EnumSet<Option>>(8);
				}
				ret = cachingOptions.put(type, options);
				if (merge && ret != null && ret.size() > 0) {
					EnumSet<Option> nopts = EnumSet.copyOf(options);
					nopts.addAll(ret);
					cachingOptions.put(type, nopts);
				}
			} else if (cachingOptions != null) {
				ret = cachingOptions.remove(type);
			}
		}
		return ret;
	}

	public EnumSet<Option> setOptions(final Integer type, final EnumSet<Option> options) {
		return setOptions(type, options, false);
	}

	public AclCache getAclCache() {
		return aclCache;
	}

	public List<RoleDto> getUserGroups() {
		return getAclCache().getUserGroups(user);
	}

	public List<RoleDto> getUserProjectRoles(final Integer projectId) {
		return getAclCache().getUserProjectRoles(user, projectId);
	}

	public Map<Integer,List<RoleDto>> getUserProjectRoles(final Collection<Integer> projectIds) {
		return getAclCache().getUserProjectRoles(user, projectIds);
	}

	public Map<Integer,List<RoleDto>> getAllUserProjectRoles() {
		return getAclCache().getAllUserProjectRoles(user);
	}

	/**
	 * Project roles come straight from the ACL cache. For other types the object is first fetched
	 * with get, which may resolve and cache it, and a null object is passed on as is. Without a
	 * user, type or id the result is an immutable empty list.
	 */
	public List<RoleDto> getUserObjectRoles(Integer type, Integer id) {
		List<RoleDto> roles = Collections.emptyList();

		if (user != null && type != null && id != null) {
			if (PROJECT_TYPE.equals(type)) {
				roles = getAclCache().getUserProjectRoles(user, id);
			} else {
				NamedDto object = get(type, id);
				roles = getAclCache().getUserObjectRoles(user, object);
			}
		}
		return roles;
	}

	public List<RoleDto> getUserObjectRoles(final NamedDto object) {
		return getAclCache().getUserObjectRoles(user, object);
	}

	public boolean isUserInRole(Integer projectId, String roleName) {
		return getAclCache().isUserInRole(user, projectId, roleName);
	}

	public boolean isUserInProjectAdminRole(Integer projectId) {
		return getAclCache().isUserInProjectAdminRole(user, projectId);
	}

	public boolean isUserInSystemAdminGroup() {
		return getAclCache().isUserInSystemAdminGroup(user);
	}

	public boolean isProjectAdmin(Integer projectId) {
		return getAclCache().isProjectAdmin(user, projectId);
	}

	public boolean isSystemAdmin() {
		return getAclCache().isSystemAdmin(user);
	}

	public boolean isUserInList(List<? extends IdentifiableDto> visibilityList, Integer projectId) {
		return getAclCache().isUserInList(user, visibilityList, projectId);
	}

	public Set<String> getUserPermissions() {
		return getAclCache().getUserPermissions(user);
	}

	public Set<String> getUserPermissions(final GroupDto obj) {
		return getAclCache().getUserPermissions(user, obj);
	}

	public Set<String> getUserPermissions(final Integer type, final Integer id) {
		return getAclCache().getUserPermissions(user, type, id);
	}

	public Map<Integer,Set<String>> getUserPermissions(final Integer type, final Collection<Integer> ids) {
		return getAclCache().getUserPermissions(user, type, ids);
	}

	/**
	 * The resolver's DAO for the type acts as the handler when it implements CacheEntryHandler;
	 * otherwise objects of that type are cached without permission checks or conversion.
	 */
	public CacheEntryHandler getCacheEntryHandler(Integer type) {
		if (type != null) {
			ReferableDao<?> dao = entityResolver.getReferableDao(type);
			if (dao instanceof CacheEntryHandler) {
				return (CacheEntryHandler)dao;
			}
		}
		return null;
	}

	/**
	 * Lets the handler see the whole batch before the per-object checks in createCacheEntry;
	 * skipped for empty input.
	 */
	protected void preparePermissionCheck(CacheEntryHandler handler, final Collection objects) {
		if (handler != null && objects != null && !objects.isEmpty()) {
			handler.preparePermissionCheck(this, objects);
		}
	}

	/**
	 * checkPermissions may return null (denied) or a replacement object; only a non-null result
	 * with an id is converted by handler.createCacheEntry. With no handler the object is returned
	 * unchanged. Callers store a null result, which turns the id into a negative entry.
	 */
	protected<T extends NamedDto> T createCacheEntry(CacheEntryHandler<T> handler, T obj) {

		if (handler != null && (obj = handler.checkPermissions(this, obj)) != null && obj.getId() != null) {
			obj = handler.createCacheEntry(this, obj);
		}
		return obj;
	}

	/**
	 * The role type always maps to the ACL cache's role map, whatever create says. For other
	 * types, create builds the outer and inner maps on demand; without create, a missing map
	 * yields null, which callers treat as nothing cached.
	 */
	protected Map<Integer,NamedDto> getCachedReferences(Integer type, boolean create) {
		Map<Integer,NamedDto> objCache = null;

		if (type != null) {
			if (ROLE_TYPE.equals(type)) {
				objCache = getAclCache().getRoleCache();
			} else
			if (create) {
				if (referenceCache == null) {
					referenceCache = new HashMap<Integer,Map<Integer,NamedDto>>(8);
				} else {
					objCache = referenceCache.get(type);
				}
				if (objCache == null) {
					referenceCache.put(type, objCache = new HashMap<Integer,NamedDto>(32));
				}
			} else if (referenceCache != null) {
				objCache = referenceCache.get(type);
			}
		}
		return objCache;
	}

	protected void clearCachedReferences(Integer type) {
		Map<Integer,NamedDto> cache = getCachedReferences(type, false);
		if (cache != null) {
			cache.clear();
		}
	}

	/**
	 * Returns null both for an id never cached and for a negative entry; containsKey tells the two
	 * apart.
	 */
	protected NamedDto getCachedReference(Integer type, Integer id) {
		Map<Integer,NamedDto> cache = getCachedReferences(type, false);
		return cache != null && id != null ? cache.get(id) : null;
	}

	public boolean containsKey(Integer type, Integer id) {
		Map<Integer,NamedDto> cache = getCachedReferences(type, false);
		return cache != null && id != null ? cache.containsKey(id) : false;
	}

	/**
	 * Returns a new set of the requested ids that have an entry, negative entries included, or an
	 * immutable empty set when nothing is cached for the type.
	 */
	public Set<Integer> containsKeys(Integer type, Collection<Integer> ids) {
		Set<Integer> contained = Collections.emptySet();

		if (type != null && ids != null && !ids.isEmpty()) {
			Map<Integer,NamedDto> cache = getCachedReferences(type, false);
			if (cache != null && !cache.isEmpty()) {
				contained = new HashSet<Integer>(ids);
				contained.retainAll(cache.keySet());
			}
		}
		return contained;
	}

	/**
	 * Returns a new modifiable set of the ids with no entry at all, so negative entries count as
	 * present. For ids {1,2,3}, with 2 cached as null and 3 cached, the result is {1}. Null or
	 * empty ids give an immutable empty set.
	 */
	public Set<Integer> missingKeys(Integer type, Collection<Integer> ids) {
		Set<Integer> missing = Collections.emptySet();

		if (type != null && ids != null && ids.size() > 0) {
			missing = new HashSet<Integer>(ids);
			Map<Integer,NamedDto> cache = getCachedReferences(type, false);
			if (cache != null && !cache.isEmpty()) {
				missing.removeAll(cache.keySet());
			}
		}
		return missing;
	}

	/**
	 * Stores under the given id, not the object's own id. A null object, or one without an id, is
	 * stored unchecked. Otherwise the handler prepares and checks it as a one-item batch, and the
	 * possibly replaced or null result is stored and returned.
	 */
	protected<T extends NamedDto> T put(Integer type, Integer id, T obj) {

		if (type != null && id != null) {
			Map<Integer,NamedDto> cache = getCachedReferences(type, true);

			if (obj != null && obj.getId() != null) {

				CacheEntryHandler<T> handler = getCacheEntryHandler(type);
				if (handler != null) {
					preparePermissionCheck(handler, PersistenceUtils.createSingleItemList(obj));
				}
				obj = createCacheEntry(handler, obj);
			}
			cache.put(id, obj);
		}
		return obj;
	}

	/**
	 * An object whose id is null is returned unchanged and nothing is stored.
	 */
	public<T extends NamedDto> T put(Integer type, T obj) {

		if (type != null && obj != null) {
			obj = put(type, obj.getId(), obj);
		}
		return obj;
	}

	/**
	 * The type code is derived from the object's class through GroupTypeClassUtils.
	 */
	public<T extends NamedDto> T put(T obj) {

		if (obj != null && obj.getId() != null) {
			Integer type = GroupTypeClassUtils.objectToGroupType(obj);
			obj = put(type, obj);
		}
		return obj;
	}

	public <T extends NamedDto> List<T> put(Integer type, Collection<T> objects) {
		return put(type, null, objects);
	}

	/**
	 * The handler prepares the whole collection once, then each object with an id is checked and
	 * stored; denied objects are stored as null and left out of the returned list. The caller's
	 * missing set is changed. Example: objects 1 and 2, missing {1,2,3}, 2 denied: the cache holds
	 * 1, 2→null and 3→null, the result is [1], and missing ends as {3}.
	 */
	@SuppressWarnings("unchecked")
	public<T extends NamedDto> List<T> put(Integer type, Set<Integer> missing, Collection<T> objects) {
		List<T> ret = Collections.emptyList();

		if (type != null) {

			if (objects != null && !objects.isEmpty()) {
				Map<Integer,NamedDto> cache = getCachedReferences(type, true);
				CacheEntryHandler<T> handler = getCacheEntryHandler(type);

				if (handler != null) {
					preparePermissionCheck(handler, objects);
				}
				ret = new ArrayList<T>(objects.size());
				for (T ref : objects) {
					Integer id = ref.getId();
					if (id != null) {
						ref = createCacheEntry(handler, ref);
						cache.put(id, ref);
						if (ref != null) {
							ret.add(ref);
						}
						if (missing != null && !missing.isEmpty()) {
							missing.remove(id);
						}
					}
				}
			}

			// missingKeys returns a new set, so this does not touch the caller's set; a null
			// missing gives an empty set and nothing is added.
			missing = missingKeys(type, missing);
			if (missing != null && !missing.isEmpty()) {
				Map<Integer,NamedDto> cache = getCachedReferences(type, true);
				for (Integer id : missing) {
					cache.put(id, null);
				}
			}
		}
		return ret;
	}

	/**
	 * Only ids without any entry are resolved, in a single resolver call.
	 */
	public void load(Integer type, Collection<Integer> ids) {

		if (type != null && ids != null && ids.size() > 0) {
			Set<Integer> missing = missingKeys(type, ids);

			if (missing.size() > 0) {

				Collection<? extends ReferableDto> dtos = resolve(type, missing);
				// Recomputed after resolving so ids that gained an entry during resolution keep it
				// and are not overwritten.
				missing = missingKeys(type, ids);
				if (missing.size() > 0) {
					Map<Integer,NamedDto> cache = getCachedReferences(type, true);

					if (dtos != null && dtos.size() > 0) {
						CacheEntryHandler handler = getCacheEntryHandler(type);
						if (handler != null) {
							preparePermissionCheck(handler, dtos);
						}
						for (ReferableDto dto : dtos) {
							if (dto instanceof NamedDto) {
								NamedDto obj = (NamedDto)dto;
								// remove succeeds once per id, so of several returned objects with
								// the same id only the first is cached, and objects for ids not
								// requested or already cached are ignored.
								if (obj.getId() != null && missing.remove(obj.getId())) {
									cache.put(obj.getId(), createCacheEntry(handler, obj));
								}
							}
						}
					}
					// Ids the resolver did not return become negative entries, so later loads skip
					// them.
					if (missing.size() > 0) {
						for (Integer id : missing) {
							cache.put(id, null);
						}
					}
				}
			}
		}
	}

	/**
	 * A cached object is returned at once, and a negative entry returns null without resolving.
	 * Otherwise the object is resolved. If resolution itself left an entry for the id, that entry
	 * wins; otherwise the result goes through put so it is permission-checked, and a null or
	 * non-NamedDto result is stored as null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public NamedDto get(Integer type, Integer id) {
		NamedDto result = null;

		if (type != null && id != null && (result = getCachedReference(type, id)) == null) {
			if (!containsKey(type, id)) {

				ReferableDto obj = resolve(type, id);

				if (containsKey(type, id)) {
					result = getCachedReference(type, id);
				} else {
					if (obj instanceof NamedDto) {
						result = put(type, id, (NamedDto)obj);
					} else {
						result = put(type, id, (NamedDto)null);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Loads all missing ids in one batch, then collects cached objects in the order of ids.
	 * Negative entries and objects not of class c are dropped, and repeated ids give repeated
	 * elements. Lists of more than one element are sorted by natural order, so the input order is
	 * not kept.
	 */
	public <T extends NamedDto> List<T> get(Class<T> c, Integer type, Collection<Integer> ids) {
		List<T> result = Collections.emptyList();

		if (type != null && ids != null && ids.size() > 0) {
			load(type, ids);
			Map<Integer,NamedDto> cache = getCachedReferences(type, false);

			if (cache != null && !cache.isEmpty()) {
				result = new ArrayList<T>(Math.min(ids.size(), cache.size()));
				for (Integer id : ids) {
					NamedDto obj = cache.get(id);
					if (c.isInstance(obj)) {
						result.add(c.cast(obj));
					}
				}
				if (result.size() > 1) {
					Collections.sort(result);
				}
			}
		}
		return result;
	}

	public <T extends NamedDto> List<T> get(Class<T> c, Collection<Integer> ids) {
		return get(c, GroupTypeClassUtils.classToGroupType(c), ids);
	}

	/**
	 * Returns only what is already cached for the class's type, without loading; negative entries
	 * are skipped.
	 */
	public <T extends NamedDto> List<T> getAll(Class<T> c) {
		List<T> result = Collections.emptyList();

		Integer type = GroupTypeClassUtils.classToGroupType(c);
		Map<Integer, NamedDto> cache = getCachedReferences(type, false);
		if (cache != null && !cache.isEmpty()) {
			result = new ArrayList<T>(cache.size());
			for (NamedDto obj : cache.values()) {
				if (obj != null && c.isInstance(obj)) {
					result.add(c.cast(obj));
				}
			}
		}
		return result;
	}

	/**
	 * Looks up by the object's type and id, so the cached, permission-checked instance is returned
	 * rather than the argument; returns null if the argument has no id.
	 */
	public <T extends NamedDto> T get(T obj) {
		T reference = null;

		if (obj != null && obj.getId() != null) {
			Integer type = GroupTypeClassUtils.objectToGroupType(obj);
			reference = (T)get(type, obj.getId());
		}
		return reference;
	}

	public<T extends NamedDto> T remove(T obj) {
		T reference = null;

		if (obj != null && obj.getId() != null) {
			Integer type = GroupTypeClassUtils.objectToGroupType(obj);
			reference = (T)remove(type, obj.getId());
		}
		return reference;
	}

	/**
	 * The ACL cache entry is dropped even when no reference entry exists. The returned object is
	 * null both for a missing entry and for a negative one.
	 */
	public NamedDto remove(Integer type, Integer id) {
		NamedDto reference = null;

		if (type != null && id != null) {
			Map<Integer, NamedDto> cache = getCachedReferences(type, false);
			if (cache != null) {
				reference = cache.remove(id);
			}
			getAclCache().remove(type, id);
		}
		return reference;
	}

	public void remove(Integer type, Collection<Integer> ids) {
		if (type != null && ids != null && !ids.isEmpty()) {
			Map<Integer,NamedDto> cache = getCachedReferences(type, false);
			if (cache != null) {
				for (Integer id : ids) {
					cache.remove(id);
				}
			}
			getAclCache().remove(type, ids);
		}
	}

	/**
	 * The ACL cache is told to drop the type before the null check, so it also receives null
	 * types. Returns the detached inner map or null; role entries live in the ACL cache and never
	 * appear here.
	 */
	public Map<Integer,NamedDto> removeAll(Integer type) {
		getAclCache().removeAll(type);
		if (type != null && referenceCache != null) {
			return referenceCache.remove(type);
		}
		return null;
	}

	/**
	 * When this cache's ACL cache is a SessionCache other than the current one, it is made current
	 * for the resolver call. The previous instance is restored in finally, even if resolution
	 * throws, so the resolver works in this cache's session.
	 */
	protected ReferableDto resolve(final Integer type, final Integer id) {
		SessionCache session = null;
		SessionCache context = null;

		ReferableDto resolved = null;
		session = SessionCache.getInstance();
		context = aclCache instanceof SessionCache ? (SessionCache)aclCache : null;
		boolean switchContext = context != null && context != session;

		try {
			if (switchContext) {
				SessionCache.setInstance(context);
			}
			resolved = entityResolver.resolve(user, type, id);
		} finally {
			if (switchContext) {
				SessionCache.setInstance(session);
			}
		}
		return resolved;
	}

	/**
	 * Batch form, with the same context switch around one resolver call for all ids.
	 */
	protected Collection<? extends ReferableDto> resolve(final Integer type, final Collection<Integer> ids) {
		SessionCache session = null;
		SessionCache context = null;

		Collection<? extends ReferableDto> resolved = Collections.emptyList();
		session = SessionCache.getInstance();
		context = aclCache instanceof SessionCache ? (SessionCache)aclCache : null;
		boolean switchContext = context != null && context != session;

		try {
			if (switchContext) {
				SessionCache.setInstance(context);
			}
			resolved = entityResolver.resolve(user, type, ids);
		} finally {
			if (switchContext) {
				SessionCache.setInstance(session);
			}
		}
		return resolved;
	}

	/**
	 * A versioned reference with a version is resolved by the resolver directly, without going
	 * through get. Otherwise the target comes from get and, when it is a ReferableDto, is set on
	 * the reference; a versioned reference has its version set to null after setDto. Returns null
	 * for a null reference or an unresolvable target.
	 */
	public NamedDto resolve(ReferenceDto reference) {
		NamedDto result = null;

		if (reference instanceof VersionReferenceDto) {
			VersionReferenceDto vref = (VersionReferenceDto)reference;

			// If a version (revision) is set, and it is not the most update
			// then we must set the resolved object to the given version!
			if (vref.getVersion() != null) {
				ReferableDto resolved = entityResolver.resolve(user, reference);
				if (resolved instanceof NamedDto) {
					result = (NamedDto)resolved;
				}
			} else {
				result = get(reference.getTypeId(), reference.getId());

				if (result instanceof ReferableDto) {
					vref.setDto((ReferableDto)result);
					vref.setVersion(null);
				}
			}
		} else if (reference != null) {
			result = get(reference.getTypeId(), reference.getId());

			if (result instanceof ReferableDto) {
				reference.setDto((ReferableDto)result);
			}
		}
		return result;
	}

	/**
	 * Revisions are resolved, and references are reached through EntityResolver.DummyAccessor.
	 */
	public void resolve(Collection<? extends ReferenceDto<?>> references, boolean unresolved) {
		resolve(references, unresolved, true, EntityResolver.DummyAccessor);
	}

	public void resolve(Collection<? extends ReferenceDto<?>> references, boolean unresolved, boolean resolveRevision) {
		resolve(references, unresolved, resolveRevision, EntityResolver.DummyAccessor);
	}

	/**
	 * References are grouped by type through the accessors, and each type's ids are loaded in one
	 * batch before any dto is assigned. Only targets that are ReferableDto are set; the rest stay
	 * unresolved and, when unresolved is true, are removed afterwards by
	 * EntityResolver.removeUnresolvedReferences.
	 */
	@SuppressWarnings("unchecked")
	public<T> void resolve(Collection<T> references, boolean unresolved, boolean resolveRevision, ReferenceAccessor<?,? super T>... accessors) {

		// Preload all the references of the same type at once
		for (Map.Entry<Integer,List<ReferenceDto>> e : EntityResolver.groupReferences(references, accessors).entrySet()) {
			load(e.getKey(), PersistenceUtils.grabIdSet(e.getValue()));

			for (ReferenceDto ref : e.getValue()) {
				if (ref instanceof VersionReferenceDto) {
					VersionReferenceDto vref = (VersionReferenceDto)ref;

					// If a version (revision) is set, and it is not the most update
					// then we must set the resolved object to the given version!
					if (vref.getVersion() == null || !resolveRevision) {
						NamedDto obj = getCachedReference(ref.getTypeId(), ref.getId());

						if (obj instanceof ReferableDto) {
							// The version is saved and restored around setDto, so the reference
							// keeps its requested version number while pointing at the cached
							// object.
							Integer version = vref.getVersion();
							vref.setDto((ReferableDto)obj);
							vref.setVersion(version);
						}
					} else {
						// A specific revision is resolved by the resolver one reference at a time,
						// outside the batch load.
						entityResolver.resolve(user, ref);
					}
				} else {
					NamedDto obj = getCachedReference(ref.getTypeId(), ref.getId());
					if (obj instanceof ReferableDto) {
						ref.setDto((ReferableDto)obj);
					}
				}
			}
		}

		if (unresolved) {
			EntityResolver.removeUnresolvedReferences(references, accessors);
		}
	}

	@SuppressWarnings("unchecked")
	public<T> void resolve(Collection<T> references, boolean unresolved, ReferenceAccessor<?,? super T>... accessors) {
		resolve(references, unresolved, true, accessors);
	}

	/**
	 * Holder references are reached through ReferenceHolderDto.Accessor, with revisions resolved.
	 */
	public void resolveHolderRefs(Collection<? extends ReferenceHolderDto<?>> references, boolean unresolved) {
		resolve(references, unresolved, ReferenceHolderDto.Accessor);
	}

	/**
	 * Typed getters call get(type, id) and cast, so an object of another class stored under the
	 * code raises ClassCastException; a negative entry or null id yields null. The object
	 * overloads look up by the argument's id.
	 */
	public UserDto getUser(Integer id) {
		return (UserDto)get(USER_TYPE, id);
	}

	public UserDto getUser(UserDto obj) {
		return obj != null ? getUser(obj.getId()) : null;
	}

	public ProjectDto getProject(Integer id) {
		return (ProjectDto)get(PROJECT_TYPE, id);
	}

	public ProjectDto getProject(ProjectDto obj) {
		return obj != null ? getProject(obj.getId()) : null;
	}

	public RoleDto getRole(Integer id) {
		return (RoleDto)get(ROLE_TYPE, id);
	}

	public RoleDto getRole(RoleDto obj) {
		return obj != null ? getRole(obj.getId()) : null;
	}

	public TrackerDto getTracker(Integer id) {
		return (TrackerDto)get(TRACKER_TYPE, id);
	}

	public TrackerDto getTracker(TrackerDto obj) {
		return obj != null ? getTracker(obj.getId()) : null;
	}

	public TrackerItemDto getTrackerItem(Integer id) {
		return (TrackerItemDto)get(TRACKER_ITEM_TYPE, id);
	}

	public TrackerItemDto getTrackerItem(TrackerItemDto obj) {
		return obj != null ? getTrackerItem(obj.getId()) : null;
	}

	public ForumDto getForum(Integer id) {
		return (ForumDto)get(FORUM_TYPE, id);
	}

	public ForumDto getForum(ForumDto obj) {
		return obj != null ? getForum(obj.getId()) : null;
	}

	public ForumPostDto getForumPost(Integer id) {
		return (ForumPostDto)get(FORUM_POST_TYPE, id);
	}

	public ForumPostDto getForumPost(ForumPostDto obj) {
		return obj != null ? getForumPost(obj.getId()) : null;
	}

	public ArtifactDto getArtifact(Integer id) {
		return (ArtifactDto)get(ARTIFACT_TYPE, id);
	}

	public ArtifactDto getArtifact(ArtifactDto obj) {
		return obj != null ? getArtifact(obj.getId()) : null;
	}

	public ScmRepositoryDto getRepository(Integer id) {
		return (ScmRepositoryDto)get(REPOSITORY_TYPE, id);
	}

	public ScmRepositoryDto getRepository(ScmRepositoryDto obj) {
		return obj != null ? getRepository(obj.getId()) : null;
	}

	/**
	 * Each inner map is emptied before the outer map, so an inner map already handed out by
	 * getCachedReferences is emptied too; the user and options are kept.
	 */
	@Override
	public void clear() {
		// Clear reference cache, then clear the rest.
		if (referenceCache != null && !referenceCache.isEmpty()) {
			for (Map<Integer,NamedDto> cache : referenceCache.values()) {
				cache.clear();
			}
			referenceCache.clear();
		}

		super.clear();
	}

	/**
	 * Drops the user, entries and options after the superclass closes. A later put recreates the
	 * maps, while ACL queries then run with a null user.
	 */
	@Override
	public void close() {
		super.close();

		user = null;
		referenceCache = null;
		cachingOptions = null;
	}

	/**
	 * Closing on finalization releases the cached maps even when close was never called.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
