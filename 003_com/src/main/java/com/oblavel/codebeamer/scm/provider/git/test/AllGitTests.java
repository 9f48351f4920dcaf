/*
 * Bundles the two Git test classes into one JUnit 3 suite, named after this class, so they run
 * together.
 */
package com.oblavel.codebeamer.scm.provider.git.test;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllGitTests extends TestSuite {

    public static Test suite() throws Exception {
        TestSuite suite = new TestSuite(AllGitTests.class.getName());

        suite.addTestSuite(GitScmProviderRepositoryTests.class);
        suite.addTestSuite(GitScmProviderTests.class);

        return suite;
    }
}
