/*
 * Turns "hg status"-style output, fed line by line, into directory and file ScmDirEntry records
 * that callers read through getEntries. Each line goes to the superclass first, and only lines
 * starting with a known status code are parsed. Paths use forward slashes and are shortened by an
 * optional base path. A sorted set of directory paths already emitted keeps duplicate directory
 * entries out. In non-recursive mode, paths with two or more slashes collapse into one top-level
 * directory entry, and files are listed only when they have no parent directory.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.utils.OutputStreamListConsumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Parses the output of "hg status".
 * It separates files from directories.
 *
 */
public class ScmHgListConsumer extends ScmLoggerConsumer implements OutputStreamListConsumer {

    /**
     * Status list identifier.
     */
    private static enum HgStatusList {

        /**
         * Modified
         */
        MODIFED("M", "Modified"),
        /**
         * Added
         */
        ADDED("A", "Modified"),
        /**
         * Removed
         */
        REMOVED("R", "Modified"),
        /**
         * Clean
         */
        CLEAN("C", "Modified"),
        /**
         * Not tracked
         */
        UNTRACKED("?", "Not tracked"),
        /**
         * Deleted (but still tracked)
         */
        DELETED("!", "Deleted (but tracked)"),
        /**
         * Ignored
         */
        IGNORED("I", "Ignored"),
        /**
         * Not recorded (Copied file)
         */
        COPIED(" ", "Copied");

        private String id;

        public String getId() {
            return this.id;
        }

        /**
         * Enum constants are checked in declaration order and the first id that prefixes the line
         * wins. COPIED's id " " matches any line starting with a space. A null result makes
         * consumeLine ignore the line.
         */
        public static HgStatusList getStatus(final String line) {
            HgStatusList[] values = HgStatusList.values();
            for (HgStatusList value : values) {
                if (line.startsWith(value.getId())) {
                    return value;
                }
            }
            return null;
        }

        /**
         * Only the one-character id is kept; the description argument is not stored.
         */
        private HgStatusList(String id, String description) {
            this.id = id;
        }
    }

    private List<ScmDirEntry> entries = new ArrayList<ScmDirEntry>();
    /**
     * Directory paths already emitted by this consumer, so that each one produces at most one
     * directory entry.
     */
    private SortedSet<String> dirs = new TreeSet<String>();
    private boolean recursive = true;
    private String relativePath = "";
    /**
     * Applied to file entries only; directory entries always get an empty revision.
     */
    private String revision = "tip";

    public ScmHgListConsumer(boolean recursive, String relativePath, String revision) {
        this.recursive = recursive;
        // Example: " src\main " becomes "src/main/", and a blank value becomes null, meaning no
        // base path.
        this.relativePath = StringUtils.trimToNull(StringUtils.replaceChars(relativePath, '\\', '/'));
        if (this.relativePath!=null && !this.relativePath.endsWith("/")) {
            this.relativePath = this.relativePath + "/";
        }
        this.revision = StringUtils.trimToNull(revision);
        if (this.revision==null) {
            this.revision = "tip";
        }
    }

    /**
     * Leaves the defaults in place: recursive, no base path, revision "tip".
     */
    public ScmHgListConsumer() {
        super();
    }

    /*
     * (non Javadoc)
     * @see com.oblavel.codebeamer.utils.OutputStreamListConsumer#consumeLine(java.lang.String)
     */
    @Override
    public void consumeLine(String line) {
        super.consumeLine(line); // to get the errors

        final HgStatusList status = HgStatusList.getStatus(line);
        if (status!=null) {
            // skip the status
            line = line.substring(2); // example M src/ProjectScmHome.jspx
            String path = StringUtils.trimToNull(line);
            path = StringUtils.replace(path, "\\", "/");
            // Removes as many leading characters as the base path has, without checking that they
            // match it; paths that are not longer than the base path stay unchanged.
            if (relativePath!=null && path.length()>relativePath.length()) {
                path = StringUtils.substring(path, relativePath.length());
            }

            // Example in non-recursive mode: "a/b/c.txt" emits directory "a" once and nothing for
            // the file, while "a/c.txt" has one slash and continues below.
            if (!recursive && (StringUtils.countMatches(path, "/")>1)) {
                // output only the top level
                final int cntBase = StringUtils.indexOf(path, '/');
                if (!dirs.contains(StringUtils.substring(path, 0, cntBase))) {
                    path = StringUtils.substring(path, 0, cntBase);
                    ScmDirEntry dirEntry = new ScmDirEntry();
                    dirEntry.setKind("dir");
                    dirEntry.setName(path);
                    if (relativePath!=null) {
                        dirEntry.setRelativePath(relativePath+path);
                    } else {
                        dirEntry.setRelativePath(path);
                    }
                    dirEntry.setRevision("");
                    dirEntry.setDate(new Date());
                    entries.add(dirEntry);
                    dirs.add(path);
                }
                return;
            }

            // first output all the parent directories
            String filename = "";
            String filepath = path;
            // Example: "a/b/c.txt" gives filename "c.txt", and both filepath and path become
            // "a/b". The file entry's relative path is therefore its parent directory.
            if (path.indexOf("/")>=0) {
                // directory separator found
                filename = StringUtils.substringAfterLast(path, "/");
                filepath = StringUtils.substringBeforeLast(path, "/");
                path = StringUtils.substringBeforeLast(path, "/");
            } else {
                // only filename
                filename = path;
                path = "";
            }
            // A path ending in '/' leaves the filename empty, so the parent path is used as the
            // name instead.
            if (StringUtils.isEmpty(filename)) {
                filename = path;
            }
            // output parent directories
            if (path.length()>0 && !dirs.contains(path)) {
                String dirname = filename;
                if (path.indexOf("/")>=0) {
                    // directory separator found
                    dirname = StringUtils.substringAfterLast(path, "/");
                    path = StringUtils.substringBeforeLast(path, "/");
                } else {
                    // only filename
                    dirname = path;
                }

                ScmDirEntry dirEntry = new ScmDirEntry();
                dirEntry.setKind("dir");
                dirEntry.setName(dirname);
                if (relativePath!=null) {
                    dirEntry.setRelativePath(relativePath+path);
                } else {
                    dirEntry.setRelativePath(path);
                }
                dirEntry.setRevision("");
                dirEntry.setDate(new Date());
                entries.add(dirEntry);

                // The full parent path is recorded, rather than the shortened path, so the check
                // above matches the next file in the same directory.
                dirs.add(filepath);

                // in recursive mode the file is output as well
                if (recursive) {
                    path = "";
                }
            }
            // In non-recursive mode, path is still non-empty for any file inside a directory, so
            // only files at the top level get entries.
            if (recursive || path.length()==0) {
                // output file - output if there is no parent or at a recursive call
                ScmDirEntry fileEntry = new ScmDirEntry();
                fileEntry.setKind("file");
                fileEntry.setName(filename);
                if (relativePath!=null) {
                    fileEntry.setRelativePath(relativePath+filepath);
                } else {
                    fileEntry.setRelativePath(filepath);
                }
                fileEntry.setRevision(revision);
                // The date is the time of parsing, not a value taken from the status output.
                fileEntry.setDate(new Date());
                entries.add(fileEntry);
            }
        }
    }

    /**
     * Returns the internal list itself, which keeps growing if more lines are consumed.
     */
    public List<ScmDirEntry> getEntries() {
        return entries;
    }
}
