/*
 * Builds the JUnit 3 suite of Synergy tests. The consumer tests are always added, and the live
 * provider tests only when the provider is usable on this machine.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.manager.ScmManager;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllSynergyTests {
    
    /**
     * Collects all test cases.
     */
    public static Test suite() throws Exception {
        TestSuite suite = new TestSuite("Test for cv.scm.provider.synergy.test");
        //$JUnit-BEGIN$
        suite.addTestSuite(ScmSynergyListConsumerTests.class);

        suite.addTestSuite(ScmSynergyCheckoutConsumerTests.class);
        suite.addTestSuite(ScmSynergyHistoryConsumerTests.class);
        suite.addTestSuite(ScmSynergyProjectListConsumerTests.class);

        suite.addTestSuite(ScmSynergyChangeSetConsumerTests.class);
        
        suite.addTestSuite(ScmSynergyTaskListConsumerTests.class);
        suite.addTestSuite(ScmSynergyTaskDetailsListConsumerTests.class);
        suite.addTestSuite(ScmSynergyCompletedTasksConsumerTests.class);
        suite.addTestSuite(ScmSynergyProviderRepositoryTests.class);

        // Asks the ScmManager for the registered "synergy" provider. ScmSynergyProviderTests is
        // included only if that provider reports itself available, so the suite can run where no
        // Synergy installation exists.
        if (ScmManager.getInstance().getProviderByType("synergy").isAvailable()) {
            suite.addTestSuite(ScmSynergyProviderTests.class);
        }

        //$JUnit-END$
        return suite;
    }

}
