/*
 * Prefixes each SimpleFormatter line with the current thread's name, separating timer-thread
 * backups from the main thread in the log.
 */
package com.oblavel.codebeamer.applet.document.client;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 *  Simple Formatter with a threadname
 */
class CBLogFormatter extends SimpleFormatter {
	@Override
	public synchronized String format(LogRecord record) {
		String msg = super.format(record);
		return Thread.currentThread().getName() + " " + msg;
	}
}
