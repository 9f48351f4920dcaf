/*
 * Collects six event-related JUnit 3 test classes into one suite named after this class, so that a
 * runner can run them together in the listed order.
 */
package com.oblavel.codebeamer.event.test;

import com.oblavel.codebeamer.event.impl.SapExporterArtifactListenerTests;
import com.oblavel.codebeamer.event.util.ListenerUtilsTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllEventTests {

	public static Test suite() {
		TestSuite suite = new TestSuite(AllEventTests.class.getName());
		suite.addTestSuite(EventMulticasterTests.class);
		suite.addTestSuite(SapExporterArtifactListenerTests.class);
        suite.addTestSuite(UserRegistrationArchiverListenerTests.class);
        suite.addTestSuite(UserRegistrationGroovyListenerTests.class);
		suite.addTestSuite(TrackerItemNotificationEmailContentTest.class);
		suite.addTestSuite(ListenerUtilsTests.class);

		return suite;
	}

}
