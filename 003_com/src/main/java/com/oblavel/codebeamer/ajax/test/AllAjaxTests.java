/*
 * Gathers the Ajax service and tree-controller tests and the tree-builder tests into one JUnit
 * suite, so runners invoking the static suite() method execute them together.
 */
package com.oblavel.codebeamer.ajax.test;

import com.oblavel.codebeamer.ajax.tree.documenttree.test.DocumentTreeBuilderTests;
import com.oblavel.codebeamer.ajax.tree.test.AbstractTreeBuilderTests;
import com.oblavel.codebeamer.ajax.tree.wikitree.tests.WikiTreeBuilderTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllAjaxTests {
	public static Test suite() {
		// The suite is named after this class's fully qualified name.
		TestSuite suite = new TestSuite(AllAjaxTests.class.getName());
		
		suite.addTestSuite(AjaxServiceTests.class);
		suite.addTestSuite(AjaxTreeControllerTests.class);
		
		suite.addTestSuite(AbstractTreeBuilderTests.class);
		suite.addTestSuite(DocumentTreeBuilderTests.class);
		suite.addTestSuite(WikiTreeBuilderTests.class);
		
		return suite;
	}
}
