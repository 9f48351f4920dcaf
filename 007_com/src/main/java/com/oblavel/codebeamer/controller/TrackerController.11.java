package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * This exposes category trackers through REST endpoints. Most endpoints resolve the category
 * first, which turns a plain tracker id into a 404.
 */
@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {
	
	@Autowired
	private ProjectController projectController;
	
	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Obtain a list of {@link TrackerDto}'s for the project: {@code projectId} identified by {@code projIdOrName} to
	 * which the current user identified by {@code userIdOrName} has read access to. This set will contain either
	 * trackers and/or categories depending on the kind of {@link TrackerTypeDto} which has been specified using the
	 * {@code kind} attribute. If this is omitted the default is trackers only.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param userIdOrName Specifies the user.
	 * @param projIdOrName Specifies the project.
	 * @param kind Attribute which specifies which kind of {@link TrackerTypeDto}'s we are looking for.
	 * @param type Optional name of {@link TrackerTypeDto} which should be included.
	 * @param hidden Optional property to indicate whether to include only hidden items or only non-hidden items or both
	 * hidden and non-hidden items.
	 * @param deleted Optional property to indicate whether to include only recently deleted items or only non-deleted
	 * items or both deleted and non-deleted items.
	 * @return A list of visible {@link TrackerDto}'s.
	 */
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/trackers", method = RequestMethod.GET)
	public @ResponseView("TrackerOverview") List<TrackerDto> findProjectTrackersWhereUserHasAccess(
		HttpServletRequest request,
		@PathVariable("userIdOrName") String userIdOrName,
		@PathVariable("projIdOrName") String projIdOrName,
		@RequestParam(value = "kind", required = false) String kind,
		@RequestParam(value = "type", required = false) String type,
		@RequestParam(value = "hidden", required = false) Boolean hidden,
		@RequestParam(value = "deleted", required = false) Boolean deleted) {
		
		// Read access counts when the user holds either of the two view permissions, seeing all
		// items or seeing only items not their own. The kind defaults to trackers only when the
		// kind parameter is missing.
		return findTrackersWhereUserHasPermission(request, userIdOrName, projIdOrName, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);
	}
	
	/**
	 * Obtain a list of {@link TrackerDto}'s for the project: {@code projectId} identified by {@code projIdOrName} to
	 * which the current user identified by {@code userIdOrName} has the specified permission.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param userIdOrName Specifies the user.
	 * @param projIdOrName Specifies the project.
	 * @param permissionIdOrName Specifies the required permission.
	 * @return A list of {@link TrackerDto}'s.
	 */
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/trackers/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("TrackerOverview") List<TrackerDto> findProjectTrackersWhereUserHasPermission(
		HttpServletRequest request,
		@PathVariable("userIdOrName") String userIdOrName,
		@PathVariable("projIdOrName") String projIdOrName,
		@PathVariable("permissionIdOrName") String permissionIdOrName,
		@RequestParam(value = "kind", required = false) String kind,
		@RequestParam(value = "type", required = false) String type,
		@RequestParam(value = "hidden", required = false) Boolean hidden,
		@RequestParam(value = "deleted", required = false) Boolean deleted) {
		
		// The permission is resolved before the search, so an unknown permission id or name fails
		// the request instead of returning an empty list.
		TrackerPermission requiredPermission = getTrackerPermission(request, permissionIdOrName);
		// Unlike the read-access variant, only this single permission qualifies. No alternative
		// permission is accepted in its place.
		return findTrackersWhereUserHasPermission(request, userIdOrName, projIdOrName, getTrackerKind(request, kind, TrackerTypeDto.Kind.Tracker), type, hidden, deleted, requiredPermission);
	}
	
	/**
	 * Obtain a JSON descriptor object which specifies the {@link TrackerDto} schema.
	 * 
	 * @param request Current HTTP servlet request.
	 * @return A JSON object which specifies the {@link TrackerDto} schema.
	 */
	@RequestMapping(value = "/category/schema", method = RequestMethod.GET)
	public @ResponseView("TrackerDetails") Class<TrackerDto> describeCategory(HttpServletRequest request) {
		// The class object is returned so that the response view renders the DTO's schema rather
		// than an instance.
		return TrackerDto.class;
	}
	
	/**
	 * Obtain a JSON descriptor object which specifies the {@link TrackerTypeDto} schema.
	 * 
	 * @param request Current HTTP servlet request.
	 * @return A JSON object which specifies the {@link TrackerTypeDto} schema.
	 */
	@RequestMapping(value = "/category/type/schema", method = RequestMethod.GET)
	public @ResponseView("TrackerTypeDetails") Class<TrackerTypeDto> describeCategoryType(HttpServletRequest request) {
		// The class object is returned so that the type's schema is rendered, not the data of any
		// type.
		return TrackerTypeDto.class;
	}
	
	/**
	 * Obtain a list of {@link TrackerTypeDto}'s for the category entities.
	 * 
	 * @param request Current HTTP servlet request.
	 * @return A list of category types.
	 */
	@RequestMapping(value = "/category/types", method = RequestMethod.GET)
	public @ResponseView("TrackerTypeDetails") List<TrackerTypeDto> getCategoryTypes(HttpServletRequest request) {
		// Passing TRUE selects the category types, which keeps this list in line with the Category
		// kind used by getCategoryTypeDto.
		return trackerManager.findTrackerTypes(Boolean.TRUE);
	}
	
	/**
	 * Obtain the {@link TrackerTypeDto} identified by {@code categoryTypeIdOrName} belonging to the category entities.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryTypeIdOrName Specifies the requested {@link TrackerTypeDto}.
	 * @return The requested {@link TrackerTypeDto}. If the category type is not found then the server returns an
	 * HTTP 404 "Not found" error.
	 */
	@RequestMapping(value = "/category/type/{categoryTypeIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("TrackerTypeDetails") TrackerTypeDto getCategoryTypeDto(HttpServletRequest request, @PathVariable("categoryTypeIdOrName") String categoryTypeIdOrName) {
		// Only types of kind Category can match. A tracker type with the same name or id is not
		// returned.
		final TrackerTypeDto trackerTypeDto = findTrackerTypeDto(request, categoryTypeIdOrName, EnumSet.of(TrackerTypeDto.Kind.Category));
		// A null result means no category type matched. It is reported as a 404 carrying the
		// requested path.
		if (trackerTypeDto == null) {
			throw new ResourceNotFoundException("/category/type/" + categoryTypeIdOrName);
		}
		return trackerTypeDto;
	}
	
	/**
	 * Obtain a set of possible {@link TrackerPermission}'s.
	 * 
	 * @param request Current HTTP servlet request.
	 * @return A set of possible {@link TrackerPermission}'s.
	 */
	@RequestMapping(value = "/category/permissions", method = RequestMethod.GET)
	public @ResponseView Set<TrackerPermission> getCategoryPermissions(HttpServletRequest request) {
		// This lists every value of TrackerPermission, including the two view permissions used by
		// the read-access searches.
		return EnumSet.allOf(TrackerPermission.class);
	}
	
	/**
	 * Obtain the {@link TrackerPermission} identified by {@code permissionIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param permissionIdOrName Specifies the requested {@link TrackerPermission}.
	 * @return The requested {@link TrackerPermission}.
	 */
	@RequestMapping(value = "/category/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView TrackerPermission getCategoryPermission(HttpServletRequest request, @PathVariable("permissionIdOrName") String permissionIdOrName) {
		// An unknown permission id or name fails here the same way it does in the
		// permission-filtered searches.
		return getTrackerPermission(request, permissionIdOrName);
	}
	
	/**
	 * Create a new category entity specified by {@code category}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param category Specifies the new {@link TrackerDto}.
	 * @return The updated JSON {@link TrackerDto} representation.
	 * If the category entity is successfully created, then the server returns an HTTP 201 "Created" success status code.
	 * @throws AccessRightsException Error if the user does not have any write permission for the {@link TrackerTypeDto}.
	 * @throws ChangeVetoedException Error if the {@link TrackerDto} makes any restriction to the tracker service.
	 * @throws IllegalArgumentException Error if the {@code category} is <code>null</code> or not a category.
	 * @throws ArtifactNameConflictException Error if name of tracker {@code category} conflict with another one.
	 */
	@RequestMapping(value = "/category", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseView TrackerDto createCategory(
			HttpServletRequest request,
			@RequestView("TrackerDetails") TrackerDto category
	) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		// A null body and a body not flagged as a category are rejected alike, before any write is
		// attempted.
		if (category == null || !category.isCategory()) {
			throw new IllegalArgumentException("Invalid category type");
		}

		// After the check, creation follows the ordinary tracker path, so the same permission and
		// name-conflict rules apply.
		return createTracker(request, category);
	}
	
	/**
	 * Create a new category entity by copying settings from the category: {@code templateId} and settings from the {@link TrackerDto} specified by {@code category}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param templateId ID of the category which will be used as a template for the new category.
	 * @param category Specifies the new {@link TrackerDto}.
	 * @return The updated JSON {@link TrackerDto} representation. If the category entity is successfully created, then
	 * the server returns an HTTP 201 "Created" success status code.
	 * @throws AccessRightsException Error if the user does not have any write permission for the {@link TrackerTypeDto}.
	 * @throws ChangeVetoedException Error if the {@link TrackerDto} makes any restriction to the tracker service.
	 * @throws IllegalArgumentException Error if the {@code category} is invalid.
	 * @throws ArtifactNameConflictException Error if name of tracker {@code category} conflict with another one.
	 */
	@RequestMapping(value = "/category/{templateId}/clone", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseView TrackerDto cloneCategory(
			HttpServletRequest request,
			@PathVariable("templateId") final Integer templateId,
			@RequestView("TrackerDetails") TrackerDto category
	) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The template must be an existing category. getCategory throws ResourceNotFoundException
		// for an unknown id or a plain tracker, so the clone never starts from a wrong source.
		final TrackerDto template = getCategory(request, templateId);
		// The template link is only set when a body was sent. With no body, a null is passed to
		// the manager unchanged.
		if (category != null) {
			// Only the template's id is copied here. Everything else in the body, such as name and
			// project, comes from the client, and the manager reads the template settings from
			// this id.
			category.setTemplateId(template.getId());
		}
		// The manager fills the passed DTO in place, and that same object is returned as the
		// created resource with status 201.
		trackerManager.create(user, category, request);
		return category;
	}
	
	/**
	 * Update an existing category entity by storing the properties of {@code category} into the database.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param category Specifies the updated category entity.
	 * @throws AccessRightsException Error if the user does not have any write permission for the {@link TrackerTypeDto}.
	 * @throws ChangeVetoedException Error if the {@link TrackerDto} makes any restriction to the tracker service.
	 * @throws IllegalArgumentException Error if the {@code category} is not a category.
	 * @throws ArtifactNameConflictException Error if name of tracker {@code category} conflict with another one.
	 */
	@RequestMapping(value = "/category", method = RequestMethod.PUT)
	public @ResponseView void updateCategory(
			HttpServletRequest request,
			@RequestView("TrackerDetails") TrackerDto category
	) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The stored entity is loaded first, so an id that does not exist or that names a plain
		// tracker ends the request as "not found" before the body's own kind is checked or
		// anything is written.
		getCategory(request, category.getId());
		// The body itself must also be flagged as a category. A stored category cannot be turned
		// into a plain tracker through this endpoint, because the update is refused before the
		// manager sees it.
		if (category == null || !category.isCategory()) {
			throw new IllegalArgumentException("Invalid category type");
		}
		trackerManager.update(user, category, request);
	}
	
	/**
	 * Delete the category entity identified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity to delete.
	 * @throws AccessRightsException Error if the user does not have permission to delete the {@link TrackerDto}.
	 * @throws ChangeVetoedException Error if the {@link TrackerDto} makes any restriction to the tracker service.
	 */
	@RequestMapping(value = "/category/{categoryId}", method = RequestMethod.DELETE)
	public @ResponseView void deleteCategory(
		HttpServletRequest request,
		@PathVariable("categoryId") Integer categoryId
	) throws AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Deleting first loads the category, so a plain tracker cannot be removed through the
		// category URL. The id passed on is the stored one.
		final TrackerDto category = getCategory(request, categoryId);
		trackerManager.remove(user, category.getId(), request);
	}
	
	/**
	 * Obtain the {@link TrackerDto} identified by {@code categoryId} belonging to the category entities.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the requested category entity.
	 * @return The requested {@link TrackerDto}.
	 * If the tracker is not a category then the server returns an HTTP 404 "Not found" error.
	 */
	@RequestMapping(value = "/category/{categoryId}", method = RequestMethod.GET)
	public @ResponseView("TrackerDetails") TrackerDto getCategory(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId) {
		// getTracker resolves the id first. The check below then narrows the result to categories
		// only.
		final TrackerDto category = getTracker(request, categoryId);
		// A plain tracker id is reported as "not found" under the category path rather than as a
		// type error. Every category endpoint that calls this method inherits that rule.
		if (!category.isCategory()) {
			throw new ResourceNotFoundException("/category/" + categoryId);
		}
		return category;
	}
		
	/**
	 * Obtain all {@link TrackerPermission}'s defined for {@link TrackerDto} entity identified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @return A map which contains a list of {@link TrackerPermission}'s per {@link RoleDto}.
	 * @throws AccessRightsException Error if the user does not have permission to view the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/permissions", method = RequestMethod.GET)
	public @ResponseView("TrackerPermissions") Set<Map.Entry<RoleDto, Set<TrackerPermission>>> getCategoryPermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Permissions are read only after the id is confirmed to be a category.
		final TrackerDto category = getCategory(request, categoryId);
		// The map is exposed as its entry set so each role and its permission set serialize as one
		// pair.
		return getTrackerPermissions(user, category).entrySet();
	}
	
	/**
	 * Obtain all role/permission associations defined for {@link TrackerDto} entity identified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @return A map which contains a list of {@link TrackerPermission}'s per {@link RoleDto}.
	 * @throws AccessRightsException Error if the user does not have permission to view the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/roles/permissions", method = RequestMethod.GET)
	public @ResponseView("TrackerPermissions") Set<Map.Entry<RoleDto, Set<TrackerPermission>>> getCategoryRolesPermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId) throws AccessRightsException {
		// This is an alias URL with the same behaviour and result as getCategoryPermissions.
		return getCategoryPermissions(request, categoryId);
	}
	
	/**
	 * Obtain all {@link TrackerPermission}'s defined for category entity identified by {@code categoryId} which are
	 * available to the role identified by {@code roleIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @return The JSON representation of the associated role/permission objects.
	 * @throws AccessRightsException Error if the user does not have permission to view the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/role/{roleIdOrName}/permissions", method = RequestMethod.GET)
	public @ResponseView Set<TrackerPermission> getCategoryRolePermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto category = getCategory(request, categoryId);
		// The role is resolved through ProjectController, so an unknown role id or name fails the
		// same way it does on the project endpoints.
		final RoleDto role = projectController.getRole(request, roleIdOrName);
		// The role-to-permissions map may have no entry for this role, for example when the role
		// has never been granted anything on the category. A missing entry is reported as an empty
		// set rather than null, so clients always get a JSON array.
		Set<TrackerPermission> result = getTrackerPermissions(user, category).get(role);
		return result != null ? result : Collections.<TrackerPermission>emptySet();
	}
	
	/**
	 * Update the {@code permissions} to only those explicitly specified in {@code permissions} which are available to
	 * role identified by {@code roleIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @param permissions Specifies the new permission settings for the role for the category.
	 * @throws AccessRightsException Error if the user does not have permission to update the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/role/{roleIdOrName}/permissions", method = RequestMethod.PUT)
	public @ResponseView void setCategoryRolePermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("roleIdOrName") String roleIdOrName, @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {
		// The category check runs before the role and permissions are handled. A plain tracker id
		// therefore gives a 404 instead of changing tracker permissions through the category URL.
		setTrackerRolePermissions(request, getCategory(request, categoryId), roleIdOrName, permissions);
	}
	
	/**
	 * Delete all permissions which are specified for role: {@code roleIdOrName} for category: {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @throws AccessRightsException Error if the user does not have permission to update the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/role/{roleIdOrName}/permissions", method = RequestMethod.DELETE)
	public @ResponseView void deleteCategoryRolePermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		// Deleting a role's permissions is expressed as replacing them with the empty set. Any
		// change to how an empty set is stored applies to both the PUT and DELETE endpoints.
		setCategoryRolePermissions(request, categoryId, roleIdOrName, Collections.<TrackerPermission>emptySet());
	}
	
	/**
	 * Obtain all {@link TrackerPermission}'s defined for category entity identified by {@code categoryId} which are
	 * available to the role identified by {@code roleIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @param categoryId Specifies the category entity.
	 * @return The JSON representation of the associated role/permission objects.
	 * @throws AccessRightsException Error if the user does not have permission to view the category permissions.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/category/{categoryId}/permissions", method = RequestMethod.GET)
	public @ResponseView Set<TrackerPermission> getRoleCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("categoryId") Integer categoryId) throws AccessRightsException {
		// The argument order is swapped to match the delegate. Both URL forms give the same
		// result.
		return getCategoryRolePermissions(request, categoryId, roleIdOrName);
	}
	
	/**
	 * Update the {@code permissions} to only those explicitly specified in {@code permissions} which are available to
	 * role identified by {@code roleIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @param categoryId Specifies the category entity.
	 * @param permissions Specifies the new permission settings for the role for the category.
	 * @throws AccessRightsException Error if the user does not have permission to update the category permissions.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/category/{categoryId}/permissions", method = RequestMethod.PUT)
	public @ResponseView void setRoleCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("categoryId") Integer categoryId, @RequestView Set<TrackerPermission> permissions) throws AccessRightsException {
		// This is the role-first URL form of the same update.
		setCategoryRolePermissions(request, categoryId, roleIdOrName, permissions);
	}
	
	/**
	 * Delete all permissions which are specified for role: {@code roleIdOrName} for category: {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param roleIdOrName Specifies the {@link RoleDto}.
	 * @param categoryId Specifies the category entity.
	 * @throws AccessRightsException Error if the user does not have permission to update the category permissions.
	 */
	@RequestMapping(value = "/role/{roleIdOrName}/category/{categoryId}/permissions", method = RequestMethod.DELETE)
	public @ResponseView void deleteRoleCategoryPermissions(HttpServletRequest request, @PathVariable("roleIdOrName") String roleIdOrName, @PathVariable("categoryId") Integer categoryId) throws AccessRightsException {
		// This is the role-first URL form of the same removal, ending with an empty permission
		// set.
		deleteCategoryRolePermissions(request, categoryId, roleIdOrName);
	}
	
	/**
	 * Obtain a set of {@link TrackerPermission}'s which the user specified by {@code userIdOrName} has for the category
	 * specified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the {@link TrackerDto}.
	 * @param userIdOrName Specifies the user.
	 * @return A set of {@link TrackerPermission}'s the user has for the category.
	 * @throws AccessRightsException Error if the user does not have permission to read the category permissions.
	 */
	@RequestMapping(value = "/category/{categoryId}/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	public @ResponseView Set<TrackerPermission> getCategoryUserPermissions(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("userIdOrName") String userIdOrName) throws AccessRightsException {
		// The category is validated before the user's permissions are computed for it.
		return getUserPermissionsForTracker(request, userIdOrName, getCategory(request, categoryId));
	}
	
	/**
	 * Obtain a set of {@link TrackerPermission}'s which the user specified by {@code userIdOrName} has for the category
	 * specified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param userIdOrName Specifies the user.
	 * @param categoryId Specifies the {@link TrackerDto}.
	 * @return A set of {@link TrackerPermission}'s the user has for the category.
	 * @throws AccessRightsException Error if the user does not have permission to read the category permissions.
	 */
	@RequestMapping(value = "/user/{userIdOrName}/category/{categoryId}/permissions", method = RequestMethod.GET)
	public @ResponseView Set<TrackerPermission> getUserCategoryPermissions(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("categoryId") Integer categoryId) throws AccessRightsException {
		// This is the user-first URL form of getCategoryUserPermissions.
		return getCategoryUserPermissions(request, categoryId, userIdOrName);
	}
	
	/**
	 * Obtain a JSON descriptor object which specifies the {@link TrackerViewDto} schema.
	 * 
	 * @param request Current HTTP servlet request.
	 * @return A JSON object which specifies the {@link TrackerViewDto} schema.
	 */
	@RequestMapping(value = "/category/view/schema", method = RequestMethod.GET)
	public @ResponseView("TrackerViewDetails") Class<TrackerViewDto> describeCategoryViews(HttpServletRequest request) {
		// The class object is returned so that the view schema is rendered, not the data of any
		// view.
		return TrackerViewDto.class;
	}
	
	/**
	 * Obtain the list of {@link TrackerViewDto}'s associated with the category specified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category.
	 * @return A list of {@link TrackerViewDto}'s.
	 */
	@RequestMapping(value = "/category/{categoryId}/views", method = RequestMethod.GET)
	public @ResponseView("TrackerViewOverview") List<? extends NamedDto> getCategoryViews(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId) {
		// The views are listed for the current user, so what is returned can differ between users.
		return getTrackerViews(ControllerUtils.getCurrentUser(request), getCategory(request, categoryId));
	}
	
	/**
	 * Obtain the view: {@code viewIdOrName} of the {@link TrackerDto}: {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category.
	 * @param viewIdOrName Specifies the {@link TrackerViewDto}.
	 * @return The requested {@link TrackerViewDto}.
	 */
	@RequestMapping(value = "/category/{categoryId}/view/{viewIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("TrackerViewDetails") TrackerViewDto getCategoryView(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("viewIdOrName") String viewIdOrName) {
		// The view id or name is resolved within the validated category only.
		return getTrackerView(request, getCategory(request, categoryId), viewIdOrName);
	}
	
	/**
	 * Obtain the {@link TrackerLayoutDto} associated with the {@link TrackerDto} identified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category.
	 * @param viewIdOrName Specifies the view for which the layout will be requested.
	 * @return A JSON object which specifies the {@link TrackerLayoutDto} of the category for the view.
	 */
	@RequestMapping(value = "/category/{categoryId}/view/{viewIdOrName}/schema", method = RequestMethod.GET)
	public @ResponseView TrackerLayoutDto describeCategoryView(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("viewIdOrName") String viewIdOrName) {
		// The layout is resolved for one view of the validated category.
		return getTrackerViewLayout(request, getCategory(request, categoryId), viewIdOrName);
	}
	
	/**
	 * Obtain the {@link TrackerLayoutDto} associated with the {@link TrackerDto} identified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category.
	 * @return The obtained {@link TrackerLayoutDto}.
	 */
	@RequestMapping(value = "/category/{categoryId}/schema", method = RequestMethod.GET)
	public @ResponseView TrackerLayoutDto describeCategoryLayout(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId) {
		// This is the layout of the category as a whole, independent of any view.
		return getTrackerLayout(request, getCategory(request, categoryId));
	}
	
	
	/**
	 * Obtain the {@link TrackerLayoutLabelDto} from the category specified by {@code categoryId}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category.
	 * @param fieldIdOrName Specifies the {@link TrackerLayoutLabelDto}.
	 * @return The requested {@link TrackerLayoutLabelDto}. If the category is not found then the server returns an HTTP 404 "Not found" error.
	 */
	@RequestMapping(value = "/category/{categoryId}/field/{fieldIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView TrackerLayoutLabelDto getCategoryField(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @PathVariable("fieldIdOrName") String fieldIdOrName) {
		// The field id or name is looked up only within the validated category.
		return getTrackerField(request, getCategory(request, categoryId), fieldIdOrName);
	}
	
	/**
	 * Transform the wiki markup specified in this request to HTML using this category as the working context.
	 *
	 * @param request Current HTTP servlet request.
	 * @param categoryId Specifies the category entity.
	 * @param markup Wiki markup to transform to HTML.
	 * @return HTML.
	 */
	@RequestMapping(
		value = "/category/{categoryId}/wiki2html", method = RequestMethod.POST,
		produces = "text/html; charset=UTF-8"
	)
	public @ResponseBody String transformCategoryWikiToHtml(HttpServletRequest request, @PathVariable("categoryId") Integer categoryId, @RequestBody String markup) {
		// The category is the working context for resolving the wiki markup. The HTML is returned
		// as a raw UTF-8 body, not as JSON.
		return transformToHtml(request, getCategory(request, categoryId), markup);
	}
	
	
	/**
	 * Obtain the categories, grouped by project, to which the current user has read access to.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param type Optional name of {@link TrackerTypeDto} which should be included.
	 * @param hidden Optional property to indicate whether to include only hidden items or only non-hidden items or both
	 * hidden and non-hidden items.
	 * @param deleted Optional property to indicate whether to include only recently deleted items or only non-deleted
	 * items or both deleted and non-deleted items.
	 * @return The visible {@link TrackerDto}'s per project.
	 */
	@RequestMapping(value = "/categories", method = RequestMethod.GET)
	public @ResponseView("ProjectTrackersOverview") Set<Map.Entry<ProjectDto, List<TrackerDto>>> findCategories(
			HttpServletRequest request,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted
	) {
		// User and project are passed as null, so the search covers every project the current user
		// can see. The flat result is then grouped into one entry per project.
		return groupByProject(findTrackersWhereUserHasPermission(request, null, null, EnumSet.of(TrackerTypeDto.Kind.Category), type, hidden, deleted, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own)).entrySet();
	}
	
	/**
	 * Obtain the categories, grouped by project, for which the current user has expressly the {@link TrackerPermission} defined by {@code permissionIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param permissionIdOrName Specifies the required permission.
	 * @param type Optional name of {@link TrackerTypeDto} which should be included.
	 * @param hidden Optional property to indicate whether to include only hidden items or only non-hidden items or both
	 * hidden and non-hidden items.
	 * @param deleted Optional property to indicate whether to include only recently deleted items or only non-deleted
	 * items or both deleted and non-deleted items.
	 * @return The {@link TrackerDto}'s per project.
	 */
	@RequestMapping(value = "/categories/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("ProjectTrackersOverview") Set<Map.Entry<ProjectDto, List<TrackerDto>>> findCategoriesWithPermission(
			HttpServletRequest request,
			@PathVariable("permissionIdOrName") String permissionIdOrName,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted
	) {
		final TrackerPermission requiredPermission = getTrackerPermission(request, permissionIdOrName);
		// This uses the same project-wide search as findCategories, but limited to holders of the
		// one named permission and to category kinds only.
		return groupByProject(findTrackersWhereUserHasPermission(request, null, null, EnumSet.of(TrackerTypeDto.Kind.Category), type, hidden, deleted, requiredPermission)).entrySet();
	}
	
	
	/**
	 * Obtain the list of category entities belonging to the project: {@code projectId} identified by {@code projIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project.
	 * @param type Optional name of {@link TrackerTypeDto} which should be included.
	 * @param hidden Optional property to indicate whether to include only hidden items or only non-hidden items or both
	 * hidden and non-hidden items.
	 * @param deleted Optional property to indicate whether to include only recently deleted items or only non-deleted
	 * items or both deleted and non-deleted items.
	 * @return A list of {@link TrackerDto} entries.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/categories", method = RequestMethod.GET)
	public @ResponseView("TrackerOverview") List<TrackerDto> getProjectCMDB(
			HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "deleted", required = false) Boolean deleted
	) {
		// This lists the project's categories without a per-user permission filter in this method.
		// Any visibility rules are left to findTrackers.
		return findTrackers(request, projIdOrName, EnumSet.of(TrackerTypeDto.Kind.Category), type, hidden, deleted);
	}
	
	/**
	 * Obtain a list of category {@link TrackerDto}'s for the project identified by {@code projIdOrName} for which the
	 * current user has the permission identified by {@code permissionIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project.
	 * @param permissionIdOrName Specifies the required permission.
	 * @param type Optional name of {@link TrackerTypeDto} which should be included.
	 * @param hidden Optional property to indicate whether to include only hidden items or only non-hidden items or both
	 * hidden and non-hidden items.
	 * @param deleted Optional property to indicate whether to include only recently deleted items or only non-deleted
	 * items or both deleted and non-deleted items.
	 * @return A list of {@link TrackerDto}'s.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/categories/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("TrackerOverview") List<TrackerDto> getProjectCategoriesWithPermission(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName, @RequestParam(value = "type", required = false) String type, @RequestParam(value = "hidden", required = false) Boolean hidden, @RequestParam(value = "deleted", required = false) Boolean deleted) {
		final TrackerPermission requiredPermission = getTrackerPermission(request, permissionIdOrName);
		// The user is passed as null, so the search is done for the current user even though the
		// URL names no user. The scope is limited to the one project.
		return findTrackersWhereUserHasPermission(request, null, projIdOrName, EnumSet.of(TrackerTypeDto.Kind.Category), type, hidden, deleted, requiredPermission);
	}
		
	/**
	 * Obtain the category entity identified by {@code categoryIdOrName} belonging to the project identified by the {@code projIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project.
	 * @param categoryIdOrName Specifies the category.
	 * @return The requested {@link TrackerDto} entity. If the category can not be found then the server returns an HTTP 404 "Not Found" error.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName:.+}", method = RequestMethod.GET)
	public @ResponseView("TrackerDetails") TrackerDto getProjectCategory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) {
		// The tracker type is passed as null, so any category type matches. Only the kind set
		// restricts the search to categories.
		final TrackerDto category = findTracker(request, projIdOrName, EnumSet.of(TrackerTypeDto.Kind.Category), null, categoryIdOrName);
		// A name that matches only a plain tracker, or nothing at all, gives null here and is
		// reported as a 404 with the request path.
		if (category == null) {
			throw new ResourceNotFoundException("/project/" + projIdOrName + "/category/" + categoryIdOrName);
		}
		return category;
	}

	
	/**
	 * Create a new category entity by copying the category identified by {@code categoryIdOrName} of the project identified by {@code projIdOrName} and the settings from {@code category}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project identifier.
	 * @param categoryIdOrName Specifies the {@link TrackerDto} to clone.
	 * @param category Specifies the new {@link TrackerDto}.
	 * @return The updated JSON {@link TrackerDto} representation.
	 * If the category entity is successfully created, then the server returns an HTTP 201 "Created" success status code.
	 * @throws AccessRightsException Error if the user does not have any write permission for the {@link TrackerTypeDto}.
	 * @throws ChangeVetoedException Error if the {@link TrackerDto} makes any restriction to the tracker service.
	 * @throws IllegalArgumentException Error if the {@code category} is invalid.
	 * @throws ArtifactNameConflictException Error if name of tracker {@code category} conflict with another one.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/clone", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseView TrackerDto cloneProjectCategory(
			HttpServletRequest request,
			@PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("categoryIdOrName") String categoryIdOrName,
			@RequestView("TrackerDetails") TrackerDto category
	) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		// The template is looked up inside the given project by id or name. A category from
		// another project, or a plain tracker, gives a 404 before anything is created.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto template = getProjectCategory(request, projIdOrName, categoryIdOrName);
		// This follows the same rule as cloneCategory: the template id is attached only when a
		// body was sent.
		if (category != null) {
			category.setTemplateId(template.getId());
		}
		// The created DTO is the request body object, filled by the manager. Neither the response
		// nor the status come from a separate lookup.
		trackerManager.create(user, category, request);
		return category;
	}

	/**
	 * Delete the category entity identified by {@code categoryIdOrName} belonging to the project identified by {@code projIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project.
	 * @param categoryIdOrName Specifies the category.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName:.+}", method = RequestMethod.DELETE)
	public @ResponseView void deleteProjectCategory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The project and the name or id are resolved first. Removal then uses only the resolved
		// entity's numeric id.
		final TrackerDto category = getProjectCategory(request, projIdOrName, categoryIdOrName);
		trackerManager.remove(user, category.getId(), request);
	}
	
	/**
	 * Obtain all {@link TrackerPermission}'s defined for the category identified by {@code categoryIdOrName} belonging to the project identified by {@code projIdOrName}.
	 * 
	 * @param request Current HTTP servlet request.
	 * @param projIdOrName Specifies the project.
	 * @param categoryIdOrName Specifies the category.
	 * @return A map which contains a list of {@link TrackerPermission}'s per {@link RoleDto}.
	 * @throws AccessRightsException Error if the user does not have permission to view the category permissions.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/category/{categoryIdOrName}/permissions", method = RequestMethod.GET)
	public @ResponseView("TrackerPermissions") Set<Map.Entry<RoleDto, Set<TrackerPermission>>> getProjectCategoryPermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("categoryIdOrName") String categoryIdOrName) throws AccessRightsException {
		// The project-scoped category is resolved first. The permissions map is then returned as
		// role and permission-set pairs.
		return getTrackerPermissions(ControllerUtils.getCurrentUser(request), getProjectCategory(request, projIdOrName, categoryIdOrName)).entrySet();
	}	
	
}
