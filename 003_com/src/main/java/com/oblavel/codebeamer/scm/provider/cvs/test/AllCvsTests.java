/*
 * Collects the CVS provider test classes into one JUnit 3 suite so that a runner can execute them
 * together.
 */
package com.oblavel.codebeamer.scm.provider.cvs.test;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllCvsTests {
	/**
	 * Main test suite.
	 *
	 * @return the Test instance
	 * @throws Exception if anything occurs
	 */
	public static Test suite() throws Exception {
		// The suite is named after this class's fully qualified name. Each addTestSuite call below
		// adds every test method of the given TestCase class, and the suite runs them in the order
		// they were added.
		TestSuite suite = new TestSuite(AllCvsTests.class.getName());

	    suite.addTestSuite(ScmCvsProjectChangeSetWithBranchesImportTests.class);
	    suite.addTestSuite(ScmCvsLoadImportAndRelocateTests.class);
        suite.addTestSuite(ScmCvsModulesTests.class);
        suite.addTestSuite(ScmCvsProjectChangeSetImportTests.class);
        suite.addTestSuite(CvsScmProviderRepositoryTests.class);
        suite.addTestSuite(CvsScmProviderPserverTests.class);
        suite.addTestSuite(ScmCvsListConsumerTests.class);

		return suite;
	}

}
