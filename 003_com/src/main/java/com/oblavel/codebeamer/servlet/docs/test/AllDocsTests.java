/*
 * Builds one JUnit suite, named after this class, that runs the DocumentSccFSTests and
 * ListDocumentFormTests cases together.
 */
package com.oblavel.codebeamer.servlet.docs.test;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllDocsTests {

	public static Test suite() {
		TestSuite suite = new TestSuite(AllDocsTests.class.getName());
		suite.addTestSuite(DocumentSccFSTests.class);
		suite.addTestSuite(ListDocumentFormTests.class);
		return suite;
	}
}
