/*
 * Spring MVC controller for a project's SCM repository pages: the repository list, the page of one
 * repository with one selectable tab, AJAX endpoints that return file listings and rendered diffs
 * as JSON, and POST handlers that save permissions and notification subscribers or delete branches
 * and tags. Page handlers first turn robots away, resolve the current user and then fill the
 * Spring Model for a JSP view. The single-repository page builds a ScmRepositoryModelBuilder tree
 * for the whole project, and populateSelectedTab then picks a visible Module whose constant calls
 * back into one private view method. Several view methods bind request parameters onto form beans,
 * and the AJAX file listing reuses viewFiles by reading its model attributes back afterwards.
 * Subscriptions go into the model once per request, so whichever method adds them first decides
 * which repositories they cover.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmPullRequestManager;
import com.oblavel.codebeamer.manager.ScmPullRequestManager.ScmPullRequestFilter;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.scm.jobs.AbstractRepositorySynchJob;
import com.oblavel.codebeamer.manager.scm.jobs.RepositorySynchState;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.ScmPushDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.ScmSubmoduleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.UserKeyDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetStatsDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmSubmoduleDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.chain.AbstractScmAdapter;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.ui.view.table.ScmBrowseDecorator;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;
import com.oblavel.codebeamer.utils.diff.MultiDiffFetcher;
import com.oblavel.codebeamer.utils.diff.MultiDiffFetcher.OneFileDiff;
import com.oblavel.codebeamer.utils.diff.UniDiffParser;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.displaytag.properties.MediaTypeEnum;
import org.ditchnet.jsp.taglib.tabs.handler.TabContainerTag;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.ServletRequestParameterPropertyValues;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

@Controller
public class ScmRepositoryManagerController {

    private static final Logger logger = Logger.getLogger(ScmRepositoryManagerController.class);

    /**
     * Compared case-insensitively with the branch filter in viewChangesets; a match is replaced by
     * an empty string before the change set query runs.
     */
    private static final String ALL_VALUE = "all";

    /**
     * Collaborators injected by Spring; the inner ScmRepositoryModelBuilder also reads
     * scmRepositoryManager, scmPushDao and scmChangeSetDao through its enclosing controller
     * instance, so a builder can only be created from a controller.
     */
    @Autowired
    private ScmPullRequestManager pullRequestManager;

    @Autowired
    ScmRepositoryManager scmRepositoryManager;

    @Autowired
    ScmRepositoryDao scmRepositoryDao;

    @Autowired
    private ScmChangeSetDao scmChangeSetDao;

    @Autowired
    private ScmPushDao scmPushDao;

    @Autowired
    private SubscriptionManager subscriptionManager;

    @Autowired
    private UserKeyDao userKeyDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private MultiDiffFetcher multiDiffFetcher;

    @Autowired
    private ScmSubmoduleDao scmSubmoduleDao;

    /**
     * Lists a project's repositories. When denyIfRobot returns true the handler returns null
     * instead of a view name. The list fetched here feeds the subscription lookup, while the
     * builder runs its own project query to build the tree.
     */
    @RequestMapping(value = "/proj/scm/repositories", method = RequestMethod.GET)
    public String viewScmRepositories(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "proj_id", required = true) Integer projectId,
            Model model) {

        if (ControllerUtils.denyIfRobot(request, response, false)) {
            return null;
        }

        UserDto user = ControllerUtils.getCurrentUser(request);

        List<ScmRepositoryDto> repositories = scmRepositoryManager.findByProject(user, projectId);
        ScmRepositoryModelBuilder repositoryModelBuilder = new ScmRepositoryModelBuilder(projectId, repositories, request);

        model.addAttribute("repositoryModelBuilder", repositoryModelBuilder);

        populateSubscriptions(user, repositories, model);
        return "/scm/repository-manager.jsp";
    }

    /**
     * Puts the user's subscriptions for the given repositories under entitySubscriptions, a map
     * keyed by Integer from findSubscriptionsByUserAndEntities with the fixed value 18. The first
     * call in a request wins: on the repository page the forks tab may add the repository plus all
     * its forks, and the later call with only the repository then returns early, so the larger map
     * is kept.
     */
    private void populateSubscriptions(UserDto user, List<ScmRepositoryDto> repositories, Model model) {
        // the subscriptions may have already been populated (eg. in another method)
        if (model.containsAttribute("entitySubscriptions")) {
            logger.info("Subscriptions are already populated!");
            return;
        }

        Map<Integer, SubscriptionDto> entitySubscriptions = subscriptionManager.findSubscriptionsByUserAndEntities(user,
                18, repositories);
        model.addAttribute("entitySubscriptions", entitySubscriptions);
    }

    /**
     * Copies request parameters onto the bean properties of the same name and returns the same
     * instance. Conversion errors are recorded by the binder but not read here, so such a property
     * keeps the value the bean was created with.
     */
    private <T> T bindCommandBean(HttpServletRequest request, T command) {
        WebDataBinder binder = new WebDataBinder(command);
        binder.bind(new ServletRequestParameterPropertyValues(request));
        return command;
    }

    /**
     * Converts a List of ScmRepositoryDto-s (which is actually a tree) into a matching
     * Tree of ScmRepositoryModel objects.
     */
    public class ScmRepositoryModelBuilder {

        /**
         * Passed to each ScmRepositoryModel that buildModelTree creates; the constructor calls
         * ControllerUtils.autoWire on this builder before any model is built.
         */
        @Autowired
        private ScmRepositoryManager _scmRepositoryManager;

        /**
         * This is the forest of root repositories
         */
        private List<ScmRepositoryModel> topLevelRepositoriesModel;

        /**
         * Since the incoming data is a Tree, first we have to create a map
         * that contains all children for every "parent" dir. Only then
         * we can iterate over the repositories once more and build a Tree of the models.
         */
        private Map<Integer/* parentId */, List<ScmRepositoryDto>/* children */> parentToChildMap = new HashMap<Integer, List<ScmRepositoryDto>>();

        /**
         * Since we have to construct a Model for the repositories, its a good idea to
         * keep a map that maps between ids and models
         */
        private Map<Integer, ScmRepositoryModel> modelMap = new HashMap<Integer, ScmRepositoryModel>();

        /**
         * Latest push date per repository id from scmPushDao; a repository with no entry gets a
         * null push date on its model.
         */
        private Map<Integer, Date> lastPushDates;

        /**
         * Latest change set date per repository id, looked up by the ids of every repository in
         * the project; missing entries give a null date.
         */
        private Map<Integer, Date> lastChangeSetDates;

        /**
         * Every repository of the project keyed by id. groupReposByParent uses it to decide
         * whether a parent lies inside the project, and buildModelTree uses it to attach the
         * parent DTO to a fork's model.
         */
        private Map<Integer, ScmRepositoryDto> allRepositoriesIndexedById;

        /**
         * Convenience form for one repository; Arrays.asList gives a fixed-size one-element list.
         */
        public ScmRepositoryModelBuilder(Integer projectId, ScmRepositoryDto repository, HttpServletRequest request) {
            this(projectId, Arrays.asList(repository), request);
        }

        /**
         * The steps must run in this order: the id lookup map has to exist before
         * groupReposByParent checks parents against it, and both date maps have to be loaded
         * before buildModelTree reads them. The tree is built from findByProject for the current
         * user and projectId.
         */
        public ScmRepositoryModelBuilder(Integer projectId, List<ScmRepositoryDto> repositories, HttpServletRequest request) {
            UserDto user = ControllerUtils.getCurrentUser(request);
            ControllerUtils.autoWire(this, request);

            List<ScmRepositoryDto> allRepositoriesInProject = scmRepositoryManager.findByProject(user, projectId);
            allRepositoriesIndexedById = PersistenceUtils.createLookupMap(allRepositoriesInProject);
            List<ScmRepositoryDto> topLevelDtos = groupReposByParent(user, allRepositoriesInProject);

            lastPushDates = scmPushDao.findLastPushDateByRepository(user, allRepositoriesInProject);
            lastChangeSetDates = scmChangeSetDao.findLastChangeSetDateByRepository(PersistenceUtils.grabIds(allRepositoriesInProject));

            topLevelRepositoriesModel = buildModelTree(topLevelDtos);
        }

        /**
         * Depth-first: for each DTO it creates a model, recursively builds the forks from
         * parentToChildMap, sets both dates and only then stores the model in modelMap, so a
         * repository's forks are registered before the repository itself. A null list, which
         * parentToChildMap.get gives for a repository without children, yields an empty list and
         * ends the recursion. Example: A with children B and C gives A's forks [B, C], and
         * modelMap receives B, C, then A.
         */
        private List<ScmRepositoryModel> buildModelTree(List<ScmRepositoryDto> repositories) {
            List<ScmRepositoryModel> result = new ArrayList<ScmRepositoryModel>();

            if (repositories == null) {
                return result;
            }

            for (ScmRepositoryDto repo : repositories) {
                ScmRepositoryModel model = new ScmRepositoryModel(repo, _scmRepositoryManager);
                // A parent id that is not in the project map leaves the parent DTO null.
                if (repo.getParentId() != null) {
                    model.setParentDto(allRepositoriesIndexedById.get(repo.getParentId()));
                }
                List<ScmRepositoryDto> childDtos = parentToChildMap.get(repo.getId());
                model.setForks(buildModelTree(childDtos));

                model.setLastPushDate(lastPushDates.get(repo.getId()));
                model.setLastChangeSetDate(lastChangeSetDates.get(repo.getId()));
                result.add(model);
                modelMap.put(repo.getId(), model);
            }

            return result;
        }

        /**
         * Group the reps by parent. The resulting map will be needed later
         * to construct the model objects.
         *
         * @return the top level repositories
         */
        private List<ScmRepositoryDto> groupReposByParent(UserDto user, List<ScmRepositoryDto> repositories) {
                // Fills parentToChildMap as a side effect and returns only repositories whose
                // parent id is null or whose parent is not among the listed repositories;
                // buildModelTree depends on the map being complete before it runs.
                List<ScmRepositoryDto> topLevelRepositories = new ArrayList<ScmRepositoryDto>(repositories.size());
                // Example: A (id 1, no parent), B (id 2, parent 1) and C (id 3, parent 99, outside
                // the project) give parentToChildMap {1=[B]} and the top-level list [A, C].
                for (ScmRepositoryDto repo : repositories) {
                    Integer parentId = repo.getParentId();
                    if (parentId!= null && allRepositoriesIndexedById.containsKey(parentId)) {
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

                // If no repository qualified as top level, the whole input list is used instead;
                // for an empty input both branches give an empty list.
                if (topLevelRepositories.isEmpty()) {
                    return repositories;
                } else {
                    return topLevelRepositories;
                }
        }

        /**
         * The method to get the computed result of a repository tree.
         */
        public List<ScmRepositoryModel> getTopLevelRepositories() {
            return topLevelRepositoriesModel;
        }

        /**
         * Returns the builder's own map object, so any change a caller makes shows up in later
         * getModel calls.
         */
        public Map<Integer, ScmRepositoryModel> getModelMap() {
            return modelMap;
        }

        /**
         * Returns null for a repository that buildModelTree never reached from the top-level list.
         */
        public ScmRepositoryModel getModel(ScmRepositoryDto repo) {
            return modelMap.get(repo.getId());
        }

        public ScmRepositoryModel getModel(Integer repoId) {
            return modelMap.get(repoId);
        }

        /**
         * Counts only the repositories that buildModelTree reached from the top-level list, which
         * is how modelMap was filled.
         */
        public int getNumOfRepositories() {
            return modelMap.size();
        }

		/**
		 * Reflection-based dump of the builder's fields, maps included, for logging and debugging.
		 */
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
    }

    /**
     * Renders one repository: a 404 when findById gives nothing for the user, then the project
     * tree model, the selected tab, the clone and push flags, an SSH key warning and
     * subscriptions. While a synchronization runs, the tab is not populated and the page gets
     * repoSynchState instead.
     */
    @RequestMapping(value = "/proj/scm/repository", method = RequestMethod.GET)
    public String viewScmRepository(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "repositoryId", required = true) Integer repositoryId,
            Model model)
            throws IOException {

        if (ControllerUtils.denyIfRobot(request, response, false)) {
            return null;
        }

        UserDto user = ControllerUtils.getCurrentUser(request);

        ScmRepositoryDto repo = scmRepositoryManager.findById(user, repositoryId);
        if (repo == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        // repo is known to be non-null here; a repository without a project passes a null
        // projectId to the builder.
        Integer projectId = repo != null && repo.getProject() != null ? repo.getProject().getId() : null;
        ScmRepositoryModelBuilder repositoryModelBuilder = new ScmRepositoryModelBuilder(projectId, Arrays.asList(repo), request);
        model.addAttribute("repositoryModelBuilder", repositoryModelBuilder);
        // Looked up by id in the builder's modelMap, so the result is null if the repository was
        // not reached from the project's top level.
        ScmRepositoryModel repoModel = repositoryModelBuilder.getModel(repo);
        model.addAttribute("repositoryModel", repoModel);
        model.addAttribute("repository", repo);

        ServletContext servletContext = request.getSession().getServletContext();
        RepositorySynchState repoSynchState = AbstractRepositorySynchJob.getSynchronizationsRunning(servletContext, repo);
        // A running synchronization takes precedence over tab content: no module's populate method
        // runs and the module attribute stays unset.
        if (repoSynchState != null) {
            model.addAttribute("repoSynchState", repoSynchState);
        } else {
            populateSelectedTab(request, response, model, repo, repoModel, null);
        }

        boolean canClone = scmRepositoryManager.hasUserPermission(user, repo, "scm_repository_clone");
        model.addAttribute("canClone", canClone);

        // Push is granted only together with clone; because && short-circuits, the push permission
        // is not queried when clone is denied.
        boolean canPush = canClone && scmRepositoryManager.hasUserPermission(user, repo, "scm_repository_push");
        model.addAttribute("canPush", canPush);

        boolean missingSSHKey = false;
        if (repo.isLocalManagedRepository()) {
            // We should show a warning if the user is missing the SSH key
            missingSSHKey = isUserMissingSSHKey(user, CollectionUtils.union(repoModel.getPullSources(), repoModel.getPushDestinations()));
            // The URL points at the user's SSH keys page; it and the key icon path go into the
            // model and into the localized warning as message arguments.
            if (missingSSHKey) {
                String addSSHKeyURL = request.getContextPath() + "/accountSshKeys?user_id=" + user.getId();
                model.addAttribute("addSSHKeyURL", addSSHKeyURL);
                String addSSHKeyImageURL = request.getContextPath() + "/images/key_add.png";
                GlobalMessages.getInstance(request).warn("scm.repository.access.needs.public.ssh.key", addSSHKeyURL, addSSHKeyImageURL);
            }
        }
        model.addAttribute("missingSSHKey", missingSSHKey);

        // Skipped when the forks tab has already placed subscriptions for the repository and all
        // its forks.
        populateSubscriptions(user, Arrays.asList(repo), model);

        // Records the visit with the same fixed value 18 that the subscription lookup and the ACL
        // group lookup use.
        History.add(user, 18, repo.getId(), null, repo.getProject().getId());

        return "/scm/repository.jsp";

    }

    private boolean isUserMissingSSHKey(UserDto user, Collection<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return false;
        }

        boolean hasSSHKey = org.apache.commons.collections.CollectionUtils.isNotEmpty(userKeyDao.findAll(user));
        if (hasSSHKey) {
            return false;	// has key, then cannot be missing
        }

        for (String url : urls) {
            if (StringUtils.startsWithIgnoreCase(url, "ssh:")) {
                return true;	// there is an SSH url but no key
            }
        }

        return false;
    }

    /**
     * This enum defines all of the possible modules that can be selected by
     * the user. One module will be viewed on the JSP at a time.
     *
     */
    public static enum Module {

        /**
         * Each constant names the permission its tab needs and overrides populate to call one view
         * method of the controller passed in. Declaration order sets the order of
         * getVisibleModules and therefore the first-visible fallback in populateSelectedTab.
         */
        forks("scm_repository_browse") {
            @Override
            public void populate(HttpServletRequest request, HttpServletResponse response,
                    ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model, ScmRepositoryManagerController controller) {

                controller.viewForks(request, repo, repoModel, model);
            }

            @Override
            public boolean isVisible(UserDto user, ScmRepositoryDto repo,ScmRepositoryManager scmRepositoryManager) {
                // Forking support is checked before the permission, so a repository without it
                // needs no permission lookup and the tab stays hidden.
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
         * The default tab that populateSelectedTab falls back to.
         */
        changesets("scm_repository_browse") {
            @Override
            public void populate(HttpServletRequest request, HttpServletResponse response,
                    ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model, ScmRepositoryManagerController controller) {

                controller.viewChangesets(request, response, repo, model);
            }
        },

        /**
         * Lists files without per-file commit details; viewFilesForAjax calls viewFiles with
         * details for the JSON listing.
         */
        files("scm_repository_browse") {
            @Override
            public void populate(HttpServletRequest request, HttpServletResponse response,
                    ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model, ScmRepositoryManagerController controller) {

                controller.viewFiles(request, response, repo, model, false);
            }
        },

        branchesAndTags("scm_repository_browse") {
            @Override
            public void populate(HttpServletRequest request, HttpServletResponse response,
                ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model, ScmRepositoryManagerController controller)
            {
                controller.viewBranchesAndTags(request, response, repo, model);
            }

            // Needs repository support; then the scm_repository_browse permission check applies.
            @Override
            public boolean isVisible(UserDto user, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {
                return scmRepositoryManager.isBranchAndTagMetaSupported(repo) && super.isVisible(user, repo, scmRepositoryManager);
            }
        },

        /**
         * Shares the forking-support condition of the forks tab, then applies the browse
         * permission.
         */
        pullrequests("scm_repository_browse") {
            @Override
            public void populate(HttpServletRequest request, HttpServletResponse response,
                    ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model, ScmRepositoryManagerController controller) {

                controller.viewPullRequests(request, repo, model);
            }

            @Override
            public boolean isVisible(UserDto user, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {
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
         * Needs scm_repository_admin, so this tab and notifications are shown only to users
         * holding that permission on the repository.
         */
        permissions("scm_repository_admin") {
            @Override
            public void populate(HttpServletRequest request, HttpServletResponse response,
                    ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model, ScmRepositoryManagerController controller) {

                controller.viewPermissions(request, repo, model);
            }
        },
        notifications("scm_repository_admin") {
            @Override
            public void populate(HttpServletRequest request, HttpServletResponse response,
                    ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model, ScmRepositoryManagerController controller) {

                controller.viewNotifications(request, repo, model);
            }
        },

        /**
         * viewStatistics adds nothing to the model, so the tab content comes from the view alone.
         */
        statistics("scm_repository_browse") {
            @Override
            public void populate(HttpServletRequest request, HttpServletResponse response,
                    ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model, ScmRepositoryManagerController controller) {

                controller.viewStatistics(request, repo, model);
            }
        };

        /**
         * Permission name checked by the default isVisible; a null value would make the module
         * invisible there.
         */
        private String requiredPermission;

        Module(String requiredPermission) {
            this.requiredPermission = requiredPermission;
        }

        public String getRequiredPermission() {
            return requiredPermission;
        }

        /**
         * Each enum module should implement how it should be populated
         */
        public abstract void populate(HttpServletRequest request, HttpServletResponse response,
                ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model, ScmRepositoryManagerController controller);

        /**
         * Default visibility: a non-null required permission that hasUserPermission grants to this
         * user for this repository.
         */
        public boolean isVisible(UserDto user, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {
            boolean hasPermission = (getRequiredPermission() != null && scmRepositoryManager.hasUserPermission(user, repo, getRequiredPermission()));

            return hasPermission;
        }

        /**
         * Collects visible modules in declaration order. Every constant requires either
         * scm_repository_browse or scm_repository_admin, so the list is empty for a user holding
         * neither.
         */
        public static List<Module> getVisibleModules(UserDto user, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {
            List<Module> visibleModules = new ArrayList<Module>(10);
            for (Module mod : values()) {
                if (mod.isVisible(user, repo, scmRepositoryManager)) {
                    visibleModules.add(mod);
                }
            }

            return visibleModules;
        }
    }

    /**
     * Chooses and fills one tab. With a null module the id comes from the selected tab of the
     * container named repository, and an empty or unknown id becomes changesets. If the chosen
     * module is not visible, the method calls itself with changesets when that is visible, or else
     * with the first visible module. Example: a user with browse but not admin who had selected
     * permissions ends up on changesets.
     */
    private void populateSelectedTab(HttpServletRequest request, HttpServletResponse response, Model model,
            ScmRepositoryDto repo, ScmRepositoryModel repoModel, String module) throws IOException
    {
        final String DEFAULT_MODULE = "changesets";

    	// check what submodule should be used to display
        if (module == null) {
            module = TabContainerTag.getSelectedTabId(request, "repository");
            logger.info("Seleted module id is:" + module);
            if (StringUtils.isEmpty(module) || !isModuleIdValid(module)) {
                module = DEFAULT_MODULE;
            }
        }

        UserDto user = ControllerUtils.getCurrentUser(request);
        List<Module> visibleModules = Module.getVisibleModules(user, repo, scmRepositoryManager);
        // Keyed by constant name so the JSP can test each tab by name; the map is added even when
        // it is empty.
        Map<String, Boolean> visibleModulesMap = new HashMap<String, Boolean>(visibleModules.size());
        for (Module mod : visibleModules) {
            visibleModulesMap.put(mod.name(), Boolean.TRUE);
        }
        model.addAttribute("visibleModulesMap", visibleModulesMap);
        // With no visible module no tab is populated and module is not added to the model.
        if (visibleModules.isEmpty()) {
        	return;
        }

        // we have to make sure that the selected module is visible to the user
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

        // The constant calls back into its private view method with this controller; module then
        // names the tab that was actually populated.
        targetModule.populate(request, response, repo, repoModel, model, this);
        model.addAttribute("module", module);
    }

    /**
     * Compares the trimmed id with each constant name, case-sensitively; a null or blank id is
     * invalid.
     */
    private boolean isModuleIdValid(String module) {
        module = StringUtils.trimToNull(module);
        if (module == null) {
            return false;
        }

        Module[] modules = Module.values();
        for (Module m : modules) {
            if (m.name().equals(module)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only fills subscriptions, for the repository plus every fork returned by
     * repoModel.getAllForks(); the fork tree itself reaches the view through the builder already
     * in the model.
     */
    private void viewForks(HttpServletRequest request, ScmRepositoryDto repo, ScmRepositoryModel repoModel, Model model) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // populate the subscriptions for the current repository and all its forks
        ArrayList<ScmRepositoryDto> all = new ArrayList<ScmRepositoryDto>();
        all.add(repo);
        all.addAll(repoModel.getAllForks());

        populateSubscriptions(user, all, model);
    }

    /**
     * Binds the filter form from the request, queries one page of change sets and adds branch
     * information, merged-from data and, where supported, a branch list for the selector.
     */
    private void viewChangesets(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, Model model) {
        if (ControllerUtils.denyIfRobot(request, response, false)) {
            return;
        }

        UserDto user = ControllerUtils.getCurrentUser(request);
        boolean canBrowseFiles = scmRepositoryManager.hasUserPermission(user, repo, "scm_repository_browse");

        BrowseCommitForm form = bindCommandBean(request, new BrowseCommitForm());
        model.addAttribute("command", form);

        // The single stats object is wrapped in a list under commitsStat.
        List<ScmChangeSetStatsDto> stats = new ArrayList<ScmChangeSetStatsDto>();
        ScmChangeSetStatsDto commitsStat = scmChangeSetDao.findChangeSetStatsByRepository(repo.getId());
        stats.add(commitsStat);

        model.addAttribute("commitsStat", stats);

        int pageNumber = form.getPageNumber();
        int pageSize = form.getPageSize();

        PaginatedDtoList<ScmChangeSetDto> commits = null;

        // A blank filter passes null; otherwise the text is wrapped in percent signs, the SQL LIKE
        // wildcard, e.g. fix becomes %fix%.
        String pattern = StringUtils.trimToNull(form.getCommentRevisionOrFile());
        if (pattern != null) {
            pattern = '%' + pattern + '%';

        }

        DateRange dateRange = form.getDateRange(user, request.getLocale());

        String branchOrTag = form.getBranchOrTag();
        logger.info("Using branch <" + branchOrTag + ">");

        if (branchOrTag != null && branchOrTag.equalsIgnoreCase(ALL_VALUE)) { // check if it's "all" instead of a branch name
            branchOrTag = "";
        }

        // A name matching no user still reaches the query as the raw form value, with userId left
        // null.
        String userName = StringUtils.trimToNull(form.getUserName());
        Integer userId = null;
        if (userName != null) {
            UserDto formUser = userDao.findByName(userName);
            if (formUser != null) {
                userId = formUser.getId();
            }
        }

        // Dates are taken from dateRange only when the raw start or end text is non-blank, so an
        // empty field passes null rather than a computed bound. pageNumber - 1 passes one less
        // than the form's page number, e.g. form page 1 gives 0.
        commits = scmChangeSetDao.findChangeSetPage(user,
                form.getMatchingCommitIds(),
                repo.getId(),
                form.getUserName(),
                userId,
                StringUtils.trimToNull(form.getStartDate())==null ? null : dateRange.getBegin(),
                StringUtils.trimToNull(form.getEndDate())==null   ? null : dateRange.getEnd(),
                pattern,
                branchOrTag,
                pageNumber - 1,
                pageSize);

        // Failing to attach branch information is only logged, so the page still lists the
        // commits.
        try {
            scmRepositoryManager.addBranchInfoToDtos(commits.getList());
        } catch (ScmException e1) {
            logger.warn("Couldn't refresh branch infor for dtos", e1);
        }

        model.addAttribute("canBrowseFiles", canBrowseFiles);
        model.addAttribute("commits", commits);

        model.addAttribute("canViewSource", request.isUserInRole("scm_view"));

        // Writes commitsToRepositories and integratedRevisions into the model's map view.
        addMergedFromInformationToModel(model.asMap(), user, commits == null ? null : commits.getList());

        boolean supportsBranchesTagsOnFileListing = scmRepositoryManager.supportsBranchesTagsOnFileListing(repo);
        model.addAttribute("supportsBranches", supportsBranchesTagsOnFileListing);
        // The selector's branch list is loaded only when the form came without one; a failed
        // lookup leaves it null and the page still renders.
        if (supportsBranchesTagsOnFileListing) {
            try {
                if (form.getBranches() == null) { // if branches is left empty, we get them
                    List<String> branches = new ArrayList<String>();
                    for(ScmSymbol branch : scmRepositoryManager.findBranchesByRepository(repo)) {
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
     * Public and static so any caller can pass a model map. For each change set, the first
     * repository that EntityCache gives for its merged-from ids is stored under the change set id,
     * and its revision is flagged with the string true when it has an integration id and belongs
     * to a repository with a parent. Both keys are put as empty maps for null or empty input, so
     * the view can rely on them.
     */
    public static void addMergedFromInformationToModel(Map<String, Object> model, UserDto user, List<ScmChangeSetDto> commits) {
        Map<Integer, ScmRepositoryDto> commitsToRepositories = Collections.emptyMap();
        Map<String, String> integratedChangeSets = Collections.emptyMap();

        if (commits != null && !commits.isEmpty()) {
            EntityCache cache = EntityCache.getInstance(user);
            commitsToRepositories = new HashMap<Integer, ScmRepositoryDto>(commits.size());
            integratedChangeSets = new HashMap<String, String>(commits.size());

            for (ScmChangeSetDto changeset : commits) {
                List<ScmRepositoryDto> mergedFrom = cache.get(ScmRepositoryDto.class, EntityCache.REPOSITORY_TYPE,
                        PersistenceUtils.grabIdSet(changeset.getMergedFromList()));
                if (mergedFrom != null && mergedFrom.size() > 0) {
                    commitsToRepositories.put(changeset.getId(), mergedFrom.get(0));
                }

                if(changeset.getIntegrationId()!= null) {
                    if (changeset.getRepository()!=null && changeset.getRepository().getParentId()!=null) { // Integration flag is shown for forked repositories only
                        integratedChangeSets.put(changeset.getRevision(), "true");
                    } else if (logger.isDebugEnabled()){
                        logger.debug("Not showing INTEGRATED flag for top level repositories:" + changeset);
                    }
                }
            }
        }
        model.put("commitsToRepositories", commitsToRepositories);

        model.put("integratedRevisions", integratedChangeSets);
    }


    /**
     * This method will populate tags and branches
     */
    private void viewBranchesAndTags(HttpServletRequest request, HttpServletResponse response,
                                     ScmRepositoryDto repo, Model model)
    {
        if (ControllerUtils.denyIfRobot(request, response, false)) {
            return;
        }

        // The form's show flags decide which symbol kinds are loaded and whether submodule data is
        // built.
        BrowseBranchesAndTagsForm form = bindCommandBean(request, new BrowseBranchesAndTagsForm());
        model.addAttribute("command", form);
        model.addAttribute("repository", repo);

        ScmRepositoryController controller = scmRepositoryManager.getController(repo);
        UserDto user = ControllerUtils.getCurrentUser(request);
        // Without submodule support the flag is forced off whatever the request asked, so the
        // submodule queries below do not run.
        boolean supportSubmodules = controller.hasSubmodulesSupport();
        if (!supportSubmodules) {
            form.setShowSubModules(false);
        }
        model.addAttribute("supportSubmodules", supportSubmodules);

        try {
            // Tags are added before branches, so the combined list holds tags first.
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
                    // lets cache the already retrieved tags and branches of the commits of submodules
                    // "repository id,commit revision" -> symbols
                    // each symbol contains the repository name and the name of the symbol (tag or branch)
                List<ScmSubmoduleDto> submodules = scmSubmoduleDao.findBySuperRepository(user, repo.getId());
                Map <String, List<ScmSymbol>> tagsAndBranchesOfSubmodule = new HashMap <String, List<ScmSymbol>>();

                Map<String, List<Map<String,Object>>>subrepositoriesOfBranchesAndTags = new HashMap<String, List<Map<String, Object>>>();

                // Groups submodule entries by the name of the super repository's branch or tag
                // they were recorded on; each entry is a map with repository, path,
                // tagsAndBranches and submoduleRevision.
                for (ScmSubmoduleDto subm : submodules) {
                    String sym = subm.getSuperRepositoryBranchOrTag().getName();
                    List<Map<String, Object>> subrepos = subrepositoriesOfBranchesAndTags.get(sym);
                    if (subrepos == null) {
                        subrepos = new ArrayList<Map<String, Object>>();
                        subrepositoriesOfBranchesAndTags.put(sym, subrepos);
                    }

                    // The cache key joins sub-repository id and revision with a comma, e.g.
                    // 42,9f3c1e; a repeated pair reuses the symbols already found instead of
                    // asking the repository again.
                    String key = subm.getSubRepository().getId() + "," + subm.getRevision();

                    List<ScmSymbol> subrepoTagsAndBranchesOfRevision = tagsAndBranchesOfSubmodule.get(key);
                    if (subrepoTagsAndBranchesOfRevision == null) {
                        subrepoTagsAndBranchesOfRevision = scmRepositoryManager.findSymbolsPointingToCommit(subm.getSubRepository(), subm.getRevision());
                        tagsAndBranchesOfSubmodule.put(key, subrepoTagsAndBranchesOfRevision);
                    }

                    Map<String, Object> r = new HashMap<String, Object>();
                    r.put("repository", subm.getSubRepository());
                    r.put("path", subm.getPath());
                    r.put("tagsAndBranches", subrepoTagsAndBranchesOfRevision);
                    r.put("submoduleRevision", subm.getRevision());
                    subrepos.add(r);
                }

               List<ScmSubmoduleDto> supermodules = scmSubmoduleDao.findBySubRepository(user, repo.getId());
               // a tag or branch shall display the supermodules pointing to commit pointed by the tag or branch
               // so we separate supermodules by the name of the tag or branch and map
               // super repository id => supermodule entries
               Map<String, Map <Integer, List<ScmSubmoduleDto> > > supermodulesOfBranchesAndTags = new HashMap<String, Map <Integer, List<ScmSubmoduleDto> >>();

                // For each supermodule entry, the symbols of this repository that point at the
                // recorded revision are found through the shared cache, and the entry is filed
                // under each symbol name and then under the super repository id. Example: a
                // revision pointed to by main and v1.0 puts the entry under both names.
                for (ScmSubmoduleDto sup : supermodules) {
                    String key = sup.getSubRepository().getId() + "," + sup.getRevision();
                    List<ScmSymbol> subrepoTagsAndBranchesOfRevision = tagsAndBranchesOfSubmodule.get(key);
                    if (subrepoTagsAndBranchesOfRevision == null) {
                        subrepoTagsAndBranchesOfRevision = scmRepositoryManager.findSymbolsPointingToCommit(sup.getSubRepository(), sup.getRevision());
                        tagsAndBranchesOfSubmodule.put(key, subrepoTagsAndBranchesOfRevision);
                    }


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

                // put both submodules and supermodules in one map
                Map subAndSupermodules = new HashMap();
                subAndSupermodules.put("submodules", subrepositoriesOfBranchesAndTags);
                subAndSupermodules.put("supermodules", supermodulesOfBranchesAndTags);

                model.addAttribute("subAndSupermodules", subAndSupermodules);
            }
        } catch (ScmException ex) {
            logger.warn("Exception while browsing views and tags <" + repo + ">", ex);
        }
    }

    /**
     * Lists one page of directory entries at the form's path on a branch or tag. With
     * showFileDetails it also builds a change set per entry, which the AJAX listing needs.
     */
    private void viewFiles(HttpServletRequest request, HttpServletResponse response, ScmRepositoryDto repo, Model model, boolean showFileDetails) {
        if (ControllerUtils.denyIfRobot(request, response, false)) {
            return;
        }

        UserDto user = ControllerUtils.getCurrentUser(request);
        BrowseFilesForm form = bindCommandBean(request, new BrowseFilesForm());
        model.addAttribute("command", form);

        String path = StringUtils.trimToNull(form.getPath());

        boolean supportsBranchesTagsOnFileListing = scmRepositoryManager.supportsBranchesTagsOnFileListing(repo);
        model.addAttribute("supportsBranchesTagsOnFileListing", supportsBranchesTagsOnFileListing);

        // Without a branchOrTag parameter the first path segment is used, e.g.
        // master/src/Main.java gives master; a null path gives null.
        String branchOrTag = request.getParameter("branchOrTag");
        if (branchOrTag == null) {
            branchOrTag = StringUtils.substringBefore(path, "/");
        }

        // just a small trim to make sure that we always show files and directories correctly
        if (path != null && StringUtils.trimToNull(StringUtils.substringAfterLast(path, "/")) == null) {
            // A path whose last segment is blank, e.g. master/ or master/src/, becomes null.
            path = null;
        }

        // populateBranchesAndTags may also change the form's selection, but its return value fills
        // branchOrTag only when neither the parameter nor the path gave one.
        if (supportsBranchesTagsOnFileListing) {
            String defaultBranch = populateBranchesAndTags(repo, form);
            if (branchOrTag == null) {
                branchOrTag = defaultBranch;
            }
        }
        // The resolved value overwrites the form's; it can be null when branch listing is
        // unsupported and neither parameter nor path names one.
        form.setBranchOrTag(branchOrTag);

        try {
            // we have to be sure that we are checking out the tag or branch (if any tag or branch is selected)
            repo = new ScmRepositoryDto(repo);
            // setTag acts on the new ScmRepositoryDto built from repo, not on the instance that
            // was passed in.
            repo.setTag(branchOrTag);

            // The page number comes from ControllerUtils.getCurrentPage with 50 passed in, and the
            // resulting page is handed back through setCurrentPage below.
            final PaginatedDtoList<ScmDirEntry> page = scmRepositoryManager.listOnBranch(user, repo, path,
                    ControllerUtils.getCurrentPage(request,50), showFileDetails);
            if (null != page) {
                final List<ScmDirEntry> entries = page.getList();
                // files is added only for a non-empty page, which is why viewFilesForAjax falls
                // back to an empty list when the attribute is missing.
                if ((null != entries) && (0 < entries.size())) {
                    if (showFileDetails) {
                        // Change sets are looked up for the entries under the path without its
                        // first segment; the result goes into a new HashMap so that directory
                        // entries can be added to it.
                        Map<String, ScmChangeSetDto> changeSetMap = new HashMap<String, ScmChangeSetDto>(scmChangeSetDao.findByDirEntries(user, repo.getId(), StringUtils.substringAfter(path, "/"), entries));
                        for (ScmDirEntry entry : entries) {
                            // A directory gets a made-up change set holding only the commit
                            // message, from which ScmUtils sets tracker items; it replaces any
                            // looked-up value under the entry name.
                            if (("dir".equals(entry.getKind()))) {
                                ScmChangeSetDto dto = new ScmChangeSetDto();
                                dto.setDescription(entry.getCommitMessage());
                                ScmUtils.setTrackerItemsForChangeSet(dto);
                                changeSetMap.put(entry.getName(), dto);
                            }
                            // Task ids are stripped only after the directory's change set has read
                            // the full message.
                            entry.setCommitMessage(ScmUtils.stripTaskIdsFromMessage(entry.getCommitMessage()));
                        }
                        model.addAttribute("changeSetMap", changeSetMap);
                    }
                    model.addAttribute("files", page);
                }

                // dirname is the path without its first segment, e.g. master/src gives src.
                model.addAttribute("dirname", StringUtils.substringAfter(path, "/"));
                ControllerUtils.setCurrentPage(request, page);
            }
        } catch (ScmException ex) {
            logger.warn("Exception while browsing repository <" + repo + ">", ex);
        }
    }

    /**
     * Populates the branches and tags of the form.
     *
     * If no branch or tag is set yet, we get the default for this controller
     *
     * @param repo
     * @param form
     * @return the default branch or tag used by the controller
     */
    private String populateBranchesAndTags(ScmRepositoryDto repo, BrowseFilesForm form) {
        String branchOrTag = StringUtils.trimToNull(form.getBranchOrTag());

        // check if branch or tag selector should be re-populated,
        // eg. this is the first time the user selected this repository
        //
        if (branchOrTag == null) {
            // The default comes from the provider of the repository's controller; the cast throws
            // ClassCastException for any other controller type.
            branchOrTag = ((ScmRepositoryControllerImpl) scmRepositoryManager.getController(repo)).getProvider().getDefaultBranchOrTag();
            form.setBranchOrTag(branchOrTag);
        }

        // this is the first time we are showing the repository, so we haven't got the list
        // of tags and branches yet
        if (form.getBranches() == null) {
            // Lists are loaded once per form. Branches are stored before tags are queried, so a
            // failure while listing tags leaves branches set and tags null, and the exception is
            // swallowed.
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
            }
            catch (ScmException e) {
                // nothing
            }
        }

        List<String> branches = form.getBranches();
        List<String> tags = form.getTags();
        // Falls back to the first branch only when both lists are known and neither contains the
        // selection. Example: selection feature-x, branches [main, dev], tags [v1] gives main;
        // with tags null the selection is kept.
        if ((null != branches) && (!branches.contains(branchOrTag)) && (null != tags) && (!tags.contains(branchOrTag)) && (0 < form.getBranches().size())) {
            branchOrTag = form.getBranches().get(0);
            form.setBranchOrTag(branchOrTag);
        }

        return branchOrTag;
    }

    /**
     * JSON form of the file list: checks the browse permission, runs viewFiles with details and
     * reads files and changeSetMap back from the model. The decorator formats each row, and the
     * result object is keyed by entry name in listing order, with the commit message HTML-escaped.
     */
    @RequestMapping(value = "/proj/scm/ajax/viewFiles", method = RequestMethod.GET)
    public JsonView viewFilesForAjax(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "repositoryId", required = true) Integer repositoryId,
            Model model) throws AccessRightsException, IOException
    {
        if (ControllerUtils.denyIfRobot(request, response, false)) {
            return null;
        }

        UserDto user = ControllerUtils.getCurrentUser(request);
        // Throws AccessRightsException before any listing if the repository is not found or the
        // permission is lacking.
        ScmRepositoryDto repo = requiresRepositoryWithPermission(user, repositoryId, "scm_repository_browse");

        viewFiles(request, response, repo, model, true);
        Map<String, Object> modelMap = model.asMap();

        // The casts match the types viewFiles stores under these keys.
        final PaginatedDtoList<ScmDirEntry> page = (PaginatedDtoList<ScmDirEntry>) modelMap.get("files");
        final List<ScmDirEntry> files = (page == null) ? Collections.<ScmDirEntry>emptyList() : page.getList();
        final Map<String, ScmChangeSetDto> changeSetMap = (Map<String, ScmChangeSetDto>) modelMap.get("changeSetMap");

        Map<String, Object> jsonresult = new LinkedHashMap<String, Object>();
        ScmBrowseDecorator scmBrowseDecorator = new ScmBrowseDecorator();
        scmBrowseDecorator.init(request, user, request.getLocale(), MediaTypeEnum.HTML);
        scmBrowseDecorator.setChangeSetMap(changeSetMap);
        scmBrowseDecorator.setRepositoryId(String.valueOf(repo.getId()));
        scmBrowseDecorator.setContextPath(request.getContextPath());
        scmBrowseDecorator.setRequest(request);
        for (ScmDirEntry file : files) {
            Map<String, Object> jsonForFile = new LinkedHashMap<String, Object>();

            scmBrowseDecorator.initRow(file, 0, 0);
            jsonForFile.put("revision", scmBrowseDecorator.getRevision());
            jsonForFile.put("date", scmBrowseDecorator.getDate());
            jsonForFile.put("author", scmBrowseDecorator.getAuthor());
            jsonForFile.put("commitMessage", HtmlUtils.htmlEscape(file.getCommitMessage()));
            jsonForFile.put("tasks", scmBrowseDecorator.getTasks());

            // Entries with the same name overwrite each other; LinkedHashMap keeps the position of
            // the first insertion.
            jsonresult.put(file.getName(), jsonForFile);
        }

        ObjectMapper jsonMapper = new ObjectMapper();
        String json = jsonMapper.writeValueAsString(jsonresult);
        return new JsonView(json);
    }

    /**
     * The submodule parameter has the form state or state/direction. Example: completed/incoming
     * gives state completed with incoming only; rejected gives both directions; pending or no
     * parameter falls back to the pending filter.
     */
    private void viewPullRequests(HttpServletRequest request, ScmRepositoryDto repo, Model model) {

        String submoduleSpecification = request.getParameter("submodule");
        String submodule = StringUtils.contains(submoduleSpecification, "/") ?
                StringUtils.substringBefore(submoduleSpecification, "/") : submoduleSpecification;
        if ("pending".equals(submodule)) {
            submodule = null;   // set back to default if submodule was called "pending"
        }
        // Direction words are searched anywhere in the raw parameter value.
        boolean incoming = StringUtils.contains(submoduleSpecification, "incoming");
        boolean outgoing = StringUtils.contains(submoduleSpecification, "outgoing");

        // If no direction is named, both are used.
        if (!incoming && !outgoing) {
            outgoing = incoming = true;
        }

        model.addAttribute("submodule", submodule);
        model.addAttribute("incoming", incoming);
        model.addAttribute("outgoing", outgoing);

        UserDto user = ControllerUtils.getCurrentUser(request);
        boolean canBrowsePullRequests = scmRepositoryManager.hasUserPermission(user, repo, "scm_repository_browse");

        // Every state filter also carries REQUESTED_BY and AWAITING_FOR; EnumSet.of returns a
        // mutable set, so the direction flags can be added below.
        Set<ScmPullRequestFilter> filter = null;
        if ("completed".equals(submodule)) {
            filter = EnumSet.of(ScmPullRequestFilter.COMPLETED, ScmPullRequestFilter.REQUESTED_BY, ScmPullRequestFilter.AWAITING_FOR);
        } else if ("rejected".equals(submodule)) {
            filter = EnumSet.of(ScmPullRequestFilter.REJECTED, ScmPullRequestFilter.REQUESTED_BY, ScmPullRequestFilter.AWAITING_FOR);
        } else if ("all".equals(submodule)) {
            filter = EnumSet.of(ScmPullRequestFilter.REQUESTED_BY, ScmPullRequestFilter.AWAITING_FOR);
        } else {
            // pending by default
            filter = EnumSet.of(ScmPullRequestFilter.PENDING, ScmPullRequestFilter.REQUESTED_BY, ScmPullRequestFilter.AWAITING_FOR);
        }

        if (incoming) {
            filter.add(ScmPullRequestFilter.INCOMING);
        }
        if (outgoing) {
            filter.add(ScmPullRequestFilter.OUTGOING);
        }

        // Queries this one repository id only.
        List<ScmPullRequestDto> pullRequests = pullRequestManager.findPullRequestsByRepository(user, PersistenceUtils.createSingleItemList(repo.getId()), filter);

        model.addAttribute("canBrowsePullRequests", canBrowsePullRequests);
        model.addAttribute("pullRequests", pullRequests);
    }

    /**
     * Display order for repository permissions; names not in the list sort after these.
     */
    final List<String> PERMISSIONS_ORDER = Arrays.asList("scm_repository_admin","scm_repository_browse", "scm_repository_clone", "scm_repository_push", "scm_repository_fork","scm_repository_update_changeset");

    /**
     * Orders by position in PERMISSIONS_ORDER, then by id. Positions are non-negative or
     * Integer.MAX_VALUE, so the subtraction cannot overflow. Example: scm_repository_admin (0)
     * against scm_repository_push (3) gives -3; two unlisted names are compared by id.
     */
    class SortPermissionsByImportance implements Comparator<PermissionDto> {

		public int compare(PermissionDto o1, PermissionDto o2) {
			int idx1 = PERMISSIONS_ORDER.indexOf(o1.getName());
			if (idx1 == -1) {
				idx1 = Integer.MAX_VALUE;
			}
			int idx2 = PERMISSIONS_ORDER.indexOf(o2.getName());
			if (idx2 == -1) {
				idx2 = Integer.MAX_VALUE;
			}

			int c = idx1 - idx2;
			if (c != 0) {
				return c;
			}

			return o1.getId().compareTo(o2.getId());
		}

    }

    /**
     * Adds the permissions sorted by SortPermissionsByImportance, the project roles that can view
     * repositories and the current grants per permission; canUpdate tells the view whether the
     * grid is editable.
     */
    protected void viewPermissions(HttpServletRequest request, ScmRepositoryDto repo, Model model) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        boolean canUpdate = scmRepositoryManager.hasRepositoryAdminPermission(user, repo);
        model.addAttribute("canUpdate", canUpdate);

        List<PermissionDto> permissions = scmRepositoryManager.getRepositoryPermissions();
        Collections.sort(permissions, new SortPermissionsByImportance());
        model.addAttribute("permissions", permissions);

        Collection<RoleDto> roles = scmRepositoryManager.getRolesWithCanViewRepositoriesInProject(repo.getProject());
        model.addAttribute("roles", roles);

        Map<PermissionDto, Set<RoleDto>> permissionsOfRoles = scmRepositoryManager.getPermissions(repo);
        model.addAttribute("permissionsOfRoles", permissionsOfRoles);
    }

    /**
     * Handles the permissions form. Changes are saved only when the submit parameter is non-empty,
     * and only for a user with scm_repository_admin on the repository.
     */
    @RequestMapping(value = "/proj/scm/repository", method = RequestMethod.POST, params = "module=permissions")
    public String updatePermissions(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "repositoryId", required = true) Integer repositoryId,
            Model model) throws AccessRightsException {

        if (ControllerUtils.denyIfRobot(request, response, false)) {
            return null;
        }

        if (StringUtils.isNotEmpty(request.getParameter("submit"))) {

            UserDto user = ControllerUtils.getCurrentUser(request);
            ScmRepositoryDto repository = requiresRepositoryWithPermission(user, repositoryId, "scm_repository_admin");

            Collection<RoleDto> roles = scmRepositoryManager.getRolesWithCanViewRepositoriesInProject(repository.getProject());
            List<PermissionDto> allPermissions = scmRepositoryManager.getRepositoryPermissions();
            Map<Integer,PermissionDto> allPermissionsById = PersistenceUtils.createLookupMap(allPermissions);

            // re-submit role permissions from the checkboxes
            Map<RoleDto, Collection<PermissionDto>> permissionsPerRole = new HashMap<RoleDto, Collection<PermissionDto>>();
            // Every listed role gets an entry, so a role with no checked boxes is passed an empty
            // list rather than left out. Values come from parameters named permissions_ plus the
            // role id, e.g. permissions_7.
            for (RoleDto role : roles) {
                String[] permissionIds = request.getParameterValues("permissions_" + role.getId());
                if (logger.isDebugEnabled()) {
                    logger.debug("Parsing permissions for role <" + role + ">, permissionIds=" + (permissionIds==null ? null : Arrays.asList(permissionIds)));
                }
                List<PermissionDto> permissions = new ArrayList<PermissionDto>();
                if ( permissionIds != null ) {
                    for (String id : permissionIds) {
                        // Each value is parsed with Integer.valueOf, so a non-numeric value throws
                        // NumberFormatException.
                        PermissionDto perm = allPermissionsById.get(Integer.valueOf(id));
                        permissions.add(perm);
                    }
                }
                permissionsPerRole.put(role, permissions);
            }

            scmRepositoryManager.setPermissions(user, repository, permissionsPerRole);
            GlobalMessages.getInstance(request).info("scm.repository.permissions.saved");
        }

        // Redirects whether or not anything was saved.
        return "redirect:/repository/" + repositoryId + "/permissions";
    }

    /**
     * Adds the current subscribers as reference id strings, the roles holding
     * scm_repository_browse, the users of the repository's ACL group narrowed by the userFilter
     * parameter, and canUpdate.
     */
    protected void viewNotifications(HttpServletRequest request, ScmRepositoryDto repo, Model model) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        List<NamedDto> subscribers = scmRepositoryDao.getSubscribers(user, repo.getId());
        List<String> subscriberIds = ReferenceHandlerSupport.getReferenceIdsList(subscribers, false);
        model.addAttribute("subscriberIds", subscriberIds);

        Set<RoleDto> roles = scmRepositoryManager.getRolesWithSCMPermissions(repo, "scm_repository_browse");
        model.addAttribute("roles", roles);

        String userFilter = StringUtils.trimToNull(request.getParameter("userFilter"));
        List<UserDto> users = getUsersOfRepository(repo);
        users = filterUsers(users, userFilter);
        model.addAttribute("users", users);

        boolean canUpdate = scmRepositoryManager.hasRepositoryAdminPermission(user, repo);
        model.addAttribute("canUpdate", canUpdate);
    }

    /**
     * Reads the ACL group for the repository id with the fixed value 18 and returns that group's
     * users.
     */
    @SuppressWarnings("deprecation")
    private List<UserDto> getUsersOfRepository(ScmRepositoryDto repo) {
        GroupDto group = Acl.findGroup(repo.getId().intValue(), 18);
        List<UserDto> users = Acl.getGroupUsers(group);

        return users;
    }

    /**
     * A null or empty filter returns the same list instance; otherwise a new list holds the users
     * for which matches is true, in input order.
     */
    @SuppressWarnings("deprecation")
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

    /**
     * A SEARCH submit re-renders the full repository page through viewScmRepository so the user
     * filter applies; a submit saves the roleIds and userIds references as one subscriber list;
     * any other POST only redirects.
     */
    @RequestMapping(value = "/proj/scm/repository", method = RequestMethod.POST, params = "module=notifications")
    public String updateNotifications(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "repositoryId", required = true) Integer repositoryId,
            Model model) throws AccessRightsException, IOException {

    	if (ControllerUtils.denyIfRobot(request, response, false)) {
            return null;
        }

        boolean isSearchSubmit = StringUtils.isNotEmpty(request.getParameter("SEARCH"));
        if (isSearchSubmit) {
            logger.debug("Search request, filtering users");
            return viewScmRepository(request, response, repositoryId, model);
        }

        if (StringUtils.isNotEmpty(request.getParameter("submit"))) {

            UserDto user = ControllerUtils.getCurrentUser(request);
            ScmRepositoryDto repository = requiresRepositoryWithPermission(user, repositoryId, "scm_repository_admin");

            String[] roleIds = request.getParameterValues("roleIds");
            String[] userIds = request.getParameterValues("userIds");

            if (logger.isDebugEnabled()) {
                logger.debug("Updating repository subscribers, repositoryId=<" + repositoryId + "> with roles=<" + Arrays.asList(roleIds) + "> and users=<" + Arrays.asList(userIds) + ">");
            }

            // Role and user references go through the same resolver, and the results are joined
            // with roles first.
            @SuppressWarnings("deprecation")
            List<? extends IdentifiableDto> roles = ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, null, null, roleIds);
            if (logger.isDebugEnabled()) {
                logger.debug("Roles:" + roles);
            }

            @SuppressWarnings("deprecation")
            List<? extends IdentifiableDto> users = ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, null, null, userIds);
            if (logger.isDebugEnabled()) {
                logger.debug("Users:" + users);
            }

            List<IdentifiableDto> subscribers = new ArrayList<IdentifiableDto>();
            subscribers.addAll(roles);
            subscribers.addAll(users);

            scmRepositoryManager.updateRepositoryNotifications(user, repository, subscribers);

            GlobalMessages.getInstance(request).info("scm.repository.notifications.saved");
        }

        return "redirect:/repository/" + repositoryId + "/notifications";
    }

    private void viewStatistics(HttpServletRequest request, ScmRepositoryDto repo, Model model) {
    }

    /**
     * @throws AccessRightsException if Repository cannot be found by the specified 'repositoryId' for 'user' or 'user' has no permission
     */
    private ScmRepositoryDto requiresRepositoryWithPermission(UserDto user, Integer repositoryId, String... permissions) throws AccessRightsException {
        ScmRepositoryDto repo = scmRepositoryManager.findById(user, repositoryId);
        if (repo == null) {
            throw new AccessRightsException();
        }
        // A missing repository and a lacking permission raise the same exception without a
        // message, so callers cannot tell the two apart; all given permissions go to
        // hasUserPermission in one call.
        if (!scmRepositoryManager.hasUserPermission(user, repo, permissions)) {
            throw new AccessRightsException();
        }
        return repo;
    }

    /**
     * Renders the given raw diff into a HTML formatted diff page
     */
    private String renderDiffAsHtml(HttpServletRequest request, String filePath, Boolean includeHeader, StopWatch sw, String rawDiff) {
        // The stopwatch is optional; when present, rendering is timed as the InlineUnidiffRenderer
        // task.
        if (sw != null) {
            sw.start("InlineUnidiffRenderer");
        }
        InlineUnidiffRenderer diffRenderer = new InlineUnidiffRenderer();
        // A null includeHeader keeps the renderer's own setting.
        if (includeHeader != null) {
            diffRenderer.setIncludeHeader(includeHeader);
        }
        String diffHTML = diffRenderer.generateHtml(rawDiff);
        if (sw != null) {
            sw.stop();
        }
        // Output starting with the binary marker gets the marker replaced by the localized
        // scm.commit.binary.file.changed message with the file path.
        if (diffHTML.startsWith(DiffGenerator.BINARY_FILE)) {
            diffHTML = diffHTML.replace(DiffGenerator.BINARY_FILE, SimpleMessageResolver.getInstance(request).getMessage("scm.commit.binary.file.changed", filePath));
        }

        return diffHTML;
    }

    /**
     * Renders the diffs of the given files as HTML and returns them together with their statistics as JSON.
     */
    @RequestMapping(value = "/proj/scm/ajax/renderChangeFileDiff", method = RequestMethod.POST)
    public View renderChangeFileDiff(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "repositoryId", required = true) Integer[] repositoryId,
            @RequestParam(value = "filePath", required = true)     String[] filePath,
            @RequestParam(value = "oldRevision", required = true)  String[] revOld,
            @RequestParam(value = "newRevision", required = true)  String[] revNew,
            @RequestParam(value = "includeHeader", required = true) Boolean includeHeader,
            Model model)
            throws Exception {

        if (ControllerUtils.denyIfRobot(request, response, false)) {
            return null;
        }

        UserDto user = ControllerUtils.getCurrentUser(request);

        long beginTime = System.currentTimeMillis();

        // Created only when debug logging is on, so the timing work is skipped otherwise.
        SafeStopWatch sw = null;
        if (logger.isDebugEnabled()) {
           sw = new SafeStopWatch("renderChangeFileDiff()");
        }

        List<OneFileDiff> diffsToFetch = new ArrayList<OneFileDiff>(repositoryId.length);
        // Missing old revisions or paths only log a warning; the empty request still goes to the
        // fetcher and produces an empty result array.
        if ((revOld == null) || (revOld.length == 0) || (filePath == null) || (filePath.length == 0)) {
            logger.warn("revOld <" + StringUtils.join(revOld, ",") + "> filePath <" + StringUtils.join(filePath, ",") + ">");
        } else {
            try {
                // The loop follows the length of repositoryId; if another array is shorter, the
                // out-of-bounds exception stops it and keeps the diffs already added. Example:
                // three repository ids and two paths yield two diffs.
                for (int i = 0; i < repositoryId.length; i++) {
                    OneFileDiff diffParam = new OneFileDiff(repositoryId[i], filePath[i], revOld[i], revNew[i]);
                    diffsToFetch.add(diffParam);
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
                logger.warn("Something is wrong, some parameters are missing", ignored);
            }
        }

        Map<OneFileDiff, String> diffs = multiDiffFetcher.diff(user, diffsToFetch);

        List<Object> jsonresult = new ArrayList<Object>();

        for (Map.Entry<OneFileDiff, String> diff : diffs.entrySet()) {
            OneFileDiff diffParam = diff.getKey();
            String rawDiff = diff.getValue();
            String diffHTML = renderDiffAsHtml(request, diffParam.getFilePath(), includeHeader, sw, rawDiff);
            // Line counts come from the raw unified diff, not from the rendered HTML.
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
        // The list is wrapped by string concatenation into an object with the single key result.
        String json = "{\"result\":" + jsonMapper.writeValueAsString(jsonresult) + "}";

        if (logger.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.debug("Multi diff render performance: " + NumberFormat.getInstance().format(endTime - beginTime) + " ms.");
        }

        // setDisableCaching(false) is chained onto the returned view.
        return new JsonView(json).setDisableCaching(false);
    }

    /**
     * Deletes a tag when type is exactly tag and a branch for any other value, then asks the
     * adapter for the repository type to handle submodules. Needs scm_admin. A failure in either
     * step is logged, and the user is redirected to the repository link anyway.
     */
    @RequestMapping(value = "/proj/scm/repository/deleteSymbol", method = RequestMethod.POST)
    public String deleteSymbol(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "repositoryId", required = true) Integer repositoryId,
            @RequestParam(value = "type", required = true)         String symbolType,
            @RequestParam(value = "name", required = true)         String symbolName)
            throws AccessRightsException {

        if (ControllerUtils.denyIfRobot(request, response, false)) {
            return null;
        }

        UserDto user = ControllerUtils.getCurrentUser(request);
        ScmRepositoryDto repo = requiresRepositoryWithPermission(user, repositoryId, "scm_admin");
        ScmRepositoryController controller = scmRepositoryManager.getController(repo);

        try {
            if ("tag".equals(symbolType)) {
                controller.deleteTag(repo, symbolName);
            } else {
                controller.deleteBranch(repo, symbolName);
            }

            // we handle the submodules, so any change related to the symbol are backed
            // into the database
            AbstractScmAdapter.createAdapter(repo.getType()).handleSubmodules(repositoryId);
        }
        catch (Exception ex) {
            logger.warn(ex.toString(), ex);
        }

        // repo was resolved before the try block, so the redirect target is known even when
        // deletion failed.
        return "redirect:" + repo.getUrlLink();
    }
}
