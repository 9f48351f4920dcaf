package com.oblavel.codebeamer.rss.test;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * AllFeedTests.
 */
public class AllFeedTests {

	/**
	 * @return all the feed tests
	 */
	public static Test suite() throws Exception {
		// The suite is named after this class, and the JUnit markers enclose the registered test
		// classes.
		TestSuite suite = new TestSuite(AllFeedTests.class.getName());

		//$JUnit-BEGIN$
		suite.addTestSuite(LoggedInUsersFeedWriterControllerTests.class);
		//$JUnit-END$

		return suite;
	}

}
