/*
 * Builds ScmDirEntry items from list output lines in FORMAT, prefixing each name with a path built
 * from the requested relative path and the current sub-directory header. Header lines ending in
 * ':' change that prefix for the lines that follow them. Lines with at least five fields become
 * entries unless the BoundedList reports a skip. Entries go into the caller's BoundedList, or into
 * one created here.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.BoundedList;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * SCM list output stream consumer.
 */
public class ScmSynergyListConsumer extends ScmLoggerConsumer implements OutputStreamListConsumer {

  // project2#1
  public static final String FORMAT = "%type;%name;%version;%owner;%modify_time;";

  private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

  /**
   * Stored without leading or trailing slashes, and null when nothing remains.
   */
  private String relativePath = null;

  /**
   * Either empty or ending in '/', since it is only set through setPath.
   */
  private String path = "";

  private BoundedList<ScmDirEntry> entries;

  /**
   * Constructs repository list output consumer.
   *
   * @param relativePath required path within repository
   */
  public ScmSynergyListConsumer(String relativePath) {
    this(relativePath, null);
  }

  /**
   * Constructs repository list output consumer.
   *
   * @param relativePath required path within repository
   * @param entries output list
   */
  public ScmSynergyListConsumer(String relativePath, BoundedList<ScmDirEntry> entries) {
    this.relativePath = StringUtils.trimToNull(StringUtils.strip(relativePath, "/"));
    // When no list is passed, a BoundedList with bounds 0 and Integer.MAX_VALUE is created here.
    this.entries = entries != null ? entries : new BoundedList<ScmDirEntry>(0, Integer.MAX_VALUE, true);

    // Starts the prefix at the relative path before any header line arrives.
    setPath(null);
  }

  @Override
  public void consumeLine(String line) {
    // Logging error
    super.consumeLine(line);

    if (StringUtils.isBlank(line)) {
      return;
    }

    StringTokenizer st = new StringTokenizer(line, ";", false);
    // StringTokenizer skips empty tokens, so a line needs five non-empty fields; anything shorter
    // is handled as a possible header.
    if (st.countTokens() >= 5) {
      // Lines for which skip() returns true are neither parsed nor added.
      if (!entries.skip()) {
        ScmDirEntry entry = new ScmDirEntry();

        String type = st.nextToken();
        boolean isProject = "project".equals(type);

        // "project" and any case of "dir" are kept as given; every other type is recorded as
        // "file", and projects get a null revision.
        entry.setKind(isProject || "dir".equalsIgnoreCase(type) ? type : "file");
        entry.setName(st.nextToken());

        entry.setRelativePath(path + entry.getName());

        String revision = st.nextToken();
        entry.setRevision(isProject ? null : revision);

        entry.setAuthor(st.nextToken());

        String date = st.nextToken();
        date = SynergyScmProvider.fixTimeZonesPatterns(date);

        try {
          entry.setDate(dateFormat.parse(date));
        } catch (Exception ex) {
          getLogger().error("Cannot parse date <" + date + ">");
        }

        entries.add(entry);
      }
    } else {
      // a header line ending with ':' starts a new sub path
      if (line.endsWith(":")) {
        // E.g. with relative path "a", header "sub/dir:" sets the prefix to "a/sub/dir/".
        setPath(StringUtils.substringBeforeLast(line, ":"));
      } else {
        getLogger().error("Cannot parse <" + line + ">");
      }
    }
  }

  /**
   * E.g. relativePath "a" with name "b" gives "a/b/", with null name gives "a/"; with no
   * relativePath, name "b" gives "b/" and null gives "".
   */
  protected void setPath(String name) {
    path = StringUtils.trimToNull(name);

    if (path == null) {
      path = relativePath == null ? "" : relativePath + '/';
    } else {
      if (relativePath != null) {
        path = relativePath + '/' + path + '/';
      } else {
        path = path + '/';
      }
    }
  }

  public BoundedList<ScmDirEntry> getEntries() {
    return entries;
  }
}
