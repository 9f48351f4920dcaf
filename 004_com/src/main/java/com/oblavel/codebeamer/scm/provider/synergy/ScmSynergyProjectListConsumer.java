/*
 * Parses project list output in FORMAT into ScmProjectEntry objects, one per line, filling name,
 * status, owner, task release and modify date by position until the fields run out. Entries are
 * kept in arrival order, and getEntries returns that same list.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.scm.ScmProjectEntry;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * A consumer class for the SCM project list output stream.
 */
public class ScmSynergyProjectListConsumer extends ScmLoggerConsumer implements OutputStreamListConsumer {

  /** The format of the project list. */
  //                    displayname  status       owner  task_release       modify_time
  public static final String FORMAT = "%displayname;%status;%owner;%task_release;%modify_time;";

  /** The collected project entries. */
  private List<ScmProjectEntry> entries = new ArrayList<ScmProjectEntry>();

  /** The date format. */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

  @Override
  public void consumeLine(String line) {
    // Logging error
    super.consumeLine(line);

    // Commons Lang split merges adjacent separators, so an empty field shifts the following ones
    // left by one.
    String[] fields = StringUtils.split(line, ';');
    ScmProjectEntry entry = new ScmProjectEntry();

    int cou = 0;
    if (cou < fields.length) {
      String name = fields[cou++];
      // The name is the text after the first ')'; a field without ')' yields an empty name.
      name = StringUtils.substringAfter(name, ")");
      entry.setName(StringUtils.trim(name));
    }

    if (cou < fields.length) {
      entry.setStatus(StringUtils.trim(fields[cou++]));
    }

    if (cou < fields.length) {
      entry.setOwner(StringUtils.trim(fields[cou++]));
    }

    if (cou < fields.length) {
      entry.setTaskRelease(StringUtils.trim(fields[cou++]));
    }

    if (cou < fields.length) {
      String dt = StringUtils.trimToNull(fields[cou++]);
      dt = SynergyScmProvider.fixTimeZonesPatterns(dt);

      // If parsing fails the error is logged and the entry is still added without a date.
      try {
        entry.setDate(dateFormat.parse(dt));
      } catch (Exception ex) {
        getLogger().error("Cannot parse date <" + dt + ">");
      }
    }

    // Every line adds an entry, so a blank line yields one with all fields unset.
    entries.add(entry);
  }

  @Override
  public List<ScmProjectEntry> getEntries() {
    return entries;
  }
}
