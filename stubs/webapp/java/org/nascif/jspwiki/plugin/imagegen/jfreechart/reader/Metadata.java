/*
 * Part of the stand-in for the chart data reader of a wiki chart plugin (org.nascif.jspwiki.plugin.imagegen.jfreechart
 * .reader, no registry serves it; see ChartReader): one column of the ":Name|Type|format, ..." header of a chart body.
 */
package org.nascif.jspwiki.plugin.imagegen.jfreechart.reader;

public class Metadata {

	private final String name;
	private final String type;

	public Metadata(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/** @return the type of the column's values: "String", "Number" or a time period ("Day", "Month", ...) */
	public String getType() {
		return type;
	}
}
