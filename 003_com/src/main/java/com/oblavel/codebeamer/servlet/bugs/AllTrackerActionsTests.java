/*
 * Collects the browse-tracker and add-attachment test classes into one JUnit 3 suite named after
 * this class.
 */
package com.oblavel.codebeamer.servlet.bugs;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTrackerActionsTests {
    
    public static Test suite() throws Exception {
        TestSuite suite = new TestSuite(AllTrackerActionsTests.class.getName());
        
        suite.addTestSuite(BrowseTrackerActionTests.class);
        suite.addTestSuite(AddAttachmentActionTests.class);

        return suite;
    }

}
