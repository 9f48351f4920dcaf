/*
 * Checks that change sets built from completed-task lines get their changed files filled in from a
 * second, file-listing output. The task consumer's entry list is handed to the change set
 * consumer, and both work on that one list of change sets.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.provider.synergy.ScmSynergyChangeSetConsumer;
import com.oblavel.codebeamer.scm.provider.synergy.ScmSynergyCompletedTasksConsumer;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.Iterator;
import java.util.List;

public class ScmSynergyChangeSetConsumerTests extends AbstractCodeBeamerTests {
    
    public void testParsing() {
        // Each task line has the form "n) task;author;date;message", and each one becomes a
        // ScmChangeSet.
        ScmSynergyCompletedTasksConsumer tasks = new ScmSynergyCompletedTasksConsumer();
        // task list
        tasks.consumeLine("1) 18;jdoe;Wed Sep 12 10:31:11 DFT 2007;commit1;");
        tasks.consumeLine("3) 20;jdoe;Wed Sep 12 11:09:07 DFT 2007;commit2");
        
        
        // The change set consumer receives the task consumer's list itself. The assertions below
        // read tasks.getEntries() and still expect the files added by changeSets.
        ScmSynergyChangeSetConsumer changeSets = new ScmSynergyChangeSetConsumer(tasks.getEntries());
        
        // changed files
        changeSets.consumeLine("1) 1,18;Clock;1;xComment1;Clock~1:dir:1;");
        changeSets.consumeLine("2) 18;applets;2;Comment2;applets~2:dir:1;");
        // Task 19 has no change set in the task list, so the three lines for task 19 are expected
        // to add nothing. That is why the entry count stays 2.
        changeSets.consumeLine("3) 19;BubbleSortAlgorithm.java;2;;BubbleSortAlgorithm.java~2:java:1;");
        changeSets.consumeLine("4) 19;DitherTest.java;2;Comment4;DitherTest.java~2:java:1;");
        changeSets.consumeLine("5) 19;XYZApp.java;2;;XYZApp.java~2:java:1;");
        changeSets.consumeLine("6) 20;Clock.java;2;Comment20;Clock.java~2:java:1;");
        
        List entries = tasks.getEntries();
        assertEquals(2, entries.size());
        
        for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
            ScmChangeSet changeSet = (ScmChangeSet) iter.next();    
            if (changeSet.getScmTask().equals("18")) {
                assertEquals("commit1", changeSet.getMessage());
                assertEquals(2, changeSet.getChangedFiles().size());
                
                ScmChangeFile changedFile = changeSet.getChangedFiles().iterator().next();
                assertEquals("Clock", changedFile.getPath());
                assertEquals("1", changedFile.getNewRevision());
                
            } else if (changeSet.getScmTask().equals("20")) {
                assertEquals("commit2", changeSet.getMessage());
                assertEquals(1, changeSet.getChangedFiles().size());
                
                ScmChangeFile changedFile = changeSet.getChangedFiles().iterator().next();
                assertEquals("Clock.java", changedFile.getPath());
                assertEquals("2", changedFile.getNewRevision());                

            } else {
                // Any task id other than 18 or 20 means the consumer created an extra change set.
                fail("Unexpected scm-task id <" + changeSet.getScmTask() + ">");
            }
        }
    }

}
