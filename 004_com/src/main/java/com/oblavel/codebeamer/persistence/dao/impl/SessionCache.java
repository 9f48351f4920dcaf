/*
 * Holds one EntityCache per user id on top of the ACL state inherited from AclCache, and binds one
 * instance to each thread through a ThreadLocal. Puts for the role type go to the inherited ACL
 * part, and puts for any other type are fanned out to every per-user cache. Removals always reach
 * the inherited part and, except for roles, every per-user cache; the inRemove flag makes nested
 * removal calls on this instance return at once. clear empties the caches but keeps them, while
 * close closes them and drops the map.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Predicate;

public class SessionCache extends AclCache {

	/**
	 * Keyed by user id; a null user or a user without an id maps to the null key. Created lazily
	 * by addEntityCache or getEntityCache.
	 */
	private transient Map<Integer, EntityCache> userEntityCache;
	/**
	 * Re-entrance guard for the remove methods. It is a plain field, which is workable because
	 * each thread reaches its own instance through the ThreadLocal.
	 */
	private transient boolean inRemove;

	/**
	 * getInstance returns null on a thread until setInstance has been called there.
	 */
	private static final ThreadLocal<SessionCache> Instance = new ThreadLocal<SessionCache>();

	public static void setInstance(SessionCache cache) {
		Instance.set(cache);
	}

	public static SessionCache getInstance() {
		return Instance.get();
	}

	public static void reset() {
		SessionCache cache = Instance.get();
		if (cache != null) {
			cache.clear();
		}
	}

	public void addEntityCache(EntityCache cache) {
		// Only caches built on this very instance are accepted; a cache for a user id already
		// present replaces the earlier one.
		if (cache == null || cache.getAclCache() != this) {
			return;
		}
		Integer uid = cache.getUser() != null ? cache.getUser().getId() : null;
		if (userEntityCache == null) {
			userEntityCache = new HashMap<Integer, EntityCache>(4);
		}
		userEntityCache.put(uid, cache);
	}

	/**
	 * Get-or-create: a missing cache is built with this instance as its ACL cache and stored under
	 * the user id.
	 */
	public EntityCache getEntityCache(UserDto user) {
		Integer uid = user != null ? user.getId() : null;
		EntityCache entityCache = null;
		if (userEntityCache == null) {
			userEntityCache = new HashMap<Integer, EntityCache>(4);
		} else {
			entityCache = userEntityCache.get(uid);
		}
		if (entityCache == null) {
			userEntityCache.put(uid, entityCache = new EntityCache(user, this));
		}
		return entityCache;
	}

	@Override
	public <T extends NamedDto> T put(Integer typeId, T object) {
		T result = null;
		// Roles live only in the ACL part. For other types the returned value is the one from the
		// last per-user cache visited, in HashMap order, and it is null when no per-user cache
		// exists.
		if (ROLE_TYPE.equals(typeId)) {
			result = super.put(typeId, object);
		} else if (userEntityCache != null && !userEntityCache.isEmpty()) {
			for (EntityCache cache : userEntityCache.values()) {
				result = cache.put(typeId, object);
			}
		}
		return result;
	}

	@Override
	public <T extends NamedDto> List<T> put(Integer typeId, Collection<T> objects) {
		List<T> result = Collections.emptyList();
		if (ROLE_TYPE.equals(typeId)) {
			result = super.put(typeId, objects);
		} else if (userEntityCache != null && !userEntityCache.isEmpty()) {
			for (EntityCache cache : userEntityCache.values()) {
				result = cache.put(typeId, objects);
			}
		}
		return result;
	}

	@Override
	public void remove(Integer typeId, Integer objId) {
		// While a removal is in progress, nested calls on this instance, such as from a per-user
		// cache, do nothing.
		if (!inRemove) {
			try {
				inRemove = true;
				super.remove(typeId, objId);
				if (!ROLE_TYPE.equals(typeId) && userEntityCache != null && !userEntityCache.isEmpty()) {
					for (EntityCache cache : userEntityCache.values()) {
						cache.remove(typeId, objId);
					}
				}
			} finally {
				// The finally block resets the flag even when a removal throws, so later removals
				// are not blocked.
				inRemove = false;
			}
		}
	}

	@Override
	public void remove(Integer typeId, Collection<Integer> objIds) {
		if (!inRemove) {
			try {
				inRemove = true;
				super.remove(typeId, objIds);
				if (!ROLE_TYPE.equals(typeId) && userEntityCache != null && !userEntityCache.isEmpty()) {
					for (EntityCache cache : userEntityCache.values()) {
						cache.remove(typeId, objIds);
					}
				}
			} finally {
				inRemove = false;
			}
		}
	}

	@Override
	public void removeAll(Integer typeId) {
		if (!inRemove) {
			try {
				inRemove = true;
				super.removeAll(typeId);
				if (!ROLE_TYPE.equals(typeId) && userEntityCache != null && !userEntityCache.isEmpty()) {
					for (EntityCache cache : userEntityCache.values()) {
						cache.removeAll(typeId);
					}
				}
			} finally {
				inRemove = false;
			}
		}
	}

	/**
	 * Resources are kept only in the per-user caches, so the inherited part is not touched here.
	 */
	public void removeResource(String name) {
		if (name != null && userEntityCache != null && !userEntityCache.isEmpty()) {
			for (EntityCache cache : userEntityCache.values()) {
				cache.removeResource(name);
			}
		}
	}

	public void removeResources(Predicate filter) {
		if (filter != null && userEntityCache != null && !userEntityCache.isEmpty()) {
			for (EntityCache cache : userEntityCache.values()) {
				cache.removeResources(filter);
			}
		}
	}

	@Override
	public void clear() {
		// The per-user caches are emptied before the inherited state, and the map is kept so the
		// same caches are reused afterwards.
		if (userEntityCache != null && !userEntityCache.isEmpty()) {
			for (EntityCache cache : userEntityCache.values()) {
				cache.clear();
			}
		}
		super.clear();
	}

	@Override
	public void close() {
		// Unlike clear, close discards the map, so a later getEntityCache call builds new per-user
		// caches.
		if (userEntityCache != null && !userEntityCache.isEmpty()) {
			for (EntityCache cache : userEntityCache.values()) {
				cache.close();
			}
			userEntityCache.clear();
			userEntityCache = null;
		}
		super.close();
	}

}
