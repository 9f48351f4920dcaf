/*
 * Parses history output as blocks of "Label:" lines, one block per object version, each ended by a
 * line of asterisks. Within a block, the Object line creates currentChangeFile, while owner,
 * creation date, task and comment lines fill currentChangeSet, and the first predecessor line
 * gives the old revision. At each block end the file is attached to a change set keyed by author
 * and date, so versions with the same owner and creation time merge into one set, kept in
 * first-seen order by the LinkedMap. parsingStatus records which multi-line section the next line
 * belongs to.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.StringUtils;

/**
 * SCM history output stream consumer.
 */
public class ScmSynergyHistoryConsumer extends ScmLoggerConsumer implements OutputStreamListConsumer {

  // project2#1
  public static final String FORMAT = "%type;%name;%instance;%owner;%modify_time;";

  /**
   * Each label is matched with startsWith at the very start of a line.
   */
  private static final String OBJECT_PATTERN = "Object:";
  private static final String OWNER_PATTERN = "Owner:";
  private static final String STATE_PATTERN = "State:";
  private static final String CREATED_PATTERN = "Created:";
  private static final String TASK_PATTERN = "Task:";
  private static final String COMMENT_PATTERN = "Comment:";
  private static final String PREDECESSORS_PATTERN = "Predecessors:";
  private static final String SUCCESSORS_PATTERN = "Successors:";

  private static final String BLOCK_END = "*****************************************************************************";

  private static final String REVISION_DELIMITER = "~";

  private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

  private Map changeSets = new LinkedMap();

  private ScmChangeSet currentChangeSet = new ScmChangeSet();

  private ScmChangeFile currentChangeFile = null;

  private static final int STATUS_UNDEFINED = 0;

  private static final int STATUS_GET_COMMENT = 1;

  private static final int STATUS_GET_PREDECESSORS = 2;

  private static final int STATUS_GET_SUCCESSORS = 3;

  /**
   * Tells consumeLine which section the following line belongs to; reset to undefined at every
   * block end.
   */
  private int parsingStatus = STATUS_UNDEFINED;

  /**
   * Constructs repository history output consumer.
   */
  public ScmSynergyHistoryConsumer() {
  }

  @Override
  public void consumeLine(String line) {
    // Logging error
    super.consumeLine(line);

    if (line.startsWith(BLOCK_END)) {
      parsingStatus = STATUS_UNDEFINED;

      // Both parts are concatenated as text, so a block missing owner or date is keyed with "null"
      // in that place.
      String key = currentChangeSet.getAuthor() + "-" + currentChangeSet.getDate();
      ScmChangeSet changeSet = (ScmChangeSet)changeSets.get(key);

      // When the key already exists, the new file joins the earlier set and this block's message
      // and task are discarded.
      if (changeSet == null) {
        changeSet = currentChangeSet;
        changeSets.put(key, changeSet);
      }

      // The file list is created on a set's first file.
      Collection<ScmChangeFile> files = changeSet.getChangedFiles();
      if (files == null) {
        files = new ArrayList<ScmChangeFile>();
        changeSet.setChangedFiles(files);
      }

      // not an orphan
      files.add(currentChangeFile);

      // A fresh set for the next block; currentChangeFile is not reset here but replaced at the
      // next Object line.
      currentChangeSet = new ScmChangeSet();

    } else if (line.startsWith(PREDECESSORS_PATTERN)) {
      // Header lines are tested before the status branches, so a Predecessors or Successors header
      // also ends a comment in progress.
      parsingStatus = STATUS_GET_PREDECESSORS;
    } else if (line.startsWith(SUCCESSORS_PATTERN)) {
      parsingStatus = STATUS_GET_SUCCESSORS;
    } else if (parsingStatus == STATUS_GET_PREDECESSORS) {
      // only the first predecessor line is used
      parsingStatus = STATUS_UNDEFINED;

      // E.g. "dir/a.c~3:csrc:1" gives copy path "dir/a.c" and revision "3", the text between '~'
      // and the first ':'.
      String copyPath = StringUtils.trimToNull(StringUtils.substringBefore(line, REVISION_DELIMITER));
      String revision = StringUtils.trim(StringUtils.substringAfter(line, REVISION_DELIMITER));
      revision = StringUtils.trim(StringUtils.substringBefore(revision, ":"));

      // Compared with the path taken from this block's Object line.
      if (!StringUtils.equals(currentChangeFile.getPath(), copyPath)) {
        // A predecessor with a different name is recorded as copyPath and copyRevision.
        currentChangeFile.setCopyPath(copyPath);
        currentChangeFile.setCopyRevision(revision);
      }

      // Set oldRevision to the predecessor as well
      currentChangeFile.setOldRevision(revision);

    } else if (parsingStatus == STATUS_GET_SUCCESSORS) {
      // successor data is ignored
      parsingStatus = STATUS_UNDEFINED;
    } else if (line.startsWith(COMMENT_PATTERN)) {
      // The label line itself is not stored; the lines after it form the message until a header or
      // the block end.
      parsingStatus = STATUS_GET_COMMENT;
    } else if (parsingStatus == STATUS_GET_COMMENT) {
      // may be multi-line
      String message = currentChangeSet.getMessage();

      // A blank first line is stored as empty, so the next line replaces it and leading blank
      // lines drop out; later lines are appended after a newline.
      if (StringUtils.isBlank(message)) {
        if (StringUtils.isBlank(line)) {
          line = "";
        }
        currentChangeSet.setMessage(line);
      } else {
        currentChangeSet.setMessage(message + '\n' + line);
      }
    } else if (line.startsWith(OBJECT_PATTERN)) {
      currentChangeFile = new ScmChangeFile();

      // E.g. "Object: a.c~4 (csrc:1)" gives path "a.c" and new revision "4".
      String path = StringUtils.trim(StringUtils.substringBetween(line, "Object:", REVISION_DELIMITER));
      String revision = StringUtils.trim(StringUtils.substringBetween(line, REVISION_DELIMITER, "("));

      currentChangeFile.setPath(path);
      currentChangeFile.setNewRevision(revision);
    } else if (line.startsWith(OWNER_PATTERN)) {
      String author = StringUtils.trimToNull(StringUtils.substringAfter(line, OWNER_PATTERN));
      currentChangeSet.setAuthor(author);
    } else if (line.startsWith(STATE_PATTERN)) {
      // do nothing with status
    } else if (line.startsWith(CREATED_PATTERN)) {
      String date = StringUtils.trimToNull(StringUtils.substringAfter(line, CREATED_PATTERN));
      // Creation date text is adjusted before the US-locale parse; on failure the error is logged
      // and the set keeps no date.
      date = SynergyScmProvider.fixTimeZonesPatterns(date);

      try {
        currentChangeSet.setDate(dateFormat.parse(date));
      } catch (Exception ex) {
        getLogger().error("Cannot parse date <" + date + ">");
      }
    } else if (line.startsWith(TASK_PATTERN)) {
      String scmTask = StringUtils.trimToNull(StringUtils.substringAfter(line, TASK_PATTERN));
      currentChangeSet.setScmTask(scmTask);
    } else {
      // Unmatched lines are only logged and change no state.
      getLogger().warn("Unexpected line <" + line + ">");
    }
  }

  @Override
  public List getEntries() {
    // Returns a new list of the merged sets in first-seen key order.
    return new ArrayList(changeSets.values());
  }
}
