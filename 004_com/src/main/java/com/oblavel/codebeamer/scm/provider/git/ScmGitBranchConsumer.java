/*
 * Parses git branch output line by line into ScmSymbol entries. The first token becomes the branch
 * name and the second, when present, its revision; lines with no tokens add nothing.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class ScmGitBranchConsumer implements OutputStreamLineConsumer {
	private List<ScmSymbol> branches = new ScmSymbolList();

	@Override
	public void consumeLine(String line) {
		// Removes the "*" that marks the current branch before tokenising.
		line = StringUtils.stripStart(StringUtils.trimToEmpty(line), "*").trim();
		// A detached HEAD line is skipped.
		if (line.startsWith("(no branch)")) {
			return;
		}
		// eg.: C5-SETTINGS_EXTENDED-CONFIGROOT-INIT  5c119eb Edit the template and fix bugs.
		StringTokenizer st = new StringTokenizer(line);
		if (st.hasMoreTokens()) {
			ScmSymbol branch = new ScmSymbol(st.nextToken(), false);
			if (st.hasMoreTokens()) {
				branch.setRevision(st.nextToken());
			}
			branches.add(branch);
		}
	}

	@Override
	public void finished() {
		
	}
	
	public List<ScmSymbol> getBranches() {
		return branches;
	}
}
