/*
 * Serves user and user-group administration through two front ends: REST-style endpoints that
 * return DTOs through @ResponseView, and .spr form pages that fill a Spring Model and return a JSP
 * path. Most handlers resolve the caller with ControllerUtils.getCurrentUser and gate the work
 * through checkUserHasPermission or checkUserIsSystemAdministrator. They then resolve path
 * identifiers through getUser and getUserGroup, which throw ResourceNotFoundException when nothing
 * matches, and hand the change to UserManager, UserDao or ArtifactManager. Group permissions
 * travel as an int bitmask stored as the status id of the group's attribute artifact, so
 * editGroup, crudGroup, setPermissions and getGroupPermissions all read or write that one field.
 * The controller keeps no request state of its own, and every field is an injected collaborator.
 */
package com.oblavel.codebeamer.controller.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.admin.UsersAndGroupsSupport;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.ProductLicenseImpl;
import com.oblavel.codebeamer.license.UserLicenseSessions;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.UserComparator;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.utils.URLCoder;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.FileCopyUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

/**
 * The controller of the users and groups.
 */
@Controller
public class UsersAndGroupsController {

	/**
	 * The one name is used for the form parameter, the model attribute and the group artifact
	 * attribute key, so editGroup, crudGroup and the JSP all read and write the same value under
	 * this string.
	 */
	public static final String	LDAP_GROUP						= "ldapGroup";

	/** The user model/DAO object. */
	@Autowired
	private UserDao						userDao;

	/** The user model/DAO object. */
	@Autowired
	private UserManager					userManager;

	/** The user and groups support object. */
	@Autowired
	private UsersAndGroupsSupport		usersAndGroups;

	/** The user photo manager. */
	@Autowired
	private UserPhotoManager			userPhotoManager;

	/** The artifact model/DAO object. */
	@Autowired
	private ArtifactDao					artifactDao;

	/** The artifact model/DAO object. */
	@Autowired
	private ArtifactManager				artifactManager;

	/** The tracker model/DAO object. */
	@Autowired
	private TrackerManager				trackerManager;

	/** The tracker item statistics model/DAO object. */
	@Autowired
	private TrackerItemStatisticsDao	trackerItemStatisticsDao;

	/**
	 * Realm that checks a name and password in authenticate, and re-reads an account for
	 * synchronizeUser and synchronizeAccount through a request whose remote user is overridden.
	 */
	@Autowired
	private Realm						cbRealm;

	/**
	 * Writes the filtered user list built by excelExport to the HTTP response.
	 */
	@Autowired
	private UserExcelExporter			userExcelExporter;

	/**
	 * Turns the interwiki link strings posted as member ids into typed references in
	 * saveAssignMembersToUserGroup.
	 */
	@Autowired
	private EntityReferenceResolver		entityReferenceResolver;

	/**
	 * Adds a group to, or removes it from, the reviewSupport project when crudGroup saves it,
	 * depending on the UserPermission.review bit.
	 */
	@Autowired
	private ReviewSupport				reviewSupport;

	/**
	 * Records group creation and update on the crudGroup form path.
	 */
	@Autowired
	private AuditTrailSupport			auditTrailSupport;

	/**
	 * Returns the current user when UserManager accepts it as system administrator. Otherwise it
	 * throws AccessRightsException with a localized message naming the user, or "--" when no user
	 * is bound to the request.
	 */
	public UserDto checkUserIsSystemAdministrator(HttpServletRequest request) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (!userManager.isSystemAdministrator(user)) {
			throw new AccessRightsException(userManager.getText(request, "sysadmin.permission.denied", null, user != null ? user.getName() : "--"));
		}

		return user;
	}

	/** Check if the current user has the given permissions. */
	public UserDto checkUserHasPermission(HttpServletRequest request, UserPermission... permissions) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Access is granted when no permission is asked for, or when hasUserPermission accepts the
		// list. An empty varargs call therefore always passes and returns the current user, which
		// may be null.
		if (permissions == null || permissions.length <= 0 || userManager.hasUserPermission(user, permissions)) {
			return user;
		}

		// Localized labels are built only for the failure message. Null entries in the varargs are
		// skipped, and each label falls back to the enum name. Example: a caller lacking
		// account_admin gets a message with the caller's name and the
		// "permission.account_admin.label" text, joined by joinNames in the request locale.
		List<String> permissionNames = new ArrayList<String>(permissions.length);

		for (UserPermission permission : permissions) {
			if (permission != null) {
				permissionNames.add(userManager.getText(request, "permission." + permission.name() + ".label", permission.name()));
			}
		}

		throw new AccessRightsException(userManager.getText(request, "permission.denied", "The user {0} does not have permission {1}", (user != null ? user.getName() : "--"),
				userManager.joinNames(request.getLocale(), permissionNames, false)));
	}

	/**
	 * Reports the server clock both as a Date and as epoch milliseconds. No permission check is
	 * made.
	 */
	@RequestMapping(value = "/time", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getTime(HttpServletRequest request) {
		Date now = new Date();

		Map<String, Object> result = new HashMap<String, Object>(4);

		result.put("date", now);
		result.put("millis", new Long(now.getTime()));

		return result;
	}

	@RequestMapping(value = "/version", method = RequestMethod.GET)
	@ResponseView
	public String getVersion(HttpServletRequest request) {
		// Returns the release id of the running build as text.
		return BuildInformation.getReleaseId().toString();
	}

	/**
	 * Get all users and groups of users
	 * 
	 * @param request the servlet request object
	 * @param groupId the ID of the user group to be returned (optional)
	 * @param userFilter the filter string of the user name (optional)
	 * @return the users
	 */
	@RequestMapping(value = "/users", method = RequestMethod.GET)
	@ResponseView("UserOverview")
	public List<UserDto> getUsers(HttpServletRequest request, @RequestParam(value = "group", required = false) Integer groupId,
			@RequestParam(value = "filter", required = false) String userFilter) throws AccessRightsException {
		// account_admin is required here and also for getUsersPage and getGroupMembers, because
		// both delegate to this method.
		UserDto user = checkUserHasPermission(request, UserPermission.account_admin);

		List<UserDto> users = Collections.emptyList();

		// getGroupMembers returns a map keyed by group id, and the member id set is taken from it
		// for this one group. findById then loads those ids.
		if (groupId != null) {
			users = userDao.findById(user, userDao.getGroupMembers(Collections.singletonList(groupId)).get(groupId));
		} else {
			users = userDao.findAll(user);
		}

		// Filtering removes entries through the iterator in place, so the list returned by
		// findById or findAll must be mutable. The empty-list default is never returned because
		// both branches replace it.
		if (users.size() > 0) {
			// Filter users
			if (StringUtils.isNotBlank(userFilter)) {
				Iterator<UserDto> i = users.iterator();

				while (i.hasNext()) {
					if (!i.next().matches(userFilter)) {
						i.remove();
					}
				}
			}

			// Sorting is skipped for zero or one element. UserComparator built with no arguments
			// gives its default order.
			if (users.size() > 1) {
				Collections.sort(users, new UserComparator());
			}
		}

		return users;
	}

	/**
	 * Get all users and groups of users
	 * 
	 * @param request the servlet request object
	 * @param pageNo the page number to be returned
	 * @param pageSize the size of the page (optional)
	 * @param groupId the ID of the user group to be returned (optional)
	 * @param userFilter the filter string of the user name (optional)
	 * @return the users
	 */
	@RequestMapping(value = "/users/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("UserOverviewPage")
	public PaginatedDtoList<UserDto> getUsersPage(HttpServletRequest request, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize,
			@RequestParam(value = "group", required = false) Integer groupId, @RequestParam(value = "filter", required = false) String userFilter) throws AccessRightsException {
		// Loads the whole filtered and sorted list and then cuts one page from it, so the cost
		// grows with the user count, not the page size.
		List<UserDto> users = getUsers(request, groupId, userFilter);

		// The page number is clamped to at least 1. The page size is clamped to 1..500, with 100
		// when absent. Example: pageNo 0 with pagesize 1000 gives page 1 holding up to 500 users;
		// pagesize 0 gives 1 per page.
		return PaginatedDtoList.getPage(users, new PaginatedDtoList<UserDto>(Math.max(1, pageNo),
				(pageSize != null ? Math.max(1, Math.min(pageSize, 500)) : 100), null, 0)); // Default: 100 ; Max limit: 500
	}

	@RequestMapping(value = "/user/schema", method = RequestMethod.GET)
	@ResponseView("UserDetails")
	public Class<UserDto> describeUser(HttpServletRequest request) {
		// Schema endpoints return a class rather than an instance, so the named view can describe
		// the fields of the type.
		return UserDto.class;
	}

	/** Get all user licenses */
	@RequestMapping(value = "/user/licenses", method = RequestMethod.GET)
	@ResponseView
	public Collection<ProductLicense> getLicenses(HttpServletRequest request) throws AccessRightsException {
		// Both permissions are passed to hasUserPermission in a single call, and that method
		// decides whether one or all of them are needed.
		checkUserHasPermission(request, UserPermission.account_admin, UserPermission.system_admin);
		return userManager.getLicenseCode().getProductLicenses();
	}

	/** Schema of a product license */
	@RequestMapping(value = "/user/license/schema", method = RequestMethod.GET)
	@ResponseView
	public Class<ProductLicenseImpl> describeProductLicense(HttpServletRequest request) {
		return ProductLicenseImpl.class;
	}

	/** Get overall counts of used user licenses */
	@RequestMapping(value = "/user/license/sessions", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Map<UserLicenseType, UserLicenseSessions>> getUserLicenseSessions(HttpServletRequest request,
			@RequestParam(value = "sessions", required = false) Boolean sessions) throws AccessRightsException {
		checkUserHasPermission(request, UserPermission.account_admin);
		// A missing or false sessions parameter both become false, so only an explicit true is
		// passed on as true.
		return userManager.getUserLicenseSessions(Boolean.TRUE.equals(sessions));
	}

	/** Get all user permission names */
	@RequestMapping(value = "/user/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<UserPermission> getUserPermissions(HttpServletRequest request) throws AccessRightsException {
		checkUserHasPermission(request, UserPermission.account_admin);
		// Lists every constant of the enum, regardless of what the caller or any group holds.
		return EnumSet.allOf(UserPermission.class);
	}

	/** Schema of an user permission */
	@RequestMapping(value = "/user/permission/schema", method = RequestMethod.GET)
	@ResponseView("EntityPermission")
	public Class<UserPermission> describeUserPermission(HttpServletRequest request) {
		return UserPermission.class;
	}

	/**
	 * The ".+" in the path pattern stops Spring from cutting a dotted user name at its last dot as
	 * if it were a file extension.
	 */
	@RequestMapping(value = "/user/{userIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("UserDetails")
	public UserDto getUser(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		UserDto found = null;
		// "self" in any letter case maps to the caller, so a user actually named "self" cannot be
		// fetched by name here. Any other text is resolved as a name or an id by the DAO.
		if (StringUtils.equalsIgnoreCase(userIdOrName, "self")) {
			found = user;
		} else {
			found = userDao.findByNameOrId(userIdOrName);
		}

		if (found != null) {
			// The found user is swapped for the copy held in the caller's EntityCache before it is
			// returned. Every endpoint here that takes userIdOrName comes through this method, so
			// they share its "self" handling and its 404.
			found = EntityCache.getInstance(user).getUser(found);
			return found;
		}

		throw new ResourceNotFoundException("/user/" + userIdOrName);
	}

	/**
	 * Visit the homepage of the current user
	 * 
	 * @param request the servlet request object
	 * @param response the servlet response object
	 * @throws Exception the exception
	 */
	@RequestMapping(value = "/user", method = RequestMethod.GET)
	public ModelAndView showUserHomepage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A form or wiki request carries the target DTO as a request attribute, and the response
		// forwards to that DTO's URL link.
		Object target = request.getAttribute("PROJECT_AWARE_DTO");

		// A call through the "/rest" servlet without that attribute redirects to "/user" when the
		// caller has a wiki homepage. In every other case it throws IllegalArgumentException.
		if (target == null && "/rest".equals(request.getServletPath())) {
			// invoked via the REST servlet
			UserDto user = ControllerUtils.getCurrentUser(request);
			if (user != null && user.getWikiHomepageId() != null) {
				return new ModelAndView("redirect:/user");
			}

			throw new IllegalArgumentException("Missing request attribute: PROJECT_AWARE_DTO");
		}

		return new ModelAndView("forward:" + ((ReferableDto) target).getUrlLink());
	}

	@RequestMapping(value = "/user", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public UserDto createUser(HttpServletRequest request, @RequestView(value = "UserDetails") UserDto subject) throws AccessRightsException, ChangeVetoedException {
		// Creation needs account_admin. The same subject object is returned with HTTP 201, so any
		// id or fields that create sets on it appear in the response.
		UserDto user = checkUserHasPermission(request, UserPermission.account_admin);

		userManager.create(user, subject, null, null, new ActionData<>(request));

		return subject;
	}

	@RequestMapping(value = "/user", method = RequestMethod.PUT)
	@ResponseView
	public void updateUser(HttpServletRequest request, @RequestView(value = "UserDetails") UserDto subject) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Passes the caller, the posted subject and request-bound ActionData to
		// UserManager.update. Nothing is returned.
		userManager.update(user, subject, null, null, new ActionData<>(request));
	}

	/**
	 * Get the photo of an user
	 * 
	 * @param request the servlet request object
	 * @param userIdOrName the ID or name of the user
	 * @param size the size of the picture for the user ('small' or 'large')
	 * @param response the servlet response object
	 * @throws IOException the IO exception from writing the image
	 */
	@RequestMapping(value = "/user/{userIdOrName}/photo", method = RequestMethod.GET)
	public void getUserPhoto(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @RequestParam(value = "size", required = false) String size,
			HttpServletResponse response) throws IOException {
		// getUser throws ResourceNotFoundException for an unknown user before any header is
		// written.
		UserDto subject = getUser(request, userIdOrName);

		response.setCharacterEncoding("UTF-8");
		// The JPEG content type is set before the photo is fetched, so a null image yields an
		// empty body with that type and no content length.
		response.setHeader("Content-type", "image/jpeg");

		// Only "large", in any letter case, asks for the large image. Any other value, or none,
		// asks for the small one.
		byte[] bytes = userPhotoManager.getPhotoImage(request, subject.getId(), StringUtils.equalsIgnoreCase(size, "large"));

		if (bytes != null) {
			response.setContentLength(bytes.length);
			FileCopyUtils.copy(bytes, response.getOutputStream());
		}
	}

	/** Set the photo of an user */
	@RequestMapping(value = "/user/{userIdOrName}/photo", method = RequestMethod.PUT)
	@ResponseView
	public void setUserPhoto(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName) throws IOException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto subject = getUser(request, userIdOrName);

		// Changing one's own photo needs account_admin_own; changing anyone else's needs
		// account_admin. The subject is resolved first, so an unknown user gets a 404 before the
		// permission test.
		checkUserHasPermission(request, (IdentifiableDto.equals(user, subject) ? UserPermission.account_admin_own : UserPermission.account_admin));

		// The request body is handed as a raw stream to the photo manager.
		userPhotoManager.savePhoto(subject.getId(), request.getInputStream());
	}

	/** Remove the photo of an user */
	@RequestMapping(value = "/user/{userIdOrName}/photo", method = RequestMethod.DELETE)
	@ResponseView
	public void removeUserPhoto(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto subject = getUser(request, userIdOrName);

		checkUserHasPermission(request, (IdentifiableDto.equals(user, subject) ? UserPermission.account_admin_own : UserPermission.account_admin));

		// Uses the same own-or-any permission split as setUserPhoto.
		userPhotoManager.removePhoto(subject.getId());
	}

	/** Get the user groups of an user */
	@RequestMapping(value = "/user/{userIdOrName}/groups", method = RequestMethod.GET)
	@ResponseView("UserGroupOverview")
	public List<UserGroup> getGroupsOfUser(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto subject = getUser(request, userIdOrName);

		// Reading one's own groups needs no permission, but reading another user's needs
		// account_role_view. getUserPermissions and getUserLicenses follow the same pattern.
		if (!IdentifiableDto.equals(user, subject)) {
			checkUserHasPermission(request, UserPermission.account_role_view);
		}

		return userManager.getUserGroups(subject);
	}

	/** Set the user groups of user */
	@RequestMapping(value = "/user/{userIdOrName}/groups", method = RequestMethod.PUT)
	@ResponseView
	public void setGroupsOfUser(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @RequestView List<UserGroup> groups) throws AccessRightsException {
		UserDto user = checkUserHasPermission(request, UserPermission.account_admin);
		UserDto subject = getUser(request, userIdOrName);

		// Replaces the subject's whole group list. The null argument is the change comment.
		userManager.setUserGroups(user, subject, groups, null);
	}

	/** Remove an user from all user groups */
	@RequestMapping(value = "/user/{userIdOrName}/groups", method = RequestMethod.DELETE)
	@ResponseView
	public void removeUserFromAllGroups(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @RequestBody(required = false) String comment)
			throws AccessRightsException {
		UserDto user = checkUserHasPermission(request, UserPermission.account_admin);
		UserDto subject = getUser(request, userIdOrName);

		// An empty list clears every membership, and the optional request body becomes the change
		// comment.
		userManager.setUserGroups(user, subject, Collections.<UserGroup> emptyList(), comment);
	}

	/** Get the group membership history of an user */
	@RequestMapping(value = "/user/{userIdOrName}/groups/history", method = RequestMethod.GET)
	@ResponseView("MemberGroupsHistory")
	public Set<Map.Entry<UserGroup, List<ArtifactDto>>> getUserGroupsHistory(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto member = getUser(request, userIdOrName);

		// Each entry pairs a group with its history artifacts for this member. The entries are
		// returned as a set for the MemberGroupsHistory view.
		return userManager.getUserGroupsHistory(user, member).entrySet();
	}

	/** Add an user to an user group */
	@RequestMapping(value = "/user/{userIdOrName}/group/{groupIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void addUserToGroup(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("groupIdOrName") String groupIdOrName,
			@RequestBody(required = false) String comment) throws AccessRightsException {
		// Swaps the argument order for the group-first method, which does the lookups. The
		// user-side routes are aliases of the group-side ones.
		addGroupMember(request, groupIdOrName, userIdOrName, comment);
	}

	/** Remove an user from an user group */
	@RequestMapping(value = "/user/{userIdOrName}/group/{groupIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void removeUserFromGroup(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("groupIdOrName") String groupIdOrName,
			@RequestBody(required = false) String comment) throws AccessRightsException {
		removeGroupMember(request, groupIdOrName, userIdOrName, comment);
	}

	/** Show the membership history of an user in an user group */
	@RequestMapping(value = "/user/{userIdOrName}/group/{groupIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("GroupMemberHistory")
	public List<ArtifactDto> getUserGroupHistory(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("groupIdOrName") String groupIdOrName)
			throws AccessRightsException {
		// Alias delegating to getGroupMemberHistory with the arguments swapped.
		return getGroupMemberHistory(request, groupIdOrName, userIdOrName);
	}

	/** Get all effective permissions of the user */
	@RequestMapping(value = "/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<UserPermission> getUserPermissions(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto subject = getUser(request, userIdOrName);

		if (!IdentifiableDto.equals(user, subject)) {
			checkUserHasPermission(request, UserPermission.account_role_view);
		}

		// Reads the subject's permission bitmask from the subject's own EntityCache and decodes it
		// into a set of UserPermission constants with EnumSetHandler.
		return EnumSetHandler.decode(UserPermission.class, EntityCache.getInstance(subject).getUserPermissions());
	}

	/** Get all licenses of the user */
	@RequestMapping(value = "/user/{userIdOrName}/licenses", method = RequestMethod.GET)
	@ResponseView
	public Map<String, UserLicenseType> getUserLicenses(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserDto subject = getUser(request, userIdOrName);

		if (!IdentifiableDto.equals(user, subject)) {
			checkUserHasPermission(request, UserPermission.account_role_view);
		}

		// Returns a map from product license key to the license type the subject holds for it.
		return userManager.getUserLicenseTypes(subject);
	}

	/** Set all licenses of user */
	@RequestMapping(value = "/user/{userIdOrName}/licenses", method = RequestMethod.PUT)
	@ResponseView
	public void setUserLicenses(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @RequestView Map<String, UserLicenseType> licenses)
			throws AccessRightsException {
		UserDto user = checkUserHasPermission(request, UserPermission.account_admin);
		UserDto subject = getUser(request, userIdOrName);

		// The posted map replaces the subject's license assignment as a whole. account_admin is
		// required.
		userManager.setUserLicenseTypes(user, subject, licenses);
	}

	public UserDto authenticate(String username, String password) throws LoginException {
		// Checks a name and password against the realm and returns the matching user. The method
		// has no request mapping.
		return cbRealm.authenticate(username, password, false);
	}

	/**
	 * Synchronizes the given user's account with the realm. Synchronizing another user's account requires system administrator rights.
	 */
	@RequestMapping(value = "/user/{userIdOrName}/synchronize", method = RequestMethod.GET)
	@ResponseView
	public UserDto synchronizeUser(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName) throws LoginException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Unlike getUser, an unknown name yields null here instead of a 404, so the raw name can
		// still be handed to the realm below.
		UserDto subject = (StringUtils.equalsIgnoreCase(userIdOrName, "self") ? user : userDao.findByNameOrId(userIdOrName));

		// Synchronizing oneself needs no further right and returns the subject as loaded, without
		// calling the realm. Any other target needs system administrator rights.
		if (!IdentifiableDto.equals(user, subject)) {
			// The remote user name is captured before the subject can be null, and falls back to
			// the raw path value.
			final String remoteUser = subject != null ? subject.getName() : userIdOrName;

			checkUserIsSystemAdministrator(request);

			// The wrapper overrides only getRemoteUser, so the realm sees the original request
			// with the target's name as its remote user.
			subject = cbRealm.authenticate(new HttpServletRequestWrapper(request) {
				@Override
				public String getRemoteUser() {
					return remoteUser;
				}
			});
		}

		return subject;
	}

	@RequestMapping(value = "/synchronizeAccount.spr", method = RequestMethod.GET)
	@ResponseView
	public UserDto synchronizeAccount(HttpServletRequest request, @RequestParam("username") String username) throws LoginException {
		UserDto result = null;

		//only allow user account synchronization from a machine matching synchronizationHost
		String syncHost = Config.getSynchronizationHost();
		// The realm runs only when a synchronization host is configured and the request's remote
		// address equals it exactly. Any other caller gets null, with no error.
		if (syncHost != null && StringUtils.equals(request.getRemoteAddr(), syncHost)) {
			// Uses the same wrapper technique as synchronizeUser, with the username parameter as
			// the remote user.
			result = cbRealm.authenticate(new HttpServletRequestWrapper(request) {
				@Override
				public String getRemoteUser() {
					return username;
				}
			});
		}

		return result;
	}

	/**
	 * Form command bound from request parameters for the user list page and the Excel export.
	 * activeFilter "active" or "inactive" narrows by activation, and any other non-blank value
	 * keeps all users; listType "long" selects the detailed layout.
	 */
	public static class ShowUsersCommand {
		private Integer	groupId;
		private String	userFilter;
		private String	listType;
		private String	activeFilter;

		public Integer getGroupId() {
			return groupId;
		}

		public void setGroupId(Integer groupId) {
			this.groupId = groupId;
		}

		public String getUserFilter() {
			return userFilter;
		}

		public void setUserFilter(String userFilter) {
			this.userFilter = userFilter;
		}

		public String getListType() {
			return listType;
		}

		public void setListType(String listType) {
			this.listType = listType;
		}

		public String getActiveFilter() {
			return activeFilter;
		}

		public void setActiveFilter(String activeFilter) {
			this.activeFilter = activeFilter;
		}

		@Override
		public String toString() {
			// Reflection-based output lists every field name and value of the bound command.
			return ReflectionToStringBuilder.toString(this);
		}
	}

	@RequestMapping(value = "/sysadmin/excelExport.spr", method = RequestMethod.GET)
	public void excelExport(UsersAndGroupsController.ShowUsersCommand command, HttpServletRequest request, HttpServletResponse response) throws AccessRightsException {
		UserDto user = checkUserHasPermission(request, UserPermission.account_admin);

		String activeFilter = command.getActiveFilter();
		String userFilter = command.getUserFilter();
		Integer groupId = command.getGroupId();

		// Company data in the export is shown only to holders of account_company_view.
		boolean canViewCompany = EntityCache.getInstance(user).hasPermission(UserPermission.account_company_view);

		boolean isDetailed = StringUtils.equals(command.getListType(), "long");
		// The page object supplies only the sort criterion and direction, because the export
		// writes every matching user, not one page. The sort defaults to name ascending when none
		// is set.
		PaginatedDtoList<UserDto> page = ControllerUtils.getCurrentPage(request, 100);
		if (StringUtils.isBlank(page.getSortCriterion())) {
			page.setSortCriterion("name");
			page.setSortDirection(SortOrderEnum.ASCENDING);
		}

		// The group list and membership map are loaded here for the group-name column, and loaded
		// again inside findUsers.
		List<UserGroup> groups = userManager.getUserGroups();
		Map<Integer, Set<Integer>> groupMembers = userDao.getGroupMembers(groups);

		List<UserDto> users = findUsers(groupId, userFilter, activeFilter, page.getSortCriterion(), page.getSortDirection(), user);

		Map<Integer, List<String>> userGroupNameList = new HashMap<Integer, List<String>>();

		// For each exported user, collects the localized names of every group whose member set
		// contains the user's id, in the order returned by getUserGroups. Groups without a map
		// entry are skipped. Example: a user in groups 3 and 5 gets two labels.
		for (UserDto userDto : users) {
			Integer userId = userDto.getId();

			userGroupNameList.put(userId, new ArrayList<String>());

			for (UserGroup group : groups) {
				Set<Integer> members = groupMembers.get(group.getId());

				if (members != null && members.contains(userId)) {
					userGroupNameList.get(userId).add(
							userManager.getText(request, "group." + group.getName() + ".label", group.getName())
							);
				}
			}
		}

		// Builds a localized filter summary with English fallbacks, such as "Group: All, Status:
		// active, detailed list, User filter: jo".
		StringBuffer filterLabel = new StringBuffer();
		filterLabel.append(userManager.getText(request, "group.name.label", "Group"));
		filterLabel.append(": ");
		// The labeled block lets the loop stop once the group's label is appended. When groupId
		// matches no group, nothing follows "Group: ".
		obtain_group_text: {
			if (groupId != null) {
				for (UserGroup group : groups) {
					if (group.getId().equals(groupId)) {
						filterLabel.append(userManager.getText(request, "group." + group.getName() + ".label", group.getName()));
						break obtain_group_text;
					}
				}
			} else {
				filterLabel.append(userManager.getText(request, "useradmin.user.active.filter.all", "All"));
			}
		}
		filterLabel.append(", " );
		filterLabel.append(userManager.getText(request, "user.status.label", "Status"));
		filterLabel.append(": ");
		if ("active".equals(activeFilter)) {
			filterLabel.append(userManager.getText(request, "useradmin.user.active.filter.active", "active"));
		} else if ("inactive".equals(activeFilter)) {
			filterLabel.append(userManager.getText(request, "useradmin.user.active.filter.inactive", "inactive"));
		} else {
			filterLabel.append(userManager.getText(request, "useradmin.user.active.filter.all", "all"));
		}
		filterLabel.append(", " );
		// The list type text is lowercased so it reads as part of the sentence.
		String detailedText = (isDetailed ? 
				userManager.getText(request, "useradmin.detailedList", "Detailed list").toLowerCase() : 
					userManager.getText(request, "useradmin.briefList", "Brief list").toLowerCase());
		filterLabel.append(detailedText);

		if (StringUtils.isNotBlank(userFilter)) {

			filterLabel.append(", " );
			filterLabel.append(userManager.getText(request, "sysadmin.user.name.filter", "User filter"));
			filterLabel.append(": ");
			filterLabel.append(userFilter);
		}

		// The exporter gets the users, the group names per user id, the summary label, the layout
		// flags and the response to write to.
		userExcelExporter.exportUsers(users, userGroupNameList, filterLabel.toString(), isDetailed, canViewCompany, response, request);
	}

	/**
	 * Lookup shared with the export. It takes the member ids of a known group, or else all users,
	 * filters them by name and activation, and then sorts them. A group id missing from the member
	 * map falls back to all users.
	 */
	protected List<UserDto>       findUsers(Integer groupId,
			final String  userFilter,
			final String  activeFilter,
			String sortCriteria,
			SortOrderEnum sortDirection,
			UserDto user) {
		List<UserDto> users 	= null;
		List<UserGroup> groups  = userManager.getUserGroups();
		Map<Integer, Set<Integer>> groupMembers = userDao.getGroupMembers(groups);

		if (groupId != null && groupMembers.containsKey(groupId)) {
			users = userDao.findById(user, groupMembers.get(groupId));
		} else {
			users = userDao.findAll();
		}

		// Filters are Guava predicates combined with Predicates.and, so a user must pass every
		// filter present. A blank filter adds no predicate.
		List<Predicate<UserDto>> filters = new ArrayList<Predicate<UserDto>>();
		if (StringUtils.isNotBlank(userFilter)) {
			filters.add(new Predicate<UserDto>() {
				@Override
				public boolean apply(UserDto input) {
					return input.matches(userFilter);
				}
			});
		}
		if (StringUtils.isNotBlank(activeFilter)) {
			filters.add(new Predicate<UserDto>() {
				@Override
				public boolean apply(UserDto input) {
					// Values other than "active" and "inactive" accept every user.
					if ("active".equals(activeFilter)) {
						return input.isActivated();
					} else if ("inactive".equals(activeFilter)) {
						return !input.isActivated();
					}
					return true;
				}
			});
		}

		if (users.size() > 0) {
			if (!filters.isEmpty()) {
				Predicate<UserDto> filter = Predicates.and(filters);
				// In-place removal needs a mutable list from the DAO.
				Iterator<UserDto> i = users.iterator();
				while (i.hasNext()) {
					if (!filter.apply(i.next())) {
						i.remove();
					}
				}
			}

			if (users.size() > 1) {
				// Descending order is used only when the direction is exactly DESCENDING. A null
				// or ascending direction sorts ascending by the given criterion.
				Collections.sort(users, new UserComparator(sortCriteria, SortOrderEnum.DESCENDING == sortDirection));
			}
		}
		return users;

	}

	/**
	 * Form version of the user list. It applies the same group, name and activation filtering as
	 * findUsers, but cuts the result to the current page and stores that page on the request.
	 */
	@RequestMapping(value = "/sysadmin/users.spr", method = RequestMethod.GET)
	public String showUsers(HttpServletRequest request, UsersAndGroupsController.ShowUsersCommand command, BindingResult bindingResult, Model model)
			throws AccessRightsException {
		UserDto user = checkUserHasPermission(request, UserPermission.account_admin);

		PaginatedDtoList<UserDto> page = ControllerUtils.getCurrentPage(request, 100);

		if (StringUtils.isBlank(page.getSortCriterion())) {
			page.setSortCriterion("name");
			page.setSortDirection(SortOrderEnum.ASCENDING);
		}

		// addGroupInfo puts the localized group list and per-group member counts into the model.
		// It returns the full member map, which is reused below for group filtering.
		Map<Integer, Set<Integer>> groupMembers = addGroupInfo(request.getLocale(), model);

		// Get all users
		List<UserDto> users = null;

		Integer groupId = command.getGroupId();
		if (groupId != null && groupMembers.containsKey(groupId)) {
			users = userDao.findById(user, groupMembers.get(groupId));
		} else {
			users = userDao.findAll();
		}

		List<Predicate<UserDto>> filters = new ArrayList<Predicate<UserDto>>();
		final String userFilter = command.getUserFilter();
		if (StringUtils.isNotBlank(userFilter)) {
			filters.add(new Predicate<UserDto>() {
				@Override
				public boolean apply(UserDto input) {
					return input.matches(userFilter);
				}
			});
		}
		if (StringUtils.isNotBlank(command.getActiveFilter())) {
			filters.add(new Predicate<UserDto>() {
				@Override
				public boolean apply(UserDto input) {
					// The anonymous predicate reads the command each time it runs; the command
					// parameter is effectively final, so it can be captured.
					if ("active".equals(command.getActiveFilter())) {
						return input.isActivated();
					} else if ("inactive".equals(command.getActiveFilter())) {
						return !input.isActivated();
					}
					return true;
				}
			});
		}

		if (users.size() > 0) {
			if (!filters.isEmpty()) {
				Predicate<UserDto> filter = Predicates.and(filters);
				Iterator<UserDto> i = users.iterator();
				while (i.hasNext()) {
					if (!filter.apply(i.next())) {
						i.remove();
					}
				}
			}

			if (users.size() > 1) {
				Collections.sort(users, new UserComparator(page.getSortCriterion(), SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
			}
		}

		// getPage cuts the sorted list to the requested page, and setCurrentPage stores that page
		// so the view and later requests share the paging state.
		page = PaginatedDtoList.getPage(users, page);
		ControllerUtils.setCurrentPage(request, page);

		model.addAttribute("groupId", groupId);
		model.addAttribute("listType", command.getListType());
		// The total user count comes from the DAO and ignores the filters.
		model.addAttribute("userCount", userDao.getUserCount());
		model.addAttribute("users", page);
		model.addAttribute("canViewCompany", EntityCache.getInstance(user).hasPermission(UserPermission.account_company_view));
		model.addAttribute("command", command);

		return "/sysadmin/listUsers.jsp";
	}

	/** Add the user groups and their member counts to the model */
	protected Map<Integer, Set<Integer>> addGroupInfo(Locale locale, Model model) {
		// Groups come in localized display order from UsersAndGroupsSupport.
		List<UserGroup> groups = usersAndGroups.getLocalizedUserGroupOrder(locale);

		Map<Integer, Set<Integer>> groupMembers = userDao.getGroupMembers(groups);
		Map<Integer, Integer> groupMemberCounts = new HashMap<Integer, Integer>(groupMembers.size());

		for (UserGroup group : groups) {
			Set<Integer> members = groupMembers.get(group.getId());

			// A group with no entry in the member map counts as 0 members.
			groupMemberCounts.put(group.getId(), members != null ? members.size() : 0);
		}

		model.addAttribute("groups", groups);
		model.addAttribute("groupMembers", groupMemberCounts);
		// The group creation control depends on the "userGroups" license feature.
		model.addAttribute("canCreateGroup", userManager.getLicenseCode().isEnabled("userGroups"));

		return groupMembers;
	}

	/**
	 * Builds id, localized label and localized tooltip entries for every group. The label falls
	 * back to the group name, and the tooltip to the description or an empty string. The result is
	 * sorted by name in the locale; when there are no groups it is an immutable empty list.
	 */
	public List<DescribeableDto> getUserGroups(Locale locale) {
		List<DescribeableDto> result = Collections.emptyList();

		List<UserGroup> groups = userManager.getUserGroups();

		if (groups != null && groups.size() > 0) {
			result = new ArrayList<DescribeableDto>(groups.size());

			for (UserGroup group : groups) {
				result.add(new DescribeableDto(group.getId(),
						userManager.getText(locale, "group." + group.getName() + ".label", group.getName()),
						userManager.getText(locale, "group." + group.getName() + ".tooltip", StringUtils.defaultString(group.getAttributes().getDescription())), ""));
			}

			if (result.size() > 1) {
				Collections.sort(result, new NamedDto.NameComparator(locale, false));
			}
		}

		return result;
	}

	@RequestMapping(value = "/user/groups", method = RequestMethod.GET)
	@ResponseView("UserGroupOverview")
	public List<UserGroup> getUserGroups(HttpServletRequest request) throws AccessRightsException {
		// Returns the unlocalized group list and requires account_role_view.
		checkUserHasPermission(request, UserPermission.account_role_view);

		return userManager.getUserGroups();
	}

	@RequestMapping(value = "/sysadmin/userGroups.spr", method = RequestMethod.GET)
	public String showUserGroups(HttpServletRequest request, Model model) throws AccessRightsException {
		checkUserHasPermission(request, UserPermission.account_role_view);

		// The returned member map is ignored here, because only the model attributes are needed
		// for the JSP.
		addGroupInfo(request.getLocale(), model);

		return "/sysadmin/userGroups.jsp";
	}

	@RequestMapping(value = "/sysadmin/assignMembersToGroup.spr", method = RequestMethod.GET)
	public String assignMembersToUserGroup(HttpServletRequest request, @RequestParam(value = "groupId", required = true) Integer groupId) throws AccessRightsException {
		checkUserHasPermission(request, UserPermission.account_role_admin);

		// The Referer header is passed through the form, so the POST can return to the calling
		// page.
		request.setAttribute("referrer", request.getHeader("referer"));
		request.setAttribute("group", userManager.getUserGroup(groupId));

		return ("/admin/assignMembersToGroup.jsp");
	}

	@RequestMapping(value = "/sysadmin/assignMembersToGroup.spr", method = RequestMethod.POST)
	public String saveAssignMembersToUserGroup(HttpServletRequest request,
			@RequestParam(value = "groupId", required = true) Integer groupId,
			@RequestParam(value = "members", required = true) String[] memberIds,
			@RequestParam(value = "referrer", required = false) String referrer) throws AccessRightsException {
		UserDto currentUser = checkUserHasPermission(request, UserPermission.account_role_admin);

		UserGroup userGroup = userManager.getUserGroup(groupId);
		// Nothing changes when the group is unknown or no member ids were posted, but the popup
		// still closes.
		if (userGroup != null && memberIds != null && memberIds.length > 0) {
			for (String memberId : memberIds) {
				// Member IDs are interwiki links
				ReferenceDto<?> memberRef = entityReferenceResolver.decodeInterwikiLink(memberId);

				// A reference is acted on only when it decodes, carries an id and points at the
				// user entity type; links to any other type are ignored.
				if (memberRef != null && memberRef.getId() != null && EntityCache.USER_TYPE.equals(memberRef.getTypeId())) {
					UserDto user = userManager.findById(currentUser, memberRef.getId());

					if (user != null) {
						List<UserGroup> currentUserGroups = userManager.getUserGroups(user);

						// A member already in the group is left alone, so reposting the same ids
						// changes nothing. Otherwise the group is appended and the member's whole
						// group list is written back with an empty comment.
						if (!currentUserGroups.contains(userGroup)) {
							currentUserGroups.add(userGroup);
							userManager.setUserGroups(currentUser, user, currentUserGroups, "");
						}
					}
				}
			}
		}

		// The referrer passes through safeReferrerURL and is then URL-encoded into the target.
		// When it is blank, the popup returns to the user list filtered by this group.
		referrer = ControllerUtils.safeReferrerURL(referrer, request);

		return ("/menu/closeInlinePopup.jsp?targetURL=" + (StringUtils.isNotBlank(referrer) ? URLCoder.encode(referrer) : "/sysadmin/users.spr?groupId=" + groupId));
	}

	@RequestMapping(value = "/user/group/schema", method = RequestMethod.GET)
	@ResponseView("UserGroupDetails")
	public Class<? extends UserGroup> describeUserGroup(HttpServletRequest request) {
		// The schema is taken from the runtime class of the "sysadmin" group, because only a
		// subtype of UserGroup is returned by the manager.
		return userManager.getUserGroup("sysadmin").getClass();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("UserGroupDetails")
	public UserGroup getUserGroup(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName) throws AccessRightsException {
		checkUserHasPermission(request, UserPermission.account_role_view);

		UserGroup group = null;
		try {
			// Numeric text is tried as a group id first, and NumberFormatException sends it to the
			// name lookup instead. A number that matches no id still reaches the loop below.
			Integer groupId = Integer.valueOf(groupIdOrName);
			group = userManager.getUserGroup(groupId);
		} catch (NumberFormatException ex) {
			group = userManager.getUserGroup(groupIdOrName);
		}

		// As a second chance, the trimmed text is compared, ignoring case, with each group's
		// stored name and with its label in the request locale. This lets a translated label find
		// the group. Blank input skips the loop.
		if (group == null && (groupIdOrName = StringUtils.trimToNull(groupIdOrName)) != null) {
			for (UserGroup check : userManager.getUserGroups()) {
				String localName = userManager.getText(request, "group." + check.getName() + ".label", check.getName());

				if (StringUtils.equalsIgnoreCase(groupIdOrName, check.getName()) || StringUtils.equalsIgnoreCase(groupIdOrName, localName)) {
					group = check;
					break;
				}
			}
		}

		if (group == null) {
			// When the loop ran, the 404 path carries the trimmed text.
			throw new ResourceNotFoundException("/user/group/" + groupIdOrName);
		}

		return group;
	}

	@RequestMapping(value = "/user/group/member/history/schema", method = RequestMethod.GET)
	@ResponseView("GroupMemberHistory")
	public Class<ArtifactDto> describeGroupMemberHistory(HttpServletRequest request) {
		return ArtifactDto.class;
	}

	/** Get the members of an user group */
	@RequestMapping(value = "/user/group/{groupIdOrName}/members", method = RequestMethod.GET)
	@ResponseView("UserOverview")
	public List<UserDto> getGroupMembers(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName,
			@RequestParam(value = "filter", required = false) String userFilter) throws AccessRightsException {
		UserGroup group = getUserGroup(request, groupIdOrName);

		// Reuses getUsers, so both account_role_view (checked in getUserGroup) and account_admin
		// (checked in getUsers) are required.
		return getUsers(request, group.getId(), userFilter);
	}

	/** Set the members of user group */
	@RequestMapping(value = "/user/group/{groupIdOrName}/members", method = RequestMethod.PUT)
	@ResponseView
	public void setGroupMembers(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName, @RequestView List<UserDto> members)
			throws AccessRightsException {
		UserDto user = checkUserHasPermission(request, UserPermission.account_role_admin);
		UserGroup group = getUserGroup(request, groupIdOrName);

		// The posted users replace the group's whole member list.
		userManager.setGroupMembers(user, group.getId(), members);
	}

	/** Get the membership history of an user group */
	@RequestMapping(value = "/user/group/{groupIdOrName}/members/history", method = RequestMethod.GET)
	@ResponseView("GroupMembersHistory")
	public Set<Map.Entry<UserDto, List<ArtifactDto>>> getGroupMembersHistory(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName)
			throws AccessRightsException {
		UserDto user = checkUserHasPermission(request, UserPermission.account_role_view);
		UserGroup group = getUserGroup(request, groupIdOrName);

		return userManager.getGroupMembersHistory(user, group).entrySet();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<UserPermission> getGroupPermissions(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName) throws AccessRightsException {
		UserGroup group = getUserGroup(request, groupIdOrName);
		// Returns the group's permission set once getUserGroup has checked account_role_view.
		return group.getPermissions();
	}

	/** Get the history of group attributes */
	@RequestMapping(value = "/user/group/{groupIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("UserGroupDetails")
	public List<UserGroup> getGroupHistory(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserGroup group = getUserGroup(request, groupIdOrName);

		// Returns the group's attribute revisions as a list of UserGroup objects.
		return userManager.getUserGroupHistory(user, group.getId());
	}

	/** Add an user to the user group */
	@RequestMapping(value = "/user/group/{groupIdOrName}/user/{userIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void addGroupMember(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("userIdOrName") String userIdOrName,
			@RequestBody(required = false) String comment) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserGroup group = getUserGroup(request, groupIdOrName);
		UserDto member = getUser(request, userIdOrName);

		// getUserGroup requires account_role_view. The caller, group, member and optional comment
		// are then passed to UserManager.addGroupMember.
		userManager.addGroupMember(user, group, member, comment);
	}

	/** Remove an user from the user group */
	@RequestMapping(value = "/user/group/{groupIdOrName}/user/{userIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void removeGroupMember(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("userIdOrName") String userIdOrName,
			@RequestBody(required = false) String comment) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserGroup group = getUserGroup(request, groupIdOrName);
		UserDto member = getUser(request, userIdOrName);

		// Mirror of addGroupMember for removal.
		userManager.removeGroupMember(user, group, member, comment);
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/user/{userIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("GroupMemberHistory")
	public List<ArtifactDto> getGroupMemberHistory(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("userIdOrName") String userIdOrName)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		UserGroup group = getUserGroup(request, groupIdOrName);
		UserDto member = getUser(request, userIdOrName);

		// Returns the history artifacts UserManager holds for this member in this group.
		return userManager.getGroupMemberHistory(user, group, member);
	}

	/** 
	 * Table of user permissions
	 * Use model map to support JSTL rendering
	 * */
	@RequestMapping(value = "/sysadmin/editGroup.spr", method = RequestMethod.GET)
	public String editGroup(HttpServletRequest request, @RequestParam(value = "groupId", required = false) Integer groupId,
			@RequestParam(value = "templateId", required = false) Integer templateId, Model model) throws AccessRightsException {

		// Viewing needs account_role_view, and the edit controls also need account_role_admin. The
		// "sysadmin" group is never editable on this page.
		UserDto user = checkUserHasPermission(request, UserPermission.account_role_view);
		boolean editable = userManager.hasUserPermission(user, UserPermission.account_role_admin);

		ArtifactDto attributes = null;
		// A "group" model attribute means crudGroup is re-showing a failed submission, so its
		// unsaved attributes take the place of the stored group.
		if (model.containsAttribute("group")) {
			attributes = (ArtifactDto) model.asMap().get("group");
		} else if (groupId != null) {
			UserGroup group = userManager.getUserGroup(groupId);
			if (group != null) {
				attributes = group.getAttributes();
			}
		}

		ArtifactDto template = null;
		// A template group seeds only the permission bits of a new group. It is ignored when an
		// existing group or posted attributes are present.
		if (attributes == null && templateId != null) {
			UserGroup templateGroup = userManager.getUserGroup(templateId);
			if (templateGroup != null) {
				template = templateGroup.getAttributes();
			}
		}

		// Permissions are read from the status id of the group artifact as a bitmask, and are 0
		// when there is no status.
		int bitmask = 0;

		if (attributes != null) {
			editable = editable && !"sysadmin".equals(attributes.getName());

			if (attributes.getStatus() != null && attributes.getStatus().getId() != null) {
				bitmask = attributes.getStatus().getId();
			}
		} else if (template != null && template.getStatus() != null && template.getStatus().getId() != null) {
			bitmask = template.getStatus().getId();
		}

		UserPermission[] supportedPermissions = UserPermission.values();
		Map<NamedDto, Boolean> permissions = new LinkedHashMap<NamedDto, Boolean>(supportedPermissions.length);

		// Builds an ordered map, in enum order, from each permission's bit and name to whether the
		// bitmask grants it; the page renders it as the checkbox table.
		for (UserPermission permission : supportedPermissions) {
			permissions.put(new NamedDto(permission.bit(), permission.name()), permission.check(bitmask));
		}

		// Get group history
		List<ArtifactDto> history = Collections.emptyList();

		// History is loaded only for saved groups past their first version, up to the version
		// before the current one.
		if (attributes != null && attributes.getId() != null && attributes.getVersion() > 1) {
			history = artifactDao.getRevisionHistory(null, attributes.getId(), attributes.getVersion() - 1, null).getList();
		}

		model.addAttribute("group", attributes);
		// For an existing group, the name goes through its localization key with the stored name
		// as fallback. The description prefers the stored text and uses the tooltip key only when
		// that text is null. For a new group, the posted request parameters are echoed back.
		model.addAttribute("name", attributes != null ?
				userManager.getText(request, "group." + attributes.getName() + ".label", StringUtils.defaultString(attributes.getName())) :
				request.getParameter("name"));
		model.addAttribute("description", attributes != null ?
				(attributes.getDescription() != null ? attributes.getDescription() : userManager.getText(request, "group." + attributes.getName() + ".tooltip", "")) :
				request.getParameter("description"));
		model.addAttribute(LDAP_GROUP, attributes != null ? attributes.getAttribute(LDAP_GROUP) : request.getParameter(LDAP_GROUP));
		model.addAttribute("history", history);
		// Templates are offered only while creating a group.
		model.addAttribute("templates", (attributes != null && attributes.getId() != null ? Collections.<UserGroup> emptyList() : userManager.getUserGroups()));
		model.addAttribute("permissions", permissions.entrySet());
		// actionType depends only on groupId, so a failed create shown again through
		// goBackToEditGroup stays "create".
		model.addAttribute("actionType", groupId == null ? "create" : "edit");
		model.addAttribute("editable", editable);

		return "/sysadmin/editGroup.jsp";
	}

	/**
	 * Create/Edit/Delete user group
	 */
	@RequestMapping(value = "/sysadmin/editGroup.spr", method = RequestMethod.POST)
	public String crudGroup(HttpServletRequest request,
			@RequestParam(value = "groupId", required = false) Integer groupId,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "description", required = false) String description,
			@RequestParam(value = LDAP_GROUP, required = false) String ldapGroup,
			@RequestParam(value = "permission", required = false) String[] permissions,
			Model model) throws AccessRightsException {

		// A "_cancel" parameter skips all work and shows the group list. A "DELETE" parameter
		// deletes the group, and anything else creates or updates it.
		if (request.getParameter("_cancel") == null) {
			UserDto user = checkUserHasPermission(request, UserPermission.account_role_admin);

			GlobalMessages gm = GlobalMessages.getLocalMessages(request);

			if (request.getParameter("DELETE") == null) {
				// Create or modify group
				ArtifactDto attributes = null;

				// Get the existing group, if any
				UserGroup group = userManager.getUserGroup(groupId);
				if (group != null) {
					// Changes are made on a clone, so the group's own attributes object is not
					// modified before the save succeeds. The comment is cleared so an earlier
					// change comment does not carry over.
					attributes = group.getAttributes().clone();
					attributes.setLastModifiedBy(user);
					attributes.setComment(null);
				} else {
					attributes = new ArtifactDto();
					// user group artifact type
					attributes.setTypeId(18);
					// A new group is owned by the user who creates it.
					attributes.setOwner(user);
				}

				// The posted name is compared with the localized label of the stored name and
				// written only when it differs. Resubmitting the displayed label therefore does
				// not rename a built-in group to its translation.
				String dbGroupName = userManager.getText(request, "group." + attributes.getName() + ".label", attributes.getName());
				if (!StringUtils.equals(name, dbGroupName)) {
					// Text flagged by XSSPreventionTools adds an error message, and the attribute
					// keeps its previous value.
					if (XSSPreventionTools.isXSSInjectionAttempt(name)) {
						gm.error("Name contains invalid characters");
					} else {
						attributes.setName(name);
					}
				}

				// The tooltip key is built from the name, which may have just been changed above.
				String dbGroupDescription = userManager.getText(request, "group." + attributes.getName() + ".tooltip", attributes.getDescription());
				if (!StringUtils.equals(description, dbGroupDescription)) {
					if (XSSPreventionTools.isXSSInjectionAttempt(description)) {
						gm.error("Description contains invalid characters");
					} else {
						attributes.setDescription(description);
					}
				}

				int bitmask = 0;

				// Posted permission values are parsed as ints and ORed, with non-numeric text
				// counting as 0. Example: "4", "8", "x" give 12. When no box is posted, the stored
				// status is kept and the bitmask stays 0.
				if (permissions != null && permissions.length > 0) {
					for (String permbit : permissions) {
						bitmask |= NumberUtils.toInt(permbit, 0);
					}
					attributes.setStatus(bitmask != 0 ? new ArtifactStatusDto(bitmask, null) : null);
				}

				// The LDAP group attribute is always written, as null when the field was absent.
				attributes.setAttribute(LDAP_GROUP, ldapGroup);

				try {
					// Validate attributes
					if (StringUtils.isBlank(attributes.getName())) {
						throw new IllegalArgumentException(userManager.getText(request, "docs.document.name.required", "Name is required."));
					}

					// Any invalid-text error queued above sends the user back to the form with the
					// edited attributes.
					if (!gm.isEmpty()) {
						return goBackToEditGroup(request, groupId, model, attributes);
					}

					// The "sysadmin" group is never created or updated here; saving it falls
					// through to the group list without an error.
					if (!"sysadmin".equals(attributes.getName())) {
						if (attributes.getId() == null) {
							artifactManager.create(user, attributes, null, request);
							auditTrailSupport.logUserGroupCreateOrUpdate(Collections.singletonList(attributes));
						} else {
							// After the update, the member users' cached permissions and
							// preferences are dropped, so the new bits take effect for them.
							artifactManager.update(user, attributes, null, request);
							auditTrailSupport.logUserGroupCreateOrUpdate(Collections.singletonList(attributes));
							// Remove the cached permissions of the member users
							userDao.removeCachedPermissionsAndPreferences(userDao.getGroupMembers(Collections.singletonList(groupId)).get(groupId));
						}

						// Membership in the reviewSupport project follows the
						// UserPermission.review bit of the posted mask, and a new group uses its
						// freshly assigned id. With the bit clear, only an existing group is
						// removed, so a new group without it triggers no call.
						if (UserPermission.review.check(bitmask)) {
							reviewSupport.addUserGroupToReviewProject(request, Collections.singletonList(groupId != null ? groupId : attributes.getId()), user);
						} else if (groupId != null) {
							reviewSupport.removeUserGroupToReviewProject(Collections.singletonList(groupId), user, request);
						}
					}
				} catch (Throwable ex) {
					// Any failure, including the IllegalArgumentException for a blank name,
					// becomes a page error, and the form is drawn again with the edited
					// attributes.
					gm.error(ex);

					// There was an error, go back to edit group page with the current attributes.
					return goBackToEditGroup(request, groupId, model, attributes);
				}
			} else {
				try {
					userManager.deleteUserGroup(user, groupId);
				} catch (Throwable ex) {
					// A delete failure shows the exception message, or its toString when the
					// message is empty, and reopens the edit page with no template.
					gm.error((StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage()));

					return editGroup(request, groupId, null, model);
				}
			}
		}

		// Success and cancel both render the group list through showUserGroups, which checks
		// account_role_view again.
		return showUserGroups(request, model);
	}

	/**
	 * There was an error, go back to edit group page with the current attributes.
	 */
	private String goBackToEditGroup(HttpServletRequest request, Integer groupId, Model model, ArtifactDto attributes) throws AccessRightsException {
		model.addAttribute("group", attributes);
		// The template id is read again from the raw request. A blank or missing value becomes
		// null, while non-numeric text makes createInteger throw NumberFormatException.
		return editGroup(request, groupId, NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("templateId"))), model);
	}

	/** Create new user group */
	@RequestMapping(value = "/user/group", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public UserGroup createUserGroup(HttpServletRequest request, @RequestBody Map<String, ?> params)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// Creates a group from a JSON map with optional "name", "description" and "permissions".
		// Name and description are converted with toString.
		UserDto user = checkUserHasPermission(request, UserPermission.account_role_admin);

		ArtifactDto attributes = new ArtifactDto();
		// user group artifact type
		attributes.setTypeId(18);
		attributes.setOwner(user);

		attributes.setName(params.get("name") != null ? params.get("name").toString() : null);
		attributes.setDescription(params.get("description") != null ? params.get("description").toString() : null);
		setPermissions(attributes, params.get("permissions"));

		// Validate attributes
		if (StringUtils.isBlank(attributes.getName())) {
			throw new IllegalArgumentException(userManager.getText(request, "docs.document.name.required", "Name is required."));
		}

		artifactManager.create(user, attributes, null, request);

		// The id is read from the attributes after create, so create must have set it. The group
		// is then fetched fresh from UserManager.
		return userManager.getUserGroup(attributes.getId());
	}

	/** Update the user group */
	@RequestMapping(value = "/user/group/{groupIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void updateUserGroup(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName, @RequestBody Map<String, ?> params)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		UserDto user = checkUserHasPermission(request, UserPermission.account_role_admin);
		UserGroup group = getUserGroup(request, groupIdOrName);

		// An update to the "sysadmin" group is ignored without an error.
		if (!"sysadmin".equals(group.getName())) {
			ArtifactDto attributes = group.getAttributes().clone();
			attributes.setLastModifiedBy(user);
			attributes.setComment(null);

			// An absent key leaves its field unchanged. As in crudGroup, a value equal to the
			// current localized label or tooltip is not written.
			if (params.get("name") != null) {
				String name = params.get("name").toString();

				String dbGroupName = userManager.getText(request, "group." + attributes.getName() + ".label", attributes.getName());
				if (!StringUtils.equals(name, dbGroupName)) {
					attributes.setName(name);
				}
			}

			if (params.get("description") != null) {
				String description = params.get("description").toString();

				String dbGroupDescription = userManager.getText(request, "group." + attributes.getName() + ".tooltip", attributes.getDescription());
				if (!StringUtils.equals(description, dbGroupDescription)) {
					attributes.setDescription(description);
				}
			}
			
			// A missing "permissions" key keeps the stored bits, because setPermissions does
			// nothing on null.
			setPermissions(attributes, params.get("permissions"));

			artifactManager.update(user, attributes, null, request);

			// Remove the cached permissions of the member users
			userDao.removeCachedPermissionsAndPreferences(userDao.getGroupMembers(Collections.singletonList(group.getId())).get(group.getId()));
		}
	}

	/**
	 * Accepts a number used directly as the bitmask, or a collection or array whose elements are
	 * numbers, maps with an "id" entry, or EntityPermission constants, all ORed together. Other
	 * element types are skipped. Example: [4, {"id": 8}, {"name": "x"}] gives 12. A result of 0
	 * clears the status.
	 */
	protected void setPermissions(ArtifactDto attributes, Object permissions) {
		if (permissions != null) {
			int bitmask = 0;
			
			if (permissions instanceof Number) {
				bitmask = ((Number) permissions).intValue();
			} else if (permissions instanceof Collection<?>){
				for (Object permission : (Collection<?>) permissions) {
					if (permission instanceof Map<?,?>) {
						permission = ((Map<?,?>) permission).get("id");
					} else if (permission instanceof EntityPermission) {
						permission = ((EntityPermission) permission).bit();
					}
					
					if (permission instanceof Number) {
						bitmask |= ((Number) permission).intValue();
					}
				}
			} else if (permissions.getClass().isArray()) {
				// java.lang.reflect.Array reads primitive arrays such as int[] as well as object
				// arrays.
				int length = Array.getLength(permissions);
				for (int i = 0; i < length; i++) {
					Object permission = Array.get(permissions, i);
					if (permission instanceof Map<?,?>) {
						permission = ((Map<?,?>) permission).get("id");
					} else if (permission instanceof EntityPermission) {
						permission = ((EntityPermission) permission).bit();
					}
					
					if (permission instanceof Number) {
						bitmask |= ((Number) permission).intValue();
					}
				}
			}
			
			attributes.setStatus(bitmask != 0 ? new ArtifactStatusDto(bitmask, null) : null);
		}
	}

	/** Delete the user group */
	@RequestMapping(value = "/user/group/{groupIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteUserGroup(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName) throws AccessRightsException {
		UserDto user = checkUserHasPermission(request, UserPermission.account_role_admin);
		UserGroup group = getUserGroup(request, groupIdOrName);

		// After the name or id is resolved, the group is deleted by id through UserManager.
		userManager.deleteUserGroup(user, group.getId());
	}

	/**
	 * Get the permission bitfields of a user group revision
	 */
	@RequestMapping(value = "/sysadmin/groupPermissions.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Boolean> getGroupPermissions(HttpServletRequest request,
			@RequestParam("groupId") Integer groupId, @RequestParam("revision") Integer revision) {
		// Returns, for a stored revision of a group artifact, a map from each permission bit as
		// text to whether that revision granted it.
		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<String, Boolean> result = Collections.emptyMap();
		// A caller without account_role_view gets an empty map rather than an error.
		if (userManager.hasUserPermission(user, UserPermission.account_role_view)) {
			// The raw cast takes the revision's DTO to be an ArtifactDto.
			ArtifactRevision<ArtifactDto> groupAttributesRevision = (ArtifactRevision) artifactDao.findRevision(groupId, revision);

			if (groupAttributesRevision != null && groupAttributesRevision.getDto() != null) {
				int bitmask = 0;

				if (groupAttributesRevision.getDto().getStatus() != null && groupAttributesRevision.getDto().getStatus().getId() != null) {
					bitmask = groupAttributesRevision.getDto().getStatus().getId();
				}

				UserPermission[] supportedPermissions = UserPermission.values();
				result = new LinkedHashMap<String, Boolean>(supportedPermissions.length);

				for (UserPermission permission : supportedPermissions) {
					// Keys are the bits as strings, in enum order; for example, a mask containing
					// bit 4 maps "4" to true.
					result.put(String.valueOf(permission.bit()), permission.check(bitmask));
				}
			}
		}

		return result;
	}

	/**
	 * Show the details of the user
	 * 
	 * @param request the servlet request object
	 * @param userId the ID of the user
	 * @param model the model object
	 * @return the name of the JSP containing the user details
	 */
	@RequestMapping(value = "/userdata", method = RequestMethod.GET)
	public String showUserDetails(HttpServletRequest request, @RequestParam(value = "user_id", required = false) Integer userId, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Locale locale = request.getLocale();

		// A missing, zero or negative user_id shows the caller's own page. An unknown id renders
		// the JSP with no model data.
		UserDto subject = (userId != null && userId.intValue() > 0 ? userManager.findById(user, userId) : user);
		if (subject == null) {
			return "/workspace/userdata.jsp";
		}

		// The pattern falls back to "MMM dd yyyy" when the subject has none, and a null locale
		// becomes Locale.US here and below.
		String dateFormatPattern = (subject != null && !StringUtils.isBlank(subject.getDateFormatPattern()) ? subject.getDateFormatPattern() : "MMM dd yyyy");
		FastDateFormat dateFormat = FastDateFormat.getInstance(dateFormatPattern, locale != null ? locale : Locale.US);

		// A fixed sample date is formatted with the user's pattern for display. Only year, month
		// and day are set, so the time of day is the current one.
		Calendar dateExample = Calendar.getInstance();
		dateExample.set(Calendar.YEAR, 1999);
		dateExample.set(Calendar.MONTH, Calendar.DECEMBER);
		dateExample.set(Calendar.DAY_OF_MONTH, 31);

		// This own-page test compares user objects with equals, while addUserPermissions compares
		// them through IdentifiableDto.equals.
		boolean isOwnUserPage = user.equals(subject);
		model.addAttribute("targetUser", subject);
		model.addAttribute("isOwnUserPage", Boolean.valueOf(isOwnUserPage));
		model.addAttribute("userGroups", usersAndGroups.getLocalizedUserGroupOrder(request.getLocale(), subject));
		model.addAttribute("userCountryName", userManager.getCountryName(subject.getCountry(), locale != null ? locale : Locale.US));
		model.addAttribute("userLanguageName", userManager.getLanguageName(subject.getLanguage(), locale != null ? locale : Locale.US));
		model.addAttribute("userTimezoneName", subject.getTimeZone().getDisplayName(locale != null ? locale : Locale.US));
		model.addAttribute("dateExample", dateFormat.format(dateExample));
		model.addAttribute("serviceDeskEnabled",Boolean.valueOf(Config.getServiceDeskConfig().isEnabled()));

		// The followed-tracker count stays 0 when the "trackers" license feature is off.
		Integer trackers = 0;
		Map<String, UserLicenseType> userLicenses = userManager.getUserLicenseTypes(subject);
		Map<String, List<String>> productLicensesWithOptions = userManager.getProductLicensesWithOptions(subject);
		Map<String, String> productLicenseTable = new LinkedHashMap<String, String>();
		// Lists only products the subject holds a license for and that have extra options. The key
		// is the localized product name plus " - " plus the license type, and the value is the
		// comma-joined options.
		for (String key : productLicensesWithOptions.keySet()) {
			if (userLicenses.containsKey(key)) {
				// compose the display text in case of:
				//   1. have the license 
				//   2. we have an extra license option for this license.
				StringBuilder builder = new StringBuilder();
				String productKey = SimpleMessageResolver.getInstance(request).getMessage("sysadmin.license.product." + key,new Object[] {}, key);
				builder.append(productKey);
				builder.append(" - ");
				builder.append(userLicenses.get(key));

				productLicenseTable.put(
						builder.toString(),
						StringUtils.join(productLicensesWithOptions.get(key), ", ")
						);
			}
		}

		model.addAttribute("userLicenses", productLicenseTable);

		if (userManager.getLicenseCode().isEnabled("trackers")) {
			// All four counts exclude the same set, taken from the "Unresolved" flag option.
			TrackerItemFlagsOption unresolvedFlag = TrackerItemFlagsOption.decode("Unresolved");
			Integer userItemSubmittedByStats = trackerItemStatisticsDao.getUserTrackerItemsSubmittedByStats(subject, unresolvedFlag.getExcludes());
			Integer userItemAssignedToStats = trackerItemStatisticsDao.getUserTrackerItemsAssignedToStats(subject, unresolvedFlag.getExcludes());
			Integer userItemSubscribedStats = trackerItemStatisticsDao.getUserTrackerItemsSubscribedStats(subject, unresolvedFlag.getExcludes());
			Integer userItemOpenStats = trackerItemStatisticsDao.getUserTrackerItemsOpenStats(subject, unresolvedFlag.getExcludes());
			// "all" reuses the open count; it is not a sum of the other three.
			Integer userItemTotalStats = userItemOpenStats;

			Map<String, Integer> totals = new HashMap<String, Integer>(8);
			totals.put("all", userItemTotalStats);
			totals.put("assigned", userItemAssignedToStats);
			totals.put("submitted", userItemSubmittedByStats);
			totals.put("subscribed", userItemSubscribedStats);

			model.addAttribute("trackerItemStats", totals);

			List<TrackerDto> followedTrackers = trackerManager.findByUser(user, subject.getId(), true);

			trackers = (followedTrackers != null ? followedTrackers.size() : 0);
		}

		if (isOwnUserPage) {
			// Subscription counts are computed only for one's own page.
			Map<Integer, Integer> subscribedArtifacts = artifactDao.findSubscribedCount(subject);

			// counts by artifact type: folders, files and wiki pages
			Integer dirs = subscribedArtifacts.get(2);
			Integer files = subscribedArtifacts.get(1);
			Integer wikis = subscribedArtifacts.get(6);

			// Folders and files are summed into one documents count, and a missing type counts as
			// 0.
			model.addAttribute("subscribedDocuments", Integer.valueOf((dirs != null ? dirs.intValue() : 0) + (files != null ? files.intValue() : 0)));
			model.addAttribute("subscribedWikipages", (wikis != null ? wikis : Integer.valueOf(0)));
			model.addAttribute("subscribedTrackers", trackers);
		}
		// Permission flags are written through the model's map view, so the JSP sees them as
		// ordinary attributes.
		addUserPermissions(user, subject, model.asMap());

		return "/workspace/userdata.jsp";
	}

	/**
	 * Computes the viewer's flags from the viewer's EntityCache bitmask. Modify rights need
	 * account_admin, or account_admin_own on one's own account. Each view flag is granted on one's
	 * own account or by its matching view permission.
	 */
	public static void addUserPermissions(UserDto user, UserDto subject, Map<String, Object> model) {
		boolean isOwnAccount = IdentifiableDto.equals(user, subject);
		int permissions = EntityCache.getInstance(user).getUserPermissions();

		boolean canModifyOwn = UserPermission.account_admin_own.check(permissions);
		boolean canModifyAny = UserPermission.account_admin.check(permissions);

		// isAnonymous compares the viewer with the configured anonymous user through
		// IdentifiableDto.equals.
		model.put("isAnonymous", IdentifiableDto.equals(user, Config.getAnonymousUser()));
		model.put("canModifyAny", Boolean.valueOf(canModifyAny));
		model.put("canModifyAccount", Boolean.valueOf(canModifyAny || (isOwnAccount && canModifyOwn)));
		model.put("canViewEmail", Boolean.valueOf(isOwnAccount || UserPermission.account_email_view.check(permissions)));
		model.put("canViewPhone", Boolean.valueOf(isOwnAccount || UserPermission.account_phone_view.check(permissions)));
		model.put("canViewCompany", Boolean.valueOf(isOwnAccount || UserPermission.account_company_view.check(permissions)));
		model.put("canViewAddress", Boolean.valueOf(isOwnAccount || UserPermission.account_address_view.check(permissions)));
		model.put("canViewSkills", Boolean.valueOf(isOwnAccount || UserPermission.account_skills_view.check(permissions)));
		model.put("canViewRole", Boolean.valueOf(isOwnAccount || UserPermission.account_role_view.check(permissions)));
	}

	public <E extends Enum<E> & EntityPermission> List<DescribeableDto> getPermissions(Locale locale, Class<E> type, E... permissions) {
		List<DescribeableDto> result = Collections.emptyList();

		if (permissions != null && permissions.length > 0) {
			result = new ArrayList<DescribeableDto>(permissions.length);

			for (E permission : permissions) {
				if (permission != null) {
					try {
						Field field = type.getField(permission.name());
						if (!field.isAnnotationPresent(Deprecated.class)) {
							result.add(new DescribeableDto(
								permission.bit(),
								StringEscapeUtils.escapeJavaScript(userManager.getText(locale, "permission." + permission.name() + ".label", permission.name())),
								StringEscapeUtils.escapeJavaScript(userManager.getText(locale, "permission." + permission.name() + ".tooltip", "")),
								"H"
								));
						}
					} catch (Throwable ex) {
						// Cannot access field
					}
				}
			}
			if (result.size() > 1) {
				Collections.sort(result, new NamedDto.NameComparator(locale, false));
			}
		}

		return result;
	}

	/**
	 * Get the configuration object for user reference configuration widget
	 * 
	 * @param locale current locale
	 * @param permissions permission filter
	 * @param qualifiers qualifier filter
	 * @return the JSON3 configuration object
	 */
	public Map<String, Object> getUserReferenceConfig(Locale locale, Set<EntityPermission> permissions, Set<String> qualifiers) {
		// Qualifiers may name a group by numeric id or by name, and unknown qualifiers are
		// dropped. Each entry holds the id, the localized name, and a title whose tooltip falls
		// back to the description.
		List<Map<String, Object>> groupList = Collections.emptyList();
		if (qualifiers != null && qualifiers.size() > 0) {
			groupList = new ArrayList<Map<String, Object>>(qualifiers.size());

			for (String qualifier : qualifiers) {
				UserGroup group = StringUtils.isNumeric(qualifier) ? userManager.getUserGroup(Integer.valueOf(qualifier)) : userManager.getUserGroup(qualifier);
				if (group != null) {
					Map<String, Object> groupInfo = new HashMap<String, Object>(4);
					groupInfo.put("id", group.getId());
					groupInfo.put("name", userManager.getText(locale, "group." + group.getName() + ".label", group.getName()));
					groupInfo.put("title", userManager.getText(locale, "group." + group.getName() + ".tooltip", group.getAttributes().getDescription()));
					groupList.add(groupInfo);
				}
			}

			// Sort user group alphabetically
			if (groupList.size() > 1) {
				// Collator orders the names by the locale's rules.
				Collections.sort(groupList, new Comparator<Map<String, Object>>() {
					Collator collator = Collator.getInstance(locale);

					@Override
					public int compare(Map<String, Object> group1, Map<String, Object> group2) {
						return collator.compare(group1.get("name"), group2.get("name"));
					}
				});
			}
		}

		List<Map<String, Object>> permissionList = Collections.emptyList();
		if (permissions != null && permissions.size() > 0) {
			permissionList = new ArrayList<Map<String, Object>>(permissions.size());

			for (EntityPermission permission : permissions) {
				// Only UserPermission members of the set appear in the config; other
				// EntityPermission types are skipped.
				if (permission instanceof UserPermission) {
					Map<String, Object> permissionInfo = new HashMap<String, Object>(4);
					permissionInfo.put("id", permission.bit());
					permissionInfo.put("name", userManager.getText(locale, "permission." + permission.name() + ".label", permission.name()));
					permissionInfo.put("title", userManager.getText(locale, "permission." + permission.name() + ".tooltip", ""));
					permissionList.add(permissionInfo);
				}
			}
		}

		Map<String, Object> config = new HashMap<String, Object>(4);
		config.put("groups", groupList);
		config.put("permissions", permissionList);

		return config;
	}

	/**
	 * Get the user reference filter for user reference query
	 * 
	 * @param locale current locale
	 * @param config the JSON3 configuration object for filters
	 * @return the user reference filter
	 */
	public ReferenceFilterDto getUserReferenceFilter(Locale locale, JsonNode config) {
		// Reverses getUserReferenceConfig: turns the widget JSON into one comma-separated
		// qualifier string, stored as the filter name on a filter for the user type.
		ReferenceFilterDto userReference = new ReferenceFilterDto(null, null, EntityCache.USER_TYPE, null, null);

		if (config != null) {
			Set<String> qualifiers = new LinkedHashSet<String>();

			JsonNode groups = config.get("groups");
			if (groups != null && groups.isArray() && groups.size() > 0) {
				for (JsonNode group : groups) {
					if (group != null && group.has("id")) {
						// Group ids are kept as text, and the LinkedHashSet removes duplicates
						// while keeping their order.
						qualifiers.add(group.get("id").asText());
					}
				}
			}

			JsonNode permissions = config.get("permissions");
			if (permissions != null && permissions.isArray() && permissions.size() > 0) {
				// Permission ids are ORed into one mask and decoded back to enum names, so
				// repeated ids collapse. Example: groups [{"id":3}] and permissions
				// [{"id":4},{"id":4}] give "3" followed by the names EnumSetHandler decodes from
				// mask 4.
				long bitmask = 0L;

				for (JsonNode permission : permissions) {
					if (permission != null && permission.has("id")) {
						bitmask |= (long) permission.get("id").asInt();
					}
				}

				for (UserPermission permission : EnumSetHandler.decode(UserPermission.class, bitmask)) {
					qualifiers.add(permission.name());
				}
			}

			// With no qualifiers the name stays null, so the filter restricts only by the user
			// type.
			if (qualifiers.size() > 0) {
				userReference.setName(StringUtils.join(qualifiers, ","));
			}
		}

		return userReference;
	}
}
