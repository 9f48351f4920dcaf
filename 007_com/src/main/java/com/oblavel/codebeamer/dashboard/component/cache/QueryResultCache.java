package com.oblavel.codebeamer.dashboard.component.cache;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;

/**
 * Cache for caching cbql query results.
 *
 */
public interface QueryResultCache {

	/**
	 * If a result exists for the user and cbql specified returns it, otherwise it returns {@code null}.
	 * 
	 * @param user the {@link UserDto} to return the result cached for
	 * @param cbql the cbql query to return the cached result of
	 * @return the cached {@link PaginatedDtoList}, {@code null} otherwise.
	 */
	PaginatedDtoList<CbQLGroupByResultDto> getValue(UserDto user, String cbql);

	/**
	 * Put a value into the cache - if none is set yet.
	 * 
	 * @param user the {@link UserDto} to cache the result for
	 * @param cbql the cbql query to cache the result of
	 * @param results the results to cache
	 */
	void putValue(UserDto user, String cbql, PaginatedDtoList<CbQLGroupByResultDto> results);
	
}
