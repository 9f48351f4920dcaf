/*
 * Tests how the checkout output consumer picks up the work area path and the percentage of an
 * update from individual output lines.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.provider.synergy.ScmSynergyCheckoutConsumer;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

public class ScmSynergyCheckoutConsumerTests extends AbstractCodeBeamerTests {

    public void testCheckoutDir() {
        ScmSynergyCheckoutConsumer consumer = new ScmSynergyCheckoutConsumer(null);
        // Before any matching line, the checkout directory is null.
        assertNull(consumer.getCheckoutDir());
        
        String workAreaPath = "C:\\Dokumente und Einstellungen\\user1\\ccm_wa\\sample_test\\applets~owner10";
        // The path is taken from between the second pair of quotes in the "Setting path for work
        // area" message. Backslashes and spaces are kept as they are.
        consumer.consumeLine("Setting path for work area of 'applets~owner10' to '" + workAreaPath + "'...");
        assertEquals(workAreaPath, consumer.getCheckoutDir());
    }

    public void testProgress() {
        ScmSynergyCheckoutConsumer consumer = new ScmSynergyCheckoutConsumer(null);
        
        assertEquals(0, consumer.getProgress(), 0);
        
        consumer.consumeLine("Work area update: 23% complete...");
        // The percentage becomes a fraction, so 23% gives 0.23. A delta of 0 demands an exact
        // match.
        assertEquals(0.23, consumer.getProgress(), 0);
        
        consumer.consumeLine("Work area update: 99% complete...");
        // A later progress line replaces the earlier value. It is not added to it.
        assertEquals(0.99, consumer.getProgress(), 0);
    }
}
