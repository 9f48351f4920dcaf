/*
 * Serves the project browser: a page that lists projects grouped by category and by the user's
 * working sets, AJAX endpoints that edit sets, per-project settings, categories, statuses and
 * orders, an Excel export, and a paged tab of projects the user may join. Per-user display data
 * lives in two user settings stored as JSON. One is a list of WorkingSetProperties: the entry with
 * id -1 holds color and size per project for the category view, and the other entries hold project
 * orders per set or per category. The other is a CategoryOrders object that holds the order of
 * categories and of working sets. Each edit loads a whole setting, changes it and writes the whole
 * value back. Rendering first merges stored settings with live projects in computeProperties, then
 * groups and sorts the result by the stored orders.
 */
package com.oblavel.codebeamer.controller.project;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.WorkingSetDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ProjectComparator;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.utils.CookieUtils;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

/**
 * Controller class for the "Browse Projects" tab.
 */
@Controller
public class BrowseProjectsController {

	/**
	 * Color mode for the Projects javascript.
	 */
	public enum ColorMode {

		/**
		 * statuscolor makes the export's color filter compare the project status; color makes it
		 * compare the color stored in the per-project settings.
		 */
		statuscolor, color;

	}

	/**
	 * Name of the pseudo-category for recently visited projects; it is placed first in the page
	 * map, and in the export selecting it adds recent projects apart from the category match.
	 */
	private static final String RECENT = "Recent";

	/**
	 * Category name the client sends for projects without a category; it is turned into null
	 * before comparing with or saving a ProjectDto category.
	 */
	private static final String UNCATEGORIZED = "Uncategorized";

	/** The constant denotes the maximum number of recent projects shown in the RECENT category. */
	private static final int MAX_RECENT_PROJECTS = 20;

	/**
	 * Working set id of the WorkingSetProperties entry that holds per-project color and size for
	 * the category view; real working sets and category orders are kept under other ids in the
	 * same list.
	 */
	private static final Integer CATEGORIES_GROUP_ID = -1;

	private static final Logger logger = Logger.getLogger(BrowseProjectsController.class);

	private static final String BROWSE_PROJECTS_JSP = "/browseprojects/browseProjects.jsp";

	/**
	 * Passed to the page as webshopUrl, next to the flag that says whether the user may create
	 * projects.
	 */
	private static final String CB_PRICING_URL = "https://vendor.example/pricing";

	@Autowired
	private WorkingSetManager workingSetManager;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private NavigationHistoryDao navigationHistoryDao;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private WorkingSetDaoImpl workingSetDao;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private BrowseProjectsSupport browseProjectsSupport;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private UserDao userDao;

	@Autowired
	private UserManager userManager;

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Entry point for the browse page; show fills the model and returns the JSP path.
	 */
	@RequestMapping(value = "/projects/browse.spr", method = RequestMethod.GET)
	public String showSet(HttpServletRequest request, @RequestParam(value = "filter", required = false) String filter, Model model) throws JsonParseException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		return show(user, request, filter, model);
	}

	@RequestMapping(value = "/projects/getProjectJoinTab.spr", method = RequestMethod.GET)
	public JsonView getProjectJoinTab(HttpServletRequest request, @RequestParam(value = "filter", required = false) String filter, @RequestParam(value = "pagesize", required = false) Integer pagesize,
			Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// An absent or non-positive page size falls back to the configured items per page, so
		// addJoinAttributes never divides by zero; for example, pagesize=0 gives
		// Config.getItemsPerPage().
		int currentPagesize = pagesize != null ? pagesize.intValue() : 0;
		if (currentPagesize < 1) {
			currentPagesize = Config.getItemsPerPage();
		}
		addJoinAttributes(request, user, filter, currentPagesize, model);
		// The JSP is rendered straight into a string here, not through the view resolver, so model
		// attributes are copied to the request, where the JSP reads them.
		for (Entry<String, Object> entry : model.asMap().entrySet()) {
			request.setAttribute(entry.getKey(), entry.getValue());
		}
		String rendered = ControllerUtils.renderJSP(request, "/browseprojects/projectJoinTab.jsp");
		// The rendered HTML is returned inside a JsonView with a text/html content type.
		JsonView view = new JsonView();
		view.setContentType("text/html");
		view.setJson(rendered);
		return view;
	}

	/**
	 * Builds an xlsx of the user's projects that pass the name, category and color filters, writes
	 * it to a temporary file and streams that file as a download.
	 */
	@RequestMapping(value = "/projects/export.spr", method = RequestMethod.GET)
	public void export(
			HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "filter", required = false) final String filter,
			@RequestParam(value = "categories", required = false) String[] categories,
			@RequestParam("colorMode") final String colorMode,
			@RequestParam("colors") String[] colors
	) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		List<ProjectDto> projects = new ArrayList<>(projectManager.findAll(user));

		final List<String> selectedCategories = new ArrayList<>();
		// Uncategorized becomes null so that contains(project.getCategory()) matches projects with
		// a null category; an empty selection lets every category through.
		if (categories != null) {
			for (String category : categories) {
				if (category.equals(UNCATEGORIZED)) {
					selectedCategories.add(null);
				} else {
					selectedCategories.add(category);
				}
			}
		}

		// colors is a required parameter, so the list is never null; an empty array turns the
		// color filter off.
		final List<String> filterColors = Arrays.asList(colors);

		// we'll need to filter by color
		List<WorkingSetProperties> workingSetProperties = loadWorkingSetProperties(user);
		// Called for its effect: it sets the project and status on the stored category-group
		// entries that lookup is built from below; the returned collection is not needed here.
		computeProperties(user, workingSetProperties, projects);

		List<ProjectProperties> projectProperties = new ArrayList<>(findCategoriesGroup(workingSetProperties));
		// Maps each project to its stored settings; this relies on ProjectDto equality and
		// hashing, and projects without stored settings are simply absent.
		final Map<ProjectDto, ProjectProperties> lookup = new HashMap<>();
		for (ProjectProperties prop : projectProperties) {
			lookup.put(prop.getProject(), prop);
		}

		Predicate<ProjectDto> colorFilter = new Predicate<ProjectDto>() {
			@Override
			public boolean apply(ProjectDto project) {
				// An empty color list passes everything. In statuscolor mode the status is
				// compared, which is "ok" when unset. Otherwise the stored color is compared, or
				// the first default color for a project with no stored settings.
				if (filterColors.isEmpty()) {
					return true;
				}
				if (colorMode.equals(ColorMode.statuscolor.name())) {
					return filterColors.contains(getStatus(project));
				}

				if (!lookup.containsKey(project)) {
					return filterColors.contains(ProjectProperties.DEFAULT_COLORS[0]); // default color
				}
				return filterColors.contains(lookup.get(project).getColor());
			}
		};

		Predicate<ProjectDto> nameFilter = new Predicate<ProjectDto>() {
			@Override
			public boolean apply(ProjectDto project) {
				// Case-insensitive substring match on the name; a null filter matches everything.
				// For example, filter "Core" matches "Hardcore Tools".
				return filter == null || project.getName().toLowerCase().indexOf(filter.toLowerCase()) >= 0;
			}
		};

		Predicate<ProjectDto> categoryFilter = new Predicate<ProjectDto>() {
			@Override
			public boolean apply(ProjectDto project) {
				// Empty selection accepts every project; otherwise the project's category, null
				// for uncategorized, must be one of the selected names.
				return selectedCategories.isEmpty() || selectedCategories.contains(project.getCategory());
			}
		};

		// The TreeSet drops duplicates and orders projects by ProjectDto's natural ordering, so a
		// recent project that also matched by category appears once.
		Collection<ProjectDto> filtered = new TreeSet<>(Collections2.filter(projects, Predicates.and(nameFilter, categoryFilter, colorFilter)));
		// add recently visited projects explicitly for the RECENT category
		if (selectedCategories.contains(RECENT)) {
			// Recent projects bypass the category filter because they are chosen through the
			// RECENT pseudo-category rather than their own category; the name and color filters
			// still apply.
			List<ProjectDto> recentlyVisitedProjects = navigationHistoryDao.findRecentlyVisitedProjects(user, null, MAX_RECENT_PROJECTS);
			filtered.addAll(Collections2.filter(recentlyVisitedProjects, Predicates.and(nameFilter, colorFilter)));
		}

		ProjectListExporter exporter = new ProjectListExporter(request, new ArrayList<>(filtered));
		// The workbook goes to a temporary file first so its length is known when the download
		// starts.
		File file = File.createTempFile("cbxls", ".xlsx");

		OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
		try {
			exporter.export(output);
		} finally {
			// Closing flushes the buffered stream, so the file is complete before it is reopened
			// and its length read.
			output.close();
		}
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		String fileName = "projectList.xlsx";

		DownloadUtils.downloadBinaryContent(request, response, fileName, file.length(), in);
	}

	/**
	 * Saves color and size for one project into the category-group settings; a project the user
	 * can't find gets success:false and nothing is stored.
	 */
	@RequestMapping(value = "/ajax/projects/updateProjectSettings.spr", method = RequestMethod.POST)
	public JsonView updateProjectSettings(HttpServletRequest request, @RequestParam("projectId") Integer projectId, @RequestParam("size") ProjectProperties.Size size,
			@RequestParam("color") String color) throws JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = projectManager.findById(user, projectId);

		if (project == null) {
			return new JsonView("{\"success\":false}");
		}

		// The size parameter is bound to the ProjectProperties.Size enum by constant name.
		ProjectProperties props = new ProjectProperties(project, size, color);
		updateProjectProperties(user, project, props);

		return new JsonView("{\"success\":true}");
	}

	/**
	 * Renders the info popup of a project to HTML; a project the user can't find gets an empty
	 * body.
	 */
	@RequestMapping(value = "/ajax/projects/getProjectInfo.spr")
	public JsonView getProjectInfo(HttpServletRequest request, @RequestParam("projectId") Integer projectId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = projectManager.findById(user, projectId);
		JsonView view = new JsonView("");
		view.setContentType("text/html");
		if (project == null) {
			return view;
		}

		String statusDescription = project.getStatus();
		if (StringUtils.isNotBlank(statusDescription)) {
			// add the status message
			request.setAttribute("statusDescription", "%%information Draft version %%");
			// Only a non-blank status gets a message. Its markup prefix comes from the
			// projectStatus attribute: "ok" gives information, "alert" gives error, "warning"
			// gives warning, and any other value gives no prefix. For example, status "Paused"
			// with projectStatus "alert" yields "%%error Paused %%".
			Object projectStatus = project.getAttribute("projectStatus");
			StringBuffer buffer = new StringBuffer("%%");
			if ("ok".equals(projectStatus)) {
				buffer.append("information ");
			} else if ("alert".equals(projectStatus)) {
				buffer.append("error ");
			} else if ("warning".equals(projectStatus)) {
				buffer.append("warning ");
			}

			buffer.append(statusDescription);
			buffer.append(" %%");
			request.setAttribute("statusDescription", buffer.toString());
		}

		// Only trackers of the bug type are used; their ids reach the JSP as one comma-separated
		// string, such as "12,15".
		List<TrackerDto> bugTrackers = trackerManager.findByProjectAndTypes(user, project.getId(), Collections.singletonList(TrackerTypeDto.BUG));

		request.setAttribute("projectId", projectId);
		request.setAttribute("bugTrackerIds", StringUtils.join(PersistenceUtils.grabIds(bugTrackers), ","));

		String rendered = ControllerUtils.renderJSP(request, "/browseprojects/projectInfo.jsp");
		view.setJson(rendered);
		return view;
	}

	/**
	 * Returns a JSON object, sorted by name, of the visible projects that are not yet in the given
	 * set; an unknown set gives {}.
	 */
	@RequestMapping(value = "/ajax/projects/getPossibleProjects.spr")
	public JsonView getPossibleProjects(HttpServletRequest request, @RequestParam("workingSetId") Integer workingSetId)
			throws JsonGenerationException, JsonMappingException, IOException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TreeMap<String, Integer> result = new TreeMap<String, Integer>();
		WorkingSetDto workingSet = workingSetManager.findById(user, workingSetId);
		if (workingSet != null) {
			List<ProjectDto> projectsInSet = workingSetManager.findItemsByWorkingSet(user, workingSetId);
			List<ProjectDto> allProjects = new ArrayList<>(projectManager.findAll(user));
			// removeAll relies on ProjectDto equality to drop projects that are already in the
			// set.
			allProjects.removeAll(projectsInSet);

			for (ProjectDto project : allProjects) {
				// Keys are names, so when two projects share a name only the later id is kept.
				result.put(project.getName(), project.getId());
			}
		}

		ObjectMapper mapper = new ObjectMapper();
		return new JsonView(mapper.writeValueAsString(result));
	}

	/**
	 * Adds projects to a set. The LinkedHashSet keeps current members first in their order,
	 * appends the new ones, and ignores those already present; an unknown set is skipped.
	 */
	@RequestMapping(value = "/ajax/projects/addProjectsToSet.spr", method = RequestMethod.POST)
	public JsonView addProjectsToSet(HttpServletRequest request, @RequestParam("workingSetId") Integer workingSetId, @RequestParam("ids") List<Integer> ids)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		WorkingSetDto workingSet = workingSetManager.findById(user, workingSetId);
		if (workingSet != null) {
			Set<ProjectDto> projectsInSet = new LinkedHashSet<>(workingSetManager.findItemsByWorkingSet(user, workingSetId));
			List<ProjectDto> newProjects = projectManager.findById(user, ids);
			projectsInSet.addAll(newProjects);

			workingSetManager.update(user, workingSet, projectsInSet);
		}
		return new JsonView("{\"success\":true}");
	}

	/**
	 * Creates a working set with the HTML-escaped name and places its id in the stored set order
	 * right after prev.
	 */
	@RequestMapping(value = "/ajax/projects/addNewSet.spr", method = RequestMethod.POST)
	public JsonView createNewSet(HttpServletRequest request, @RequestParam("name") String name, @RequestParam("prev") Integer prev) throws AccessRightsException,
			JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		String escaped = HtmlUtils.htmlEscape(name);
		WorkingSetDto workingSet = new WorkingSetDto();
		workingSet.setName(escaped);
		workingSetManager.create(user, workingSet);

		Properties properties = new Properties();
		// The id is read after create, which is expected to have assigned it.
		properties.setProperty("id", workingSet.getId().toString());
		properties.setProperty("name", workingSet.getName());

		CategoryOrders categoryOrders = loadCategoryOrders(user);

		if (!categoryOrders.getWorkingSets().isEmpty())
		{
			// Example: stored order [5, 7, 9] with prev 7 gives index 1, and the new id goes in at
			// 2, giving [5, 7, new, 9]; a prev not in the list puts the new set first.
			int index       = categoryOrders.getWorkingSets().indexOf(prev);
			List<Integer> newOrder = categoryOrders.getWorkingSets();
			if (index == -1) {
				newOrder.add(0, workingSet.getId());
			} else {
				newOrder.add(index + 1, workingSet.getId());
			}
			categoryOrders.setWorkingSets(newOrder);
		} else {
			// With no stored order yet, the new set becomes the only entry.
			categoryOrders.setWorkingSets(Collections.singletonList(workingSet.getId()));
		}

		storeCategoryOrders(user, categoryOrders);

		return new JsonView(new ObjectMapper().writeValueAsString(properties));
	}

	/**
	 * The name is stored HTML-escaped, and both the escaped and the raw name are returned so the
	 * client can use either.
	 */
	@RequestMapping(value = "/ajax/projects/renameSet.spr", method = RequestMethod.POST)
	public JsonView renameSet(HttpServletRequest request, @RequestParam("workingSetId") Integer workingSetId, @RequestParam("name") String name)
			throws AccessRightsException, JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		WorkingSetDto workingSet = workingSetManager.findById(user, workingSetId);
		String escaped = HtmlUtils.htmlEscape(name);
		workingSet.setName(escaped);
		workingSetManager.update(user, workingSet);

		Map<String, String> result = new HashMap<>();
		result.put("name", escaped);
		result.put("unescaped", name);
		return new JsonView(new ObjectMapper().writeValueAsString(result));
	}

	/**
	 * Removes the set's stored display settings and its place in the set order before deleting the
	 * set itself; an unknown id changes nothing.
	 */
	@RequestMapping(value = "/ajax/projects/deleteSet.spr", method = RequestMethod.POST)
	public JsonView deleteWorkingSet(HttpServletRequest request, @RequestParam("workingSetId") Integer workingSetId) throws AccessRightsException,
			JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		WorkingSetDto set = workingSetManager.findById(user, workingSetId);
		if (set != null) {
			List<WorkingSetProperties> propertyList = loadWorkingSetProperties(user);
			List<WorkingSetProperties> filtered = Lists.newArrayList(Collections2.filter(propertyList, new Predicate<WorkingSetProperties>() {
				@Override
				public boolean apply(WorkingSetProperties properties) {
					// Keeps every settings entry except the one for the deleted set.
					return !properties.getWorkingSetId().equals(workingSetId);
				}
			}));
			updateWorkingSetProperties(user, filtered);

			CategoryOrders categoryOrders = loadCategoryOrders(user);

			if ( !categoryOrders.getWorkingSets().isEmpty())
			{
				int index       = categoryOrders.getWorkingSets().indexOf(workingSetId);
				// An id missing from the stored order is ignored, but the order is still written
				// back.
				if (index > -1) {
					categoryOrders.getWorkingSets().remove(index);
				}
			}

			storeCategoryOrders(user, categoryOrders);

			workingSetManager.delete(user, workingSetId);
		}

		return new JsonView("{\"success\":true}");
	}

	/**
	 * Removes one project from a set by writing the shortened member list directly through the
	 * DAO.
	 */
	@RequestMapping(value = "/ajax/projects/removeFromSet.spr", method = RequestMethod.POST)
	public JsonView removeProjectfromWorkingSet(HttpServletRequest request, @RequestParam("projectId") Integer projectId,
			@RequestParam("workingSetId") Integer workingSetId) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		WorkingSetDto workingSet = workingSetManager.findById(user, workingSetId);
		List<ProjectDto> projectsInSet = workingSetManager.findItemsByWorkingSet(user, workingSetId);
		ProjectDto project = projectManager.findById(user, projectId);

		// Removal relies on ProjectDto equality; a project not in the set leaves the list as it
		// was.
		projectsInSet.remove(project);
		workingSetDao.setItems(workingSet, projectsInSet);

		return new JsonView("{\"success\":true}");
	}

	/**
	 * Saves the project order within a working set; the set is used only to build an empty
	 * settings entry when none is stored yet.
	 */
	@RequestMapping(value = "/ajax/projects/saveSetProjectOrder.spr", method = RequestMethod.POST)
	public JsonView saveProjectOrder(HttpServletRequest request, @RequestParam("workingSetId") Integer workingSetId, @RequestParam("projectIds") List<Integer> projectIds)
			throws JsonGenerationException, JsonMappingException, IOException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		WorkingSetDto workingSet = workingSetManager.findById(user, workingSetId);
		WorkingSetProperties defaultProps = createPropertiesForWorkingSet(workingSet);

		return updateProjectOrder(user, workingSetId, projectIds, defaultProps);
	}

	@RequestMapping(value = "/ajax/projects/saveCategoryProjectOrder.spr", method = RequestMethod.POST)
	public JsonView saveCategoryProjectOrder(HttpServletRequest request, @RequestParam("categoryName") String categoryName,
			@RequestParam("projectIds") List<Integer> projectIds) throws JsonGenerationException, JsonMappingException, IOException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		CategoryKey key = CategoryKey.ofId(categoryName);
		// Categories have no database id, so the hash of the category key's id serves as the
		// entry's integer id in the same list as working sets; sortCategories looks entries up
		// with the same hash.
		Integer id = key.getId().hashCode();
		WorkingSetProperties defaultProps = new WorkingSetProperties();
		defaultProps.setWorkingSetId(id);

		return updateProjectOrder(user, id, projectIds, defaultProps);
	}

	/**
	 * Moves a project to another category, where Uncategorized clears it, and replies whether it
	 * moved; an unknown project gets success:true.
	 */
	@RequestMapping(value = "/ajax/projects/updateCategory.spr", method = RequestMethod.POST)
	public JsonView updateCategory(HttpServletRequest request, @RequestParam("projectId") Integer projectId, @RequestParam("category") String category)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = projectManager.findById(user, projectId);

		if (project != null) {
			String original = project.getCategory();
			final String newValue = category.equals(UNCATEGORIZED) ? null : category;
			// The change is made on a clone, which is what gets passed to update; the instance
			// from findById keeps its values.
			project = project.clone();
			project.setCategory(newValue);
			projectManager.update(user, project, null);
			// moved is true when old and new are both null, or when either one is set and the two
			// differ; for example, "A" to "B" gives true and "A" to "A" gives false.
			final boolean moved = (newValue == null && original == null) || // both are uncategorized
			(newValue != null && !newValue.equals(original)) || // the new category is set and we've moved
			(original != null && !original.equals(newValue)); // the original category was set and we've moved
			return new JsonView("{\"moved\": " + moved + " }");
		}

		return new JsonView("{\"success\":true}");
	}

	/**
	 * Stores the status string in the projectStatus attribute, which getStatus and getProjectInfo
	 * read; unknown projects are ignored.
	 */
	@RequestMapping(value = "/ajax/projects/updateStatus.spr", method = RequestMethod.POST)
	public JsonView updateStatus(HttpServletRequest request, @RequestParam("projectId") Integer projectId, @RequestParam("status") String status)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = projectManager.findById(user, projectId);

		if (project != null) {
			project = project.clone();
			project.setAttribute("projectStatus", status);
			projectManager.update(user, project, null);
		}

		return new JsonView("{\"success\":true}");
	}

	/**
	 * Puts the project into the target set and removes it from every other set of the user, so it
	 * ends up in that set alone.
	 */
	@RequestMapping(value = "/ajax/projects/moveProjectToSet.spr", method = RequestMethod.POST)
	public JsonView moveProjectToSet(HttpServletRequest request, @RequestParam("projectId") Integer projectId, @RequestParam("workingSetId") Integer workingSetId)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = projectManager.findById(user, projectId);
		WorkingSetDto workingSet = workingSetManager.findById(user, workingSetId);

		if (project != null && workingSet != null) {
			boolean moved = false;
			List<WorkingSetDto> all = workingSetManager.findAll(user);
			for (WorkingSetDto set : all) {
				// Each set's members are copied into a new list because the list is changed and
				// then written back with setItems.
				List<ProjectDto> projects = new ArrayList<>(workingSetManager.findItemsByWorkingSet(user, set.getId()));
				if (set.equals(workingSet)) {
					// moved stays false when the target already had the project, yet other sets
					// are still cleared of it.
					if (!projects.contains(project)) {
						projects.add(project);
						workingSetDao.setItems(set, projects);
						moved = true;
					}
				} else {
					if (projects.contains(project)) {
						projects.remove(project);
						workingSetDao.setItems(set, projects);
					}
				}
			}

			return new JsonView("{\"moved\": " + moved + " }");
		}

		return new JsonView("{\"success\":true}");
	}

	/**
	 * Replaces only the category order; the stored working set order is loaded and written back
	 * unchanged.
	 */
	@RequestMapping(value = "/ajax/projects/updateCategoryOrder.spr", method = RequestMethod.POST)
	public JsonView updateCategoryOrder(HttpServletRequest request, @RequestParam("names") List<String> names) throws JsonParseException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		CategoryOrders orders = loadCategoryOrders(user);
		orders.setCategories(names);
		storeCategoryOrders(user, orders);

		return new JsonView("{\"success\":true}");
	}

	/**
	 * The request parameter called names carries working set ids; only the set order is replaced,
	 * and the category order is kept.
	 */
	@RequestMapping(value = "/ajax/projects/updateWorkingSetOrder.spr", method = RequestMethod.POST)
	public JsonView updateWorkingSetOrder(HttpServletRequest request, @RequestParam("names") List<Integer> ids)
			throws JsonParseException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		CategoryOrders orders = loadCategoryOrders(user);
		orders.setWorkingSets(ids);
		storeCategoryOrders(user, orders);

		return new JsonView("{\"success\":true}");
	}

	/**
	 * Saves the tab to open by default; an empty or missing tab stores nothing and replies
	 * success:false.
	 */
	@RequestMapping(value = "/ajax/project/setDefaultProjectBrowserTab.spr", method = RequestMethod.POST)
	@ResponseBody
	public String saveDefaultEditingMode(HttpServletRequest request, @RequestParam("tab") String tab) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		if (!StringUtils.isEmpty(tab)) {
			setDefaultTab(user, tab);
			return "{\"success\":true}";
		}

		return "{\"success\":false}";
	}

	private void setDefaultTab(UserDto user, String tab) {
		// The preferences are copied into a mutable map, the one entry is added or replaced, and
		// the whole map is written back.
		Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(user.getId(), null));
		preferences.put(UserSetting.PROJECT_BROWSER_DEFAULT_TAB.getId(), tab);
		userDao.setUserPreferences(user.getId(), preferences);
	}

	private String getDefaultTab(UserDto user) {
		// Tab used when the user has never saved a choice.
		final String DEFAULT_TAB = "project-categories";
		final Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(user.getId(), null));
		if (preferences.containsKey(UserSetting.PROJECT_BROWSER_DEFAULT_TAB.getId())) {
			return preferences.get(UserSetting.PROJECT_BROWSER_DEFAULT_TAB.getId());
		} else {
			return DEFAULT_TAB;
		}
	}

	/**
	 * Creates an empty {@link WorkingSetProperties} container for a working set.
	 */
	private WorkingSetProperties createPropertiesForWorkingSet(WorkingSetDto workingSet) {
		// Only the working set is set; the project list stays unset until an order is saved.
		WorkingSetProperties props = new WorkingSetProperties();
		props.setWorkingSet(workingSet);
		return props;
	}

	/**
	 * Loads the working set and category orders from the user properties.
	 */
	private CategoryOrders loadCategoryOrders(UserDto user) throws IOException, JsonParseException, JsonMappingException {
		// A missing or blank setting gives an empty CategoryOrders; malformed JSON throws, unlike
		// loadProperties, which logs the error and returns an empty list.
		String value = userSettingSupport.getUserSetting(user, UserSetting.PROJECT_BROWSER_CATEGORY_ORDER);
		CategoryOrders orders = new CategoryOrders();
		if (StringUtils.trimToNull(value) != null) {
			ObjectMapper mapper = new ObjectMapper();
			TypeReference<CategoryOrders> valueType = new TypeReference<CategoryOrders>() {
			};
			orders = mapper.readValue(value, valueType);
		}
		return orders;
	}

	/**
	 * Stores the working set and category orders to the user properties.
	 */
	private void storeCategoryOrders(UserDto user, CategoryOrders orders) throws IOException, JsonGenerationException, JsonMappingException {
		// The whole object is serialized, so both the category order and the set order are
		// overwritten together.
		ObjectMapper mapper = new ObjectMapper();
		String newValue = mapper.writeValueAsString(orders);
		userSettingSupport.setUserSetting(user, UserSetting.PROJECT_BROWSER_CATEGORY_ORDER, newValue);
	}

	/**
	 * Builds the page model: computed settings for active projects, categories with Recent placed
	 * first and then sorted by the stored order, working sets sorted by the stored order, and
	 * admin-editable projects.
	 */
	private String show(UserDto user, HttpServletRequest request, String filter, Model model) throws JsonParseException, JsonMappingException, IOException {
		List<WorkingSetProperties> workingSetProperties = loadWorkingSetProperties(user);
		List<ProjectDto> activeProjects =  projectManager.findAll(user);
		List<ProjectDto> deletedProjects = projectManager.findDeleted(user);

		// Settings are computed once for all active projects, and the category grouping below uses
		// these same instances.
		Collection<ProjectProperties> properties = computeProperties(user, workingSetProperties, activeProjects);

		// remove deleted projects from working sets
		useDefaultSettings(workingSetProperties, properties);

		// A LinkedHashMap keeps Recent first unless the stored category order moves it.
		LinkedHashMap<CategoryKey, Collection<ProjectProperties>> projectsByCategory = new LinkedHashMap<CategoryKey, Collection<ProjectProperties>>();
		// add recently visited projects explicitly for the RECENT category
		List<ProjectDto> recentlyVisitedProjects = navigationHistoryDao.findRecentlyVisitedProjects(user, null, MAX_RECENT_PROJECTS);
		// Recent is left out when the user has visited nothing.
		if (!recentlyVisitedProjects.isEmpty()) {
			projectsByCategory.put(CategoryKey.of(RECENT), computeProperties(user, workingSetProperties, recentlyVisitedProjects));
		}
		projectsByCategory.putAll(groupProjectsByCategory(properties));
		// Categories named in the stored order come first in that order, and the rest follow.
		projectsByCategory = sortCategories(user, projectsByCategory, workingSetProperties);

		Map<WorkingSetDto, Collection<ProjectProperties>> workingSets = groupProjectsByWorkingSet(user, workingSetProperties);
		workingSets = sortWorkingSets(user, workingSets);

		// Only projects in the category map, Recent included, are checked for admin rights.
		Map<Integer, ProjectDto> editableProjects = collectEditableProjects(user, projectsByCategory);

		// The coloring cookie chooses the active mode; a missing or blank cookie means color.
		String activeColoring = StringUtils.trimToNull(CookieUtils.getCookieValue(request, "codebeamer.projectBrowser.coloring"));
		if (activeColoring == null) {
			activeColoring = "color"; // default
		}

		model.addAttribute("categories", projectsByCategory);
		model.addAttribute("workingSets", workingSets);
		model.addAttribute("editableProjects", editableProjects);
		model.addAttribute("deletedProjects", deletedProjects);
		model.addAttribute("activeProjects", activeProjects);
		model.addAttribute("statusOptions", ProjectProperties.STATUS_OPTIONS);
		model.addAttribute("defaultColors", ProjectProperties.DEFAULT_COLORS);
		model.addAttribute("activeColoring", activeColoring);

		model.addAttribute("anonymous", Config.isAnonymousUser(user));

		// The project-create permission decides whether the page offers the webshop link.
		Boolean hasPermissionToCreateProject = EntityCache.getInstance(user).hasPermission(UserPermission.system_project_create);
		model.addAttribute("projectLimitExceededWindowContent", messageSource.getMessage("project.browser.projectLimitExceeded.windowContent", null, request.getLocale()));
		model.addAttribute("canVisitWebshop", hasPermissionToCreateProject);
		model.addAttribute("webshopUrl", CB_PRICING_URL);

		// Any page, sort or pagesize parameter means the request came from the join tab's pager,
		// so that tab opens instead of the user's default.
		boolean paged = CollectionUtils.containsAny(request.getParameterMap().keySet(), Arrays.asList("page", "sort", "pagesize"));
		model.addAttribute("defaultTab", paged ? "project-join" : getDefaultTab(user));

		return BROWSE_PROJECTS_JSP;
	}

	/**
	 * Sets up model attributes for the join projects tab.
	 * @param request the current request
	 * @param user the current user
	 * @param filter filter matched against project name
	 */
	private void addJoinAttributes(HttpServletRequest request, final UserDto user, final String filter, int pagesize, Model model) {
		// Candidates are projects whose propagation is set. The filter keeps a project when it is
		// not disabled, closed or deleted, when it passes the membership group constraints, when
		// it has no pending join request from this user, and when its name contains the filter,
		// ignoring case.
		final Map<Integer, Boolean> isPendingApproval = browseProjectsSupport.findProjectsWithPendingApprovals(user);
		final Map<Integer, Boolean> projectIdToProjectAdminMap = new HashMap<Integer, Boolean>();
		final Map<Integer, Boolean> projectIdToAlreadyMemberMap = new HashMap<Integer, Boolean>();
		PaginatedDtoList<ProjectDto> page = ControllerUtils.getCurrentPage(request);

		Criteria criteria = new Criteria();
		criteria.add(Restrictions.isNotNull("project.propagation"));
		final List<ProjectDto> publicProjects = projectDao.findByCriteria(criteria);

		final List<UserGroup> userGroups = userManager.getUserGroups(user);
		final List<Integer> groupIds = PersistenceUtils.grabIds(userGroups);

		final String trimmedFilter = StringUtils.trimToNull(filter);

		List<ProjectDto> joinableProjects = Lists.newArrayList(Iterables.filter(publicProjects, new Predicate<ProjectDto>() {
			@Override
			public boolean apply(ProjectDto project) {
				Integer id = project.getId();
				// Boolean.TRUE.equals also accepts a null isDisabled, which counts as not
				// disabled.
				boolean canJoin = !(Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted());
				boolean passesMembershipConstraints = project.getMembersipGroupConstraints() == null || passesMembersipConstraints(groupIds, project);
				// A project without an entry in the pending map, or with false, counts as having
				// no pending join.
				boolean noPendingJoin = !isPendingApproval.containsKey(id) || !isPendingApproval.get(id).booleanValue();
				boolean matchesFilter = true;
				if (trimmedFilter != null) {
					matchesFilter = project.getName().toLowerCase().contains(trimmedFilter.toLowerCase());
				}
				return canJoin && passesMembershipConstraints && noPendingJoin && matchesFilter;
			}
		}));
		// With no sort chosen, the list is sorted by name in ascending order.
		if (StringUtils.isBlank(page.getSortCriterion())) {
			page.setSortCriterion("name");
			page.setSortDirection(SortOrderEnum.ASCENDING);
		}
		if (joinableProjects.size() > 1) {
			// ProjectComparator receives true for descending order.
			Collections.sort(joinableProjects,
					new ProjectComparator(page.getSortCriterion(), SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
		}
		page = PaginatedDtoList.getPage(joinableProjects, page);
		// This call also fills the already-member and admin maps, and the view gets the
		// already-member one.
		List<Map<String, Object>> projectsAndMembers = browseProjectsSupport.findProjectMembers(user, joinableProjects, projectIdToAlreadyMemberMap, projectIdToProjectAdminMap);
		// Example: 45 projects with pagesize 20 give ceil(2.25) = 3 pages, so a requested page 5
		// falls back to page 1.
		int totalPagesNeeded = (int)Math.ceil((double)joinableProjects.size() / pagesize);
		int pageNumber = (page.getPageNumber() > totalPagesNeeded ? 1 : page.getPageNumber());

		PaginatedDtoList<Map<String, Object>> result = new PaginatedDtoList<Map<String, Object>>(pageNumber, pagesize, projectsAndMembers, joinableProjects.size());
		result.setSortCriterion(page.getSortCriterion());
		result.setSortDirection(page.getSortDirection());

		model.addAttribute("joinableProjects", PaginatedDtoList.getPage(projectsAndMembers, result));
		model.addAttribute("isAlreadyMember", projectIdToAlreadyMemberMap);
	}

	/**
	 * A null or empty constraint list admits everyone; otherwise at least one of the user's groups
	 * must be listed. For example, constraints [3, 8] with groups [1, 8] gives true.
	 */
	private boolean passesMembersipConstraints(List<Integer> groupIds, ProjectDto project) {
		List<Integer> groupConstraints = project.getMembersipGroupConstraints();
		if (groupConstraints == null || groupConstraints.isEmpty()) {
			return true;
		}
		for (Integer groupId : groupIds) {
			if (groupConstraints.contains(groupId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reorders the category groups based on user settings.
	 */
	private LinkedHashMap<CategoryKey, Collection<ProjectProperties>> sortCategories(UserDto user,
			Map<CategoryKey, Collection<ProjectProperties>> projectsGrouped, List<WorkingSetProperties> workingSetProperties) throws JsonParseException, JsonMappingException, IOException {
		// get the order of categories
		CategoryOrders storedOrders = loadCategoryOrders(user);

		// Settings entries indexed by id; a later entry with the same id replaces an earlier one.
		Map<Integer, WorkingSetProperties> invertedSets = new LinkedHashMap<Integer, WorkingSetProperties>();
		for (WorkingSetProperties props : workingSetProperties) {
			invertedSets.put(props.getWorkingSetId(), props);
		}
		Map<CategoryKey, Collection<ProjectProperties>> result = new HashMap<CategoryKey, Collection<ProjectProperties>>();

		for (Entry<CategoryKey, Collection<ProjectProperties>> entry : projectsGrouped.entrySet()) {
			// Uses the same hash of the category id that saveCategoryProjectOrder stores under.
			Integer key = entry.getKey().getId().hashCode();
			if (invertedSets.containsKey(key)) {
				WorkingSetProperties setProperties = invertedSets.get(key);
				if (setProperties.getProjectProperties() != null) {
					// Stored order first, then the rest; retainAll drops stored projects no longer
					// in the group, relying on ProjectProperties equality. Example: stored [C, A]
					// with group [A, B, C] gives [C, A, B].
					List<ProjectProperties> unordered = new ArrayList<ProjectProperties>(entry.getValue());
					List<ProjectProperties> stored = new ArrayList<ProjectProperties>(setProperties.getProjectProperties());
					List<ProjectProperties> ordered = new ArrayList<ProjectProperties>();
					stored.retainAll(unordered);
					ordered.addAll(stored);
					unordered.removeAll(stored);
					ordered.addAll(unordered);
					// setValue writes into projectsGrouped itself, which is the map handed to
					// sortBySample below.
					entry.setValue(ordered);
				}
			}
			result.put(entry.getKey(), entry.getValue());
		}

		// Stored category names become keys and serve as the sample order.
		return sortBySample(user, projectsGrouped, CategoryKey.of(storedOrders.getCategories()));
	}

	/**
	 * Reorders the working set groups based on user settings.
	 */
	private LinkedHashMap<WorkingSetDto, Collection<ProjectProperties>> sortWorkingSets(UserDto user,
			Map<WorkingSetDto, Collection<ProjectProperties>> projectsGrouped) throws JsonParseException, JsonMappingException, IOException {
		// the order of categories
		CategoryOrders storedOrders = loadCategoryOrders(user);
		// Sets are fetched by the stored ids and then rebuilt in stored id order; ids whose set
		// isn't returned are skipped.
		List<WorkingSetDto> sets = workingSetDao.findById(storedOrders.getWorkingSets());

		List<WorkingSetDto> setsSorted = new ArrayList<WorkingSetDto>();
		Map<Integer, WorkingSetDto> lookup = PersistenceUtils.createLookupMap(sets);
		for (Integer id : storedOrders.getWorkingSets()) {
			if (lookup.containsKey(id)) {
				setsSorted.add(lookup.get(id));
			}
		}
		return sortBySample(user, projectsGrouped, setsSorted);
	}

	/**
	 * Example: sample [X, Z] over groups in order Y, X, Z gives X, Z, Y; sample entries with no
	 * group are skipped, and an empty sample keeps the input order.
	 */
	private <T> LinkedHashMap<T, Collection<ProjectProperties>> sortBySample(
			UserDto user, Map<T, Collection<ProjectProperties>> projectsGrouped, List<T> sample) {
		if (!sample.isEmpty()) {
			LinkedHashMap<T, Collection<ProjectProperties>> result = new LinkedHashMap<T, Collection<ProjectProperties>>();
			for (T category : sample) {
				if (projectsGrouped.containsKey(category)) {
					result.put(category, projectsGrouped.get(category));
				}
			}
			for (Entry<T, Collection<ProjectProperties>> entry : projectsGrouped.entrySet()) {
				if (!result.containsKey(entry.getKey())) {
					result.put(entry.getKey(), entry.getValue());
				}
			}
			return result;
		} else {
			return new LinkedHashMap<T, Collection<ProjectProperties>>(projectsGrouped);
		}
	}

	/**
	 * Replaces each set's stored entries with the computed instance for the same project id, so
	 * every set shows the category view's color, size and status; ids not among the computed
	 * projects are dropped, and a null list is left as it is.
	 */
	private void useDefaultSettings(List<WorkingSetProperties> workingSetProperties, Collection<ProjectProperties> properties) {
		// Maps.uniqueIndex throws on two entries with the same project id.
		Map<Integer, ProjectProperties> defaultSettings = Maps.uniqueIndex(properties, projectPropsIndexer);
		for (WorkingSetProperties setProperties : workingSetProperties) {
			if (setProperties.getProjectProperties() != null) {
				List<ProjectProperties> newProperties = new ArrayList<ProjectProperties>();
				for (ProjectProperties p : setProperties.getProjectProperties()) {
					if (defaultSettings.containsKey(p.getProjectId())) {
						newProperties.add(defaultSettings.get(p.getProjectId()));
					}
				}
				setProperties.setProjectProperties(newProperties);
			}
		}
	}

	/**
	 * Gives one settings object per project: a stored category-group entry when there is one,
	 * otherwise small size and the first default color. Each gets the live project, its icon and
	 * its status. Stored entries are changed in place, which callers rely on.
	 */
	private Collection<ProjectProperties> computeProperties(UserDto user,
			List<WorkingSetProperties> workingSetProperties, List<ProjectDto> projects) {
		List<ProjectProperties> projectProperties = findCategoriesGroup(workingSetProperties);

		Map<Integer, ProjectProperties> idsToProps = Maps.uniqueIndex(projectProperties, projectPropsIndexer);

		List<String> predefinedIcons = ProjectProperties.getPredefinedIconNames(applicationContext);
		List<ProjectProperties> properties = new ArrayList<ProjectProperties>();
		for (ProjectDto project : projects) {
			ProjectProperties props = null;
			if (idsToProps.containsKey(project.getId())) {
				props = idsToProps.get(project.getId());
				// Replaces the deserialized project on the stored entry with the live one.
				props.setProject(project); // Sync with the original project
			} else {
				props = defaultProjectProperties(project);
			}
			String icon = (String) project.getAttribute("predefinedIcon");
			if (icon != null) {
				String iconUrl = "/images/newskin/action/projectbrowser/icons/" + (String) project.getAttribute("predefinedIcon") + ".png";
				// An icon value found among the predefined names maps to an image in the icons
				// folder; any other value is treated as a document id and served through
				// displayDocument.
				if (!predefinedIcons.contains(icon)) {// It's not an ICON name -> It must be an image!
					iconUrl = "/displayDocument?doc_id=" + icon;
				}
				props.setIconUrl(iconUrl);
			}

			loadStatus(project, props);
			properties.add(props);
		}
		return properties;
	}

	/**
	 * Projects with a null category go under Uncategorized; the TreeMap sorts categories by
	 * CategoryKey's natural ordering, and Multimaps.index keeps the input order within each
	 * category.
	 */
	private Map<CategoryKey, Collection<ProjectProperties>> groupProjectsByCategory(Collection<ProjectProperties> properties) {
		return new TreeMap<CategoryKey, Collection<ProjectProperties>>(Multimaps.index(properties, new Function<ProjectProperties, CategoryKey>() {
			@Override
			public CategoryKey apply(ProjectProperties props) {
				return CategoryKey.of(props.getProject().getCategory() == null ? UNCATEGORIZED : props.getProject().getCategory());
			}
		}).asMap());
	}

	/**
	 * For each working set the user has, lists its members with settings. Members in the set's
	 * stored entries come first, in stored order; the rest are appended with category-group
	 * settings or defaults. Sets without stored entries use the category-group order.
	 */
	private Map<WorkingSetDto, Collection<ProjectProperties>> groupProjectsByWorkingSet(UserDto user,
			List<WorkingSetProperties> workingSetProperties) {
		final List<WorkingSetDto> workingSets = workingSetManager.findAll(user);
		// Maps.uniqueIndex throws when two settings entries share a working set id.
		Map<Integer, WorkingSetProperties> index = Maps.uniqueIndex(workingSetProperties, new Function<WorkingSetProperties, Integer>() {
			@Override
			public Integer apply(WorkingSetProperties props) {
				return props.getWorkingSetId();
			}
		});

		Map<Integer, ProjectProperties> defaultProperties = Collections.<Integer, ProjectProperties> emptyMap();
		if (index.containsKey(CATEGORIES_GROUP_ID)) {
			defaultProperties = invertProperties(index.get(CATEGORIES_GROUP_ID).getProjectProperties());
		}

		// The TreeMap orders sets by WorkingSetDto's natural ordering; sortWorkingSets then
		// applies the stored order.
		Map<WorkingSetDto, Collection<ProjectProperties>> result = new TreeMap<WorkingSetDto, Collection<ProjectProperties>>();
		for (WorkingSetDto set : workingSets) {
			Map<Integer, ProjectProperties> invertedProjectProperties = defaultProperties;
			if (index.containsKey(set.getId())) {
				invertedProjectProperties = invertProperties(index.get(set.getId()).getProjectProperties());
			}

			List<ProjectProperties> props = new ArrayList<ProjectProperties>();
			List<ProjectDto> projectsInSet = workingSetManager.findItemsByWorkingSet(user, set.getId());

			// removing the orphan ids from the projects in working set
			Map<Integer, ProjectDto> projectsById = PersistenceUtils.createLookupMap(projectsInSet);
			for (Entry<Integer, ProjectProperties> entry : invertedProjectProperties.entrySet()) {
				if (projectsById.containsKey(entry.getKey())) {
					ProjectProperties properties = entry.getValue();
					ProjectDto proj = projectsById.get(entry.getKey());
					properties.setProject(proj);
					props.add(properties);
					loadStatus(proj, properties);
					// Removed here so that the loop below only handles members that have no stored
					// entry.
					projectsById.remove(entry.getKey());
				}
			}
			// adding the new ids from the projects in working set with the default settings
			for (ProjectDto project : projectsById.values()) {
				// A member missing from the stored entries still gets its category-view settings
				// when they exist.
				ProjectProperties properties = defaultProperties.get(project.getId());
				if (properties == null) {
					properties = defaultProjectProperties(project);
				}
				properties.setProject(project);
				loadStatus(project, properties);
				props.add(properties);
			}
			result.put(set, props);
		}

		return result;
	}

	private Map<Integer, ProjectProperties> invertProperties(
			List<ProjectProperties> properties) {
		// The LinkedHashMap keeps list order; a repeated project id keeps its first position but
		// takes the last value.
		Map<Integer, ProjectProperties> invertedProjectProperties = new LinkedHashMap<Integer, ProjectProperties>();
		for (ProjectProperties prop : properties) {
			invertedProjectProperties.put(prop.getProjectId(), prop);
		}
		return invertedProjectProperties;
	}

	private void loadStatus(ProjectDto project, ProjectProperties properties) {
		String status = getStatus(project);
		properties.setStatus(status);
	}

	private String getStatus(ProjectDto project) {
		// An unset status counts as "ok" for both display and the export's status filter.
		String status = (String) project.getAttribute("projectStatus");
		if (status == null) {
			status = "ok";
		}
		return status;
	}

	private List<WorkingSetProperties> loadProperties(UserDto user, UserSetting setting) {
		// Absent settings give an immutable empty list, so callers that add entries copy it first.
		List<WorkingSetProperties> properties = Collections.<WorkingSetProperties> emptyList();
		String settingValue = userSettingSupport.getUserSetting(user, setting);
		if (settingValue != null) {
			ObjectMapper mapper = new ObjectMapper();
			TypeReference<List<WorkingSetProperties>> valueType = new TypeReference<List<WorkingSetProperties>>() {
			};
			try {
				properties = mapper.readValue(settingValue, valueType);
			} catch (Exception e) {
				logger.warn("Couldn't parse browser settings", e);
			}
		}
		return properties;
	}

	private List<WorkingSetProperties> loadWorkingSetProperties(UserDto user) {
		return loadProperties(user, UserSetting.PROJECT_BROWSER_PROPERTIES);
	}

	/**
	 * Updates or adds one project's color and size in the category group, then writes the list
	 * back with that group moved to the end.
	 */
	private void updateProjectProperties(UserDto user, ProjectDto project, ProjectProperties props) throws JsonGenerationException, JsonMappingException, IOException {
		List<WorkingSetProperties> workingSetProperties = loadWorkingSetProperties(user);

		// Called for its effect on the stored entries, which now carry the live project and status
		// before they are written.
		computeProperties(user, workingSetProperties, projectManager.findAll(user));

		List<ProjectProperties> projectProperties = new ArrayList<ProjectProperties>(findCategoriesGroup(workingSetProperties));
		boolean contains = false;
		for (ProjectProperties properties : projectProperties) {
			// An existing entry keeps its place, and only its color and size change; with no
			// entry, the new settings object is appended.
			if (properties.getProjectId().equals(project.getId())) {
				properties.setColor(props.getColor());
				properties.setSize(props.getSize());
				contains = true;
				break;
			}
		}
		if (!contains) {
			projectProperties.add(props);
		}

		List<WorkingSetProperties> newProperties = new ArrayList<WorkingSetProperties>();
		for (WorkingSetProperties p : workingSetProperties) {
			// Every other entry keeps its order, while null entries and the old category group are
			// dropped.
			if (p != null && !p.getWorkingSetId().equals(CATEGORIES_GROUP_ID)) {
				newProperties.add(p);
			}
		}

		WorkingSetProperties categoryGroup = new WorkingSetProperties();
		categoryGroup.setWorkingSetId(CATEGORIES_GROUP_ID);
		categoryGroup.setProjectProperties(projectProperties);

		newProperties.add(categoryGroup);

		updateWorkingSetProperties(user, newProperties);
	}

	private void updateWorkingSetProperties(UserDto user, List<WorkingSetProperties> workingSetProperties) throws IOException, JsonGenerationException,
			JsonMappingException {
		ObjectMapper mapper = new ObjectMapper();
		// The whole list is serialized into one setting value, replacing the previous one.
		String newValue = mapper.writeValueAsString(workingSetProperties);
		userSettingSupport.setUserSetting(user, UserSetting.PROJECT_BROWSER_PROPERTIES, newValue);
	}

	private ProjectProperties defaultProjectProperties(ProjectDto project) {
		// Defaults for a project without stored settings: small size and the first default color.
		return new ProjectProperties(project, ProjectProperties.Size.small, ProjectProperties.DEFAULT_COLORS[0]);
	}

	/**
	 * Key function that indexes settings by project id for Maps.uniqueIndex.
	 */
	private final Function<ProjectProperties, Integer> projectPropsIndexer = new Function<ProjectProperties, Integer>() {
		/** {@inheritDoc} */
		@Override
		public Integer apply(ProjectProperties props) {
			return props.getProjectId();
		}
	};

	/**
	 * Collects projects where the user has project_admin; the Set keeps a project once even when
	 * it appears both in Recent and in its own category.
	 */
	private Map<Integer, ProjectDto> collectEditableProjects(UserDto user, Map<CategoryKey, Collection<ProjectProperties>> projectsByCategory) {
		Set<ProjectDto> editable = new HashSet<ProjectDto>();
		EntityCache cache = EntityCache.getInstance(user);
		for (Collection<ProjectProperties> category : projectsByCategory.values()) {
			for (ProjectProperties props : category) {
				if (cache.hasPermission(props.getProject(), ProjectPermission.project_admin)) {
					editable.add(props.getProject());
				}
			}
		}
		return PersistenceUtils.createLookupMap(editable);
	}

	/**
	 * Returns the project list of the first non-null entry with id -1, or an immutable empty list
	 * when there is none.
	 */
	private List<ProjectProperties> findCategoriesGroup(List<WorkingSetProperties> allProperties) {
		List<ProjectProperties> projectProperties = Collections.emptyList(); // default value
		for (WorkingSetProperties props : allProperties) {
			if (props != null && props.getWorkingSetId().equals(CATEGORIES_GROUP_ID)) {
				projectProperties = props.getProjectProperties();
				break;
			}
		}
		return projectProperties;
	}

	/**
	 * Rewrites the stored project list of entry id to follow projectIds. Example: stored [A(red),
	 * B] with ids [B, C] gives [B, C(default)], so A is dropped and C gets default settings.
	 */
	private JsonView updateProjectOrder(UserDto user, Integer id, List<Integer> projectIds, WorkingSetProperties defaultProps) throws AccessRightsException, IOException,
			JsonGenerationException, JsonMappingException {
		List<WorkingSetProperties> propertyList = new ArrayList<WorkingSetProperties>(loadWorkingSetProperties(user));
		WorkingSetProperties props = null;
		for (WorkingSetProperties properties : propertyList) {
			if (properties.getWorkingSetId().equals(id)) {
				props = properties;
				break;
			}
		}
		if (props == null) {
			props = defaultProps;
			// With no stored entry for this id, the supplied empty entry is appended to the list.
			propertyList.add(props);
		}
		Map<Integer, ProjectProperties> indexed = invertProperties(props.getProjectProperties());

		List<ProjectProperties> newOrder = new ArrayList<ProjectProperties>();
		for (Integer projectId : projectIds) {
			if (indexed.containsKey(projectId)) {
				newOrder.add(indexed.get(projectId));
			} else {
				// An id without a stored entry is looked up again and given default settings.
				ProjectDto project = projectManager.findById(user, projectId);
				newOrder.add(defaultProjectProperties(project));
			}
		}
		props.setProjectProperties(newOrder);

		updateWorkingSetProperties(user, propertyList);

		return new JsonView("{\"success\":true}");
	}

}
