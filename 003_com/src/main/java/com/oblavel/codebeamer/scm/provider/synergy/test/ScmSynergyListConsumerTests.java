/*
 * Tests the listing consumer, which turns semicolon-separated "kind;name;revision;author;date"
 * lines into directory entries. It covers directory, file and project kinds, relative paths built
 * from a base path and a "name:" header line, and time zone conversion.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.provider.synergy.ScmSynergyListConsumer;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import junit.framework.TestCase;

public class ScmSynergyListConsumerTests extends TestCase {
    
    /**
     * One shared formatter builds the expected dates. The US locale keeps the English day and
     * month names parseable.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);    

    public void testDirAndTzNFT() throws Exception {
        // A null base path means relative paths start at the listed name itself.
        ScmSynergyListConsumer consumer = new ScmSynergyListConsumer(null);
        
        consumer.consumeLine("dir;Animator;1;jdoe;Thu Jun 16 13:16:04 NFT 2005;");

        List entries = consumer.getEntries();
        ScmDirEntry dirEntry = (ScmDirEntry) entries.get(0);
        // The "dir" kind is kept as it is and is also what makes isDirectory() true.
        assertEquals("dir", dirEntry.getKind());
        assertTrue(dirEntry.isDirectory());
        assertEquals("Animator", dirEntry.getName());
        assertEquals(dirEntry.getRelativePath(), dirEntry.getName());
        assertEquals("jdoe", dirEntry.getAuthor());
        assertEquals("1", dirEntry.getRevision());
        // An input zone of "NFT" is expected to give the same instant as "MET". The trailing
        // semicolon in the input line is optional.
        assertEquals(dateFormat.parse("Thu Jun 16 13:16:04 MET 2005").toString(), dirEntry.getDate().toString());
    }

    public void testDirAndTzDFT() throws Exception {
        ScmSynergyListConsumer consumer = new ScmSynergyListConsumer(null);
        
        consumer = new ScmSynergyListConsumer(null);
        consumer.consumeLine("dir;NervousText;987;jdoe;Thu Jun 16 13:16:22 DFT 2005");

        List entries = consumer.getEntries();
        ScmDirEntry dirEntry = (ScmDirEntry) entries.get(0);
        assertEquals("dir", dirEntry.getKind());
        assertTrue(dirEntry.isDirectory());
        assertEquals("NervousText", dirEntry.getName());
        assertEquals(dirEntry.getRelativePath(), dirEntry.getName());
        assertEquals("jdoe", dirEntry.getAuthor());
        assertEquals("987", dirEntry.getRevision());
        assertEquals(dateFormat.parse("Thu Jun 16 13:16:22 MEST 2005").toString(), dirEntry.getDate().toString());
    }
    
    public void testFileAndTzDFT() throws Exception {
        ScmSynergyListConsumer consumer = new ScmSynergyListConsumer(null);
        
        consumer = new ScmSynergyListConsumer(null);
        // A line ending in ":" holds no entry. It sets the subdirectory put in front of the
        // entries that follow.
        consumer.consumeLine("subdir:");
        consumer.consumeLine("html;example1.html;6;jdoe;Thu Jun 16 13:16:44 DFT 2005");

        List entries = consumer.getEntries();
        ScmDirEntry dirEntry = (ScmDirEntry) entries.get(0);
        // A non-directory kind such as "html" is reported with the generic kind "file".
        assertEquals("file", dirEntry.getKind());
        assertEquals("example1.html", dirEntry.getName());
        assertEquals("subdir/" + dirEntry.getName(), dirEntry.getRelativePath());
        assertEquals("jdoe", dirEntry.getAuthor());
        assertEquals("6", dirEntry.getRevision());
        assertEquals(dateFormat.parse("Thu Jun 16 13:16:44 MEST 2005").toString(), dirEntry.getDate().toString());
    }

    public void testFileWithPathAndTzDFT() throws Exception {
        ScmSynergyListConsumer consumer = new ScmSynergyListConsumer(null);
        
        // With a base path of "mydir", the header "models:" and the file name give
        // "mydir/models/example1.html".
        consumer = new ScmSynergyListConsumer("mydir");
        consumer.consumeLine("models:");
        consumer.consumeLine("html;example1.html;6;jdoe;Thu Jun 16 13:16:44 DFT 2005");

        List entries = consumer.getEntries();
        ScmDirEntry dirEntry = (ScmDirEntry) entries.get(0);
        assertEquals("file", dirEntry.getKind());
        assertEquals("example1.html", dirEntry.getName());
        assertEquals("mydir/models/" + dirEntry.getName(), dirEntry.getRelativePath());
        assertEquals("jdoe", dirEntry.getAuthor());
        assertEquals("6", dirEntry.getRevision());
        assertEquals(dateFormat.parse("Thu Jun 16 13:16:44 MEST 2005").toString(), dirEntry.getDate().toString());
    }
    
    public void testProjectAndTzDFT() throws Exception {
        ScmSynergyListConsumer consumer = new ScmSynergyListConsumer(null);
        
        consumer = new ScmSynergyListConsumer("mydir");
        consumer.consumeLine("models:");
        // A project line has no revision. The third field "owner10" must not be taken as one, so
        // getRevision() stays null while the author is "owner10".
        consumer.consumeLine("project;Clock;owner10;owner10;Fri Sep 14 15:09:44 DFT 2007;");

        List entries = consumer.getEntries();
        ScmDirEntry dirEntry = (ScmDirEntry) entries.get(0);
        assertEquals("project", dirEntry.getKind());
        assertEquals("Clock", dirEntry.getName());
        assertEquals("mydir/models/" + dirEntry.getName(), dirEntry.getRelativePath());
        assertEquals("owner10", dirEntry.getAuthor());
        assertNull(dirEntry.getRevision());
        assertEquals(dateFormat.parse("Fri Sep 14 15:09:44 MEST 2007").toString(), dirEntry.getDate().toString());
    }

}
