/*
 * Assembles the JUnit 3 suite that runs the manager test classes together, named after this class.
 * Most entries are added with addTestSuite, which builds a suite from the test methods of a
 * TestCase class. Entries run in the order they are added, and a test class only runs with the
 * others once it is listed here.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.search.SearchManagerTests;
import com.oblavel.codebeamer.manager.support.AllManagerSupportTests;
import com.oblavel.codebeamer.manager.user.UserNameCustomizerTests;
import com.oblavel.codebeamer.servlet.bugs.copymove.test.CopyMoveSupportTests;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.test.ObjectFilterComponentTests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Suite of the manager tests.
 */
public class AllManagerTests {

	public static Test suite() {
		TestSuite suite = new TestSuite(AllManagerTests.class.getName());

		suite.addTestSuite(RuleEngineTests.class);
		suite.addTestSuite(DummyManagerTests.class);
		suite.addTestSuite(ArtifactManagerTests.class);
		suite.addTestSuite(ArtifactApprovalManagerTests.class);
		suite.addTestSuite(DocumentManagerTests.class);
		suite.addTestSuite(EntityLabelManagerTests.class);
		suite.addTestSuite(EntityMetadataManagerTests.class);
		suite.addTestSuite(ProjectManagerTests.class);
		suite.addTestSuite(SubscriptionManagerTests.class);
		suite.addTestSuite(TrackerManagerTests.class);
		suite.addTestSuite(TrackerItemManagerTests.class);
		suite.addTestSuite(TrackerItemNotificationManagerTests.class);
		suite.addTestSuite(UserManagerTests.class);
		suite.addTestSuite(WikiPageManagerTests.class);
		suite.addTestSuite(WorkingSetManagerTests.class);
		suite.addTestSuite(ObjectFilterComponentTests.class);
		suite.addTestSuite(CopyMoveSupportTests.class);
		suite.addTestSuite(UserNameCustomizerTests.class);
		suite.addTestSuite(EntityReferenceResolverTests.class);
		// AllManagerSupportTests.suite() returns an already composed suite, so it is nested
		// through addTest rather than built by addTestSuite.
		suite.addTest(AllManagerSupportTests.suite());
		suite.addTestSuite(SearchManagerTests.class);

		return suite;
	}

}
