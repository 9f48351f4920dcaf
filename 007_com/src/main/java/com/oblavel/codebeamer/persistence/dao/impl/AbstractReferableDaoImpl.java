/*
 * Base for DAOs of named, referable entities. It resolves entities by id through three layers: a
 * per-user EntityCache, then the iBatis cache, then the subclass's findListByIds query. Objects
 * found in a lower layer are written back upward. The iBatis cache stores entries built by an
 * optional cache entry class constructor, or else clones, and reads from it return clones. The
 * class also writes activity log entries, singly or in batches. It supplies default empty,
 * always-false or unsupported answers for filtering, listing and permission hooks, which
 * subclasses may override.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.BaseDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.FilterPredicates;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ReferableDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public abstract class AbstractReferableDaoImpl<T extends NamedDto & ReferableDto> extends AbstractDao
		implements BaseDao<T>, ReferableDao<T>, CacheEntryHandler<T>, FilterHandler<T> {
    private static final Logger log = Logger.getLogger( AbstractReferableDaoImpl.class );

    private Class<T> entityClass;
    private Integer entityTypeId;

    /**
     * Looked up once at construction, and it takes a single entityClass argument. It stays null
     * when no cache entry class is given or the lookup fails, and then cache entries are clones.
     */
    private Constructor<? extends T> cacheEntryConstructor;

    protected AbstractReferableDaoImpl(Integer entityType, Class<T> entityClass) {
        this.entityClass  = entityClass;
        this.entityTypeId = entityType;
    }

    protected AbstractReferableDaoImpl(Integer entityType, Class<T> entityClass, Class<? extends T> cacheEntryClass) {
    	this(entityType, entityClass);

        if (cacheEntryClass != null) {
        	try {
        		// A failed lookup is only logged, so the DAO still works with clone-based cache
        		// entries.
        		this.cacheEntryConstructor = cacheEntryClass.getConstructor(entityClass);
        	} catch (Throwable ex) {
        		log.warn( "Could not find constructor '" + cacheEntryClass.getName() + "(" + entityClass.getName() + ")", ex );
        	}
        }
    }

    @Override
    public Integer getEntityTypeId() {
        return this.entityTypeId;
    }

    /**
     * Returns a set of type IDs if this table provides multiple types for objects.
     * None by default.
     */
    @Override
    public Set<Integer> getTypeAlias(T object) {
        return Collections.emptySet();
    }

    @Override
    public Class<T> getEntityClass() {
        return this.entityClass;
    }

    @Override
    public Integer getEntityId(T entity) {
        return (entity == null ? null : entity.getId());
    }

    @Override
    public void add(T entity, Map<Integer, ? super T> lookupMap) {
        Integer key = null;

        // The key is assigned inside the condition. The entity is added only when the entity, the
        // map and its id are all non-null, and it replaces any earlier entry with the same id.
        if ((entity != null) && (lookupMap != null) && ((key = this.getEntityId(entity)) != null)) {
            lookupMap.put(key, entity);
        }
    }

    /**
     * Returns silently unless the user, time, action, object, object id and project id are all
     * present. A comment over 255 characters is cut by abbreviate, e.g. 300 characters become the
     * first 252 plus "...".
     */
    protected <X extends NamedDto & ReferableDto & ProjectAwareDto> void log(UserDto user, Date at, ActivityLogEntryDto.Type action, X object, String comment) {
        if ((user == null) || (user.getId() == null)) {
            return;
        }
        if ((at == null) || (action == null) || (object == null) || (object.getId() == null) || (object.getProject() == null) || (object.getProject().getId() == null)) {
            return;
        }

        // A single entry is inserted directly through the SQL session, without the batch helper.
        this.getSqlSession().insert( "createLogEntry",
                                     new ActivityLogEntryDto( user, at, action, object,
                                                              StringUtils.abbreviate(comment, 255) )
                                   );
    }

    protected <X extends NamedDto & ReferableDto & ProjectAwareDto> void log(TransactionStatus transaction,
    		UserDto user, Date at, ActivityLogEntryDto.Type action, Collection<? extends X> objects, String comment) {
        if ((user == null) || (user.getId() == null)) {
            return;
        }
        if ((at == null) || (action == null) || (objects == null) || (objects.size() < 1)) {
            return;
        }

        // Objects lacking an id or a project id are skipped one by one rather than failing the
        // call. The list is sized to the input as an upper bound.
        List<ActivityLogEntryDto<X>> logEntries = new ArrayList<ActivityLogEntryDto<X>>(objects.size());
        comment = StringUtils.abbreviate(comment, 255);

        for (X object : objects) {
            if ((object != null) && (object.getId() != null) && (object.getProject() != null) && (object.getProject().getId() != null)) {
            	logEntries.add(new ActivityLogEntryDto<X>(user, at, action, object, comment));
            }
        }

        this.log(transaction, logEntries);
    }

    protected void log(TransactionStatus transaction, Collection<? extends ActivityLogEntryDto<?>> logEntries) {
		// Every entry goes through the inherited batch helper under the caller's transaction,
		// using the createLogEntry statement.
		this.batch(transaction, 1, 1000, "createLogEntry", logEntries);
    }

    @Override
	public List<T> findAll() {
		// Listing is unsupported by default, so subclasses that need it must override this method.
		throw new UnsupportedOperationException(this.getClass().getSimpleName() + ".findAll()");
    }

    @Override
    public List<T> findAll(UserDto user) {
    	throw new UnsupportedOperationException(this.getClass().getSimpleName() + ".findAll(UserDto user)");
    }

	@Override
	public T findById(Integer objId) {
		return this.findById(null, objId);
	}

    @Override
	public T findById(UserDto user, Integer objId) {
    	// A null id returns null without consulting any cache.
    	T object = null;

    	if (objId != null) {
			EntityCache cache = EntityCache.getInstance(user);

			// A hit in the per-user EntityCache ends the lookup, and the cached value is cast to
			// entityClass.
			if (cache.containsKey(this.entityTypeId, objId)) {
				object = entityClass.cast(cache.get(this.entityTypeId, objId));
			} else {
				// Check the iBatis cache first, then the database ...
				if ((object = this.getFromIbatisCache(this.getCache(), user, objId)) == null
						&& (object = this.findObjectById(user, objId)) != null) {
					// Only objects freshly loaded from the database are put into the iBatis cache,
					// because an iBatis hit is already there.
					this.putIntoIbatisCache(user, PersistenceUtils.createSingleItemList(object));
				}

				// The result is stored in the EntityCache even when it is null for an unknown id.
				// The caller receives the value that put returns, not necessarily the loaded
				// object.
				object = cache.put(this.entityTypeId, objId, object);
			}
		}

		return object;
	}

	@Override
    public List<T> findById(Collection<?> objIds) {
    	return this.findById(null, objIds);
	}

	@Override
	public List<T> findById(UserDto user, Collection<?> objIds) {
    	List<T> result = Collections.emptyList();
    	// grabIdSet reduces the mixed collection to an id set. If it is null or empty, the method
    	// returns an empty list.
    	Set<Integer> ids = PersistenceUtils.grabIdSet(objIds);

    	if (ids != null && ids.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			// Only ids absent from the EntityCache are looked up further.
			Set<Integer> missing = cache.missingKeys(this.entityTypeId, ids);

			if (missing != null && missing.size() > 0) {
				// Check the iBatis cache first, then the database ...
				List<T> objects = this.getFromIbatisCache(user, missing);

				// getFromIbatisCache has removed its hits from missing, so only the remaining ids
				// reach the database. For example, with ids {1,2,3}, where 1 is in the EntityCache
				// and 2 is in iBatis, missing shrinks from {2,3} to {3}.
				if (missing.size() > 0) {
					List<T> found = this.findListByIds(user, missing);

					this.putIntoIbatisCache(user, found);
					objects.addAll(found);
				}

				// Here missing holds only the ids sent to the database, while objects holds both
				// the iBatis hits and the loaded rows.
				cache.put(this.entityTypeId, missing, objects);
			}

			// The returned list comes from the EntityCache for all requested ids, not from the
			// objects list built above.
			result = cache.get(this.entityClass, this.entityTypeId, ids);
		}

		return result;
	}

    @Override
    public List<T> evaluate(UserDto user, ReferenceFilterDto filter, LocalString matches) {
    	// A single filter is evaluated only when its type id equals this DAO's entity type. Any
    	// other filter yields an empty list.
    	return (filter != null && this.entityTypeId.equals(filter.getTypeId()) ? this.evaluate(user, Collections.singletonList(filter), matches) : Collections.<T>emptyList());
    }

    @Override
	public List<T> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString matches) {
    	// The default logs a warning and matches nothing.
    	log.warn( "evaluate(user, filters) not implemented" );

    	return Collections.emptyList();
	}

	@Override
    public PaginatedDtoList<T> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString matches, PaginatedDtoList<?> page) {
    	// Paging is applied in memory over the full unpaged result.
    	return PaginatedDtoList.getPage(this.evaluate(user, filters, matches), page);
	}

	@Override
	public PaginatedDtoList<T> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString matches, PaginatedDtoList<?> page, List<Integer> resolveRefs) {
    	// resolveRefs is ignored by default, so this behaves like the overload above.
    	return PaginatedDtoList.getPage(this.evaluate(user, filters, matches), page);
	}

    @Override
	public FilterPredicate<? super T> getPredicate(Collection<? extends ReferenceFilterDto> filters) {
    	log.warn( "getPredicate(filters) not implemented" );

    	// The default predicate rejects every object.
    	return FilterPredicates.<T>alwaysFalse();
	}

	protected T findObjectById(UserDto user, Integer objId) {
    	List<T> found = this.findListByIds(user, PersistenceUtils.createSingleItemList(objId));
    	// A null or empty query result gives null.
    	return (found != null && found.size() > 0 ? found.get(0) : null);
    }

    protected abstract List<T> findListByIds(UserDto user, Collection<Integer> objIds);

    /**
	 * You can use this method to prefetch data (for later objects) for the given {@link EntityCache cache}.
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<T> objects) {
	}

	@Override
	public T checkPermissions(EntityCache cache, T object) {
		return object;
	}

	@Override
	public T createCacheEntry(EntityCache cache, T object) {
		return object;
	}

    /*
     * iBATIS caching ...
     */

	protected CacheKey getCacheKey(UserDto user, Integer objId) {
		// The key combines only the entity type id and the object id, and the user argument does
		// not enter it.
		CacheKey key = new CacheKey();

        key.update(this.getEntityTypeId());
        key.update(objId);

        return key;
	}

    private T getIbatisCacheEntry(Cache cache, UserDto user, Integer objId) {
        // Check the iBATIS cache first ...
        Object object = cache.getObject(this.getCacheKey(user, objId));

        if (object != null) {
            try {
                T entity = entityClass.cast(object);

                // An entry whose id differs from the requested id counts as a miss, as does an
                // entry of another class, caught as ClassCastException below.
                if (!objId.equals(this.getEntityId(entity))) {
                	// Stale entry detected ...
                	return null;
                }

                // We've found this object in the iBATIS cache, so return the clone
                return (T) entity.clone();
            } catch (ClassCastException e) {
                // The iBATIS cache holds an entry of another type
            }
        }

        return null;
	}

	protected T getFromIbatisCache(Cache cache, UserDto user, Integer objId) {
        // Returns null when no cache is available.
        if (cache != null) {
            return this.getIbatisCacheEntry(cache, user, objId);
        }

        return null;
	}

    protected List<T> getFromIbatisCache(UserDto user, Set<Integer> objIds) {
        // Mutates the caller's id set: each id found is removed through the iterator, which tells
        // findById which ids still need a query.
        List<T> found = new ArrayList<T>( objIds.size() );
        Cache cache = this.getCache();

        if (cache != null) {
            Iterator<Integer> it = objIds.iterator();

            while (it.hasNext()) {
            	T entity = this.getIbatisCacheEntry(cache, user, it.next());

                if (entity != null) {
                    found.add( entity );
                    it.remove();
                }
            }
        }

        return found;
    }

    protected void putIntoIbatisCache(UserDto user, List<T> objects) {
        if (objects != null && objects.size() > 0) {
            Cache cache = this.getCache();

            if (cache != null) {
                for (T object : objects) {
        			Integer objId = this.getEntityId(object);

    				// Skips null objects, id-less objects, and conversions that yield null or lose
    				// the id. The id is re-read from the converted entry and used as its key.
    				if (object != null && objId != null
    						&& (object = this.createIbatisCacheEntry(object)) != null
    						&& (objId = this.getEntityId(object)) != null) {
    			        cache.putObject(this.getCacheKey(user, objId), object);
    				}
				}
            }
        }
    }

	/**
	 * Default implementation creates an instance of the cache entry class, if one was given,
	 * otherwise a clone of the given <code>object</code>.
	 */
	@Override
	public T createIbatisCacheEntry(T object) {
		// The configured constructor wraps the object. If that fails, the warning is logged and a
		// clone is stored instead.
		if (this.cacheEntryConstructor != null) {
			try {
				object = this.cacheEntryConstructor.newInstance(object);
			} catch (Throwable ex) {
				log.warn( "Could not create a '" + this.cacheEntryConstructor.getDeclaringClass().getName() + "'instance from '" + object + "'", ex );
				// fall back to clone ...
				object = (T) object.clone();
			}
		} else {
			object = (T) object.clone();
		}

		return object;
	}

}
