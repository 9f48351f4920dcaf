/*
 * Builds a JUnit 3 suite, named after this class, that groups six test classes of the support
 * package so they run together. JUnit runners look up the static suite() method to get the tests.
 */
package com.oblavel.codebeamer.manager.support;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Test for all package classes
 *
 */
public class AllManagerSupportTests {

    /**
     * Create the TestSuite
     *
     * @return not null TestSuite
     */
    public static Test suite() {
        // The suite name is only a label shown by the runner.
        TestSuite suite = new TestSuite(AllManagerSupportTests.class.getName());

        suite.addTestSuite(ApacheAuthenticationTests.class);
        suite.addTestSuite(ApacheAuthenticationWriterTests.class);
        suite.addTestSuite(SshAuthorizedKeyWriterTests.class);
        suite.addTestSuite(CrypterTests.class);
        suite.addTestSuite(EntityMetadataRegistryTests.class);
        suite.addTestSuite(MailTransporterTests.class);

        return suite;
    }
}
