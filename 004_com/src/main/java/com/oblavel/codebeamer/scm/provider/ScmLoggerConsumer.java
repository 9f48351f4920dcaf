/*
 * Counts lines read from a process output stream, writing each one to the debug log and, when
 * finished, the total number read.
 */
package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.text.NumberFormat;

import org.apache.log4j.Logger;

/**
 * Implements a simple line consumer, logging all lines to DEBUG.
 *
 */
public class ScmLoggerConsumer implements OutputStreamLineConsumer {
	/**
	 * Logger of the runtime class, so subclasses log under their own names.
	 */
	private Logger logger= Logger.getLogger(getClass());
	private int consumedLines= 0;

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.utils.OutputStreamLineConsumer#consumeLine(java.lang.String)
	 */
	@Override
	public void consumeLine(String line) {
		// Counted even when debug logging is off, so the finished total stays correct.
		consumedLines++;
		if (logger.isDebugEnabled()) {
			logger.debug("Read: <"+line+">");
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.utils.OutputStreamLineConsumer#finished()
	 */
	@Override
	public void finished() {
		if (logger.isDebugEnabled()) {
			logger.debug("Finished; read " + NumberFormat.getInstance().format(consumedLines) + " lines");
		}
	}

	protected Logger getLogger() {
		return logger;
	}

}
