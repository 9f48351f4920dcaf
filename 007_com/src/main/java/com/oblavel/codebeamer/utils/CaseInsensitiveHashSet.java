package com.oblavel.codebeamer.utils;

import java.util.HashSet;
import java.util.Locale;

/**
 * A set of Strings that ignores their case: the elements are stored in lower case, and added,
 * looked up and removed regardless of their case.
 */
public class CaseInsensitiveHashSet extends HashSet<String> {

	/**
	 * Lowered with Locale.ENGLISH, so the stored form does not depend on the default locale. A
	 * null element stays null.
	 */
	private static Object convert(Object element) {
		return element instanceof String ? ((String) element).toLowerCase(Locale.ENGLISH) : element;
	}

	@Override
	public boolean add(String element) {
		return super.add((String) convert(element));
	}

	@Override
	public boolean contains(Object element) {
		return super.contains(convert(element));
	}

	@Override
	public boolean remove(Object element) {
		return super.remove(convert(element));
	}
}
