package com.oblavel.codebeamer.utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Consumes the lines and stores them in a list.
 */
public class OutputStreamLinesConsumer implements OutputStreamListConsumer {

	/** All the lines as text. */
	protected List entries = new ArrayList();
	
	/** The number of lines consumed. */
	private int consumedLines = 0;

	/**
	 * {@inheritDoc}
	 */
	public void consumeLine(final String line) {
		// The count includes empty lines.
		consumedLines++;
		final Logger logger = getLogger();
		if (logger.isDebugEnabled()) {
			logger.debug("Read: <" + line + ">");
		}
		
		entries.add(line);
	}
	
	public void finished() {
		getLogger().info("Finished; Read " + NumberFormat.getInstance().format(consumedLines)+ " lines");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getEntries() {
		return entries;
	}
	
	/**
	 * @return the logger for this class.
	 */
	protected Logger getLogger() {
		// Resolved from the runtime class, so subclasses log under their own name.
		return Logger.getLogger(getClass());
	}
	
	/**
	 * Lines are joined with "\n", which does not restore the original separator or any stripped
	 * "\r".
	 */
	public String toString() {
		return StringUtils.join(entries.iterator(), "\n");
	}
}
