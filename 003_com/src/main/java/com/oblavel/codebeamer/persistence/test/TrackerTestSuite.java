/*
 * Gathers the tracker persistence test classes into one JUnit 3 suite through the static suite()
 * method. The tests run in the order they are added: the row handler tests, which call no DAO,
 * first, then the DAO tests, and the view DAO tests last.
 */
package com.oblavel.codebeamer.persistence.test;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * test suite for all tracker classes.
 *
 */
public class TrackerTestSuite {

	public static Test suite() {
		TestSuite suite = new TestSuite(TrackerTestSuite.class.getName());

		suite.addTestSuite(TrackerItemRowHandlerTests.class);

		suite.addTestSuite(TrackerDaoTests.class);
		suite.addTestSuite(TrackerLayoutDaoTests.class);
		suite.addTestSuite(TrackerItemDaoTests.class);
		suite.addTestSuite(TrackerItemCommentDaoTests.class);
		suite.addTestSuite(TrackerItemAttachmentDaoTests.class);
		suite.addTestSuite(TrackerItemEscalationDaoTests.class);
		suite.addTestSuite(TrackerItemHistoryDaoTests.class);
		suite.addTestSuite(LotOfTrackerItemsAndIndexerTests.class);

		suite.addTestSuite(TrackerViewDaoTests.class);

		return suite;
	}
}
