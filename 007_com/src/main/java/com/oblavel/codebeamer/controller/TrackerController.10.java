package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/*
 * Web endpoints for listing, looking up and changing trackers, their views,
 * layouts, fields and the permissions granted on them, per project and per user.
 */
@SuppressWarnings("unchecked")
@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	@Autowired
	private ProjectController projectController;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Find all Trackers for the current User.
	 * The trackers will be grouped by project.
	 */
	@RequestMapping(value = "/trackers", method = RequestMethod.GET)
    @ResponseView("ProjectTrackersOverview")
    public Set<Map.Entry<ProjectDto, List<TrackerDto>>> findTrackers(HttpServletRequest request,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {
		// The user and the project are left null, so the listing covers the current user across
		// all projects. Either view permission is enough, so trackers where the user may only see
		// items submitted by others are listed too.
		return groupByProject(findTrackersWhereUserHasPermission(request, null, null, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own)).entrySet();
    }

	/**
	 * The pattern after the variable lets the permission name contain dots, which would otherwise
	 * be cut off as a file extension.
	 */
	@RequestMapping(value = "/trackers/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
    @ResponseView("ProjectTrackersOverview")
    public Set<Map.Entry<ProjectDto, List<TrackerDto>>> findTrackersWithPermission(HttpServletRequest request,
			@PathVariable("permissionIdOrName") String permissionIdOrName,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {

		final TrackerPermission permission = getTrackerPermission(request, permissionIdOrName);
		return groupByProject(findTrackersWhereUserHasPermission(request, null, null, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, permission)).entrySet();
    }

	@RequestMapping(value = "/trackers/ajax/projectTrackers.spr", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getProjectTrackersGroupedByPath(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam("typeId") Integer typeId,
			@RequestParam(value = "branches", required = false) Boolean branches) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectManager.findById(user, projectId);
		// An absent branches parameter means branches are not shown; the unboxing is guarded so
		// that a missing value cannot throw.
		boolean showBranches = false;
		if (branches != null){
			showBranches = branches;
		}
		List<TrackerDto> trackers = trackerManager.findByProject(user, project, showBranches);
		// The typeId is passed on as the grouping filter, while the compatible-trackers endpoint
		// passes null to keep every type.
		return getTrackersPerPath(user, request, request.getLocale(), typeId, trackers, null);
	}

	@RequestMapping(value = "/trackers/ajax/compatibleProjectTrackers.spr", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getCompatibleProjectTrackers(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam("type_id") Integer typeId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// This starts as the immutable empty list, so callers must not add to what comes back when
		// the project is not found or nothing matches.
		List<Map<String, Object>> result = Collections.emptyList();

		ProjectDto project = projectManager.findById(user, projectId);
		if (project != null) {
			TrackerTypeDto type = TrackerTypeDto.getInstance(typeId);
			// Work log, pull request and repository types never have compatible trackers, so the
			// empty list is returned without loading the project's trackers.
			if (TrackerTypeDto.WORKLOG.equals(type) || TrackerTypeDto.PULL.equals(type) || TrackerTypeDto.isRepositoryType(type)) {
				return result;
			}

			// Only Category and Tracker kinds are loaded; the last argument keeps branches out of
			// the candidates.
			List<TrackerDto> trackers = trackerManager.findByProject(user, project, EnumSet.of(TrackerTypeDto.Kind.Category, TrackerTypeDto.Kind.Tracker), null, null, false);
			if (trackers != null && trackers.size() > 0) {
				// The iterator's remove is used so that filtering while walking the list does not
				// throw a concurrent modification error; this changes the list the manager
				// returned.
				for (Iterator<TrackerDto> it = trackers.iterator(); it.hasNext();) {
					TrackerDto tracker = it.next();
					// Work log and pull trackers are dropped even when the requested type is
					// something else, because they are never offered as compatible targets.
					if (tracker.isA(TrackerTypeDto.WORKLOG, TrackerTypeDto.PULL)) {
						it.remove();
					}
				}
				// If every tracker was filtered out, the shared immutable empty list is returned
				// instead of an empty grouping.
				if (trackers.size() > 0) {
					result = getTrackersPerPath(user, request, request.getLocale(), null, trackers, null);
				}
			}
		}
		return result;
	}

    /**
	 * Find all trackers for a particular project.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/trackers", method = RequestMethod.GET)
    @ResponseView("TrackerOverview")
    public List<TrackerDto> getProjectTrackers(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {
		// The kind defaults to Tracker when the request leaves it out, so categories appear only
		// when asked for.
		return findTrackers(request, projIdOrName, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted);
    }

	/**
	 * Find the Trackers of a project, which are matching the specified qualifier.
	 *
	 * @param projIdOrName id or name of the project
	 */
	@RequestMapping(value = "/project/{projIdOrName}/trackers/qualifier/{qualifier:.+}", method = RequestMethod.GET)
    @ResponseView("TrackerOverview")
    public List<TrackerDto> findProjectTrackers(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName, @PathVariable("qualifier") String qualifier) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The project lookup goes through the project controller, so an unknown id or name fails
		// there; the null check below is not needed.
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		return trackerManager.findTrackers(user, project.getId(), qualifier);
    }

	@RequestMapping(value = "/project/{projIdOrName}/trackers/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
    @ResponseView("TrackerOverview")
    public List<TrackerDto> getProjectTrackersWithPermission(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("permissionIdOrName") String permissionIdOrName,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {
		final TrackerPermission permission = getTrackerPermission(request, permissionIdOrName);
		// Unlike the user-wide permission endpoints, this one returns a flat list for a single
		// project, so no grouping by project is done.
		return findTrackersWhereUserHasPermission(request, null, projIdOrName, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, permission);
    }

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerDetails")
	public TrackerDto getProjectTracker(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName) {
		final TrackerDto tracker = findTracker(request, projIdOrName, EnumSet.of(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category), null, trackerIdOrName);

		// The lookup only accepts Tracker and Category kinds, so other kinds such as branches or
		// repositories are answered as not found here, and the path reported comes from the raw
		// path values.
		if (tracker == null) {
			throw new ResourceNotFoundException("/project/" + projIdOrName + "/tracker/" + trackerIdOrName);
		}

		return tracker;
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/clone", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public TrackerDto cloneProjectTracker(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@RequestView("TrackerDetails") TrackerDto tracker
	) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The template is looked up before anything is created, so an unknown source tracker fails
		// with not found and nothing is created.
		TrackerDto template = getProjectTracker(request, projIdOrName, trackerIdOrName);

		// A missing request body leaves the tracker null; the template id is then not set and the
		// null is passed on to the manager unchanged.
		if (tracker != null) {
			tracker.setTemplateId(template.getId());
		}

		// The manager may reject the new tracker for missing rights, a vetoed change or a name
		// already used; those exceptions leave this method, so the 201 status only applies when
		// creation succeeds.
		trackerManager.create(user, tracker, request);

		return tracker;
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProjectTracker(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerDto tracker = getProjectTracker(request, projIdOrName, trackerIdOrName);
		// The tracker is deleted by the id found through the lookup, so a name in the path is
		// resolved before the manager runs its access check.
		trackerManager.remove(user, tracker.getId(), request);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView("TrackerPermissions")
	public Set<Map.Entry<RoleDto,Set<TrackerPermission>>> getProjectTrackerPermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws AccessRightsException {
		return getTrackerPermissions(ControllerUtils.getCurrentUser(request), getProjectTracker(request, projIdOrName, trackerIdOrName)).entrySet();
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/roles/permissions", method = RequestMethod.GET)
	@ResponseView("TrackerPermissions")
	public Set<Map.Entry<RoleDto,Set<TrackerPermission>>> getProjectTrackerRolesPermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws AccessRightsException {
		// This is an alias path that gives the same result as the permissions endpoint.
		return getProjectTrackerPermissions(request,projIdOrName,trackerIdOrName);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getProjectTrackerRolePermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("roleIdOrName") String roleIdOrName
	) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerDto tracker = getProjectTracker(request, projIdOrName, trackerIdOrName);

		final RoleDto role = projectController.getRole(request, roleIdOrName);
		// The permission map covers every role on the tracker, and a role without an entry gets
		// the immutable empty set, never null.
		Set<TrackerPermission> result = getTrackerPermissions(user, tracker).get(role);

		// The unchecked raw EMPTY_SET is what the class-level suppression covers.
		return (result != null) ? result : Collections.EMPTY_SET;
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setProjectTrackerRolePermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("roleIdOrName") String roleIdOrName,
			@RequestView Set<TrackerPermission> permissions
	) throws AccessRightsException {
		// The tracker is resolved first, so a bad project or tracker reports not found before the
		// role name is even looked at.
		setTrackerRolePermissions(request, getProjectTracker(request, projIdOrName, trackerIdOrName), roleIdOrName, permissions);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProjectTrackerRolePermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("roleIdOrName") String roleIdOrName
	) throws AccessRightsException {
		// Deleting means setting the empty set, so a role's tracker permissions are cleared
		// through the same path as an update.
		setProjectTrackerRolePermissions(request, projIdOrName, trackerIdOrName, roleIdOrName, Collections.EMPTY_SET);
	}

	/**
	 * Gets the Tracker-level permissions of a role, with the role first in the path.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getRoleProjectTrackerPermissions(HttpServletRequest request,
			@PathVariable("roleIdOrName") String roleIdOrName,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws AccessRightsException {
		// The role-first paths only reorder path variables and delegate, so both URL forms behave
		// the same.
		return getProjectTrackerRolePermissions(request, projIdOrName, trackerIdOrName, roleIdOrName);
	}

	/**
	 * Sets the Tracker-level permissions of a role, with the role first in the path.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setRoleProjectTrackerPermissions(HttpServletRequest request,
			@PathVariable("roleIdOrName") String roleIdOrName,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@RequestView Set<TrackerPermission> permissions
	) throws AccessRightsException {
		setProjectTrackerRolePermissions(request, projIdOrName, trackerIdOrName, roleIdOrName, permissions);
	}

	/**
	 * Removes the Tracker-level permissions of a role, with the role first in the path.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteRoleProjectTrackerPermissions(HttpServletRequest request,
			@PathVariable("roleIdOrName") String roleIdOrName,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws AccessRightsException {
		deleteProjectTrackerRolePermissions(request, projIdOrName, trackerIdOrName, roleIdOrName);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getProjectTrackerUserPermissions(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("userIdOrName") String userIdOrName
	) throws AccessRightsException {
		// Permissions are worked out for the named user, which may differ from the caller; the
		// helper decides how that user is resolved.
		return getUserPermissionsForTracker(request, userIdOrName, getProjectTracker(request, projIdOrName, trackerIdOrName));
	}
	
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/tracker/{trackerIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getUserProjectTrackerPermissions(HttpServletRequest request,
			@PathVariable("userIdOrName") String userIdOrName,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) throws AccessRightsException {
		return getProjectTrackerUserPermissions(request, projIdOrName, trackerIdOrName, userIdOrName);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/views", method = RequestMethod.GET)
	@ResponseView("TrackerViewOverview")
	public List<? extends NamedDto> getProjectTrackerViews(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) {
		return getTrackerViews(ControllerUtils.getCurrentUser(request), getProjectTracker(request, projIdOrName, trackerIdOrName));
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/view/{viewIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerViewDetails")
	public TrackerViewDto getProjectTrackerView(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("viewIdOrName") String viewIdOrName
	) {
		// The tracker is resolved before the view, so the view's id or name is only matched within
		// that tracker.
		return   getTrackerView(request, getProjectTracker(request, projIdOrName, trackerIdOrName), viewIdOrName);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/view/{viewIdOrName}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeProjectTrackerView(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("viewIdOrName") String viewIdOrName
	) {
		return getTrackerViewLayout(request, getProjectTracker(request, projIdOrName, trackerIdOrName), viewIdOrName);
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeProjectTrackerLayout(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName
	) {
		return getTrackerLayout(request, getProjectTracker(request, projIdOrName, trackerIdOrName));
	}

	@RequestMapping(value = "/project/{projIdOrName}/tracker/{trackerIdOrName}/field/{fieldIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutLabelDto getProjectTrackerField(HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("trackerIdOrName") String trackerIdOrName,
			@PathVariable("fieldIdOrName") String fieldIdOrName
	) {
		// The field id or name is matched against this tracker's layout, and the pattern in the
		// path keeps any dots inside it.
		return getTrackerField(request, getProjectTracker(request, projIdOrName, trackerIdOrName), fieldIdOrName);
	}

	/**
	 * Collecting all trackers where the User has issue_view or issue_view_not_own permission and group them by project
	 */
	@RequestMapping(value = "/user/{userIdOrName}/trackers", method = RequestMethod.GET)
	@ResponseView("ProjectTrackersOverview")
	public Set<Map.Entry<ProjectDto, List<TrackerDto>>> findTrackersWhereUserHasAccess(HttpServletRequest request,
			@PathVariable("userIdOrName") String userIdOrName,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {
		// This does the same as the current-user listing, but for the named user.
		return groupByProject(findTrackersWhereUserHasPermission(request, userIdOrName, null, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own)).entrySet();
	}

	@RequestMapping(value = "/user/{userIdOrName}/trackers/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectTrackersOverview")
	public Set<Map.Entry<ProjectDto, List<TrackerDto>>> findTrackersWhereUserHasPermission(HttpServletRequest request,
			@PathVariable("userIdOrName") String userIdOrName,
			@PathVariable("permissionIdOrName") String permissionIdOrName,
			@RequestParam(value = "kind", required = false) String kind,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted) {
		// An unknown permission id or name is rejected by the helper before any tracker is loaded.
		final TrackerPermission permission = getTrackerPermission(request, permissionIdOrName);
		return groupByProject(findTrackersWhereUserHasPermission(request, userIdOrName, null, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, permission)).entrySet();
	}

}
