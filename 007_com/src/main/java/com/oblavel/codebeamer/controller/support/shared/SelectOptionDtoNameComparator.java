package com.oblavel.codebeamer.controller.support.shared;

import java.util.Comparator;

/**
 * Orders select options by name, ignoring case; options without a name come last.
 */
public class SelectOptionDtoNameComparator implements Comparator<SelectOptionDto> {

	@Override
	public int compare(SelectOptionDto o1, SelectOptionDto o2) {
		// The options themselves must not be null; only their names may be.
		String name1 = o1.getName();
		String name2 = o2.getName();
		if (name1 == null || name2 == null) {
			// Example: a null name against "a" gives 1, so the unnamed option sorts after.
			return name1 == null ? (name2 == null ? 0 : 1) : -1;
		}
		return name1.compareToIgnoreCase(name2);
	}
}
