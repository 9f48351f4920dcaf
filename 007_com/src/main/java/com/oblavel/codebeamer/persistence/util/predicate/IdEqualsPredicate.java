package com.oblavel.codebeamer.persistence.util.predicate;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import org.apache.commons.collections.Predicate;

/**
 * Matches the DTOs with the given id.
 */
public class IdEqualsPredicate implements Predicate {

	private final Integer id;

	public IdEqualsPredicate(Integer id) {
		this.id = id;
	}

	@Override
	public boolean evaluate(Object object) {
		// A null id matches nothing, not even DTOs without an id.
		return object instanceof IdentifiableDto && id != null && id.equals(((IdentifiableDto) object).getId());
	}
}
