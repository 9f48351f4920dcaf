package com.oblavel.codebeamer.persistence.dto;

/**
 * The built-in priorities of tracker items, by their ids 1 (Highest) to 5 (Lowest).
 */
public enum DefaultPriorities {
	Highest(1),
	High(2),
	Normal(3),
	Low(4),
	Lowest(5);

	private final Integer id;

	DefaultPriorities(int id) {
		// Boxed once, so getId returns the same Integer on every call.
		this.id = Integer.valueOf(id);
	}

	public Integer getId() {
		return id;
	}

	/**
	 * @return the default priority with the given id, or null if it is none of them
	 */
	public static DefaultPriorities findById(Integer id) {
		// A null id returns null without searching.
		if (id != null) {
			for (DefaultPriorities priority : values()) {
				if (priority.id.equals(id)) {
					return priority;
				}
			}
		}
		return null;
	}
}
