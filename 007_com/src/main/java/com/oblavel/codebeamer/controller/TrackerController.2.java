package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.draw.MxGraphPlugin;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class TrackerController extends AbstractJsonController implements
		IReportSelectorController {
	
	public static final Logger logger = Logger.getLogger(TrackerController.class);
	
	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private ArtifactManager artifactManager;
	
	@Autowired
	private TrackerManager trackerManager;
		
	@Autowired
	private UserDao userDao;

	
	@Autowired
	private StateTransitionComponent stateTransitionComponent;
	
	@Autowired
	protected ClassDiagramComponent classDiagramComponent;

	/**
	 * Returns whether the field should be hidden or not.
	 */
	public static boolean isHidden(TrackerLayoutLabelDto field) {
		// A null field or a field without an id counts as hidden. Id 83 is always shown, even if
		// it is a pseudo field; the listed ids are always hidden; any other id is hidden only when
		// it is in the pseudo field set.
		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 1:
				case 18:
				case 78:
				case 79:
				case 84:
				case 85:
				case 87:
					return true;
				case 83:
					return false;
				default:
					return TrackerLayoutLabelDto.pseudoFields.contains(field.getId());
			}
		}

		//By default every field is hidden.
		return true;
	}

	/**
	 * Returns whether the field should be usable for listing data or not.
	 */
	public static boolean isListable(TrackerLayoutLabelDto field) {
		// A null field or a null id is not listable. The listed ids are never listable, and every
		// other id is.
		boolean result = false;
		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 79:
				case 80:
				case 83:
				case 84:
				case 88:
					break;
				default:
					result = true;
					break;
			}
		}

		return result;
	}

	/**
	 * Returns whether the field is computable from other fields or not
	 */
	public static boolean isComputable(TrackerLayoutLabelDto field) {
		// A null field or a null id is not computable. The listed built-in ids always count as
		// computable. Other fields count only when they are user defined, a user defined choice
		// field or a table column.
		boolean result = false;

		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 2:
				case 5:
				case 8:
				case 9:
				case 10:
				case 13:
				case 14:
				case 15:
				case 16:
				case 19:
				case 31:
				case 32:
					result = true;
					break;
				default:
					result = field.isUserDefined() || field.isUserDefinedChoiceField() || field.isTableColumn();
			}
		}

		return result;
	}

	@RequestMapping(value = "/trackers/ajax/getTrackerStateTransitionDiagram.spr", method = RequestMethod.GET)
	public JsonView getTrackerStateTransitionDiagram(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam(value = "distance", required = false) Integer distance,
			@RequestParam(value = "showObsolete", required = false) Boolean showObsolete,
			@RequestParam(value = "readOnly", required = false) Boolean readOnly)
			throws PluginException {

		// If the revision cannot be found or is not a tracker, the caller gets a plain text
		// message as HTML, not an error status.
		UserDto user = ControllerUtils.getCurrentUser(request);
		String rendered = "";
		ArtifactRevision tracker = artifactManager.findRevision(user,
				trackerId, revision);

		if (tracker != null && tracker.getDto() instanceof TrackerDto) {
			// The distance is read again from the raw request parameter, so the bound distance
			// argument is not used. A blank or non-numeric value becomes 0.
			int newDistance = NumberUtils.toInt(StringUtils
					.trimToNull(request.getParameter("distance")), 0);
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(
					request, null, null, user);
			rendered = stateTransitionComponent
					.generateStateTransitionDiagram(wikiContext, request, user,
							(TrackerDto) tracker.getDto(), newDistance,
							MxGraphPlugin.TemplateType.STATE_TRANSITION.getTemplateName(),
							readOnly != null ? readOnly : false, tracker,
							revision, showObsolete != null ? showObsolete
									: false);
		} else {
			rendered = user + " has no access to tracker: " + trackerId;
		}

		JsonView view = new JsonView(rendered);
		view.setContentType("text/html");
		return view;
	}

	public static String getTrackerStateTransitionChartWikiMarkup(
			Integer trackerId, Integer revision, Integer distance) {
		// With a null tracker id the result is an empty string, not a partial tag. For example,
		// trackerId=5, revision=2 and a null distance give "[{TrackerStateTransitionChart
		// trackerId=5 revision=2}]".
		String result = "";

		if (trackerId != null) {
			StringBuilder wikiMarkup = new StringBuilder(80);
			wikiMarkup.append("[{TrackerStateTransitionChart trackerId=")
					.append(trackerId);

			if (revision != null) {
				wikiMarkup.append(" revision=").append(revision);
			}

			if (distance != null) {
				wikiMarkup.append(" distance=").append(distance);
			}

			wikiMarkup.append("}]");

			result = wikiMarkup.toString();
		}

		return result;
	}

	@RequestMapping(value = "/proj/tracker/workflowGraph.spr", method = RequestMethod.GET)
	public String displayTransitionsGraph(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam(value = "distance", required = false) Integer distance,
			@RequestParam(value = "showObselete", required = false) Boolean showObselete,
			Model model) throws AccessRightsException, PluginException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision found = artifactManager.findRevision(user, trackerId,
				revision);
		if (found != null && found.getDto() instanceof TrackerDto) {
			TrackerDto tracker = (TrackerDto) found.getDto();
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(
					request, null, null, user);
			String result = stateTransitionComponent
					.generateStateTransitionDiagram(wikiContext, request, user,
							tracker, distance == null ? 0 : distance,
							MxGraphPlugin.TemplateType.STATE_TRANSITION.getTemplateName(),
							true, found, revision, false);
			boolean canCustomize = true;

			// isUserAdministrator is used only for its exception. When it throws, customisation is
			// turned off instead of the page failing.
			try {
				trackerManager.isUserAdministrator(user, tracker);
			} catch (AccessRightsException e) {
				canCustomize = false;
			}

			model.addAttribute("graphHtmlMarkup", result);
			model.addAttribute("tracker", tracker);
			model.addAttribute("canCustomize", canCustomize);

			// The back link opens the document view when the tracker's default layout is the
			// document layout. Otherwise it opens the top-level items view.
			boolean isDocumentViewDefault = tracker.getDefaultLayout().equals(TrackerViewDto.DOCUMENT_LAYOUT);

			model.addAttribute("trackerLink", tracker.getUrlLink()
					+ "?view_id="
					+ (isDocumentViewDefault ? TrackerViewManager.ATV_DOCUMENT_VIEW : TrackerViewManager.ATV_OPEN_TOPLEVEL_ITEMS));

			model.addAttribute("trackerDefaultViewTypeName", tracker.getDefaultLayout().getName() + "View");
			model.addAttribute("showObselete", showObselete == null ? Boolean.FALSE : showObselete);

			return "/bugs/tracker/workflowGraph.jsp";
		} else {
			// A missing revision or one that is not a tracker is reported as an access failure.
			throw new AccessRightsException(user + " has no access to tracker: "
					+ trackerId);
		}
	}

	@RequestMapping(value = "/proj/tracker/itemDependencyGraph.spr", method = RequestMethod.GET)
	public String displayTrackerItemDependencyGraph(HttpServletRequest request,
			@RequestParam("task_id") Integer taskId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam(value = "distance", required = false) Integer distance,
			@RequestParam(value = "references", required = false) String references,
			Model model) {
		// The chart URL and the wiki markup are built in step, so the plugin can link back to this
		// same page with the same parameters.
		StringBuilder chartUrl = new StringBuilder(128).append(request.getContextPath())
				.append("/proj/tracker/itemDependencyGraph.spr?task_id=").append(taskId);
		StringBuilder wikiMarkup = new StringBuilder(128).append("[{TrackerItemDependencyGraph itemId=").append(taskId);

		if (revision != null) {
			chartUrl.append("&revision=").append(revision);
			wikiMarkup.append(" revision=").append(revision);
		}

		if (distance != null) {
			chartUrl.append("&distance=").append(distance);
			wikiMarkup.append(" distance=").append(distance);
		}

		if (StringUtils.isNotBlank(references)) {
			// The URL copy of references is URL-encoded. The markup copy below instead has quotes,
			// braces and brackets removed, so the value cannot close the quoted argument or the
			// plugin tag. For example, "a'b{c}" becomes "abc".
			chartUrl.append("&references=").append(encodeUrlParameter(references));
			wikiMarkup.append(" references='").append(StringUtils.replaceChars(references, "'{}[]", "")).append("'");
		}

		wikiMarkup.append(" chartUrl='").append(chartUrl).append("'}]");


		String graphHtmlMarkup = wikiMarkupProcessor.transformToHtml(request, wikiMarkup.toString(), "W");

		model.addAttribute("graphHtmlMarkup", graphHtmlMarkup);

		return "/bugs/itemDependencyGraph.jsp";
	}

	private static String encodeUrlParameter(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so this exception is rethrown
			// unchecked rather than declared.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@RequestMapping(value = "/proj/tracker/classDiagramSave.spr", method = RequestMethod.POST)
	@ResponseBody
	public String saveClassDiagram(
			@RequestParam(value = "proj_id", required = true) Integer projectId,
			HttpServletRequest request,
			@RequestParam(value = "selectedTrackers", required = true) String selectedTrackers) {

		// The selection is saved only if it is one integer, or a comma list of at least two
		// entries that all parse as integers. For example, "3" and "3,4" are saved, while "3,x" is
		// not.
		String selectedTrackersParameter = selectedTrackers == null ? ""
				: selectedTrackers;
		boolean save = false;
		if (projectId != null
				&& StringUtils.isNotEmpty(selectedTrackersParameter)) {
			Integer onlyOne = Common
					.tryToCreateInteger(selectedTrackersParameter);
			if (onlyOne != null) {
				save = true;
			} else {
				String[] trackers = selectedTrackersParameter.split(",");
				if (trackers.length > 1) {
					save = true;
					for (String tracker : trackers) {
						if (Common.tryToCreateInteger(tracker) == null) {
							save = false;
							break;
						}
					}
				}
			}
		}
		if (save) {
			StringBuilder newSavedProjects = new StringBuilder();
			// The preference holds one entry per project in the form "projectId=trackerIds",
			// separated by ";". For example, "1=3,4;2=7".
			String projectSeparator = ";";
			Integer userId = ControllerUtils.getCurrentUser(request).getId();
			String list = (String) userDao.getUserPreferences(
					userId,
					Arrays
							.asList(UserSetting.TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS
									.getId())).get(
					UserSetting.TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS
							.getId());

			// The current project's entry is replaced in place, and the other entries are kept in
			// order. If no entry exists, one is appended. For example, "1=3,4;2=7" with project 2
			// and "8,9" becomes "1=3,4;2=8,9".
			if (StringUtils.isNotEmpty(list)) {
				String[] savedProjects = list.split(projectSeparator);
				boolean first = true;
				boolean newAdded = false;
				for (String savedProject : savedProjects) {
					String savedProjectId = savedProject.split("=")[0];
					if (first) {
						first = false;
					} else {
						newSavedProjects.append(projectSeparator);
					}
					if (projectId.equals(Common
							.tryToCreateInteger(savedProjectId))) {
						newSavedProjects.append(projectId).append("=").append(
								selectedTrackersParameter);
						newAdded = true;
					} else {
						newSavedProjects.append(savedProject);
					}
				}
				if (newAdded == false) {
					if (first == false) {
						newSavedProjects.append(projectSeparator);
					}
					newSavedProjects.append(projectId).append("=").append(
							selectedTrackersParameter);
				}
			} else {
				newSavedProjects.append(projectId).append("=").append(
						selectedTrackersParameter);
			}

			// newSavedProjects is captured by the anonymous map subclass, so it must stay
			// effectively final.
			userDao
					.setUserPreferences(
							userId,
							new HashMap<Integer, String>() {
								{
									put(
											UserSetting.TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS
													.getId(), newSavedProjects
													.toString());
								}
							});
		}
		// "Saved" is returned even when the input was rejected and nothing was written.
		return "Saved";
	}

	@RequestMapping(value = "/proj/tracker/classDiagram.spr", method = RequestMethod.GET)
	public String displayClassDiagram(HttpServletRequest request,
			@RequestParam(value = "proj_id", required = false) Integer projectId,
			@RequestParam(value = "tracker_id", required = false) Integer trackerId,
			@RequestParam(value = "distance", required = false) Integer distance,
			@RequestParam(value = "showHidden", required = false) Boolean showHidden,
			Model model) throws PluginException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = null;
		TrackerDto initialTracker = null;

		// When a tracker id is given, its project replaces any proj_id from the request.
		if (trackerId != null) {
			initialTracker = trackerManager.findById(user, trackerId);
			if (initialTracker != null) {
				project = initialTracker.getProject();
				projectId = project.getId();
			}
		} else {
			project = EntityCache.getInstance(user).getProject(projectId);
		}

		boolean defaultList = false;
		Set<Integer> savedSelectedVisibleTrackers = new HashSet<Integer>();
		String list = (String) userDao.getUserPreferences(
				user.getId(),
				Arrays
						.asList(UserSetting.TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS
								.getId())).get(
				UserSetting.TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS
						.getId());
		// Only the entry whose id matches the current project is used. A stored value that fails
		// to parse is logged and ends as an empty selection.
		if (StringUtils.isNotEmpty(list)) {
			String currentSavedProject = null;
			String[] savedProjects = list.split(";");
			for (String savedProject : savedProjects) {
				String savedProjectId = savedProject.split("=")[0];
				if (projectId.equals(Common.tryToCreateInteger(savedProjectId))) {
					currentSavedProject = savedProject;
					break;
				}
			}
			if (StringUtils.isNotEmpty(currentSavedProject)) {
				String trackerList = currentSavedProject.split("=")[1];
				if (StringUtils.isNotEmpty(trackerList)) {
					try {
						savedSelectedVisibleTrackers = new HashSet<Integer>(
								CollectionUtils.collect(Arrays.asList(trackerList.split(",")), new Transformer() {

									@Override
									public Object transform(Object input) {
										return Common.tryToCreateInteger((String)input);
									}
								}));
					}
					catch (Exception ex) {
						logger.warn("Error occurred when tried to load and parse selected tracker list for tracker configuration diagram from user preferences!", ex);
					}
				}
			}
		} else {
			// No stored preference at all marks the selection as the default list.
			defaultList = true;
		}

		new TrackerSimpleLayoutDecorator(request);
		String mxGraphHtmlMarkup = "";
		List<TrackerDto> trackers = new ArrayList<TrackerDto>();

		// Tracker mode shows only the requested tracker. Otherwise all trackers of a project that
		// is not deleted are shown.
		if (initialTracker != null) {
			trackers.add(initialTracker);
		} else if (project != null && !project.isDeleted()) {
			trackers = trackerManager.findByProject(user, project, true);
		}

		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request,
				null, null, user);

		mxGraphHtmlMarkup = classDiagramComponent.generateClassDiagram(wikiContext, request,
				project, trackerId, trackers, defaultList, savedSelectedVisibleTrackers,
				MxGraphPlugin.TemplateType.TRACKER_CONFIGURATION.getTemplateName(), false);
		// This check runs after diagram generation, on the set as it then stands. A default list
		// of more than 20 trackers, or a set holding only -1, is sent to the view as an empty
		// selection.
		if (defaultList && savedSelectedVisibleTrackers.size() > 20
				|| savedSelectedVisibleTrackers.size() == 1
				&& savedSelectedVisibleTrackers.contains(-1)) {
			savedSelectedVisibleTrackers = Collections.emptySet();
		}

		model.addAttribute("selectedVisibleTrackers",
				savedSelectedVisibleTrackers);
		model.addAttribute("trackerMode", trackerId != null ? Boolean.TRUE
				: Boolean.FALSE);

		model.addAttribute("project", project);
		model.addAttribute("graphHtmlMarkup", mxGraphHtmlMarkup);
		model.addAttribute("projectId", project.getId());
		model.addAttribute("contextpath", request.getContextPath());

		String trackerName = "";
		if (trackerId != null) {
			TrackerDto tracker = trackerManager.findById(user, trackerId);
			if (tracker != null) {
				trackerName = tracker.getName();
			}
		}

		model.addAttribute("trackerName", trackerName);

		return "/bugs/classDiagram.jsp";
	}

	/**
	 * Page for creating new tracker.
	 */
	@RequestMapping(value = "/proj/tracker/newTracker.spr", method = RequestMethod.GET)
	public String newTracker(HttpServletRequest request, @RequestParam(value = "proj_id", required = false)
				Integer projectId, @RequestParam(value = "dir_id", required = false)
				Integer parentId, @RequestParam(value = "type", required = false)
				String typeIdOrName, Model model)
				throws AccessRightsException {
			UserDto user = ControllerUtils.getCurrentUser(request);
			EntityCache cache = EntityCache.getInstance(user);
			ProjectDto project = cache.getProject(projectId);
			// A missing or empty type falls back to the issue type. A value that valueOf cannot
			// resolve is rejected.
			TrackerTypeDto type = TrackerTypeDto.valueOf(StringUtils.defaultIfEmpty(typeIdOrName, TrackerTypeDto.ISSUE.getName()));

			if (type == null) {
				throw new IllegalArgumentException("Invalid tracker type: " + typeIdOrName);
			}

			ArtifactDto parent = cache.getArtifact(parentId);
			// A found parent must be a directory, and its project then replaces the one from
			// proj_id.
			if (parent != null) {
				// 2 is the directory artifact type
				if (!parent.isA(2)) {
					throw new IllegalArgumentException(trackerManager.getText(request, "error.is.not.directory", "\"{0}\" is not a directory.", artifactManager.getPath(parent)));
				}
				project = parent.getProject();
			}
			else if (parentId != null) {
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied", "User \"{0}\" has no permission to access {1} with id = {2}", (user != null ? user.getName() : "null"), trackerManager.getText(request, "document.directory.label", "Directory"), parentId));
			}

			// The tracker is a new in-memory default that has not been stored yet. The details
			// page is shown in edit mode.
			TrackerDto tracker = new TrackerDto();
			tracker.setProject(project);
			tracker.setParent(parent);
			tracker.setType(type);
			tracker.setDescriptionFormat("W");
			tracker.setVisible(Boolean.TRUE);
			tracker.setUsingWorkflow(true);
			model.addAttribute("canAdminTracker", Boolean.TRUE);

			return showTrackerDetails(request, user, trackerManager.isUserAdministrator(user, tracker), model, true);
		}

	@RequestMapping(value = "/proj/cmdb/newCategory.spr", method = RequestMethod.GET)
	public String newCategory(HttpServletRequest request,
			@RequestParam(value = "proj_id", required = false) Integer projectId,
			@RequestParam(value = "dir_id", required = false) Integer parentId,
			@RequestParam(value = "type", required = false) String typeIdOrName, Model model)
			throws AccessRightsException {
		// The CMDB variant defaults to the config item type and accepts only category types. It
		// then reuses newTracker with the type name.
		TrackerTypeDto type = TrackerTypeDto.valueOf(StringUtils.defaultIfEmpty(typeIdOrName, TrackerTypeDto.CONFIG_ITEM.getName()));

		if (!TrackerTypeDto.isCategoryType(type)) {
			throw new IllegalArgumentException("Invalid CMDB category type: " + typeIdOrName);
		}

		return newTracker(request, projectId, parentId, type.getName(), model);
	}

	/**
	 * Page for editing existing Tracker settings.
	 */
	@RequestMapping(value = "/proj/tracker/editTracker.spr", method = RequestMethod.GET)
	public String editTracker(HttpServletRequest request,
			@RequestParam(value = "tracker_id", required = true) Integer trackerId, Model model)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The tracker is loaded before the administrator check. That check decides the value
		// passed to the details page.
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		model.addAttribute("showTrackerBreadCrumbs", Boolean.TRUE);
		model.addAttribute("canAdminTracker", Boolean.TRUE);

		return showTrackerDetails(request, user, trackerManager.isUserAdministrator(user, tracker), model, true);
	}
}
