/*
 * A TestSuite that is also its own TestListener, logging START and END lines at info level for
 * each test it runs, nested ones included; errors and failures log nothing.
 */
package com.oblavel.codebeamer.test;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.apache.log4j.Logger;

/**
 * We use this test suite to logg some additional info about each test.
 * 
 */
public class LoggingTestSuite extends TestSuite implements TestListener {

	private static final Logger logger = Logger.getLogger(LoggingTestSuite.class);

	public LoggingTestSuite() {
		super();
	}

	public LoggingTestSuite(final Class theClass, final String name) {
		super(theClass, name);
	}

	public LoggingTestSuite(final Class theClass) {
		super(theClass);
	}

	public LoggingTestSuite(final String name) {
		super(name);
	}

	/**
	 * The listener is removed in finally, even when a test throws, so later suites sharing this
	 * TestResult get no lines from it; an error while removing is ignored.
	 */
	@Override
	public void run(final TestResult result) {
		try {
			addListener(result);
			super.run(result);
		} finally {
			try {
				// make sure we don't send spurious info into other tests.
				result.removeListener(this);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void runTest(final Test test, final TestResult result) {
		addListener(result);
		super.runTest(test, result);
	}

	/**
	 * Removing before adding keeps at most one registration, so repeated calls from run and
	 * runTest don't log a test twice.
	 */
	protected void addListener(final TestResult result) {
		result.removeListener(this);
		result.addListener(this);
	}

	public void addError(final Test test, final Throwable th) {
	}

	public void addFailure(final Test test, final AssertionFailedError err) {
	}

	public void endTest(final Test test) {
		logger.info("------- END of test ----->" + test);
	}

	public void startTest(final Test test) {
		logger.info("------- START of test --->" + test);
	}
}
