package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.LocalString;

import java.util.Collection;
import java.util.List;

/**
 * Interface for filter handlers
 *
 */
public interface FilterHandler<T extends NamedDto & ReferableDto> {

	/**
	 * Entity type this handler filters; callers can use it to pick the handler for a type.
	 */
	Integer getEntityTypeId();

	/**
	 * Evaluates one filter for the user and returns the matching entities, filtered by the
	 * optional pattern.
	 */
	List<T> evaluate(UserDto user, ReferenceFilterDto filter, LocalString pattern);

	/**
	 * Evaluates several filters together and returns the matching entities.
	 */
	List<T> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern);

	/**
	 * Paged variant; the pagination argument selects the page to return.
	 */
	PaginatedDtoList<T> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern, PaginatedDtoList<?> pagination);

	/**
	 * Paged variant that also gives the references to resolve in the results.
	 */
	PaginatedDtoList<T> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString pattern, PaginatedDtoList<?> pagination, List<Integer> resolveRefs);

	/**
	 * In-memory predicate for the same filters, for testing objects that are already loaded.
	 */
	FilterPredicate<? super T> getPredicate(Collection<? extends ReferenceFilterDto> filters);

}
