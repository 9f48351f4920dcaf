/*
 * Serves the page for a single SCM commit and lets permitted users change which tracker items it
 * is linked to. A GET loads the commit through the user-aware lookup, adds branch info, clones it
 * and fills the model through populateModel. That model includes the merge chain across
 * repositories, supermodule links, and the branches and tags that contain the revision. A POST
 * parses the submitted task ids and checks that each one exists. It then either re-renders the
 * page with an error or saves the new links and redirects to the repository's change set list.
 * Cancel only redirects.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.scm.BrowseBranchesAndTagsForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.ScmSubmoduleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmSubmoduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.ServletRequestParameterPropertyValues;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ScmChangeSetController {

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(ScmChangeSetController.class);

	@Autowired
	private ScmChangeSetDao scmChangeSetDao;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Autowired
	private ScmSubmoduleDao scmSubmoduleDao;

	/**
	 * A null from the user-aware lookup is treated as no access, so a missing commit and a
	 * forbidden commit both raise AccessRightsException. A failed branch lookup is only logged,
	 * and the page still renders.
	 */
	@RequestMapping(value="/proj/scm/sccChangeSet", method=RequestMethod.GET)
	public String viewChangeSet(HttpServletRequest request, final HttpServletResponse response,
			@RequestParam("commit_id") Integer commitId, Model model) throws AccessRightsException {
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmChangeSetDto commit = this.scmChangeSetDao.findById(user, commitId);
		if (commit == null) {
			throw new AccessRightsException("User " + user + " has no access to commit: " + commitId);
		}

		try {
			// The single commit is wrapped in a list for addBranchInfoToDtos. Its return value is
			// not read, so any branch info has to land on the commit itself.
			final List<ScmChangeSetDto> changeSets = Arrays.asList(commit);
			this.scmRepositoryManager.addBranchInfoToDtos(changeSets);
		} catch (ScmException e) {
			logger.warn("Unable to retreive branch info from scm provider", e);
		}

		//clone for edit
		commit = (ScmChangeSetDto)commit.clone();

		// populateModel writes scmTask onto the commit it is given, so it runs on the clone made
		// above rather than on the DTO the DAO returned.
		populateModel(request, user, commit, model);

		return "/sources/sccChangeSet.jsp";
	}

	/**
	 * The bound "commit" attribute is replaced by a fresh load by id, so only commit_id and
	 * scmTask from the request are used. This lookup does not take the user. If canEdit fails, the
	 * user is redirected and nothing changes.
	 */
	@RequestMapping(value="/proj/scm/sccChangeSet", method=RequestMethod.POST)
	public String updateChangeSet(HttpServletRequest request, final HttpServletResponse response,
			@RequestParam("commit_id") Integer commitId, @RequestParam("scmTask") String scmTask, Model model,
			@ModelAttribute("commit") ScmChangeSetDto commit, BindingResult result) throws AccessRightsException {
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		commit = this.scmChangeSetDao.findById(commitId);
		if (commit == null) {
			throw new AccessRightsException("User " + user + " has no access to commit: " + commitId);
		}

		if (canEdit(user, commit)) {
			Set<Integer> taskIds = new HashSet<>();
			final String taskIdString = StringUtils.trimToEmpty(scmTask);
			// Ids may be separated by spaces, commas, semicolons, colons or pipes. Tokens that are
			// not integers are dropped silently, so "12, abc;15" yields {12, 15}, and repeated ids
			// collapse in the set.
			final StringTokenizer parser = new StringTokenizer(taskIdString, " ,;:|");
			while (parser.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(parser.nextToken());
				try {
					taskIds.add( Integer.valueOf(token) );
				} catch (Exception e) {
					//ignore
				}
			}

			List<TrackerItemDto> tasks = this.trackerItemDao.findById(taskIds);
			// When fewer items come back than ids were asked for, the found ids are removed so
			// that only the unknown ones remain. For example, asking for {12, 15, 99} and finding
			// 12 and 15 leaves {99} for the error message. The page is then re-rendered with the
			// reloaded commit and nothing is saved.
			if (tasks.size() < taskIds.size()) {
				taskIds.removeAll( PersistenceUtils.grabIds(new Collection[] { tasks }) );

				GlobalMessages.getInstance(request).error("scm.commit.edit.invalid.issues", StringUtils.join(taskIds, ","));
				populateModel(request, user, commit, model);
				//No need to clone
				return "/sources/sccChangeSet.jsp";
			}

			// A blank scmTask yields no ids, so the commit's links are cleared by storing an empty
			// set.
			commit.setTrackerItems((tasks != null && tasks.size() > 0) ? new HashSet<>(tasks) : Collections.EMPTY_SET);
			this.scmChangeSetDao.update(commit);
		}

		// The redirect happens whether or not the user was allowed to edit.
		return redirectBackToRepository(commit);
	}

	/**
	 * Spring picks this mapping over the plain POST when the request carries a _cancel parameter.
	 * It checks access and redirects without saving anything.
	 */
	@RequestMapping(value="/proj/scm/sccChangeSet", method=RequestMethod.POST, params="_cancel")
	public String cancelEdit(HttpServletRequest request, final HttpServletResponse response,
			@RequestParam("commit_id") Integer commitId, Model model) throws AccessRightsException {
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmChangeSetDto commit = this.scmChangeSetDao.findById(user, commitId);
		if (commit == null) {
			throw new AccessRightsException("User " + user + " has no access to commit: " + commitId);
		}

		return redirectBackToRepository(commit);
	}

	/**
	 * Appends "/changesets" to the repository's URL link and uses Spring's "redirect:" view
	 * prefix.
	 */
	private String redirectBackToRepository(final ScmChangeSetDto commit) {
		return "redirect:" + commit.getRepository().getUrlLink() + "/changesets";
	}

	/**
	 * Writes the linked item ids into scmTask as text, so items 12 and 15 become "12, 15" and the
	 * edit field shows the current links. The capability flags come from the repository's SCM
	 * controller. If the branch and tag lookup throws ScmException, "tagsAndBranches" is left out
	 * of the model.
	 */
	private void populateModel(HttpServletRequest request, UserDto user, ScmChangeSetDto commit, Model model) {
		commit.setScmTask(StringUtils.join( PersistenceUtils.grabIds(new Collection[] { commit.getTrackerItems() }), ", "));

		model.addAttribute("canEdit", canEdit(user, commit));
		model.addAttribute("canViewSource", canViewSource(user, commit));
		model.addAttribute("commits", Collections.singletonList(commit));
		model.addAttribute("repository", commit.getRepository());
		model.addAttribute("commit", commit);
		model.addAttribute("hideFilters", Boolean.TRUE);
		model.addAttribute("hideContextMenu", Boolean.TRUE);

		ScmRepositoryController controller = this.scmRepositoryManager.getController(commit.getRepository());

		boolean supportSubmodules = controller.hasSubmodulesSupport();
		model.addAttribute("supportSubmodules", supportSubmodules);
		model.addAttribute("supportTags", controller.isBranchAndTagMetaSupported());

		addMergeChainToModel(model, commit);

		//show submodule data
		if (supportSubmodules) {
			provideSubmoduleData(user, model, commit);
		}

		if (controller.isBranchAndTagMetaSupported()) {
			// The form is bound by hand from the raw request parameters, so any show-tags and
			// show-branches values on the request drive the filtering below.
			BrowseBranchesAndTagsForm form = bindBrowseBranchesAndTagsForm(request);
			model.addAttribute("command", form);

			Map<String, String> branchTagSelector = new LinkedHashMap<>();
			SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);
			branchTagSelector.put("branch tag", simpleMessageResolver.getMessage("scm.branches-and-tags.label", "Branches and Tags"));
			branchTagSelector.put("branch", simpleMessageResolver.getMessage("scm.branches.label", "Branches"));
			branchTagSelector.put("tag", simpleMessageResolver.getMessage("scm.tags.label", "Tags"));
			model.addAttribute("branchTagSelector", branchTagSelector);


			try {
				List<ScmSymbol> tagsAndBranchesOfRepository = this.scmRepositoryManager.findSymbolsContainingCommit(commit.getRepository(), commit.getRevision());

				List<ScmSymbol> filteredTagsBranches = tagsAndBranchesOfRepository;

				// When both flags are set, the full list is used unchanged. Otherwise only tags,
				// or only branches, are copied into a new list. When both flags are false, the
				// else branch keeps the branches.
				if (!form.isShowTags() || !form.isShowBranches()) {
					filteredTagsBranches = new ScmSymbolList(tagsAndBranchesOfRepository.size());
					if (form.isShowTags()) { // only tags
						CollectionUtils.select(tagsAndBranchesOfRepository, ScmSymbolList.ONLY_TAGS, filteredTagsBranches);
					} else { // only branches
						CollectionUtils.select(tagsAndBranchesOfRepository, ScmSymbolList.ONLY_BRANCHES, filteredTagsBranches);
					}
				}

				model.addAttribute("tagsAndBranches", filteredTagsBranches);
			} catch (ScmException ex) {
				logger.warn(ex.toString(), ex);
			}
		}
	}

	private BrowseBranchesAndTagsForm bindBrowseBranchesAndTagsForm(HttpServletRequest request) {
		BrowseBranchesAndTagsForm command = new BrowseBranchesAndTagsForm();

		WebDataBinder binder = new WebDataBinder(command);
		binder.bind(new ServletRequestParameterPropertyValues(request));
		return command;
	}

	/**
	 * Finds the submodule links in which this commit's repository is the sub repository and keeps
	 * only those pinned at this commit's revision. It then groups them by super repository id for
	 * the "supermodules" entry. For example, two links from repository 7 and one from 9 give
	 * {7=[a, b], 9=[c]}.
	 */
	private void provideSubmoduleData(UserDto user, Model model, final ScmChangeSetDto commit) {
		ScmRepositoryDto repository = commit.getRepository();
		Predicate linkedToSelectedCommit = new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				if (object instanceof ScmSubmoduleDto) {
					return ((ScmSubmoduleDto)object).getRevision().equals(commit.getRevision());
				}
				return false;
			}
		};
		List<ScmSubmoduleDto> supermodules = this.scmSubmoduleDao.findBySubRepository(user, repository.getId());
		//filter supermodules so that only the ones that are linked to this commit are used
		CollectionUtils.filter(supermodules, linkedToSelectedCommit);

		Map<Integer, List<ScmSubmoduleDto>> branchesAndTagsOfSuper = new HashMap<>();
		for (ScmSubmoduleDto sup : supermodules) {
			List<ScmSubmoduleDto> repoAndTagOrBranch = branchesAndTagsOfSuper.get(sup.getSuperRepository().getId());
			if (repoAndTagOrBranch == null) {
				repoAndTagOrBranch = new ArrayList<>();
				branchesAndTagsOfSuper.put(sup.getSuperRepository().getId(), repoAndTagOrBranch);
			}
			repoAndTagOrBranch.add(sup);
		}
		model.addAttribute("supermodules", branchesAndTagsOfSuper);
	}

	/**
	 * Walks merges backwards, starting from the commit's repository. For each repository it looks
	 * up the change set carrying the first modified file's new revision, records it, and then
	 * moves to the repository named first in that change set's merged-from list. The walk stops
	 * when no such change set exists or when the change set was not merged. Each visited
	 * repository is added to mergeChain before its lookup, so mergeChain can hold one more entry
	 * than chainMap. Nothing is added when the commit has no modified file.
	 */
	private void addMergeChainToModel(Model model, final ScmChangeSetDto commit) {
		final List<ScmRepositoryDto> mergeChain = new ArrayList<>();
		final Map<ScmRepositoryDto, ScmChangeSetDto>  chain = new HashMap<>();

		final ScmChangeFileDto firstFile = commit.getFirstModifiedFile();
		if (firstFile != null) {
			String rev = firstFile.getNewRevision();
			for (ScmRepositoryDto repository = commit.getRepository(); repository != null;) {
				mergeChain.add(repository);

				final ScmChangeSetDto dto = this.scmChangeSetDao.findByRevision(null, repository.getId(), rev);
				if (dto == null) {
					break;
				}
				chain.put(repository, dto);

				if (dto.getMergedFrom() == null) {
					break;
				}
				// The first merged-from entry is parsed as a repository id. A null result from
				// findById ends the loop.
				repository = this.scmRepositoryManager.findById( Integer.valueOf((String) dto.getMergedFromList().get(0)) );
			}

			model.addAttribute("mergeChain", mergeChain);
			model.addAttribute("chainMap", chain );
		}
	}

	/**
	 * Editing needs all four of these: a non-anonymous user, the global editing switch in Config,
	 * a managed repository, and the "scm_repository_update_changeset" permission. A null commit or
	 * repository gives false.
	 */
	protected boolean canEdit(UserDto user, ScmChangeSetDto commit) {

		boolean isManagedRepository = commit != null && commit.getRepository() != null && commit.getRepository().isManagedRepository();

		boolean canEdit = !Acl.isAnonymousUser(user)
				&& Config.isScmChangeSetCommitTextEditable()
				&& isManagedRepository
				&& hasPermission(user, commit, "scm_repository_update_changeset");
		return canEdit;
	}

	protected boolean canViewSource(UserDto user, ScmChangeSetDto commit) {
		return hasPermission(user, commit, "scm_repository_browse");
	}

	/**
	 * Checks one named permission on the commit's repository. A null commit gives false without
	 * asking the manager.
	 */
	protected boolean hasPermission(UserDto user, ScmChangeSetDto commit, final String permission) {
		return commit != null && this.scmRepositoryManager.hasUserPermission(user, commit.getRepository(), new String[] { permission });
	}
}
