/*
 * Groups the git and mercurial ssh command parser tests and request processor tests into one JUnit
 * 3 suite, with the parser tests added before the processor tests.
 */
package com.oblavel.codebeamer.scm.ssh;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * All ssh commands tests.
 */
public class AllSshScmTests extends TestSuite {

    public static Test suite() throws Exception {
        TestSuite suite = new TestSuite(AllSshScmTests.class.getName());

        suite.addTestSuite(GitSshCommandParserTests.class);
        suite.addTestSuite(HgSshCommandParserTests.class);

        suite.addTestSuite(GitSshRequestProcessorTests.class);
        suite.addTestSuite(HgSshRequestProcessorTests.class);

        return suite;
    }

}
