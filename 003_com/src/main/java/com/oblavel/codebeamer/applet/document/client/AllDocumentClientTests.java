/*
 * JUnit 3 suite that groups the client-package tests, currently adding SysUtilsTests.
 */
package com.oblavel.codebeamer.applet.document.client;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllDocumentClientTests {
	public static Test suite() throws Exception {
		TestSuite suite = new TestSuite(AllDocumentClientTests.class.getName());
		suite.addTestSuite(SysUtilsTests.class);
		return suite;
	}
}
