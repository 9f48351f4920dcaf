/*
 * Describes one column of a cardboard: an id and name from NamedDto, optional minimum and maximum
 * limits, a default-column flag and the status names the column covers.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

public class CardboardColumnConfig extends NamedDto {

	// this virtual column can be used to identify all the virtual transitions with star toStatus
	public static final Integer STAR_TRANSITION_VIRTUAL_COLUMN = Integer.valueOf(-1);

	private Integer minimum;
	private Integer maximum;
	private boolean defaultColumn;
	/**
	 * The array is stored and returned as given, not copied, so a caller's later changes to it
	 * show up here.
	 */
	private String[] statuses;

	public CardboardColumnConfig() {
		super();
	}

	public CardboardColumnConfig(Integer id, String name, boolean defaultColumn) {
		super(id, name);
		this.defaultColumn = defaultColumn;
	}

	public CardboardColumnConfig(Integer id, String name) {
		// Columns created through this constructor are never marked as the default column.
		this(id, name, false);
	}

	public final Integer getMinimum() {
		return minimum;
	}

	public final Integer getMaximum() {
		return maximum;
	}

	public final String[] getStatuses() {
		return statuses;
	}

	public final void setMinimum(Integer minimum) {
		this.minimum = minimum;
	}

	public final void setMaximum(Integer maximum) {
		this.maximum = maximum;
	}

	public final void setStatuses(String[] statuses) {
		this.statuses = statuses;
	}

	public final boolean isDefaultColumn() {
		return defaultColumn;
	}

	public final void setDefaultColumn(boolean defaultColumn) {
		this.defaultColumn = defaultColumn;
	}
}
