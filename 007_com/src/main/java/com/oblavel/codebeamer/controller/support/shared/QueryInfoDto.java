package com.oblavel.codebeamer.controller.support.shared;

/**
 * Basic facts of a stored query: id, (shortened) name, number of groupings and whether it is
 * grouped by a date field.
 */
public class QueryInfoDto {

	/**
	 * All fields are final and set only in the constructor; groupCount is a wrapper and can be
	 * null.
	 */
	private final Integer id;

	private final String name;

	private final Integer groupCount;

	private final boolean groupedByDate;

	public QueryInfoDto(Integer id, String name, Integer groupCount, boolean groupedByDate) {
		this.id = id;
		this.name = name;
		this.groupCount = groupCount;
		this.groupedByDate = groupedByDate;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getGroupCount() {
		return groupCount;
	}

	public boolean isGroupedByDate() {
		return groupedByDate;
	}
}
