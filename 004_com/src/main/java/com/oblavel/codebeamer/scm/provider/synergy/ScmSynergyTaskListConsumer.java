/*
 * Parses task list output in FORMAT into ScmTaskEntry objects, taking the id from the display name
 * and then release, status, author, modify date and synopsis by position. An entry is kept only
 * when its id is non-empty, and blank lines are skipped.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.scm.ScmTaskEntry;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * SCM task list output stream consumer.
 */
public class ScmSynergyTaskListConsumer extends ScmLoggerConsumer implements OutputStreamListConsumer {

  //                              displayname  release       status owner      modify_time      task_synopsis
  public static final String FORMAT = "%displayname;%release;%status;%owner;%modify_time;%task_synopsis;";

  private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

  private List<ScmTaskEntry> entries = new ArrayList<ScmTaskEntry>();

  public ScmSynergyTaskListConsumer() {
  }

  @Override
  public void consumeLine(String line) {
    // Logging error
    super.consumeLine(line);

    if (StringUtils.isBlank(line)) {
      return;
    }

    ScmTaskEntry task = new ScmTaskEntry();

    // StringTokenizer skips empty tokens, so an empty release field makes the status land in
    // release and shifts the rest.
    StringTokenizer st = new StringTokenizer(line, ";", false);
    if (st.hasMoreTokens()) {
      // The id is the text after the first ')', e.g. "3) 123" gives "123"; with no ')' it is null
      // and the task is dropped.
      task.setId(StringUtils.trimToNull(StringUtils.substringAfter(st.nextToken(), ")")));

      if (task.getId() != null) {
        // Added before the remaining fields are read; the same object is filled in afterward.
        entries.add(task);
      }
    }
    if (st.hasMoreTokens()) {
      task.setRelease(StringUtils.trimToNull(st.nextToken()));
    }
    if (st.hasMoreTokens()) {
      task.setStatus(StringUtils.trimToNull(st.nextToken()));
    }
    if (st.hasMoreTokens()) {
      task.setAuthor(StringUtils.trimToNull(st.nextToken()));
    }
    if (st.hasMoreTokens()) {
      String date = st.nextToken();
      date = SynergyScmProvider.fixTimeZonesPatterns(date);

      // If parsing fails the error is logged and the task is kept without a date.
      try {
        task.setDate(dateFormat.parse(date));
      } catch (Exception ex) {
        getLogger().error("Cannot parse date <" + date + ">");
      }
    }
    if (st.hasMoreTokens()) {
      task.setSynopsis(StringUtils.trimToNull(st.nextToken()));
    }
  }

  public List<ScmTaskEntry> getEntries() {
    return entries;
  }
}
