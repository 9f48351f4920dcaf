package com.oblavel.codebeamer.persistence.util.predicate;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;

/**
 * Matches the DTOs with the given name.
 */
public class NameEqualsPredicate implements Predicate {

	private final String name;

	public NameEqualsPredicate(String name) {
		this.name = name;
	}

	@Override
	public boolean evaluate(Object object) {
		// Case-sensitive and null-safe: a null name matches the DTOs whose name is null.
		return object instanceof NamedDto && StringUtils.equals(name, ((NamedDto) object).getName());
	}
}
