package com.oblavel.codebeamer.dashboard.component.cache;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * An implementation of {@link QueryResultCache} to cache cbql query results.
 * Internally it uses an {@link net.sf.ehcache.Cache}.
 *
 */
@Component
public class InMemoryQueryResultCache implements QueryResultCache {
	
	/** The format to use for generating the exception message when any of the methods' a {@code null} argument is passed to */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final Cache cache;

	@Autowired
	public InMemoryQueryResultCache(@Qualifier("queryCacheForWidgets") final Cache cache) {
		Validate.notNull(cache, NULL_MESSAGE_FORMAT, "cache");
		
		this.cache = cache;
	}

	@Override
	public PaginatedDtoList<CbQLGroupByResultDto> getValue(final UserDto user, final String cbql) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(cbql, NULL_MESSAGE_FORMAT, "cbql");
		
		final CacheKey key = new CacheKey(user, cbql);
		// The key combines user and query, so the same cbql run by two users is cached separately.
		final Element element = cache.get(key);
		
		// Returns null both when nothing was cached and when a null result was stored.
		return element != null ? (PaginatedDtoList<CbQLGroupByResultDto>) element.getObjectValue() : null;
	}

	@Override
	public void putValue(final UserDto user, final String cbql, final PaginatedDtoList<CbQLGroupByResultDto> results) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(cbql, NULL_MESSAGE_FORMAT, "cbql");
		
		final CacheKey key = new CacheKey(user, cbql);
		// putIfAbsent keeps the first stored result; a later put for the same user and query does
		// not replace it.
		cache.putIfAbsent(new Element(key, results));
	}

}
