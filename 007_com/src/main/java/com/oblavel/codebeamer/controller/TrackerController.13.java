package com.oblavel.codebeamer.controller;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.bugs.TrackerNotificationController;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.riskmatrix.RiskMatrixDiagramManager;
import com.oblavel.codebeamer.controller.support.riskmatrix.config.RiskMatrixConfig;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.velocitytool.UserPhotoTool;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditAccessException;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditData;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditService;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditTrailPluginParameters;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {
	@Autowired
	private ProjectController projectController;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	@Autowired
	private TrackerNotificationController trackerNotificationController;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	private RiskMatrixDiagramManager riskMatrixDiagramManager;

	@Autowired
	private TrackerHistoryAuditService trackerHistoryAuditService;

	/**
	 * Groups trackers under their project, keeping projects in the order the TreeMap sorts them,
	 * so ProjectDto must be comparable. Trackers that are null or have no project are dropped.
	 * With null or empty input the shared immutable empty map is returned, so callers must not add
	 * to the result.
	 */
	protected Map<ProjectDto, List<TrackerDto>> groupByProject(Collection<? extends TrackerDto> trackers) {
		// create a TreeMap to make it ordered by projects
		Map<ProjectDto, List<TrackerDto>> result = Collections.<ProjectDto, List<TrackerDto>> emptyMap();

		// The TreeMap is only created when there is at least one tracker to place.
		if (trackers != null && trackers.size() > 0) {
			result = new TreeMap<>();

			for (TrackerDto tracker : trackers) {
				if (tracker != null && tracker.getProject() != null) {
					// The first tracker seen for a project creates its list. Later trackers of
					// that project are appended in input order.
					List<TrackerDto> project = result.get(tracker.getProject());

					if (project == null) {
						result.put(tracker.getProject(), (project = new ArrayList<TrackerDto>()));
					}

					project.add(tracker);
				}
			}
		}

		return result;
	}

	/**
	 * Resolves a tracker by numeric ID or by name. A blank or null idOrName returns null without
	 * searching. If the whole string parses as an integer it is matched only against IDs, never
	 * against names. Otherwise it matches the stored name or the localized name, ignoring case.
	 * The first match in findTrackers order wins.
	 */
	protected TrackerDto findTracker(HttpServletRequest request, String projIdOrName, EnumSet<TrackerTypeDto.Kind> kind, String type, String idOrName) {
		// null empty strings if any
		if ((idOrName = StringUtils.trimToNull(idOrName)) != null) {
			Integer trackerId = null;

			try {
				// Any parse failure leaves trackerId null, which switches the loop to name
				// matching.
				trackerId = Integer.valueOf(idOrName);
			}
			catch (Throwable ex) {
				trackerId = null;
			}

			for (TrackerDto tracker : findTrackers(request, projIdOrName, kind, type, Boolean.TRUE, null)) {
				if (trackerId != null) {
					if (trackerId.equals(tracker.getId())) {
						return tracker;
					}
				}
				else if (StringUtils.equalsIgnoreCase(idOrName, tracker.getName()) || StringUtils.equalsIgnoreCase(idOrName, trackerManager.getName(request.getLocale(), tracker))) {
					return tracker;
				}
			}
		}

		return null;
	}

	protected Map<RoleDto, Set<TrackerPermission>> getTrackerPermissions(UserDto user, TrackerDto tracker) throws AccessRightsException {
		// The tracker returned by the admin check replaces the argument, and that result is used
		// from here on.
		tracker = trackerManager.isUserAdministrator(user, tracker);

		Map<RoleDto, Set<TrackerPermission>> result = Collections.<RoleDto, Set<TrackerPermission>> emptyMap();
		// Every role defined in the tracker's project gets an entry, so roles without an explicit
		// permission still appear, with an empty set.
		List<RoleDto> roles = projectManager.getDefinedRoles(tracker.getProject().getId());

		if (roles != null && roles.size() > 0) {
			Map<Integer, RoleDto> roleMap = PersistenceUtils.createLookupMap(roles);
			// A LinkedHashMap keeps the roles in the order getDefinedRoles returned them.
			result = new LinkedHashMap<RoleDto, Set<TrackerPermission>>(roles.size());

			// default role permissions
			for (RoleDto role : roles) {
				result.put(role, Collections.<TrackerPermission> emptySet());
			}

			List<AccessPermissionDto> accessPermissions = artifactManager.getAccessPermissions(tracker.getId());

			if (accessPermissions != null && accessPermissions.size() > 0) {
				for (AccessPermissionDto accessPerm : accessPermissions) {
					// Access entries whose role is not defined in the project are skipped.
					RoleDto role = roleMap.get(accessPerm.getRoleId());

					if (role != null) {
						// If several entries name the same role, the last one replaces the earlier
						// sets.
						result.put(role, EnumSetHandler.decode(TrackerPermission.class, accessPerm.getAccess()));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Replaces the stored permissions of one role on the tracker and leaves the other roles'
	 * entries unchanged. An empty permission set removes that role's entry entirely.
	 */
	protected void setTrackerRolePermissions(HttpServletRequest request, TrackerDto tracker, String roleIdOrName, Set<TrackerPermission> permissions) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectRole projectRole = projectController.getProjectRole(request, tracker.getProject().getId().toString(), roleIdOrName);

		// check tracker admin permission
		trackerManager.isUserAdministrator(user, tracker);

		// The encoded set is narrowed to int, so encoded values above the int range would not be
		// kept intact.
		AccessPermissionDto newPermission = new AccessPermissionDto(projectRole.getType(), (int) EnumSetHandler.encode(permissions));

		// If the tracker has no entries and the new access is zero, this empty list is stored and
		// nothing is granted.
		List<AccessPermissionDto> newPermissions = Collections.<AccessPermissionDto> emptyList();
		List<AccessPermissionDto> accessPermissions = artifactManager.getAccessPermissions(tracker.getId());

		if (accessPermissions != null && accessPermissions.size() > 0) {
			newPermissions = new ArrayList<AccessPermissionDto>(accessPermissions.size() + 1);

			// The new entry goes first, and only when it grants something. The loop below drops
			// any older entry for the same role, so there is at most one entry per role.
			if (newPermission.getAccess() > 0) {
				newPermissions.add(newPermission);
			}

			for (AccessPermissionDto accessPermission : accessPermissions) {
				if (!newPermission.getRoleId().equals(accessPermission.getRoleId())) {
					newPermissions.add(accessPermission);
				}
			}
		}
		else if (newPermission.getAccess() > 0) {
			// The result is immutable, so setAccessPermissions must not modify the list.
			newPermissions = Collections.<AccessPermissionDto> singletonList(newPermission);
		}

		// The whole list is written back, so any entry left out of newPermissions is removed.
		artifactManager.getArtifactDao().setAccessPermissions(tracker.getId(), null, newPermissions);
	}

	protected Set<TrackerPermission> getUserPermissionsForTracker(HttpServletRequest request, String userIdOrName, TrackerDto tracker) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto subject = usersAndGroupsController.getUser(request, userIdOrName);

		// Users may read their own permissions. Reading another user's permissions needs tracker
		// admin rights.
		if (!IdentifiableDto.equals(user, subject)) {
			trackerManager.isUserAdministrator(user, tracker);
		}

		// The result is the subject's effective access from their own ACL cache, not the
		// requester's.
		return EnumSetHandler.decode(TrackerPermission.class, EntityCache.getInstance(subject).getAclCache().getAccess(subject, tracker));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected List<? extends DescribeableDto> getTrackerViews(UserDto user, TrackerDto tracker) {
		// get all views including the predefined table and document layouts
		List<? extends DescribeableDto> result = trackerViewManager.getViewSelection(user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, Arrays.asList(new NamedDto[] { TrackerViewDto.TABLE_LAYOUT, TrackerViewDto.DOCUMENT_LAYOUT }));

		// remove null and invalid views
		if (result != null && result.size() > 0) {
			// Removing through the iterator requires the list from getViewSelection to be mutable.
			// Entries without an ID are dropped because callers dereference view.getId().
			for (Iterator<? extends NamedDto> it = result.iterator(); it.hasNext();) {
				NamedDto view = it.next();

				if (view == null || view.getId() == null) {
					it.remove();
				}
			}
		}

		return result;
	}

	/**
	 * Simple tracker view resolver
	 * @param tracker whose view to resolve
	 * @param viewIdOrName can be predefined view ID or configured view ID, or name
	 */
	public TrackerViewDto getTrackerView(HttpServletRequest request, TrackerDto tracker, String viewIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerViewDto result = null;

		try {
			Integer viewId = Integer.valueOf(viewIdOrName);

			// IDs of zero or below denote predefined views such as the table and document layouts.
			// These are built in memory rather than loaded.
			if (viewId.intValue() <= 0) {
				result = TrackerViewManager.createPredefinedTrackerView(user, tracker, viewId);
			}
			else {
				result = trackerViewManager.<TrackerViewDto> findById(user, viewId);
			}
		}
		catch (NumberFormatException ex) {
			// A value that is not numeric is matched against each view's raw name or its localized
			// label, ignoring case. The first matching view wins.
			for (NamedDto view : getTrackerViews(user, tracker)) {
				String localName = trackerViewManager.getText(request, "tracker.view." + view.getName() + ".label", view.getName());

				if (StringUtils.equalsIgnoreCase(view.getName(), viewIdOrName) || StringUtils.equalsIgnoreCase(localName, viewIdOrName)) {
					// The same split between predefined and stored views applies to views found by
					// name.
					if (view.getId().intValue() <= 0) {
						result = TrackerViewManager.createPredefinedTrackerView(user, tracker, view.getId());
					}
					else {
						result = trackerViewManager.<TrackerViewDto> findById(user, view.getId());
					}

					break;
				}
			}
		}

		if (result == null) {
			// The error path names the category or tracker together with the requested view, so a
			// numeric ID that finds nothing also ends here.
			throw new ResourceNotFoundException((tracker.isCategory() ? "/category/" : "/tracker/") + tracker.getId() + "/view/" + viewIdOrName);
		}

		return result;
	}

	protected TrackerLayoutDto getTrackerViewLayout(HttpServletRequest request, TrackerDto tracker, String viewIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerViewDto view = getTrackerView(request, tracker, viewIdOrName);
		List<TrackerLayoutLabelDto> fields = trackerViewManager.getTrackerViewFields(user, request.getLocale(), tracker, view);
		return new TrackerLayoutDto(tracker, fields);
	}

	public TrackerLayoutDto getTrackerLayout(HttpServletRequest request, TrackerDto tracker) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		return TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId());
	}

	public TrackerLayoutLabelDto getTrackerField(HttpServletRequest request, TrackerDto tracker, String fieldIdOrName) {
		return getTrackerField(request, tracker, getTrackerLayout(request, tracker), fieldIdOrName);
	}

	public TrackerLayoutLabelDto getTrackerField(HttpServletRequest request, TrackerDto tracker, TrackerLayoutDto layout, String fieldIdOrName) {
		TrackerLayoutLabelDto result = null;

		// A null layout or a blank field name skips every lookup and leads to the not-found
		// exception.
		if (layout != null && (fieldIdOrName = StringUtils.trimToNull(fieldIdOrName)) != null) {
			try {
				// A numeric value is treated only as a field ID. If the layout has no such field,
				// result stays null and the method throws.
				result = layout.getField(Integer.valueOf(fieldIdOrName));
			}
			catch (NumberFormatException ex) {
				// Known property names are translated to their fixed label IDs before the slower
				// search by name.
				Integer fieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(fieldIdOrName);

				if (fieldId != null) {
					result = layout.getField(fieldId);
				}
				else {
					List<TrackerLayoutLabelDto> fields = layout.getFlatFieldList();

					if (fields != null && fields.size() > 0) {
						for (TrackerLayoutLabelDto field : fields) {
							String restName = TrackerItemFieldHandler.getRestFieldName(field);
							String localized = trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel());

							// A field matches by its label, its localized label, or its REST name,
							// ignoring case. The first match in flat-list order is used.
							if (StringUtils.equalsIgnoreCase(field.getLabel(), fieldIdOrName) ||
									StringUtils.equalsIgnoreCase(localized, fieldIdOrName) ||
									StringUtils.equalsIgnoreCase(restName, fieldIdOrName)) {
								result = field;
								break;
							}
						}
					}
				}
			}
		}

		if (result == null) {
			throw new ResourceNotFoundException((tracker.isCategory() ? "/category/" : "/tracker/") + tracker.getId() + "/field/" + fieldIdOrName);
		}

		return result;
	}

	public String getTypeName(Locale locale, TrackerDto tracker) {
		String typeName;
		if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
			typeName = trackerManager.getText(locale, "repository.label", "Repository");
		}
		else if (tracker.isCategory()) {
			typeName = trackerManager.getText(locale, "cmdb.category.label", "Category");
		}
		else {
			typeName = trackerManager.getText(locale, "tracker.label", "Tracker");
		}

		return typeName;
	}

	/**
	 * Sets the navigation attributes for the tracker pages. A tracker with a parent is always
	 * shown under the docs module, even when it is a repository.
	 */
	public void addMetaInfo(Locale locale, TrackerDto tracker, Model model) {
		String baseproperty = "tracker";
		String module;
		String moduleCSSClass;
		String urlPart = "tracker";
		if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
			module = "sources";
			moduleCSSClass = "sourceCodeModule";
			// Repositories take their message keys from the scm.repository prefix, while urlPart
			// stays "tracker".
			baseproperty = "scm.repository";
		}
		else {
			module = "tracker";
			moduleCSSClass = "trackersModule";
		}

		if (tracker.getParent() != null && tracker.getParent().getId() != null) {
			module = "docs";
			moduleCSSClass = "documentsModule";
		}

		model.addAttribute("module", module);
		model.addAttribute("moduleCSSClass", moduleCSSClass);
		model.addAttribute("baseproperty", baseproperty);
		model.addAttribute("TrackerTypeName", getTypeName(locale, tracker));
		model.addAttribute("_urlPart", urlPart);
	}

	protected String showTrackerConfiguration(HttpServletRequest request, UserDto user, ArtifactRevision trackerRevision, Model model) {
		EntityCache cache = EntityCache.getInstance(user);
		TrackerDto tracker = (TrackerDto) trackerRevision.getDto();
		Baseline baseline = trackerRevision.getBaseline();
		boolean linked = false;
		// Admin rights are only offered for the head revision. A historical revision stays
		// read-only even for administrators.
		boolean admin = trackerRevision.getVersion() == null;
		BasicLayoutDto layout = trackerManager.getBasicLayout(trackerRevision);

		try {
			// Any failure of the admin check, not only a missing right, turns the admin flag off.
			trackerManager.isUserAdministrator(user, tracker);
		} catch (Throwable ex) {
			admin = false;
		}
		boolean branchDisabledAdminRights = false;

		// The template is looked up at the same baseline as the tracker, so the linked state
		// matches the revision being shown.
		ArtifactRevision templateRevision = artifactManager.findRevision(user, tracker.getTemplateId(), baseline != null ? baseline.getId() : null);

		if (templateRevision != null && templateRevision.getDto() instanceof TrackerDto) {
			try {
				// The layout counts as linked only if the template is a tracker that the user can
				// administer.
				linked = trackerManager.isUserAdministrator(user, (TrackerDto) templateRevision.getDto()) != null;
			}
			catch (Throwable ex) {
				linked = false;
			}
		}

		showTrackerDetails(request, user, tracker, model, false);
		showTrackerFieldConfig(request, user, trackerRevision, layout, model);
		showTrackerPermissions(request, user, tracker, model);
		showTrackerStateTransitions(request, user, trackerRevision, model);

		// Escalation rules and notifications are shown only for the head revision.
		if (trackerRevision.getVersion() == null) {
			showTrackerEscalationRules(request, user, tracker, model);
			trackerNotificationController.showNotifications(request, user, tracker, null, model);
		}

		// they can see the project members or the roles (who has which permission)
		boolean canSeeProjectMembersOrRoles = cache.hasPermission(tracker.getProject(), ProjectPermission.members_view, ProjectPermission.member_role_view);

        String configurationUrl = trackerRevision.getUrlLink(request.getContextPath(), "/proj/tracker/configuration.spr?tracker_id=");
        // For branches the URL points to the tracker itself and drops any revision or baseline
        // part from getUrlLink.
        if (tracker.isBranch()) {
            configurationUrl = String.format("%s/proj/tracker/configuration.spr?tracker_id=%d", request.getContextPath(), tracker.getId());
        }

		model.addAttribute("tracker_id", tracker.getId());
		model.addAttribute("baseline", baseline);
		model.addAttribute("layout", layout);
		model.addAttribute("linkedLayout", Boolean.valueOf(linked));
		// url of the configuration page, it depends on the revision and on whether the tracker is a branch
		model.addAttribute("configurationUrl", configurationUrl);

		model.addAttribute("canAdminSystem", Boolean.valueOf(cache.isSystemAdmin()));
		model.addAttribute("canAdminProject", Boolean.valueOf(cache.isProjectAdmin(tracker.getProject().getId())));
		model.addAttribute("canAdminTracker", Boolean.valueOf(admin));
		// This flag is never set to true here, so it is always false.
		model.addAttribute("branchDisabledAdminRights", Boolean.valueOf(branchDisabledAdminRights));
		model.addAttribute("canViewPermission", Boolean.valueOf(cache.hasPermission(tracker.getProject(), ProjectPermission.member_role_view)));
		// Seeing or managing other subscribers needs both project member or role visibility and
		// the tracker permission.
		model.addAttribute("canViewSubscribers", Boolean.valueOf(canSeeProjectMembersOrRoles && cache.hasPermission(tracker, TrackerPermission.tracker_subscribers_view)));
		model.addAttribute("canSubscribeOthers", Boolean.valueOf(canSeeProjectMembersOrRoles && cache.hasPermission(tracker, TrackerPermission.tracker_subscribe_others)));

		model.addAttribute("isAnonymousUser", Boolean.valueOf(Config.isAnonymousUser(user)));
		addRiskMatrixConfigAttributes(tracker, model);

		addServiceDeskAttributes(user, tracker, model);

		model.addAttribute("trackerLayoutLabelStatusId", Integer.valueOf(7));

		// The audit trail ends at the shown baseline, or at the current state when there is no
		// baseline.
		setTrackerHistoryAuditData(model, user, tracker, baseline != null ? baseline.getId() : null, request);

		return "/bugs/tracker/admin.jsp";
	}

	private void setTrackerHistoryAuditData(Model model, UserDto user, TrackerDto tracker, Integer endBaselineId, HttpServletRequest request) {
		ArtifactDto end = null;
		if (endBaselineId != null) {
			end = artifactManager.findById(user, endBaselineId);
		}

		TrackerHistoryAuditTrailPluginParameters parameters = new TrackerHistoryAuditTrailPluginParameters(
				request,
				tracker.getProject(),
				user,
				Lists.newArrayList(tracker),
				true,
				true,
				true,
				true,
				true,
				true,
				true,
				null,
				end,
				false,
				null
		);
		// If the audit data is not accessible, data stays null and only the message attribute
		// explains why. The page must handle a null "data".
		Map<TrackerDto, TrackerHistoryAuditData> data = null;
		try {
			data = trackerHistoryAuditService.getTrackerHistoryAuditData(parameters);
		} catch (TrackerHistoryAuditAccessException e) {
			model.addAttribute("permissionIsMissingMessage", e.getMessage());
		}
		model.addAttribute("project", tracker.getProject());
		model.addAttribute("data", data);
		model.addAttribute("user", user);
		model.addAttribute("userPhotoTool", new UserPhotoTool(request));
		model.addAttribute("isExportMode", Boolean.FALSE);
	}

	protected void addRiskMatrixConfigAttributes(TrackerDto tracker, Model model) {
		boolean isRiskTracker = tracker.isRisk();

		model.addAttribute("isRiskTracker", isRiskTracker);
		if (isRiskTracker) {
			Map<String, String> paletteColors = issueStatusStyles.getPaletteColors();
			model.addAttribute("palette", paletteColors);

			// The tracker ID is placed inside single quotes in the wiki plugin markup. The diagram
			// is rendered in demo mode for the configuration page.
			String riskMatrixMarkup = "[{RiskMatrixDiagram trackerId='" + tracker.getId()
					+ "' demoMode='true' showMitigationReqWarning='false'}]";
			model.addAttribute("riskMatrixMarkup", riskMatrixMarkup);

			String riskMatrixConfigSubmitUrl = "/trackers/ajax/riskMatrixConfig.spr?tracker_id=" + tracker.getId();
			model.addAttribute("riskMatrixConfigSubmitUrl", riskMatrixConfigSubmitUrl);

			// A config that cannot be parsed, or a missing config, leaves the axes not reversed.
			Boolean reverseAxis = Boolean.FALSE;
			try {
				RiskMatrixConfig riskMatrixConfig = riskMatrixDiagramManager.getConfig(tracker);
				if (riskMatrixConfig != null) {
					reverseAxis = riskMatrixConfig.isDefaultReverseAxis();
				}
			} catch (ParseException ex) {
				// ignored, the axes are not reversed then
			}
			model.addAttribute("reverseAxis", reverseAxis);

			model.addAttribute("likelihoodLabel", riskMatrixDiagramManager.getLikelihoodLabel(tracker));
			model.addAttribute("severityLabel", riskMatrixDiagramManager.getSeverityLabel(tracker));

			// Likelihood and severity are the first two choice fields, indexes 0 and 1.
			model.addAttribute("likelihoodFieldId", Integer.valueOf(TrackerLayoutLabelDto.getChoiceFieldId(0)));
			model.addAttribute("severityFieldId", Integer.valueOf(TrackerLayoutLabelDto.getChoiceFieldId(1)));
		}
	}
}
