/*
 * Turns git name-status output, line by line, into ScmChangeFile records for one commit. Each
 * record carries the status letter and path, the commit's first parent as old revision and the
 * commit's id as new revision. When the file set lists files, only those exact paths are kept. The
 * one- and two-argument constructors collect into a path-ordered TreeSet; the three-argument one
 * writes into the caller's set.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.spearce.jgit.lib.ObjectId;
import org.spearce.jgit.revwalk.RevCommit;

public class ScmGitLogConsumer implements OutputStreamLineConsumer {
	private Set<ScmChangeFile> changeFiles = null;

	private RevCommit commit;

	private Set<String> filter = null;

	/**
	 * Orders by path alone; if either side is null the two are treated as equal.
	 */
	private class ChangeSetComparator implements Comparator<ScmChangeFile> {
		public int compare(ScmChangeFile o1, ScmChangeFile o2) {
			if (o1 != null && o2 != null) {
				return o1.getPath().compareTo(o2.getPath());
			}

			return 0;
		}
	}

	public ScmGitLogConsumer(Set<ScmChangeFile> changeFiles, RevCommit commit, ScmFileSet fileSet) {
		this.changeFiles = changeFiles;
		this.commit = commit;

		// A filter exists only for a non-empty file list; otherwise every path passes.
		if (fileSet != null && fileSet.getFileList() != null && fileSet.getFileList().size() > 0) {
			filter = new TreeSet<String>();
			filter.addAll(fileSet.getFileList());
		}
	}

	public void consumeLine(String line) {
		// status lines look like "<status letter><whitespace><path>"
		if (StringUtils.isWhitespace(StringUtils.substring(line, 1, 2))) {
			String mode = StringUtils.substring(line, 0, 1);
			// "M\tsrc/A.java" gives mode "M" and file "src/A.java". An empty line passes the check
			// but yields a blank path, which createChangeFile drops.
			String file = StringUtils.trimToEmpty(StringUtils.substring(line, 2));

			createChangeFile(mode, file);
		}
	}

	public ScmGitLogConsumer(RevCommit commit) {
		this(null, commit, null);
		// Replaces the null set handed to the main constructor.
		changeFiles = new TreeSet<ScmChangeFile>(new ChangeSetComparator());
	}

	public ScmGitLogConsumer(RevCommit commit, ScmFileSet fileSet) {
		this(null, commit, fileSet);
		changeFiles = new TreeSet<ScmChangeFile>(new ChangeSetComparator());
	}

	public void finished() {
	}

	public Set<ScmChangeFile> getChangeFiles() {
		return changeFiles;
	}

	protected void createChangeFile(String status, String path) {
		// Blank paths and paths outside the filter are ignored.
		if (StringUtils.isNotBlank(path) && !filterPath(path)) {
			ScmChangeFile file = new ScmChangeFile();
			file.setPath(path);
			file.setAction(status);

			// Root commits leave the old revision unset.
			if (commit.getParentCount() > 0) {
				file.setOldRevision(ObjectId.toString(commit.getParent(0).getId()));
			}
			file.setNewRevision(ObjectId.toString(commit.getId()));
			// In a path-ordered TreeSet a second record for the same path is not added, so the
			// first one wins.
			changeFiles.add(file);
		}
	}

	private boolean filterPath(String path) {
		return filter != null && !filter.contains(path);
	}
}
