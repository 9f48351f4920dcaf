/*
 * Loads referable entities by id through three layers: a per-user entity cache, then an optional
 * named iBATIS cache model, then the abstract findListByIds for a direct load. Objects that come
 * from the direct load are copied into the iBATIS cache, and everything found is handed to the
 * entity cache, which supplies the returned objects. The iBATIS cache is keyed by entity class
 * name and id, and its entries are copies built from a single-argument constructor or by cloning.
 * Helpers also write activity log entries, skipping any entry that lacks a user, a timestamp, an
 * action or an object with a project.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.BaseDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ReferableDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base class for DAOs of referable entities, using an entity cache and an optional iBATIS cache.
 */
public abstract class AbstractReferableDaoImpl<T extends NamedDto & ReferableDto> extends AbstractDao
			implements BaseDao<T>, ReferableDao<T>, CacheEntryHandler<T>, FilterHandler<T> {

	private static final Logger log = Logger.getLogger(AbstractReferableDaoImpl.class);

	/**
	 * Concrete DTO class; used to cast cache hits and to build the iBATIS cache key.
	 */
	private Class<T> 							entityClass;
	private Integer 							entityTypeId;
	private String 								entityCacheName;
	/**
	 * Constructor of the cache entry class that takes one entity argument; it stays null when none
	 * was given or the lookup failed.
	 */
	private Constructor<? extends T> 			cacheEntryConstructor;

	/**
	 * This constructor leaves entityCacheName null, so getCacheModel returns null and only the
	 * entity cache is used.
	 */
	protected AbstractReferableDaoImpl(Integer entityType, Class<T> entityClass) {
		this.entityClass = entityClass;
		entityTypeId = entityType;
	}

	/**
	 * @param cacheEntryClass If <code>null</code>, then iBATIS cache entries are created by cloning the entity.
	 */
	protected AbstractReferableDaoImpl(
			Integer entityType,
			Class<T> entityClass,
			String entityCacheName,
			Class<? extends T> cacheEntryClass) {
		this(entityType, entityClass);

		this.entityCacheName = entityCacheName;

		if (cacheEntryClass != null) {
			try {
				// The constructor must accept exactly entityClass as its single parameter; if it
				// doesn't, a warning is logged and entries are cloned instead.
				cacheEntryConstructor = cacheEntryClass.getConstructor(entityClass);
			} catch (Throwable ex) {
				log.warn("Could not find constructor '" + cacheEntryClass.getName() + "(" + entityClass.getName() + ")", ex);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#getEntityTypeId()
	 */
	@Override
	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#getEntityClass()
	 */
	@Override
	public Class<T> getEntityClass() {
		return entityClass;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#getEntityId(com.oblavel.codebeamer.persistence.dto.base.NamedDto)
	 */
	@Override
	public Integer getEntityId(T entity) {
		return entity != null ? entity.getId() : null;
	}

	/**
	 * Adds the specified entry to the log.
	 */
	protected <X extends NamedDto & ReferableDto & ProjectAwareDto> void log(
			SqlMapClient sqlMap,
			UserDto user,
			Date at,
			ActivityLogEntryDto.Type action,
			X object,
			String comment) throws SQLException {
		// Entries without a user id, an object id or a project id are silently dropped instead of
		// failing the insert.
		if (user == null || user.getId() == null
				|| at == null
				|| action == null
				|| object == null || object.getId() == null
				|| object.getProject() == null || object.getProject().getId() == null) {
			return;
		}

		// abbreviate caps the comment at 255 characters, counting its trailing ellipsis; a null
		// comment stays null.
		sqlMap.insert("createLogEntry", new ActivityLogEntryDto<X>(user, at, action, object, StringUtils.abbreviate(comment, 255)));
	}

	/**
	 * Adds a bunch of entries to the log.
	 */
	protected <X extends NamedDto & ReferableDto & ProjectAwareDto> void log(
			SqlMapClient sqlMap,
			UserDto user,
			Date at,
			ActivityLogEntryDto.Type action,
			Collection<? extends X> objects,
			String comment) throws SQLException {
		// Unlike the single-object variant, objects are checked one by one below, so invalid ones
		// are skipped while the others are still logged.
		if (user == null || user.getId() == null
				|| at == null
				|| action == null
				|| objects == null || objects.size() <= 0) {
			return;
		}

		List<ActivityLogEntryDto<X>> logEntries = new ArrayList<ActivityLogEntryDto<X>>(objects.size());
		comment = StringUtils.abbreviate(comment, 255);

		for (X object : objects) {
			if (object != null && object.getId() != null
					&& object.getProject() != null && object.getProject().getId() != null) {
				logEntries.add(new ActivityLogEntryDto<X>(user, at, action, object, comment));
			}
		}

		log(sqlMap, logEntries);
	}

	/**
	 * Adds a bunch of entries to the log.
	 */
	protected void log(SqlMapClient sqlMap, Collection<? extends ActivityLogEntryDto<?>> logEntries) throws SQLException {
		// All entries go to the inherited batch helper under the same createLogEntry statement
		// used for single entries.
		batch(sqlMap, 1, 100, "createLogEntry", logEntries);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#findAll()
	 */
	@Override
	public List<T> findAll() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ".findAll()");
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#findAll(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	@Override
	public List<T> findAll(UserDto user) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ".findAll(UserDto user)");
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#findById(java.lang.Integer)
	 */
	@Override
	public T findById(Integer objId) {
		return findById(null, objId);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#findById(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer)
	 */
	@Override
	public T findById(UserDto user, Integer objId) {
		// Lookup order is the entity cache, then the iBATIS cache, then the database; only a
		// database hit is written back to the iBATIS cache.
		T object = null;

		if (objId != null) {
			EntityCache cache = EntityCache.getInstance(user);
			if (cache.containsKey(entityTypeId, objId)) {
				object = entityClass.cast(cache.get(entityTypeId, objId));
			} else {
				if ((object = getFromIbatisCache(getCacheModel(), user, objId)) == null
						&& (object = findObjectById(user, objId)) != null) {
					putIntoIbatisCache(user, PersistenceUtils.createSingleItemList(object));
				}

				// The returned value is whatever the entity cache's put yields, not necessarily
				// the loaded instance; put also runs when nothing was found, with a null object.
				object = cache.put(entityTypeId, objId, object);
			}
		}

		return object;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#findById(java.util.Collection)
	 */
	@Override
	public List<T> findById(Collection<?> objIds) {
		return findById(null, objIds);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#findById(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection)
	 */
	@Override
	public List<T> findById(UserDto user, Collection<?> objIds) {
		List<T> result = Collections.<T>emptyList();

		Set<Integer> ids = PersistenceUtils.grabIdSet(objIds);
		if (ids != null && ids.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			// Only ids that the entity cache lacks go further.
			Set<Integer> missing = cache.missingKeys(entityTypeId, ids);
			if (missing != null && missing.size() > 0) {
				// This call removes every id it finds from missing, so the size check that follows
				// counts only ids absent from both caches.
				List<T> objects = getFromIbatisCache(user, missing);

				if (missing.size() > 0) {
					List<T> found = findListByIds(user, missing);
					putIntoIbatisCache(user, found);
					// Example: ids {1,2,3} with 1 in the entity cache, 2 in the iBATIS cache and 3
					// in neither: missing becomes {2,3}, then shrinks to {3}, and objects ends up
					// holding entities 2 and 3.
					objects.addAll(found);
				}

				// By now missing holds only the ids that had to be loaded, while objects holds
				// hits from both the iBATIS cache and the database.
				cache.put(entityTypeId, missing, objects);
			}

			// The result is read back from the entity cache for all requested ids, so entities
			// that were already cached are included too.
			result = cache.get(entityClass, entityTypeId, ids);
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ReferableDao#evaluate(com.oblavel.codebeamer.persistence.dto.UserDto, com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto)
	 */
	@Override
	public List<T> evaluate(UserDto user, ReferenceFilterDto filter) {
		// A single filter is evaluated only when its type id matches this DAO's entity type;
		// otherwise the result is an empty list.
		return (filter != null && getEntityTypeId().equals(filter.getTypeId())) ? evaluate(user, Collections.singletonList(filter)) : Collections.<T>emptyList();
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ReferableDao#evaluate(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection)
	 */
	@Override
	public List<T> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters) {
		log.warn("evaluate(user, filters) not implemented");
		return Collections.<T>emptyList();
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ReferableDao#evaluate(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection, com.oblavel.codebeamer.persistence.dao.PaginatedDtoList)
	 */
	@Override
	public PaginatedDtoList<T> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, PaginatedDtoList<?> page) {
		// Evaluates the whole filter list and then cuts out the requested page.
		return PaginatedDtoList.getPage(evaluate(user, filters), page);
	}

	/**
	 * {@link #findById(UserDto, Integer)} calls this method if the object not
	 * found in either caches. So this method returns item not from cache.
	 *
	 * @return NULL if the {@code objId} has not found.
	 */
	protected T findObjectById(UserDto user, Integer objId) {
		List<T> found = findListByIds(user, PersistenceUtils.createSingleItemList(objId));
		return (found != null && found.size() > 0) ? found.get(0) : null;
	}

	/**
	 * This should NOT use any cache. Just a dumb indolent DAO method to find
	 * objects.
	 */
	protected abstract List<T> findListByIds(UserDto user, Collection<Integer> objIds);

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler#preparePermissionCheck(com.oblavel.codebeamer.persistence.dao.impl.EntityCache, java.util.Collection)
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<T> objects) {
		// nothing to prepare by default, subclasses may preload ACL of the objects
	}

	public T checkPermissions(EntityCache cache, T object) {
		// no permission filtering by default
		return object;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler#createCacheEntry(com.oblavel.codebeamer.persistence.dao.impl.EntityCache, com.oblavel.codebeamer.persistence.dto.base.NamedDto)
	 */
	@Override
	public T createCacheEntry(EntityCache cache, T object) {
		return object;
	}

	/**
	 * A null result turns off every iBATIS cache step in this class; the cast assumes the sql map
	 * instance is a SqlMapClientWrapper.
	 */
	protected CacheModel getCacheModel() {
		CacheModel cacheModel = null;
		if (entityCacheName != null) {
			cacheModel = ((SqlMapClientWrapper)getSqlMapInstance()).getCacheModel(entityCacheName);
		}
		return cacheModel;
	}

	/**
	 * The user argument is not part of the key; the key is built from the entity class name and
	 * the id only.
	 */
	protected CacheKey getCacheKey(UserDto user, Integer objId) {
		return getCacheKey(entityClass.getName(), objId);
	}

	@SuppressWarnings("unchecked")
	protected T getFromIbatisCache(CacheModel cache, UserDto user, Integer objId) {
		if (cache != null) {
			Object object = cache.getObject(getCacheKey(user, objId));
			if (object != null) {
				try {
					T entity  = entityClass.cast(object);
					// A cached object whose id differs from the requested one is treated as a
					// miss.
					if (!objId.equals(getEntityId(entity))) {
						return null;
					}

					// iBATIS returns a fresh deserialized copy only for a serializing read-write
					// cache; in every other case the cached instance is cloned so callers don't
					// share it.
					if (!cache.isSerialize() || cache.isReadOnly()) {
						entity = (T)entity.clone();
					}

					return entity;
				} catch (ClassCastException ex) {
				}
			}
		}

		return null;
	}

	/**
	 * Side effect: each id found in the cache is removed from objIds, which leaves the caller's
	 * set holding only the ids still to load.
	 */
	protected List<T> getFromIbatisCache(UserDto user, Set<Integer> objIds) {
		List<T> found = new ArrayList<T>(objIds.size());

		CacheModel cache = getCacheModel();
		if (cache != null) {
			for (Iterator<Integer> it = objIds.iterator(); it.hasNext(); ) {
				T entity = getFromIbatisCache(cache, user, it.next());
				if (entity != null) {
					found.add(entity);
					// remove the found id from the set of missing ids
					it.remove();
				}
			}
		}

		return found;
	}

	protected void putIntoIbatisCache(UserDto user, List<T> objects) {
		if (objects == null || objects.size() <= 0) {
			return;
		}

		CacheModel cache = getCacheModel();
		if (cache != null) {
			for (T object : objects) {
				Integer objId = getEntityId(object);
				// The id is read again after createIbatisCacheEntry, so the entry is stored under
				// the id of the copy, and a null copy is skipped.
				if (object != null && objId != null
						&& (object = createIbatisCacheEntry(object)) != null && (objId = getEntityId(object)) != null) {
					cache.putObject(getCacheKey(user, objId), object);
				}
			}
		}
	}

	/**
	 * Subclasses may override this method to create a cloned/copied entity.
	 * If this returns NULL then nothing put into the cache.
	 *
	 * Called by {@link #putIntoIbatisCache(UserDto, List)}.
	 */
	protected T createIbatisCacheEntry(T object) {
		if (cacheEntryConstructor != null) {
			try {
				object = cacheEntryConstructor.newInstance(object);
			} catch (Throwable ex) {
				log.warn("Could not create a '" + cacheEntryConstructor.getDeclaringClass().getName() + "'instance from '" + object + "'", ex);
				// If the constructor throws, the method falls back to cloning, so a failed copy
				// still caches an entry.
				object = (T)object.clone();
			}
		} else {
			object = (T)object.clone();
		}
		return object;
	}
}
