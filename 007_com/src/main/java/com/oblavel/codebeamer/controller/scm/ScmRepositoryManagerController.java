/*
 * Spring MVC controller behind a project's repository list, the single-repository page with its
 * tabs, AJAX file listings and diffs, permission and notification updates, and REST-style lookup,
 * change-log scan and repair endpoints. Page handlers first run the robot guard, resolve the
 * current user and repository, then fill the Spring Model that the JSP views read. The repository
 * page shows one tab at a time: populateSelectedTab asks the Module enum which tabs the user may
 * see, and the chosen constant calls back into a private view method of this controller.
 * ScmRepositoryModelBuilder arranges a project's repositories into a fork tree of
 * ScmRepositoryModel objects with last push and commit dates. The id, name and project lookups are
 * shared by the scan and repair endpoints, so an unknown repository ends in
 * ResourceNotFoundException before any scan or repair starts.
 */
package com.oblavel.codebeamer.controller.scm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmPullRequestManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.scm.jobs.AbstractRepositorySynchJob;
import com.oblavel.codebeamer.manager.scm.jobs.RepositorySynchState;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.ScmSubmoduleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.UserKeyDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetStatsDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.ScmSubmoduleDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.PathParts;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.chain.AbstractScmAdapter;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.table.RoleDecorator;
import com.oblavel.codebeamer.ui.view.table.ScmBrowseDecorator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;
import com.oblavel.codebeamer.utils.diff.MultiDiffFetcher;
import com.oblavel.codebeamer.utils.diff.UniDiffParser;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.util.ParamEncoder;
import org.ditchnet.jsp.taglib.tabs.handler.TabContainerTag;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.ServletRequestParameterPropertyValues;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

/**
 * This controller provides features for managing SCM repositories
 */
@Controller
public class ScmRepositoryManagerController {

	/**
	 * Also used by the Module enum constants, which log from their isVisible overrides through
	 * this static field.
	 */
	private static final Logger logger = Logger.getLogger(ScmRepositoryManagerController.class);

	/**
	 * Page size of the pull request list; viewPullRequests also passes it as the limit of the
	 * rating lookup for the shown page.
	 */
	private static final int DEFAULT_PAGE_SIZE = 10;
	/**
	 * Branch-or-tag filter value, compared ignoring case, that viewChangesets replaces with an
	 * empty string before querying.
	 */
	private static final String ALL_VALUE = "all";

	/**
	 * Lets viewPermissions add the permission data that the tracker controller builds for this
	 * repository to the same model.
	 */
	@Autowired
	private TrackerController trackerController;

	/**
	 * Supplies the paged pull request items for the pullrequests tab.
	 */
	@Autowired
	private ScmPullRequestManager pullRequestManager;

	/**
	 * Package-private; the inner ScmRepositoryModelBuilder reads this outer field for its project
	 * lookup, while its own injected copy goes into each ScmRepositoryModel.
	 */
	@Autowired
	ScmRepositoryManager scmRepositoryManager;

	/**
	 * Used for subscriber lookups on the notifications tab and for the REST list endpoints by
	 * type, project or managed state.
	 */
	@Autowired
	ScmRepositoryDao scmRepositoryDao;

	/**
	 * Source of change-set statistics, change-set pages, per-entry commits on file listings, and
	 * the last push and commit dates used by the model builder.
	 */
	@Autowired
	private ScmChangeSetDao scmChangeSetDao;

	/**
	 * Answers which of the listed repositories the current user has subscribed to.
	 */
	@Autowired
	private SubscriptionManager subscriptionManager;

	/**
	 * Only consulted by isUserMissingSSHKey to see whether the user has stored any key.
	 */
	@Autowired
	private UserKeyDao userKeyDao;

	/**
	 * Resolves the user name typed into the change-set filter and lists the users of a project for
	 * the notifications tab.
	 */
	@Autowired
	private UserDao userDao;

	/**
	 * Fetches several file diffs in one call for renderChangeFileDiff.
	 */
	@Autowired
	private MultiDiffFetcher multiDiffFetcher;

	/**
	 * Looks up submodule links in both directions for the branches and tags tab.
	 */
	@Autowired
	private ScmSubmoduleDao scmSubmoduleDao;

	/**
	 * Resolves a project from a path segment that may hold either its id or its name.
	 */
	@Autowired
	private ProjectController projectController;

	/**
	 * Only used to expose the id of the role named Project Admin to the repository page.
	 */
	@Autowired
	private RoleDao roleDao;

	/**
	 * Loads rating statistics for the pull requests shown on one page.
	 */
	@Autowired
	private ObjectRatingDao objectRatingDao;

	/**
	 * Entry point for /proj/scm/repositories
	 *
	 * Displays all repositories in the given project.
	 *
	 * @param request
	 * @param response
	 * @param projectId
	 * @return
	 */
	@RequestMapping(value = "/proj/scm/repositories", method = RequestMethod.GET)
	public String viewScmRepositories(HttpServletRequest request,
									  HttpServletResponse response,
									  @RequestParam("proj_id") Integer projectId,
									  Model model) {

		// When the robot guard reports a deny, the handler returns null and builds no model; the
		// same guard opens most page and AJAX handlers in this controller.
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		// These repositories feed only the subscription lookup; the builder below loads and
		// indexes the project's repositories itself.
		List<ScmRepositoryDto> repositories = scmRepositoryManager.findByProject(user, projectId);

		// The builder is exposed to the view under repositoryModelBuilder, where its tree of
		// top-level repositories and forks is rendered.
		ScmRepositoryModelBuilder repositoryModelBuilder = new ScmRepositoryModelBuilder(projectId, repositories, request);
		model.addAttribute("repositoryModelBuilder", repositoryModelBuilder);

		// Runs after the builder so the subscription map matches the same repository list that was
		// shown.
		populateSubscriptions(user, repositories, model);

		return "/scm/repository-manager.jsp";
	}

	/**
	 * Puts the user's subscriptions for the given repositories, keyed by integer id, into the
	 * model under entitySubscriptions, but only if no such attribute exists yet. On the repository
	 * page the forks tab runs first with the repository plus all its forks, so that wider map is
	 * kept and the later call for the single repository does nothing.
	 */
	private void populateSubscriptions(UserDto user, List<ScmRepositoryDto> repositories, Model model) {

		if (model.containsAttribute("entitySubscriptions")) {
			logger.info("Subscriptions are already populated!");
			return;
		}

		// One lookup covers the whole list; repositories without a subscription are simply absent
		// from the returned map.
		Map<Integer, SubscriptionDto> entitySubscriptions = subscriptionManager.findSubscriptionsByUserAndEntities(user, EntityCache.REPOSITORY_TYPE, repositories);
		model.addAttribute("entitySubscriptions", entitySubscriptions);
	}


	/**
	 * Copies request parameters onto matching bean properties of the given command with a fresh
	 * WebDataBinder and returns that same instance, so callers can bind and assign in one step. No
	 * validator is invoked here.
	 */
	private <T> T bindCommandBean(HttpServletRequest request, T command) {
		WebDataBinder binder = new WebDataBinder(command);
		binder.bind(new ServletRequestParameterPropertyValues(request));
		return command;
	}

	/**
	 * This class prepares models for displaying the repositories.
	 *
	 */
	public class ScmRepositoryModelBuilder {

		/**
		 * Instances are created with new inside request handlers, so this field is set by the
		 * ControllerUtils.autoWire call in the constructor rather than by Spring directly;
		 * buildModelTree hands it to every ScmRepositoryModel.
		 */
		@Autowired
		private ScmRepositoryManager _scmRepositoryManager;

		/**
		 * Roots of the fork tree, filled last in the constructor by buildModelTree.
		 */
		private List<ScmRepositoryModel> topLevelRepositoriesModel;
		/**
		 * Maps a parent repository id to its direct forks in project order; filled by
		 * groupReposByParent and read by buildModelTree while recursing.
		 */
		private Map<Integer, List<ScmRepositoryDto>> parentToChildMap = new HashMap<Integer, List<ScmRepositoryDto>>();
		/**
		 * Every model built, keyed by repository id, at any depth of the tree, so getModel finds
		 * forks as well as roots.
		 */
		private Map<Integer, ScmRepositoryModel> modelMap = new HashMap<Integer, ScmRepositoryModel>();
		/**
		 * Keyed by repository id; a repository with no recorded push has no entry, and its model
		 * then gets a null date.
		 */
		private Map<Integer, Date> lastPushDates;
		/**
		 * Keyed by repository id like lastPushDates; missing entries leave the model's last
		 * change-set date null.
		 */
		private Map<Integer, Date> lastChangeSetDates;
		/**
		 * Index of all repositories of the project; groupReposByParent uses it to decide whether a
		 * template id points inside the project.
		 */
		private Map<Integer, ScmRepositoryDto> allRepositoriesIndexedById;

		/**
		 * Builds hierarchical models for the repositories in the give project.
		 *
		 * @param projectId
		 * @param repository
		 * @param request
		 */
		public ScmRepositoryModelBuilder(Integer projectId, ScmRepositoryDto repository, HttpServletRequest request) {
			// Wraps the single repository in a one-element list; the tree itself is still built
			// from the project's repositories loaded in the other constructor.
			this(projectId, Arrays.asList(new ScmRepositoryDto[] { repository }), request);
		}

		/**
		 * Builds hierarchical models for the repositories in the give project.
		 *
		 * @param projectId
		 * @param repositories
		 * @param request
		 */
		public ScmRepositoryModelBuilder(Integer projectId, List<ScmRepositoryDto> repositories, HttpServletRequest request) {
			super();

			// The current user scopes every repository lookup made while building.
			UserDto user = ControllerUtils.getCurrentUser(request);

			// Must run before buildModelTree, which passes the injected _scmRepositoryManager into
			// each model.
			ControllerUtils.autoWire(this, request);

			// Loads every repository of the project visible to the user; this, not the list handed
			// in, is the input of the tree.
			List<ScmRepositoryDto> allRepositoriesInProject = scmRepositoryManager.findByProject(user, projectId);
			// The index has to exist before groupReposByParent runs, since that method checks
			// parent ids against it.
			allRepositoriesIndexedById = PersistenceUtils.createLookupMap(allRepositoriesInProject);

			// Also fills parentToChildMap as a side effect, which buildModelTree later reads.
			List<ScmRepositoryDto> topLevelDtos = groupReposByParent(user, allRepositoriesInProject);

			// With the Derby provider a failure of the push-date query is logged and the query
			// runs once more; a second failure propagates out of the constructor.
			if (DatabaseProviderFactory.isDerbyProvider()) {
				try {
					lastPushDates = scmChangeSetDao.findLastPushDateByRepositories(allRepositoriesInProject);
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
					lastPushDates = scmChangeSetDao.findLastPushDateByRepositories(allRepositoriesInProject);
				}
			} else {
				lastPushDates = scmChangeSetDao.findLastPushDateByRepositories(allRepositoriesInProject);
			}

			// Both date maps cover all repositories of the project, so forks at any depth get
			// their dates.
			lastChangeSetDates = scmChangeSetDao.findLastCommitDateByRepositories(allRepositoriesInProject);
			// Runs last because it reads parentToChildMap and both date maps filled above.
			topLevelRepositoriesModel = buildModelTree(topLevelDtos, request.getLocale());
		}

		/**
		 * Creates one model per repository and recurses into its forks through parentToChildMap,
		 * so the tree is built depth first and every model also lands in modelMap. Example: A with
		 * forks B and C, and B with fork D, gives [A{forks: [B{forks: [D]}, C]}] and a modelMap of
		 * four entries.
		 */
		private List<ScmRepositoryModel> buildModelTree(List<ScmRepositoryDto> repositories, Locale locale) {
			List<ScmRepositoryModel> result = new ArrayList<ScmRepositoryModel>();

			// A repository without forks has no entry in parentToChildMap, so the recursive call
			// gets null and returns an empty fork list.
			if (repositories == null) {
				return result;
			}

			for (ScmRepositoryDto repo : repositories) {
				ScmRepositoryModel model = new ScmRepositoryModel(repo, _scmRepositoryManager, locale);

				// A template id pointing outside the project finds nothing in the index, leaving
				// the parent DTO null.
				if (repo.getTemplateId() != null) {
					model.setParentDto(allRepositoriesIndexedById.get(repo.getTemplateId()));
				}


				List<ScmRepositoryDto> childDtos = parentToChildMap.get(repo.getId());
				model.setForks(buildModelTree(childDtos, locale));
				model.setLastPushDate(lastPushDates.get(repo.getId()));
				model.setLastChangeSetDate(lastChangeSetDates.get(repo.getId()));

				result.add(model);
				// Keyed by id, so a repository reached twice keeps only the model built last.
				modelMap.put(repo.getId(), model);
			}

			return result;
		}

		/**
		 * Splits repositories into top-level ones (no template id, or a parent not in the list) and
		 * forks, which go into parentToChildMap under their parent id. Input order is kept in both.
		 */
		private List<ScmRepositoryDto> groupReposByParent(UserDto user, List<ScmRepositoryDto> repositories) {
			List<ScmRepositoryDto> topLevelRepositories = new ArrayList<ScmRepositoryDto>(repositories.size());

			// Example: ids 1 (no template), 2 (template 1) and 3 (template 9, not in the project)
			// give the top-level list [1, 3] and parentToChildMap {1: [2]}.
			for (ScmRepositoryDto repo : repositories) {
				Integer parentId = repo.getTemplateId();
				if (parentId != null && allRepositoriesIndexedById.containsKey(parentId)) {
					List<ScmRepositoryDto> reposWithSameParent = parentToChildMap.get(parentId);
					if (reposWithSameParent == null) {
						reposWithSameParent = new ArrayList<ScmRepositoryDto>();
						parentToChildMap.put(parentId, reposWithSameParent);
					}

					reposWithSameParent.add(repo);
				} else {
					topLevelRepositories.add(repo);
				}
			}

			// If every repository is a fork of another one in this list, the whole list is returned
			// so each one becomes a root.
			if (topLevelRepositories.isEmpty()) {
				return repositories;
			} else {
				return topLevelRepositories;
			}
		}

		/**
		 * Gets all top-level (has no parents) repositories in the given project. Top-level repos form a tree-like structure.
		 *
		 * @return
		 */
		public List<ScmRepositoryModel> getTopLevelRepositories() {
			return topLevelRepositoriesModel;
		}

		/**
		 * Holds the models of all repositories in the tree, forks included, keyed by repository
		 * id.
		 */
		public Map<Integer, ScmRepositoryModel> getModelMap() {
			return modelMap;
		}

		/**
		 * Returns null for a repository that is not part of the project's tree.
		 */
		public ScmRepositoryModel getModel(ScmRepositoryDto repo) {
			return modelMap.get(repo.getId());
		}

		public ScmRepositoryModel getModel(Integer repoId) {
			return modelMap.get(repoId);
		}

		/**
		 * Counts every repository in the tree, forks at any depth included, not only the top-level
		 * ones.
		 */
		public int getNumOfRepositories() {
			return modelMap.size();
		}

		@Override
		public String toString() {
			// Lists all fields reflectively, including the date maps and the model map.
			return ReflectionToStringBuilder.toString(this);
		}

	}

	/**
	 * Shows one repository page: loads the repository or answers not found, builds the project's
	 * fork tree, fills the selected tab unless a synchronization is running, and adds clone and
	 * push rights, the SSH key hint, subscriptions and a history entry.
	 */
	@RequestMapping(value = "/proj/scm/repository", method = RequestMethod.GET)
	public String viewScmRepository(HttpServletRequest request,
									HttpServletResponse response,
									@RequestParam("repositoryId") Integer repositoryId,
									Model model) throws IOException {

		// When the robot guard denies the request the handler returns null before any lookup.
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		ScmRepositoryDto repo = scmRepositoryManager.findById(user, repositoryId);
		// A null result from findById ends the request with ResourceNotFoundException instead of
		// an empty page.
		if (repo == null) {
			throw new ResourceNotFoundException("/repository/" + repositoryId);
		}

		Integer projectId = repo != null && repo.getProject() != null ? repo.getProject().getId() : null;

		// The tree covers the whole project, so this repository's model knows its parent and forks
		// and its pull sources and push destinations.
		ScmRepositoryModelBuilder repositoryModelBuilder = new ScmRepositoryModelBuilder(projectId, Arrays.asList(new ScmRepositoryDto[] { repo }), request);
		model.addAttribute("repositoryModelBuilder", repositoryModelBuilder);

		ScmRepositoryModel repoModel = repositoryModelBuilder.getModel(repo);
		model.addAttribute("repositoryModel", repoModel);
		model.addAttribute("repository", repo);

		ServletContext servletContext = request.getSession().getServletContext();
		// While a synchronization of this repository is running, its state is put in the model and
		// no tab content is loaded at all.
		RepositorySynchState repoSynchState = AbstractRepositorySynchJob.getSynchronizationsRunning(servletContext, repo);
		if (repoSynchState != null) {
			model.addAttribute("repoSynchState", repoSynchState);
		} else {
			// Passing null lets populateSelectedTab read the tab id from the request and fall back
			// as needed.
			populateSelectedTab(request, response, model, repo, repoModel, null);
		}

		boolean canClone = scmRepositoryManager.hasUserPermission(user, repo, ScmRepositoryPermission.scm_repository_clone);
		model.addAttribute("canClone", canClone);

		// Push is only reported when clone is granted as well; without clone canPush is false
		// whatever the push permission.
		boolean canPush = canClone && scmRepositoryManager.hasUserPermission(user, repo, ScmRepositoryPermission.scm_repository_push);
		model.addAttribute("canPush", canPush);

		boolean missingSSHKey = false;
		// Only locally managed repositories get the SSH key check, since only their pull and push
		// URLs are inspected.
		if (repo.isLocalManagedRepository()) {
			// The union of pull sources and push destinations is checked; one ssh: URL among them
			// is enough to flag a missing key.
			missingSSHKey = isUserMissingSSHKey(user, CollectionUtils.union(repoModel.getPullSources(), repoModel.getPushDestinations()));
			if (missingSSHKey) {
				// Built from the context path so the link works when the application is deployed
				// under a sub-path.
				String addSSHKeyURL = request.getContextPath() + "/updateaccountsshkeys.spr";

				model.addAttribute("addSSHKeyURL", addSSHKeyURL);
			}
		}

		model.addAttribute("missingSSHKey", missingSSHKey);
		// The id of the role named Project Admin is looked up on every page view and passed to the
		// view.
		model.addAttribute("projAdminRoleId", roleDao.findByName("Project Admin").getId());

		// Does nothing when the forks tab already put a wider subscription map into the model.
		populateSubscriptions(user, Arrays.asList(new ScmRepositoryDto[] { repo }), model);

		// Records the visit for the user together with the repository's project id.
		History.add(user, EntityCache.REPOSITORY_TYPE.intValue(), repo.getId(), null, repo.getProject().getId());

		return "/scm/repository.jsp";
	}

	private boolean isUserMissingSSHKey(UserDto user, Collection<String> urls) {
		if (urls != null && !urls.isEmpty()) {
			// do we have at least one ssh key in CB?
			boolean hasSSHKey = CollectionUtils.isNotEmpty(userKeyDao.findAll(user));

			// A single stored key is enough; the URLs are then not examined.
			if (hasSSHKey) {
				return false;
			}

			for (String url : urls) {
				if (StringUtils.startsWithIgnoreCase(url, "ssh:")) {
					// it has at least one url with the 'ssh:' scheme!
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The tabs of the repository page. The names of the values are used as tab ids.
	 */
	public enum Module {
		/**
		 * Declaration order is the order getVisibleModules returns, so the first constant the user
		 * may see becomes the fallback tab when changesets is hidden.
		 */
		forks(ScmRepositoryPermission.scm_repository_browse) {
			@Override
			public void populate(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model,
								 ScmRepositoryManagerController controller) {
				// Delegates to the controller instance passed in, because enum constants are
				// static and cannot reach the controller's injected fields.
				controller.viewForks(request, repo, repoModel, model);
			}

			@Override
			public boolean isVisible(UserDto user, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {
				// The forks tab is hidden for repositories without forking support, before any
				// permission check runs.
				if (!scmRepositoryManager.isForkingSupported(repo)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Forks tab is not visible, because this is not a DSCM " + repo);
					}
					return false;
				}

				return super.isVisible(user, repo, scmRepositoryManager);
			}
		},

		/**
		 * Also the default tab that populateSelectedTab picks when no valid tab id arrives.
		 */
		changesets(ScmRepositoryPermission.scm_repository_browse) {
			@Override
			public void populate(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model,
								 ScmRepositoryManagerController controller) {
				controller.viewChangesets(request, response, repo, model);
			}
		},
		/**
		 * Passes false for file details, so the page listing gets no per-entry commit map; the
		 * AJAX endpoint fills that later.
		 */
		files(ScmRepositoryPermission.scm_repository_browse) {
			@Override
			public void populate(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model,
								 ScmRepositoryManagerController controller) {
				controller.viewFiles(request, response, repo, model, false);
			}
		},
		/**
		 * Shows a repository's branches and tags, and optionally submodule links, through
		 * viewBranchesAndTags.
		 */
		branchesAndTags(ScmRepositoryPermission.scm_repository_browse) {
			@Override
			public void populate(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model,
								 ScmRepositoryManagerController controller) {
				controller.viewBranchesAndTags(request, response, repo, model);
			}

			@Override
			public boolean isVisible(UserDto user, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {
				// Needs branch and tag metadata support; then the base permission and
				// repository-controller checks apply.
				return scmRepositoryManager.isBranchAndTagMetaSupported(repo) && super.isVisible(user, repo, scmRepositoryManager);
			}
		},
		/**
		 * Shows the repository's pull requests through viewPullRequests.
		 */
		pullrequests(ScmRepositoryPermission.scm_repository_browse) {
			@Override
			public void populate(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model,
								 ScmRepositoryManagerController controller) {
				controller.viewPullRequests(request, repo, model);
			}

			@Override
			public boolean isVisible(UserDto user, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {
				// Like the forks tab, pull requests need forking support on the repository.
				if (!scmRepositoryManager.isForkingSupported(repo)) {
					if (logger.isDebugEnabled()) {
						logger.debug("PullRequests module is not available for repository " + repo + ", because it is not distributed or not local");
					}
					return false;
				}
				return super.isVisible(user, repo, scmRepositoryManager);
			}
		},
		/**
		 * Needs the repository admin permission rather than browse, so ordinary readers never see
		 * it.
		 */
		permissions(ScmRepositoryPermission.scm_repository_admin) {
			@Override
			public void populate(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model,
								 ScmRepositoryManagerController controller) {
				controller.viewPermissions(request, repo, model);
			}
		},
		/**
		 * Also needs the repository admin permission to be listed.
		 */
		notifications(ScmRepositoryPermission.scm_repository_admin) {
			@Override
			public void populate(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model,
								 ScmRepositoryManagerController controller) {
				controller.viewNotifications(request, repo, model);
			}
		},
		statistics(ScmRepositoryPermission.scm_repository_browse) {
			@Override
			public void populate(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model,
								 ScmRepositoryManagerController controller) {
				controller.viewStatistics(request, repo, model);
			}
		};

		/**
		 * Set once per constant; isVisible treats a null value as not visible.
		 */
		private ScmRepositoryPermission requiredPermission;

		Module(ScmRepositoryPermission requiredPermission) {
			this.requiredPermission = requiredPermission;
		}

		public ScmRepositoryPermission getRequiredPermission() {
			return requiredPermission;
		}

		/**
		 * Fills the model for this tab by calling the matching view method of the given
		 * controller.
		 */
		public abstract void populate(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model, ScmRepositoryManagerController controller);

		/**
		 * Visible only when a permission is configured, the user holds it, and the repository's
		 * type controller, if one exists, accepts the module through isVisibleModule; without a
		 * type controller the permission alone decides.
		 */
		public boolean isVisible(UserDto user, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {
			boolean hasPermission = ((getRequiredPermission() != null) && scmRepositoryManager.hasUserPermission(user, repo, getRequiredPermission()));

			if (hasPermission) {
				//Ask the concrete repository type whether this is visible, or not.
				ScmRepositoryController controller = scmRepositoryManager.getController(repo);
				if (controller != null) {
					hasPermission = controller.isVisibleModule(this, user, repo);
				}
			}

			return hasPermission;
		}

		/**
		 * Checks every constant in declaration order and returns those the user may see; the list
		 * is empty when none qualifies.
		 */
		public static List<Module> getVisibleModules(UserDto user, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {
			List<Module> visibleModules = new ArrayList<Module>(10);

			for (Module mod : Module.values()) {
				if (mod.isVisible(user, repo, scmRepositoryManager)) {
					visibleModules.add(mod);
				}
			}

			return visibleModules;
		}
	}

	/**
	 * Chooses and fills one tab. A null module means the first call: the id is read from the
	 * selected tab of the repository tab container and replaced by changesets when blank or
	 * unknown. If that module is hidden, the method calls itself once with changesets if visible,
	 * otherwise with the first visible module; the recursive call always passes a visible name, so
	 * it ends there. Example: files is selected but hidden and changesets is visible, so
	 * changesets is filled.
	 */
	private void populateSelectedTab(HttpServletRequest request, HttpServletResponse response, Model model, ScmRepositoryDto repo, ScmRepositoryModel repoModel, String module) throws IOException {

		final String DEFAULT_MODULE = "changesets";

		if (module == null) {
			module = TabContainerTag.getSelectedTabId(request, "repository");
			logger.info("Seleted module id is:" + module);
			// Validating first keeps Module.valueOf below from failing on an id that names no
			// constant.
			if (StringUtils.isEmpty(module) || !isModuleIdValid(module)) {
				module = DEFAULT_MODULE;
			}
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		List<Module> visibleModules = Module.getVisibleModules(user, repo, scmRepositoryManager);

		// The view checks tab names against this map, so only visible tabs are rendered even when
		// no tab can be filled.
		Map<String, Boolean> visibleModulesMap = new HashMap<String, Boolean>(visibleModules.size());
		for (Module mod : visibleModules) {
			visibleModulesMap.put(mod.name(), Boolean.TRUE);
		}
		model.addAttribute("visibleModulesMap", visibleModulesMap);

		// With no visible tab the module attribute is never set and no view method runs.
		if (visibleModules.isEmpty()) {
			//No modules are available, there is nothing to select.
			return;
		}

		Module targetModule = Module.valueOf(module);

		if (!visibleModules.contains(targetModule)) {
			if (visibleModules.contains(Module.valueOf(DEFAULT_MODULE))) {
				logger.info("Selected module is not visible, selecting default instead");
				populateSelectedTab(request, response, model, repo, repoModel, DEFAULT_MODULE);

				return;
			} else {
				targetModule = visibleModules.get(0);
				logger.info("Selecting first visible module " + targetModule);

				populateSelectedTab(request, response, model, repo, repoModel, targetModule.name());

				return;
			}
		}

		// Fills the model for the chosen tab before the module name is recorded.
		targetModule.populate(request, response, repo, repoModel, model, this);

		// On the recursive paths the inner call sets this attribute, and the outer call returns
		// without overwriting it.
		model.addAttribute("module", module);
	}

	/**
	 * Blank ids are invalid; otherwise the trimmed id must equal a constant name exactly, letter
	 * case included.
	 */
	private boolean isModuleIdValid(String module) {
		module = StringUtils.trimToNull(module);
		if (module == null) {
			return false;
		} else {
			Module[] modules = Module.values();
			for (Module m : modules) {
				if (m.name().equals(module)) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Includes the repository itself and all its forks so subscription flags exist for every row
	 * of the forks tab; this runs before viewScmRepository's own subscription call, which then
	 * leaves the map as is.
	 */
	private void viewForks(HttpServletRequest request, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ArrayList<ScmRepositoryDto> all = new ArrayList<ScmRepositoryDto>();
		all.add(repo);
		all.addAll(repoModel.getAllForks());

		populateSubscriptions(user, all, model);
	}

	/**
	 * Fills the change-set tab: binds the filter form, adds the repository's commit statistics,
	 * queries one page of change sets matching the filters, adds branch and merge information, and
	 * loads branch names for the branch selector when the repository supports them.
	 */
	private void viewChangesets(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, Model model) {
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		// Tells the view whether file links in the commit list may be shown.
		boolean canBrowseFiles = scmRepositoryManager.hasUserPermission(user, repo, ScmRepositoryPermission.scm_repository_browse);

		// The bound form is also the model's command, so the filter inputs redisplay the values
		// just submitted.
		BrowseCommitForm form = bindCommandBean(request, new BrowseCommitForm());
		model.addAttribute("command", form);

		List<ScmChangeSetStatsDto> stats = new ArrayList<ScmChangeSetStatsDto>();
		// Wrapped in a one-element list under commitsStat for the view's table.
		ScmChangeSetStatsDto commitsStat = scmChangeSetDao.findChangeSetStatsByRepository(repo.getId());
		stats.add(commitsStat);
		model.addAttribute("commitsStat", stats);

		int pageNumber = form.getPageNumber();
		int pageSize = form.getPageSize();

		PaginatedDtoList<ScmChangeSetDto> commits = null;

		// Find changeset by revision / comment / file path

		String pattern = StringUtils.trimToNull(form.getCommentRevisionOrFile());
		if (pattern != null) {
			// Example: abc becomes %abc%, so the pattern matches anywhere in a revision, comment
			// or file path.
			pattern = "%" + pattern + "%";
		}

		// Computed from the form's start and end fields in the user's locale; only used below when
		// those fields are not blank.
		DateRange dateRange = form.getDateRange(user, request.getLocale());

		String branchOrTag = form.getBranchOrTag();
		logger.info("Using branch <" + branchOrTag + ">");
		// Matches all, ALL or any other letter case; the empty string then stands for no branch
		// restriction in the query.
		if (branchOrTag != null && branchOrTag.equalsIgnoreCase(ALL_VALUE)) {
			//Ignore the branch or tag parameter.
			branchOrTag = "";
		}

		String userName = StringUtils.trimToNull(form.getUserName());
		Integer userId = null;

		// An unknown user name leaves userId null, but the raw name from the form is still passed
		// to the query.
		if (userName != null) {
			UserDto formUser = userDao.findByName(userName);
			if (formUser != null) {
				userId = formUser.getId();
			}
		}

		// Start and end dates are passed only when the corresponding form field is non-blank,
		// whatever the computed date range holds.
		commits = scmChangeSetDao.findChangeSetPage(
				user,
				repo.getId(),
				form.getMatchingCommitIds(),
				form.getUserName(),
				userId,
				StringUtils.trimToNull(form.getStartDate()) == null ? null : dateRange.getBegin(),
				StringUtils.trimToNull(form.getEndDate()) == null ? null : dateRange.getEnd(),
				pattern,
				branchOrTag,
				pageNumber - 1, // the form's page number is 1-based
				pageSize);

		try {
			// A failure here only logs a warning; the commits are still shown without refreshed
			// branch details.
			scmRepositoryManager.addBranchInfoToDtos(commits.getList());
		} catch (ScmException e) {
			//Ignore this error, because it only means we can't refresh information about the affected branches
			// or the current branch for the dtos
			logger.warn("Couldn't refresh branch infor for dtos", e);
		}

		model.addAttribute("canBrowseFiles", canBrowseFiles);
		model.addAttribute("commits", commits);
		// Decided by the servlet role named after the project permission, not by the repository
		// permissions checked above.
		model.addAttribute("canViewSource", request.isUserInRole(ProjectPermission.scm_view.name()));

		// Passes null when there is no page, which yields empty merge and integration maps.
		addMergedFromInformationToModel(model.asMap(), user, (commits == null) ? null : commits.getList());

		boolean supportsBranchesTagsOnFileListing = scmRepositoryManager.supportsBranchesTagsOnFileListing(repo);
		model.addAttribute("supportsBranches", supportsBranchesTagsOnFileListing);
		// Branch names are loaded only when the form did not already carry them; a lookup failure
		// logs a warning and leaves the branch list unset.
		if (supportsBranchesTagsOnFileListing) {
			try {
				if (form.getBranches() == null) {
					List<String> branches = new ArrayList<String>();
					for (ScmSymbol branch : scmRepositoryManager.findBranchesByRepository(repo)) {
						branches.add(branch.getName());
					}

					form.setBranches(branches);
				}
			} catch (ScmException e) {
				logger.warn("Exception while retrieving branch or tag information", e);
			}
		}
	}

	/**
	 * Adds information about where a commit was merged.
	 *
	 * @param model
	 * @param user
	 * @param commits
	 */
	public static void addMergedFromInformationToModel(Map<String, Object> model, UserDto user, List<ScmChangeSetDto> commits) {
		// Always puts both maps into the model, empty when there are no commits.
		// commitsToRepositories maps a change-set id to the first repository it was merged from;
		// integratedRevisions maps a revision string to the text true for change sets that have an
		// integration record and belong to a fork.
		Map<Integer, ScmRepositoryDto> commitsToRepositories = Collections.emptyMap();

		Map<String, String> integratedChangeSets = Collections.emptyMap();

		if (commits != null && !commits.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);

			commitsToRepositories = new HashMap<Integer, ScmRepositoryDto>(commits.size());
			integratedChangeSets = new HashMap<String, String>(commits.size());

			// A single lookup returns integration ids for all commits on the page, keyed by
			// change-set id.
			Map<Integer, Integer> changeIntegrationIds = ScmChangeSetDaoImpl.getInstance().findChangeIntegrationId(commits);

			for (ScmChangeSetDto changeset : commits) {
				// Resolves the ids of the merged-from list through the entity cache of this user;
				// only the first resolved repository is kept.
				List<ScmRepositoryDto> mergedFrom =
						cache.get(ScmRepositoryDto.class, EntityCache.REPOSITORY_TYPE, PersistenceUtils.grabIdSet(changeset.getMergedFromList()));
				if (mergedFrom != null && mergedFrom.size() > 0) {
					commitsToRepositories.put(changeset.getId(), mergedFrom.get(0));
				}

				if (changeIntegrationIds.get(changeset.getId()) != null) {
					// Only change sets of forks, that is repositories with a template id, are
					// flagged; those of top-level repositories are skipped and logged at debug
					// level.
					if ((changeset.getRepository() != null) && (changeset.getRepository().getTemplateId() != null)) {
						integratedChangeSets.put(changeset.getRevision(), "true");
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("Not showing INTEGRATED flag for top level repositories:" + changeset);
						}
					}
				}
			}
		}

		model.put("commitsToRepositories", commitsToRepositories);
		model.put("integratedRevisions", integratedChangeSets);
	}

	/**
	 * Fills the branches and tags tab: binds the display options, lists tags and then branches,
	 * and when submodules are shown, maps each branch or tag of this repository to the submodules
	 * it contains and to the superrepositories that include it.
	 */
	private void viewBranchesAndTags(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, Model model) {
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return;
		}

		BrowseBranchesAndTagsForm form = bindCommandBean(request, new BrowseBranchesAndTagsForm());

		model.addAttribute("command", form);
		model.addAttribute("repository", repo);

		ScmRepositoryController controller = scmRepositoryManager.getController(repo);

		UserDto user = ControllerUtils.getCurrentUser(request);

		// The repository's type controller is asked directly; without submodule support the option
		// is forced off, whatever the request asked.
		boolean supportSubmodules = controller.hasSubmodulesSupport();
		if (supportSubmodules == false) {
			form.setShowSubModules(false);
		}

		model.addAttribute("supportSubmodules", supportSubmodules);

		// find all branches and tags

		try {

			// Tags are added before branches, so they come first in the list the view receives.
			List<ScmSymbol> branchesAndTags = new ScmSymbolList(50);

			if (form.isShowTags()) {
				List<ScmSymbol> tags = scmRepositoryManager.findTagsByRepository(repo);
				branchesAndTags.addAll(tags);
			}

			if (form.isShowBranches()) {
				List<ScmSymbol> branches = scmRepositoryManager.findBranchesByRepository(repo);
				branchesAndTags.addAll(branches);
			}

			model.addAttribute("repositoryTagsAndBranches", branchesAndTags);

			if (form.isShowSubModules()) {
				// Submodules contained in this repository, each tied to one of its branches or
				// tags.
				List<ScmSubmoduleDto> submodules = scmSubmoduleDao.findBySuperRepository(user, repo.getId());

				// first collect information about all subsubmodules

				Map<String, List<ScmSymbol>> tagsAndBranchesOfSubmodule = new HashMap<String, List<ScmSymbol>>();

				Map<String, List<Map<String, Object>>> submodulesOfBranchesAndTags = new HashMap<String, List<Map<String, Object>>>();

				for (ScmSubmoduleDto subm : submodules) {
					// Rows are grouped by the name of this repository's branch or tag that holds
					// the submodule link.
					String sym = subm.getSuperRepositoryBranchOrTag().getName();
					List<Map<String, Object>> subrepos = submodulesOfBranchesAndTags.get(sym);
					if (subrepos == null) {
						subrepos = new ArrayList<Map<String, Object>>();
						submodulesOfBranchesAndTags.put(sym, subrepos);
					}

					// The cache key joins the subrepository id and the pinned revision, e.g.
					// 42,abc123, so symbols pointing at the same commit are looked up only once;
					// the supermodule loop below reuses the same cache.
					String key = subm.getSubRepository().getId() + "," + subm.getRevision();
					List<ScmSymbol> subrepoTagsAndBranchesOfRevision = tagsAndBranchesOfSubmodule.get(key);
					if (subrepoTagsAndBranchesOfRevision == null) {
						subrepoTagsAndBranchesOfRevision = scmRepositoryManager.findSymbolsPointingToCommit(subm.getSubRepository(), subm.getRevision());
						tagsAndBranchesOfSubmodule.put(key, subrepoTagsAndBranchesOfRevision);
					}

					// One row per submodule with the keys the view reads: repository, path,
					// tagsAndBranches and submoduleRevision.
					Map<String, Object> r = new HashMap<String, Object>();
					r.put("repository", subm.getSubRepository());
					r.put("path", subm.getPath());
					r.put("tagsAndBranches", subrepoTagsAndBranchesOfRevision);
					r.put("submoduleRevision", subm.getRevision());

					subrepos.add(r);
				}


				// find supermodules

				// First collect all super modules, and check which super modules point to this repository in which
				// branch or tag

				List<ScmSubmoduleDto> supermodules = scmSubmoduleDao.findBySubRepository(user, repo.getId());

				// find out which supermodules point to a given branch or tag

				Map<String, Map<Integer, List<ScmSubmoduleDto>>> supermodulesOfBranchesAndTags = new HashMap<String, Map<Integer, List<ScmSubmoduleDto>>>();

				// For each superrepository that includes this repository, finds this repository's
				// branches and tags pointing at the pinned revision.
				for (ScmSubmoduleDto sup : supermodules) {

					// The subrepository here is this repository, so the key is built from this
					// repository's id and the revision the superrepository pins.
					String key = sup.getSubRepository().getId() + "," + sup.getRevision();
					List<ScmSymbol> subrepoTagsAndBranchesOfRevision = tagsAndBranchesOfSubmodule.get(key);
					if (subrepoTagsAndBranchesOfRevision == null) {
						subrepoTagsAndBranchesOfRevision = scmRepositoryManager.findSymbolsPointingToCommit(sup.getSubRepository(), sup.getRevision());
						tagsAndBranchesOfSubmodule.put(key, subrepoTagsAndBranchesOfRevision);
					}

					// Groups the link under each symbol name and then under the superrepository
					// id. Example: pinned commit c is tip of main and tag v1, superrepository 7,
					// so both main and v1 map {7: [link]}.
					for (ScmSymbol sm : subrepoTagsAndBranchesOfRevision) {
						Map<Integer, List<ScmSubmoduleDto>> repoAndTagOrBranch = supermodulesOfBranchesAndTags.get(sm.getName());
						if (repoAndTagOrBranch == null) {
							repoAndTagOrBranch = new HashMap<Integer, List<ScmSubmoduleDto>>();
							supermodulesOfBranchesAndTags.put(sm.getName(), repoAndTagOrBranch);
						}

						List<ScmSubmoduleDto> rl = repoAndTagOrBranch.get(sup.getSuperRepository().getId());
						if (rl == null) {
							rl = new ArrayList<ScmSubmoduleDto>();
							repoAndTagOrBranch.put(sup.getSuperRepository().getId(), rl);
						}

						rl.add(sup);
					}
				}


				// this is not a list, as there can be many submodules and supermodules along bran and tags

				Map sub_and_supermodules = new HashMap();
				// Both maps are keyed by branch or tag name; the view looks them up per symbol of
				// this repository.
				sub_and_supermodules.put("submodules", submodulesOfBranchesAndTags);
				sub_and_supermodules.put("supermodules", supermodulesOfBranchesAndTags);

				model.addAttribute("subAndSupermodules", sub_and_supermodules);
			}

		} catch (ScmException ex) {
			// An SCM failure logs a warning; attributes added before the failure stay in the
			// model, later ones are missing.
			logger.warn("Exception while browsing views and tags <" + repo + ">", ex);
		}
	}

	/**
	 * Fills the file listing: works out the branch or tag and the directory path, lists that
	 * directory page by page, and when file details are requested adds a map from entry name to
	 * the change set that last touched it.
	 */
	private void viewFiles(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, Model model, boolean showFileDetails) {
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		BrowseFilesForm form = bindCommandBean(request, new BrowseFilesForm());
		model.addAttribute("command", form);

		// Null when the form's path is blank; PathParts below receives it as is.
		String path = StringUtils.trimToNull(form.getPath());

		boolean supportsBranchesTagsOnFileListing = scmRepositoryManager.supportsBranchesTagsOnFileListing(repo);

		model.addAttribute("supportsBranchesTagsOnFileListing", supportsBranchesTagsOnFileListing);

		String branchOrTag = null;

		//Priority order: request parameter, path, default.
		branchOrTag = request.getParameter("branchOrTag");
		// Without an explicit branchOrTag parameter, PathParts splits the submitted path into a
		// branch or tag and the file path inside it.
		if (branchOrTag == null) {
			PathParts pp = new PathParts(path);
			branchOrTag = pp.getBranchOrTag();
			path = pp.getFilePath();
		}

		// Only repositories that list files per branch or tag get a default, and
		// populateBranchesAndTags also fills the form's branch and tag lists.
		if (supportsBranchesTagsOnFileListing) {
			String defaultBranch = populateBranchesAndTags(repo, form);

			if (branchOrTag == null) {
				branchOrTag = defaultBranch;
			}
		}

		form.setBranchOrTag(branchOrTag);
		form.setPath(path);
		// The encoded value lets the view build links that carry the branch or tag name safely.
		model.addAttribute("branchOrTagEncoded", URLCoder.encode(branchOrTag));

		// find directories and files listed under the currently given path
		try {

			// The copy is needed because setTag follows, which a read-only DTO would not allow;
			// the caller's object stays unchanged.
			if (repo instanceof ReadOnlyDto) {
				//make it modifiable
				repo = new ScmRepositoryDto(repo);
			}
			if (!repo.getType().equals(ScmRepositoryType.cvs.name())) { // disable branch for CVS repo
				repo.setTag(branchOrTag);
			}

			// The page size of 50 applies only when the request carries no page size of its own.
			PaginatedDtoList<ScmDirEntry> page = scmRepositoryManager.list(user, repo, path, branchOrTag, ControllerUtils.getCurrentPage(request, 50), showFileDetails);

			if (page != null) {
				List<ScmDirEntry> entries = page.getList();
				if (entries != null && entries.size() > 0) {
					// Only the AJAX endpoint asks for file details; the normal tab skips the
					// per-entry commit lookup.
					if (showFileDetails) {
						Map<String, ScmChangeSetDto> changeSetMap =
								new HashMap<String, ScmChangeSetDto>(scmChangeSetDao.findByDirEntries(user, repo.getId(), StringUtils.substringAfter(path, "/"), entries));
						for (ScmDirEntry entry : entries) {
							// Directory entries get a synthetic change set built from their commit
							// message so tracker items referenced in it are resolved; it replaces
							// any lookup result under the same name.
							if ("dir".equals(entry.getKind())) {
								ScmChangeSetDto dto = new ScmChangeSetDto();
								dto.setDescription(entry.getCommitMessage());

								ScmUtils.setTrackerItemsForChangeSet(dto);

								changeSetMap.put(entry.getName(), dto);
							}
							// Stripping runs after the synthetic change set was built, so that one
							// still saw the task ids in the original message.
							entry.setCommitMessage(ScmUtils.stripTaskIdsFromMessage(entry.getCommitMessage()));
						}

						model.addAttribute("changeSetMap", changeSetMap);
					}

					model.addAttribute("files", page);
				}

				// Records the page for the paging controls even when it has no entries.
				ControllerUtils.setCurrentPage(request, page);
			}

			// Set whenever no SCM failure occurred, even when the directory is empty.
			model.addAttribute("dirname", path);
		} catch (ScmException ex) {
			logger.warn("Exception while browsing repository <" + repo + ">", ex);
		}
	}

	/**
	 * Returns the branch or tag to show: the form's value, otherwise the repository's default.
	 * Branch and tag names are loaded once per form; a lookup failure leaves them null, which
	 * turns off the fallback. Example: the form asks for gone, branches are [main, dev], tags
	 * [v1], so main is chosen and written back to the form.
	 */
	private String populateBranchesAndTags(ScmRepositoryDto repo, BrowseFilesForm form) {
		String branchOrTag = StringUtils.trimToNull(form.getBranchOrTag());
		if (branchOrTag == null) {
			branchOrTag = scmRepositoryManager.getDefaultBranchOrTag(repo, true);
			form.setBranchOrTag(branchOrTag);
		}

		if (form.getBranches() == null) {
			try {
				List<String> branches = new ArrayList<String>();
				for (ScmSymbol branch : scmRepositoryManager.findBranchesByRepository(repo)) {
					branches.add(branch.getName());
				}

				form.setBranches(branches);

				List<String> tags = new ArrayList<String>();
				for (ScmSymbol tag : scmRepositoryManager.findTagsByRepository(repo)) {
					tags.add(tag.getName());
				}

				form.setTags(tags);

			} catch (ScmException e) {
				//Swallow the exception
			}
		}

		// if the selected not found then select the first
		List<String> branches = form.getBranches();
		List<String> tags = form.getTags();

		// The first branch is chosen only when both lists are known and contain neither the
		// requested name; an empty branch list keeps the original value.
		if (branches != null && !branches.contains(branchOrTag) && tags != null && !tags.contains(branchOrTag)) {
			if (form.getBranches().size() > 0) {
				branchOrTag = form.getBranches().get(0);
				form.setBranchOrTag(branchOrTag);
			}
		}

		return branchOrTag;
	}

	/**
	 * Ajax api for <code>viewFiles</code>.
	 *
	 * @param request
	 * @param response
	 * @param repositoryId
	 * @param model
	 * @return
	 * @throws AccessRightsException
	 * @throws IOException
	 */
	@RequestMapping(value = "/proj/scm/ajax/viewFiles", method = RequestMethod.GET)
	public JsonView viewFilesForAjax(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam("repositoryId") Integer repositoryId,
			Model model) throws AccessRightsException, IOException
	{
		// When the robot guard denies the request the endpoint returns null without checking the
		// repository.
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Throws AccessRightsException when the repository is unknown or the user cannot browse
		// it.
		ScmRepositoryDto repo = requiresRepositoryWithPermission(user, repositoryId, ScmRepositoryPermission.scm_repository_browse);

		// We will use the /proj/scm/repository module to render the content of the files view
		// to prevent code duplications.
		viewFiles(request, response, repo, model, true);
		// Reads back the attributes viewFiles put into the same model instead of listing the
		// directory a second time.
		Map<String, Object> modelMap = model.asMap();

		PaginatedDtoList<ScmDirEntry> page = (PaginatedDtoList<ScmDirEntry>) modelMap.get("files");
		// When the listing was empty or failed, files is absent and the JSON becomes an empty
		// object.
		List<ScmDirEntry> files = page == null ? Collections.<ScmDirEntry> emptyList() : page.getList();
		Map<String, ScmChangeSetDto> changeSetMap = (Map<String, ScmChangeSetDto>) modelMap.get("changeSetMap");

		Map<String, Object> jsonresult = new LinkedHashMap<String, Object>();
		// The decorator renders revision, date, author and tasks the same way as the HTML file
		// table.
		ScmBrowseDecorator scmBrowseDecorator = new ScmBrowseDecorator();
		scmBrowseDecorator.init(request, user, request.getLocale(), MediaTypeEnum.HTML);
		scmBrowseDecorator.setChangeSetMap(changeSetMap);
		scmBrowseDecorator.setRepositoryId(repo.getId());
		scmBrowseDecorator.setContextPath(request.getContextPath());
		scmBrowseDecorator.setRequest(request);

		for (ScmDirEntry file : files) {
			Map<String, Object> jsonForFile = new LinkedHashMap<String, Object>();
			// Points the decorator at the current entry so its getters below render that entry.
			scmBrowseDecorator.initRow(file, 0, 0);
			jsonForFile.put("revision", scmBrowseDecorator.getRevision());
			jsonForFile.put("date", scmBrowseDecorator.getDate());
			jsonForFile.put("author", scmBrowseDecorator.getAuthor());
			// The commit message is HTML-escaped here because the client inserts it as markup.
			jsonForFile.put("commitMessage", HtmlUtils.htmlEscape(file.getCommitMessage()));
			jsonForFile.put("tasks", scmBrowseDecorator.getTasks());
			if (file.getDate() != null) {
				// The background color is only added for entries that carry a date.
				jsonForFile.put("bgColor", ColoredEntityIconProvider.getIconBgColorForUpdateable(file.getDate()));
			}

			// Keyed by file name in listing order; an entry with a repeated name replaces the
			// earlier one.
			jsonresult.put(file.getName(), jsonForFile);
		}
		
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(jsonresult);
		return new JsonView(json);
	}

	/**
	 * Fills the pull request tab from the submodule parameter, whose part before a slash picks the
	 * status and whose text decides direction. Example: completed/incoming shows completed
	 * incoming requests; pending/outgoing uses the default pending filter for outgoing ones; no
	 * parameter shows pending requests both ways.
	 */
	private void viewPullRequests(HttpServletRequest request, ScmRepositoryDto repo, Model model) {
		String submoduleSpecification = request.getParameter("submodule");

		// Without a slash the whole parameter is the submodule, e.g. rejected.
		String submodule = StringUtils.contains(submoduleSpecification, "/") ? StringUtils.substringBefore(submoduleSpecification, "/") : submoduleSpecification;

		if ("pending".equals(submodule)) {
			submodule = null;
		}

		// Direction words are searched anywhere in the parameter, so completed/incoming sets only
		// incoming.
		boolean incoming = StringUtils.contains(submoduleSpecification, "incoming");
		boolean outgoing = StringUtils.contains(submoduleSpecification, "outgoing");

		// Selecting neither direction means both.
		if (!incoming && !outgoing) {
			outgoing = true;
			incoming = true;
		}

		model.addAttribute("submodule", submodule);
		model.addAttribute("incoming", incoming);
		model.addAttribute("outgoing", outgoing);

		UserDto user = ControllerUtils.getCurrentUser(request);

		boolean canBrowsePullRequests = scmRepositoryManager.hasUserPermission(user, repo, ScmRepositoryPermission.scm_repository_browse);

		Set<String> filter = null;

		// REQUESTED_BY and AWAITING_FOR are in every filter; one status is added unless all is
		// chosen, and any other value, including null, falls back to PENDING.
		if ("completed".equals(submodule)) {
			filter = new HashSet<String>(Arrays.asList(new String[] { "COMPLETED", "REQUESTED_BY", "AWAITING_FOR" }));
		} else if ("rejected".equals(submodule)) {
			filter = new HashSet<String>(Arrays.asList(new String[] { "REJECTED", "REQUESTED_BY", "AWAITING_FOR" }));
		} else if ("all".equals(submodule)) {
			filter = new HashSet<String>(Arrays.asList(new String[] { "REQUESTED_BY", "AWAITING_FOR" }));
		} else {
			filter = new HashSet<String>(Arrays.asList(new String[] { "PENDING", "REQUESTED_BY", "AWAITING_FOR" }));
		}

		if (incoming) {
			filter.add("INCOMING");
		}

		if (outgoing) {
			filter.add("OUTGOING");
		}

		// The page parameter name is encoded by displaytag for the table id pullRequest, so it
		// matches the paging links of that table.
		final String pageNumberParameter = request.getParameter(new ParamEncoder("pullRequest").encodeParameterName("p"));
		// Page 0 is used when no page parameter is sent; a value that does not parse yields null,
		// and then -1 is passed for both page number and page size.
		Integer pageNumber = 0;
		if (StringUtils.isNotBlank(pageNumberParameter)) {
			pageNumber = Common.tryToCreateInteger(pageNumberParameter);
		}
		PaginatedDtoList<TrackerItemDto> pagedPullRequests = pullRequestManager.findPullRequestsByRepository(user, PersistenceUtils.createSingleItemList(repo.getId()), filter, pageNumber != null ? pageNumber : -1, pageNumber != null ? DEFAULT_PAGE_SIZE : -1);

		// Ratings are looked up only for the items on this page.
		final List<ObjectRatingStatsDto> ratings = objectRatingDao.findRatingForItems(PersistenceUtils.grabIds(pagedPullRequests.getList()), DEFAULT_PAGE_SIZE);

		if (CollectionUtils.isNotEmpty(ratings)) {
			// Collectors.toMap throws IllegalStateException if two ratings share an id.
			final Map<Integer, ObjectRatingStatsDto> ratingsMappedToId = ratings.stream().collect(Collectors.toMap(c -> c.getId(), c -> c));

			model.addAttribute("ratingsMappedToId", ratingsMappedToId);
		}

		model.addAttribute("canBrowsePullRequests", canBrowsePullRequests);
		// The tracker items are cast to pull request DTOs for the view.
		model.addAttribute("pullRequests", ScmPullRequestDto.cast(pagedPullRequests.getList()));
		model.addAttribute("totalSize", pagedPullRequests.getFullListSize());
	}

	/**
	 * Holds the current user, the project roles that can view repositories, their localized copies
	 * and whether the user may update permissions; init fills all of them and returns this, so the
	 * getters are meaningful only after init.
	 */
	public static class ViewPermissionsModel {
		protected UserDto user;
		protected Set<RoleDto> roles;
		protected boolean canUpdate;
		protected List<RoleDto> rolesDecorated;

		/**
		 * Fields are set in order: user, roles, the update flag and then the localized roles built
		 * from those roles.
		 */
		public ViewPermissionsModel init(HttpServletRequest request, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {

			ControllerUtils.autoWire(this, request);

			user = ControllerUtils.getCurrentUser(request);

			// Roles are taken from the repository's project, so repo must not be null when this
			// runs.
			roles = scmRepositoryManager.getRolesWithCanViewRepositoriesInProject(repo.getProject());

			if (user != null && repo != null) {
				// Updating needs both the repository admin permission and the project's scm_admin
				// permission; canUpdate stays false when user or repo is null.
				canUpdate = scmRepositoryManager.hasUserPermission(user, repo, ScmRepositoryPermission.scm_repository_admin) && EntityCache.getInstance(user)
						.hasPermission(repo.getProject(), ProjectPermission.scm_admin);
			}

			// The localized role list is what viewPermissions exposes as roles to the view.
			rolesDecorated = new RoleDecorator(request).localize(roles, true);

			return this;
		}

		public UserDto getUser() {
			return user;
		}

		public boolean isCanUpdate() {
			return canUpdate;
		}

		public List<RoleDto> getRolesDecorated() {
			return rolesDecorated;
		}

		public Set<RoleDto> getRoles() {
			return roles;
		}

	}

	/**
	 * Fills the permissions tab with the permissions the repository type offers, the localized
	 * roles, the update flag and the tracker permission data.
	 */
	protected void viewPermissions(HttpServletRequest request, ScmRepositoryDto repo, Model model) {

		ViewPermissionsModel viewPermissionsModel = new ViewPermissionsModel().init(request, repo, scmRepositoryManager);

		ScmRepositoryController repoController = scmRepositoryManager.getController(repo);

		// The repository type controller decides which permissions appear as columns.
		model.addAttribute("visiblePermissions", repoController.getVisiblePermissions());
		model.addAttribute("roles", viewPermissionsModel.rolesDecorated);
		model.addAttribute("canUpdate", viewPermissionsModel.canUpdate);

		// Passes the user already resolved in the model so the tracker controller works on the
		// same request user.
		trackerController.showTrackerPermissions(request, viewPermissionsModel.user, repo, model);
	}

	/**
	 * Entry point for updating permissions of an SCM repository
	 *
	 * @param request
	 * @param response
	 * @param repositoryId
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/proj/scm/repository", method = RequestMethod.POST, params = "module=permissions")
	public String updatePermissions(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam("repositoryId") Integer repositoryId,
			Model model)
					throws AccessRightsException {

		// When the robot guard denies the request nothing is changed and null is returned.
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		// Without a non-empty submit parameter nothing is saved and the handler only redirects
		// back to the tab.
		if (StringUtils.isNotEmpty(request.getParameter("submit"))) {
			UserDto user = ControllerUtils.getCurrentUser(request);

			// Throws AccessRightsException unless the repository exists and the user is its admin.
			ScmRepositoryDto repository = requiresRepositoryWithPermission(user, repositoryId, ScmRepositoryPermission.scm_repository_admin);

			// Each role that can view repositories in the project gets an entry below, even roles
			// with no checked box.
			Collection<RoleDto> roles = scmRepositoryManager.getRolesWithCanViewRepositoriesInProject(repository.getProject());
			Map<RoleDto, Set<ScmRepositoryPermission>> permissionsPerRole = new HashMap<RoleDto, Set<ScmRepositoryPermission>>(roles.size());
			for (RoleDto role : roles) {
				// A role without any checked box keeps an empty permission set in the map.
				EnumSet<ScmRepositoryPermission> permissions = EnumSet.noneOf(ScmRepositoryPermission.class);
				String[] permissionIds = request.getParameterValues("permissions_" + role.getId());
				if (permissionIds != null) {
					// Each checked value is granted as a number on an access value starting at 0;
					// a value that does not parse counts as 0. The combined access is then decoded
					// into the permission enum set.
					AccessPermissionDto access = new AccessPermissionDto(role, 0);
					for(String id : permissionIds) {
						access.grant(NumberUtils.toInt(id, 0));
					}
					permissions = EnumSetHandler.decode(ScmRepositoryPermission.class, access.getAccess());
				}
				// Browse brings along viewing change sets, their history and their attachments,
				// whatever boxes were checked.
				if (permissions.contains(ScmRepositoryPermission.scm_repository_browse)) {
					permissions.add(ScmRepositoryPermission.scm_repository_view_changeset);
					permissions.add(ScmRepositoryPermission.scm_repository_changeset_history_view);
					permissions.add(ScmRepositoryPermission.scm_repository_changeset_attachment_view);
				}
				permissionsPerRole.put(role, permissions);
			}
			scmRepositoryManager.setPermissions(user, repository, permissionsPerRole);

			GlobalMessages.getInstance(request).info("scm.repository.permissions.saved");
		}

		// A redirect after the post keeps a reload from saving again.
		return "redirect:/repository/" + repositoryId + "/permissions";
	}

	/**
	 * Fills the notifications tab with the current subscriber ids, the roles holding browse
	 * permission, the project's users narrowed by userFilter, and whether the user may change
	 * subscriptions.
	 */
	protected void viewNotifications(HttpServletRequest request, ScmRepositoryDto repo, Model model) {

		UserDto user = ControllerUtils.getCurrentUser(request);

		List<NamedDto> subscribers = scmRepositoryDao.getSubscribers(user, repo.getId());
		// Subscriber DTOs become reference id strings that the view's selectors use.
		List<String> subscriberIds = ReferenceHandlerSupport.getReferenceIdsList(subscribers);
		model.addAttribute("subscriberIds", subscriberIds);

		Set<RoleDto> roles = scmRepositoryManager.getRolesWithSCMPermissions(repo, ScmRepositoryPermission.scm_repository_browse);
		model.addAttribute("roles", roles);

		String userFilter = StringUtils.trimToNull(request.getParameter("userFilter"));

		List<UserDto> users = getUsersOfRepository(repo);

		users = filterUsers(users, userFilter);

		model.addAttribute("users", users);

		// Needs both the repository admin permission and the project's scm_admin permission, as on
		// the permissions tab.
		boolean canUpdate = scmRepositoryManager.hasUserPermission(user, repo, ScmRepositoryPermission.scm_repository_admin)
				&& EntityCache.getInstance(user).hasPermission(repo.getProject(), ProjectPermission.scm_admin);
		model.addAttribute("canUpdate", canUpdate);

	}

	/**
	 * Lists the users of the repository's project; the null first argument is passed as is to the
	 * DAO.
	 */
	private List<UserDto> getUsersOfRepository(ScmRepositoryDto repo) {

		List<UserDto> users = userDao.findByProjectId(null, repo.getProject().getId(), true);

		return users;
	}

	/**
	 * Returns the same list when the filter is empty; otherwise a new list of users for which
	 * matches accepts the filter, in their original order.
	 */
	private List<UserDto> filterUsers(List<UserDto> users, String userFilter) {
		if (StringUtils.isEmpty(userFilter)) {
			return users;
		}

		List<UserDto> result = new ArrayList<UserDto>(users.size());

		for (UserDto user : users) {
			boolean match = user.matches(userFilter);

			if (match) {
				result.add(user);
			}
		}

		return result;
	}

	@RequestMapping(value = "/proj/scm/repository", method = RequestMethod.POST, params = "module=notifications")
	public String updateNotifications(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam("repositoryId") Integer repositoryId,
			Model model)
					throws AccessRightsException, IOException {

		// When the robot guard denies the request nothing is changed and null is returned.
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		// A search submit saves nothing and renders the repository page directly, so the
		// userFilter parameter of this request narrows the user list.
		boolean isSearchSubmit = StringUtils.isNotEmpty(request.getParameter("SEARCH"));

		if (isSearchSubmit) {
			logger.debug("Search request, filtering users");
			return viewScmRepository(request, response, repositoryId, model);
		}

		// Only a non-empty submit parameter triggers saving; otherwise the handler just redirects.
		if (StringUtils.isNotEmpty(request.getParameter("submit"))) {
			UserDto user = ControllerUtils.getCurrentUser(request);

			ScmRepositoryDto repository = requiresRepositoryWithPermission(user, repositoryId, ScmRepositoryPermission.scm_repository_admin);

			// Role and user selections arrive as reference id strings and are resolved into
			// identifiable DTOs below.
			String[] roleIds = request.getParameterValues("roleIds");
			String[] userIds = request.getParameterValues("userIds");

			if (logger.isDebugEnabled()) {
				logger.debug("Updating repository subscribers, repositoryId=<" + repositoryId + "> with roles=<" + Arrays.asList(roleIds) + "> and users=<"
						+ Arrays.asList(userIds) + ">");
			}

			List<? extends IdentifiableDto> roles = ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, null, null, roleIds);

			if (logger.isDebugEnabled()) {
				logger.debug("Roles:" + roles);
			}

			List<? extends IdentifiableDto> users = ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, null, null, userIds);

			if (logger.isDebugEnabled()) {
				logger.debug("Users:" + users);
			}

			// Roles come first, then users, in one subscriber list handed to the manager.
			List<IdentifiableDto> subscribers = new ArrayList<IdentifiableDto>();
			subscribers.addAll(roles);
			subscribers.addAll(users);

			scmRepositoryManager.updateRepositoryNotifications(user, repository, subscribers);

			GlobalMessages.getInstance(request).info("scm.repository.notifications.saved");
		}

		// Redirects back to the notifications tab of the repository.
		return "redirect:/repository/" + repositoryId + "/notifications";
	}

	private void viewStatistics(HttpServletRequest request, ScmRepositoryDto repo, Model model) {
	}

	/**
	 * Finds the repository having the given id and checks whether the given <code>user</code> has all the requested permissions for this repository.
	 *
	 * @param user
	 * @param repositoryId
	 * @param permissions
	 * @return the repository, never <code>null</code>
	 * @throws AccessRightsException if no such repository exists or the user lacks the requested permissions
	 */
	private ScmRepositoryDto requiresRepositoryWithPermission(UserDto user, Integer repositoryId, ScmRepositoryPermission... permissions) throws AccessRightsException {
		ScmRepositoryDto repo = scmRepositoryManager.findById(user, repositoryId);
		if (repo == null) {
			throw new AccessRightsException();
		}

		// The permissions are passed through as given to the manager's check.
		if (!scmRepositoryManager.hasUserPermission(user, repo, permissions)) {
			throw new AccessRightsException();
		}

		return repo;
	}

	/**
	 * Renders a raw diff of a file to HTML.
	 *
	 * @param request
	 * @param filePath
	 * @param includeHeader
	 * @param sw
	 * @param rawDiff
	 * @return
	 */
	private String renderDiffAsHtml(HttpServletRequest request, String filePath, Boolean includeHeader, StopWatch sw, String rawDiff) {
		// The stopwatch is optional and times only the HTML rendering step.
		if (sw != null) {
			sw.start("InlineUnidiffRenderer");
		}

		InlineUnidiffRenderer diffRenderer = new InlineUnidiffRenderer();
		// A null flag leaves the renderer's own header setting in place.
		if (includeHeader != null) {
			diffRenderer.setIncludeHeader(includeHeader);
		}
		String diffHTML = diffRenderer.generateHtml(rawDiff);

		if (sw != null) {
			sw.stop();
		}

		// A diff that starts with the binary marker has that marker replaced by a localized
		// message naming the file.
		if (diffHTML.startsWith(DiffGenerator.BINARY_FILE)) {
			diffHTML = diffHTML.replace(DiffGenerator.BINARY_FILE,
					SimpleMessageResolver.getInstance(request).getMessage("scm.commit.binary.file.changed", filePath));
		}

		return diffHTML;
	}

	/**
	 * Returns the formatted diffs of the given files between the given revisions in the given repositories, as JSON.
	 *
	 * @param request
	 * @param response
	 * @param repositoryId
	 * @param filePath the file paths relative to the repository root
	 * @param revOld
	 * @param revNew
	 * @param includeHeader
	 * @param model
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/proj/scm/ajax/renderChangeFileDiff", method = RequestMethod.POST)
	public View renderChangeFileDiff(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam("repositoryId") Integer[] repositoryId,
			@RequestParam("filePath") String[] filePath,
			@RequestParam("oldRevision") String[] revOld,
			@RequestParam("newRevision") String[] revNew,
			@RequestParam("includeHeader") Boolean includeHeader,
			Model model)
					throws Exception {

		// When the robot guard denies the request the endpoint returns null and fetches no diffs.
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		long beginTime = System.currentTimeMillis();

		// The stopwatch is created only when debug logging is on, and its grouped timings are
		// logged at the end.
		SafeStopWatch sw = null;
		if (logger.isDebugEnabled()) {
			sw = new SafeStopWatch("renderChangeFileDiff()");
		}

		// The four arrays are read in parallel: entry i of repository ids, paths, old and new
		// revisions forms one diff request. Example: ids [3, 3], paths [a.txt, b.txt], old [r1,
		// r1], new [r2, r2] ask for two diffs in repository 3.
		List<MultiDiffFetcher.OneFileDiff> diffsToFetch = new ArrayList<MultiDiffFetcher.OneFileDiff>(repositoryId.length);
		// Without old revisions or file paths only a warning is logged and the list stays empty.
		if ((revOld == null) || (revOld.length == 0) || ((filePath == null) || (filePath.length == 0))) {
			logger.warn("revOld <" + StringUtils.join(revOld, ",") + "> filePath <" + StringUtils.join(filePath, ",") + ">");
		} else {
			try {
				// The loop is bounded by the repository ids; a shorter other array throws
				// ArrayIndexOutOfBoundsException, which is logged and keeps the requests built
				// before it.
				for (int i = 0; i < repositoryId.length; i++) {
					MultiDiffFetcher.OneFileDiff diffParam = new MultiDiffFetcher.OneFileDiff(repositoryId[i], filePath[i], revOld[i], revNew[i]);
					diffsToFetch.add(diffParam);
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				logger.warn("Something is wrong, some parameters are missing", ex);
			}
		}

		// All requested diffs are fetched in one call; the result order follows this map's
		// iteration order.
		Map<MultiDiffFetcher.OneFileDiff, String> diffs = multiDiffFetcher.diff(user, diffsToFetch);

		List<Object> jsonresult = new ArrayList<Object>();

		for (Map.Entry<MultiDiffFetcher.OneFileDiff, String> diff : diffs.entrySet()) {

			MultiDiffFetcher.OneFileDiff diffParam = diff.getKey();
			String rawDiff = diff.getValue();
			String diffHTML = renderDiffAsHtml(request, diffParam.getFilePath(), includeHeader, sw, rawDiff);

			// Added and removed line counts come from the raw diff, not from the rendered HTML.
			UniDiffParser.DiffStats diffStats = UniDiffParser.getStatistics(rawDiff);

			Map<String, Object> jsonPart = new LinkedHashMap<String, Object>();

			jsonPart.put("repositoryId", diffParam.getRepositoryId());
			jsonPart.put("filePath", diffParam.getFilePath());
			jsonPart.put("oldRevision", diffParam.getRevOld());
			jsonPart.put("newRevision", diffParam.getRevNew());
			jsonPart.put("linesAdded", diffStats.getLinesAdded());
			jsonPart.put("linesRemoved", diffStats.getLinesRemoved());
			jsonPart.put("diffHTML", diffHTML);

			jsonresult.add(jsonPart);
		}

		if (sw != null) {
			logger.info(sw.printTasksGrouped());
		}

		ObjectMapper jsonMapper = new ObjectMapper();
		// The list is wrapped by hand in an object under result.
		String json = "{\"result\":" + jsonMapper.writeValueAsString(jsonresult) + "}";

		if (logger.isDebugEnabled()) {
			long endTime = System.currentTimeMillis();
			logger.debug("Multi diff render performance: " + NumberFormat.getInstance().format(endTime - beginTime) + " ms.");
		}

		// Caching is not disabled for this JSON response.
		return new JsonView(json).setDisableCaching(false);
	}

	/**
	 * Deletes the given symbol from the remote repository.
	 *
	 * @param request
	 * @param response
	 * @param repositoryId
	 * @param symbolType
	 * @param symbolName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/proj/scm/repository/deleteSymbol", method = RequestMethod.POST)
	public String deleteSymbol(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam("repositoryId") Integer repositoryId,
			@RequestParam("type") String symbolType,
			@RequestParam("name") String symbolName)
					throws AccessRightsException {

		// When the robot guard denies the request nothing is deleted and null is returned.
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Deleting needs the repository admin permission and throws AccessRightsException without
		// it.
		ScmRepositoryDto repo = requiresRepositoryWithPermission(user, repositoryId, ScmRepositoryPermission.scm_repository_admin);
		ScmRepositoryController controller = scmRepositoryManager.getController(repo);

		try {
			// Any type other than tag deletes a branch of that name.
			if ("tag".equals(symbolType)) {
				controller.deleteTag(repo, symbolName);
			} else {
				controller.deleteBranch(repo, symbolName);
			}

			// After a deletion the adapter for the repository's type updates the submodule data of
			// this repository.
			AbstractScmAdapter.createAdapter(repo.getType().getName()).handleSubmodules(repositoryId);

		} catch (Exception ex) {
			logger.warn(ex.toString(), ex);
		}

		return "redirect:" + repo.getUrlLink();
	}

	/**
	 * Returns all visible managed repositories
	 *
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/repositories", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> getAllManagedRepositories(HttpServletRequest request) {
		// Lists the managed repositories visible to the current user, with the other filter
		// arguments passed as null and false.
		UserDto user = ControllerUtils.getCurrentUser(request);

		return this.scmRepositoryDao.findAllManaged(user, null, false);
	}

	/**
	 * Returns the repository with the given id
	 *
	 * @param request
	 * @param repositoryId
	 * @return
	 */
	@RequestMapping(value = "/repository/{repositoryId}", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public ScmRepositoryDto getRepositoryById(
			HttpServletRequest request,
			@PathVariable("repositoryId") Integer repositoryId) {

		// A null lookup result becomes ResourceNotFoundException; the scan and repair endpoints
		// rely on this to stop early.
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmRepositoryDto repository = this.scmRepositoryManager.findById(user, repositoryId);
		if (repository == null) {
			throw new ResourceNotFoundException("/repository/" + repositoryId);
		}

		return repository;
	}

	/**
	 * Returns the repository with the given name and type
	 *
	 * @param request
	 * @param repositoryType
	 * @param repositoryName
	 * @return
	 */
	protected ScmRepositoryDto getRepositoryByTypeAndName(HttpServletRequest request, String repositoryType, String repositoryName) {
		// Shared by the per-type name lookups; a missing repository yields
		// ResourceNotFoundException with a type and name path.
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmRepositoryDto repository = this.scmRepositoryManager.findByTypeAndName(user, repositoryType, repositoryName);
		if (repository == null) {
			throw new ResourceNotFoundException("/" + repositoryType + "/" + repositoryName);
		}

		return repository;
	}

	/**
	 * Returns the Git repository with the given name
	 *
	 * @param request
	 * @param repositoryName
	 * @return
	 */
	@RequestMapping(value = "/git/{repositoryName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public ScmRepositoryDto getGitRepositoryByName(HttpServletRequest request, @PathVariable("repositoryName") String repositoryName) {
		// The path pattern .+ keeps dots in the repository name instead of treating them as a file
		// extension.
		return getRepositoryByTypeAndName(request, TrackerTypeDto.GIT.getName(), repositoryName);
	}

	/**
	 * Returns the Subversion repository with the given name
	 *
	 * @param request
	 * @param repositoryName
	 * @return
	 */
	@RequestMapping(value = "/svn/{repositoryName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public ScmRepositoryDto getSubversionRepositoryByName(HttpServletRequest request, @PathVariable("repositoryName") String repositoryName) {
		// Looks up by the Subversion type name and the full name from the path.
		return getRepositoryByTypeAndName(request, TrackerTypeDto.SUBVERSION.getName(), repositoryName);
	}

	/**
	 * Returns the Mercurial repository with the given name
	 *
	 * @param request
	 * @param repositoryName
	 * @return
	 */
	@RequestMapping(value = "/hg/{repositoryName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public ScmRepositoryDto getMercurialRepositoryByName(HttpServletRequest request, @PathVariable("repositoryName") String repositoryName) {
		// Looks up by the Mercurial type name and the full name from the path.
		return getRepositoryByTypeAndName(request, TrackerTypeDto.MERCURIAL.getName(), repositoryName);
	}

	/**
	 * Returns the CVS repository with the given name
	 *
	 * @param request
	 * @param repositoryName
	 * @return
	 */
	@RequestMapping(value = "/csv/{repositoryName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public ScmRepositoryDto getCvsRepositoryByName(HttpServletRequest request, @PathVariable("repositoryName") String repositoryName) {
		// The /csv/ path looks up repositories of the CVS type by name.
		return getRepositoryByTypeAndName(request, TrackerTypeDto.CVS.getName(), repositoryName);
	}

	/**
	 * Returns all repositories with the given scm type
	 *
	 * @param request
	 * @param repositoryType
	 * @return
	 */
	protected List<ScmRepositoryDto> getAllRepositoriesOfType(HttpServletRequest request, String repositoryType) {
		// Lists the repositories of one SCM type visible to the current user; the per-type list
		// endpoints below only pass a type name.
		UserDto user = ControllerUtils.getCurrentUser(request);
		return this.scmRepositoryDao.findAllWithScmType(user, repositoryType);
	}

	/**
	 * Returns all Git repositories
	 *
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/git/repositories", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> getAllGitRepositories(HttpServletRequest request) {
		// Lists Git repositories visible to the current user.
		return getAllRepositoriesOfType(request, TrackerTypeDto.GIT.getName());
	}

	/**
	 * Returns all Subversion repositories
	 *
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/svn/repositories", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> getAllSubversionRepositories(HttpServletRequest request) {
		// Lists Subversion repositories visible to the current user.
		return getAllRepositoriesOfType(request, TrackerTypeDto.SUBVERSION.getName());
	}

	/**
	 * Returns all Mercurial repositories
	 *
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/hg/repositories", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> getAllMercurialRepositories(HttpServletRequest request) {
		// Lists Mercurial repositories visible to the current user.
		return getAllRepositoriesOfType(request, TrackerTypeDto.MERCURIAL.getName());
	}

	/**
	 * Returns all CVS repositories
	 *
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/csv/repositories", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> getAllCvsRepositories(HttpServletRequest request) {
		// The /csv/ path lists repositories of the CVS type.
		return getAllRepositoriesOfType(request, TrackerTypeDto.CVS.getName());
	}

	/**
	 * Get all visible managed repositories in a given project
	 *
	 * @param request
	 * @param projIdOrName
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/repositories", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> getAllProjectRepositories(
			HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		// The project segment may hold an id or a name; the project controller resolves either.
		ProjectDto project = projectController.getProject(request, projIdOrName);

		return this.scmRepositoryDao.findByProject(user, project.getId());
	}

	/**
	 * Returns a repository in a given project
	 *
	 * @param request
	 * @param projIdOrName
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/repository/{repositoryIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public ScmRepositoryDto getProjectRepository(
			HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("repositoryIdOrName") String repositoryIdOrName) {

		UserDto user = ControllerUtils.getCurrentUser(request);

		ScmRepositoryDto repository = null;

		// A blank segment skips both lookups and ends in not found.
		if ((repositoryIdOrName = StringUtils.trimToNull(repositoryIdOrName)) != null) {
			// The segment is first read as a number; any Throwable, including
			// NumberFormatException or not found, falls through to a name lookup. Example: 42
			// tries id 42, then the name 42 in the project; core-lib goes straight to the name
			// lookup.
			try {
				// If the repository id is a number then lets search by it
				repository = getRepositoryById(request, Integer.valueOf(repositoryIdOrName));
			} catch (Throwable ex) {
				repository = null;
			}

			if (repository == null) {
				// Lets search by name
				ProjectDto project = projectController.getProject(request, projIdOrName);
				repository = this.scmRepositoryManager.findByProjectAndName(user, project.getId(), repositoryIdOrName);
			}
		}

		// Also reached when the id lookup failed and no repository of that name exists in the
		// project.
		if (repository == null) {
			throw new ResourceNotFoundException("/project/" + projIdOrName + "/repository/" + repositoryIdOrName);
		}

		return repository;
	}

	/**
	 * Scans the history of a repository
	 *
	 * @param request
	 * @param repository
	 * @param full
	 * @param response
	 * @throws Exception
	 */
	protected void scanRepositoryChangeLog(HttpServletRequest request, ScmRepositoryDto repository, Boolean full, HttpServletResponse response) throws Exception {
		// Needs the repository admin permission. A full scan works on a clone with incremental
		// import turned off, so the looked-up DTO is not modified; progress goes to the response
		// writer.
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (!scmRepositoryManager.hasUserPermission(user, repository, ScmRepositoryPermission.scm_repository_admin)) {
			throw new AccessRightsException("User " + user.getName() + " has no permission to start a re-scan of the change log for repository " + repository);
		}

		if (Boolean.TRUE.equals(full)) {
			repository = repository.clone();
			repository.setIncrementalHistoryImport(false);
		}

		// The response writer receives the scan output as it runs.
		scmRepositoryManager.scanChangeLog(repository, response.getWriter(), null, true);
	}

	/**
	 * Scans the history of a repository
	 *
	 * @param request
	 * @param repositoryId
	 * @param full
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/repository/{repositoryId}/scanChangeLog", method = RequestMethod.GET)
	public void scanRepositoryChangeLog(
			HttpServletRequest request,
			@PathVariable("repositoryId") Integer repositoryId,
			@RequestParam(value = "full", required = false) Boolean full,
			HttpServletResponse response) throws Exception {

		// The id lookup throws not found before the permission check, so an unknown id never
		// reaches the scan.
		scanRepositoryChangeLog(request, getRepositoryById(request, repositoryId), full, response);
	}

	/**
	 * Scans the history of a Git repository
	 *
	 * @param request
	 * @param repositoryName
	 * @param full
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/git/{repositoryName}/scanChangeLog", method = RequestMethod.GET)
	public void scanGitRepositoryChangeLog(
			HttpServletRequest request,
			@PathVariable("repositoryName") String repositoryName,
			@RequestParam(value = "full", required = false) Boolean full,
			HttpServletResponse response) throws Exception {

		// Resolves the Git repository by name first, then scans it with the same permission check.
		scanRepositoryChangeLog(request, getGitRepositoryByName(request, repositoryName), full, response);
	}

	/**
	 * Scans the history of a Subversion repository
	 *
	 * @param request
	 * @param repositoryName
	 * @param full
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/svn/{repositoryName}/scanChangeLog", method = RequestMethod.GET)
	public void scanSubversionRepositoryChangeLog(
			HttpServletRequest request,
			@PathVariable("repositoryName") String repositoryName,
			@RequestParam(value = "full", required = false) Boolean full,
			HttpServletResponse response) throws Exception {

		// Resolves the Subversion repository by name first, then scans it.
		scanRepositoryChangeLog(request, getSubversionRepositoryByName(request, repositoryName), full, response);
	}

	/**
	 * Scans the history of a Mercurial repository
	 *
	 * @param request
	 * @param repositoryName
	 * @param full
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/hg/{repositoryName}/scanChangeLog", method = RequestMethod.GET)
	public void scanMercurialRepositoryChangeLog(
			HttpServletRequest request,
			@PathVariable("repositoryName") String repositoryName,
			@RequestParam(value = "full", required = false) Boolean full,
			HttpServletResponse response) throws Exception {

		// Resolves the Mercurial repository by name first, then scans it.
		scanRepositoryChangeLog(request, getMercurialRepositoryByName(request, repositoryName), full, response);
	}

	/**
	 * Scans the history of a repository in a project
	 *
	 * @param request
	 * @param projIdOrName
	 * @param repositoryIdOrName
	 * @param full
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "/project/{projIdOrName}/repository/{repositoryIdOrName}/scanChangeLog", method = RequestMethod.GET)
	public void scanProjectRepositoryChangeLog(
			HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("repositoryIdOrName") String repositoryIdOrName,
			@RequestParam(value = "full", required = false) Boolean full,
			HttpServletResponse response) throws Exception {

		// Accepts the repository as an id or a name inside the given project, as
		// getProjectRepository does.
		scanRepositoryChangeLog(request, getProjectRepository(request, projIdOrName, repositoryIdOrName), full, response);
	}

	/**
	 * Repairs the history of a repository
	 *
	 * @param request
	 * @param repositoryId
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/repository/{repositoryId}/repairChangeLog", method = RequestMethod.GET)
	@ResponseView
	public List<ScmChangeSetDto> repairRepositoryChangeLog(
			HttpServletRequest request,
			@PathVariable("repositoryId") Integer repositoryId) throws Exception {

		// Looks the repository up by id, answering not found if missing, and returns the change
		// sets the manager's repair reports.
		return scmRepositoryManager.repairChangeLog(ControllerUtils.getCurrentUser(request), getRepositoryById(request, repositoryId));
	}

	/**
	 * Repairs the history of a Git repository
	 *
	 * @param request
	 * @param repositoryName
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/git/{repositoryName}/repairChangeLog", method = RequestMethod.GET)
	@ResponseView
	public List<ScmChangeSetDto> repairGitRepositoryChangeLog(
			HttpServletRequest request,
			@PathVariable("repositoryName") String repositoryName) throws Exception {

		// Repairs a Git repository found by name.
		return scmRepositoryManager.repairChangeLog(ControllerUtils.getCurrentUser(request), getGitRepositoryByName(request, repositoryName));
	}

	/**
	 * Repairs the history of a Subversion repository
	 *
	 * @param request
	 * @param repositoryName
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/svn/{repositoryName}/repairChangeLog", method = RequestMethod.GET)
	@ResponseView
	public List<ScmChangeSetDto> repairSubversionRepositoryChangeLog(
			HttpServletRequest request,
			@PathVariable("repositoryName") String repositoryName) throws Exception {

		// Repairs a Subversion repository found by name.
		return scmRepositoryManager.repairChangeLog(ControllerUtils.getCurrentUser(request), getSubversionRepositoryByName(request, repositoryName));
	}

	/**
	 * Repairs the history of a Mercurial repository
	 *
	 * @param request
	 * @param repositoryName
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/hg/{repositoryName}/repairChangeLog", method = RequestMethod.GET)
	@ResponseView
	public List<ScmChangeSetDto> repairMercurialRepositoryChangeLog(
			HttpServletRequest request,
			@PathVariable("repositoryName") String repositoryName) throws Exception {

		// Repairs a Mercurial repository found by name.
		return scmRepositoryManager.repairChangeLog(ControllerUtils.getCurrentUser(request), getMercurialRepositoryByName(request, repositoryName));
	}

	/**
	 * Repairs the history of a repository in a project
	 *
	 * @param request
	 * @param projIdOrName
	 * @param repositoryIdOrName
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/project/{projIdOrName}/repository/{repositoryIdOrName}/repairChangeLog", method = RequestMethod.GET)
	@ResponseView
	public List<ScmChangeSetDto> repairProjectRepositoryChangeLog(
			HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("repositoryIdOrName") String repositoryIdOrName) throws Exception {

		// Resolves the repository within the project by id or name before repairing it.
		return scmRepositoryManager.repairChangeLog(ControllerUtils.getCurrentUser(request), getProjectRepository(request, projIdOrName, repositoryIdOrName));
	}

	/**
	 * Repairs the history of all visible managed repositories
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/repositories/repairChangeLog", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> repairAllRepositoryChangeLogs(
			HttpServletRequest request) throws Exception {

		// Repairs every managed repository visible to the user, as listed by
		// getAllManagedRepositories.
		return scmRepositoryManager.repairChangeLogs(ControllerUtils.getCurrentUser(request), getAllManagedRepositories(request));
	}

	/**
	 * Repairs the history of all Git repositories
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/git/repositories/repairChangeLog", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> repairAllGitRepositoryChangeLogs(
			HttpServletRequest request) throws Exception {

		// Repairs all Git repositories visible to the user.
		return scmRepositoryManager.repairChangeLogs(ControllerUtils.getCurrentUser(request), getAllGitRepositories(request));
	}

	/**
	 * Repairs the history of all Mercurial repositories
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/hg/repositories/repairChangeLog", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> repairAllMercurialRepositoryChangeLogs(
			HttpServletRequest request) throws Exception {

		// Repairs all Mercurial repositories visible to the user.
		return scmRepositoryManager.repairChangeLogs(ControllerUtils.getCurrentUser(request), getAllMercurialRepositories(request));
	}

	/**
	 * Repairs the history of all Subversion repositories
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/svn/repositories/repairChangeLog", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> repairAllSubversionRepositoryChangeLogs(
			HttpServletRequest request) throws Exception {

		// Repairs all Subversion repositories visible to the user.
		return scmRepositoryManager.repairChangeLogs(ControllerUtils.getCurrentUser(request), getAllSubversionRepositories(request));
	}

	/**
	 * Repairs the history of all CVS repositories
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/csv/repositories/repairChangeLog", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> repairAllCvsRepositoryChangeLogs(
			HttpServletRequest request) throws Exception {

		// The /csv/ path repairs all repositories of the CVS type.
		return scmRepositoryManager.repairChangeLogs(ControllerUtils.getCurrentUser(request), getAllCvsRepositories(request));
	}

	/**
	 * Repairs the history of all repositories in a project
	 *
	 * @param request
	 * @param projIdOrName
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/project/{projIdOrName}/repositories/repairChangeLog", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public List<ScmRepositoryDto> repairProjectRepositoryChangeLogs(
			HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName) throws Exception {

		// Repairs all repositories of the project named by id or name.
		return scmRepositoryManager.repairChangeLogs(ControllerUtils.getCurrentUser(request), getAllProjectRepositories(request, projIdOrName));
	}
}
