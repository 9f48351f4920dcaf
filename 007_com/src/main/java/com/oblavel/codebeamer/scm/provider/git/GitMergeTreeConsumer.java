/*
 * Reads command output line by line and builds a sorted map from conflicting path to its diff
 * text. A line starting with a letter closes the current section, and a header ending in "in both"
 * makes the next line name the path through its last space-separated token. Further lines are
 * buffered as diff text, and a "<<" or ">>" after the first character marks a conflict. finished
 * must be called to store the last section.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GitMergeTreeConsumer implements OutputStreamLineConsumer {
	
	private static final Logger logger = Logger.getLogger(GitMergeTreeConsumer.class);
	
	/**
	 * Buffer cap of 1048576 characters; lines that would reach it are dropped.
	 */
	private static final int MAX_DIFF_BUFFER_LENGTH = 1024 * 1024;
	private static final String CONFLICT_MARKER = "in both";

	private Map<String, String> result = new TreeMap<String, String>();
	private boolean unmerged = false;
	private boolean conflict = false;
	private String lastUnmerged = null;
	private StringBuilder diffBuffer = new StringBuilder();

	public void consumeLine(String line) {
		if (line != null && line.length() > 0) {
			// A letter in the first position starts a new section, storing the previous one only
			// if it conflicted.
			if (StringUtils.isAlpha(line.substring(0, 1))) {
				if (conflict && lastUnmerged != null) {
					result.put(lastUnmerged, diffBuffer.toString());
				}
				lastUnmerged = null;
				conflict = false;
				diffBuffer.setLength(0);
				String trimmed = StringUtils.trim(line);
				if (trimmed.endsWith(CONFLICT_MARKER)) {
					unmerged = true;
				}
			} else if (unmerged) {
				String[] parts = line.split(" ");
				if (parts.length > 0) {
					// Example: "a b src/A.java" gives "src/A.java".
					lastUnmerged = parts[parts.length - 1];
				}
				unmerged = false;
				conflict = false;
			} else {
				
				// diff content
				if (line.length() > 1) {
					// The first character is the diff prefix, so markers are looked for after it.
					String end = line.substring(1);
					if (end.startsWith("<<") || end.startsWith(">>")) {
						conflict = true;
					}
					if (diffBuffer.length() + line.length() < MAX_DIFF_BUFFER_LENGTH) {
						diffBuffer.append(line).append("\n");
					}
				} else {
					if (diffBuffer.length() + line.length() < MAX_DIFF_BUFFER_LENGTH) {
						diffBuffer.append(line).append("\n");
					}
				}
			}
		}
	}
	
	public void finished() {
		if (diffBuffer.length() > MAX_DIFF_BUFFER_LENGTH) {
			logger.warn("Truncated diff-buffer because that is too large!");
		}
		// Stores the final section, which no later header line closes.
		if (conflict && lastUnmerged != null) {
			result.put(lastUnmerged, diffBuffer.toString());
		}
		
	}

	public Map<String, String> getResult() {
		return result;
	}

}
