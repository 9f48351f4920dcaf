package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.importexport.DefaultTemplateFileLoader;
import com.oblavel.codebeamer.controller.project.BaselineFilterType;
import com.oblavel.codebeamer.controller.saas.SaasManager;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.validators.EditProjectValidator;
import com.oblavel.codebeamer.controller.validators.parameter.RequestParameterValidator;
import com.oblavel.codebeamer.ldap.LdapManager;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectManager.CopyMode;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.ui.view.BaselineRenderer;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.displaytag.decorator.TableDecorator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ProjectController extends AbstractJsonController {
	protected static final ObjectMapper smileMapper = new ObjectMapper(new SmileFactory());
	private static final String[] smileSuffixes = new String[] { ".bson", ".smile" };
	private static final String[] templateSuffixes = new String[] { ".json", ".bson", ".smile" };

	protected static final String LDAP_ERROR_MESSAGE = "ldapErrorMessage";
	protected static final String EMAIL_ERROR_MESSAGE = "emailErrorMessage";
	public static final Logger logger = Logger.getLogger(ProjectController.class);
	private static final String PREDEFINED_ICON = "predefinedIcon";
	public static final String PROJECT_STATUS = "projectStatus";

	public enum CustomAttribute {
		ESTIMATED_BUDGET("estimatedBudget"),
		ESTIMATED_COST("estimatedCost"),
		ESTIMATED_TIME("estimatedTime"),
		SPENT_BUDGET("spentBudget"),
		SPENT_TIME("spentTime");

		private final String fieldName;

		CustomAttribute(final String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldName() {
			return this.fieldName;
		}
	}

	public final String PROJECT_ICON_FOLDER = ".codeBeamer/Project Icons";
	public static final String TRACKER_ICON_FOLDER = ".codeBeamer/Tracker Icons";
	
	/**
	 * A project component offered on the create page, such as trackers or documents. getChecked
	 * returns an HTML attribute fragment, or an empty string, for direct use in markup.
	 */
	public static class Component extends NamedDto {
		private boolean canInherit, checked;
		public Component(final Integer id, final String name, final boolean canInherit, final boolean checked) {
			super(id, name);
			this.checked = checked;
			this.canInherit = canInherit;
		}
		public boolean isCanInherit() {
			return canInherit;
		}

		public String getChecked() {
			return checked ? "checked=\"checked\"" : "";
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}
		
	public static final List<Integer> componentArtifacts = Collections.unmodifiableList(Arrays.asList(2, 5, 16));
	
	/**
	 * The first entry with id -1 stands for any status, and the last entry with id 0 stands for
	 * resigned members.
	 */
	public static final List<ReadOnlyNamedDto> memberStatus = Collections.unmodifiableList(Arrays.asList(
			// status
			new ReadOnlyNamedDto(-1, "Any"), 
			new ReadOnlyNamedDto(ProjectDao.MEMBERSHIP_SUBMITTED, "Submitted"), 
			new ReadOnlyNamedDto(ProjectDao.MEMBERSHIP_REJECTED, "Rejected"), 
			new ReadOnlyNamedDto(ProjectDao.MEMBERSHIP_ACCEPTED, "Accepted"), 
			new ReadOnlyNamedDto(0, "Resigned")));

	public static final List<String> categories = Collections.unmodifiableList(Arrays.asList(
			// categories
			"Communications", "Collaborative", "Database", "Desktop", "Education", "Internet", 
			"Multimedia", "Office", "Printing", "Scrum", "System Development", "Editors", "Other"));

	public static final String DEFAULT_MEMBER_LAYOUT = "settings";

	private static final int MAXIMUM_USERS = 0;
	/**
	 * Row ids take the form "role_" followed by the role id, so each row is assumed to hold a
	 * ProjectRole; any other row object makes the cast fail.
	 */
	public static final TableDecorator TABLE_DECORATOR = new TableDecorator() {
		@Override
		public String addRowId() {
			final ProjectRole role = (ProjectRole)getCurrentRowObject();
			return "role_" + role.getId();
		}
	};

	/** Injected */
	@Autowired
	private SearchManager searchManager;
	/** Injected */
	@Autowired
	private ProjectManager projectManager;
	/** Injected */
	@Autowired
	private ProjectDao projectDao;
	/** Injected */
	@Autowired
	private ArtifactDao artifactDao;
	/** Injected */
	@Autowired
	private UserManager userManager;
	/** Injected */
	@Autowired
	private UserDao userDao;
	/** Injected */
	@Autowired
	private RoleDaoImpl roleDao;
	/** Injected */
	@Autowired
	private EntityReferenceResolver entityReferenceResolver;
	/** Injected */
	@Autowired
	private UsersAndGroupsController usersAndGroupsController;
	/** Injected */
	@Autowired
	private EditProjectValidator editProjectValidator;
	/** Injected */
	@Autowired
	private SaasManager saasManager;
	/** Injected */
	@Autowired
	private ArtifactManager artifactManager;
	
	@Autowired
	private ScheduledJobManager scheduledJobManager;
	
	/** Injected */
	@Autowired
	private DefaultTemplateFileLoader helper;
	/** Injected */
	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	/** Injected */
	@Autowired
	private BaselineRenderer baselineRenderer;
	
	@Autowired
	protected LdapManager ldapManager;
	
	/** Injected */
	@Autowired private RequestParameterValidator<String, BaselineFilterType> baselineFilterTypeValidator;
	
	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Returns the current user, who may be null, when the user has the project_admin permission;
	 * otherwise throws with a localized message that shows "--" in place of the name for a null
	 * user.
	 */
	private UserDto checkUserIsProjectAdministrator(final HttpServletRequest request, final ProjectDto project) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		if (!this.projectManager.hasUserPermission(user, project, new EntityPermission[] { ProjectPermission.project_admin })) {
			throw new AccessRightsException(this.projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", (user != null ? user.getName() : "--")));
		}
		return user;
	}
	
	@RequestMapping(value = "/proj/ajax/getComponents.spr", method = RequestMethod.GET)
	public JsonView getComponents(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		String result = "";
		final ProjectDto project = this.projectManager.findById(user, projectId);
		if (project != null) {
			final NamedDto.NameComparator comparator = new NamedDto.NameComparator(request.getLocale(), false);
			// Linked map keeps the insertion order below, which is the order the components are
			// rendered in.
			final Map<Component, List<? extends ReferableDto>> components = new LinkedHashMap<>();
			final Map<Integer, List<ArtifactDto>> artifactGroups = new HashMap<>(8);
			// get all artifacts from the current project
			final List<ArtifactDto> artifacts = this.artifactDao.findByScopeAndName(
					user, projectId, null, null, Boolean.FALSE, false, componentArtifacts);
			if (artifacts != null && artifacts.size() > 0) {
				final EntityCache cache = EntityCache.getInstance(user);
				for (ArtifactDto artifact : artifacts) {
					Integer groupId = null;
					if (artifact instanceof TrackerDto) {
						// Cloned because the name is replaced below with a localized label;
						// changing the instance returned by the DAO directly is avoided.
						final TrackerDto tracker = (TrackerDto) artifact.clone(); // clone since I want to change the name
						if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
							final ScmRepositoryDto repository = cache.getRepository(tracker.getId());
							// Repository trackers are grouped only when the cache finds a locally
							// managed repository; other repository trackers keep a null group and
							// are dropped.
							if (repository != null && repository.isLocalManagedRepository()) {
								groupId = EntityCache.REPOSITORY_TYPE;
							}
						}
						else {
							// Category trackers go into group 50, the group the CMDB component
							// reads below; other trackers go into TRACKER_TYPE.
							groupId = tracker.isCategory() ? Integer.valueOf(50) : EntityCache.TRACKER_TYPE;
							// Looks up the label under "tracker.<name>.label" and falls back to
							// the stored name when no text exists.
							tracker.setName(this.projectManager.getText(request, "tracker." + tracker.getName() + ".label", tracker.getName()));
						}
						artifact = tracker;
					}
					else if (artifact.isA(5)) {
						groupId = 51;
					}
					else {
						groupId = EntityCache.ARTIFACT_TYPE;
					}
					// Artifacts left without a group id are skipped and never show up under any
					// component.
					if (groupId != null) {
						List<ArtifactDto> group = artifactGroups.get(groupId);
						if (group == null) {
							artifactGroups.put(groupId, group = new ArrayList<ArtifactDto>());
						}
						group.add(artifact);
					}
				}
				// Groups are sorted only after all artifacts are collected; groups with a single
				// entry need no sorting.
				for (final List<ArtifactDto> group : artifactGroups.values()) {
					if (group.size() > 1) {
						Collections.sort(group, comparator);
					}
				}
			}
			// Each component is added only if the license allows it; a missing entry means
			// getComponent returned null.
			Component wikiPages = getComponent(52, "Wiki Pages", "wikispace", false, false);
			if (wikiPages != null) {
				components.put(wikiPages, null);
			}
			final Component documents = getComponent(EntityCache.ARTIFACT_TYPE, "Documents", "documents", false, false);
			if (documents != null) {
				// The list may be null when the project has no artifacts of this type.
				components.put(documents, artifactGroups.get(documents.getId()));
			}
			final Component trackers = getComponent(EntityCache.TRACKER_TYPE, "Trackers", "trackers", true, true);
			if (trackers != null) {
				components.put(trackers, artifactGroups.get(trackers.getId()));
			}
			final Component cmdb = getComponent(50, "CMDB", "CMDB", true, true);
			if (cmdb != null) {
				components.put(cmdb, artifactGroups.get(cmdb.getId()));
			}
			final Component reports = getComponent(51, "Reports", "reports", false, false);
			if (reports != null) {
				components.put(reports, artifactGroups.get(reports.getId()));
			}
			final Component repositories = getComponent(EntityCache.REPOSITORY_TYPE, "SCM Structure", "scm", false, false);
			if (repositories != null) {
				components.put(repositories, artifactGroups.get(repositories.getId()));
			}
			final Component calendar = getComponent(9, "Calendars", null, false, true);
			if (calendar != null) {
				components.put(calendar, null);
			}
			final Component members = getComponent(EntityCache.USER_TYPE, "Members", null, false, true);
			if (members != null) {
				components.put(members, null);
			}
			
			// The JSP reads the component entries from this request attribute.
			request.setAttribute("components", components.entrySet());
			result = ControllerUtils.renderJSP(request, "/admin/project/create/components.jsp");
		}

		// On an unknown or inaccessible project the body is an empty string, still sent as HTML.
		final JsonView view = new JsonView(result);
		view.setContentType("text/html");
		return view;
	}
	
	/**
	 * Build the component defined by the parameters
	 * @param id
	 * @param label 
	 * @param licenseRequired The license option the component requires, or null if it needs none
	 * @param canInherit True if the component can be inherited.
	 * @param checked True if checked by default.
	 * @return the component if allowed by the license
	 */
	private Component getComponent(final Integer id, final String label, final String licenseRequired, final boolean canInherit, final boolean checked) {
		Component component = null;
		if (this.projectManager.getLicenseCode() == null || licenseRequired == null || this.projectManager.getLicenseCode().isEnabled(licenseRequired)) {
			component = new Component(id, label, canInherit, checked);
		}
		return component;
	}

	/**
	 * Read component selection from the request
	 *
	 * @param request
	 * @return A component type id -> component instance id -> CopyMode (instance id = ProjectManager.ALL refers to all)
	 */
	public static Map<Integer, Map<Integer, CopyMode>> getSelectedComponentsMap(final HttpServletRequest request) {
		// all components grouped by component type
		Map<Integer, Map<Integer, CopyMode>> selectedComponents = Collections.emptyMap();
		String[] components = request.getParameterValues("components");
		if (components != null && components.length > 0) {
			// read component type IDs from request
			final Set<Integer> componentTypes = PersistenceUtils.grabIdSet(Arrays.asList(components));

			// component types (IDs) that are selected for copy
			Set<Integer> selectedTypes = Collections.emptySet();
			String[] selected = request.getParameterValues("copyFromTemplate");
			if (selected != null && selected.length > 0) {
				selectedTypes = PersistenceUtils.grabIdSet(Arrays.asList(selected));
			}

			// component types (IDs) that are selected for inherit
			Set<Integer> inheritedTypes = Collections.emptySet();
			String[] inherited = request.getParameterValues("defaultInherit");
			if (inherited != null && inherited.length > 0) {
				inheritedTypes = PersistenceUtils.grabIdSet(Arrays.asList(inherited));
			}

			// setup the component type ID -> copy mode mapping
			selectedComponents = new HashMap<>(componentTypes.size());

			// grab each component type
			for (Integer componentType : componentTypes) {
				// A type listed in "components" but not in "copyFromTemplate" still gets an entry,
				// mapped to DONT_COPY, so every submitted type appears in the result.
				Map<Integer, CopyMode> itemsToCopy = ProjectManager.DONT_COPY;

				// component items selected for copy?
				if (selectedTypes.contains(componentType)) {

					// collect all items of this component type
					String[] allItems = request.getParameterValues("componentItems[" + componentType + "]");
					if (allItems != null && allItems.length > 0) {
						Set<Integer> allItemIds = PersistenceUtils.grabIdSet(Arrays.asList(allItems));

						// collect all items selected for copy...
						Set<Integer> selectedItems = Collections.emptySet();
						// Reuses the selected array from above; it no longer holds the
						// copyFromTemplate values once this runs.
						if ((selected = request.getParameterValues("itemsToCopy[" + componentType + "]")) != null && selected.length > 0) {
							selectedItems = PersistenceUtils.grabIdSet(Arrays.asList(selected));
						}

						// collect all items to be inherited, if any
						Set<Integer> inheritedItems = Collections.emptySet();
						// Reuses the inherited array the same way, so defaultInherit is read only
						// once, before the loop.
						if ((inherited = request.getParameterValues("itemsToInherit[" + componentType + "]")) != null && inherited.length > 0) {
							inheritedItems = PersistenceUtils.grabIdSet(Arrays.asList(inherited));
						}

						// construct the map
						itemsToCopy = new HashMap<>(allItemIds.size() + 1);
						// first add a constant to indicate, whether new items should be inherited
						itemsToCopy.put(ProjectManager.ALL, inheritedTypes.contains(componentType) ? CopyMode.LINK : CopyMode.COPY);
						for (Integer itemId : allItemIds) {
							// An item is linked only when it is both selected for copy and marked
							// for inherit; an item that is only marked for inherit and not
							// selected becomes DONT.
							itemsToCopy.put(itemId, selectedItems.contains(itemId) ? (inheritedItems.contains(itemId) ? CopyMode.LINK : CopyMode.COPY) : CopyMode.DONT);
						}
					}
					else if (inheritedTypes.contains(componentType)) {
						// no items selected, inherit them all
						itemsToCopy = ProjectManager.LINK_ALL;
					}
					else {
						// all items are to be copied
						itemsToCopy = ProjectManager.COPY_ALL;
					}
				}
				// put the items selected for copy under the component type
				selectedComponents.put(componentType, itemsToCopy);
			}
		}
		return selectedComponents;
	}

	/**
	 * Get Export Configuration of the specified Project.
	 * @param request
	 * @param projectId
	 * @return the requested Export Configuration in JSON
	 * @throws Exception if anything goes wrong
	 */
	@RequestMapping(value = "/proj/ajax/exportConfiguration.spr", method = RequestMethod.GET)
	@ResponseView("ProjectExportConfiguration")
	public ProjectConfiguration getExportConfiguration(HttpServletRequest request, @RequestParam("proj_id") Integer projectId) throws Exception {
		// The project may be null when the user cannot see it; getConfiguration is called with
		// whatever findById returns.
		UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = this.projectManager.findById(user, projectId);
		return this.projectManager.getConfiguration(user, project);
	}

	@RequestMapping(value = "/project/{projIdOrName}/exportConfiguration", method = RequestMethod.GET)
	@ResponseView("ProjectExportConfiguration")
	public ProjectConfiguration getExportConfiguration(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = getProject(request, projIdOrName);
		return this.projectManager.getConfiguration(user, project);
	}

	/** @see #showSettings(HttpServletRequest, Integer, String, Model)  */
	@RequestMapping(value = "/proj/admin.spr", method = RequestMethod.GET)
	public String showAdmin(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId, @RequestParam(value = "options", required = false) final String options, final Model model) throws AccessRightsException {
		// Alias that delegates to showSettings with the same parameters.
		return showSettings(request, projectId, options, model);
	}

	@RequestMapping(value = "/proj/admin/settings.spr", method = RequestMethod.GET)
	public String showSettings(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId, @RequestParam(value = "options", required = false) final String options, final Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		// Options from the request are applied to the shared per-user cache for project lookups,
		// and the previous options are kept so the finally block can restore them; other code
		// using this cache must not see the request's options.
		final EnumSet<EntityCache.Option> orig = cache.setOptions(EntityCache.PROJECT_TYPE, EnumSetHandler.decode(EntityCache.Option.class, options));
		try {
			final ProjectDto project = cache.getProject(projectId);
			// Permission is checked on the instance loaded with the request's options still in
			// effect.
			if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
				throw new AccessRightsException(this.projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", (user != null ? user.getName() : "--")));
			}
			return showSettings(request, user, project, options, model);
		} finally {
			// Restores the cache options even when the permission check throws, so one request's
			// options never outlast the call.
			cache.setOptions(EntityCache.PROJECT_TYPE, orig);
		}
	}
}
