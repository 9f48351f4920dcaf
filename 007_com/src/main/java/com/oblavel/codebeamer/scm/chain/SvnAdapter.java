package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SvnAdapter extends AbstractScmAdapter {
    private static final Logger log = Logger.getLogger(SvnAdapter.class);

    /**
     * Holds the single commit of the current update; set by both onPreUpdate and onPostUpdate and
     * returned by getCommitInfos.
     */
    private List<ChangeSetInfo> commits; // a reference to the commits updated

    /**
     * At pre update the changed files of the commit are not known yet.
     */
    protected List<Set<ScmChangeFileDto>> onPreUpdate(final HttpServletRequest request, final ChangeSetInfo info) throws Exception {
        // return a singleton set, to signal it is not empty
        commits = Collections.singletonList(info);
        // A single placeholder file makes the result non-empty, so the pre-update step is not
        // treated as having no changes.
        return Collections.singletonList(Collections.singleton(new ScmChangeFileDto()));
    }

    protected List<Set<ScmChangeFileDto>> onPostUpdate(final HttpServletRequest request, final ChangeSetInfo info) {
        commits = Collections.singletonList(info);
        // Assumes the info carries at least one changeset; only the first is used.
        return Collections.singletonList(info.getChangesets().get(0).getChangeFiles());
    }



    /**
     * Maps the target path of each copied entry to its parsed modification; added, deleted and
     * modified lines are parsed but not stored. Null input gives an empty map.
     */
    protected static Map getSvnRenamedFileTable(final String changes) {
        // changes contains the modification lines, something like that (joined together by '\n'):
        // "Added: blah/mafa/kukucs.txt (from rev 329, blah/Screen4.png)\n" +
        // "Added: blah/mafa/mame.txt\n" +
        // "Deleted: blah/Screen4.png\n" +
        // "Modified: blah/modCat.xls\n";

        final Map renamedFileTable = new HashMap();
        if (changes == null) {
            return renamedFileTable;
        }

        final StringTokenizer st = new StringTokenizer(changes, "\n", false);
        int wrongLines = 0;
        while (st.hasMoreTokens()) {
            final String line = st.nextToken().trim();
            if (line.length() == 0) {
                continue;
            }

            final SvnModification modification = new SvnModification(line);
            if (modification.isWrong()) {
                // Only the first five malformed lines are logged, but all of them are skipped.
                if (wrongLines++ < 5) { // avoid of printing too many errors
                    log.warn("Wrong modification line in <" + line + ">");
                }
                continue;
            }

            if (modification.isCopied()) {
                renamedFileTable.put(modification.getFilePath(), modification);
            }

            if (log.isDebugEnabled()) {
                log.debug("Modification <" + modification + ">");
            }
        }

        return renamedFileTable;
    }




    /**
     * Class represents a modification to a file / directory in an SVN commit.
     * A modification line looks like:
     * "Added: directory/filename.ext \n"
     * "Modified: directory/filename.ext \n"
     * "Deleted: directory/filename.ext \n"
     * "Copied: directory/filename.ext (from rev 328, directory2/filename_orig.ext) \n"
     */
    private static class SvnModification {
        static final int ADDED = 1;
        static final int DELETED = 2;
        static final int COPIED = 3;
        static final int MODIFIED = 4;

        private int kind;

        // path - can be null if the file is directly under the SVN ROOT
        private String directory;
        // the file part of the path
        private String file;


        // the location (or source path), where the file comes from.
        // the path - can be null if the file comes directly from the SVN ROOT
        private String copyDirectory;
        // the file part of the source path  ; is null if this isn't a 'COPIED'
        private String copyFile;
        // the revision from where the copy is made
        private String copyRevision;

        /**
         * Stays true unless parsing reaches the end successfully, so any early return marks the
         * line wrong.
         */
        private boolean wrong = true;


        SvnModification(final String line) {
            if (line.indexOf(":") == -1) {
                return;
            }

            // The action before the first colon is matched case-insensitively; unknown actions
            // leave the line wrong.
            final String action = StringUtils.substringBefore(line, ":").toLowerCase();
            if ("added".equals(action)) {
                kind = line.indexOf("(from") != -1 ? COPIED : ADDED;
            } else if ("deleted".equals(action)) {
                kind = DELETED;
            } else if ("modified".equals(action)) {
                kind = MODIFIED;
            } else if ("copied".equals(action)) {
                kind = COPIED;
            } else {
                log.warn("Unsupported action <" + action + ">");
                return;
            }

            String line1 = StringUtils.substringAfter(line, ":").trim();
            final String FROM = "(from";
            String targetLine = line1;
            if (isCopied()) {
                // For copies the target path ends before "(from", e.g. "a/b.txt (from rev 3,
                // c.txt)" gives "a/b.txt".
                targetLine = StringUtils.substringBefore(line1, FROM).trim();
            }
            int off = targetLine.lastIndexOf('/');
            if (off != -1) {
                this.directory = targetLine.substring(0, off);
                this.file = targetLine.substring(off + 1);
            } else {
                this.file = targetLine;
            }

            if (!isCopied()) {
                wrong = false;
                return;
            }

            line1 = StringUtils.substringAfter(line1, FROM).trim();
            // Assumes the line ends with ')' after trimming; the closing bracket is cut off
            // without checking it.
            line1 = line1.substring(0, line1.length() - 1); // last ')' char.
            // rev 328, directory2/filename_orig.ext
            final String patternStr = "rev (\\d+), (.*?)";
            final Pattern pattern = Pattern.compile(patternStr);

            final Matcher matcher = pattern.matcher(line1);
            if (!matcher.matches()) {
                log.warn("Wrong format for COPY action: " + line1);
                return;
            }

            this.copyRevision = matcher.group(1);
            final String copyLine = matcher.group(2);
            off = copyLine.lastIndexOf('/');
            if (off != -1) {
                this.copyDirectory = copyLine.substring(0, off);
                this.copyFile = copyLine.substring(off + 1);
            } else {
                this.copyFile = copyLine;
            }

            wrong = false;
        }

        public boolean isCopied() {
            return kind == COPIED;
        }

        public String getCopyFilePath() {
            if (this.copyDirectory == null) {
                return this.copyFile;
            } else {
                return this.copyDirectory + '/' + this.copyFile;
            }
        }

        public String getFilePath() {
            if (this.directory == null) {
                return this.file;
            } else {
                return this.directory + '/' + this.file;
            }
        }

        public boolean isWrong() {
            return wrong;
        }

        @Override
        public String toString() {
            if (wrong) {
                return "WRONG modification";
            }

            final StringBuffer out = new StringBuffer();
            switch (this.kind) {
                case ADDED: out.append("Added"); break;
                case DELETED: out.append("Deleted"); break;
                case COPIED: out.append("Copied"); break;
                case MODIFIED: out.append("Modified"); break;
                default: out.append("--");
            }
            out.append(": ");
            out.append(getFilePath());

            if (isCopied()) {
                out.append(" (from rev ");
                out.append(this.copyRevision);
                out.append(", ");
                out.append(getCopyFilePath());
                out.append(")");
            }


            return out.toString();
        }
    }


    @Override
    protected List<ChangeSetInfo> getCommitInfos() {
        // only one update is done in SVN
        return commits;
    }




    @Override
    public String parseDirName(final String pattern, final boolean convert) {
        String dir_nm = "";

        // Same directory extraction as in the hg adapter: text after the first space, up to the
        // first newline, without the last path segment.
        int off = pattern.indexOf(' ');
        if ( off != -1 )
        {
            dir_nm = pattern.substring(off + 1).trim();

            off = dir_nm.indexOf('\n');
            if ( off != -1 )
                dir_nm = dir_nm.substring(0, off).trim();

            off = dir_nm.lastIndexOf('/');
            if ( off != -1 )
                dir_nm = dir_nm.substring(0, off).trim();
        }
        if( log.isDebugEnabled() ) log.debug("parseDirName <" + dir_nm + "> pattern <" + pattern + ">");
        return dir_nm;
    }


    @Override
    protected boolean isDistributed() {
        return false;
    }
}
