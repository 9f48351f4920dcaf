/*
 * Collects the license module's JUnit 3 test classes into one named suite, so a runner can execute
 * them together.
 */
package com.oblavel.codebeamer.license.test;

import com.oblavel.codebeamer.license.LicenseCodeTests;
import com.oblavel.codebeamer.license.MacAddressUnixParserTests;
import com.oblavel.codebeamer.license.MacAddressWindowsParserTests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * license module tests
 */
public class AllLicenseTests {

	/**
	 * Registers four test classes under this class's name; add new license test classes here so
	 * they run.
	 */
	public static Test suite() {
        TestSuite suite = new TestSuite(AllLicenseTests.class.getName());
        suite.addTestSuite(LicenseCodeTests.class);
        suite.addTestSuite(ProductLicenseTests.class);
        suite.addTestSuite(MacAddressUnixParserTests.class);
        suite.addTestSuite(MacAddressWindowsParserTests.class);
        return suite;
    }
	
}
