/*
 * Feeds sample Mercurial log text to ScmHgLogConsumer one line at a time and checks the change
 * sets it appends to a shared list. Two consumers are built, one with the last constructor flag
 * false and one with it true. Each sample log comes in two matching layouts: file names
 * space-separated on one line, or each file on its own line with a %, + or - prefix. Both
 * consumers write into the same list, so every runner clears it before feeding lines and then
 * inspects revision, author, message, date and changed files.
 */
package com.oblavel.codebeamer.scm.provider.hg.test;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.provider.hg.ScmHgLogConsumer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import junit.framework.TestCase;

public class ScmHgLogConsumerTests extends TestCase {

	
	/**
	 * Only the raw offset of this zone is compared in the date checks, so daylight-saving
	 * differences play no part.
	 */
	private static final TimeZone 	cetTimeZone = TimeZone.getTimeZone("CET");
	
    /**
     * Template layout: the comment runs over several lines, continuation lines start with a tab,
     * and a line holding only "===" closes it, while "===commit format" stays part of the text.
     */
    private String testLog1Templ = 
    	"rev 1"            + "\n" +
        "author Jane Roe <jane.roe@mail.example>" + "\n" +
        "date 2008-11-21 17:18 +0100"                   + "\n" + 
        "branch "      + "\n" +
        "tag tip "           + "\n" + 
        "comment Test message"         + "\n" +
        "\twith\n\t===commit format\n===" + "\n" +        
        "file commandformats.txt"    + "\n" +
        "added "               + "\n" +
        "removed "             + "\n" +
        "copied "              + "\n"  +
        "<<<";
    
    /**
     * Same record as testLog1Templ in the style layout, where each changed file name carries a %
     * prefix.
     */
    private String testLog1Style = 
    	"rev 1"            + "\n" +
        "author Jane Roe <jane.roe@mail.example>" + "\n" +
        "date 2008-11-21 17:18 +0100"                   + "\n" + 
        "branch "      + "\n" +
        "tag tip "           + "\n" + 
        "comment Test message"         + "\n" +
        "\twith\n\t===commit format\n===" + "\n" +        
        "file %commandformats.txt"    + "\n" +
        "added "               + "\n" +
        "removed "             + "\n" +
        "copied "              + "\n"  +
        "<<<";

        
    
    /**
     * Template layout with two files space-separated on one "file" line and comment.txt listed as
     * removed.
     */
    private String testLog2Templ = 
	    "rev 0"            + "\n" +
	    "author Jane Roe <jane.roe@mail.example>" + "\n" +
	    "date 2008-11-20 18:51 +0100"                   + "\n" + 
	    "branch "      + "\n" +
	    "tag "           + "\n" + 
	    "comment Test"         + "\n" +
   		"===" + "\n" +        
	    "file comment.txt plugin.xml"    + "\n" +
	    "added "               + "\n" +
	    "removed comment.txt"             + "\n" +
	    "copied "              + "\n"  +
	    "<<<";

    /**
     * Style layout of testLog2Templ: each file sits on its own %-prefixed line and the removed
     * file is marked with a - prefix.
     */
    private String testLog2Style = 
	    "rev 0"            + "\n" +
	    "author Jane Roe <jane.roe@mail.example>" + "\n" +
	    "date 2008-11-20 18:51 +0100"                   + "\n" + 
	    "branch "      + "\n" +
	    "tag "           + "\n" + 
	    "comment Test"         + "\n" +
   		"===" + "\n" +        
	    "file %comment.txt" + "\n" +
	    "%plugin.xml"   + "\n" +
	    "added "        + "\n" +
	    "removed -comment.txt" + "\n" +
	    "copied "              + "\n"  +
	    "<<<";
    
    
    /**
     * Style-only sample whose file names contain spaces; "branch" and "tag" have no trailing
     * space, and the blank lines are dropped by the StringTokenizer before they reach the
     * consumer.
     */
    private String testLog3 = 
	    "rev 0"            + "\n" +
	    "author Jane Roe <jane.roe@mail.example>" + "\n" +
	    "date 2008-11-20 18:51 +0100"                   + "\n" + 
	    "branch"           + "\n" +
	    "tag"              + "\n" + 
	    "comment Test"     + "\n" +
   		"===" + "\n" +        
	    "file %Copy of comment.txt" + "\n" +  //in this case we do not use escaping, so we cannot check "file comment1.txt comment2.txt" !!
	    "%plugin.xml"   + "\n" +
	    "\n" + 
	    "added +Copy of comment.txt" + "\n" +
	    "+plugin.xml" + "\n" +
	    "\n" + 
	    "removed "                  + "\n" +
	    "copied "              + "\n"  +
	    "<<<";
    
    
    /**
     * Both consumers append to this one list, so a test must clear it before each run to count
     * only its own change sets.
     */
    private List<ScmChangeSet> entryList = new ArrayList<ScmChangeSet>();
    private ScmHgLogConsumer consumerTemplate = null;
    private ScmHgLogConsumer consumerStyle = null;
    
    
   @Override
   protected void setUp() throws Exception {
       // The first argument is null here; the flag is false for the consumer fed template-layout
       // samples and true for the one fed style-layout samples.
       consumerTemplate = new ScmHgLogConsumer(null, entryList, false);
       consumerStyle = new ScmHgLogConsumer(null, entryList, true);
   }
    
    
    /**
     * A single empty line must not produce a change set.
     */
    public void testEmptyLog() {
        entryList.clear();        
        consumerTemplate.consumeLine("");
        assertEquals(0, entryList.size());
    }
    
    public void testSimpleLog() {
        testSimpleLogRunner(consumerTemplate, testLog1Templ);
        testSimpleLogRunner(consumerStyle, testLog1Style);
    }
    public void testSimpleLogRunner(ScmHgLogConsumer consumer, String testLog) {
        entryList.clear();
        
        // StringTokenizer skips empty tokens, so blank lines in a sample are never passed to
        // consumeLine.
        StringTokenizer tokenizer = new StringTokenizer(testLog, "\n");
        while (tokenizer.hasMoreTokens()) {
            consumer.consumeLine(tokenizer.nextToken());
        }

        assertEquals(1, entryList.size());
        
        ScmChangeSet cs = entryList.get(0);
        assertEquals("1", cs.getRevision());
        assertEquals("Jane Roe <jane.roe@mail.example>", cs.getAuthor());
        // The leading tabs of the continuation lines are gone, lines are joined with "\n", and the
        // closing "===" line is not part of the message.
        assertEquals("Test message\nwith\n===commit format", cs.getMessage());
     	  
        assertEquals(1, cs.getChangedFiles().size());
    }

    
    
    
	public void testMultipleLog() {
        // The "\n\n" between the two records collapses to a single line break, because the
        // tokenizer drops the empty token.
        testMultipleLogRunner(consumerTemplate, testLog1Templ + "\n\n" + testLog2Templ);
        testMultipleLogRunner(consumerStyle, testLog1Style + "\n\n" + testLog2Style);
 	}        
	
    private void testMultipleLogRunner(ScmHgLogConsumer consumer, String testLog) {	
	      
        entryList.clear();
        
        StringTokenizer tokenizer = new StringTokenizer(testLog, "\n");
        while (tokenizer.hasMoreTokens()) {
    	   consumer.consumeLine(tokenizer.nextToken());
        }
		
		assertEquals(2, entryList.size());
		
		ScmChangeSet cs = entryList.get(0);
		assertEquals("1", cs.getRevision());
		assertEquals("Jane Roe <jane.roe@mail.example>", cs.getAuthor()); 
		assertEquals("Test message\nwith\n===commit format", cs.getMessage());
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(cs.getDate());
		
		assertEquals(2008, cal.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so 10 is November, matching the log's 2008-11-21.
		assertEquals(10, cal.get(Calendar.MONTH));
		assertEquals(21, cal.get(Calendar.DAY_OF_MONTH));
		
		
		// The calendar uses the JVM default zone, so 17:18 from the "+0100" date is read back
		// unchanged only when that zone is at +0100 on that date, which the raw-offset assert
		// below checks.
		assertEquals(17, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(18, cal.get(Calendar.MINUTE));
		assertEquals(cetTimeZone.getRawOffset(), cal.getTimeZone().getRawOffset());
		
		assertEquals(1, cs.getChangedFiles().size());
		
		
		cs = entryList.get(1);
		assertEquals("0", cs.getRevision());
		assertEquals("Jane Roe <jane.roe@mail.example>", cs.getAuthor()); 
		assertEquals("Test", cs.getMessage());

		// In the template layout both files come from the one space-separated "file" line; in the
		// style layout each comes from its own % line. The iterator below expects them in the
		// order listed.
		assertEquals(2, cs.getChangedFiles().size());
		
		Iterator<ScmChangeFile> it = cs.getChangedFiles().iterator();
		ScmChangeFile changeFile = it.next();
		assertEquals("comment.txt", changeFile.getPath());
		changeFile = it.next();
		assertEquals("plugin.xml", changeFile.getPath());		
		
		cal = Calendar.getInstance();
		cal.setTime(cs.getDate());
		
		assertEquals(2008, cal.get(Calendar.YEAR));
		assertEquals(10, cal.get(Calendar.MONTH));
		assertEquals(20, cal.get(Calendar.DAY_OF_MONTH));
		
		assertEquals(18, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(51, cal.get(Calendar.MINUTE));
		assertEquals(cal.getTimeZone().toString(), cetTimeZone.getRawOffset(), cal.getTimeZone().getRawOffset());
	}

	
	public void testFileNameWithSpaceLog() {	

	    entryList.clear();
	    
        StringTokenizer tokenizer = new StringTokenizer(testLog3, "\n");
        while (tokenizer.hasMoreTokens()) {
            consumerStyle.consumeLine(tokenizer.nextToken());
        }
	    
		
		assertEquals(1, entryList.size());
		
		ScmChangeSet cs = entryList.get(0);

		// Each name is on its own line, so the spaces in "Copy of comment.txt" stay in the path
		// instead of splitting it.
		assertEquals(2, cs.getChangedFiles().size());
		
		Iterator<ScmChangeFile> it = cs.getChangedFiles().iterator();
		ScmChangeFile changeFile = it.next();
		assertEquals("Copy of comment.txt", changeFile.getPath());
		// The + entries on the "added" lines are expected to yield the action code "A".
		assertEquals("A", changeFile.getAction());
		changeFile = it.next();
		assertEquals("plugin.xml", changeFile.getPath());		
		assertEquals("A", changeFile.getAction());

	}

	
}
