/*
 * Part of the stand-in for the chart data reader of a wiki chart plugin (see ChartReader): the builders the reader
 * feeds. An item "* x, y" adds the point (x, y) to its series; a row "x, y1, y2, ..." adds (x, yN) to the series the
 * header names for column N.
 */
package org.nascif.jspwiki.plugin.imagegen.jfreechart.reader;

import org.jfree.data.general.Dataset;

public abstract class DataBuilder {

	/** Adds an item "* x, y" of the named series. */
	void addItem(String series, String[] values, MetadataList metadata) {
		if (values.length > 1) {
			add(series, values[0], values[1], metadata);
		}
	}

	/** Adds a row "x, y1, y2, ...": a value of each series. */
	void addRow(String[] values, MetadataList metadata) {
		for (int i = 1; i < values.length; i++) {
			add(metadata.getName(i, "Series " + i), values[0], values[i], metadata);
		}
	}

	abstract void add(String series, String x, String y, MetadataList metadata);

	abstract Dataset getDataset();

	/** @return the number ("12", "1.5", "75%" is 75), or null if the value is none */
	static Number toNumber(String value) {
		try {
			return Double.valueOf(value.replace("%", "").trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/** @return x as a number, or in epoch milliseconds if the header gives the first column as dates; null if none */
	static Number toX(String x, MetadataList metadata) {
		if (!metadata.isEmpty() && metadata.get(0) instanceof TimePeriodMetadata) {
			try {
				return ((TimePeriodMetadata) metadata.get(0)).parse(x).getTime();
			} catch (java.text.ParseException ex) {
				return null;
			}
		}
		return toNumber(x);
	}
}
