/*
 * Groups the RTF handler tests and the POI handler tests into one JUnit 3 suite named after this
 * class, so both run together.
 */
package com.oblavel.codebeamer.search.handler.types.msdoc;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllMsDosHandlerTests {

	public static Test suite() throws Exception {
		TestSuite suite = new TestSuite(AllMsDosHandlerTests.class.getName());
        suite.addTestSuite(JavaBuiltInRTFHandlerTests.class);
        suite.addTestSuite(POIHandlerTests.class);

        return suite;
	}

}
