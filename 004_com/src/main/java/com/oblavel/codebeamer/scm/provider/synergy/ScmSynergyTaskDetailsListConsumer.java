/*
 * Groups task details output into one map per task, holding "id" and "details". A line starting
 * "Task:" opens a new group, and every line, that one included, is appended to the current group's
 * text with newline separators. Lines before the first "Task:" line go into a buffer that is never
 * placed in entries.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * SCM task details list output stream consumer.
 */
public class ScmSynergyTaskDetailsListConsumer extends ScmLoggerConsumer implements OutputStreamListConsumer {

  private List entries = new ArrayList();

  private StringBuffer details = new StringBuffer();

  private String id = null;

  public ScmSynergyTaskDetailsListConsumer() {
  }

  @Override
  public void consumeLine(String line) {
    // Logging error
    super.consumeLine(line);

    if (line.startsWith("Task:")) {
      // The id is the trimmed text after the first ':', e.g. "Task: 42" gives "42".
      id = StringUtils.trim(StringUtils.substringAfter(line, ":"));
      details = new StringBuffer();

      Map task = new HashMap();
      task.put("id", id);
      // The map holds the live buffer, so lines appended later appear in its details.
      task.put("details", details);

      entries.add(task);
    }

    if (details.length() != 0) {
      details.append('\n');
    }
    details.append(line);
  }

  @Override
  public List getEntries() {
    return entries;
  }
}
