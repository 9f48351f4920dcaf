package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Abstract base class for distributed SCM adapters.
 */
public abstract class AbstractDistributedScmAdapter extends AbstractScmAdapter {

	private List< ChangeSetInfo > commits = new ArrayList< ChangeSetInfo >();
	
	/**
	 * the name of the default branch (mercurial vocabulary)
	 */
	private String defaultBranchName;

	protected List< Set< ScmChangeFileDto > > getChangedFilesFromInfo(ChangeSetInfo info) {
		List< Set< ScmChangeFileDto > > result = new ArrayList< Set<ScmChangeFileDto > >();	
		// Null changesets give an empty list, not null.
		if (info.getChangesets() == null) {
			return result;
		}
		List< ScmChangeSetDto > changesets = info.getChangesets();
		for (ScmChangeSetDto cs : changesets) {
			// One set per changeset, in changeset order.
			result.add(cs.getChangeFiles());
		}
		
		return result;
	}
	
	@Override
	protected List< ChangeSetInfo > getCommitInfos() {
		// Returns the live list, so callers' changes show up here.
		return commits;
	}

	/**
	 * Splits a chunked diff output into diff strings.
	 * 
	 * Each chunk starts with the number of characters that follows and chunks are
	 * separated with space characters. Examples for diff chunks:
	 * <ul>
	 *   <li>"0 "      -> empty string</li>
	 *   <li>"3 ab c"  -> "ab "</li>
	 *   <li>"4 ab c" -> "ab c"</li>
	 * </ul>
	 * @param diff the chunked diff output.
	 * @return a list with the diff strings in the order of the input.
	 */
	protected List<String> splitDiff(String diff) {
		if (diff == null) {
			return Collections.<String>emptyList();
		}
		List<String> diffs = new ArrayList<String>();
		int length = diff.length();
		if (diff == null || length == 0) {
			return diffs;
		}
		int index = 0;
		while (index < length) {
			// The search starts one past index so the length prefix holds at least one digit and
			// the space just after it ends that prefix.
			int nextSpace = diff.indexOf(" ", index + 1);
			String l = diff.substring(index, nextSpace);
			// A prefix that is not a decimal number throws NumberFormatException here.
			int nextChunk = Integer.parseInt(l);

			// A zero-length chunk adds an empty string, keeping the output aligned with the input
			// order.
			if (nextChunk == 0) {
				index = nextSpace + 2;
				diffs.add("");
				continue;
			}
			// A chunk whose declared length runs past the input ends the split; chunks already
			// read are still returned.
			if (nextSpace + 1 > nextSpace + nextChunk || nextSpace + 1 > diff.length() - 1
					|| nextSpace + nextChunk + 1 > diff.length()) {
				// this could happen if the input doesn't contain a diff at the end
				break;
			}
			String nextDiff = diff.substring(nextSpace + 1, nextSpace + 1 + nextChunk);
			// Skips the length, the space, the chunk and one separator space: for "3 ab c" the
			// space is at 1, the chunk is "ab " (2..4), and index becomes 1 + 4 + 1 = 6, the end
			// of the input.
			index = nextSpace + (nextChunk + 1) + 1;

			diffs.add(nextDiff);
		}
		return diffs;
	}

	/**
	 * @param defaultBranchName the defaultBranchName to set
	 */
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/**
	 * @return the defaultBranchName
	 */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}
	
	/**
	 * Not implemented for distributed adapters.
	 */
	@Override
	protected void notifyAboutCommit(ScmChangeSetDto changeset, String diff,
			ServletContext servletContext, HttpServletRequest request) {

	}
	
	/**
	 * Fires a ModificationCommitted event for a push or for deleted branches.
	 */
	@Override
	protected void notifyAboutPush(ScmPushDto push, List<ScmChangeSetDto> changesets,
			List<String> allDiffs, ServletContext servletContext, List< ScmChangeSetDto > notStored,
			List< ScmChangeSetDto > duplicates, List< String > deletedBranches,
			List< String > newBranches, Map< String, Integer > changesetToDiffIndex, HttpServletRequest request) {

		// An event fires for a push, or with no push when branches were deleted; then the
		// submitter and push are null.
		boolean processThisAdapter = push != null || (deletedBranches != null && !deletedBranches.isEmpty());
		
		if (processThisAdapter) {
			ScmListener.ScmChangeData data = new ScmListener.ScmChangeData(true);

			// Empty or null collections are left unset on the change data, so listeners see its
			// defaults rather than empty lists.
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
						
			// The remote address is null when there is no request, as for calls outside an HTTP
			// request.
			eventMulticaster.fire(ScmRepositoryManager.ModificationCommitted, new BaseEvent<ScmPushDto>(
					false, push, null, (push == null ? null : push.getSubmitter()), (request == null ? null : request.getRemoteAddr() ), data));
		}
		
	}

	@Override
	protected void afterNewBranchCreated(ScmRepositoryDto repository,
			String branch) {
		// nothing to do.
	}

}
