package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collection;

/**
 * A cachehandler can confirm that the entries should be send back to a user following execution of an sql
 * statement.
 */
public interface CacheEntryHandler<T extends NamedDto> {
	
	/**
	 * Load up the cache with all referred {@link NamedDto}s
	 */
	void preparePermissionCheck(EntityCache cache, Collection<T> entities);

	/**
	 * Check whether the current user has read access to the NamedDto. 
	 */
	T checkPermissions(EntityCache cache, T entity);
	
	/**
	 * Resolve referred sub objects
	 */
	T createCacheEntry(EntityCache cache, T entity);
	
}
