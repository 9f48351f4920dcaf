/*
 * Gathers the hard lock manager, soft lock manager and ArtifactLocks test cases into one JUnit 3
 * suite named after this class.
 */
package com.oblavel.codebeamer.manager.lock.test;

import com.oblavel.codebeamer.manager.test.ArtifactHardLockManagerTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllArtifactLockingTests {

	public static Test suite() {
		final TestSuite suite = new TestSuite(AllArtifactLockingTests.class.getName());

		suite.addTestSuite(ArtifactHardLockManagerTests.class);
		suite.addTestSuite(ArtifactSoftLockManagerTests.class);
		suite.addTestSuite(ArtifactLockTests.class);
		return suite;
	}
}
