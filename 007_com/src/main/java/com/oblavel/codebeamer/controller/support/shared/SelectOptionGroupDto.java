package com.oblavel.codebeamer.controller.support.shared;

import java.util.List;

/**
 * A named group of select options (an optgroup).
 *
 * @param <T> the option type
 */
public class SelectOptionGroupDto<T extends SelectOptionDto> {

	private final String id;

	private final String name;

	private final List<T> options;

	/**
	 * The options list is kept as given, so options added to it later still show in the group.
	 */
	public SelectOptionGroupDto(String id, String name, List<T> options) {
		this.id = id;
		this.name = name;
		this.options = options;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the list passed in, not a copy; changes made through it change the group.
	 */
	public List<T> getOptions() {
		return options;
	}
}
