/*
 * Git-specific steps that the distributed adapter base class runs around pre-update and
 * post-receive hook events. On post-receive, an unmanaged repository is fetched and a managed one
 * is reset to its head, and then the changed files are taken from the hook info; pre-update yields
 * no file sets. After a successful post event, submodules are re-read when a branch or tag is new,
 * a diff changes a submodule pointer or .gitmodules changed, and only those whose repository name
 * matches a known git repository are stored. Branch hooks strip any path prefix from the ref name,
 * and a deleted branch removes the commits whose only tag is that branch.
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GitAdapter extends AbstractDistributedScmAdapter {

	private static final Logger logger = Logger.getLogger(GitAdapter.class);

	private ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();
	private ScmRepositoryDao scmRepositoryDao = ScmRepositoryDaoImpl.getInstance();
	private ScmSubmoduleDao scmSubmoduleDao = ScmSubmoduleDaoImpl.getInstance();
	/**
	 * A git provider owned by this adapter, used for fetching, resetting to head and listing
	 * submodules.
	 */
	private GitScmExeProvider provider = new GitScmExeProvider();

	public GitAdapter() {
		setDefaultBranchName("master");
	}
	
	/**
	 * Fetch into a not managed repository, or reset a managed repository to its head,
	 * then get the changed files from the info.
	 * @see com.oblavel.codebeamer.scm.chain.AbstractDistributedScmAdapter#onPostUpdate(com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo)
	 */
	@Override
	protected List<Set<ScmChangeFileDto>> onPostUpdate(ChangeSetInfo info) throws Exception {

		Integer repositoryId = info.getRepositoryId();
		if (repositoryId != null) {
			ScmRepositoryDto repositoryDto = this.scmRepositoryDao.findById(repositoryId);

			// Unmanaged repositories are fetched with their stored password, and managed ones are
			// reset to head instead; a null id or an unknown repository skips both, and only the
			// file sets from the info are returned.
			if (repositoryDto != null && !repositoryDto.isManagedRepository()) {

				ScmRepositoryController controller = scmRepositoryManager.getController(repositoryDto);
				ScmRepository repo = controller.getScmRepository(repositoryDto, false);

				provider.fetch(repo, null, null, repositoryDto.getPassword());

			} else if (repositoryDto != null) {

				ScmRepositoryController controller = scmRepositoryManager.getController(repositoryDto);
				ScmRepository repo = controller.getScmRepository(repositoryDto, false);

				provider.resetToHead(provider.getRepoFile(repo));
			}

		}

		return getChangedFilesFromInfo(info);
	}
	
	/**
	 * Prepare and store the saved submodules
	 * @param repositoryId
	 */
	@Override
	public void handleSubmodules(Integer repositoryId) throws ScmException {
		ScmRepositoryDto repositoryDto = this.scmRepositoryDao.findById(repositoryId);
		
		ScmRepositoryController controller = scmRepositoryManager.getController(repositoryDto);
		ScmRepository repo = controller.getScmRepository(repositoryDto, false);
		
		List<ScmSubmodule> submodules = provider.getSubmodules(repo);
		if (submodules == null || submodules.isEmpty()) {
			// No actions needed
			return;
		}
		// Get the sub-repositories from the repository DAO
		Set<String> submoduleNames = new HashSet<String>();
		for (ScmSubmodule subm : submodules) {
			submoduleNames.add(subm.getRepositoryName());
		}
		// Submodules are matched to registered git repositories by repository name only; if two
		// known repositories share a name, the later one in the result list wins in the map.
		List<ScmRepositoryDto> knownRepositories = scmRepositoryDao.findByTypeAndNames(null, ScmRepositoryType.git.name(), submoduleNames);
		Map<String, ScmRepositoryDto> repoMapByName = new HashMap<String, ScmRepositoryDto>();
		for (ScmRepositoryDto reposit : knownRepositories) {
			repoMapByName.put(reposit.getName(), reposit);
		}
		List<ScmSubmoduleDto> list = new ArrayList<ScmSubmoduleDto>(submodules.size());
		for (ScmSubmodule submodule : submodules) {
			ScmRepositoryDto subRepoDto = repoMapByName.get(submodule.getRepositoryName());
			// Submodules with no registered repository are dropped, so the stored list can be
			// shorter than the list of submodules.
			if (subRepoDto != null) {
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
		}
		scmSubmoduleDao.create(list);
	}

	@Override
	protected List<Set<ScmChangeFileDto>> onPreUpdate(ChangeSetInfo info) throws Exception {
		// The pre-update step contributes no changed files for git.
		return Collections.emptyList();
	}
	
	@Override
	protected Date getCommitDateFromString(String commitDate) {
		// The string is read as milliseconds since the epoch, e.g. "1000" becomes one second after
		// it; a non-numeric value throws NumberFormatException.
		return new Date(Long.parseLong(commitDate));
	}
	
	@Override
	protected boolean isDistributed() {
		return true;
	}
	
	@Override
	protected boolean isTag(String ref) {
		return AbstractGitScmProvider.isTag(ref);
	}
	
	@Override
	protected void afterNewBranchCreated(ScmRepositoryDto repository, String branch) {
		 branch = StringUtils.trimToNull(branch);

		 if(branch == null) {
			 return;
		 }

		 // Only the part after the last slash is kept, e.g. "refs/heads/feature/x" becomes "x", so
		 // the base class sees the short name.
		 if(branch.contains("/")) {
			 branch = StringUtils.substringAfterLast(branch, "/");
		 }

		 super.afterNewBranchCreated(repository, branch);
	}

	/**
	 * Remove a commit if <br/>
	 * <ul>
	 * <li>it is found on the deleted branch and </li>
	 * <li>the branch name is its only tag</li>
	 * </ul>
	 *
	 * @param repository
	 * @param branch
	 */
	@Override
	protected void afterBranchDeleted(ScmRepositoryDto repository, String branch) {

		branch = StringUtils.trimToNull(branch);

		if(branch == null) {
			return;
		}

		if(branch.contains("/")) {
			 branch = StringUtils.substringAfterLast(branch, "/");
		}

		// Finds this repository's commits for the stripped branch name.
		List<ScmChangeSetDto> commitsOnBranch = getScmchangesetdao().findByQuery(Collections.emptyList(), repository.getId(), null, null, null, null, -1, -1, branch);

		List<ScmChangeSetDto> toBeDeleted = new ArrayList<ScmChangeSetDto>();

		if(commitsOnBranch != null) {
			for(ScmChangeSetDto commit: commitsOnBranch) {
				String tags[] = commit.getTags();
				// A commit is chosen only when its tags hold exactly this branch name, so commits
				// that also carry another tag or branch are kept.
				if(tags.length == 1 && tags[0].equals(branch)) {
					toBeDeleted.add(commit);
				}
			}

			getScmchangesetdao().delete(toBeDeleted, null);
		}
	}
	
	/**
	 * Matches a diff line that adds or removes a submodule pointer: "+" or "-", then "Subproject
	 * commit", then 40 hex digits.
	 */
	private final Pattern submoduleChange = Pattern.compile("[+-]Subproject commit [0-9a-fA-F]{40}");

	/**
	 * After a successful post-commit event, update the submodules if a branch or a tag was created,
	 * a diff changes a submodule commit, or the file .gitmodules was changed.
	 */
	@Override
	protected void onPostEventSuccess(ChangeSetInfo info, List<ScmChangeSetDto> changesetsToStore, List<String> diffParts) {

		// The base handling runs first, so the submodule refresh below happens only after it and
		// cannot stop it.
		super.onPostEventSuccess(info, changesetsToStore, diffParts);

		List<Set<ScmChangeFileDto>> changedFiles = getChangedFilesFromInfo(info);

		List<String> newBranches = info.getNewBranches();

		try {
			// Each trigger calls handleSubmodules at most once and then returns, so a push that
			// matches several triggers still refreshes the submodules a single time.
			if((newBranches != null && !newBranches.isEmpty()) || info.hasNewTags()) {
				handleSubmodules(info.getRepositoryId());
				return;
			}

			for(String diff: diffParts) {
				if(submoduleChange.matcher(diff).find()) {
					handleSubmodules(info.getRepositoryId());
					return;
				}
			}
			// Check whether the .gitmodules has been updated
			for (Set<ScmChangeFileDto> set : changedFiles) {
				for (ScmChangeFileDto file : set) {
					// The path is compared exactly, so only a .gitmodules file at the repository
					// root counts.
					if (file.getPath().equals(".gitmodules")) {
						handleSubmodules(info.getRepositoryId());
						return;
					}
				}
			}
		} catch (ScmException e) {
			logger.error("Error occured when checking for git submodules changes", e);
			return;
		}
	}

}
