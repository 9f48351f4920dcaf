package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Parse the "git branch" command stdout to ScmSymbols.
 * 
 * Sample input: <br/>
 * * (HEAD detached at TEXTBASE) 34a9097 add 20 lines<br/>
 * master 663ed25 initial check-in<br/>
 * new_feature da4be01 Merge remote-tracking branch 'origin/master' into new_feature<br/>
 * <br/>
 * NOTE: Only the "-v" to print the tip revision of the log for each branch is supported
 */
public class ScmGitBranchConsumer implements OutputStreamLineConsumer {

  private List<ScmSymbol> branches = new ScmSymbolList();

  public ScmGitBranchConsumer() {
  }

  /**
   * Parses lines like: "* master            855828e Update branch tracking"
   */
  @Override
  public void consumeLine(String line) {
    // Removes the leading "*" that marks the current branch, so "* master 855828e" parses like
    // "master 855828e".
    line = StringUtils.stripStart(StringUtils.trimToEmpty(line), "*").trim();
    if (line.startsWith("(no branch)")) {
      //* (no branch, rebasing master)   404733e has an unstaged change
      //(no branch, rebasing master)    c34da4b Has an unstaged change that should help in ignoring in codebeamer
      //  -> ignoring this detached HEAD state
      return;
    }
    final StringTokenizer st = new StringTokenizer(line);
    if (st.hasMoreTokens()) {
      // The first token is the branch name. For "(HEAD detached at X) ...", that token is "(HEAD",
      // which is still added.
      final ScmSymbol branch = new ScmSymbol(st.nextToken(), false);
      // Without "-v" there is no second token, and the revision stays unset.
      if (st.hasMoreTokens()) {
        branch.setRevision(st.nextToken());
      }
      this.branches.add(branch);
    }
  }

  public void finished() {
  }

  public List<ScmSymbol> getBranches() {
    return this.branches;
  }
}
