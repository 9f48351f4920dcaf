package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.ajax.tree.scmtree.SCMTreeBuilder;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.utils.DirectoryUsedDiskSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class processes the commits of the SCM repository.
 * <ul>
 * <li>It is called by the commit hook of the SCM
 * <li>It forwards the commit to the adapter of the repository type
 * </ul>
 */
public class CommitProcessor {
	
	/**
	 * Single shared processor; CommitServlet starts with it, and setters or Spring injection can
	 * replace its collaborators.
	 */
	private static final Logger log = Logger.getLogger(CommitProcessor.class);
	
	@Autowired
	private ScmRepositoryManager scmRepositoryManager;
	
	@Autowired
	private DirectoryUsedDiskSpace directoryUsedDiskSpaceCache;
	
	@Autowired
	@Qualifier("gitProviderCache")
	private Cache gitProviderCache;
	
	@Autowired
	@Qualifier("hgProviderCache")
	private Cache hgProviderCache;

	@Autowired
	@Qualifier("scmTreeBuilderCache")
	private Cache scmTreeBuilderCache;
	
	/**
	 * single instance of this class
	 */
	private static final CommitProcessor instance = new CommitProcessor();

	public static CommitProcessor getInstance() {
		
		return instance;
	}
	
	/**
	 * Every failure reply to the hook starts with "error". A null message gives the bare "error"
	 * and logs nothing; error("x") returns "error x".
	 */
	private String error(String msg) {
		if (msg != null) {
			log.warn("Sending ERROR:" + msg);
		}
		return "error" + (msg == null ? "" : " " + msg);
	}

	/**
	 * Store the changes sent by the commit hook as changesets.
	 * <ul>
	 * <li>Permissions of the pusher are checked
	 * <li>Authors and pusher are resolved to users
	 * <li>The pre-update or post-receive event is passed to the adapter
	 * </ul>
	 * 
	 * @param info
	 * @param httpRequest
	 * 
	 * @return success or error
	 */

	public String storeChanges(ChangeSetInfo info, HttpServletRequest httpRequest) {

		// Any Throwable is turned into an "error ..." reply, so the hook always receives a string
		// answer instead of an exception.
		try {
			if (info == null) {
				return "error";
			}

			List<ScmChangeSetDto> changesets = info.getChangesets();
			String mode = info.getMode();
			
			if (mode == null) {
				return "error";
			}

			// Modes are matched by substring. A mode containing both markers counts as pre-update,
			// because that branch is tested first below.
			boolean isPreUpdateEvent = mode.indexOf("pre_update") != -1;
			boolean isPostUpdateEvent = mode.indexOf("post_receive") != -1;

			// The repository must be resolved first, because both the pusher lookup and the role
			// checks depend on the stored repository.
			ScmRepositoryDto repo = getRepo(info);
			if (repo == null) {

				String msg = "Repository ID not found by changesets";
				log.warn(msg);
				if (log.isDebugEnabled() && changesets != null) {
					log.debug(changesets.toString());
				}

				return "error " + msg;
			}

			UserDto pusher = ScmUtils.parseAndResolveAuthor(info.getUser(), repo == null ? null : repo.getProject());
			
			boolean commitNeedsRole = repo.isCommitNeedsRole();
			 
			// Branch push permissions are checked for both pre-update and post-receive; only the
			// ref creation or deletion check is limited to pre-update.
			if (commitNeedsRole) {
				/*
				 * Check if the user would like to push a branch creation or deletion
				 */
				
				if (isPreUpdateEvent) {
					boolean canModifyRefs = canCreateOrDeleteRefs(pusher, repo);
					// Without the create-remote-branch permission, any new or deleted branch or
					// tag rejects the whole push. A null pusher never has it.
					if (!canModifyRefs) {
						List<String> modifiedRefs = combineRefLists(info.getNewBranches(), info.getDeletedBranches());
						if (!modifiedRefs.isEmpty() || info.hasDeletedTags() || info.hasNewTags()) {
							return error("User " + info.getUser() + " has no permission to create or delete branches or tags on repository: " + info.getRepositoryId());
						}
					}
				}
				
				/*
				 * Check if the user is permitted to push commits to other branches
				 */
				
				Collection<String> rejectedBranches = checkPushPermissionsOnBranches(pusher, info,  repo);
				
				if (!rejectedBranches.isEmpty()) {
					return error("User " + info.getUser() + " has no permission to push on branches <" + rejectedBranches + "> on repository: " + info.getRepositoryId());
				}
			}

			// A pre-update carrying only ref changes is accepted after the permission checks,
			// without calling the adapter.
			if (isPreUpdateEvent && (changesets == null || changesets.size() == 0)) {

				return "success";
			}
			
			log.info("Received " + (info.getChangesetsToDiffMap() == null ? 0 : info.getChangesetsToDiffMap().size()) + " diff entries");
			
			if (log.isDebugEnabled() && info.getChangesetsToDiffMap() != null) {
				for (Map.Entry<String, String> entry : info.getChangesetsToDiffMap().entrySet()) {
					log.debug("Diff for change set " + entry.getKey() + ":\n" + entry.getValue());
				}
			}

			log.info("Repository: " + repo + ", user: " + info.getUser() + ", pusher:<" + pusher + ">, mode <" + mode + ">");
		
			// Submitters and the repository are attached to the changesets here, before the
			// adapter sees them.
			try {
				completeInformation(info, repo);
			} catch (ScmException e) {
				log.warn("Exception while processing changeset information", e);
				return "error Exception while processing changeset information:" + e.getMessage();
			}
			
			AbstractScmAdapter adapter = AbstractScmAdapter.createAdapter(repo.getType().getName());

			if (adapter == null) {

				log.warn("adapter not found for type <" + repo.getType() + ">");
				return "error";
			}

			// On pre-update, caches are cleared only when the adapter answer starts with
			// "success", so a rejected push leaves them intact.
			if (isPreUpdateEvent) {

				String result = adapter.handlePreUpdate(info);

				if (result.startsWith("success")) {
					clearCaches(repo.getId());
				}

				log.info("Answer <" + result + ">");
				return result;

			} else if (isPostUpdateEvent) {

				// Caches are cleared before the adapter stores the changes.
				clearCaches(repo.getId());

				adapter.handlePostUpdate(info, repo, httpRequest);
				
				// Branch callbacks run only after handlePostUpdate returns. An exception there
				// skips them and produces an error reply.
				List<String> newBranches = info.getNewBranches();

				if(newBranches != null) {
					for(String newBranch: newBranches) {
						adapter.afterNewBranchCreated(repo, newBranch);
					}
				}
				
				List<String> deletedBranches = info.getDeletedBranches();
				
				if(deletedBranches != null) {
					for(String b: deletedBranches) {
						adapter.afterBranchDeleted(repo, b);
					}
				}

				return "success";
			}

			// A mode matching neither marker ends here.
			return "error";

		} catch (Throwable th) {
			log.warn("Unexpected error:" + th.getMessage(), th);
			return error(th.getMessage());
		}
	}
	
	/**
	 * Check if the pushing user has rights to push commits to the branches.
	 * @param pusher
	 * @param info
	 * @param repository
	 * @return the names of the branches which have been rejected
	 */
	private Collection<String> checkPushPermissionsOnBranches(UserDto pusher, ChangeSetInfo info, 
			ScmRepositoryDto repository) {
		
		Set<String> branches = info.getBranches();
		
		// The manager returns the branches on which push is denied; an empty result means every
		// branch is allowed.
		Collection<String> rejectedBrances = scmRepositoryManager.hasUserPermission(pusher, repository, branches, ScmRepositoryPermission.scm_repository_push);
		
		return rejectedBrances;
	}
	
	/**
	 * Null and empty lists are skipped and duplicates are kept; (["a"], null, ["b"]) gives ["a",
	 * "b"].
	 */
	@SuppressWarnings("unchecked")
	private static List<String> combineRefLists(List<String> ... lists) {
		
		List<String> result = new ArrayList<String>();
		
		for (List<String> list : lists) {
			if (list != null && !list.isEmpty()) {
				result.addAll(list);
			}
		}
		
		return result;
	}

	private boolean canCreateOrDeleteRefs(UserDto pusher, ScmRepositoryDto repository) {
		if (pusher != null && repository != null) {
			return scmRepositoryManager.hasUserPermission(pusher, repository, new EntityPermission[] {ScmRepositoryPermission.scm_repository_create_remote_branch});
		} else {
			return false;
		}
	}

	/**
	 * Find the repository by the first changeset (or its push), or by the repository id of the info.
	 *
	 * @param info
	 * @return the repository or null
	 */
	private ScmRepositoryDto getRepo(ChangeSetInfo info) {
		List<ScmChangeSetDto> changesets = info.getChangesets();
		ScmRepositoryDto repo = null;
		// The push of the first changeset takes precedence over the changeset's own repository.
		// The info's repository id is used only when no changeset names a repository.
		if (changesets != null && changesets.size() > 0) {
			ScmChangeSetDto changeset = changesets.get(0);
			if (changeset != null) {
				ScmChangeSetDto push = changeset.getPush();
				repo = (push != null ? push : changeset).getRepository();
			}
		}
		if (repo != null) {
			// The repository is reloaded by id so that the stored state is used rather than the
			// one sent by the hook.
			repo = scmRepositoryManager.findById(repo.getId());
		} else if (info.getRepositoryId() != null) {
			repo = scmRepositoryManager.findById(info.getRepositoryId());
		}
		return repo;
	}

	/**
	 * Checks whether the author and the submitter of the single revisions
	 * are real users by looking the usernames up in the DB.
	 * For the changeset set it will assign the first revision's submitter.
	 *
	 * @param info
	 * @param repo
	 * @return the push of the first changeset or null
	 * @throws ScmException
	 */
	private ScmChangeSetDto completeInformation(ChangeSetInfo info, ScmRepositoryDto repo) throws ScmException {
		List<ScmChangeSetDto> changesets = info.getChangesets();
		if (changesets == null || changesets.size() == 0) {
			return null;
		}
		
		if (repo == null) {
			return null;
		}
		Integer repositoryId = repo.getId();
		ScmChangeSetDto push = changesets.get(0).getPush();
		if (push != null) {
			if (log.isDebugEnabled()) {
				log.debug("Pusher <" + push.getSubmitterName() + "> repository: " + repositoryId + ", project: " + repo.getProject());
			}
			UserDto pusher = ScmUtils.parseAndResolveAuthor(push.getSubmitterName(), repo.getProject());
			if (pusher != null) {
				push.setSubmitter(pusher);
			} else {
				log.warn("Didn't found pusher by name <" + push.getSubmitterName() + ">");
			}
			push.setRepository(repo);
			push.setSubmittedAt(new Date());
		}
		
		/*
		 * Split up the authors by the single changesets
		 */
		Map<String, UserDto> authorsToUsers = new HashMap<String, UserDto>();
		for (ScmChangeSetDto changeset : changesets) {
			UserDto author = null;
			String authorName;
			if (StringUtils.isNotEmpty((authorName = changeset.getAuthorName()))) {
				// Lookups are cached per author name, including names that resolved to null.
				// containsKey tells a cached null apart from a name not tried yet, so each
				// distinct name is resolved once.
				if ((author = authorsToUsers.get(authorName)) == null) {
					if (!authorsToUsers.containsKey(authorName)) {
						authorsToUsers.put(authorName, author = ScmUtils.parseAndResolveAuthor(authorName, repo.getProject()));
					}
				}
			}
			changeset.setSubmitter(author);
			// The raw author name is kept only when it did not resolve to a named user other than
			// "system", so unmatched authors stay visible.
			changeset.setSubmitterName((author == null || author.getName() == null ||
				"system".equals(author.getName())) ? changeset.getAuthorName() : null);
			changeset.setRepository(repo);
			if (push != null) {
				changeset.setParent(push);
			}
		}
		if (push != null) {
			// Throws ScmException for a null or non-positive id, which storeChanges reports as an
			// error reply.
			push.setRepository(findRepository(repositoryId));
			UserDto pusher = push.getSubmitter();
			if (pusher == null) {
				log.warn("No pusher is available");
			} else {
				log.info("Pusher id: " + pusher.getId() + ", email: " + pusher.getEmail() + " name: " + pusher.getLastName() + "," + pusher.getFirstName() +", pusher-name: " + pusher.getName());
			}
		}
		return push;
	}

	/**
	 * Find back the repository object by its id.
	 *
	 * @param repositoryId
	 * @return the repository
	 * @throws ScmException if the id is missing or not positive
	 */
	private ScmRepositoryDto findRepository(Integer repositoryId) throws ScmException {
		ScmRepositoryDto repository = null;
		if (repositoryId == null || repositoryId.intValue() <= 0) {
			log.warn("Repository id is missing or zero <" + repositoryId + ">");
			throw new ScmException("Illegal value for repository id: " + repositoryId);
		}
		repository = scmRepositoryManager.findById(repositoryId);
		return repository;
	}
	
	/**
	 * Clear the disk space and provider caches, and the tree builder cache entries of the repository.
	 *
	 * @param repositoryId
	 */
	protected void clearCaches(Integer repositoryId) {

		log.info("directoryUsedDiskSpaceCache statistics: " + directoryUsedDiskSpaceCache);
		
		directoryUsedDiskSpaceCache.clear();
		
		// Provider caches are emptied completely, not only for this repository.
		if (gitProviderCache != null) {
			log.info("gitProviderCache statistics: " + gitProviderCache);
			gitProviderCache.removeAll();
		} else {
			log.error("gitProviderCache is not set");
		}

		if (hgProviderCache != null) {
			log.info("hgProviderCache statistics: " + hgProviderCache);
			hgProviderCache.removeAll();
		} else {
			log.error("hgProviderCache is not set");
		}
		
		if (scmTreeBuilderCache != null) {
			@SuppressWarnings("unchecked")
			List<String> treeCacheKeys = (List<String>) scmTreeBuilderCache.getKeys();
			if (treeCacheKeys != null) {
				// Tree builder keys start with the builder class name, "->" and the repository id.
				String keyPrefix = SCMTreeBuilder.class.getName() + "->" + repositoryId;
				for (String key : treeCacheKeys) {
					// Remove only those keys which belong to the changed repository
					if (key.startsWith(keyPrefix)) {
						scmTreeBuilderCache.remove(key);
					}
				}
			}
		}
	}

	/**
	 * @param scmRepositoryManager the scmRepositoryManager to set
	 */
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

}
