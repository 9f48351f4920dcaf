/*
 * Checks that completed-task lines are turned into change sets holding the task id, author, date
 * and message, in input order.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.provider.synergy.ScmSynergyCompletedTasksConsumer;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ScmSynergyCompletedTasksConsumerTests extends AbstractCodeBeamerTests {
    
    public void testParsing() throws Exception {
        // The US locale makes sure the English day and month names in the expected strings parse
        // whatever the default locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        
        ScmSynergyCompletedTasksConsumer consumer = new ScmSynergyCompletedTasksConsumer();
        consumer.consumeLine("1) 18;jdoe;Wed Sep 12 10:31:11 DFT 2007;commit1;");
        // This line has no trailing semicolon, unlike the first one. Both forms must parse the
        // same way.
        consumer.consumeLine("3) 20;jdoe;Wed Sep 12 11:09:07 DFT 2007;commit2");
        
        List entries = consumer.getEntries();
        assertEquals(2, entries.size());
        
        ScmChangeSet changeSet = (ScmChangeSet) entries.get(0);
        assertEquals("18", changeSet.getScmTask());
        assertEquals("jdoe", changeSet.getAuthor());
        // The input carries "DFT", but the test expects the same instant as "MEST". Comparing
        // toString() output checks this at second precision in the default zone.
        assertEquals(dateFormat.parse("Wed Sep 12 10:31:11 MEST 2007").toString(), changeSet.getDate().toString());
        assertEquals("commit1", changeSet.getMessage());

        changeSet = (ScmChangeSet) entries.get(1);
        assertEquals("20", changeSet.getScmTask());
        assertEquals("jdoe", changeSet.getAuthor());
        assertEquals(dateFormat.parse("Wed Sep 12 11:09:07 MEST 2007").toString(), changeSet.getDate().toString());
        assertEquals("commit2", changeSet.getMessage());
    }

}
