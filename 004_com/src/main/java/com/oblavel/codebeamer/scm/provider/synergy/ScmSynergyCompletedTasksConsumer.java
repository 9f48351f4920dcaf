/*
 * Turns each output line in FORMAT into one ScmChangeSet holding task, author, completion date and
 * synopsis, collected in arrival order for getEntries. Fields are filled by position only while
 * present, so a short line yields a set with its later fields unset.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * SCM log message output stream consumer.
 * Change sets are obtained with help of 'task' command.
 */
public class ScmSynergyCompletedTasksConsumer extends ScmLoggerConsumer implements OutputStreamListConsumer {

  public static final String FORMAT = "%displayname;%owner;%completion_date;%task_synopsis;";

  private List<ScmChangeSet> entries = new ArrayList<ScmChangeSet>();

  private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

  public ScmSynergyCompletedTasksConsumer() {
  }

  @Override
  public void consumeLine(String line) {
    // Logging error
    super.consumeLine(line);

    // Commons Lang split merges adjacent separators, so an empty field shifts the remaining fields
    // left by one.
    String[] fields = StringUtils.split(line, ';');
    ScmChangeSet entry = new ScmChangeSet();

    int cou = 0;
    if (cou < fields.length) {
      // The task is the text after the first space of the display name.
      entry.setScmTask(StringUtils.trimToNull(StringUtils.substringAfter(fields[cou++], " ")));
    }
    if (cou < fields.length) {
      entry.setAuthor(StringUtils.trimToNull(fields[cou++]));
    }
    if (cou < fields.length) {
      // The date text goes through fixTimeZonesPatterns before the US-locale parse; if parsing
      // fails the error is logged and the entry keeps no date.
      String date = SynergyScmProvider.fixTimeZonesPatterns(fields[cou++]);

      try {
        entry.setDate(dateFormat.parse(date));
      } catch (Exception ex) {
        getLogger().error("Cannot parse date <" + date + ">");
      }
    }
    if (cou < fields.length) {
      entry.setMessage(StringUtils.trimToNull(fields[cou++]));
    }

    // Every line adds an entry, including a blank one, which yields a set with all fields unset.
    entries.add(entry);
  }

  public List<ScmChangeSet> getEntries() {
    return entries;
  }
}
