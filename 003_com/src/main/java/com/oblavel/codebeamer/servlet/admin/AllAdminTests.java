/*
 * Builds a JUnit 3 suite named after this class that runs the profile display, general project
 * settings and managed repository access reset test classes.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.servlet.admin.acl.ResetManagedRepositoryAccessTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllAdminTests {

	public static Test suite() throws Exception {
		TestSuite suite = new TestSuite(AllAdminTests.class.getName());

		suite.addTestSuite(DisplayUserProfileActionTests.class);
		suite.addTestSuite(GeneralProjectSettingsActionTests.class);
		suite.addTestSuite(ResetManagedRepositoryAccessTests.class);

		return suite;
	}
}
