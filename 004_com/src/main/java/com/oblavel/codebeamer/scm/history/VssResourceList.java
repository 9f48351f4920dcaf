/*
 * Parses a plain-text version-history report, with English or German field labels, into
 * ResourceHistory objects, one per relative file path, each holding dated entries with revision,
 * author and commit text. The constructor runs readFile, which keeps one pending entry together
 * with its file name and directory flag. addEntry flushes that entry whenever a file or version
 * header starts, and once more at end of input. Action lines with full "$/" paths fill knownDirs,
 * which later short directory names are resolved against, so the report must list a directory's
 * full path before its children refer to it.
 */
package com.oblavel.codebeamer.scm.history;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class VssResourceList extends ResourceHistoryList {
  private static final Logger log = Logger.getLogger(VssResourceList.class);

  /**
   * Prefix of a version header; the revision is the word after this prefix plus one separator
   * character.
   */
  private static final String VERSION_LABEL = "*****************  Version";

  /**
   * The whole report is read here, and the given reader is closed before the constructor returns.
   */
  public VssResourceList(final BufferedReader reader, final boolean onlyWithFilenames) throws IOException {
    readFile(reader, onlyWithFilenames);
  }

  private void readFile(final BufferedReader in, final boolean onlyWithFilenames) throws IOException {
    String line = null;
    // The first pending entry has no date, so the flush at the first header drops it in addEntry.
    ResourceHistory.Entry entry = new ResourceHistory.Entry();
    // Keyed by relative file name, so every entry for the same name lands in one ResourceHistory.
    Map knownHistoryEntries = new HashMap();

    String filename = "";
    boolean isDir = false;

    while ((line = in.readLine()) != null) {
      log.debug("LINE: <" + line + "> <" + line.indexOf('/', 2) + ">");
      // A bare "Version N" line sets the revision on the pending entry without flushing it.
      if (line.startsWith("Version ")) {
        int off = line.indexOf(' ');

        String version = line.substring(off + 1).trim();

          entry.setRevision(version);
      } else {
        if (line.startsWith(VERSION_LABEL)) {
          addEntry(knownHistoryEntries, entry, filename, isDir);
          entry = new ResourceHistory.Entry();
          filename = "";
          isDir = false;

          // E.g. "*****************  Version 5   ****" leaves "5   ****", and the text up to the
          // first space gives "5".
          line = line.substring(VERSION_LABEL.length() + 1).trim();
          int off = line.indexOf(' ');
          String version = line.substring(0, off).trim();
          log.debug("Version: <" + version + ">");

          entry.setRevision(version);
        } else if (line.startsWith("***** ")) {
          addEntry(knownHistoryEntries, entry, filename, isDir);
          entry = new ResourceHistory.Entry();

          filename = "";
          isDir = false;

          // E.g. "*****  foo.c  *****" takes the text between the first space and the last
          // "*****", giving "foo.c".
          int beg = line.indexOf(' ');
          int off = line.lastIndexOf("*****");
          filename = line.substring(beg + 1, off).trim();

          log.debug("File: <" + filename + ">");
        } else if (line.startsWith("Benutzer:") || line.startsWith("User:")) {
          // Expects six tokens, e.g. "User: jdoe Date: 5/03/04 Time: 2:15p" gives author "jdoe"
          // and date string "5/03/04 2:15p"; with fewer tokens nextToken throws
          // NoSuchElementException.
          StringTokenizer st = new StringTokenizer(line);

          st.nextToken();
          String author = st.nextToken().trim();
          st.nextToken();
          String dateStr = st.nextToken().trim();
          st.nextToken();
          String timeStr = st.nextToken().trim();

          dateStr += " " + timeStr;

          Date dt = parseDate(dateStr);

          log.debug("Date string: <" + dateStr + "> ->" + dt);

          entry.setAuthor(author);
          entry.setDate(dt);

          // The line right after the user line tells what happened and, for paths, where.
          line = in.readLine();
          if (line == null) {
            break;
          }

          log.debug("SUB-Line: <" + line + ">");

          // E.g. "$/proj/src/util Added" drops "$/proj/", leaving "src/util Added", so notes
          // become "Added" and foo.c becomes "src/util/foo.c"; for "Checked in $/proj/src" the
          // words "Checked in" are the notes.
          if (line.startsWith("$/") || line.startsWith("Checked in $/")) {
            String action = null;
            if (line.startsWith("Checked in ")) {
              action = line.substring(0, "Checked in".length());
              line = line.substring(action.length()).trim();
            }
            // Called on the uncut line so that every segment of this path is registered for later
            // lookups.
            putDirectoryName(line);

            int off = line.indexOf('/', 2);

            if (off != -1) {
              line = line.substring(off+1);

              off = (action != null) ? line.length() : line.lastIndexOf(' ');
              if (off != -1) {
                String notes = (action != null) ? action : line.substring(off).trim();

                entry.setCommitText(notes);

                String dir = line.substring(0, off).trim();
                if (dir.length() != 0) {
                  dir += "/";
                }
                filename = dir + filename;

                log.debug("Relative filename: <" + filename + ">");
              }
            }
          } else if (line.startsWith("$")) {
            entry.setRevision("1");
            isDir = true;

            int off = line.lastIndexOf(' ');

            if (off != -1) {
              String notes = line.substring(off).trim();
              entry.setCommitText(notes);

              // The header's file name is looked up as a short directory name to find the parent
              // path; if it is unknown, the name stays unprefixed.
              String dir = getDirectoryName(filename);

              filename = line.substring(1, off).trim();
              if (dir != null && dir.length() != 0) {
                filename = dir + "/" + filename;
              }
            }
          } else {
            entry.setRevision("1");
            int off = line.lastIndexOf(' ');

            if (off != -1) {
              String notes = line.substring(off).trim();
              entry.setCommitText(notes);

              String dir = getDirectoryName(filename);

              filename = line.substring(0, off).trim();
              if (dir != null && dir.length() != 0) {
                filename = dir + "/" + filename;
              }
            } else {
              isDir = true;
              String notes = line.trim();
              entry.setCommitText(notes);
            }
          }

          log.debug("Filename: <" + filename + "> isdir: " + isDir);
        } else if (line.startsWith("Kommentar:") || line.startsWith("Comment:")) {
          int off = line.indexOf(':');

          StringBuffer com = new StringBuffer();
          com.append(line.substring(off + 1).trim());

          // collect the following lines up to the next file or version header
          for (;;) {
            // Marks before each read so that the header ending the comment can be pushed back; a
            // read of more than 512 chars past the mark can make reset fail.
            in.mark(512);

            line = in.readLine();
            if (line == null) {
              break;
            }

          if (line.startsWith("***** ")) {
            break;
          }

          if (line.startsWith(VERSION_LABEL)) {
            break;
          }

          com.append('\n').append(line);
          }

          // Returns the reader to the header line so that the outer loop processes it; at end of
          // input there is nothing to push back.
          if (line != null) {
            in.reset();
          }

          String notes = com.toString().trim();
          entry.setCommitText(notes);

          log.debug("Filename: " + filename + " text: <" + notes + "> date: " + entry.getDate());
        }
      }
    }

    // The last pending entry is flushed unless the caller asked only for entries with file names
    // and it has none.
    if (entry.getRevision() != null && (!onlyWithFilenames || filename.length() != 0)) {
      addEntry(knownHistoryEntries, entry, filename, isDir);
    }

    in.close();
  }

  /**
   * Entries without a date are dropped. A new file name gets a new ResourceHistory, added to this
   * list in order of first appearance.
   */
  private void addEntry(final Map knownHistoryEntries, final ResourceHistory.Entry entry, final String filename, final boolean isDir) {
    if (entry.getDate() == null) {
      return;
    }

    ResourceHistory rh = (ResourceHistory)knownHistoryEntries.get(filename);

    if (rh == null) {
      rh = new ResourceHistory();
      knownHistoryEntries.put(filename, rh);
      add(rh);
    }

    log.debug("--------------------------------------");
    log.debug("Add for file: <" + filename + "> isdir: " + isDir + " Date: " + entry.getDate() + " Revision: <" + entry.getRevision() + ">");

    // Work file and directory flag are overwritten on each call, so the last entry for a name
    // decides them.
    rh.setWorkFile(filename);
    rh.setDirectory(isDir);

    if (rh.isDirectory()) {
      if (filename == null || filename.length() == 0) {
        // Keep revision for the entry without a filename
      } else {
        // Named directories lose their revision, since the "1" set while parsing does not apply to
        // them.
        entry.setRevision(null);
      }
    }

    if (entry.getAuthor() == null) {
      entry.setAuthor("");
    }

    if (entry.getCommitText() == null) {
      entry.setCommitText("");
    }

    rh.add(entry);
  }

  /**
   * Parses the report file named by the first argument and dumps the result, with basic log4j
   * output.
   */
  public static final void main(final String[] args) throws IOException {
    BasicConfigurator.configure();

    BufferedReader in = new BufferedReader(new FileReader(args[0]));

    VssResourceList lst = new VssResourceList(in, false);

    lst.dump();
  }

  /**
   * Tries each pattern in order: German dotted, US, then year-first; the US one is strict, so a
   * year-first date (its "month" beyond 12) falls through to the last. A trailing 'a' or 'p' marks
   * AM or PM and sets the half of the day after parsing, e.g. "05/03/04 2:15p" becomes 14:15 and
   * "05/03/04 12:15a" 0:15. An empty string makes charAt throw. If no pattern fits, the current
   * time is returned.
   */
  private static Date parseDate(String s) {
    String[] fmt = {
      "dd.MM.yy HH:mm",
      "MM/dd/yy HH:mm",
      "y/MM/dd hh:mm" };

    boolean PM = false;
    boolean AM = false;
    char lastChar = s.charAt(s.length() - 1);
    if (Character.toLowerCase(lastChar) == 'a') {
      AM = true;
      s = s.substring(0, s.length() - 1);
    } else if (Character.toLowerCase(lastChar) == 'p') {
      PM = true;
      s = s.substring(0, s.length() - 1);
    }

    for (int i = 0; i < fmt.length; i++) {
      try {
        SimpleDateFormat dt_format = new SimpleDateFormat(fmt[i]);
        dt_format.setLenient(i != 1);
        Date dt = dt_format.parse(s);

        if (PM || AM) {
          Calendar cal = Calendar.getInstance();
          cal.setTime(dt);
          cal.set(Calendar.AM_PM, PM ? Calendar.PM : Calendar.AM);
          dt = cal.getTime();
        }

        return dt;
      } catch (ParseException e) {
      }
    }

    log.error("Couldn't parse date: <" + s + ">");

    return new Date();
  }

  /**
   * Maps a short path segment to the relative path ending at it; a repeated short name keeps the
   * latest path. It is initialised before the constructor body calls readFile.
   */
  private HashMap knownDirs = new HashMap();

  /**
   * E.g. "$/proj/src/util Added" becomes "src/util", registering util→"src/util" and then
   * src→"src"; paths with no slash after the first segment register nothing.
   */
  private void putDirectoryName(String nm) {
    nm = nm.replace('\\', '/');

    int off = nm.indexOf('/', 2);

    if (off != -1) {
      nm = nm.substring(off+1);
      off = nm.lastIndexOf(' ');
      if (off != -1) {
        nm = nm.substring(0, off).trim();
      }

      String shortName;

      // register every path segment as a short name for its full path
      do {
        shortName = nm;

        off = nm.lastIndexOf('/');
        if (off != -1) {
          shortName = nm.substring(off+1);
        }

        log.debug("SHORT: <" + shortName + "> -> <" + nm + ">");
        knownDirs.put(shortName, nm);

        if (off != -1) {
          nm = nm.substring(0, off);
        }
      } while (off != -1);
    }

  }

  /**
   * Only the last segment of the given name is looked up, and null is returned when it was never
   * registered.
   */
  private String getDirectoryName(String nm) {
    nm = nm.replace('\\', '/');

    int off = nm.lastIndexOf('/');
    if (off != -1) {
      nm = nm.substring(off+1);
    }

    return (String)knownDirs.get(nm);
  }
}
