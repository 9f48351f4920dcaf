/*
 * Collects consumed lines into a list, optionally trimming them, and counts them for a summary
 * logged when finished.
 */
package com.oblavel.codebeamer.utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OutputStreamLinesConsumer implements OutputStreamListConsumer {
	protected List<String> entries = new ArrayList<String>();
	private int consumedLines = 0;
	private boolean trim;
	
	public OutputStreamLinesConsumer() {
		this(false);
	}
	
	/**
	 * @param trimAllLines - tells whether all lines should be trimmed prior to appending to the entries.
	 */
	public OutputStreamLinesConsumer(boolean trimAllLines) {
		super();
		this.trim = trimAllLines;
	}
	
	public void consumeLine(String line) {
		// With trimming on, blank lines become null and are skipped, so they are neither counted
		// nor stored.
		if (trim) {
			line = StringUtils.trimToNull(line);
			if (line == null) {
				return;
			}
		}
		
		this.consumedLines++;
		Logger logger = getLogger();

		// quite noisy
		if (logger.isDebugEnabled()) {
			logger.debug("Read: <" + line + ">");
		}
		this.entries.add(line);
	}

	@Override
	public void finished() {
		Logger logger = getLogger();
		
		// The line count is written at info level, but only when debug logging is enabled for the
		// runtime class's logger.
		if (logger.isDebugEnabled()) {
			logger.info("Finished; Read " + NumberFormat.getInstance().format(this.consumedLines) + " lines");
		}
	}
	
	public List<String> getEntries() {
		return entries;
	}
	
	/**
	 * Uses the runtime class so subclasses log under their own name.
	 */
	protected Logger getLogger() {
		return Logger.getLogger(getClass());
	}
	
	@Override
	public String toString() {
		return StringUtils.join(this.entries.iterator(), "\n");
	}
}
