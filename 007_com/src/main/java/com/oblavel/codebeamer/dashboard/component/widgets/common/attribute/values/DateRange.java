package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A date range of a dashboard widget: its bounds as entered, either dates or adjustment expressions like "-1d".
 */
public class DateRange {

	private final String from;
	private final String to;

	/**
	 * Jackson builds the range through this constructor, passing null for a bound that is absent.
	 */
	@JsonCreator
	public DateRange(@JsonProperty("from") String from, @JsonProperty("to") String to) {
		this.from = from;
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	@Override
	public String toString() {
		return "DateRange [from=" + from + ", to=" + to + "]";
	}
}
