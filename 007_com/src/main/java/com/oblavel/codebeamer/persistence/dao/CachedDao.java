package com.oblavel.codebeamer.persistence.dao;

/**
 * A DAO that keeps its entities in a cache of its own, loaded on demand.
 *
 * @param <T> the entity type
 */
public interface CachedDao<T> {

	/**
	 * Puts the entity into the cache, replacing an older entry.
	 */
	void cacheItem(T item);

	/**
	 * Empties the cache, so it is loaded again on the next access.
	 */
	void clearCache();

	/**
	 * @return true if the cache must be (re)loaded
	 */
	boolean isCacheEmpty();
}
