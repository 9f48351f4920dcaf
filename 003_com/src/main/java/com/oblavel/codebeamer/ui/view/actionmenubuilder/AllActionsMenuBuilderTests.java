/*
 * Collects TrackerItemActionsMenuBuilderTests and ArtifactActionMenuBuilderTests into one JUnit 3
 * suite named after this class.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllActionsMenuBuilderTests {

	public static Test suite() throws Exception {
		final TestSuite suite = new TestSuite(AllActionsMenuBuilderTests.class.getName());
		suite.addTestSuite(TrackerItemActionsMenuBuilderTests.class);
		suite.addTestSuite(ArtifactActionMenuBuilderTests.class);
		return suite;
	}
}
