package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.test.AbstractControllerTests;

/**
* DUMMY UNIT TEST class created
*
*/
public class ArtifactApprovalMultiActionControllerTests extends AbstractControllerTests {
	/**
	 * A JUnit 3 TestCase class with no test methods produces a failing "no tests found" warning.
	 * This empty method keeps the class runnable in the suite.
	 */
	public void testDummy() {
		// placeholder: a test class needs at least one test method
	}
}
