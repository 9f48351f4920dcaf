/*
 * Backs the query save dialog: the GET handler fills the model for the dialog, and the POST
 * handler writes the submitted form onto a query and stores it. The GET handler shows either
 * report-selector settings or a sorted list of project/role permissions for the query. The POST
 * handler loads the query (overwrite target, edited query or a blank one), copies the form values
 * onto it, creates or updates it, then handles permission copying and redirects through the
 * inline-popup closing page. Validation failures call the GET handler again with an error message,
 * so the same dialog is shown again. Two small GET endpoints return JSON used by the dialog: a
 * name lookup and a project's roles.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.ReportSelectorSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.CbQLResultFieldDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.EmptyQueryException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class QueriesPermissionController {

	private static final String PERMISSION_JSP = "/queries/permission.jsp";

	/**
	 * One shared mapper reads the form's JSON strings and writes the JSON responses; it is never
	 * reconfigured after construction, so sharing it across requests is fine.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Taken from the manager's singleton when the controller is built, unlike the injected
	 * collaborators below.
	 */
	private ProjectManager projectManager = ProjectManager.getInstance();

	@Autowired
	private CbQLManager cbqlManager;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private QueryConditionWidgetSupport queryConditionWidgetSupport;

	@Autowired
	private ReportSelectorSupport reportSelectorSupport;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * dialog showing permissions for queries
	 *
	 * @param request            the HTTP request
	 * @param model              the Spring model
	 * @param queryId            ID of the query
	 * @param advanced           advanced query page ?
	 * @param duplicate          duplicate activated ?
	 * @param fields             field list
	 * @param selectedProjectId  project ID
	 * @param errorMessage       error message
	 *
	 * @return view name
	 *
	 * @throws AccessRightsException if the current user may not view queries
	 */
	@RequestMapping(value = "/proj/query/permission.spr", method = RequestMethod.GET)
	public String showPermissionAjax(
			HttpServletRequest request,
			Model model,
			@RequestParam(required = false) Integer queryId,
			@RequestParam(required = false) Boolean advanced,
			@RequestParam(required = false) Boolean duplicate,
			@RequestParam(required = false) String fields,
			@RequestParam(required = false) Integer selectedProjectId,
			@RequestParam(required = false) String errorMessage,
			@RequestParam(required = false) String reportSelectorContainerId,
			@RequestParam(required = false) Boolean reportSelectorSaveMode,
			@RequestParam(required = false) Integer reportSelectorTrackerId,
			@RequestParam(required = false) Integer reportSelectorReleaseId,
			@RequestParam(required = false) boolean isPublic) throws AccessRightsException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Only a logged-in, non-anonymous user holding queries_view gets the dialog; anyone else
		// falls through to the AccessRightsException at the end.
		if (user != null && !Config.isAnonymousUser(user) && EntityCache.getInstance(user).hasPermission(UserPermission.queries_view)) {
			// A missing id or id 0 means a new query; a blank CbQLDto keeps the model and the
			// status check below from dealing with null.
			CbQLDto query = (queryId != null && queryId != 0) ? cbqlManager.findById(user, queryId) : new CbQLDto();

			// A non-blank container id switches the dialog into report-selector mode, which fills
			// a different set of model attributes below.
			final boolean reportSelector = StringUtils.isNotBlank(reportSelectorContainerId);
			// Defaults an absent flag to false so the view always receives a boolean.
			reportSelectorSaveMode  = (reportSelectorSaveMode == null) ? false : reportSelectorSaveMode;

			model.addAttribute("query", query);
			model.addAttribute("queryId", queryId);
			model.addAttribute("errorMessage", errorMessage);
			model.addAttribute("reportSelector", reportSelector);
			model.addAttribute("reportSelectorContainerId", reportSelectorContainerId);
			model.addAttribute("reportSelectorSaveMode", reportSelectorSaveMode);

			// A release id replaces the tracker id with the tracker that owns the release. For
			// example, release 42 in tracker 7 gives tracker 7 even if another tracker id was
			// passed. If the release is not found, the given tracker id stays.
			if (reportSelector && reportSelectorReleaseId != null) {
				final TrackerItemDto release = trackerItemManager.findById(user, reportSelectorReleaseId);
				model.addAttribute("reportSelectorReleaseId", reportSelectorReleaseId);
				if (release != null) {
					reportSelectorTrackerId = release.getTracker().getId();
				}
			}

			if (reportSelector && reportSelectorTrackerId != null) {
				model.addAttribute("reportSelectorTrackerId", reportSelectorTrackerId);
				model.addAttribute("canUserAdminPublicReport", reportSelectorSupport.canUserAdminPublicReport(user, reportSelectorTrackerId, null));
				final ArtifactStatusDto publicStatus = new ArtifactStatusDto(CbQLDto.PUBLIC_QUERY, null);
				// The query counts as public only when its status equals a newly built public
				// status; a query with no status is shown as not public.
				model.addAttribute("isPublic", (query.getStatus() == null) ? Boolean.FALSE : query.getStatus().equals(publicStatus));
			}

			if (!reportSelector) {
				Map<String, Object> projects = queryConditionWidgetSupport.getProjectsModel(user, null);

				List<Map<String, String>> permissions = new ArrayList<Map<String, String>>();
				List<AccessPermissionDto> permissionDtos = cbqlManager.getQueryPermissionsAggregated(queryId);

				for (AccessPermissionDto p : permissionDtos) {
					Map<String, String> map = new HashMap<String, String>();
					Integer permissionProjectId = p.getProjectId();
					// A permission row without its own project falls back to the query's project.
					// If neither exists, the row is dropped by the check below.
					if (permissionProjectId == null) {
						permissionProjectId = (query.getProject() != null) ? query.getProject().getId() : null;
					}
					Integer permissionRoleId = p.getRoleId();

					if (permissionRoleId != null && permissionProjectId != null) {

						ProjectDto permissionProject = projectManager.findById(user, permissionProjectId);
						RoleDto permissionRole = roleDao.findById(permissionRoleId);

						// Rows whose project or role can no longer be found are left out of the
						// list.
						if (permissionProject != null && permissionRole != null) {
							map.put("projectId", permissionProjectId.toString());
							map.put("projectName", permissionProject.getName());
							map.put("roleId", permissionRoleId.toString());
							map.put("roleName", permissionRole.getName());
							map.put("access", String.valueOf(p.getAccess()));
							permissions.add(map);
						}
					}
				}
				// Orders rows by project name, then role name. For example, (Alpha, Tester) comes
				// before (Beta, Admin), and (Alpha, Admin) comes before (Alpha, Tester).
				Collections.sort(permissions, new Comparator<Map<String, String>>() {
					@Override
					public int compare(Map<String, String> o1, Map<String, String> o2) {
						String projectName1 = o1.get("projectName");
						String projectName2 = o2.get("projectName");
						int projectCompare = projectName1.compareTo(projectName2);
						if (projectCompare != 0) {
							return projectCompare;
						}
						String roleName1 = o1.get("roleName");
						String roleName2 = o2.get("roleName");
						return roleName1.compareTo(roleName2);
					}
				});

				model.addAttribute("selectedProjectId", selectedProjectId);
				model.addAttribute("fields", fields);
				model.addAttribute("advanced", advanced);
				model.addAttribute("duplicate", duplicate);
				model.addAttribute("permissions", permissions);
				model.addAttribute("projects", projects);

				// Read straight from the request rather than as a bound parameter, and added only
				// when present, so the view can tell whether column widths were sent.
				final String columnWidths = request.getParameter("columnWidths");
				if (columnWidths != null) {
					model.addAttribute("columnWidths", columnWidths);
				}
			}

			return PERMISSION_JSP;
		}
		throw new AccessRightsException();
	}


	/**
	 * Modal dialog for save query.
	 *
	 * @param request the HTTP request
	 * @param model the Spring model
	 * @param form the form Object
	 *
	 * @return view name
	 *
	 * @throws AccessRightsException if the current user may not view queries
	 */
	@RequestMapping(value = "/proj/query/permission.spr", method = RequestMethod.POST)
	public String savePermissionAjax(HttpServletRequest request, Model model, @ModelAttribute("command") QueriesSaveForm form) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Same access gate as the GET handler.
		if (user != null && !Config.isAnonymousUser(user) && EntityCache.getInstance(user).hasPermission(UserPermission.queries_view)) {
			CbQLDto query = getQueryForUpdate(form, user);

			// Decided before any duplicate handling: only a query that was neither overwritten nor
			// edited has no id here.
			final boolean isNewQuery = (query.getId() == null);

			final String reportSelectorContainerId = form.getReportSelectorContainerId();
			Boolean reportSelectorSaveMode  = form.isReportSelectorSaveMode();
			final Integer reportSelectorTrackerId = form.getReportSelectorTrackerId();
			final Integer reportSelectorReleaseId = form.getReportSelectorReleaseId();

			// A checkbox posts "on" when ticked; any other value or a missing parameter means not
			// public.
			boolean isPublic = "on".equals(request.getParameter("isPublic"));

			// Only non-ajax submissions carry name, description and the public flag; ajax saves
			// leave these as loaded. A blank name sends the user back to the dialog with an error,
			// and the selected project is passed as null.
			if (!form.getAjax()) {
				if (StringUtils.isBlank(form.getName())) {
					final String errorMsg = SimpleMessageResolver.getInstance(request).getMessage("queries.save.noname.error");
					return showPermissionAjax(request, model, form.getQueryId(), form.getAdvanced(), form.getDuplicate(), form.getFields(), null, errorMsg, reportSelectorContainerId, reportSelectorSaveMode, reportSelectorTrackerId, reportSelectorReleaseId, isPublic);
				}
				query.setName(form.getName());
				query.setDescription(form.getDescription());
				final ArtifactStatusDto publicStatus = new ArtifactStatusDto(CbQLDto.PUBLIC_QUERY, null);
				query.setStatus(isPublic ? publicStatus : null);
			}

			// Query text, format and result fields are replaced only when the form supplies them;
			// empty input keeps the stored values.
			if (StringUtils.isNotBlank(form.getCbQl())) {
				query.setQuery(form.getCbQl());
			}

			if (StringUtils.isNotBlank(form.getFormat())) {
				query.setFormat(form.getFormat());
			}

			List<CbQLResultFieldDto> resultFields = form.getParsedFields(mapper);
			if (resultFields.size() > 0) {
				query.setResultField(resultFields);
			}

			// Sent widths turn column resizing on and store the parsed widths. Without them
			// resizing is turned off, and the stored widths are not touched.
			String columnWidths = request.getParameter("columnWidths");
			if (columnWidths != null) {
				query.setResizeableColumns(Boolean.TRUE);
				query.setFieldWidths(ReportSelectorSupport.getInstance().getParsedColumnWidths(mapper, columnWidths));
			} else {
				query.setResizeableColumns(Boolean.FALSE);
			}

			// Left unchanged when the parameter is absent; Boolean.valueOf gives true only for
			// "true", ignoring case, and false for any other text.
			String sprintHistory = request.getParameter("sprintHistory");
			if (sprintHistory != null) {
				query.setSprintHistory(Boolean.valueOf(sprintHistory));
			}

			query.setAdvanced(form.getAdvanced());

			// With a logic string, the slices and the extra-info JSON are parsed and handed with
			// the query to the manager; malformed JSON throws out of this method. Without one,
			// logic and slices are cleared from the query.
			if (form.getLogicString() != null && !form.getLogicString().isEmpty()) {
				Map<String, JsonNode> logicSlices = mapper.readValue(form.getLogicSlicesString(), new TypeReference<Map<String, JsonNode>>() {});
				ObjectNode extraInfoJson = mapper.readValue(form.getExtraInfoString(), new TypeReference<ObjectNode>() {});
				query.setLogic(form.getLogicString());
				query.setLogicSlices(logicSlices);
				cbqlManager.createAndSetCbQlFromSlices(query, user, extraInfoJson, request);
			} else {
				query.setLogic(null);
				query.setLogicSlices(null);
			}

			// Create path, for new queries and duplicates. Clearing the id of a duplicate makes
			// create store a separate query. Names are checked for clashes before creating, while
			// the update path relies on ArtifactNameConflictException instead.
			if (isNewQuery || form.getDuplicate()) {
				if (form.getDuplicate()) {
					query.setId(null);
				}
				if (cbqlManager.findQueryByName(user, query.getName()) != null) {
					final String errorMsg = SimpleMessageResolver.getInstance(request).getMessage("queries.save.samename.error");
					return showPermissionAjax(request, model, form.getQueryId(), form.getAdvanced(), form.getDuplicate(), form.getFields(), null, errorMsg, reportSelectorContainerId, reportSelectorSaveMode, reportSelectorTrackerId, reportSelectorReleaseId, isPublic);
				}

				try {
					cbqlManager.create(user, query, request);
				} catch (EmptyQueryException ex) {
					final String errorMsg = SimpleMessageResolver.getInstance(request).getMessage("queries.save.querystring.error");
					return showPermissionAjax(request, model, form.getQueryId(), form.getAdvanced(), form.getDuplicate(), form.getFields(), null, errorMsg, reportSelectorContainerId, reportSelectorSaveMode, reportSelectorTrackerId, reportSelectorReleaseId, isPublic);
				}

				// Mark automatically as starred
				cbqlManager.starredQuery(query.getId(), user, true);
			} else {
				try {
					cbqlManager.update(user, query, request);
				} catch (ArtifactNameConflictException ex) {
					final String errorMsg = SimpleMessageResolver.getInstance(request).getMessage("queries.save.samename.error");
					return showPermissionAjax(request, model, form.getQueryId(), form.getAdvanced(), form.getDuplicate(), form.getFields(), null, errorMsg, reportSelectorContainerId, reportSelectorSaveMode, reportSelectorTrackerId, reportSelectorReleaseId, isPublic);
				}
			}

			// Overwrite handling. With no edited query (id null or 0), copyPermissions receives
			// that id and the overwrite id, and the added permissions go to the overwritten query.
			// Otherwise the edited query gets its added permissions first and they are then copied
			// with it to the overwrite target. The edited query is deleted only after the copy,
			// which still needs it.
			if (form.getOverwriteQueryId() != null) {
				if (form.getQueryId() == null || form.getQueryId().intValue() == 0) {
					cbqlManager.copyPermissions(form.getQueryId(), form.getOverwriteQueryId());
					updatePermissions(form, form.getOverwriteQueryId());
				} else {
					updatePermissions(form, form.getQueryId());
					cbqlManager.copyPermissions(form.getQueryId(), form.getOverwriteQueryId());
					cbqlManager.delete(user, form.getQueryId(), request);
					// Removes the deleted query from the navigation history.
					History.delete(55, form.getQueryId().toString());
				}
			} else if (form.getAddedPermissions() != null) {
				// Without an overwrite, added permissions go to the saved query's id, which after
				// create is the new id.
				updatePermissions(form, query.getId());
			}

			// redirect back
			if (StringUtils.isNotBlank(reportSelectorContainerId)) {
				// The container id is escaped for a JavaScript string and then URL-encoded,
				// because it ends up inside a JS call that is carried in a URL parameter.
				final String containerIdLiteral = URLEncoder.encode(StringEscapeUtils.escapeJavaScript(reportSelectorContainerId), "UTF-8");
				return "/menu/closeInlinePopup.jsp?noReload=true&executeJS=codebeamer.ReportSupport.afterSavedPropertiesCallback('" + containerIdLiteral + "')";
			}
			// Otherwise the popup closes and opens the edit page of the saved query.
			return "/menu/closeInlinePopup.jsp?targetURL=/query/" + query.getId() + "/edit";
		}
		throw new AccessRightsException();
	}

	@RequestMapping(value = "/proj/queries/findQueryByName.spr", method = RequestMethod.GET)
	@ResponseBody
	public String findQueryByName(HttpServletRequest request,
			@RequestParam String name, @RequestParam(required=false) Integer trackerId) throws JsonProcessingException {

		// Unlike the dialog handlers, this lookup has no permission gate of its own. The optional
		// tracker narrows the name search.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = null;
		if (trackerId != null) {
			tracker = trackerManager.findById(user, trackerId);
		}

		ArtifactDto query = cbqlManager.findQueryByName(user, name, tracker);
		Map<String, Integer> result = new HashMap<String, Integer>();
		// Returns {"id": n} when a query matches and {} when none does.
		if (query != null) {
			result.put("id", query.getId());
		}
		return mapper.writeValueAsString(result);
	}

	@RequestMapping(value = "/proj/queries/projectPermissions.spr", method = RequestMethod.GET)
	@ResponseBody
	public String projectRolesAjax(HttpServletRequest request, @RequestParam Integer projectId) throws JsonProcessingException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Roles are sorted by name and returned as a list of objects with string roleId and
		// roleName.
		List<ProjectRole> roles = projectManager.getProjectRoles(user, projectId);
		sortRoles(roles);
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		for (ProjectRole role : roles) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("roleId", role.getId().toString());
			map.put("roleName", role.getName());
			result.add(map);
		}

		return mapper.writeValueAsString(result);
	}

	private void sortRoles(List<ProjectRole> roles) {
		Collections.sort(roles, new Comparator<ProjectRole>() {
			@Override
			public int compare(ProjectRole o1, ProjectRole o2) {
				// A null role or null name compares as equal, so sorting never dereferences a null
				// name.
				if (o1 == null || o2 == null || o1.getName() == null || o2.getName() == null) {
					return 0;
				}
				return o1.getName().compareTo(o2.getName());
			}
		});
	}

	/**
	 * Loads the query to save: the overwritten one, else the edited one, else a new one.
	 *
	 * @param form QueriesSaveForm
	 * @param user the user object
	 * @return CbQLDto
	 */
	private CbQLDto getQueryForUpdate(QueriesSaveForm form, UserDto user) {
		CbQLDto result = new CbQLDto();
		// The overwrite id takes precedence over the edited query's id. With neither, the blank
		// query from above is returned and later created.
		if (form.getOverwriteQueryId() != null) {
			result = new CbQLDto(cbqlManager.findById(user, form.getOverwriteQueryId()));
		} else {
			if (form.getQueryId() != null) {
				result = new CbQLDto(cbqlManager.findById(user, form.getQueryId()));
			}
		}
		return result;
	}

	/**
	 * Update added permissions for given query.
	 * @param form the filled out form to take the permission from
	 * @param queryId ID of the query
	 * @throws Exception IOException
	 */
	private void updatePermissions(QueriesSaveForm form, Integer queryId) throws Exception {
		// The form's added-permissions JSON is parsed with the shared mapper and set on the given
		// query id.
		cbqlManager.setQueryPermission(queryId, form.getParsedAddedPermission(mapper));
	}

}
