package com.oblavel.codebeamer.controller.support.shared;

/**
 * A select option for a stored query, with whether it can be chosen, how many groupings the query
 * has and whether it is grouped by a date field.
 */
public class QuerySelectOptionDto extends SelectOptionDto {

	private final boolean disabled;

	private final Integer groupByCount;

	private final boolean groupedByDate;

	/**
	 * id, name and selected go to SelectOptionDto; the title stays unset until setTitle is called.
	 */
	public QuerySelectOptionDto(String id, String name, boolean selected, boolean disabled, Integer groupByCount, boolean groupedByDate) {
		super(id, name, selected);
		this.disabled = disabled;
		this.groupByCount = groupByCount;
		this.groupedByDate = groupedByDate;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public Integer getGroupByCount() {
		return groupByCount;
	}

	public boolean isGroupedByDate() {
		return groupedByDate;
	}
}
