package com.oblavel.codebeamer.controller;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.importexport.wiki.WikiToDocxExporter;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache.Option;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto.Kind;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.utils.DownloadUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Tracker controller for basic tracker-related operations
 */
@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	public static final Logger logger = Logger.getLogger(TrackerController.class);

	@Autowired
	private ProjectController projectController;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	/**
	 * Get project categories permissions sets
	 * .../project/10/category/10/roles/permissions
	 * .../project/testproject/category/30/roles/permissions
	 * 
	 * @param request
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/roles/permissions", method = RequestMethod.GET)
	@ResponseView("TrackerPermissions")
	public Set<Entry<RoleDto, Set<TrackerPermission>>> getProjectCategoryRolesPermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,  @PathVariable("categoryIdOrName") String categoryIdOrName) throws AccessRightsException {
		return getProjectCategoryPermissions(request, projIdOrName, categoryIdOrName);
	}


	/**
	 * Get project category permissions for a given role
	 *
	 * @param request
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @param roleIdOrName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getProjectCategoryRolePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		RoleDto role = projectController.getRole(request, roleIdOrName);
		// A role with no entry in the tracker's permission map is reported as an empty set rather
		// than null.
		Set<TrackerPermission> result = getTrackerPermissions(user, tracker).get(role);

		return result != null ? result : Collections.<TrackerPermission> emptySet();
	}


	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setProjectCategoryRolePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("roleIdOrName") String roleIdOrName, @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {

		// This updates only the given role's permissions on the category. The permissions of other
		// roles are not part of this call.
		setTrackerRolePermissions(request, getProjectCategory(request, projIdOrName, categoryIdOrName), roleIdOrName, permissions);
	}


	/**
	 * Delete all tracker permission related to a role
	 * 
	 * @param request
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProjectCategoryRolePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		// Deleting is done by storing an empty permission set for the role, which removes all of
		// that role's permissions on the category.
		setProjectCategoryRolePermissions(request, projIdOrName, categoryIdOrName, roleIdOrName, Collections.<TrackerPermission> emptySet());
	}


	/**
	 * Get category permissions for a given role
	 *
	 * @param request
	 * @param roleIdOrName
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getRoleProjectCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("projIdOrName") String projIdOrName,  @PathVariable("categoryIdOrName") String categoryIdOrName) throws AccessRightsException {
		return getProjectCategoryRolePermissions(request, projIdOrName, categoryIdOrName, roleIdOrName);
	}

	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setRoleProjectCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("projIdOrName") String projIdOrName,  @PathVariable("categoryIdOrName") String categoryIdOrName, @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {
		setProjectCategoryRolePermissions(request, projIdOrName, categoryIdOrName, roleIdOrName, permissions);
	}

	/**
	 * Delete category permissions for a given role
	 * 
	 * @param request
	 * @param roleIdOrName
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @throws AccessRightsException 
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/permissions", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteRoleProjectCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("projIdOrName") String projIdOrName,  @PathVariable("categoryIdOrName") String categoryIdOrName) throws AccessRightsException {
		deleteProjectCategoryRolePermissions(request, projIdOrName, categoryIdOrName, roleIdOrName);
	}


	/**
	 * Get project category permissions for a given user
	 * 
	 * @param request
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @param userIdOrName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getProjectCategoryUserPermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,  @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("userIdOrName") String userIdOrName) throws AccessRightsException {
		return getUserPermissionsForTracker(request, userIdOrName, getProjectCategory(request, projIdOrName, categoryIdOrName));
	}


	/**
	 * Get user permissions in a category.
	 * 
	 * @param request
	 * @param userIdOrName
	 * @param projIdOrName
	 * @param categoryIdOrName
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/category/{categoryIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<TrackerPermission> getUserProjectCategoryPermissions(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) throws AccessRightsException {
		return getProjectCategoryUserPermissions(request, projIdOrName, categoryIdOrName, userIdOrName);
	}

	/**
	 * Get category views
	 * .../project/10/category/50_1/views
	 * .../project/testproject/category/10/views
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/views", method = RequestMethod.GET)
	@ResponseView("TrackerViewOverview")
	public List<? extends NamedDto> getProjectCategoryViews(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		return getTrackerViews(user, tracker);
	}


	/**
	 * Get category view details by the given id/name
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/view/{viewIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerViewDetails")
	public TrackerViewDto getProjectCategoryView(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("viewIdOrName") String viewIdOrName) {
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		return getTrackerView(request, tracker, viewIdOrName);
	}


	/**
	 * Describe the requested view in detail
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/view/{viewIdOrName}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeProjectCategoryView(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("viewIdOrName") String viewIdOrName) {
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		return getTrackerViewLayout(request, tracker, viewIdOrName);
	}


	/**
	 * Describe the tracker layout
	 *
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/schema", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutDto describeProjectCategoryLayout(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) {
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		return getTrackerLayout(request, tracker);
	}


	/**
	 * Describe the requested field in detail
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/field/{fieldIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView
	public TrackerLayoutLabelDto getProjectCategoryField(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName, @PathVariable("fieldIdOrName") String fieldIdOrName) {
		TrackerDto tracker = getProjectCategory(request, projIdOrName, categoryIdOrName);

		return getTrackerField(request, tracker, fieldIdOrName);
	}


	/**
	 * List categories grouped by projects in which the given user has access or view permissions
	 * @param request
	 * @param userIdOrName
	 * @return
	 */
	@RequestMapping(value = "/user/{userIdOrName}/categories", method = RequestMethod.GET)
	@ResponseView("ProjectCategoriesOverview")
	public Set<Entry<ProjectDto, List<TrackerDto>>> findCategoriesWhereUserHasAccess(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @RequestParam(value = "type", required = false) String categoryIdOrNames, @RequestParam(value = "hidden", required = false) Boolean includeHidden, @RequestParam(value = "deleted", required = false) Boolean includeDeleted) {
		// "Access" here means having either issue_view or issue_view_not_own, because the mask
		// accepts either bit.
		List<TrackerDto> filtered = findTrackersWhereUserHasPermission(request, userIdOrName, null, EnumSet.of(Kind.Category), categoryIdOrNames, includeHidden, includeDeleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);
		return groupByProject(filtered).entrySet();
	}

	/**
	 * List categories grouped by projects in which the given user has access rights
	 * @param request
	 * @param userIdOrName
	 * @return
	 */
	@RequestMapping(value = "/user/{userIdOrName}/categories/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectCategoriesOverview")
	public Set<Entry<ProjectDto, List<TrackerDto>>> findCategoriesWhereUserHasPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName, @RequestParam(value = "type", required = false) String categoryIdOrNames, @RequestParam(value = "hidden", required = false) Boolean includeHidden, @RequestParam(value = "deleted", required = false) Boolean includeDeleted) {
		// An unknown permission name is resolved by getTrackerPermission, before any tracker is
		// searched.
		TrackerPermission permission = getTrackerPermission(request, permissionIdOrName);

		List<TrackerDto> filtered = findTrackersWhereUserHasPermission(request, userIdOrName, null, EnumSet.of(Kind.Category), categoryIdOrNames, includeHidden, includeDeleted, permission);
		return groupByProject(filtered).entrySet();
	}


	/**
	 * List categories of the given project in which the given user has access or view permissions
	 * @param request
	 * @param userIdOrName
	 * @param projIdOrName
	 * @return
	 */
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/categories", method = RequestMethod.GET)
	@ResponseView("TrackerOverview")
	public List<TrackerDto> findProjectCategoriessWhereUserHasAccess(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName , @RequestParam(value = "type", required = false) String categoryIdOrNames, @RequestParam(value = "hidden", required = false) Boolean includeHidden, @RequestParam(value = "deleted", required = false) Boolean includeDeleted) {
		return findTrackersWhereUserHasPermission(request, userIdOrName, projIdOrName, EnumSet.of(Kind.Category), categoryIdOrNames, includeHidden, includeDeleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);
	}

	/**
	 * List categories of the given project in which the given user has access rights
	 * @param request
	 * @param userIdOrName
	 * @param projIdOrName
	 * @return
	 */
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/categories/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("TrackerOverview")
	public List<TrackerDto> findProjectCategoriesWhereUserHasPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName, @RequestParam(value = "type", required = false) String categoryIdOrNames, @RequestParam(value = "hidden", required = false) Boolean includeHidden, @RequestParam(value = "deleted", required = false) Boolean includeDeleted) {
		TrackerPermission permission = getTrackerPermission(request, permissionIdOrName);

		return findTrackersWhereUserHasPermission(request, userIdOrName, projIdOrName, EnumSet.of(Kind.Category), categoryIdOrNames, includeHidden, includeDeleted, permission);
	}

	@RequestMapping(value = "/proj/tracker/exportHistoryToWord.spr", method = RequestMethod.GET)
	public void exportHistoryToWord(@RequestParam(value = "trackerId", required = true) Integer trackerId, @RequestParam(value = "revision", required = false) Integer revision, HttpServletRequest request, HttpServletResponse response) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		// The download file name comes from the localized message, with the tracker name filled
		// in. If findById returns null, getName throws here, before the try block.
		final String filename = trackerManager.getMessageSource().getMessage("tracker.configuration.history.export.file.name", new Object[] { tracker.getName() }, ControllerUtils.getLocale(request));
		final WikiToDocxExporter exporter = new WikiToDocxExporter(request, new VelocityContext());

		File tempFile = null;
		InputStream in = null;
		try {
			// The placeholders are filled in order with the current project id, the tracker id and
			// the revision. A null revision is formatted as the text "null" in endBaseline.
			final String plugin = "[{TrackerHistoryAuditTrailPlugin projectId='%d' trackerId='%d' showFieldChanges='true' showWorkflowChanges='true'showBaselineEntries='true' showHiddenTrackers='true' showTransitionDiagrams='true' showPermissions='true' endBaseline='%d'}]";

			WikiPageDto content = new WikiPageDto();
			content.setDescription(String.format(plugin, ControllerUtils.getCurrentProject(request).getId(), tracker.getId(), revision));

			ArtifactRevision<WikiPageDto> artifact = new ArtifactRevision<>();
			artifact.setDto(content);

			// The exporter writes the single rendered page to a temporary file. Its length is sent
			// as the content length of the download.
			tempFile = exporter.export(null, Lists.newArrayList(artifact));
			in = new FileInputStream(tempFile);
			DownloadUtils.downloadBinaryContent(request, response, filename, tempFile.length(), "application/msword", in, true);
		} catch (Exception ex) {
			logger.warn("Failed to export tracker configuration history", ex);
		} finally {
			IOUtils.closeQuietly(in);
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	/**
	 * This parses a comma-separated list of kind names case-insensitively, for example "category"
	 * becomes Category. Unknown names are dropped silently. When nothing valid remains, the result
	 * is the default kind, or an empty set if dflt is null.
	 */
	protected EnumSet<Kind> getTrackerKind(HttpServletRequest request, String names, Kind dflt) {
		EnumSet<Kind> result = EnumSet.noneOf(Kind.class);
		if (StringUtils.isNotBlank(names)) {
			for (StringTokenizer parser = new StringTokenizer(names, ","); parser.hasMoreTokens();) {
				String name = StringUtils.trimToNull(parser.nextToken());
				if (name == null) {
					continue;
				}
				try {
					// Kind.valueOf is given the capitalized, lower-cased name, so "CATEGORY" and
					// "category" both resolve. valueOf throws on names that are not constants, and
					// those names are skipped.
					result.add(Kind.valueOf(StringUtils.capitalize(name.toLowerCase())));
				} catch (Throwable ignored) {
					// skip
				}
			}
		}
		if (result.isEmpty() && dflt != null) {
			result.add(dflt);
		}
		return result;
	}

	protected TrackerTypeDto findTrackerTypeDto(HttpServletRequest request, String typeIdOrName, EnumSet<Kind> kind) {
		// First the value is tried as a type id or exact name. Only when that fails is it matched
		// case-insensitively against the plain, localized singular and localized plural type
		// names. The first matching type wins.
		TrackerTypeDto type = TrackerTypeDto.valueOf(typeIdOrName);
		// The trimmed value is assigned back into the parameter, so the name loop compares trimmed
		// text. A blank value skips the name loop and leaves type null.
		if (type == null && (typeIdOrName = StringUtils.trimToNull(typeIdOrName)) != null) {
			for (TrackerTypeDto check : TrackerTypeDto.TYPES) {
				String localName = trackerManager.getText(request.getLocale(), "tracker.type." + check.getName(), check.getName());
				// When no translation exists, the plural falls back to the name plus "s", so "Bug"
				// is also matched by "Bugs".
				String localPlural = trackerManager.getText(request.getLocale(), "tracker.type." + check.getName() + ".plural", check.getName() + "s");
				if (StringUtils.equalsIgnoreCase(typeIdOrName, check.getName()) || StringUtils.equalsIgnoreCase(typeIdOrName, localName) || StringUtils.equalsIgnoreCase(typeIdOrName, localPlural)) {
					type = check;
					break;
				}
			}
		}
		// A type that is found but not of one of the allowed kinds is treated as not found, so
		// callers see it the same way as an unknown name.
		if (type != null && kind != null && !type.isA(kind)) {
			type = null;
		}
		return type;
	}

	/**
	 * Find internationalized Tracker type ids from comma separated language dependent type name
	 *
	 * @param request
	 * @param kind
	 * @param types
	 * @return
	 */
	public Set<Integer> findTrackerTypeIds(HttpServletRequest request, EnumSet<Kind> kind, String types) {
		// This returns null when types is blank and kind is null, meaning no type filter. A blank
		// types value with a kind given returns every type id of that kind.
		Set<Integer> typeIds = null;
		if (StringUtils.isNotBlank(types)) {
			typeIds = new TreeSet<Integer>();
			for (StringTokenizer parser = new StringTokenizer(types, ","); parser.hasMoreTokens();) {
				// An empty token such as the one in "Bug,,Task" trims to an empty string.
				// findTrackerTypeDto then gives null for it, and the whole request fails as not
				// found.
				String name = parser.nextToken().trim();

				TrackerTypeDto type = findTrackerTypeDto(request, name, kind);
				if (type == null) {
					// One unknown or disallowed name fails the whole list rather than being
					// skipped.
					throw new ResourceNotFoundException("/tracker/type/" + name);
				}
				typeIds.add(type.getId());
			}
		}
		else if (kind != null) {
			typeIds = TrackerTypeDto.grabIds(kind);
		}
		return typeIds;
	}


	/**
	 * Find trackers in a project
	 * 
	 * @param request
	 * @param projIdOrName
	 * @param kind
	 * @param types
	 * @param includeHidden
	 * @param includeDeleted
	 * @return
	 */
	public List<TrackerDto> findTrackers(HttpServletRequest request, String projIdOrName, EnumSet<Kind> kind, String types, Boolean includeHidden, Boolean includeDeleted) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectController.getProject(request, projIdOrName);
		Set<Integer> typeIds = findTrackerTypeIds(request, kind, types);

		EntityCache cache = EntityCache.getInstance(user);
		// Deleted trackers are only visible while the IgnoreDeletedFlag option is set on the cache
		// for the user. The previous options are kept here so that the finally block can put them
		// back. When deletion is not requested, options stays null and no option is changed before
		// the query.
		final EnumSet<Option> options = Boolean.TRUE.equals(includeDeleted) ? cache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(Option.IgnoreDeletedFlag), true) : null;
		try {
			// The same rule applies as above: includeHidden true passes null, which turns off the
			// visible-only filter.
			return trackerManager.findByProject(user, project, typeIds, Boolean.TRUE.equals(includeHidden) ? null : Boolean.TRUE, null);
		}
		finally {
			// This restore has to run even when the lookup throws. Otherwise later lookups through
			// the same cache would also see deleted trackers. When options is null, the previous
			// options are passed back as null.
			cache.setOptions(EntityCache.TRACKER_TYPE, options);
		}
	}


	/**
	 * Find trackers in which the given user has the wanted permissions
	 * 
	 * @param request
	 * @param userIdOrName
	 * @param projIdOrName
	 * @param kind
	 * @param types
	 * @param includeHidden
	 * @param includeDeleted
	 * @param permissions
	 * @return
	 */
	protected List<TrackerDto> findTrackersWhereUserHasPermission(HttpServletRequest request, String userIdOrName, String projIdOrName, EnumSet<Kind> kind, String types, Boolean includeHidden, Boolean includeDeleted, TrackerPermission... permissions) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The subject is the user whose permissions are checked, and it may differ from the
		// caller. The cache is still keyed by the calling user. When no user is named, the caller
		// checks their own permissions.
		UserDto subject = userIdOrName != null ? usersAndGroupsController.getUser(request, userIdOrName) : user;
		ProjectDto project = projIdOrName != null ? projectController.getProject(request, projIdOrName) : null;
		Set<Integer> typeIds = findTrackerTypeIds(request, kind, types);


		// The requested permissions are OR-ed into one bit mask, for example issue_view plus
		// issue_view_not_own gives both bits. With no permissions given, access stays 0.
		int access = 0;
		for (TrackerPermission permission : permissions) {
			access |= permission.bit();
		}

		EntityCache cache = EntityCache.getInstance(user);
		// This uses the same save-and-restore of the cache options as findTrackers. The tracker
		// ids are resolved into DTOs inside the try block, so the cache load also sees the
		// temporary option.
		final EnumSet<Option> options = Boolean.TRUE.equals(includeDeleted) ? cache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(Option.IgnoreDeletedFlag), true) : null;
		try {
			// Hidden trackers are excluded by passing TRUE for the visibility filter. Passing null
			// drops that filter, so both hidden and visible trackers are returned. Leaving the
			// project null searches across all projects.
			return cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, trackerManager.findTrackerIdsWhereUserHasAccess(subject, project != null ? project.getId() : null, typeIds, Boolean.TRUE.equals(includeHidden) ? null : Boolean.TRUE, null, access));
		}
		finally {
			// The options are restored in finally so that the IgnoreDeletedFlag setting does not
			// outlive this request's lookup.
			cache.setOptions(EntityCache.TRACKER_TYPE, options);
		}
	}
}
