/*
 * Spring MVC controller for a project's trash: a GET request renders the trash view with a count
 * and a paged list of removed entries for each tab, and POST requests restore or permanently
 * delete selected entries or clear the whole project trash. Project admins get every tab filled.
 * Other users get zero counts for the artifact tabs and see only the work item tab. Artifacts
 * travel as "id" or "id/version" strings: ArtifactItemIdConverter builds them for the view and
 * getSelectedArtifactIds parses them back. TrashModel keeps the open tab, project, search text and
 * empty-trash flag as model attributes, and the populate helpers read them back from there.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrashController {
	/**
	 * A map used only for its get lookup: the key is turned into a selection string and nothing
	 * stored is consulted. A null item or id, or any exception (such as a key that is not an
	 * IdentifiableDto), yields an empty string. For example, item 7 at version 3 gives "7/3", and
	 * item 7 with no version or version 0 gives "7".
	 */
	public class ArtifactItemIdConverter extends HashMap<IdentifiableDto, String> {
		private static final long serialVersionUID = 1L;

		@Override
		public String get(Object object) {
			try {
				IdentifiableDto item = (IdentifiableDto) object;
				if (item == null || item.getId() == null)
					return "";

				Integer version = null;
				if (item instanceof ArtifactRevision) {
					ArtifactRevision aref = (ArtifactRevision) item;
					// For a revision taken inside a baseline, the id of the baseline's root stands
					// in for the version, so the revision number is ignored.
					version = aref.getBaseline() != null ? aref.getBaseline().getRoot().getId() : aref.getVersion();
				} else if (item instanceof VersionReferenceDto) {
					version = ((VersionReferenceDto<?>) item).getVersion();
				}

				// Only positive versions are appended, so zero and negative values collapse to the
				// bare id.
				if (version != null && version.intValue() > 0)
					return item.getId().toString() + "/" + version;

				return item.getId().toString();
			} catch (Exception ex) {
				return "";
			}
		}
	}

	private static final Logger logger = Logger.getLogger(TrashController.class);

	/**
	 * Request parameter and model attribute names. The tab ids are joined with LIST_POSTFIX or
	 * COUNT_POSTFIX, so the file tab's count is stored under "filesTrashCount".
	 */
	protected static final String PROJECT_ID = "projectId";
	protected static final String ORG_DITCHNET_TAB_PANE_ID = "orgDitchnetTabPaneId";
	protected static final String SEARCH_TEXT = "searchText";
	protected static final String OPEN_TAB_ID = "openTabId";
	protected static final String ID_GENERATOR = "idGenerator";
	protected static final String LIST_POSTFIX = "List";
	protected static final String COUNT_POSTFIX = "Count";
	protected static final String TRASH_JSP = "/trash/trashView.jsp";
	protected static final String FILE_TAB_ID = "filesTrash";
	protected static final String WIKI_TAB_ID = "wikiTrash";
	protected static final String TRACKER_TAB_ID = "trackerTrash";
	protected static final String SCM_TAB_ID = "scmTrash";
	protected static final String BASELINE_TAB_ID = "baselinesTrash";
	protected static final String REPORT_TAB_ID = "reportTrash";
	protected static final String WORK_ITEM_TAB_ID = "workItemTrash";
	protected static final String EMPTY_TRASH = "emptyTrash";
	protected static final String POSSIBLE_TO_DELETE_ITEMS = "possibleToDeleteItems";

	@Autowired
	protected ArtifactManager artifactManager;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	protected TrackerItemManager trackerItemManager;

	/**
	 * Request bean pairing a project id string with selected artifact strings in the same "id" or
	 * "id/version" form.
	 */
	public static class MultipleArtifactSelection {

		private String projectId;

		private String[] selectedArtifacts;

		public String[] getSelectedArtifacts() {
			return selectedArtifacts;
		}

		public void setSelectedArtifacts(String[] selectedArtifacts) {
			this.selectedArtifacts = selectedArtifacts;
		}

		public String getProjectId() {
			return projectId;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}
	}

	/**
	 * Apart from the user, every value lives in the wrapped Spring model, so a getter returns what
	 * the matching setter stored, or null if nothing was added under that key.
	 */
	class TrashModel {
		private final Model model;

		private UserDto user;

		public TrashModel(Model model, String openTabId, Integer projectId, String searchText) {
			this.model = model;
			setOpenTabId(openTabId);
			setProjectId(projectId);
			setSearchText(searchText);
			// The trash starts out as empty only when there is no search text. The populate
			// helpers later set it to false if any tab finds removed entries, so a filtered view
			// is never reported as an empty trash.
			setEmptyTrash((StringUtils.isNotBlank(searchText)) ? Boolean.FALSE : Boolean.TRUE);
		}

		public Model getModel() {
			return model;
		}

		public String getOpenTabId() {
			return model.containsAttribute(OPEN_TAB_ID) ? (String) model.asMap().get(OPEN_TAB_ID) : null;
		}

		public Integer getProjectId() {
			return model.containsAttribute(PROJECT_ID) ? (Integer) model.asMap().get(PROJECT_ID) : null;
		}

		public String getSearchText() {
			return model.containsAttribute(SEARCH_TEXT) ? (String) model.asMap().get(SEARCH_TEXT) : null;
		}

		public UserDto getUser() {
			return user;
		}

		public void setUser(UserDto user) {
			this.user = user;
		}

		public void setSearchText(String searchText) {
			this.model.addAttribute(SEARCH_TEXT, searchText);
		}

		public void setOpenTabId(String openTabId) {
			this.model.addAttribute(OPEN_TAB_ID, openTabId);
		}

		public void setProjectId(Integer projectId) {
			this.model.addAttribute(PROJECT_ID, projectId);
		}

		public void addAttribute(String key, Object value) {
			this.model.addAttribute(key, value);
		}

		public Boolean getEmptyTrash() {
			return (Boolean) model.asMap().get(EMPTY_TRASH);
		}

		public void setEmptyTrash(Boolean emptyTrash) {
			this.model.addAttribute(EMPTY_TRASH, emptyTrash);
		}

	}

	/**
	 * Renders the trash page. A project that the user cannot find raises AccessRightsException
	 * before any model attribute is set.
	 */
	@RequestMapping(value = "trash.spr", method = RequestMethod.GET)
	public String getTrashContents(HttpServletRequest request, @RequestParam(PROJECT_ID) Integer projectId,
			@RequestParam(value = ORG_DITCHNET_TAB_PANE_ID, required = false) String openTabId,
			@RequestParam(value = SEARCH_TEXT, required = false) String searchText,
			Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectManager.findById(user, projectId);

		if (project == null)
			throw new AccessRightsException("User " + user + " has no access to project #" + projectId);

		TrashModel trashModel = new TrashModel(model, openTabId, projectId, searchText);
		trashModel.setUser(user);

		// Only project admins get every tab queried, the id converter for building selections, and
		// the clear-trash URL.
		if (projectManager.hasUserPermission(user, project, new EntityPermission[] { ProjectPermission.project_admin })) {
			populateModel(trashModel, request);
			trashModel.addAttribute(ID_GENERATOR, new ArtifactItemIdConverter());
			trashModel.addAttribute("clearTrashURL", request.getContextPath() + "/trash/clear.spr?projectId=" + projectId);
		} else {
			// The literal "Count" matches COUNT_POSTFIX. The artifact tabs get zero counts but no
			// list attributes.
			String[] tabIds = { FILE_TAB_ID, WIKI_TAB_ID, TRACKER_TAB_ID, SCM_TAB_ID, BASELINE_TAB_ID, REPORT_TAB_ID };
			for (String tabId : tabIds) {
				trashModel.addAttribute(tabId + "Count", 0);
			}
			// This runs before the open tab is forced below, so paging and search text are applied
			// only if the request itself named the work item tab.
			populateWorkItemData(trashModel, request, WORK_ITEM_TAB_ID);
			trashModel.addAttribute(OPEN_TAB_ID, WORK_ITEM_TAB_ID);
		}
		trashModel.addAttribute(POSSIBLE_TO_DELETE_ITEMS, Config.isPossibleToDeleteOnlyItems());
		
		return TRASH_JSP;
	}

	/**
	 * Permanently deletes every removed artifact of this one project, after the admin check.
	 */
	@RequestMapping(value = "/trash/clear.spr", method = RequestMethod.POST)
	@ResponseView
	public void clearTrash(HttpServletRequest request, @RequestParam(PROJECT_ID) Integer projectId) throws Exception {
		UserDto user = checkPermissions(request, projectId);
		artifactManager.deleteAllRemoved(user, PersistenceUtils.createSingleItemList(projectId), request);
	}

	@RequestMapping(value = "trash/restoreArtifacts.spr", method = RequestMethod.POST)
	@ResponseView
	public void restoreArtifacts(HttpServletRequest request, @RequestParam(PROJECT_ID) Integer projectId,
			@RequestBody String[] artifactIdSelection) throws Exception {
		UserDto user = checkPermissions(request, projectId);
		// Only the parsed references are passed on. Strings that cannot be parsed were already
		// dropped without any error.
		artifactManager.restore(user, getSelectedArtifactIds(artifactIdSelection).keySet(), request);
	}

	@RequestMapping(value = "trash/deleteArtifacts.spr", method = RequestMethod.POST)
	@ResponseView
	public void deleteArtifacts(HttpServletRequest request, @RequestParam(PROJECT_ID) Integer projectId, @RequestBody String[] artifactIdSelection) throws Exception {
		UserDto user = checkPermissions(request, projectId);
		artifactManager.delete(user, getSelectedArtifactIds(artifactIdSelection).keySet(), request);
	}

	@RequestMapping(value = "trash/restoreWorkItems.spr", method = RequestMethod.POST)
	@ResponseView
	public void restoreWorkItems(HttpServletRequest request, @RequestParam(PROJECT_ID) Integer projectId, @RequestBody Collection<Integer> items) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		trackerItemManager.restore(user, items, new ActionData<>(request));
	}

	@RequestMapping(value = "/trash/deleteWorkItems.spr", method = RequestMethod.POST)
	@ResponseView
	public void deleteWorkItems(HttpServletRequest request, @RequestParam(PROJECT_ID) Integer projectId, @RequestBody Collection<Integer> items) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// When configuration forbids deleting items, the request still completes normally and only
		// a warning is logged.
		if (Config.isPossibleToDeleteOnlyItems()) {
			trackerItemManager.delete(user, items, new ActionData<>(request));
		} else {
			logger.warn("Not possible to delete tracker items from trash.");
		}
	}

	/**
	 * Parses selection strings into versioned artifact references, keeping each original string as
	 * the value. For example, "12/3" gives id 12 with version 3, "12" gives id 12 with no version,
	 * and "12/" gives id 12 with a null version because trimToNull turns the empty part into null.
	 * Strings whose id is non-numeric or blank are skipped.
	 */
	private Map<VersionReferenceDto<ArtifactDto>, String> getSelectedArtifactIds(String[] artifactIds) {
		Map<VersionReferenceDto<ArtifactDto>, String> selectedArtifactIds = new HashMap<VersionReferenceDto<ArtifactDto>, String>();
		if (artifactIds != null) {
			for (String id : artifactIds) {
				try {
					Integer objId = null;
					Integer version = null;
					// StringUtils.indexOf returns -1 for a null string. A null entry then yields a
					// null id and is not added.
					final int sepIdx = StringUtils.indexOf(id, "/");
					if (sepIdx < 0) {
						objId = NumberUtils.createInteger(StringUtils.trimToNull(id));
					} else {
						objId = NumberUtils.createInteger(StringUtils.trimToNull(id.substring(0, sepIdx)));
						version = NumberUtils.createInteger(StringUtils.trimToNull(id.substring(sepIdx + 1)));
					}
					if (objId != null) {
						selectedArtifactIds.put(new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, objId, version), id);
					}
				} catch (Throwable e) { /* Ignore */
				}
			}
		}
		return selectedArtifactIds;
	}


	/**
	 * Returns the current user only if that user has project_admin permission. When the project is
	 * found it is also set as the request's current project. The error message leaves out the
	 * project name when the lookup returned null.
	 */
	private UserDto checkPermissions(HttpServletRequest request, Integer projectId) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectManager.findById(user, projectId);
		if (project != null) {
			ControllerUtils.setCurrentProject(request, project);
		}
		if (!projectManager.hasUserPermission(user, project, new EntityPermission[] { ProjectPermission.project_admin })) {
			throw new AccessRightsException("User " + user + " is not authorized to administrate trash " +
					(project != null ? "in project " + project.getName() : "") + "!");
		}
		return user;
	}

	/**
	 * Each helper below runs its own query and writes a count and a list attribute for its tab.
	 */
	private void populateModel(TrashModel model, HttpServletRequest request) {
		debug("Populating model for project: " + model.getProjectId() + " requested by user: " + model.getUser().getId());
		// artifact type ids shown on each tab
		populateArtifactData(model, request, FILE_TAB_ID, 1, 2, 13, 15);
		populateArtifactData(model, request, WIKI_TAB_ID, 7, 6, 8, 31, 30, 32);
		populateArtifactData(model, request, TRACKER_TAB_ID, 16, 36);
		populateArtifactData(model, request, SCM_TAB_ID, 20);
		populateArtifactData(model, request, REPORT_TAB_ID, 5);
		populateArtifactData(model, request, BASELINE_TAB_ID, 12);
		populateWorkItemData(model, request, WORK_ITEM_TAB_ID);
	}

	/**
	 * Only the tab that is open receives the request's current page and the search text. Every
	 * other tab is queried with a null page and null search text, so its count ignores the search.
	 */
	private void populateWorkItemData(TrashModel model, HttpServletRequest request, String tabId) {
		PaginatedDtoList<?> page = null;
		String searchText = null;
		if (StringUtils.equalsIgnoreCase(tabId, model.getOpenTabId())) {
			page = ControllerUtils.getCurrentPage(request);
			// Sorting by tracker name is replaced with the tracker key name before querying.
			if (page != null && StringUtils.equals(page.getSortCriterion(), "tracker.name")) {
				page.setSortCriterion("tracker.keyName");
			}
			searchText = model.getSearchText();
		}
		PaginatedDtoList<TrackerItemDto> removedWorkItems = trackerItemManager.findRemoved(model.getUser(), model.getProjectId(), searchText, page);
		// The full list size, not the size of the current page, feeds both the tab count and the
		// empty-trash flag.
		int fullListSize = removedWorkItems.getFullListSize();
		if (fullListSize > 0) {
			model.setEmptyTrash(Boolean.FALSE);
		}
		model.addAttribute(tabId + COUNT_POSTFIX, fullListSize);
		model.addAttribute(tabId + LIST_POSTFIX, removedWorkItems);
	}

	/**
	 * Works like populateWorkItemData, but the query is limited to the given artifact type ids and
	 * passes null for the further criterion.
	 */
	private void populateArtifactData(TrashModel model, HttpServletRequest request, String tabId, Integer... types) {
		PaginatedDtoList<?> page = null;
		List<Integer> onlyTypes = Arrays.asList(types);
		String searchText = null;
		if (StringUtils.equalsIgnoreCase(tabId, model.getOpenTabId())) {
			page = ControllerUtils.getCurrentPage(request);
			searchText = model.getSearchText();
		}
		PaginatedDtoList<ArtifactDto> pagedResult = artifactManager.findRemoved(model.getUser(), model.getProjectId(), searchText, onlyTypes, null, page);
		int fullListSize = pagedResult.getFullListSize();
		if (fullListSize > 0) {
			model.setEmptyTrash(Boolean.FALSE);
		}
		model.addAttribute(tabId + COUNT_POSTFIX, fullListSize);
		model.addAttribute(tabId + LIST_POSTFIX, pagedResult);
	}

	/**
	 * Skips the logger call when debug is off. The message string has already been built by the
	 * caller.
	 */
	private void debug(String message) {
		if (logger.isDebugEnabled()) {
			logger.debug(message);
		}
	}
}
