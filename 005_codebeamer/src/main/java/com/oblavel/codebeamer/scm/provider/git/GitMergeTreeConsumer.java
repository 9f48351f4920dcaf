package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class parses the output of git merge-tree and collects the dangerous Parts of a merge in the result Map.
 * The leading Filename is the key of the Map and the complete conflict message is the value.
 */
public class GitMergeTreeConsumer implements OutputStreamLineConsumer {

    private static final Logger logger = Logger.getLogger(GitMergeTreeConsumer.class);
    /**
     * Caps the stored diff per conflicting file at about one million characters; lines that would
     * exceed it are dropped, not split.
     */
    private static final int MAX_DIFF_BUFFER_LENGTH = 1024 * 1024;  // 1MB
	private static final String CONFLICT_MARKER = "in both";

	private Map<String, String> result = new TreeMap<String, String>();
	private boolean unmerged = false;
	private boolean conflict = false;
	private String lastUnmerged = null;
    private StringBuilder diffBuffer = new StringBuilder();

    @Override
    public void consumeLine(String line) {
	    if (line != null && line.length() > 0) {
	        // Section headers start with a letter; an empty line never reaches here, which keeps
	        // substring(0, 1) from failing.
	        if (StringUtils.isAlpha(line.substring(0, 1))) {
                // line starts with alpha-char, must be 'merged' or 'added' or ... or also 'changed in both'
                if (conflict && lastUnmerged != null) {
                    // The last dangerous unmerged file was found, now the start of a new unmerged file or the end of the git-merge-tree is found in this line. So we add the last dangerous file in the result-map with its diff.
                    result.put(lastUnmerged, diffBuffer.toString());
                }
                lastUnmerged = null;
                conflict = false;
                diffBuffer.setLength(0);        // clear in-place
                String trimmed = StringUtils.trim(line);
                // Only an "in both" section makes the next non-letter line be taken as the file
                // name.
                if (trimmed.endsWith(CONFLICT_MARKER)) {
                    unmerged = true;
                }
            } else if (unmerged) {
                // line starts with a not Alpha-char, must be the leading filename of the diff, if the last modification part 'in both' was seen. Sets the filename (lastUnmerged).
                String[] parts = line.split(" ");
                if (parts.length > 0) {
                    // The file name is the last space-separated token, so a path containing spaces
                    // keeps only its final part.
                    lastUnmerged = parts[parts.length - 1];
                }
                unmerged = false;
                conflict = false;
            } else if (line.length() > 1) {
                // line with change of a commit character possibly starts with '<<<' or '>>>' for change/change conflicts
                String end = line.substring(1);
                // Markers are checked after the first character, which is the diff prefix column.
                if (end.startsWith("<<") || end.startsWith(">>")) {
                    conflict = true;
                }
                if (diffBuffer.length() + line.length() < MAX_DIFF_BUFFER_LENGTH) {
                    diffBuffer.append(line).append("\n");
                }
            } else {
                // single non-alphabetic character line
                if (diffBuffer.length() + line.length() < MAX_DIFF_BUFFER_LENGTH) {
                    diffBuffer.append(line).append("\n");
                }
            }
	    }
    }

    @Override
    public void finished() {
        // The buffer never grows past the cap, so this warning does not fire in practice.
        if (diffBuffer.length() > MAX_DIFF_BUFFER_LENGTH) {
            logger.warn("Truncated diff-buffer because that is too large!");
        }
        // The final file has no following header to flush it, so it is stored here.
        if (conflict && lastUnmerged != null) {
            // take the last File
            result.put(lastUnmerged, diffBuffer.toString());
        }
    }

	public Map<String, String> getResult() {
		return result;
	}
}
