package com.oblavel.codebeamer.controller.admin.test;

import com.oblavel.codebeamer.controller.admin.LoggingChangeSupport;

import java.util.Set;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Test if logging changing works
 */
public class LoggingTests extends TestCase {

	private static final Logger log = Logger.getLogger(LoggingTests.class);

	/** Test the logging change support class. */
	public void testLoggingChangeSupport() throws Exception {
		final Logger anyLogger = Logger.getLogger("com.anything.anywhere");

		// Both original levels are saved, possibly null when inherited, so undo can be checked to
		// restore exactly them.
		final Level originalLevel = log.getLevel();
		// to make sure that the previous test has not done anything...
		final Level originalLevelAnyLogger = anyLogger.getLevel();

		LoggingChangeSupport loggingChangeSupport = new LoggingChangeSupport();
		// Input uses log4j properties syntax, one logger per line; each line yields one change
		// entry, hence the size of 2.
		String changeAsString = "log4j.logger.com.anything.anywhere=ERROR\n"
			+ "log4j.logger." + log.getName() + "=WARN";

		// Do the change
		Set<LoggingChangeSupport.LoggerLevelChanges> change = loggingChangeSupport
			.changeLogging(changeAsString);

		assertEquals(2, change.size());
		assertEquals(Level.ERROR, anyLogger.getLevel());
		assertEquals(Level.WARN, log.getLevel());

		// Do the undo
		Set<LoggingChangeSupport.LoggerLevelChanges> change2 = loggingChangeSupport
			.undo(change);

		// Undo returns its own set of changes, one per logger put back.
		assertEquals(2, change2.size());

		assertEquals(originalLevelAnyLogger, anyLogger.getLevel());
		assertEquals(originalLevel, log.getLevel());
	}

}
