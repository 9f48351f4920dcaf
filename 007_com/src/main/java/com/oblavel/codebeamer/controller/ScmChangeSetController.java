/*
 * Serves the page for one SCM change set and lets permitted users relink it to tracker items. GET
 * loads the commit through the DAO, where a null result counts as lack of access, and expands a
 * push into its paginated pushed commits. It then fills the model for the JSP through
 * populateModel. populateModel adds edit and browse permissions, the cross-repository merge chain,
 * submodule links and, when the provider supports it, the branches and tags holding each listed
 * commit. POST parses a typed list of task ids and saves the matching tracker items, then
 * redirects to the repository's change set list unless some ids were unknown.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.scm.BrowseBranchesAndTagsForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.ScmSubmoduleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.ScmSubmoduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.util.ArrayList;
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

/**
 * Controller for showing the details of a single change set (aka a Commit).
 *
 */

@Controller
public class ScmChangeSetController {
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
	 * A null from findById is reported as an access failure rather than "not found", so callers
	 * never receive a null commit.
	 */
	protected ScmChangeSetDto getChangeSet(final UserDto user, final Integer commitId) throws AccessRightsException {
		final ScmChangeSetDto commit = scmChangeSetDao.findById(user, commitId);

		if (commit == null) {
			throw new AccessRightsException("User " + user + " has no access to commit: " + commitId);
		}

		return commit;
	}

	@RequestMapping(value = "/proj/scm/sccChangeSet", method = RequestMethod.GET)
	public String viewChangeSet(HttpServletRequest request, HttpServletResponse response, @RequestParam("commit_id") Integer commitId, Model model) throws AccessRightsException {
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		final UserDto user = ControllerUtils.getCurrentUser(request);
		ScmChangeSetDto commit = getChangeSet(user, commitId);

		// The page number is read from the "pageNumber" request parameter and the page size comes
		// from configuration.
		final PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request, "", Config.getItemsPerPage(), "pageNumber");

		// For a push, meaning a change set with children, this is the list of pushed change sets;
		// otherwise it is only the commit itself.
		List<ScmChangeSetDto> commits = getCommitsToProcess(user, commit);

		PaginatedDtoList<ScmChangeSetDto> result = PaginatedDtoList.getPage(commits, page);

		// Branch info is added only to commits on the current page; a provider failure is logged
		// and the page still renders without it.
		try {
			scmRepositoryManager.addBranchInfoToDtos(result.getList());
		} catch (ScmException e) {
			logger.warn("Unable to retreive branch info from scm provider", e);
		}

		// populateModel writes scmTask into the commit it gets, so it is handed the object
		// returned by clone() rather than the instance from the DAO.
		commit = (ScmChangeSetDto) commit.clone();

		populateModel(request, user, commit, model);

		return "/sources/sccChangeSet.jsp";
	}

	@RequestMapping(value = "/proj/scm/sccChangeSet", method = RequestMethod.POST)
	public String updateChangeSet(HttpServletRequest request, HttpServletResponse response, @RequestParam("commit_id") Integer commitId,
				@RequestParam("scmTask") String scmTask, Model model, @ModelAttribute("commit") ScmChangeSetDto commit, BindingResult result) throws AccessRightsException {
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		final UserDto user = ControllerUtils.getCurrentUser(request);

		// The bound form object is replaced by a fresh load, so only the scmTask parameter
		// influences what is saved; any other posted commit fields are dropped.
		commit = getChangeSet(user, commitId);

		// Without edit rights nothing is changed and the user is simply redirected.
		if (canEdit(user, commit)) {
			commit.setModifier(user);

			final Set<Integer> taskIds = new HashSet<Integer>();
			final String taskIdString = StringUtils.trimToEmpty(scmTask);
			// Ids may be separated by spaces, commas, semicolons, colons or pipes. For example,
			// "12, 15;x" yields {12, 15}, because "x" makes Integer.valueOf throw and is skipped,
			// and repeated ids collapse in the set.
			final StringTokenizer parser = new StringTokenizer(taskIdString, " ,;:|");

			while (parser.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(parser.nextToken());

				try {
					taskIds.add(Integer.valueOf(token));
				} catch (Exception e) {
					// ignored
				}
			}

			final List<TrackerItemDto> tasks = trackerItemDao.findById(taskIds);

			// Finding fewer items than distinct ids means some ids do not exist. Removing the
			// found ids leaves only the unknown ones: {12, 15} with only 12 found reports "15".
			// The page is then re-rendered with an error and nothing is saved.
			if (tasks.size() < taskIds.size()) {
				taskIds.removeAll(PersistenceUtils.grabIds(tasks));

				GlobalMessages.getInstance(request).error("scm.commit.edit.invalid.issues", StringUtils.join(taskIds, ","));

				populateModel(request, user, commit, model);
				return "/sources/sccChangeSet.jsp";
			} else {
				// An empty or fully blank input clears all links by storing an empty set.
				commit.setTrackerItems((tasks != null && tasks.size() > 0 ? new HashSet<TrackerItemDto>(tasks) : Collections.<TrackerItemDto> emptySet()));
				scmChangeSetDao.update(commit);
			}
		}

		return redirectBackToRepository(commit);
	}

	/**
	 * Spring prefers this mapping over updateChangeSet when the "_cancel" parameter is present, so
	 * cancelling only checks access and redirects without saving.
	 */
	@RequestMapping(value = "/proj/scm/sccChangeSet", method = RequestMethod.POST, params = "_cancel")
	public String cancelEdit(HttpServletRequest request, HttpServletResponse response, @RequestParam("commit_id") Integer commitId, Model model) throws AccessRightsException {
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ScmChangeSetDto commit = scmChangeSetDao.findById(user, commitId);

		if (commit == null) {
			throw new AccessRightsException("User " + user + " has no access to commit: " + commitId);
		}

		return redirectBackToRepository(commit);
	}

	private String redirectBackToRepository(ScmChangeSetDto commit) {
		// Requires the commit to have a repository; the target is that repository's URL link
		// followed by "/changesets".
		return "redirect:" + commit.getRepository().getUrlLink() + "/changesets";
	}

	private void populateModel(HttpServletRequest request, final UserDto user, final ScmChangeSetDto commit, Model model) {
		// scmTask is rebuilt from the linked item ids, so items 12 and 15 give "12, 15". On the
		// invalid-id error path, this replaces what the user typed with the stored links.
		commit.setScmTask(StringUtils.join(PersistenceUtils.grabIds(commit.getTrackerItems()), ", "));
		model.addAttribute("canEdit", Boolean.valueOf(canEdit(user, commit)));
		model.addAttribute("canViewSource", Boolean.valueOf(canViewSource(user, commit)));

		// The commit alone is exposed as "commits", separately from the paginated pushed commits
		// added further down.
		model.addAttribute("commits", Collections.singletonList(commit));
		model.addAttribute("repository", commit.getRepository());
		model.addAttribute("commit", commit);
		model.addAttribute("hideFilters", Boolean.TRUE);
		model.addAttribute("hideContextMenu", Boolean.TRUE);

		// The repository's provider controller decides whether the submodule and branch/tag
		// sections are filled.
		final ScmRepositoryController controller = scmRepositoryManager.getController(commit.getRepository());
		boolean supportSubmodules = controller.hasSubmodulesSupport();
		model.addAttribute("supportSubmodules", supportSubmodules);
		model.addAttribute("supportTags", controller.isBranchAndTagMetaSupported());

		addMergeChainToModel(model, commit);

		if (supportSubmodules) {
			provideSubmoduleData(user, model, commit);
		}

		// The pushed commits are recomputed here and sliced with the same request page as in
		// viewChangeSet.
		List<ScmChangeSetDto> commits = getCommitsToProcess(user, commit);

		final PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request, "", Config.getItemsPerPage(), "pageNumber");
		final PaginatedDtoList<ScmChangeSetDto> result = PaginatedDtoList.getPage(commits, page);
		commits = result.getList();

		if (controller.isBranchAndTagMetaSupported()) {
			BrowseBranchesAndTagsForm form = bindBrowseBranchesAndTagsForm(request);
			model.addAttribute("command", form);

			// LinkedHashMap keeps the three selector options in the order they are put. Each label
			// falls back to the given English text when no message is defined.
			Map<String, String> branchTagSelector = new LinkedHashMap<>();
			SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);
			branchTagSelector.put("branch tag", simpleMessageResolver.getMessage("scm.branches-and-tags.label", "Branches and Tags"));
			branchTagSelector.put("branch", simpleMessageResolver.getMessage("scm.branches.label", "Branches"));
			branchTagSelector.put("tag", simpleMessageResolver.getMessage("scm.tags.label", "Tags"));
			model.addAttribute("branchTagSelector", branchTagSelector);

			try {
				final Map<ScmChangeSetDto, List<ScmSymbol>> tagsAndBranchesByCommit = new HashMap<ScmChangeSetDto, List<ScmSymbol>>();

				for (ScmChangeSetDto current : commits) {
					// Each commit on the current page gets one provider lookup, so the cost grows
					// with the page size.
					final List<ScmSymbol> tagsAndBranchesOfRepository = scmRepositoryManager.findSymbolsContainingCommit(current.getRepository(), current.getRevision());

					List<ScmSymbol> filteredTagsBranches = tagsAndBranchesOfRepository;

					// With both tags and branches shown, the list is used unfiltered; otherwise
					// only tags are kept if tags are shown, and only branches in every other case,
					// including when neither is selected.
					if (!form.isShowTags() || !form.isShowBranches()) {

						filteredTagsBranches = new ScmSymbolList(tagsAndBranchesOfRepository.size());

						if (form.isShowTags()) {
							CollectionUtils.select(tagsAndBranchesOfRepository, ScmSymbolList.ONLY_TAGS, filteredTagsBranches);
						} else {
							CollectionUtils.select(tagsAndBranchesOfRepository, ScmSymbolList.ONLY_BRANCHES, filteredTagsBranches);
						}
					}

					tagsAndBranchesByCommit.put(current, filteredTagsBranches);
				}

				model.addAttribute("tagsAndBranches", tagsAndBranchesByCommit);
			} catch (ScmException ex) {
				logger.warn(ex.toString(), ex);
			}
		}

		// Only for a push are the paginated list and its full count exposed, and the page is
		// stored back on the request.
		if (ScmChangeSetDto.PUSH.equals(commit.getType())) {
			ControllerUtils.setCurrentPage(request, result);

			model.addAttribute("pushedCommits", result);
			model.addAttribute("commitCount", Integer.valueOf(result.getFullListSize()));
		}
	}

	/**
	 * Binds every request parameter onto a new form by property name; binding errors are not
	 * inspected.
	 */
	private BrowseBranchesAndTagsForm bindBrowseBranchesAndTagsForm(HttpServletRequest request) {
		final BrowseBranchesAndTagsForm command = new BrowseBranchesAndTagsForm();
		final WebDataBinder binder = new WebDataBinder(command);
		binder.bind(new ServletRequestParameterPropertyValues(request));
		return command;
	}

	/**
	 * Finds submodule entries of other repositories that reference this repository and keeps those
	 * pinned to this commit's revision. It then groups them under the id of their super
	 * repository.
	 */
	private void provideSubmoduleData(final UserDto user, Model model, final ScmChangeSetDto commit) {
		final ScmRepositoryDto repository = commit.getRepository();

		final Predicate linkedToSelectedCommit = new Predicate() {

			@Override
			public boolean evaluate(Object object) {
				if (object instanceof ScmSubmoduleDto) {
					// Each entry's revision must be non-null, since equals is called on it.
					return ((ScmSubmoduleDto) object).getRevision().equals(commit.getRevision());
				}

				return false;
			}

		};

		List<ScmSubmoduleDto> supermodules = scmSubmoduleDao.findBySubRepository(user, repository.getId());

		// CollectionUtils.filter removes non-matching entries in place, so the DAO's list must be
		// modifiable.
		CollectionUtils.filter(supermodules, linkedToSelectedCommit);

		final Map<Integer, List<ScmSubmoduleDto>> branchesAndTagsOfSuper = new HashMap<Integer, List<ScmSubmoduleDto>>();

		for (ScmSubmoduleDto sup : supermodules) {
			List<ScmSubmoduleDto> repoAndTagOrBranch = branchesAndTagsOfSuper.get(sup.getSuperRepository().getId());

			if (repoAndTagOrBranch == null) {
				repoAndTagOrBranch = new ArrayList<ScmSubmoduleDto>();
				branchesAndTagsOfSuper.put(sup.getSuperRepository().getId(), repoAndTagOrBranch);
			}

			repoAndTagOrBranch.add(sup);
		}

		model.addAttribute("supermodules", branchesAndTagsOfSuper);
	}

	private List<ScmChangeSetDto> getCommitsToProcess(final UserDto user, final ScmChangeSetDto commit) {
		// A null or empty children collection marks an ordinary commit rather than a push.
		if (commit.getChildren() != null && !commit.getChildren().isEmpty()) {
			return scmChangeSetDao.findPushedChangeSets(user, commit);
		} else {
			return Collections.singletonList(commit);
		}
	}

	/**
	 * Walks the merge chain using the first modified file's new revision. In each repository it
	 * looks up the change set with that revision, and if that change set was merged from elsewhere
	 * it moves to the repository of its first mergedFrom entry. The last repository is listed in
	 * mergeChain even when no change set was found there, but only found ones enter chainMap.
	 * Nothing is added when the commit has no modified file.
	 */
	private void addMergeChainToModel(Model model, ScmChangeSetDto commit) {
		final List<ScmRepositoryDto> mergeChain = new ArrayList<ScmRepositoryDto>();
		final Map<ScmRepositoryDto, ScmChangeSetDto> chain = new HashMap<ScmRepositoryDto, ScmChangeSetDto>();

		ScmChangeFileDto firstFile = commit.getFirstModifiedFile();

		if (firstFile != null) {
			final String rev = firstFile.getNewRevision();
			ScmRepositoryDto repository = commit.getRepository();

			while (repository != null) {
				mergeChain.add(repository);

				ScmChangeSetDto dto = scmChangeSetDao.findByRevision(null, repository.getId(), rev);

				if (dto != null) {
					chain.put(repository, dto);
				} else {
					break;
				}

				if (dto.getMergedFrom() != null) {
					// Only the first merge source is followed, and its entry is parsed as a
					// repository id.
					repository = scmRepositoryManager.findById(Integer.valueOf(dto.getMergedFromList().get(0)));
				} else {
					break;
				}
			}

			model.addAttribute("mergeChain", mergeChain);
			model.addAttribute("chainMap", chain);
		}
	}

	/**
	 * @return true if the current change set can be edited.
	 */
	public boolean canEdit(UserDto user, ScmChangeSetDto commit) {
		// Editing requires all of the following: text editing enabled in configuration, a
		// non-anonymous user, a commit with a repository, and a project that is present, not
		// disabled, not closed and not deleted. Beyond that, the user needs either the
		// update-changeset permission, or to be the submitter with the update-own permission. Each
		// failed check logs its reason at debug level.
		boolean canEdit = false;

		if (Config.isScmChangeSetCommitTextEditable()) {
			if (user != null && !Config.isAnonymousUser(user)) {
					if (commit != null && commit.getRepository() != null) {
						final ProjectDto project = commit.getProject();

						// Comparing with Boolean.TRUE treats a null disabled flag as enabled.
						if (project != null && !Boolean.TRUE.equals(project.isDisabled()) && !project.isClosed() && !project.isDeleted()) {
							if (hasPermission(user, commit, ScmRepositoryPermission.scm_repository_update_changeset)) {
								canEdit = true;
							} else if (IdentifiableDto.equals(commit.getSubmitter(), user) && hasPermission(user, commit, ScmRepositoryPermission.scm_repository_update_changeset_own)) {
								canEdit = true;
							} else {
								if (logger.isDebugEnabled()) {
									logger.debug("canEdit(" + user + ", " + commit + "): User has no permission to update this change set");
								}
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("canEdit(" + user + ", " + commit + "): Project " + project + " missing/disabled/closed or deleted");
							}
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("canEdit(" + user + ", " + commit + "): Commit has no repository");
						}
					}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("canEdit(" + user + ", " + commit + "): User is missing or anonymous");
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("canEdit(" + user + ", " + commit + "): <scc scm-change-set-text-editable=\"false\"> in (my-)general.xml");
			}
		}

		return canEdit;
	}

	protected boolean canViewSource(UserDto user, ScmChangeSetDto commit) {
		return hasPermission(user, commit, ScmRepositoryPermission.scm_repository_browse);
	}

	protected boolean hasPermission(UserDto user, ScmChangeSetDto commit, ScmRepositoryPermission permission) {
		// A null commit yields false without asking the repository manager.
		return commit != null && scmRepositoryManager.hasUserPermission(user, commit.getRepository(), permission);
	}
}
