/*
 * Fills the changed-file lists of a given set of change sets from output lines in FORMAT, matching
 * each line's task ids against each set's task. The constructor indexes the sets by task and gives
 * each an empty file list. consumeLine therefore only appends to sets passed in and drops lines
 * for other tasks.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * SCM history output stream consumer.
 * Change sets are obtained with help of 'task' command.
 */
public class ScmSynergyChangeSetConsumer extends ScmLoggerConsumer {

  /**
   * Fields are separated by ';'; consumeLine reads the first four and ignores objectname.
   */
  public static final String FORMAT = "%task;%name;%version;%comment;%objectname;";

  private Map scmTaskMap = new HashMap();

  /**
   * Sets with the same task id collapse to the last one put in the map, so earlier ones receive no
   * files.
   */
  public ScmSynergyChangeSetConsumer(List changeSet) {
    Iterator it = changeSet.iterator();
    while (it.hasNext()) {
      ScmChangeSet set = (ScmChangeSet) it.next();
      set.setChangedFiles(new ArrayList());
      scmTaskMap.put(set.getScmTask(), set);
    }
  }

  @Override
  public void consumeLine(String line) {
    // Logging error
    super.consumeLine(line);

    StringTokenizer st = new StringTokenizer(line, ";", false);
    // StringTokenizer skips empty tokens, so an empty field shifts later fields left; lines with
    // fewer than four non-empty tokens are ignored.
    if (st.countTokens() >= 4) {
      // Text up to the first space of the task field is dropped and the rest split on commas, e.g.
      // "x 12, 15" yields tasks "12" and "15".
      String taskIds = StringUtils.substringAfter(st.nextToken(), " ");
      String name = st.nextToken();
      String revision = st.nextToken();
      String comment = StringUtils.trimToNull(st.nextToken());

      StringTokenizer tid = new StringTokenizer(taskIds, ",", false);
      while (tid.hasMoreElements()) {
        String taskId = tid.nextToken().trim();
        ScmChangeSet set = (ScmChangeSet) scmTaskMap.get(taskId);
        if (set != null) {
          // The first non-empty comment seen for a task becomes its message; later comments for
          // that task are not used.
          if (set.getMessage() == null) {
            set.setMessage(comment);
          }

          ScmChangeFile changeFile = new ScmChangeFile();
          changeFile.setPath(name);
          changeFile.setNewRevision(revision);
          // Revision "1" is reported as added ("A"); any other revision as modified ("M").
          changeFile.setAction("1".equals(revision) ? "A" : "M");
          set.getChangedFiles().add(changeFile);
        }
      }
    }
  }
}
