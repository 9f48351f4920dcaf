/*
 * Handles Git hook events on top of the distributed adapter flow, using "master" as the default
 * branch and a Git executable provider for submodule queries. Pre-update events contribute no
 * changed files, while post-update events take them from the info. Commit dates arrive as
 * millisecond counts. Branch names are cut to their last path segment before the base branch hooks
 * run. Deleting a branch removes only the change sets tagged solely with it. After a successful
 * post event, the submodule records are rebuilt when refs were added, a submodule pointer changed
 * in a diff, or .gitmodules changed.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.ScmSubmoduleDao;
import com.oblavel.codebeamer.persistence.dao.impl.ScmRepositoryDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ScmSubmoduleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.ScmSubmoduleDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.scm.provider.ScmSubmodule;
import com.oblavel.codebeamer.scm.provider.git.AbstractGitScmProvider;
import com.oblavel.codebeamer.scm.provider.git.GitScmExeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GitAdapter extends AbstractDistributedScmAdapter {

	private static final Logger logger = Logger.getLogger(GitAdapter.class);

	/**
	 * These are singletons fetched at construction, not Spring-injected beans.
	 */
	private ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();
	private ScmRepositoryDao scmRepositoryDao = ScmRepositoryDaoImpl.getInstance();
	private ScmSubmoduleDao scmSubmoduleDao = ScmSubmoduleDaoImpl.getInstance();

	private GitScmExeProvider provider;

	public GitAdapter() {
		provider = new GitScmExeProvider();

		setDefaultBranchName("master");
	}

	@Override
	protected List<Set<ScmChangeFileDto>> onPostUpdate(HttpServletRequest request, ChangeSetInfo info) throws Exception {
		return getChangedFilesFromInfo(info);
	}

	@Override
	public void handleSubmodules(Integer repositoryId) throws ScmException {

		// Lists the submodules from the repository's working data and keeps only those whose
		// repository name matches a known Git repository. Submodules pointing to unknown
		// repositories are skipped. The list goes to scmSubmoduleDao.create even when it ends up
		// empty.
		ScmRepositoryDto repositoryDto = scmRepositoryDao.findById(repositoryId);

		ScmRepositoryController controller = scmRepositoryManager.getController(repositoryDto);
		ScmRepository repo = controller.getScmRepository(repositoryDto, false);
		List<ScmSubmodule> submodules = provider.getSubmodules(repo);

		if (submodules == null || submodules.isEmpty()) {
			return;
		}

		Set<String> submoduleNames = new HashSet<String>();
		for (ScmSubmodule subm : submodules) {
			submoduleNames.add(subm.getRepositoryName());
		}
		List<ScmRepositoryDto> knownRepositories = scmRepositoryDao.findByTypeAndNames(null, ScmRepositoryType.git.name(), submoduleNames);

		Map<String, ScmRepositoryDto> repoMapByName = new HashMap<String, ScmRepositoryDto>();
		for (ScmRepositoryDto reposit : knownRepositories) {
			// When two known repositories share a name, the later one overwrites the earlier in
			// the map.
			repoMapByName.put(reposit.getName(), reposit);
		}

		List<ScmSubmoduleDto> list = new ArrayList<ScmSubmoduleDto>(submodules.size());
		for (ScmSubmodule submodule : submodules) {
			ScmRepositoryDto subRepoDto = repoMapByName.get(submodule.getRepositoryName());
			if (subRepoDto == null) {
				continue;
			}
			ScmSubmoduleDto dto = new ScmSubmoduleDto();
			dto.setName(submodule.getName());
			dto.setPath(submodule.getPath());
			dto.setRevision(submodule.getRevision());
			dto.setSuperRepository(repositoryDto);
			dto.setSubRepository(subRepoDto);
			dto.setSuperRepositoryBranchOrTag(submodule.getSuperRepositoryBranchOrTag());
			dto.setUrl(submodule.getUrl());
			list.add(dto);
		}

		scmSubmoduleDao.create(list);
	}

	@Override
	protected List<Set<ScmChangeFileDto>> onPreUpdate(HttpServletRequest request, ChangeSetInfo info) throws Exception {
		return Collections.emptyList();
	}

	@Override
	protected Date getCommitDateFromString(String commitDate) {
		// The string must be a decimal millisecond count since the epoch. For example, "1000"
		// gives one second past the epoch. Non-numeric text throws NumberFormatException.
		return new Date(Long.parseLong(commitDate));
	}

	@Override
	protected boolean isDistributed() {
		return true;
	}

	/**
	 * The caches only need to be cleared when the first changeset refers to a tag.
	 *
	 * @param changesets the array of changesets received with the PRE_UPDATE event
	 * @return true if the first changeset is a tag
	 */
	@Override
	protected boolean clearCachesOnPreUpdate(final List<ScmChangeSetDto> changesets) {
		// Only the first change set decides whether caches are cleared. An empty list or a null
		// first element keeps them.
		if (changesets == null || changesets.size() == 0 || changesets.get(0) == null) {
			return false;
		}

		ScmChangeSetDto first = changesets.get(0);

		if (isTag(first.getTag())) {
			return true;
		} else {
			// not a tag, it's okay to let the caches live
			return false;
		}
	}

	@Override
	protected boolean isTag(String ref) {
		return AbstractGitScmProvider.isTag(ref);
	}

	@Override
	protected void afterNewBranchCreated(ScmRepositoryDto repository, String branch) {
		// Surrounding whitespace is trimmed, and a blank name is ignored.
		branch = StringUtils.trimToNull(branch);
		if (branch == null) {
			return;
		}

		/*
		 * Branch names like refs/heads/branch-name or
		 * refs/remotes/remote-name/branch-name are trimmed to branch-name
		 */
		if (branch.contains("/")) {
			// For example, refs/heads/feature/x becomes x. A name that itself contains slashes is
			// reduced to its last part.
			branch = StringUtils.substringAfterLast(branch, "/");
		}
		super.afterNewBranchCreated(repository, branch);
	}

	@Override
	protected void afterBranchDeleted(ScmRepositoryDto repository, String branch) {

		branch = StringUtils.trimToNull(branch);
		if (branch == null) {
			return;
		}

		/*
		 * Only the changesets whose single tag is the deleted branch
		 * are removed, the other commits on that branch are kept.
		 */
		if (branch.contains("/")) {
			branch = StringUtils.substringAfterLast(branch, "/");
		}

		// Loads the repository's change sets that are on the trimmed branch name.
		List<ScmChangeSetDto> commitsOnBranch = getScmchangesetdao().findByQuery(Collections.emptyList(), repository.getId(), null, null, null, null, -1, -1, branch);
		List<ScmChangeSetDto> toBeDeleted = new ArrayList<ScmChangeSetDto>();

		if (commitsOnBranch != null) {
			for (ScmChangeSetDto commit : commitsOnBranch) {
				String[] tags = commit.getTags();
				// For example, tags [b] is deleted when b is removed, while [b, master] is kept.
				// Every commit must have a non-null tags array.
				if (tags.length == 1 && tags[0].equals(branch)) {
					toBeDeleted.add(commit);
				}
			}

			// Runs even when no commit qualifies, passing an empty list.
			getScmchangesetdao().delete(toBeDeleted);
		}
	}

	/**
	 * Matches the "+" or "-" lines "Subproject commit" followed by a 40-digit hex id, which git
	 * diff prints when a submodule's recorded commit changes.
	 */
	private final Pattern submoduleChange = Pattern.compile("[+-]Subproject commit [0-9a-fA-F]{40}");

	@Override
	protected void onPostEventSuccess(ChangeSetInfo info, List<ScmChangeSetDto> changesetsToStore, List<String> diffParts) {
		// The base handling runs first, so the change sets are handled before the submodule list
		// is rebuilt.
		super.onPostEventSuccess(info, changesetsToStore, diffParts);
		// the submodule list is reloaded on new branches or tags, on submodule
		// commit changes in the diff and on changes of the ".gitmodules" file
		List<Set<ScmChangeFileDto>> changedFiles = getChangedFilesFromInfo(info);
		List<String> newBranches = info.getNewBranches();

		try {
			// Each trigger reloads once and returns, so an event causes at most one submodule
			// reload.
			if ((newBranches != null && !newBranches.isEmpty()) || info.hasNewTags()) {
				handleSubmodules(info.getRepositoryId());
				return;
			}

			for (String diff : diffParts) {
				if (submoduleChange.matcher(diff).find()) {
					// there's a submodule update in the diff, we need to reload the submodule list
					handleSubmodules(info.getRepositoryId());
					return;
				}
			}

			// reload the submodule list if the commit changed .gitmodules directly
			for (Set<ScmChangeFileDto> set : changedFiles) {
				for (ScmChangeFileDto file : set) {
					// The path must equal ".gitmodules" exactly, so only the repository's
					// top-level file triggers a reload.
					if (file.getPath().equals(".gitmodules")) {
						handleSubmodules(info.getRepositoryId());
						return;
					}
				}
			}
		} catch (ScmException e) {
			// A submodule failure is only logged and does not fail the post event.
			logger.error("Error occured when checking for git submodules changes", e);
		}
	}
}
