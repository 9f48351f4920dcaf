package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Manages user accounts: creation, update and deletion with license-seat checks, pre/post events,
 * account-group roles, and regeneration of the Apache and SSH authentication files and managed
 * repository memberships.
 */
public class UserManager extends AbstractEntityManagerImpl {

    private static final Logger log = Logger.getLogger(UserManager.class);
	 //HTML pattern for the name of the user
    private static final MessageFormat linkPattern = new MessageFormat("<a href=\"{0}{1}\" class=\"{2}\" title=\"{3}\">{4}</a>");

    /**
     * Singleton instance
     */
    private static UserManager instance = new UserManager();

    private EventMulticaster eventMulticaster;

    /**
     * User DAO.
     */
    private UserDao userDao;

    /**
     * Role DAO.
     */
    private RoleDao roleDao;

    /**
     * Permission DAO.
     */
    private PermissionDao permissionDao;

    /**
     * User-group-role DAO.
     */
    private GroupUserRoleDao groupUserRoleDao;

    /**
     * Group-role-permission DAO.
     */
    private GroupRolePermissionDao groupRolePermissionDao;

    /**
     * The licence object.
     */
    private LicenseCode licenseCode;

    /** Indexer */
	private Indexer indexer;
    
    /**
     * Reference to the GEO location service, which is capable to resolve location of an IP address.
     */
    private GeoLocation geoLocation;

    /**
     * Renders the {@link Config#getAccountLink()} template.
     */
    private TemplateRenderer templateRenderer;

    private ApacheAuthenticationWriter apacheAuthenticationWriter;
    private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;
    private DataAccessSupport dataAccessSupport;

    /**
     * Non-public ancestor constructor.
     */
    protected UserManager() {}

    /** Singleton instance getter */
    public static UserManager getInstance() {
    	return instance;
    }

    /**
     * Creates a new user in the system.
     *
     * @param user Who is permitted to create user. Maybe null for bootstrap.
     * @param userManipulated The user to be created
     * @param groupIds The group IDs to assign the user
     * @param actionData the action data of the request
     * @throws ChangeVetoedException
     * @throws IllegalStateException
     */
    public void create(UserDto user, UserDto userManipulated, Collection<?> groupIds, ActionData actionData) throws ChangeVetoedException {
        validate(user, userManipulated);
        boolean userIsAccountAdmin = Acl.hasUserPermission(user, "account_admin");
        // Only account admins may choose the product license; for everyone else, and when none is
        // given, the configured default for new accounts is used.
        if (!userIsAccountAdmin || StringUtils.isBlank(userManipulated.getType())) {
            userManipulated.setType(Config.getDefaultNewAccountLicense());
        }
        // The user kind follows the same rule: a non-admin, or a missing kind, gets the configured
        // default.
        if (!userIsAccountAdmin || userManipulated.getKind() == null) {
            userManipulated.setKind(Config.getDefaultNewUserLicenseType());
        }
        ProductLicense type = licenseCode.getProductLicense(userManipulated);
        UserLicense kind = type.getUserLicense(userManipulated.getKind());

        // Only activated accounts use a seat, so a deactivated account can be created even when no
        // seats of this type and kind are left.
        if (userManipulated.isActivated() && !this.licenseCode.isNewUsersAvailable(1, userManipulated.getType(),
                userManipulated.getKind())) {
            String msg = "No further " + type.getType() + " " + kind.getType() + " [max. " + kind.getLicenses() + "] available";
            throw new IllegalStateException(msg);
        }
        String remoteAddr = (actionData != null && actionData.getRequest() != null) ? actionData.getRequest().getRemoteAddr() : null;
        // Fire an event
        String message = eventMulticaster.firePreIdentifiableCreated(userManipulated, remoteAddr, userManipulated);
        if (message != null) {
            log.warn("Creating user [" + userManipulated + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }
        //check uniqueness of userManipulated name
        UserDto userExisting = userDao.findByName(userManipulated.getName());
        // A duplicate name is not an error here: the call returns silently without storing
        // anything or firing the post-create event.
        if (userExisting != null) {
            log.warn("User <" + userManipulated.getName() + "> already exists");
            return;
        }
        computeDateFormats(userManipulated);
        // The geo location comes from the request address; when there is no request, remoteAddr is
        // null.
        userManipulated.setGeoLocation(geoLocation.findByIpAddress(remoteAddr));

        // don't store invalid product license in the user
        userManipulated.setType(type != null && !type.equals(licenseCode.getProductLicense((UserDto)null)) ? type.getType() : null);

        // don't store the default user kind in the user
        if (userManipulated.getKind() != null && userManipulated.getKind().equals(licenseCode.getUserLicense((UserDto)null).getType())) {
        	// The default user kind is likewise stored as null rather than as its name.
        	userManipulated.setKind(null);
        }
        try {
        	userDao.create(userManipulated);
        }
        catch (Exception ex) {
            // Another request can insert the same name between the findByName check and this
            // insert; the database integrity violation is reported as a veto in that case.
            if (dataAccessSupport.isSQLIntegrityViolation(ex)) {
                log.warn("User <" + userManipulated.getName() + "> already exists");
                throw new ChangeVetoedException("User is under creation with the same name");
            }
            if (ex instanceof RuntimeException) throw (RuntimeException) ex;
            throw new IllegalStateException(ex);
        }

        // Customers are not assigned to groups
        if (!kind.kindOf(UserType.CUSTOMER)) {
            List<RoleDto> groups = Collections.<RoleDto>emptyList();
            // Explicit group IDs are honoured only when the caller is an account admin; otherwise
            // the default new-account roles apply.
            if (groupIds != null && userIsAccountAdmin) {
                // admins can assign new user to the groups
                groups = roleDao.findById(groupIds);
            }
            else {
                // add to the default new account groups if the assignment was not done explicitly
                groups = Acl.getDefaultNewAccountRoles();
            }
            if (groups != null && !groups.isEmpty()) {
                Acl.setUserRole(userManipulated, groups);
                // Repository memberships and authentication files matter only for activated
                // accounts.
                if (userManipulated.isActivated()) {
                	Set<RoleDto> roles = new HashSet<RoleDto>(groups);
                	updateManagedRepositories(Collections.singletonMap(GroupDto.ACCOUNT_GROUP, roles));
                }
            }
            if(userManipulated.isActivated()) {
                apacheAuthenticationWriter.write();
                sshAuthorizedKeyWriter.write();
            }
        }

        // Fire an event
        eventMulticaster.firePostIdentifiableCreated(user == null ? userManipulated : user, remoteAddr, userManipulated);

        // Make User searchable
        indexer.indexArtifacts(userManipulated.getClass());
    }

    /**
     * Updates an existing user in the system.
     *
     * @param user Who is permitted to update user.
     * @param userToUpdate
     * @param groupIds : can be null in case the default new account user should stay in the accountGroup (depends on user's rights)
     * @throws ChangeVetoedException
     */
    public void update(UserDto user, UserDto userToUpdate, Collection<?> groupIds, ActionData actionData) throws ChangeVetoedException {
        validate(user, userToUpdate);
        String remoteAddr = (actionData != null && actionData.getRequest() != null) ? actionData.getRequest().getRemoteAddr() : null;

        // run checks
        boolean userIsAccountAdmin = ( user == null || Acl.hasUserPermission(user, "account_admin") );
        // A non-admin may only edit their own account, and only with the account_admin_own
        // permission.
        if (!userIsAccountAdmin && !(IdentifiableDto.equals(user, userToUpdate) && Acl.hasUserPermission(user, "account_admin_own"))) {
            String msg = "User '" + user + "' is not authorized to administer account '" + userToUpdate + "'";
            log.warn(msg);
            throw new IllegalArgumentException(msg);
        }
        UserDto oldDto = userDao.findById(userToUpdate.getId());
        if (oldDto == null) {
            throw new IllegalArgumentException("User '" + userToUpdate + "' to update not found");
        }
        // Non-admins cannot change license type, kind or status, so these are copied from the
        // stored record and any submitted values are dropped.
        if (!userIsAccountAdmin) {
            // don't change account rights
            userToUpdate.setType(oldDto.getType());
            userToUpdate.setKind(oldDto.getKind());
            userToUpdate.setStatus(oldDto.getStatus());
        }
        ProductLicense type = licenseCode.getProductLicense(userToUpdate);
        UserLicense kind    = type.getUserLicense(userToUpdate.getKind());
        ProductLicense oldType = licenseCode.getProductLicense(oldDto);
        UserLicense oldKind = oldType.getUserLicense(oldDto.getKind());
        // A new seat is needed only when the account becomes active or an active account switches
        // license type or kind; saving an unchanged active user needs no free seat.
        if (userToUpdate.isActivated()  && (!oldDto.isActivated() ||
           		  !type.equals(oldType) || !kind.equals(oldKind)) && !this.licenseCode.isNewUsersAvailable(1, type.getType(), kind.getType())) {
            String msg = "No further " + type.getType() + " " + kind.getType() + " [max. " + kind.getLicenses() + "] available";
            throw new IllegalStateException(msg);
        }

        // Fire an event
        String message = eventMulticaster.firePreIdentifiableUpdated(user, remoteAddr, userToUpdate, oldDto);
        if (message != null) {
            log.warn("Update of user [" + userToUpdate + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        Set<RoleDto> changedGroups = Collections.emptySet();
        // SCM data is affected only if the user is active before or after the update and is not a
        // customer on both sides.
        boolean scmRelevant = (userToUpdate.isActivated() || oldDto.isActivated()) &&
            (!kind.kindOf(UserType.CUSTOMER) || !oldKind.kindOf(UserType.CUSTOMER));

        // requirement: customer must be in one group
        if (kind.kindOf(UserType.CUSTOMER)) {
            if (!oldKind.kindOf(UserType.CUSTOMER)) {
                // remove from account group
                changedGroups = new HashSet<RoleDto>(Acl.getUserGroupRoles(userToUpdate, GroupDto.ACCOUNT_GROUP));
                // The deletion runs before checkCustomer, so the account-group memberships removed
                // here are not what makes the check fail.
                this.groupUserRoleDao.delete(GroupDto.ACCOUNT_GROUP.getId(), PersistenceUtils.createSingleItemList(userToUpdate), null);

                // check if the new user can really be a customer
                // this method throws IllegalStateException in case the user is in two projects or in some groups
                checkCustomer(oldDto, false);
                if (scmRelevant) updateManagedRepositories(Collections.singletonMap(GroupDto.ACCOUNT_GROUP, changedGroups));
            }
        }
        else {
            // A null groupIds, or a non-admin caller, leaves the existing account-group roles
            // untouched.
            if (groupIds != null && userIsAccountAdmin) {
                // override existing roles for Account scope
                List<RoleDto> oldGroups = Acl.getUserGroupRoles(userToUpdate, GroupDto.ACCOUNT_GROUP);
                List<RoleDto> newGroups = roleDao.findById(groupIds);
                List<RoleDto> toInsert  = newGroups;

                changedGroups = new HashSet<RoleDto>();
                // Only the difference is applied. Example: old {A, B}, new {B, C} removes A,
                // inserts C, and changedGroups becomes {A, C}.
                if (!oldGroups.isEmpty()) {
                    // nothing to do with the already assigned groups in newGroups
                    List<RoleDto> toRemove = new ArrayList<RoleDto>(oldGroups);
                    toRemove.removeAll(newGroups);
                    if (!toRemove.isEmpty()) {
                        Acl.removeUserRole(userToUpdate, toRemove);
                        changedGroups.addAll(toRemove);
                    }
                    // With no old groups every new group is inserted, so toInsert stays the list
                    // loaded from the role DAO.
                    toInsert = new ArrayList<RoleDto>(newGroups);
                    toInsert.removeAll(oldGroups);
                }
                if (!toInsert.isEmpty()) {
                    Acl.setUserRole(userToUpdate, toInsert);
                    changedGroups.addAll(toInsert);
                }
            }
        }

        // don't store invalid product license in the user
        userToUpdate.setType(type != null && !type.equals(licenseCode.getProductLicense((UserDto)null)) ? type.getType() : null);

        // don't store the default user kind in the user
        if (userToUpdate.getKind() != null && userToUpdate.getKind().equals(licenseCode.getUserLicense((UserDto)null).getType())) {
        	userToUpdate.setKind(null);
        }
        computeDateFormats(userToUpdate);

        // The user row is written before the authentication files are rebuilt, so the writers see
        // the new name and status.
        userDao.update(userToUpdate);
        // The authentication files and repository memberships are rebuilt only when activation,
        // customer status, name or getUnused1 changed.
        if (scmRelevant && (userToUpdate.isActivated() != oldDto.isActivated() ||
        	  kind.kindOf(UserType.CUSTOMER) != oldKind.kindOf(UserType.CUSTOMER) ||
        	  !StringUtils.equals(userToUpdate.getName(), oldDto.getName()) ||
        	  !StringUtils.equals(userToUpdate.getUnused1(), oldDto.getUnused1()))) {
            apacheAuthenticationWriter.write();
            sshAuthorizedKeyWriter.write();
            // The current memberships are reloaded after the role changes above.
            Map<GroupDto, Set<RoleDto>> allUserGroupRoles = groupUserRoleDao.getUserGroupRoles(userToUpdate, false);
            // Roles removed in this update are no longer in the reloaded map, so changedGroups is
            // merged in to make the repositories drop them too.
            if (!changedGroups.isEmpty()) {
                // add Account Group to SCM rights update
                if (allUserGroupRoles.isEmpty()) {
                    allUserGroupRoles = Collections.singletonMap(GroupDto.ACCOUNT_GROUP, changedGroups);
                }
                else {
                    Set<RoleDto> userGroups = allUserGroupRoles.get(GroupDto.ACCOUNT_GROUP);
                    // When the account group already has roles, changedGroups is added to that set
                    // in place.
                    if (userGroups == null || userGroups.isEmpty()) allUserGroupRoles.put(GroupDto.ACCOUNT_GROUP, changedGroups);
                    else userGroups.addAll(changedGroups);
                }
            }
            updateManagedRepositories(allUserGroupRoles);
        }

        // Fire an event
        eventMulticaster.firePostIdentifiableUpdated(user == null ? userToUpdate : user, remoteAddr, userToUpdate, oldDto);

        // Make User searchable
        indexer.indexArtifacts(userToUpdate.getClass());
    }

    /**
     * Deletes a user by a sysadmin.
     *
     * @param user
     * @param userId
     */
    public void delete (UserDto user, Integer userId, ActionData actionData) throws ChangeVetoedException {
        // Only system administrators may delete; anyone else gets a silent return with no
        // exception.
        if (!isSystemAdministrator(user)) {
            if (user != null) log.warn("User '" + user + "' is not authorized to delete accounts");
            return;
        }
        UserDto userManipulated = userDao.findById(userId);
        if (userManipulated == null) {
            // Deleting an unknown ID does nothing.
            return;
        }
        Map<GroupDto, Set<RoleDto>> allUserGroupRoles = null;
        // Inactive users and customers have no repository access, so their deletion skips the SCM
        // updates.
        boolean scmRelevant = userManipulated.isActivated() && !licenseCode.getUserLicense(userManipulated).kindOf(UserType.CUSTOMER);
        if (scmRelevant) {
            // Memberships are read before the delete, because afterwards they can no longer be
            // looked up for the repository update.
            allUserGroupRoles = groupUserRoleDao.getUserGroupRoles(userManipulated, false);
        }
        String remoteAddr = (actionData != null && actionData.getRequest() != null) ? actionData.getRequest().getRemoteAddr() : null;
        // Fire an event
        String message = eventMulticaster.firePreIdentifiableDeleted(user, remoteAddr, userManipulated);
        if (message != null) {
            log.warn("Delete of user [" + userManipulated + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        userDao.delete(userManipulated);
        if (scmRelevant) {
            // The repositories are updated with the memberships the user held before deletion.
            updateManagedRepositories(allUserGroupRoles);
            apacheAuthenticationWriter.write();
            sshAuthorizedKeyWriter.write();
        }
        // Fire an event
        eventMulticaster.firePostIdentifiableDeleted(user, remoteAddr, userManipulated);
    }

    /**
     * Rejects to become a customer if the given user is assigned to some
     * groups or belongs to more than one project.
     *
     * @param user the user
     * @param ignoreGroups whether group memberships are ignored
     * @throws IllegalStateException reject to move the user
     */
    public void checkCustomer(UserDto user, boolean ignoreGroups) throws IllegalStateException {
        if (user != null) {
            List<GroupUserRoleDto> memberships = groupUserRoleDao.findAll(user);
            if (memberships != null && !memberships.isEmpty()) {
                // With ignoreGroups the set is immutable and empty, so only the project count can
                // reject the user.
                Set<String> groups = ignoreGroups ? Collections.<String>emptySet() : new TreeSet<String>();
                Set<Integer> projects = new TreeSet<Integer>();
                for (GroupUserRoleDto member : memberships) {
                    GroupDto group = member.getGroup();
                    // Any role in the account group counts as a group membership that blocks
                    // becoming a customer.
                    if (GroupDto.ACCOUNT_GROUP.equals(group)) {
                        if (!ignoreGroups) groups.add(member.getRole().getDescription());
                    }
                    // type 2: project group
                    else if (group.getTypeId() != null && group.getTypeId().intValue() == 2) {
                        if (group.getObjectId() != null) projects.add(group.getObjectId());
                    }
                }
                // Example message: "User 'x' cannot become a Customer, because he is member of the
                // groups [Developer] and member in more than one project [3, 7]". TreeSets keep
                // names and IDs sorted.
                if (!groups.isEmpty() || projects.size() > 1) {
                    StringBuffer msg = new StringBuffer(200);
                    msg.append("User '").append(user.getName()).append("' cannot become a Customer, because he is member");
                    if (!groups.isEmpty()) msg.append(" of the groups ").append(groups);
                    if (projects.size() > 1) {
                        if (!groups.isEmpty()) msg.append(" and member");
                        msg.append(" in more than one project ").append(projects);
                    }
                    throw new IllegalStateException(msg.toString());
                }
            }
        }
    }

    /**
     * Validate the method inputs.
     *
     * @param user
     *            to run the operation
     * @param userManipulated
     *            to manipulate
     */
    protected void validate(UserDto user, UserDto userManipulated) throws IllegalArgumentException {
        if (userManipulated == null) {
            throw new IllegalArgumentException("UserDto must be passed");
        }
        // The name is trimmed and written back, so whitespace-only names are rejected and stored
        // names carry no surrounding blanks.
        String userManipulatedName = StringUtils.trimToNull(userManipulated.getName());

        if (userManipulatedName == null) {
            throw new IllegalArgumentException("Unknown user cannot access user accounts");
        }
        userManipulated.setName(userManipulatedName);
    }

    public List<UserDto> findAll(UserDto user) {
        validateUser(user);
        // Without account_admin an empty list is returned instead of an exception.
        if (!Acl.hasUserPermission(user, "account_admin")) {
            log.warn("User (id: " + user.getId() + ") is not authorized to get all accounts");
            return Collections.emptyList();
        }
        return userDao.findAll(user);
    }

    public UserDto findById(UserDto user, Integer userToFindId) {
        return userDao.findById(user, userToFindId);
    }

    public List<UserDto> findById(UserDto user, Collection<?> userToFindIds) {
        return userDao.findById(user, userToFindIds);
    }

    /**
     * Finds a user by name.
     *
     * @return {@link UserDto} or null if not found
     */
    public UserDto findByName(UserDto user, String userName) {
        UserDto found = userDao.findByName(userName);
        // The name lookup ignores the caller; the result is reloaded through findById with the
        // caller so that lookup decides what the caller gets back.
        return found != null ? findById(user, found.getId()) : null;
    }

    /**
     * Completes a list of members of a given role with
     * user info.
     *
     * @param roleName
     *            the name of the role
     * @return list of users
     */
    public List<UserDto> findByRole(String roleName) {
        // Looks up role members in the account group only.
        return userDao.findByGroupIdAndRoles(GroupDto.ACCOUNT_GROUP.getId(),
                PersistenceUtils.createSingleItemList(roleName), false);
    }

    /**
     * Completes a list of members of a given role within a project with user info.
     *
     * @param user the user who searches
     * @param projectId the project ID to find members of
     * @param roleName the name of the role
     * @return list of users
     */
    public List<UserDto> findByProjectAndRole(UserDto user, Integer projectId, String roleName) {
        return userDao.findByProjectIdAndRoles(user, projectId, PersistenceUtils.createSingleItemList(roleName), true);
    }

    /**
     * Completes a list of members of the "sysadmin" role with user info.
     *
     * @return list of users
     */
    public List<UserDto> findSysAdmins() {
        return findByRole("sysadmin");
    }

    /**
     * Completes a list of members of the "Project Admin" role with user info.
     *
     * @param projectId
     *            the ID of the project
     * @return list of users
     */
    public List<UserDto> findProjectAdminsByProjectId(Integer projectId) {
        // A null searching user is passed to the project lookup.
        return findByProjectAndRole(null, projectId, "Project Admin");
    }

    /**
     * Completes a list of all active members of a given project.
     *
     * @param user
     *            the user who searches
     * @param projectId
     *            the ID of the project
     * @param includeLinkedRoles
     *            whether linked roles are included
     * @return all enabled users
     */
    public List<UserDto> findByProject(UserDto user, Integer projectId, boolean includeLinkedRoles) {
        return userDao.findByProjectId(user, projectId, includeLinkedRoles);
    }

    /**
     * Returns with a filter description of users who have a certain permission or role {@code qualifier} within entity {@code domain}.
     *
     * @param user the user who want to see the filter
     * @param domain the domain of the filter
     * @param qualifier the qualifier a role name or permission name
     * @return see above
     */
    public ObjectFilterDto describeFilter(UserDto user, GroupDto domain, String qualifier) {
        String description = null;
        if (domain != null && domain.getId() != null) {
        	PermissionDto permission = null;
        	RoleDto role = null;

        	// Filters are resolved against the parent group of the given domain.
        	domain = Acl.getParentGroup(domain);
        	// A permission name takes precedence; the qualifier is looked up as a role of the
        	// domain only when no permission has that name.
        	if (StringUtils.isNotBlank(qualifier) &&
        		(permission = permissionDao.findByName(qualifier)) == null) {
        		role = roleDao.findByNameAndGroupId(qualifier, domain.getId());
        	}
        	if (permission != null) {
	            if (GroupDto.ACCOUNT_GROUP.equals(domain)) {
	                description = "Users with \"" + permission.getDescription() + "\" permission";
	            }
	            else {
	                // {0} is left in the text for the caller to fill in with the project.
	                description = "Users with \"" + permission.getDescription() + "\" permission for {0}";
	            }
        	}
        	else if (role != null) {
	            if (GroupDto.ACCOUNT_GROUP.equals(domain)) {
	                description = "Members of group \"" + role.getDescription() + "\"";
	            }
	            else {
	                description = "Members of project {0} in role \"" + role.getDescription() + "\"";
	            }
        	}
        	else {
	            if (GroupDto.ACCOUNT_GROUP.equals(domain)) {
	                description = "Active users";
	            }
	            else {
	                description = "Members of project {0}";
	            }
        	}
        }
        // With no domain or domain ID, the description stays null.
        return new ObjectFilterDto(null, null, domain, description);
    }

    /**
     * Returns with the users who have a certain permission or role {@code qualifier} within the {@code domain}.
     *
     * @param user the user who want to see the filter
     * @param domain the domain of the filter
     * @param qualifier the qualifier a role name or permission name
     * @return see above
     */
    public Collection<UserDto> findUsers(UserDto user, GroupDto domain, String qualifier) {
        Collection<UserDto> result = Collections.emptyList();
        if (domain != null && domain.getId() != null) {
            // As in describeFilter, the parent group is used and a permission name takes
            // precedence over a role name.
            domain = Acl.getParentGroup(domain);
            Collection<RoleDto> roles = null;
            if (StringUtils.isNotBlank(qualifier)) {
                PermissionDto permission = permissionDao.findByName(qualifier);
                if (permission != null) {
                    roles = groupRolePermissionDao.getGroupRolesWithPermissions(domain, PersistenceUtils.createSingleItemList(permission)).keySet();
                }
                else {
                    RoleDto role = roleDao.findByNameAndGroupId(qualifier, domain.getId());
                    if (role != null) roles = PersistenceUtils.createSingleItemList(role);
                }
            }
            // A blank or unknown qualifier, or a permission held by no role, falls back to all
            // activated users for the account group or all members of the project.
            if (roles != null && !roles.isEmpty()) {
                result = userDao.findByGroupIdAndRoles(domain.getId(), roles, true);
            }
            else {
                if (GroupDto.ACCOUNT_GROUP.equals(domain)) {
                    result = Acl.getActivatedUsers();
                }
                else {
                    result = userDao.findByGroupId(domain.getId(), true);
                }
            }
            // When a user is given, the result is reloaded through findById with that user.
            if (user != null && !result.isEmpty()) {
                result = userDao.findById(user, result);
            }
        }
        return result;
    }


    /**
     * Returns with TRUE in case {@code user} is system administrator.
     *
     * @param user to check
     * @return true in case {@code user} is system administrator
     */
    public boolean isSystemAdministrator(UserDto user) {
        return user != null && Acl.hasUserPermission(user, "system_admin");
    }

    /**
     * Returns with TRUE in case {@code user} is account administrator.
     *
     * @param user to check
     * @return true in case {@code user} is account administrator
     */
    public boolean canAdministrateAccounts(UserDto user) {
        return user != null && Acl.hasUserPermission(user, "account_admin");
    }

    /**
     * Returns a reference of the given {@code user} formatted like:
     *
     * <pre>
     * &lt;a href=&quot;[contextPath][user.URLLink]&quot; class=&quot;[loggedinuser|loggedoffuser|disableduser]&quot; title=&quot;[Identification (real) name of the user]&quot;&gt;[alias name of the user]&lt;/a&gt;
     * </pre>
     *
     * @param contextPath
     * @param user
     * @return see the formatted string above
     */
    public String getReference(String contextPath, UserDto user) {
        String refStr = null;
        if (user != null && user.getId() != null) {
            // A partially filled DTO is reloaded so the link has its real name and alias; a user
            // that no longer exists yields null.
            if (StringUtils.isBlank(user.getName()) || StringUtils.isBlank(user.getLastName())) {
                // check if other info is undefined
                user = this.userDao.findById(user.getId());
                if (user == null) return null;
            }
            // The real name and alias are HTML-escaped before being placed in the anchor; a null
            // context path becomes empty.
            String[] params = {
                StringUtils.defaultString(contextPath),
                user.getUrlLink(),
                user.isActivated() ?
                    (user.isLoggedIn() ? "loggedinuser" : "loggedoffuser")
                    : "disableduser",
                StringUtils.defaultString(StringEscapeUtils.escapeHtml(user.getRealName())),
                StringEscapeUtils.escapeHtml(getAliasName(user))
            };

            StringBuffer buf = new StringBuffer(80);
            linkPattern.format(params, buf, new FieldPosition(0));
            refStr = buf.toString();
        }
        return refStr;
    }

    /**
     * Returns the alias name of a given user based on the {@link Config#getAccountLink()} template.
     * Falls back to the name of the user if no template was configured.
     *
     * @param user
     * @return see above
     */
    public String getAliasName(UserDto user) {
        String link = Config.getAccountLink();

        String label = null;
        if (StringUtils.isNotBlank(link)) {
            // The template may use any of these fields, so a DTO missing any of them is reloaded
            // from the database first.
            boolean toResolve = (user.getName() == null || user.getEmail() == null
                                        || user.getLastName() == null || user.getFirstName() == null
                                        || user.getCompany() == null || user.getCity() == null);
            if (toResolve) {
                // check if other info is undefined
                user = this.userDao.findById(user.getId());
            }
            VelocityContext ctx = new VelocityContext();
            ctx.put("id", user.getId());
            ctx.put("account", user.getName());
            ctx.put("email", user.getEmail());
            ctx.put("lastName", user.getLastName());
            ctx.put("firstName", user.getFirstName());
            ctx.put("company", user.getCompany());
            ctx.put("city", user.getCity());

            label = this.templateRenderer.render(link, ctx);
        }
        else {
            // Without a configured template the login name is the alias.
            label = user.getName();
        }
        return label;
    }

    /**
     * Finds all active users by e-mail.
     *
     * @param email the email of the user to find
     * @return list of active users with the given email
     */
    public List<UserDto> findActiveUsersByEmail(String email) {
        List<UserDto> activeUsers = Collections.emptyList();
        // The DAO matches by name or e-mail, so the results are filtered again to activated users
        // whose e-mail list contains the exact address.
        List<UserDto> users = this.userDao.findByNameOrEmail(null, email);
        if (users != null && !users.isEmpty()) {
        	activeUsers = new ArrayList<UserDto>(users.size());
        	for (UserDto userByEmail : users) {
        		if (userByEmail.isActivated()) {
	        		List<String> userEmails = userByEmail.getEmails();
	        		if (userEmails.contains(email)) activeUsers.add(userByEmail);
        		}
        	}
        }
        return activeUsers;
    }

    /**
     * Computes the date formats for the user.
     *
     * @param user
     */
    private void computeDateFormats(UserDto user) {
        // Without a time zone the server default is used, in its short English name for the
        // current daylight-saving state.
        if (user.getTimeZone() == null) {
            TimeZone tz = TimeZone.getDefault();
            Date today = new Date();
            String timezone = tz.getDisplayName(tz.inDaylightTime(today), TimeZone.SHORT, Locale.ENGLISH);
            user.setTimeZonePattern(timezone);
        }

        if (user.getDateFormat() == null) {
            user.setDateFormatPattern(Config.getDateFormat());
        }

        if (user.getDateTimeFormatPattern() == null) {
            user.setDateTimeFormatPattern(Config.getDateTimeFormat());
        }

        // The date-time pattern is always derived from the date pattern and replaces any value set
        // above. Example: "dd MMM yyyy z" becomes "dd MMM yyyy HH:mm z", and "yyyy-MM-dd" becomes
        // "yyyy-MM-dd HH:mm".
        String dateFormat = user.getDatePattern();
        String dateTimeFormat = null;
        if(dateFormat.endsWith("z")) {
            int off = dateFormat.indexOf("z");
            dateTimeFormat = dateFormat.substring(0, off).trim();
            dateTimeFormat += " HH:mm z";
        } else {
            dateTimeFormat = dateFormat + " HH:mm";
        }
        user.setDateFormatPattern(dateFormat);
        user.setDateTimeFormatPattern(dateTimeFormat);
    }

    /**
     * Updates all managed repositories on the given users' membership change.
     *
     * @param rolesPerGroup the given users' membership changes
     */
    private void updateManagedRepositories(Map<GroupDto,Set<RoleDto>> rolesPerGroup) {
        // A null or empty map means nothing changed, so the repositories are not touched.
        if (rolesPerGroup == null || rolesPerGroup.isEmpty()) return;

        Map<Integer, Collection<RoleDto>> projRoles = new HashMap<Integer, Collection<RoleDto>>(rolesPerGroup.size());
        for (Map.Entry<GroupDto, Set<RoleDto>> entry : rolesPerGroup.entrySet()) {
            GroupDto group = entry.getKey();
            // only group types 1 and 2 are relevant for the repositories
            switch (group.getTypeId().intValue()) {
	            case 1 :
	            case 2 :
	            	  projRoles.put(group.getObjectId(), entry.getValue());
	                break;
	            default :
		              break;
            }
        }
        if (!projRoles.isEmpty()) {
        	// The same membership change is pushed to the SVN, HG and GIT repository
        	// configurations.
        	ManagedRespositoryConfiguration svnCfg = ManagedRespositoryConfiguration.getInstance("SVN");
        	svnCfg.updateMembers(projRoles);
        	ManagedRespositoryConfiguration hgCfg = ManagedRespositoryConfiguration.getInstance("HG");
        	hgCfg.updateMembers(projRoles);
        	ManagedRespositoryConfiguration gitCfg = ManagedRespositoryConfiguration.getInstance("GIT");
        	gitCfg.updateMembers(projRoles);
        }
    }

    /** Spring setter method for UserDao */
	public void setUserDao(UserDao dao) {
		this.userDao = dao;
	}

    /** Spring setter method for RoleDao */
	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

    /** Spring setter method for PermissionDao */
	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

    /** Spring setter method for GroupUserRoleDao */
	public void setGroupUserRoleDao(GroupUserRoleDao groupUserRoleDao) {
		this.groupUserRoleDao = groupUserRoleDao;
	}

    /** Spring setter method for GroupRolePermissionDao */
	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
        this.groupRolePermissionDao = groupRolePermissionDao;
    }

 	/** Spring setter method for DataAccessSupport */
	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		this.dataAccessSupport = dataAccessSupport;
	}

 	/** Spring setter method for LicenseCode */
	public void setLicenseCode(LicenseCode code) {
		this.licenseCode = code;
	}

 	/** Spring setter method for EventMulticaster */
	public void setEventMulticaster(EventMulticaster multicaster) {
		this.eventMulticaster = multicaster;
	}

   /** Spring setter method for GeoLocation */
	public void setGeoLocation(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
	}

	/**
     * Spring setter method for TemplateRenderer.
     *
     * @param templateRenderer
     */
    public void setTemplateRenderer(TemplateRenderer templateRenderer) {
        this.templateRenderer = templateRenderer;
    }

    /** Spring setter method for Indexer */
    public void setIndexer(Indexer indexer) {
        this.indexer = indexer;
    }

    /**
     * Spring setter method for ApacheAuthenticationWriter.
     *
     * @param apacheAuthenticationWriter the new value
     */
    public void setApacheAuthenticationWriter(ApacheAuthenticationWriter apacheAuthenticationWriter) {
        this.apacheAuthenticationWriter = apacheAuthenticationWriter;
    }

    /**
     * Spring setter method for SshAuthorizedKeyWriter.
     *
     * @param sshAuthorizedKeyWriter the new value
     */
    public void setSshAuthorizedKeyWriter(SshAuthorizedKeyWriter sshAuthorizedKeyWriter) {
        this.sshAuthorizedKeyWriter = sshAuthorizedKeyWriter;
    }
}
