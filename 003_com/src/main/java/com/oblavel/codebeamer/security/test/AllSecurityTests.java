/*
 * Gathers the security-related JUnit 3 test classes into one suite named after this class, so a
 * runner can execute them together through the static suite method.
 */
package com.oblavel.codebeamer.security.test;

import com.dz.javaforge.filters.test.WebsiteDisplayFilterTests;
import com.oblavel.codebeamer.security.SecurityFilterConfigTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllSecurityTests {

	public static Test suite() throws Exception {
		TestSuite suite = new TestSuite( AllSecurityTests.class.getName() );
		// Each addTestSuite call adds every test method of the given class to this suite.
		suite.addTestSuite( EnDecryptTests.class );
		suite.addTestSuite( ProjectRequestWrapperTests.class );
		suite.addTestSuite( ProjectRequestWrapperSecurityTests.class );
		suite.addTestSuite( SecurityFilterTests.class );
		suite.addTestSuite( SecurityFilterConfigTests.class );
		suite.addTestSuite( UserHomePageTests.class );
		suite.addTestSuite( WebsiteDisplayFilterTests.class );
		suite.addTestSuite( RobotRequestsTests.class );

		return suite;
	}

}
