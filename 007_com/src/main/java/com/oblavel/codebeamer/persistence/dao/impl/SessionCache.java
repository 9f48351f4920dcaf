/*
 * A thread-bound cache for one user, built on AclCache, that also holds one EntityCache per user
 * id. The current thread's instance is set and read through a ThreadLocal. Role entries are kept
 * in the AclCache itself, while every other type is put into and removed from each per-user
 * EntityCache. Removing users also drops and closes their EntityCaches. The inRemove flag turns a
 * nested remove call on this instance into a no-op while a removal is running.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UserDto based EntityCache.
 */
public class SessionCache extends AclCache {

	/**
	 * May be set only while unset, or to an equal user; any other user is rejected.
	 */
	private UserDto user;

	/**
	 * Keyed by user id, with null standing for a null user; the map is created lazily.
	 */
	private transient Map<Integer, EntityCache> userEntityCache;
	
	private transient boolean inRemove;

	private static final ThreadLocal<SessionCache> instance = new ThreadLocal<SessionCache>();

	public static void setInstance(SessionCache cache) {
		instance.set(cache);
	}

	public static SessionCache getInstance() {
		return instance.get();
	}

	/**
	 * Clears the thread's cache but leaves it bound to the thread.
	 */
	public static void reset() {
		SessionCache cache = instance.get();
		if (cache != null) {
			cache.clear();
		}
	}

	public SessionCache(UserDto user) {
		this.user = user;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		// Reassigning to a user that IdentifiableDto.equals says differs throws
		// IllegalArgumentException.
		if (this.user != null && !IdentifiableDto.equals(this.user, user)) {
			throw new IllegalArgumentException();
		}
		this.user = user;
	}

	public void addEntityCache(EntityCache cache) {
		// Accepts only an EntityCache whose AclCache is this instance, and replaces any cache
		// already held for the same user id.
		if (cache != null && cache.getAclCache() == this) {
			Integer uid = cache.getUser() != null ? cache.getUser().getId() : null;

			if (userEntityCache == null) {
				userEntityCache = new HashMap<Integer, EntityCache>(4);
			}

			userEntityCache.put(uid, cache);
		}
	}

	/**
	 * When there is no cache for the user's id, a new EntityCache bound to this instance is
	 * created and registered, so repeated calls for that id return the same cache.
	 */
	public EntityCache getEntityCache(UserDto _user) {
		Integer uid = _user != null ? _user.getId() : null;
		EntityCache entityCache = null;
		
		if (userEntityCache == null) {
			userEntityCache = new HashMap<Integer, EntityCache>(4);
		} else {
			entityCache = userEntityCache.get(uid);
		}

		if (entityCache == null) {
			userEntityCache.put(uid, entityCache = new EntityCache(_user, this));
		}

		return entityCache; 
	}

	@Override
	public <T extends NamedDto> T put(Integer typeId, T object) {
		T result = null;

		// The return value comes from whichever EntityCache was iterated last, in HashMap order;
		// with no entity caches it is null.
		if (ROLE_TYPE.equals(typeId)) {
			result = super.put(typeId, object);
		} else {
			if (userEntityCache != null && !userEntityCache.isEmpty()) {
				for (EntityCache cache : userEntityCache.values()) {
					result = cache.put(typeId, object);
				}
			}
		}

		return result;
	}

	@Override
	public <T extends NamedDto> List<T> put(Integer typeId, Collection<T> objects) {
		List<T> result = Collections.emptyList();

		// Same routing as the single-object put; with no entity caches the result is an empty
		// list.
		if (ROLE_TYPE.equals(typeId)) {
			result = super.put(typeId, objects);
		} else {
			if (userEntityCache != null && !userEntityCache.isEmpty()) {
				for (EntityCache cache : userEntityCache.values()) {
					result = cache.put(typeId, objects);
				}
			}
		}

		return result;
	}

	@Override
	public void remove(Integer typeId, Integer objId) {
		if (!inRemove) {
			try {
				inRemove = true;
				// The AclCache entry is removed for every type, roles included; the per-user
				// caches are touched only for types other than roles.
				super.remove(typeId, objId);

				if (!ROLE_TYPE.equals(typeId)) {
					if (userEntityCache != null && !userEntityCache.isEmpty()) {
						for (EntityCache cache : userEntityCache.values()) {
							cache.remove(typeId, objId);
						}
						
						// User ids double as keys of userEntityCache, so removing a user also
						// closes that user's own cache.
						if (USER_TYPE.equals(typeId)) {
							EntityCache cache = userEntityCache.remove(objId);
							if (cache != null) {
								cache.close();
							}
						}
					}
				}
			} finally {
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

				if (!ROLE_TYPE.equals(typeId)) {
					if (userEntityCache != null && !userEntityCache.isEmpty()) {
						for (EntityCache cache : userEntityCache.values()) {
							cache.remove(typeId, objIds);
						}
						
						// The same closing step runs for each id, and ids without a cache are
						// skipped.
						if (USER_TYPE.equals(typeId) && objIds != null && objIds.size() > 0) {
							for (Integer usrId : objIds) {
								EntityCache cache = userEntityCache.remove(usrId);
								if (cache != null) {
									cache.close();
								}
							}
						}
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

				if (!ROLE_TYPE.equals(typeId)) {
					if (userEntityCache != null && !userEntityCache.isEmpty()) {
						for (EntityCache cache : userEntityCache.values()) {
							// Unlike user removal, this leaves every EntityCache registered.
							cache.removeAll(typeId);
						}
					}
				}
			} finally {
				inRemove = false;
			}
		}
	}

	/**
	 * Resources are kept only in the EntityCaches, so this does not call the AclCache.
	 */
	public void removeResource(String name) {
		if (name != null) {
			if (userEntityCache != null && !userEntityCache.isEmpty()) {
				for (EntityCache cache : userEntityCache.values()) {
					cache.removeResource(name);
				}
			}
		}
	}

	public void removeResources(Predicate<Map.Entry<String, Object>> filter) {
		if (filter != null) {
			if (userEntityCache != null && !userEntityCache.isEmpty()) {
				for (EntityCache cache : userEntityCache.values()) {
					cache.removeResources(filter);
				}
			}
		}
	}

	@Override
	public void clear() {
		// The EntityCaches are cleared but stay registered, and then the AclCache entries are
		// cleared.
		if (userEntityCache != null && !userEntityCache.isEmpty()) {
			for (EntityCache cache : userEntityCache.values()) {
				cache.clear();
			}
		}

		super.clear();
	}

	@Override
	public void close() {
		// Closes and drops every EntityCache and forgets the user; the ThreadLocal binding is left
		// as it is.
		if (userEntityCache != null && !userEntityCache.isEmpty()) {
			for (EntityCache cache : userEntityCache.values()) {
				cache.close();
			}
			userEntityCache.clear();
			userEntityCache = null;
		}

		this.user = null;

		super.close();
	}
}
