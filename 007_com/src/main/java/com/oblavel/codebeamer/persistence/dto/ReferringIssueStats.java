package com.oblavel.codebeamer.persistence.dto;

/**
 * The statistics of the issues referring to an item via one reference field (or in total), with the
 * field's name and its localized label.
 */
public class ReferringIssueStats extends TrackerItemStatsDto {

	private String field;
	private String label;

	public ReferringIssueStats(String field, String label, TrackerItemStatsDto stats) {
		// The counts come from stats through the superclass constructor; field and label are kept
		// as given, null included.
		super(stats);
		this.field = field;
		this.label = label;
	}

	public String getField() {
		return field;
	}

	public String getLabel() {
		return label;
	}
}
