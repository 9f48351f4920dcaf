/*
 * Bundles the JNDIRealmTests cases into one JUnit 3 suite named after this class.
 */
package com.oblavel.codebeamer.security.realm.test;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllRealmTests {

	public static Test suite() {
		TestSuite suite = new TestSuite(AllRealmTests.class.getName());
		suite.addTestSuite(JNDIRealmTests.class);

		return suite;
	}
}
