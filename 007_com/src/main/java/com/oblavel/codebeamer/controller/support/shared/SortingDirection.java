package com.oblavel.codebeamer.controller.support.shared;

/**
 * Sorting direction of a table column, with its request parameter name.
 */
public enum SortingDirection {
	ASC("asc"),
	DESC("desc");

	private final String name;

	private SortingDirection(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the direction whose name matches the given one ignoring case, or null if none does
	 */
	public static SortingDirection getInstance(String name) {
		// Compares with the lower-case parameter name; "ASC", "Asc" and "asc" all give ASC, while
		// null matches nothing.
		for (SortingDirection direction : values()) {
			if (direction.name.equalsIgnoreCase(name)) {
				return direction;
			}
		}
		return null;
	}
}
