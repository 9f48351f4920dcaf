/*
 * Feeds single lines of CVS output to ScmCvsListConsumer and checks the ScmDirEntry objects it
 * collects. The lines cover one file entry, directory entries in three formats, and lines that
 * must yield nothing. Each test builds a fresh consumer with a null argument, calls consumeLine,
 * then reads getEntries.
 */
package com.oblavel.codebeamer.scm.provider.cvs.test;

import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.provider.cvs.ScmCvsListConsumer;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

public class ScmCvsListConsumerTests extends TestCase {

    public void testFileEntry() {
        ScmCvsListConsumer consumer = new ScmCvsListConsumer(null);
        String name = "build.xml";
        String revision = "1.127";

        // The line follows the CVS Entries layout /name/revision/timestamp/options/tag. The
        // consumer must split out build.xml and 1.127 and parse the timestamp.
        consumer.consumeLine("/" + name + "/" + revision + "/Thu Mar  9 19:01:52 2006//");
        List<ScmDirEntry> result = consumer.getEntries();
        ScmDirEntry entry = result.get(0);

        assertEquals(name, entry.getName());
        assertEquals(revision, entry.getRevision());
        assertFalse(entry.isDirectory());
        assertEquals("file", entry.getKind());
        // Calendar months are zero-based, so 2 is March. The expected time is built in GMT, so the
        // consumer must read the Entries timestamp as GMT. The milliseconds left from getInstance
        // do not matter, because Date.toString omits them.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.set(2006, 2, 9, 19, 1, 52);
        assertEquals(cal.getTime().toString(), entry.getDate().toString());
    }

    public void testEmpty() {
        ScmCvsListConsumer consumer = new ScmCvsListConsumer(null);
        // A bare D line and an empty line must both leave the entry list empty.
        consumer.consumeLine("D");
        consumer.consumeLine("");
        List<ScmDirEntry> result = consumer.getEntries();
        assertTrue(result.isEmpty());
    }

    public void testDirEntry() {
        ScmCvsListConsumer consumer = new ScmCvsListConsumer(null);
        String name = "build.xml";

        // A D prefix followed by empty revision, date and option fields marks a directory, so the
        // revision and date stay null.
        consumer.consumeLine("D/" + name + "////");
        List<ScmDirEntry> result = consumer.getEntries();
        ScmDirEntry entry = result.get(0);

        assertEquals(name, entry.getName());
        assertNull(entry.getRevision());
        assertNull(entry.getDate());
        assertTrue(entry.isDirectory());
        assertEquals("dir", entry.getKind());
    }

    public void testCvs_1_12DirEntry() {
        ScmCvsListConsumer consumer = new ScmCvsListConsumer(null);
        String name = "import/subdir1";

        // In this directory header format, the format the test name refers to, the first path
        // segment is a checkout directory and a trailing colon closes the header. The consumer
        // must drop both, keeping import/subdir1 as the relative path and subdir1 as the name.
        consumer.consumeLine("cbcheckout5718356433311115703/" + name + ":");
        List<ScmDirEntry> result = consumer.getEntries();
        ScmDirEntry entry = result.get(0);

        assertEquals(StringUtils.substringAfterLast(name, "/"), entry.getName());
        assertEquals(name, entry.getRelativePath());
        assertNull(entry.getRevision());
        assertNull(entry.getDate());
        assertTrue(entry.isDirectory());
        assertEquals("dir", entry.getKind());
    }

    public void testCvsNtDirEntry() {
        ScmCvsListConsumer consumer = new ScmCvsListConsumer(null);
        String name = "import/subdir1";

        // Here the relative path follows a Directory keyword with no prefix to strip. The name is
        // again the segment after the last slash, subdir1.
        consumer.consumeLine("Directory " + name);
        List<ScmDirEntry> result = consumer.getEntries();
        ScmDirEntry entry = result.get(0);

        assertEquals(StringUtils.substringAfterLast(name, "/"), entry.getName());
        assertEquals(name, entry.getRelativePath());
        assertNull(entry.getRevision());
        assertNull(entry.getDate());
        assertTrue(entry.isDirectory());
        assertEquals("dir", entry.getKind());
    }

}
