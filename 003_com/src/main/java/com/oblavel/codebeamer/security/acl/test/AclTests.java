/*
 * Exercises the ACL layer against a live persistence setup: one project, its project group, a
 * "Project Admin" role and a shared test user are built once in setUpBeforeClass and kept in
 * static fields that every test method reads. The tests then check group-parent resolution,
 * permission lookups, role assignment and removal, login-state flags and the grouped user/role
 * listings. getUser() and getRole() create their objects lazily and cache them, so the first
 * caller decides when they reach the database. testSetUserRole deletes the shared role and nulls
 * it, so later callers of getRole() get a new role with no permissions.
 */
package com.oblavel.codebeamer.security.acl.test;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.UserComparator;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AclTests extends AbstractPersistenceTests {
	/**
	 * Static so the fixture built once per class is visible to every test instance; all four stay
	 * null until setUpBeforeClass or the lazy getters assign them.
	 */
	private static ProjectDto project = null;
	private static GroupDto projectGroup = null;
	private static UserDto user = null;
	private static RoleDto role = null;
	
	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();
		
		// create project
		project = TestObjectFactory.createProject();
		// getUser() is called here first, which creates and caches the static user; the later
		// calls that pass the field user directly rely on this having run.
		project.setCreatedBy(getUser());
		projectDao.create(project);
		
		// create project group (group type 2 = project)
		projectGroup = Acl.createGroup(project.getId(), 2, project.getId(), "desc-1");
		assertNotNull(Acl.findGroup(projectGroup.getId()));
		
		// Creating a type-2 group is expected to write the group id back onto the stored project,
		// so the project is reloaded rather than checked in memory.
		ProjectDto foundProject = projectDao.findById(project.getId());
		assertNotNull(foundProject);
		assertNotNull(foundProject.getGroupId());
		assertEquals(projectGroup.getId(), foundProject.getGroupId());
		
		// create project admin role
		RoleDto projectAdminRole = new RoleDto(null, "Project Admin");
		// The role gets exactly one permission, project_admin, looked up by name; a missing name
		// would put a null element into this list.
		List<PermissionDto> projectAdminPermissions = Arrays.asList(permissionDao.findByName("project_admin"));
		Acl.createRole(projectGroup, projectAdminRole, projectAdminPermissions);
		
		projectAdminRole = Acl.findRole("Project Admin", projectGroup);
		assertNotNull(projectAdminRole);
		
		List<RoleDto> userRoles = Acl.getUserGroupRoles(user, projectGroup);
		assertEquals(0, userRoles.size());
		
		// The role is set twice with the size checked after each call: the second assignment must
		// not add a duplicate, so the count stays at 1.
		Acl.setUserRole(user, projectAdminRole, projectGroup);
		
		userRoles = Acl.getUserGroupRoles(user, projectGroup);
		assertEquals(1, userRoles.size());
		
		Acl.setUserRole(user, projectAdminRole, projectGroup);
		
		userRoles = Acl.getUserGroupRoles(user, projectGroup);
		assertEquals(1, userRoles.size());
		
		// check permissions
		List<GroupRolePermissionDto> perms = groupRolePermissionDao.findByGroupAndRoleId(projectGroup.getId(), projectAdminRole.getId());
		assertFalse("no permissions", perms.isEmpty());
		
		// The cached user now holds a role in a type-2 group, so listing that user's type-2 groups
		// must return at least the project group.
		assertFalse("no projects", Acl.getUserGroups(getUser(), 2).isEmpty());
		
		// create tracker
		Acl.createGroup(project.getId(), 3, new Integer(Math.abs(TestObjectFactory.nextRandomInt())), "trc-1");
		
		// get tracker and check group
		Collection<GroupDto> trackerGroups = Acl.getUserGroups(user, 3, project.getId(), null, false);
		assertFalse("no trackers", trackerGroups.isEmpty());
		assertFalse(Acl.getUserGroups(getUser(), 3).isEmpty());
		
		// create forum
		Acl.createGroup(project.getId(), 4, new Integer(Math.abs(TestObjectFactory.nextRandomInt())), "frm-1");
		
		// get forum group
		Collection<GroupDto> forumGroups = Acl.getUserGroups(user, 4, project.getId(), null, false);
		assertFalse("no forums", forumGroups.isEmpty());
		assertFalse(Acl.getUserGroups(getUser(), 4).isEmpty());
		
		// Checked two ways, once for the whole group and once narrowed to the admin role; in the
		// narrowed map the members_admin permission must still have a role set.
		Map<PermissionDto, Set<RoleDto>> possiblePermissions = groupRolePermissionDao.findSupportedPermissions(projectGroup);
		assertNotNull(possiblePermissions);
		assertFalse(possiblePermissions.isEmpty());
		
		possiblePermissions = groupRolePermissionDao.findSupportedPermissions(projectGroup.getId(), projectAdminRole.getId());
		assertNotNull(possiblePermissions);
		assertFalse(possiblePermissions.isEmpty());
		
		Set<RoleDto> grantedRoles = possiblePermissions.get(Acl.findPermission("members_admin"));
		assertNotNull(grantedRoles);
	}
	
	@Override
	protected void tearDownAfterClass() throws Exception {
		// The guard covers a setup that failed before the project was created or before it got an
		// id.
		super.tearDownAfterClass();
		
		if (project != null && project.getId() != null) {
			projectDao.delete(project.getId());
		}
	}
	
	/**
	 * Walks one GroupDto through four states: no type and type 1 both resolve to ACCOUNT_GROUP,
	 * type 2 with the project id as object id resolves to the project group, and an id with type
	 * and object cleared resolves by id alone.
	 */
	public void testParentGroup() {
		GroupDto group = new GroupDto();
		assertEquals(GroupDto.ACCOUNT_GROUP, Acl.getParentGroup(group));
		group.setTypeId(1);
		assertEquals(GroupDto.ACCOUNT_GROUP, Acl.getParentGroup(group));
		group.setTypeId(2);
		group.setObjectId(project.getId());
		assertEquals(projectGroup, Acl.getParentGroup(group));
		group.setId(projectGroup.getId());
		group.setTypeId(null);
		group.setObjectId(null);
		assertEquals(projectGroup, Acl.getParentGroup(group));
		assertEquals(projectGroup, Acl.getParentGroup(projectGroup));
	}
	
	/**
	 * A null user and a null type both yield no groups; type 2 returns the project group, but
	 * filtering it by issue_view is expected to drop it, while type-3 groups are found with or
	 * without the project filter and with that permission.
	 */
	public void testGrantedGroups() {
		Collection<GroupDto> groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(null, null);
		assertTrue(groups.isEmpty());
		groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(getUser(), null);
		assertTrue(groups.isEmpty());
		groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(getUser(), new Integer(2));
		assertFalse(groups.isEmpty());
		
		PermissionDto trackerPermission = Acl.findPermission("issue_view");
		List permissions = new ArrayList(1);
		permissions.add(trackerPermission);
		groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(getUser(), new Integer(2), null, permissions);
		assertTrue(groups.isEmpty());
		groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(getUser(), new Integer(3), project.getId());
		assertFalse(groups.isEmpty());
		groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(getUser(), new Integer(3), null);
		assertFalse(groups.isEmpty());
		groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(getUser(), new Integer(3), null, permissions);
		assertFalse(groups.isEmpty());
		groups = groupRolePermissionDao.findObjectsWhereUserHasPermission(getUser(), new Integer(3), project.getId(), permissions);
		assertFalse(groups.isEmpty());
	}
	
	public void testGlobal() {
		// Only checks that global role and permission lists are non-empty; the
		// default-account-role branch runs only when such roles are configured.
		Collection roles = Acl.getRoles();
		assertFalse(roles.isEmpty());
		
		Collection permissions = Acl.getPermissions();
		assertFalse(permissions.isEmpty());
		
		List defaultAccountRoles = Acl.getDefaultNewAccountRoles();
		assertNotNull(defaultAccountRoles);
		
		if (!defaultAccountRoles.isEmpty()) {
			RoleDto defaultAccountRole = (RoleDto)defaultAccountRoles.get(0);
			assertNotNull(defaultAccountRole);
			assertNotNull(defaultAccountRole.getId());
			assertNotNull(Acl.findRole(defaultAccountRole.getId()));
		}
	}
	
	/**
	 * Uses the shared static user, so the logged-in flag left on it here stays set for any test
	 * that runs later in the same class.
	 */
	public void testUserLoggedIn() {
		UserDto testUser = getUser();
		assertFalse(testUser.isLoggedIn());
		testUser.setAuthentication(true);
		assertTrue(testUser.isLoggedIn());
		testUser.setLoggedIn(false);
		assertFalse(testUser.isLoggedIn());
		testUser.setAuthentication(true);
		assertTrue(testUser.isLoggedIn());
		
		Date lastLogin = testUser.getLastLogin();
		assertNotNull(lastLogin);
		
		// A fresh user object is given the existing id and last login and then written with
		// update, so the stored row takes that object's fields.
		UserDto testUser2 = TestObjectFactory.createUser();
		testUser2.setId(testUser.getId());
		testUser2.setLastLogin(lastLogin);
		userDao.update(testUser2);
		
		testUser2 = Acl.findUser(testUser.getId());
		assertNotNull(testUser2);
		assertTrue(testUser.isLoggedIn());
	}
	
	public void testHasUserPermission() {
		// A null user with the "~" role name is expected to pass, while the same check for a newly
		// created user at the next call is expected to fail.
		assertTrue(Acl.isUserInRole(null, "~", null));
		
		RoleDto projectAdminRole = Acl.findRole("Project Admin", projectGroup);
		
		List groupRolePermissions = Acl.getGroupRolePermissions(getProjectGroup(), projectAdminRole);
		assertNotNull(groupRolePermissions);
		assertFalse(groupRolePermissions.isEmpty());
		
		PermissionDto permission = Acl.findPermission("document_open");
		assertNotNull(permission);
		List permissions = new ArrayList();
		permissions.add(permission);
		
		// A separate user is created so the permission states below start from nothing and are not
		// affected by the shared user's admin role.
		UserDto testUser = TestObjectFactory.createUser();
		userDao.create(testUser);
		
		assertFalse(Acl.isUserInRole(testUser, "~", null));
		
		// user should not have anything at this point:
		assertFalse(Acl.hasUserAnyPermission(testUser, null));
		assertFalse(Acl.hasUserPermission(testUser, permission, null));
		assertFalse(Acl.hasUserPermission(testUser, permissions, (GroupDto) null));
		assertFalse(Acl.hasUserPermission(testUser, permissions, (List) null));
		assertFalse(Acl.hasUserAnyPermission(testUser, getProjectGroup()));
		assertFalse(Acl.hasUserPermission(testUser, permission, getProjectGroup()));
		assertFalse(Acl.hasUserPermission(testUser, permissions, getProjectGroup()));
		
		Collection<GroupRolePermissionDto> userGroupPermissions = Acl.getUserGroupPermissions(testUser, getProjectGroup());
		assertNotNull(userGroupPermissions);
		assertTrue(userGroupPermissions.isEmpty());
		
		// set role without any permission
		Acl.setUserRole(testUser, getRole(), getProjectGroup());
		
		// user should not have anything at this point either:
		assertFalse(Acl.hasUserAnyPermission(testUser, getProjectGroup()));
		assertFalse(Acl.hasUserPermission(testUser, permission, getProjectGroup()));
		assertFalse(Acl.hasUserPermission(testUser, permissions, getProjectGroup()));
		
		// set specific permission for group-role
		Acl.setGroupRolePermission(getProjectGroup(), getRole(), permissions);
		
		// user should have permissions at this point
		assertTrue(Acl.hasUserAnyPermission(testUser, getProjectGroup()));
		assertTrue(Acl.hasUserPermission(testUser, permission, getProjectGroup()));
		assertTrue(Acl.hasUserPermission(testUser, permissions, getProjectGroup()));
		
		userGroupPermissions = Acl.getUserGroupPermissions(testUser, getProjectGroup());
		assertNotNull(userGroupPermissions);
		assertFalse(userGroupPermissions.isEmpty());
		
		// remove all permissions
		Acl.setGroupRolePermission(getProjectGroup(), getRole(), new ArrayList());
		
		// user should not have anything at this point
		assertFalse(Acl.hasUserAnyPermission(testUser, getProjectGroup()));
		assertFalse(Acl.hasUserPermission(testUser, permission, getProjectGroup()));
		assertFalse(Acl.hasUserPermission(testUser, permissions, getProjectGroup()));
		
		userGroupPermissions = Acl.getUserGroupPermissions(testUser, getProjectGroup());
		assertNotNull(userGroupPermissions);
		assertTrue(userGroupPermissions.isEmpty());
		
		// clean up
		userDao.delete(testUser);
	}
	
	public void testSetUserRole() {
		UserDto testUser = TestObjectFactory.createUser();
		userDao.create(testUser);
		
		assertFalse(Acl.isUserInGroup(testUser, getProjectGroup()));
		assertFalse(Acl.isUserInRole(testUser, getRole(), getProjectGroup()));
		
		List users = PersistenceUtils.grabIds(Acl.getGroupUsers(getProjectGroup()));
		assertFalse(users.contains(testUser.getId()));
		
		// Called both before the role change and after the role is removed, so the notification
		// update runs against both group memberships.
		Acl.updateProjectNotifications(getProjectGroup());
		Acl.setUserRole(testUser, getRole(), getProjectGroup());
		
		assertTrue(Acl.isUserInGroup(testUser, getProjectGroup()));
		assertTrue(Acl.isUserInRole(testUser, getRole(), getProjectGroup()));
		
		users = PersistenceUtils.grabIds(Acl.getGroupUsers(getProjectGroup()));
		assertTrue(users.contains(testUser.getId()));
		
		List roles = PersistenceUtils.grabIds(Acl.getGroupRoles(getProjectGroup()));
		assertTrue(roles.contains(getRole().getId()));
		assertNotNull(Acl.findRole(getRole().getName(), getProjectGroup()));
		
		// clean up
		Acl.removeUserRole(testUser, getRole(), getProjectGroup());
		
		assertFalse(Acl.isUserInGroup(testUser, getProjectGroup()));
		assertFalse(Acl.isUserInRole(testUser, getRole(), getProjectGroup()));
		
		users = PersistenceUtils.grabIds(Acl.getGroupUsers(getProjectGroup()));
		assertFalse(users.contains(testUser.getId()));
		
		// Deletes the shared role and clears the static field, so a later getRole() creates a
		// fresh role.
		Acl.removeRole(role);
		
		assertNull(Acl.findRole(role.getId()));
		role = null;
		
		Acl.updateProjectNotifications(getProjectGroup());
	}
	
	public void testGetUsersWithRoles() {
		RoleDto sysAdmin = Acl.findRole("sysadmin");
		assertNotNull(sysAdmin);
		
		// A null group must give the same members as ACCOUNT_GROUP, so null is treated as the
		// account-wide scope.
		List<UserDto> members = Acl.getUsersWithRole(GroupDto.ACCOUNT_GROUP, sysAdmin);
		assertNotNull(members);
		assertFalse(members.isEmpty());
		
		List<UserDto> members2 = Acl.getUsersWithRole(null, sysAdmin);
		assertNotNull(members2);
		
		assertEqualCollections(members, members2);
	}
	
	public void testGroupUsersRoles() {
		Comparator<UserDto> sorter = new UserComparator();
		// With true the result has one map per user with "user" and "roles" keys; with false it
		// has one map per role with "role" and "members" keys.
		List<Map<String, Object>> groupUserRoles = Acl.getGroupUsersRoles(getProjectGroup(), true, null, sorter);
		assertNotNull(groupUserRoles);
		assertFalse(groupUserRoles.isEmpty());
		
		for (Map<String, Object> userData : groupUserRoles) {
			UserDto usr = (UserDto) userData.get("user");
			
			assertNotNull(usr);
			assertNotNull(usr.getId());
			assertNotNull(usr.getName());
			
			Set<RoleDto> usrRoles = (Set<RoleDto>) userData.get("roles");
			assertNotNull(usrRoles);
			assertFalse(usrRoles.isEmpty());
			
			for (RoleDto rl : usrRoles) {
				assertNotNull(rl);
				assertNotNull(rl.getId());
				assertNotNull(rl.getName());
			}
		}
		
		// A filter string that matches no user empties the per-user list, but the per-role list at
		// the later call stays non-empty, so roles are listed even when no member passes the
		// filter.
		groupUserRoles = Acl.getGroupUsersRoles(getProjectGroup(), true, "NEVER - EVER", sorter);
		assertNotNull(groupUserRoles);
		assertTrue(groupUserRoles.isEmpty());
		
		groupUserRoles = Acl.getGroupUsersRoles(getProjectGroup(), false, null, sorter);
		assertNotNull(groupUserRoles);
		assertFalse(groupUserRoles.isEmpty());
		
		for (Map<String, Object> roleData : groupUserRoles) {
			RoleDto projectRole = (RoleDto) roleData.get("role");
			assertNotNull(projectRole);
			assertNotNull(projectRole.getId());
			assertNotNull(projectRole.getName());
			
			Set<UserDto> members = (Set<UserDto>) roleData.get("members");
			// Members may be empty here; only non-null is required, unlike the roles set in the
			// per-user branch.
			assertNotNull(members);
			
			for (UserDto usr : members) {
				assertNotNull(usr);
				assertNotNull(usr.getId());
				assertNotNull(usr.getName());
			}
		}
		
		groupUserRoles = Acl.getGroupUsersRoles(getProjectGroup(), false, "NEVER - EVER", sorter);
		assertNotNull(groupUserRoles);
		assertFalse(groupUserRoles.isEmpty());
	}
	
	private GroupDto getProjectGroup() {
		return projectGroup;
	}
	
	/**
	 * Lazily creates and stores the one shared user; it is never reset, so every test in the class
	 * sees the same record.
	 */
	private UserDto getUser() {
		if (user == null) {
			user = TestObjectFactory.createUser();
			userDao.create(user);
		}
		
		return user;
	}
	
	/**
	 * Lazily creates a role with no permissions and checks it can be found by id; testSetUserRole
	 * nulls the field after deleting it, so the next call creates a new one.
	 */
	private RoleDto getRole() {
		if (role == null) {
			role = TestObjectFactory.createRole();
			roleDao.create(role);
			assertNotNull(Acl.findRole(role.getId()));
		}
		
		return role;
	}
}
