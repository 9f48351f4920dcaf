/*
 * Lists the files changed by a commit by running git diff-tree, except for root commits, which go
 * to the superclass. The command compares the first parent with the commit and prints one status
 * letter and path per line. A ScmGitLogConsumer filters those lines by the file set and collects
 * them ordered by path.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.spearce.jgit.lib.ObjectId;
import org.spearce.jgit.revwalk.RevCommit;

public class GitScmMixedProvider extends GitScmProvider {
	private static Logger logger = Logger.getLogger(GitScmMixedProvider.class);

	@Override
	protected Collection<ScmChangeFile> createChangeFilesFromCommit(RevCommit commit, ScmFileSet fileSet, boolean recursive) throws ScmException {
		// A root commit has no parent to diff against.
		if (commit.getParentCount() == 0) {
			return super.createChangeFilesFromCommit(commit, fileSet, recursive);
		}

		List<String> cmd = createGitBaseCommand();
		cmd.add("diff-tree");

		// -r descends into subtrees, -m reports merge commits, and --name-status produces the
		// "<letter><whitespace><path>" lines the consumer parses.
		cmd.add("-r");
		cmd.add("-m");

		cmd.add("--name-status");

		if (commit.getParentCount() > 0) {
			cmd.add(ObjectId.toString(commit.getParent(0)));
		}
		cmd.add(ObjectId.toString(commit.getId()));

		ScmGitLogConsumer consumer = new ScmGitLogConsumer(commit, fileSet);
		// The command must run inside the local repository's work directory for git to find it.
		setWorkingDirectory(getLocalRepository().getWorkDir());
		execute(cmd, consumer);

		Set<ScmChangeFile> changeFiles = consumer.getChangeFiles();

		logger.debug(String.valueOf(changeFiles.size()) + "Change files found");
		// The consumer's set is path-ordered, so the returned list is too.
		return new ArrayList<ScmChangeFile>(changeFiles);
	}
}
