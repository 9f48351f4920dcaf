/*
 * Creates the SCM directory tree builders for requests and manages their cached state.
 * createTreeBuilder reads the user and the repositoryId parameter, builds an SCMTreeBuilder and
 * wraps it in a CachingTreeBuilder keyed by a tree id made of the repository id and the branch or
 * tag. Each branch seen while making an id is recorded per repository, so clearCache can later
 * remove every cached tree of that repository. The listener registered by setEventMulticaster
 * calls clearCache after a repository is synchronized.
 */
package com.oblavel.codebeamer.ajax.tree.scmtree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.caching.CachingTreeBuilder;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.scm.jobs.SCMSynchResult;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 *
 * Factory to create new Trees for SCM
 *
 */
public class SCMTreeBuilderFactory extends AbstractTreeBuilderFactory implements ITreeBuilderFactory {

	private static final Logger logger = Logger.getLogger(SCMTreeBuilderFactory.class);

	private ScmRepositoryManager scmRepositoryManager;

	/*
	 * Entries are removed by their tree id only.
	 */
	private Cache cache;

	/**
	 * Whether different branches share the same tree state.
	 */
	private boolean differentBranchesShareState = true;

	@Override
	public String getType() {
		return "SCM";
	}

	@Override
	public ITreeBuilder createTreeBuilder(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// A missing or invalid repositoryId yields null here, and getTreeId below then throws
		// CodebeamerRuntimeException.
		Integer repositoryId = getRepositoryId(request);
		SCMTreeBuilder builder = new SCMTreeBuilder(user, scmRepositoryManager.findById(user, repositoryId), request, scmRepositoryManager);
		String treeId = getTreeId(request);
		return new CachingTreeBuilder(builder, treeId, cache);
	}

	protected void checkRequiredRepositoryId(Integer repositoryId) {
		if(repositoryId==null) {
			throw new CodebeamerRuntimeException("Unknown repositoryId, probably missing request parameter repositoryId");
		}
	}

	private Integer getRepositoryId(HttpServletRequest request) {
		// NumberUtils.toInt returns 0 for a missing or unparsable value, so only positive ids
		// pass; "abc" or "-3" both give null.
		int repositoryId = NumberUtils.toInt(request.getParameter("repositoryId"));
		if(repositoryId>0) {
			return repositoryId;
		}
		return null;
	}

	/**
	 * Known branches/tags by repository id.
	 */
	private Map<Integer, Set<String>> knownBranchesByRepository = new HashMap<>();

	/**
	 * With differentBranchesShareState true this passes false, so the state id ends in "->null",
	 * for example "...SCMTreeBuilder->5->null", one id for all branches of repository 5.
	 */
	@Override
	protected String getTreeStateId(HttpServletRequest request) {
		// keep the same state between different branches
		return getTreeId(request, !differentBranchesShareState);
	}

	@Override
	protected String getTreeId(HttpServletRequest request) {
		return getTreeId(request, true);
	}

	protected String getTreeId(HttpServletRequest request, boolean withBranch) {
		Integer repositoryId = getRepositoryId(request);
		checkRequiredRepositoryId(repositoryId);

		String branchOrTag = null;
		if (withBranch) {
			// trimToEmpty turns a missing parameter into "", so the default branch gets an id
			// ending in "->" and is recorded like any named branch.
			branchOrTag = StringUtils.trimToEmpty(request.getParameter("branchOrTag"));
			if (branchOrTag != null) {
				// The map is shared by concurrent requests, so it is read and updated under its
				// own lock; a repository's set only grows.
				synchronized (knownBranchesByRepository) {
					Set<String> knownBranchesForRepo = knownBranchesByRepository.get(repositoryId);
					if (knownBranchesForRepo == null) {
						knownBranchesForRepo = new HashSet<String>();
						knownBranchesByRepository.put(repositoryId, knownBranchesForRepo);
					}
					knownBranchesForRepo.add(branchOrTag);
				}
			}

		}

		// Example: repository 5 on branch "dev" gives
		// "com.oblavel.codebeamer.ajax.tree.scmtree.SCMTreeBuilder->5->dev".
		return getTreeId(repositoryId, branchOrTag);
	}

	/**
	 * String concatenation turns a null branchOrTag into the text "null", the id used when the
	 * branch is left out.
	 */
	private String getTreeId(Integer repositoryId, String branchOrTag) {
		return SCMTreeBuilder.class.getName() + "->" + repositoryId + "->" + branchOrTag;
	}

	public void clearCache(Integer repositoryId) {
		// The null-branch call removes the branch-independent entry; the loop below then removes
		// the entry of each recorded branch.
		clearCache(repositoryId, null);

		Set<String> knownBranchesForRepo = null;
		// The set is copied under the lock so the cache removals run without holding it while
		// other requests add branches.
		synchronized (knownBranchesByRepository) {
			Set<String> known = knownBranchesByRepository.get(repositoryId);
			if (known != null) {
				knownBranchesForRepo = new HashSet<String>(known);
			}
		}
		if (knownBranchesForRepo != null) {
			for (String branchOrTag : knownBranchesForRepo) {
				clearCache(repositoryId, branchOrTag);
			}
		}
	}

	private void clearCache(Integer repositoryId, String branchOrTag) {
		String treeId = getTreeId(repositoryId, branchOrTag);
		if(treeId!=null) {
			cache.remove(treeId);
		}
	}

	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		// Only repositorySynchronized acts; creation, update, deletion and commits leave the cache
		// unchanged.
		eventMulticaster.addListener(new ScmListener() {
			@Override
			public void repositoryCreated(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException {
			}

			@Override
			public void repositoryUpdated(BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void> event) throws VetoException {
			}

			@Override
			public void repositoryDeleted(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException {
			}

			@Override
			public void repositorySynchronized(BaseEvent<ScmRepositoryDto, ProjectDto, SCMSynchResult> event) throws VetoException {
				if(event.getSource()!=null) {
					ScmRepositoryDto repository = event.getSource();
					if(repository!=null) {
						logger.info("Clearing SCM-tree cache for repository" + repository + ", because the SCM repository has just been synchronized.");
						clearCache(repository.getId());
					} else {
						logger.info("Can not clear cache, because repository is unknown");
					}
				}
			}

			@Override
			public void changeSetCommitted(BaseEvent<ScmChangeSetDto, Void, ScmChangeData> event) throws VetoException {
			}
		});

	}
}
