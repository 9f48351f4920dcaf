/*
 * Adapts the SCM hook chain to Subversion, reported as not distributed. Each pre- or post-update
 * call stores its commit info as the single entry that getCommitInfos returns, so that getter
 * reflects the latest call. Before an update it reports one empty changed file; after it, it
 * reports the change files of the first changeset. A nested parser reads action lines and collects
 * copies into a table keyed by target path.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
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
	 * Last commit info passed to onPreUpdate or onPostUpdate; it is null until either runs and is
	 * replaced on every call.
	 */
	private List<ChangeSetInfo> commits;
	
	@Override
    protected List<Set<ScmChangeFileDto>> onPreUpdate(HttpServletRequest request, final ChangeSetInfo info) throws Exception {
		commits=Collections.singletonList(info);
		// A single empty ScmChangeFileDto is returned as the changed-file set before the commit,
		// so callers see one non-empty set.
		return Collections.singletonList(Collections.singleton(new ScmChangeFileDto()) );    	
    }
    
	@Override
	protected List<Set<ScmChangeFileDto>> onPostUpdate(HttpServletRequest request, final ChangeSetInfo info) {
		commits=Collections.singletonList(info);
		// Only the first changeset's files are returned, and an info with no changesets makes
		// get(0) throw.
		return Collections.singletonList(info.getChangesets().get(0).getChangeFiles());
 	}
    
    /**
     * Builds a map from target path to SvnModification for copied entries only; added, deleted and
     * modified lines are parsed and logged but not stored. Null input gives an empty map, and a
     * later copy to the same target replaces an earlier one.
     */
    protected static Map getSvnRenamedFileTable(String changes) {
        Map renamedFileTable = new HashMap();
        
        if (changes == null)
            return renamedFileTable;

        StringTokenizer st = new StringTokenizer(changes, "\n", false);
        int wrongLines = 0; // only the first few wrong lines are logged
        while(st.hasMoreTokens()) {
            String line = st.nextToken().trim();
            if (line.length() == 0) continue;

            final SvnModification modification = new SvnModification(line);
            
            if (modification.isWrong()) {
                // Post-increment means the first five unparseable lines are logged and later ones
                // are skipped silently.
                if (wrongLines++ < 5) {
                    log.warn("Wrong modification line in <" + line + ">");
                }
                continue;
            }
            
            if (modification.isCopied()) {
                renamedFileTable.put(modification.getFilePath(), modification);
            }
            if(log.isDebugEnabled()) log.debug("Modification <" + modification + ">");
        }
        return renamedFileTable;
    }

    /**
     * Represents one log line with action context
     * e.g. "Modified: a_tasks/ipf/Portal.ipp"
     * or "Copied: a_tasks/ipf/Portal.ipp2 (from rev 100, a_tasks/ipf/Portal.ipp)"
     */
    private static class SvnModification {
        /**
         * Kind codes are set from the action word before the first colon, compared
         * case-insensitively.
         */
        static final int ADDED = 1;
        static final int DELETED = 2;
        static final int COPIED = 3;
        static final int MODIFIED = 4;

        private int kind;
        private String directory;
        private String file;

        private String copyDirectory;
        private String copyFile;
        private String copyRevision;

        /**
         * Starts true and is cleared only once a line parses fully, so each early return leaves
         * the modification marked wrong.
         */
        private boolean wrong = true;

        SvnModification(String line) {
            if (line.indexOf(":") == -1) {
                return;
            }

            final String action = StringUtils.substringBefore(line, ":").toLowerCase();

            if ("added".equals(action)) {
                kind = ADDED;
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

            line = StringUtils.substringAfter(line, ":").trim();

			final String FROM = "(from";
            String targetLine = line;
            // Only copy lines carry a "(from ...)" suffix, which must be cut off before the target
            // path is split.
            if (isCopied()) targetLine = StringUtils.substringBefore(line, FROM).trim();

            // The split is at the last slash; a path without one leaves the directory null, which
            // getFilePath then omits.
            int off = targetLine.lastIndexOf('/');
            if (off != -1) {
                directory = targetLine.substring(0, off);
                file = targetLine.substring(off+1);
            } else {
                file = targetLine;
            }

            // Non-copy lines are complete once the target path is known.
            if (!isCopied()) {
                wrong = false;
                return;
            }

            // Parse copy action
            line = StringUtils.substringAfter(line, FROM).trim();
            line = line.substring(0, line.length() - 1); // remove ')'

            // For the copy example above, the remainder after "(from" loses its closing
            // parenthesis to become "rev 100, a_tasks/ipf/Portal.ipp". It then yields copy
            // revision 100, copy directory a_tasks/ipf and copy file Portal.ipp.
            final String patternStr = "rev (\\d+), (.*?)";
            final Pattern pattern = Pattern.compile(patternStr);
            final Matcher matcher = pattern.matcher(line);
            // matches() requires the whole remainder to fit, so the reluctant group still takes
            // everything after the comma.
            if (matcher.matches()) {
                copyRevision = matcher.group(1);

                final String copyLine = matcher.group(2);

                off = copyLine.lastIndexOf('/');
                if (off != -1) {
                    copyDirectory = copyLine.substring(0, off);
                    copyFile = copyLine.substring(off + 1);
                } else {
                    copyFile = copyLine;
                }
            } else {
                log.warn("Wrong format for COPY action: " + line);
                return;
            }
            wrong = false;
        }

        public boolean isCopied() {
            return kind == COPIED;
        }

        /**
         * The path is rebuilt with a slash only when a directory was parsed.
         */
        public String getCopyFilePath() {
            return copyDirectory == null ? copyFile : copyDirectory + "/" + copyFile;
        }

        public String getFilePath() {
            return directory == null ? file : directory + "/" + file;
        }
        
        public boolean isWrong() {
            return wrong;
        }
        
        @Override
        public String toString() {
            if (wrong) return "WRONG modification";

            final StringBuffer out = new StringBuffer();
            switch (kind) {
                case ADDED:     out.append("Added");    break;
                case DELETED:   out.append("Deleted");  break;
                case COPIED:    out.append("Copied");   break;
                case MODIFIED:  out.append("Modified"); break;
                default:        out.append("--");       break;
            }
            out.append(": ");
            out.append(getFilePath());

            if (isCopied()) {
                out.append(" (from rev ");
                out.append(copyRevision );
                out.append(", ");
                out.append(getCopyFilePath());
                out.append(")");
            }
            return out.toString();
        }
    }

    @Override
    protected List<ChangeSetInfo> getCommitInfos() {
        return commits;
    }

    @Override
	public String parseDirName(String pattern, boolean convert) {
		String dir_nm = "";
		int off = pattern.indexOf(' ');
		if (off != -1) {
			dir_nm = pattern.substring(off+1).trim();
			off = dir_nm.indexOf('\n');
			if (off != -1)
				dir_nm = dir_nm.substring(0,off).trim();
			off = dir_nm.lastIndexOf('/');
			if (off != -1)
				dir_nm = dir_nm.substring(0,off).trim();
		}

		if(log.isDebugEnabled()) log.debug("parseDirName <" + dir_nm + "> pattern <" + pattern + ">");

		return dir_nm;
	}

    @Override
    protected boolean isDistributed() {
    	return false;
    }

}
