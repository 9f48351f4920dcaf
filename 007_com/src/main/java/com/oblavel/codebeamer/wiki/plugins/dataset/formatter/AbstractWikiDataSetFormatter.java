package com.oblavel.codebeamer.wiki.plugins.dataset.formatter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.data.general.Dataset;

/**
 * Base of the data set formatters: writes time stamps and values the way the wiki chart plugin
 * reads them (time stamps as yyyy/MM/dd-HH:mm:ss:SSS).
 */
public abstract class AbstractWikiDataSetFormatter {

	private static final String TIMESTAMP_FORMAT = "yyyy/MM/dd-HH:mm:ss:SSS";

	protected String formatTimeStampForCharts(Date date) {
		// A new SimpleDateFormat on each call, since one instance is not safe to share across
		// threads; it uses the default time zone.
		return new SimpleDateFormat(TIMESTAMP_FORMAT).format(date);
	}

	/**
	 * @return the value as plain number text, "0" for no value
	 */
	protected String formatValueForCharts(Number value) {
		// A null becomes "0", so a missing value plots as zero rather than a gap.
		return value != null ? value.toString() : "0";
	}

	protected String getUnsupportedDatasetTypeMessage(Dataset dataSet) {
		// Names the class of the data set, or "null", together with the simple name of this
		// formatter.
		return "Unsupported data set type: " + (dataSet != null ? dataSet.getClass().getName() : "null") + " (" + getClass().getSimpleName() + ")";
	}
}
