/*
 * Feeds the lines of the synergy-history.txt resource to the history consumer. It then checks the
 * change sets built from them: authors, task ids, dates, multi-line comments, and new and old file
 * revisions.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.provider.synergy.ScmSynergyHistoryConsumer;
import com.oblavel.codebeamer.scm.provider.synergy.SynergyScmProvider;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.utils.Common;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class ScmSynergyHistoryConsumerTests extends AbstractCodeBeamerTests {

    // regular entries
    private static List historyLines;
    
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

    @Override
    protected void setUpBeforeClass() throws Exception {
        super.setUpBeforeClass();
        
        String history = Common.readFileToString(getClass().getResourceAsStream("synergy-history.txt"), null);
        // remove possible <CR>
        history = StringUtils.remove(history, "\r");
        
        // StringUtils.split drops empty tokens, so blank lines in the resource never reach the
        // consumer.
        historyLines = Arrays.asList(StringUtils.split(history, "\n"));
    }
    
    
    public void testParsing() throws Exception {
        ScmSynergyHistoryConsumer consumer = new ScmSynergyHistoryConsumer();

        for (Iterator iter = historyLines.iterator(); iter.hasNext(); ) {
            String line = (String) iter.next();
            consumer.consumeLine(line);
        }

        List entries = consumer.getEntries();
        // The resource must yield exactly eight change sets. Adding history entries to the file
        // means changing this count and the last-entry checks below.
        assertEquals(8, entries.size());
        
        Iterator itEntries = entries.iterator();

        ScmChangeSet changeSet = (ScmChangeSet) itEntries.next();
        assertEquals("jdoe", changeSet.getAuthor());
        assertEquals("Comment with one line", changeSet.getMessage());
        assertEquals("1", changeSet.getScmTask());
        // The expected date goes through the same fixTimeZonesPatterns conversion the provider
        // uses, so the "DFT" text compares equal to the parsed value.
        Date date = dateFormat.parse(SynergyScmProvider.fixTimeZonesPatterns("Thu Jun 16 13:10:22 DFT 2005"));
        assertEquals(date.toString(), changeSet.getDate().toString());

        Collection files = changeSet.getChangedFiles();
        Iterator it = files.iterator();
        ScmChangeFile changedFile = (ScmChangeFile) it.next();
        assertFalse(it.hasNext());
        assertEquals("Animator", changedFile.getPath());
        assertEquals("1", changedFile.getNewRevision());
        
        
        changeSet = (ScmChangeSet) itEntries.next();
        assertEquals("jdoe", changeSet.getAuthor());
        // A comment spread over two history lines comes back as one message joined with a single
        // newline.
        assertEquals("Comment with\ntwo lines", changeSet.getMessage());
        assertEquals("1", changeSet.getScmTask());
        date = dateFormat.parse(SynergyScmProvider.fixTimeZonesPatterns("Thu Jun 16 13:10:24 DFT 2005"));
        assertEquals(date.toString(), changeSet.getDate().toString());
        
        files = changeSet.getChangedFiles();
        it = files.iterator();
        changedFile = (ScmChangeFile) it.next();
        assertFalse(it.hasNext());
        assertEquals("Animator.java", changedFile.getPath());
        assertEquals("1", changedFile.getNewRevision());
        

        // The middle entries are skipped. Only the last change set is checked below.
        while (itEntries.hasNext()) {
            changeSet = (ScmChangeSet) itEntries.next();
        }
        assertEquals("jdoe", changeSet.getAuthor());
        assertEquals("Last comment", changeSet.getMessage());
        assertEquals("99", changeSet.getScmTask());
        date = dateFormat.parse(SynergyScmProvider.fixTimeZonesPatterns("Thu Jun 16 13:10:50 DFT 2005"));
        assertEquals(date.toString(), changeSet.getDate().toString());

        files = changeSet.getChangedFiles();
        // The last change set groups two files, and they are expected in input order.
        assertEquals(2, files.size());
        
        it = files.iterator();
        changedFile = (ScmChangeFile) it.next();
        assertEquals("images", changedFile.getPath());
        assertEquals("1", changedFile.getNewRevision());        

        changedFile = (ScmChangeFile) it.next();
        assertEquals("copy.gif", changedFile.getPath());
        assertEquals("3", changedFile.getNewRevision());
        // Only copy.gif is checked for an old revision. Its old revision 9 is higher than its new
        // revision 3, so the two values are stored as plain strings with no ordering check.
        assertEquals("9", changedFile.getOldRevision());
    }

}
