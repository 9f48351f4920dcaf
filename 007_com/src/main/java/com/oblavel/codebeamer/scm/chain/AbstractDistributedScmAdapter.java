/*
 * Supplies shared behaviour for adapters of distributed version control systems: it keeps a
 * per-adapter list of commit infos, turns changesets into per-changeset file sets, and splits a
 * length-prefixed blob of diffs into one string per revision. Branch creation and single-commit
 * notifications do nothing here, while a push is reported as one ModificationCommitted event whose
 * ScmChangeData carries only the non-empty inputs.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Base {@link AbstractScmAdapter} for distributed version control systems.
 */
public abstract class AbstractDistributedScmAdapter extends AbstractScmAdapter {

	/**
	 * Returned as-is by getCommitInfos, so callers share and can change this same list.
	 */
	private List<ChangeSetInfo> commits = new ArrayList<ChangeSetInfo>();

	private String defaultBranchName;


	/**
	 * Yields one set per changeset, in the changesets' order, or an empty list when the info has
	 * no changesets.
	 */
	protected List<Set<ScmChangeFileDto>> getChangedFilesFromInfo(ChangeSetInfo info) {
		List<Set<ScmChangeFileDto>> result = new ArrayList<Set<ScmChangeFileDto>>();

		if (info.getChangesets() == null) {
			return result;
		}

		List<ScmChangeSetDto> changesets = info.getChangesets();
		for (ScmChangeSetDto cs : changesets) {
			result.add(cs.getChangeFiles());
		}

		return result;
	}


	@Override
	protected List<ChangeSetInfo> getCommitInfos() {
		return commits;
	}

	/**
	 * This function splits up the diffs for different rev. Each diff is prefixed
	 * by its length and a space.
	 */
	protected List<String> splitDiff(String diff) {
		if (diff == null) {
			return Collections.emptyList();
		}

		List<String> diffs = new ArrayList<String>();
		int length = diff.length();

		if (diff == null || length == 0) {
			return diffs;
		}

		int index = 0, nextSpace, nextChunk;

		while (index < length) {
			// The search starts after index, so the length prefix is at least one character.
			// Example: "5 abcde\n3 xyz\n" gives space at 1, chunk "abcde" from 2 to 7, next index
			// 8, then "xyz" and index 14, which ends the loop.
			nextSpace = diff.indexOf(" ", index + 1);
			String l = diff.substring(index, nextSpace);
			nextChunk = Integer.parseInt(l);

			// in case that diff == 0
			if (nextChunk == 0) {
				// A zero-length entry is only a space and one terminating character, so the index
				// skips both.
				index = nextSpace + 2; // next space + blank line
				diffs.add(""); // add empty diff for 0
				continue;
			}

			// Stops quietly when the declared length runs past the end of the string or the space
			// is the last character, keeping the diffs found so far.
			if (nextSpace + 1 > nextSpace + nextChunk || nextSpace + 1 > diff.length() - 1 || nextSpace + nextChunk + 1 > diff.length()) {
				break;
			}
			String nextDiff = diff.substring(nextSpace + 1, nextSpace + nextChunk + 1);

			index = nextSpace + nextChunk + 2; // next index is nextSpace + chunk size + new line
			diffs.add(nextDiff);
		}

		return diffs;
	}

	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	@Override
	protected void afterNewBranchCreated(ScmRepositoryDto repository, String branch) {
		// do nothing
	}

	@Override
	protected void notifyAboutCommit(ScmChangeSetDto changeset, String diff, HttpServletRequest request) {
		// do nothing
	}

	@Override
	protected void notifyAboutPush(ScmChangeSetDto push, List<ScmChangeSetDto> changesets, List<String> allDiffs, List<ScmChangeSetDto> notStored, List<ScmChangeSetDto> duplicates, List<String> deletedBranches, List<String> newBranches, Map<String, Integer> changesetToDiffIndex, HttpServletRequest request) {
		// don't do anything with empty pushes
		if (push == null && (deletedBranches == null || deletedBranches.isEmpty())) return;

		// The changesets are always set, but every other list or map is attached only when
		// non-empty, so listeners see null rather than an empty collection.
		ScmListener.ScmChangeData data = new ScmListener.ScmChangeData(true);
		if (allDiffs != null && allDiffs.size() > 0) {
			data.diffs = allDiffs;
		}
		data.changesets = changesets;

		if (notStored != null && notStored.size() > 0) {
			data.notStored = notStored;
		}

		if (duplicates != null && duplicates.size() > 0) {
			data.duplicates = duplicates;
		}

		if (deletedBranches != null && !deletedBranches.isEmpty()) {
			data.deletedBranches = deletedBranches;
		}

		if (newBranches != null && !newBranches.isEmpty()) {
			data.newBranches = newBranches;
		}
		if (changesetToDiffIndex != null && !changesetToDiffIndex.isEmpty()) {
			data.changesetToDiffIndex = changesetToDiffIndex;
		}

		// The submitter comes from the push and is null when only branch deletions are reported.
		eventMulticaster.fire(ScmRepositoryManager.ModificationCommitted, new BaseEvent<ScmChangeSetDto, Void, ScmListener.ScmChangeData>(false, push, null, push != null ? push.getSubmitter() : null, request, data));
	}
}
