/*
 * Reads a unified diff one line at a time, classifies each line and counts added and removed lines
 * into a DiffStats held by the parser. parse resets all state and feeds each line to parseLine.
 * parseLine tracks how many old and new lines remain in the current hunk, taken from its "@@"
 * header; while either count is positive, lines starting with "+++ " or "--- " count as content
 * rather than file headers. Subclasses follow the walk through the empty onLine and onNewFile
 * hooks, which fire in reading order, and can read lineno. getStatistics runs a throwaway parser
 * just for the totals.
 */
package com.oblavel.codebeamer.utils.diff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Parses a unified diff line by line, categorizes the lines and counts added and removed lines.
 */
public class UniDiffParser {

    private static final Logger logger = Logger.getLogger(UniDiffParser.class);

    /**
     * Totals add up across every file in one parse; parse swaps in a fresh object first, so a
     * reference taken earlier keeps the old values.
     */
    protected DiffStats stats = new DiffStats();
    /**
     * Zero-based index of the line being parsed; after parse it equals the number of lines read.
     */
    protected int lineno = 0;
    /**
     * Lines still expected in the current hunk on each side; if either is above zero, the parser
     * is inside a hunk.
     */
    private int hunkOldLines = 0;
    private int hunkNewLines = 0;

    public static class DiffStats implements Cloneable {
        public int linesAdded = 0;
        public int linesRemoved = 0;

        public int getLinesAdded() {
            return linesAdded;
        }

        public int getLinesRemoved() {
            return linesRemoved;
        }

        /**
         * Adds another DiffStats' counts into this one, for example to total several parses.
         */
        public void add(DiffStats other) {
            this.linesAdded += other.linesAdded;
            this.linesRemoved += other.linesRemoved;
        }

        public void reset() {
            this.linesAdded = 0;
            this.linesRemoved = 0;
        }

        @Override
        public String toString() {
            return "DiffStats[linesAdded=" + linesAdded + ", linesRemoved=" + linesRemoved + "]";
        }


        @Override
        protected DiffStats clone() throws CloneNotSupportedException {
            // A shallow copy is complete here because the only state is two int fields.
            return (DiffStats) super.clone();
        }
    }

    public DiffStats getStats() {
        return stats;
    }

    public UniDiffParser clearStats() {
        this.stats = new DiffStats();
        return this;
    }

    /**
     * Parse the whole unidiff. Each file has a method called first:
     * {@link #onNewFile(java.lang.String, java.lang.String) } during parsing,
     * after finishing a file, you can get the stats for the file
     *
     * @param unidiff
     */
    public void parse(String unidiff) {
        clearStats();
        lineno = 0;
        hunkOldLines = 0;
        hunkNewLines = 0;
        // Blank or null input returns right after the reset, with zero stats and no hook calls.
        if (StringUtils.isBlank(unidiff)) {
            return;
        }
        long begin = System.currentTimeMillis();
        try (BufferedReader reader = new BufferedReader(new StringReader(unidiff))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                parseLine(line);
                lineno++;
            }
        } catch (IOException ex) {
            // Reading from a StringReader, so the IOException is rethrown unchecked.
            throw new RuntimeException(ex);
        }
        if (logger.isDebugEnabled()) {
            long end = System.currentTimeMillis();
            logger.debug("Processed " + lineno + " lines in " + (end - begin) + " ms.");
        }
    }

    /**
     * When set, getFileName drops the first two characters of each file name.
     */
    private boolean removeFileNamePrefix = false;

    public boolean isRemoveFileNamePrefix() {
        return removeFileNamePrefix;
    }

    public UniDiffParser setRemoveFileNamePrefix(boolean removeFileNamePrefix) {
        this.removeFileNamePrefix = removeFileNamePrefix;
        return this;
    }

    public enum LineType {
        Empty, FileHeader, OtherAnnotation, Index, Unchanged, Added, Removed, EndOfFile
    }

    protected void parseLine(String line) {
        // Worked out before this line is consumed, so a hunk header line is judged by the previous
        // hunk's counts.
        boolean inHunk = hunkOldLines > 0 || hunkNewLines > 0;
        // Inside a hunk, an empty line counts as a context line without its leading space and uses
        // up one line on each side.
        if (line.length() == 0) {
            onLine(line, LineType.Empty);
            if (inHunk) {
                hunkOldLines--;
                hunkNewLines--;
            }
        } else {
            // Outside a hunk, a "+++ " line starts a new file; onNewFile fires before that line's
            // own onLine call.
            if (!inHunk && line.startsWith(FILE_SEPARATOR)) {
                String fileName = getFileName(line);
                onNewFile(fileName, line);
            }
            // Inside a hunk these prefixes skip this branch and fall to the '+' and '-' cases,
            // where they count as content.
            if (!inHunk && (line.startsWith("--- ") || line.startsWith(FILE_SEPARATOR))) {
                onLine(line, LineType.FileHeader);
            } else if (line.startsWith("@@ ")) {
                onLine(line, LineType.Index);
                startHunk(line);
            } else if (line.startsWith("\\ ")) {
                // Lines starting with a backslash and a space are tagged EndOfFile and use up no
                // hunk lines.
                onLine(line, LineType.EndOfFile);
            } else switch (line.charAt(0)) {
                case ' ':
                // Tab-prefixed lines are also treated as unchanged context.
                case '\t':
                    onLine(line, LineType.Unchanged);
                    if (inHunk) {
                        hunkOldLines--;
                        hunkNewLines--;
                    }
                    break;
                case '+':
                    onLine(line, LineType.Added);
                    // Counting happens whether or not a hunk is open, and is skipped only while
                    // stats is null.
                    if (stats != null) {
                        stats.linesAdded++;
                    }
                    if (inHunk) {
                        hunkNewLines--;
                    }
                    break;
                case '-':
                    onLine(line, LineType.Removed);
                    if (stats != null) {
                        stats.linesRemoved++;
                    }
                    if (inHunk) {
                        hunkOldLines--;
                    }
                    break;
                // Any other line, such as a "diff" or "index" line, is tagged OtherAnnotation and
                // leaves all counts alone.
                default:
                    onLine(line, LineType.OtherAnnotation);
                    break;
            }
        }
    }

    protected void onLine(String line, LineType lineType) {

    }

    /**
     * For "@@ -10,3 +10,4 @@ foo", splitting on spaces gives "@@", "-10,3", "+10,4" and more, so 3
     * old and 4 new lines are expected.
     */
    private void startHunk(String line) {
        String[] parts = StringUtils.split(line, ' ');
        hunkOldLines = parts.length > 1 ? hunkLength(parts[1]) : 0;
        hunkNewLines = parts.length > 2 ? hunkLength(parts[2]) : 0;
    }

    /**
     * A range without a comma, such as "-5", means one line; an unparsable length gives 0, which
     * closes that side of the hunk.
     */
    private static int hunkLength(String range) {
        int comma = range.indexOf(',');
        if (comma == -1) {
            return 1;
        }
        try {
            return Integer.parseInt(range.substring(comma + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final String FILE_SEPARATOR = "+++ ";

    /**
     * "+++ b/src/A.java\t(rev 5)" gives "b/src/A.java", or "src/A.java" when prefix removal is on;
     * a name of two characters or fewer is kept whole, and any line without "+++ " gives null.
     */
    protected String getFileName(String line) {
        String name = null;
        if (StringUtils.startsWith(line, FILE_SEPARATOR)) {
            line = StringUtils.substringAfter(line, FILE_SEPARATOR);
            int tabOff = line.indexOf('\t');
            if (tabOff != -1) {
                name = line.substring(0, tabOff).trim();
            } else {
                name = line.trim();
            }
            if (removeFileNamePrefix && name.length() > 2) {
                name = name.substring(2).trim();
            }
        }
        return name;
    }

    protected void onNewFile(String fileName, String line) {

    }

    /**
     * Totals for one diff without keeping a parser around.
     */
    public static DiffStats getStatistics(String unidiff) {
        UniDiffParser parser = new UniDiffParser();
        parser.parse(unidiff);
        return parser.getStats();
    }
}
