package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.ReferableDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EntityCache extends ResourceCache {

	public static final Logger logger = Logger.getLogger(EntityCache.class);

	public static final Integer USER_TYPE = AclCache.USER_TYPE;
	public static final Integer ROLE_TYPE = AclCache.ROLE_TYPE;
	public static final Integer PROJECT_TYPE = AclCache.PROJECT_TYPE;
	public static final Integer ARTIFACT_TYPE = 5;
	public static final Integer TRACKER_TYPE = 3;
	public static final Integer TRACKER_ITEM_TYPE = 9;
	public static final Integer TRACKER_ITEM_COMMENT_TYPE = 10;
	public static final Integer FORUM_TYPE = 4;
	public static final Integer SOURCE_TYPE = 7;
	public static final Integer REPOSITORY_TYPE = 18;

	public static enum Option { IgnoreDeletedFlag, DontLoadLOBs, TruncateLOBs, DontCheckIssueAttachmentPermissions, IgnoreAssociationTypeCheck, DontCheckIssueParent, DontUpdateSuspectedLinks }

	private static final EntityResolver entityResolver = EntityResolver.getInstance();

	private UserDto user;

	private AclCache aclCache;

	private Map<Integer, Map<Integer, NamedDto>> referenceCache;

	private Map<Integer, EnumSet<Option>> cachingOptions;

	public static EntityCache getInstance() {
		EntityCache cache = null;
		SessionCache session = SessionCache.getInstance();

		// Without a current session a private SessionCache is created and used as this cache's
		// AclCache, so the cache still works outside a request.
		if (session != null) {
			cache = session.getEntityCache(session.getUser());
		} else {
			//Create a new, local, Session and Entity cache
			cache = new EntityCache(null, session = new SessionCache(null));
			session.addEntityCache(cache);
		}

		return cache;
	}

	public static EntityCache getInstance(UserDto user) {
		EntityCache cache = null;
		SessionCache session = SessionCache.getInstance();

		if (session != null) {
			cache = session.getEntityCache(user);
		} else {
			//Create a new, local, Session and Entity cache
			cache = new EntityCache(user, session = new SessionCache(null));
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
	 * @return the user of the session that holds this cache, or this cache's user if it belongs to no session
	 */
	public UserDto getSessionUser() {
		return aclCache instanceof SessionCache ? ((SessionCache) aclCache).getUser() : user;
	}

	public void setUser(UserDto user) {
		// A different user may see a different set of readable entities, so all cached entries are
		// dropped on a user change.
		if ( !IdentifiableDto.equals(user, this.user) ) {
			this.user = user;
			clear();
		}
	}

	public Map<Integer, EnumSet<Option>> getOptions() {
		return (cachingOptions != null) ? Collections.unmodifiableMap(cachingOptions) : Collections.<Integer, EnumSet<Option>>emptyMap();
	}

	public EnumSet<Option> getOptions(Integer typeId) {
		EnumSet<Option> options = null;

		// A null typeId or no stored options yields an empty set, never null.
		if ( typeId != null && cachingOptions != null && cachingOptions.size() > 0 ) {
			options = cachingOptions.get(typeId);
		}

		return (options != null) ? options : EnumSet.<Option>noneOf(Option.class);
	}

	public boolean hasOption(Integer typeId, Option option) {
		EnumSet<Option> options = null;

		if ( typeId != null && option != null && cachingOptions != null && cachingOptions.size() > 0 ) {
			options = cachingOptions.get(typeId);
		}

		return (options != null) ? options.contains(option) : false;
	}

	public boolean hasOption(Collection<Integer> typeIds, Option option) {
		if ( typeIds != null && typeIds.size() > 0 ) {
			for (Integer typeId : typeIds) {
				if ( hasOption(typeId, option) ) {
					return true;
				}
			}
		}

		return false;
	}

	public EnumSet<Option> setOptions(Integer typeId, EnumSet<Option> options, boolean merge) {
		EnumSet<Option> oldOptions = null;

		if ( typeId != null ) {
			// A null or empty options set removes the type's entry instead of storing an empty
			// one.
			if ( options != null && options.size() > 0 ) {
				if ( cachingOptions == null ) {
					cachingOptions = new HashMap<Integer, EnumSet<Option>>(8);
				}

				// Without merge the new set replaces the old one; with merge the stored set
				// becomes a copy holding both, and the previously stored set is returned either
				// way.
				oldOptions = cachingOptions.put(typeId, options);

				if (merge && (oldOptions != null) && (oldOptions.size() > 0) ) {
					EnumSet<Option> merged = EnumSet.copyOf(options);
					merged.addAll(oldOptions);
					cachingOptions.put(typeId, merged);
				}
			} else if ( cachingOptions != null ) {
				oldOptions = cachingOptions.remove(typeId);
			}
		}

		return oldOptions;
	}

	/**
	 * Replaces any caching options associated with the specified entity type.
	 *
	 * @param typeId - The group type of the entity for which the caching options are to be set.
	 * @param options - The new caching options. 
	 * @return the old options associated with the specified entity type.
	 */
	public EnumSet<Option> setOptions(Integer typeId, EnumSet<Option> options) {
		return setOptions(typeId, options, false);
	}

	public AclCache getAclCache() {
		return aclCache;
	}

	/******************************************** AclCache helper methods ********************************************/

	public Map<Integer, Membership> getUserProjectMemberships(Collection<Integer> projectIds) {
		return getAclCache().getUserProjectMemberships(user, projectIds);
	}

	public Set<Integer> getUserProjectRoles(Integer projId) {
		return getAclCache().getUserProjectRoles(user, projId);
	}

	public Map<Integer, Set<Integer>> getUserProjectRoles(Collection<Integer> projIds) {
		return getAclCache().getUserProjectRoles(user, projIds);
	}

	public Map<Integer, Set<Integer>> getAllUserProjectRoles() {
		return getAclCache().getAllUserProjectRoles(user);
	}

	public boolean isUserInRole(Integer projectId, Integer roleId) {
		return getAclCache().isUserInRole(user, projectId, roleId);
	}

	public boolean isUserInRole(Integer projId, String rolename) {
		return getAclCache().isUserInRole(user, projId, rolename);
	}

	public boolean isUserInProjectAdminRole(Integer projId) {
		return getAclCache().isUserInProjectAdminRole(user, projId);
	}

	public boolean isProjectAdmin(Integer projId) {
		return getAclCache().isProjectAdmin(user, projId);
	}

	public int getUserPermissions() {
		return getAclCache().getUserPermissions(user);
	}

	public boolean isSystemAdmin() {
		return getAclCache().isSystemAdmin(user);
	}

	public boolean hasPermission(EntityPermission<UserDto>... permission) {
		return getAclCache().hasPermission(user, permission);
	}

	public boolean hasPermission(Collection<? extends EntityPermission<UserDto>> permissions) {
		return getAclCache().hasPermission(user, permissions);
	}

	public boolean hasPermission(ProjectDto project, EntityPermission<ProjectDto>... permission) {
		return project != null && getAclCache().hasPermission(user, project.getId(), permission);
	}

	public boolean hasPermission(ProjectDto project, Collection<? extends EntityPermission<ProjectDto>> permissions) {
		return project != null && getAclCache().hasPermission(user, project.getId(), permissions);
	}

	public boolean isUserInList(List<? extends IdentifiableDto> list, Integer projId) {
		return getAclCache().isUserInList(user, list, projId);
	}

	public boolean hasAccess(ArtifactDto artifact, int access) {
		return getAclCache().hasAccess(user, artifact, access);
	}

	/**
	 * Returns the access rights of the user on the given {@link ArtifactDto}.
	 *
	 * @param artifact - The artifact for which the access rights are to be queried.
	 * @return the access rights of the user on the specified {@link ArtifactDto}.
	 */
	public int getAccess(ArtifactDto artifact) {
		return getAclCache().getAccess(user, artifact);
	}

	public <T extends ArtifactDto> boolean hasPermission(T entity, EntityPermission<T>... permission) {
		return getAclCache().hasPermission(user, entity, permission);
	}

	public <T extends ArtifactDto> boolean hasPermission(T entity, Collection<? extends EntityPermission<T>> permissions) {
		return getAclCache().hasPermission(user, entity, permissions);
	}

	/******************************************** ReferableDto caching methods ********************************************/

	/**
	 * Return the {@link CacheEntryHandler} associated with the specified entity type.
	 * 
	 * @param typeId - The group type of the entity.
	 * @return the {@link CacheEntryHandler} associated with the specified entity type. 
	 */
	public CacheEntryHandler getCacheEntryHandler(Integer typeId) {
		if ( typeId != null ) {
			ReferableDao<?> dao = entityResolver.getReferableDao(typeId);

			if (dao instanceof CacheEntryHandler) {
				return (CacheEntryHandler)dao;
			}
		}

		return null;
	}

	/**
	 * Ensures that permission checks are prepared by calling {@link CacheEntryHandler#preparePermissionCheck(EntityCache, Collection)}
	 * if the specified {@link CacheEntryHandler} is not null.
	 */
	protected void preparePermissionCheck(CacheEntryHandler handler, Collection objects) {
		if (handler != null && objects != null && !objects.isEmpty()) {
			handler.preparePermissionCheck(this, objects);
		}
	}

	/**
	 * Invokes the {@link CacheEntryHandler#checkPermissions(EntityCache, NamedDto)}
	 * and the {@link CacheEntryHandler#createCacheEntry(EntityCache, NamedDto)} methods,
	 * if the specified {@link CacheEntryHandler} is not null.
	 */
	protected <T extends NamedDto> T createCacheEntry(CacheEntryHandler<T> handler, T object) {
		// checkPermissions may replace the object or return null; a null or id-less result skips
		// createCacheEntry and is returned as is, so callers cache null for entities the user may
		// not read.
		if ( (handler != null)
			&& ((object = handler.checkPermissions(this, object)) != null) 
			&& (object.getId() != null) ) {
			object = handler.createCacheEntry(this, object);
		}

		return object;
	}

	/**
	 * 
	 * Returns the cache entries associated with the specified group type.
	 * If there no cache entries associated with the group type and createIfNotExists is set to true, then this method
	 * will create and return an empty cache entry for the specified group type.
	 * If the specified group type corresponds to roles, then this method will return the internal role
	 * cache entries of the underlying {@link AclCache}.
	 *  
	 * @param typeId - The group type of the entity for which the cache is to be returned.
	 * @param createIfNotExists - If there is no cache entry for the group type, then create an empty one.
	 * @return the cache entries associated with the specified group type.
	 */
	protected Map<Integer, NamedDto> getCachedReferences(Integer typeId, boolean createIfNotExists) {
		Map<Integer, NamedDto> objCache = null;

		if ( typeId != null ) {
			// Roles are not kept in referenceCache but in the AclCache role map, so role reads,
			// writes and clears go to that shared map.
			if (ROLE_TYPE.equals(typeId)) {
				objCache = aclCache.getRoleCache();
			} else {
				if (createIfNotExists) {
					// When referenceCache is created here it is empty, so objCache stays null and
					// a new per-type map is made below.
					if (referenceCache == null) {
						referenceCache = new HashMap<Integer, Map<Integer, NamedDto>>(8);
					} else {
						objCache = referenceCache.get(typeId);
					}

					if (objCache == null) {
						// Per-type maps are created lazily, only when something is about to be
						// written.
						referenceCache.put(typeId, objCache = new HashMap<Integer, NamedDto>(32));
					}
				} else if (referenceCache != null) {
					objCache = referenceCache.get(typeId);
				}
			}
		}

		return objCache;
	}

	/**
	 * Clears the cache associated with the specified entity type.
	 * If the specified entity type is ROLE_TYPE, then the role cache of the underlying
	 * {@link AclCache} will be the cleared.
	 *
	 * @param typeId - The type of the entity for which the cache is to be cleared.
	 */
	protected void clearCachedReferences(Integer typeId) {
		Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);

		if (cache != null) {
			cache.clear();
		}
	}

	/**
	 * Returns the object associated with the specified type and id.
	 * If the specified type is ROLE_TYPE then the value will be searched in the role cache of the underlying
	 * {@link AclCache}. 
	 * This method does not modify the cache, ie. if object associated with the specified type and id is not present in the cache, then
	 * this method will return null without updating the cache.
	 * 
	 * @param typeId - The group type of the entity requested.
	 * @param objId - The id of the entity requested.
	 * @return the object associated with the specified groupType and id.
	 */
	protected NamedDto getCachedReference(Integer typeId, Integer objId) {
		Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
		return (cache != null && objId != null) ? cache.get(objId) : null;
	}

	/**
	 * Returns true if an object with the specified group type and id is present in the cache.
	 * If the specified type is ROLE_TYPE then the role cache of the underlying {@link AclCache} will be searched.
	 * This method does not modify the cache, ie. if object associated with the specified type and id is not present in the cache, then
	 * this method<b>will not</b> try to retrieve it from the the underlying data store and update the cache.
	 * 
	 * @param typeId - The group type of the checked entity.
	 * @param objId - The id of the checked entity.
	 * @return true if an object with the specified type and id is present in the cache.
	 */
	public boolean containsKey(Integer typeId, Integer objId) {
		Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);
		return (cache != null && objId != null) ? cache.containsKey(objId) : false;
	}

	/**
	 * Returns all objIds that are present in the cache.
	 */
	public Set<Integer> containsKeys(Integer typeId, Collection<Integer> objIds) {
		Set<Integer> existing = Collections.<Integer>emptySet();

		if ( typeId != null && objIds != null && !objIds.isEmpty() ) {
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);

			if ( cache != null && !cache.isEmpty() ) {
				existing = new HashSet<Integer>(objIds);
				existing.retainAll(cache.keySet());
			}
		}

		return existing;
	}

	/**
	 * Returns all objIds that are not present in the cache.
	 */
	public Set<Integer> missingKeys(Integer typeId, Collection<Integer> objIds) {
		Set<Integer> missing = Collections.<Integer>emptySet();

		if ( typeId != null && objIds != null && objIds.size() > 0 ) {
			missing = new HashSet<Integer>(objIds);
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);

			if ( cache != null && !cache.isEmpty() ) {
				missing.removeAll(cache.keySet());
			}
		}

		return missing;
	}

	/**
	 * Updates the cache with the specified type, id and value.
	 * If the specified type is ROLE_TYPE then the value is added to the role cache of the underlying {@link AclCache}.
	 * In addition the value is added to the caches of the type aliases reported by the {@link CacheEntryHandler}.
	 * If the specified value is null, than a non existing mapping is added to the cache.
	 * 
	 * @param typeId - The group type of the entity requested.
	 * @param objId - The id of the entity requested.
	 * @param object - The entity object to cache.
	 * 
	 * @return the cached object.
	 */
	protected <T extends NamedDto> T put(Integer typeId, Integer objId, T object) {
		if (typeId != null && objId != null) {
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, true);
			CacheEntryHandler<T> handler = getCacheEntryHandler(typeId);

			if (object != null && object.getId() != null) {
				// The permission check is prepared with a one-item list because the handler's
				// preparation works on collections.
				preparePermissionCheck(handler, PersistenceUtils.createSingleItemList(object));
				object = createCacheEntry(handler, object);
			}

			// The entry for the requested objId is stored even when object is null, which marks
			// the id as a known miss.
			cache.put(objId, object);

			// The same entry is also stored under every alias type the handler reports, so lookups
			// by any of those types find it; the alias equal to typeId is skipped as it is already
			// stored.
			Set<Integer> typeAliases = (handler != null) ? handler.getTypeAlias(object) : null;
			if ((typeAliases != null) && (typeAliases.size() > 0)) {
				for ( Integer typeAlias : typeAliases ) {
					if ( typeAlias != null && !typeAlias.equals(typeId) ) {
						cache = getCachedReferences(typeAlias, true);
						cache.put(objId, object);
					}
				}
			}
		}

		return object;
	}

	/**
	 * Updates the cache with the specified type, id and value.
	 * If the specified type is ROLE_TYPE then the value is added to the role cache of the underlying {@link AclCache}.
	 * In addition the value is added to the caches of the type aliases reported by the {@link CacheEntryHandler}.
	 * If the specified value is null, than a non existing mapping is added to the cache.
	 * 
	 * @param typeId - The group type of the entity requested.
	 * @param object - The entity object to cache.
	 * @return the cached object.
	 */
	public <T extends NamedDto> T put(Integer typeId, T object) {
		if (typeId != null && object != null) {
			object = put(typeId, object.getId(), object);
		}

		return object;
	}

	public <T extends NamedDto> T put(T object) {
		if (object != null && object.getId() != null) {
			Integer typeId = GroupTypeClassUtils.objectToGroupType(object);
			object = put(typeId, object);
		}

		return object;
	}

	public <T extends NamedDto> List<T> put(Integer typeId, Collection<T> objects) {
		return put(typeId, null, objects);
	}

	public <T extends NamedDto> List<T> put(Integer typeId, Set<Integer> objIds, Collection<T> objects) {
		List<T> result = Collections.<T>emptyList();

		if (typeId != null) {
			if (objects != null && !objects.isEmpty()) {
				Map<Integer, NamedDto> cache = getCachedReferences(typeId, true);
				CacheEntryHandler<T> handler = getCacheEntryHandler(typeId);
				preparePermissionCheck(handler, objects);
				result = new ArrayList<T>(objects.size());

				for (T object : objects) {
					Integer objId = object.getId();
					if (objId != null) {
						// createCacheEntry may return null when the handler's permission check
						// rejects the object; the null is still cached under objId so the id
						// counts as looked up, but it is left out of the returned list.
						object = createCacheEntry(handler, object);
						cache.put(objId, object);

						Set<Integer> typeAliases = (handler != null) ? handler.getTypeAlias(object) : null;
						if ((typeAliases != null) && (typeAliases.size() > 0)) {
							for ( Integer typeAlias : typeAliases ) {
								if ( typeAlias != null && !typeAlias.equals(typeId) ) {
									getCachedReferences(typeAlias, true).put(objId, object);
								}
							}
						}

						if (object != null) {
							result.add(object);
						}

						if (objIds != null && !objIds.isEmpty()) {
							// The caller's objIds set is modified in place: every id that arrived
							// with an object is removed from it.
							objIds.remove(objId);
						}
					}
				}
			}

			// Ids requested but not delivered in objects are still missing after the loop; caching
			// them as null records them as looked up so get() will not resolve them again. With
			// objIds null, missingKeys returns an empty set and nothing is added.
			objIds = missingKeys(typeId, objIds);

			if ( objIds != null && !objIds.isEmpty() ) {
				Map<Integer, NamedDto> cache = getCachedReferences(typeId, true);

				//cache null values for the requested ids without a matching object
				for (Integer objId : objIds) {
					cache.put(objId, null);
				}
			}
		}

		return result;
	}

	/**
	 * Loads and caches all entities with the specified type and ids.
	 * During the process ACL check might be performed.
	 */
	public void load(Integer typeId, Collection<Integer> objIds) {
		if (typeId != null && objIds != null && objIds.size() > 0) {
			// Only ids not yet cached (including those cached as null) are resolved; for example
			// with ids {1,2,3} and 2 already cached, only {1,3} go to the data store.
			objIds = missingKeys(typeId, objIds);

			if (objIds.size() > 0) {
				Collection<? extends ReferableDto> dtos = resolve(typeId, objIds);

				// The missing set is recomputed after resolve because resolving can fill the cache
				// for some ids; those entries are kept and not overwritten.
				objIds = missingKeys(typeId, objIds);
				if (objIds.size() > 0) {
					Map<Integer, NamedDto> cache = getCachedReferences(typeId, true);

					if (dtos != null && dtos.size() > 0) {
						CacheEntryHandler handler = getCacheEntryHandler(typeId);
						// Permission checks are prepared once for the whole batch before the
						// per-object checks in createCacheEntry.
						preparePermissionCheck(handler, dtos);

						for (ReferableDto dto : dtos) {
							if (dto instanceof NamedDto) {
								NamedDto object = (NamedDto)dto;

								// remove() both checks that the id was requested and consumes it,
								// so duplicates in dtos are cached once and the ids left over
								// afterwards are exactly those with no returned entity.
								if (object.getId() != null && objIds.remove(object.getId())) {
									NamedDto entry = createCacheEntry(handler, object);
									cache.put(object.getId(), entry);

									Set<Integer> typeAliases = (handler != null) ? handler.getTypeAlias(object) : null;
									if ((typeAliases != null) && (typeAliases.size() > 0)) {
										for ( Integer typeAlias : typeAliases ) {
											if ( typeAlias != null && !typeAlias.equals(typeId) ) {
												getCachedReferences(typeAlias, true).put(object.getId(), entry);
											}
										}
									}
								}
							}
						}
					}

					// Ids the data store did not return are cached as null so they are not queried
					// again.
					if (objIds.size() > 0) {
						for (Integer objId : objIds) {
							cache.put(objId, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the entity with the specified type and id.
	 * 
	 * If such entity is cached, then the cached entity will be returned.<br>
	 * Otherwise, the entity will be loaded from the database, cached and returned.<br>
	 * If the entity cannot be read by the associated user (due to ACL constraints),
	 * then null is returned and the -- invalid, but not readable by the user -- entity is cached.
	 * 
	 * @param typeId - The type of the entity queried
	 * @param objId - The id of the entity queried
	 * @return the entity with the specified type and id.
	 */
	public NamedDto get(Integer typeId, Integer objId) {
		NamedDto result = null;

		// A cached null means the id was already looked up and found missing or unreadable;
		// containsKey tells that apart from "never looked up", so a known miss returns null
		// without a second database hit.
		if ( typeId != null && objId != null
			&& ((result = getCachedReference(typeId, objId)) == null)
			&& !containsKey(typeId, objId) ) {
			ReferableDto resolved = resolve(typeId, objId);

			// Resolving may itself populate the cache for this id (for example through a nested
			// lookup in the same session); if so, that entry wins and is not overwritten by the
			// put below.
			if (containsKey(typeId, objId)) {
				result = getCachedReference(typeId, objId);
			} else {
				// Anything resolved that is not a NamedDto is cached as null, so later calls treat
				// the id as a known miss.
				result = put(typeId, objId, (resolved instanceof NamedDto) ? (NamedDto)resolved : null);
			}
		}

		return result;
	}

	/**
	 * Returns the entity with the specified type and ids.
	 * The entities will be loaded using {@link #load(Integer, Collection)}.
	 */
	public <T extends NamedDto> List<T> get(Class<T> type, Integer typeId, Collection<Integer> objIds) {
		List<T> result = Collections.<T>emptyList();

		if (typeId != null && objIds != null && objIds.size() > 0) {
			load(typeId, objIds);
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);

			if (cache != null && !cache.isEmpty()) {
				// Capacity is the smaller of requested and cached counts; the cache may also hold
				// entries of other ids.
				result = new ArrayList<T>(Math.min(objIds.size(), cache.size()));

				for (Integer objId : objIds) {
					NamedDto dto = cache.get(objId);
					// isInstance is false for null, so ids cached as unreadable or missing are
					// left out of the result.
					if (type.isInstance(dto)) {
						result.add(type.cast(dto));
					}
				}

				if (result.size() > 1) {
					try {
						// Sorting relies on the elements' natural order; a failure is only logged
						// and the list is returned unsorted.
						Collections.sort(result);
					} catch (Throwable ex) {
						Set<Class> classes = new HashSet<Class>(4);

						for (T item : result) {
							classes.add(item.getClass());
						}

						logger.error("Sorting list of [" + StringUtils.join(classes, ", ") + "] failed", ex);
					}
				}
			}
		}

		return result;
	}

	public <T extends NamedDto> List<T> get(Class<T> type, Collection<Integer> objIds) {
		return get(type, GroupTypeClassUtils.classToGroupType(type), objIds);
	}

	public <T extends NamedDto> List<T> getAll(Class<T> type) {
		List<T> result = Collections.<T>emptyList();
		Integer typeId =  GroupTypeClassUtils.classToGroupType(type);
		Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);

		if (cache != null && !cache.isEmpty()) {
			result = new ArrayList<T>(cache.size());

			for (NamedDto dto : cache.values()) {
				// Cached nulls mark known misses and are skipped.
				if (dto != null && type.isInstance(dto)) {
					result.add(type.cast(dto));
				}
			}
		}

		return result;
	}

	public <T extends NamedDto> T get(T template) {
		T result = null;

		if (template != null && template.getId() != null) {
			Integer typeId = GroupTypeClassUtils.objectToGroupType(template);
			result = (T)get(typeId, template.getId());
		}

		return result;
	}

	/**
	 * Removes the entity with the specified type and id.
	 * If the specified type is ROLE_TYPE then the value is removed from the role cache of the underlying {@link AclCache}.
	 * In addition the value is removed from the caches of the type aliases reported by the {@link CacheEntryHandler}.
	 * @return the removed entity with the specified type and id.
	 */
	public <T extends NamedDto> T remove(T object) {
		T result = null;

		if ( object != null && object.getId() != null ) {
			Integer typeId = GroupTypeClassUtils.objectToGroupType(object);
			result = (T) remove(typeId, object.getId());
		}

		return result;
	}

	/**
	 * Removes the entity with the specified type and id.
	 * If the specified type is ROLE_TYPE then the value is removed from the role cache of the underlying {@link AclCache}.
	 * In addition the value is removed from the caches of the type aliases reported by the {@link CacheEntryHandler}.
	 * @return the removed entity with the specified type and id.
	 */
	public NamedDto remove(Integer typeId, Integer objId) {
		NamedDto result = null;

		if (typeId != null && objId != null) {
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);

			if (cache != null) {
				// Alias entries are only removed when the primary entry held a non-null object,
				// since the handler needs the object to report its aliases; a cached null has no
				// alias entries to remove.
				if ((result = cache.remove(objId)) != null) {
					CacheEntryHandler handler = getCacheEntryHandler(typeId);

					if (handler != null) {
						Set<Integer> typeAliases = handler.getTypeAlias(result);
						if ( typeAliases != null && typeAliases.size() > 0 ) {
							for ( Integer typeAlias : typeAliases ) {
								if ( typeAlias != null && !typeAlias.equals(typeId) ) {
									Map<Integer, NamedDto> aliasCache = getCachedReferences(typeAlias, false);
									if ( aliasCache != null ) {
										aliasCache.remove(objId);
									}
								}
							}
						}
					}
				}
			}

			// The AclCache is told about the removal even when this cache held nothing for the id.
			getAclCache().remove(typeId, objId);
		}

		return result;
	}

	/**
	 * Removes the entities with the specified type and ids.
	 * If the specified type is ROLE_TYPE then the values are removed from the role cache of the underlying {@link AclCache}.
	 */
	public void remove(Integer typeId, Collection<Integer> objIds) {
		if ( typeId != null && objIds != null && !objIds.isEmpty() ) {
			Map<Integer, NamedDto> cache = getCachedReferences(typeId, false);

			if ( cache != null ) {
				CacheEntryHandler handler = getCacheEntryHandler(typeId);

				for ( Integer objId : objIds ) {
					NamedDto object = cache.remove(objId);

					if ( object != null && handler != null ) {
						Set<Integer> typeAliases = handler.getTypeAlias(object);
						if ( typeAliases != null && typeAliases.size() > 0 ) {
							for ( Integer typeAlias : typeAliases ) {
								if ( typeAlias != null && !typeAlias.equals(typeId) ) {
									Map<Integer, NamedDto> aliasCache = getCachedReferences(typeAlias, false);
									if ( aliasCache != null ) {
										aliasCache.remove(objId);
									}
								}
							}
						}
					}
				}
			}

			getAclCache().remove(typeId, objIds);
		}
	}

	/**
	 * Removes a whole cache of the specified type.
	 * If the specified type is ROLE_TYPE then the value is <b>not removed</b> from the role cache of the underlying {@link AclCache}.
	 */
	public Map<Integer, NamedDto> removeAll(Integer typeId) {
		// The AclCache is cleared for the type first, even when typeId is null or nothing is
		// cached here.
		getAclCache().removeAll(typeId);

		if (typeId != null && referenceCache != null) {
			// The per-type map is detached before alias cleanup, so aliases of the removed entries
			// are cleared from the other type maps while the detached map is returned intact to
			// the caller.
			Map<Integer, NamedDto> cache = referenceCache.remove(typeId);

			if (cache != null && cache.size() > 0) {
				CacheEntryHandler handler = getCacheEntryHandler(typeId);

				if (handler != null) {
					for ( Map.Entry<Integer, NamedDto> entry : cache.entrySet() ) {
						Set<Integer> typeAliases = handler.getTypeAlias(entry.getValue());
						if ( typeAliases != null && typeAliases.size() > 0 ) {
							for ( Integer typeAlias : typeAliases ) {
								if ( typeAlias != null && !typeAlias.equals(typeId) ) {
									Map<Integer, NamedDto> aliasCache = getCachedReferences(typeAlias, false);
									if ( aliasCache != null ) {
										aliasCache.remove(entry.getKey());
									}
								}
							}
						}
					}
				}
			}

			return cache;
		}

		return null;
	}

	/******************************************** ReferableDto resolution methods ********************************************/

	protected ReferableDto resolve(Integer typeId, Integer objId) {
		ReferableDto resolved = null;

		SessionCache session = SessionCache.getInstance();
		// Resolution must run under the session this cache belongs to; when that differs from the
		// current thread's session it is installed for the call and the previous one is always
		// restored in finally, even if resolve throws.
		SessionCache context = aclCache instanceof SessionCache ? (SessionCache) aclCache : null;
		final boolean switchContext = (context != null) && (context != session);

		try {
			// Switch context to the context of the EntityCache if the aclCache of the EntityCache is a SessionCache and
			// different from the actual session.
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
		Collection<? extends ReferableDto> resolved = Collections.<ReferableDto>emptyList();

		SessionCache session = SessionCache.getInstance();
		SessionCache context = aclCache instanceof SessionCache ? (SessionCache) aclCache : null;
		final boolean switchContext = (context != null) && (context != session);

		try {
			// Switch context to the context of the EntityCache if the aclCache of the EntityCache is a SessionCache and
			// different from the actual session.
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

	public NamedDto resolve(ReferenceDto reference) {
		NamedDto result = null;

		if (reference instanceof VersionReferenceDto) {
			VersionReferenceDto vref = (VersionReferenceDto)reference;

			if (vref.getVersion() != null) {
				ReferableDto resolved = entityResolver.resolve(user, reference);

				if (resolved instanceof NamedDto) {
					result = (NamedDto)resolved;
				}
			} else {
				// With no version the reference is resolved through the cache and pointed at the
				// current entity; the version is cleared because the target is now the live
				// entity, not a revision.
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
	 * If a referable with the matching type and id is not found, it is removed it from the reference collection.
	 * @param references The input collection
	 * @param removeUnresolved If true, then unresolvable references are removed
	 * @param resolveRevision If false, then do not resolve referables by their revision, but only by their id. Revision information
	 * in the references will go back to the referables hosted in the collection.
	 * @param accessors The <tt>getter</tt> delegates. If null or empty, then a dummy accessor is used.
	 */
	public <T> void resolve(Collection<T> references, boolean removeUnresolved, boolean resolveRevision, ReferenceAccessor<?, ? super T>... accessors) {
		if (accessors == null || accessors.length == 0) {
			accessors = new ReferenceAccessor[] {EntityResolver.DummyAccessor};
		}

		for (Map.Entry<Integer, List<ReferenceDto>> group : EntityResolver.groupReferences(references, accessors).entrySet()) {
			// All ids of one type are loaded in a single batch before any reference in the group
			// is bound, so the per-reference lookups below are cache hits.
			load(group.getKey(), PersistenceUtils.grabIdSet(group.getValue()));

			for (ReferenceDto reference : group.getValue()) {
				if (reference instanceof VersionReferenceDto) {
					VersionReferenceDto vref = (VersionReferenceDto)reference;
					if (vref.getVersion() != null && resolveRevision) {
						entityResolver.resolve(user, reference);
					} else {
						NamedDto target = getCachedReference(reference.getTypeId(), reference.getId());
						if (target instanceof ReferableDto) {
							// The version is saved before setDto and written back afterwards,
							// keeping the reference's revision number while pointing it at the
							// cached entity, as described for resolveRevision false.
							Integer version = vref.getVersion();
							vref.setDto((ReferableDto)target);
							vref.setVersion(version);
						}
					}
				} else {
					NamedDto target = getCachedReference(reference.getTypeId(), reference.getId());
					if (target instanceof ReferableDto) {
						reference.setDto((ReferableDto)target);
					}
				}
			}
		}

		if (removeUnresolved) {
			EntityResolver.removeUnresolvedReferences(references, accessors);
		}
	}

	/**
	 * If a referable with the matching type and id is not found, it is removed it from the reference collection.
	 * @param references The input collection
	 * @param removeUnresolved If true, then unresolvable references are removed
	 * @param accessors The <tt>getter</tt> delegates. If null or empty, then a dummy accessor is used.
	 */
	public <T> void resolve(Collection<T> references, boolean removeUnresolved, ReferenceAccessor<?, ? super T>... accessors) {
		resolve(references, removeUnresolved, true, accessors);
	}

	public void resolveHolderRefs(Collection<? extends ReferenceHolderDto<?>> holders, boolean removeUnresolved) {
		resolve(holders, removeUnresolved, ReferenceHolderDto.Accessor);
	}

	/******************************************** Common EntityType resolution methods ********************************************/

	public UserDto getUser(Integer userId) {
		return (UserDto)get(USER_TYPE, userId);
	}

	public UserDto getUser(UserDto template) {
		return (template != null) ? getUser(template.getId()) : null;
	}

	public ProjectDto getProject(Integer projectId) {
		return (ProjectDto)get(PROJECT_TYPE, projectId);
	}

	public ProjectDto getProject(ProjectDto template) {
		return (template != null) ? getProject(template.getId()) : null;
	}

	public RoleDto getRole(Integer roleId) {
		return (RoleDto)get(ROLE_TYPE, roleId);
	}

	public RoleDto getRole(RoleDto template) {
		return (template != null) ? getRole(template.getId()) : null;
	}

	public TrackerDto getTracker(Integer trackerId) {
		return (TrackerDto)get(TRACKER_TYPE, trackerId);
	}

	public TrackerDto getTracker(TrackerDto template) {
		return (template != null) ? getTracker(template.getId()) : null;
	}

	public TrackerItemDto getTrackerItem(Integer itemId) {
		return (TrackerItemDto)get(TRACKER_ITEM_TYPE, itemId);
	}

	public TrackerItemDto getTrackerItem(TrackerItemDto template) {
		return (template != null) ? getTrackerItem(template.getId()) : null;
	}

	public ArtifactDto getArtifact(Integer artifactId) {
		return (ArtifactDto)get(ARTIFACT_TYPE, artifactId);
	}

	public ArtifactDto getArtifact(ArtifactDto template) {
		return (template != null) ? getArtifact(template.getId()) : null;
	}

	public ScmRepositoryDto getRepository(Integer repositoryId) {
		return (ScmRepositoryDto)get(REPOSITORY_TYPE, repositoryId);
	}

	public ScmRepositoryDto getRepository(ScmRepositoryDto template) {
		return (template != null) ? getRepository(template.getId()) : null;
	}

	/********************************************** Life cycle and other methods **********************************************/

	@Override
	public void clear() {
		if ( referenceCache != null && !referenceCache.isEmpty() ) {
			// Each inner map is cleared as well, since alias types share entry objects and another
			// holder may still reference an inner map returned by removeAll.
			for ( Map<Integer, NamedDto> cache : referenceCache.values() ) {
				cache.clear();
			}

			referenceCache.clear();
		}

		super.clear();
	}

	@Override
	public void close() {
		super.close();

		user = null;
		referenceCache = null;
		cachingOptions = null;
	}

	@Override
	protected void finalize() throws Throwable {
		// close() runs again on collection so the cached maps and user are released even when
		// close was never called.
		close();
		super.finalize();
	}
}
