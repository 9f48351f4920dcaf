package com.oblavel.codebeamer.controller.support.planner.stats;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Comparator;

/**
 * Orders named DTOs by id (unless ids are ignored) and then by name, ignoring case.
 */
public class CaseInsensitiveNamedDtoComparator implements Comparator<NamedDto> {
	private boolean ignoreIds;

	public CaseInsensitiveNamedDtoComparator(boolean ignoreIds) {
		this.ignoreIds = ignoreIds;
	}

	@Override
	public int compare(NamedDto o1, NamedDto o2) {
		// Nulls sort first. After any id comparison, a null name sorts before a non-null one.
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		// Ids are compared first only when ignoreIds is false and both ids are present.
		// Otherwise only the names decide, ignoring case.
		if (!ignoreIds && (o1.getId() != null) && (o2.getId() != null)) {
			// Example: ids 2 and 5 put id 2 first whatever the names; equal ids fall through to
			// the names.
			int c = o1.getId().compareTo(o2.getId());
			if (c != 0) {
				return c;
			}
		}
		if (o1.getName() == null) {
			return o2.getName() == null ? 0 : -1;
		}
		if (o2.getName() == null) {
			return 1;
		}
		// Example: "apple" sorts before "Banana"; "abc" and "ABC" give 0.
		return o1.getName().compareToIgnoreCase(o2.getName());
	}
}
