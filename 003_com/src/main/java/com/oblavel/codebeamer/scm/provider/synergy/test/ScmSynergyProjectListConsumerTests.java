/*
 * Tests how the project list consumer parses numbered output lines of the form "n)
 * name;status;owner;taskRelease;date". It covers the full form and lines cut short after each
 * field, where the absent fields must come back as null.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.ScmProjectEntry;
import com.oblavel.codebeamer.scm.provider.synergy.ScmSynergyProjectListConsumer;
import com.oblavel.codebeamer.scm.provider.synergy.SynergyScmProvider;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScmSynergyProjectListConsumerTests extends AbstractCodeBeamerTests {
    
    /**
     * The US locale keeps "Wed" and "Sep" parseable under any default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

    public void testProjectEntryWithAllFields() throws Exception {
        ScmSynergyProjectListConsumer consumer = new ScmSynergyProjectListConsumer();
        
        // The leading space and the "1)" counter are dropped, so the name starts at
        // "applets~initial", with its "~" kept.
        consumer.consumeLine(" 1) applets~initial;released;jdoe;applet/initial;Wed Sep 12 11:08:34 DFT 2007;");
        
        List projects = consumer.getEntries();
        ScmProjectEntry projectEntry = (ScmProjectEntry) projects.get(0);
        assertEquals("applets~initial", projectEntry.getName());
        assertEquals("released", projectEntry.getStatus());
        assertEquals("jdoe", projectEntry.getOwner());
        assertEquals("applet/initial", projectEntry.getTaskRelease());
        
        // The expected date goes through fixTimeZonesPatterns, so the "DFT" zone in the line
        // compares equal to the consumer's result.
        Date date = dateFormat.parse(SynergyScmProvider.fixTimeZonesPatterns("Wed Sep 12 11:08:34 DFT 2007"));
        assertEquals(date.toString(), projectEntry.getDate().toString());
    }

    public void testProjectEntryWithoutTaskRelease() {
        ScmSynergyProjectListConsumer consumer = new ScmSynergyProjectListConsumer();
        
        // The line stops after the owner, with no trailing semicolon. The task release and date
        // are absent, and the parse must not fail.
        consumer.consumeLine(" 1) applets~initial;released;jdoe");
        
        List projects = consumer.getEntries();
        ScmProjectEntry projectEntry = (ScmProjectEntry) projects.get(0);
        assertEquals("applets~initial", projectEntry.getName());
        assertEquals("released", projectEntry.getStatus());
        assertEquals("jdoe", projectEntry.getOwner());
        assertNull(projectEntry.getTaskRelease());
    }

    public void testProjectEntryWithoutOwner() {
        ScmSynergyProjectListConsumer consumer = new ScmSynergyProjectListConsumer();
        
        consumer.consumeLine(" 1) applets~initial;released");
        
        List projects = consumer.getEntries();
        ScmProjectEntry projectEntry = (ScmProjectEntry) projects.get(0);
        assertEquals("applets~initial", projectEntry.getName());
        assertEquals("released", projectEntry.getStatus());
        assertNull(projectEntry.getOwner());
        assertNull(projectEntry.getTaskRelease());
    }
    
    public void testProjectEntryWithoutStatus() {
        ScmSynergyProjectListConsumer consumer = new ScmSynergyProjectListConsumer();
        
        // With only the name present, status, owner and task release are all expected to be null.
        consumer.consumeLine(" 1) applets~initial");
        
        List projects = consumer.getEntries();
        ScmProjectEntry projectEntry = (ScmProjectEntry) projects.get(0);
        assertEquals("applets~initial", projectEntry.getName());
        assertNull(projectEntry.getStatus());
        assertNull(projectEntry.getOwner());
        assertNull(projectEntry.getTaskRelease());
    }

}
