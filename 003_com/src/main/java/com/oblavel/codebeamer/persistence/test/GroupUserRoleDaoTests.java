/*
 * Integration tests for the group, user and role persistence layer, run against the project
 * fixture that the base class supplies. Before each test onSetUp creates a fresh custom role, and
 * onTearDown deletes it afterwards, so every test can assign that role to users in the project
 * group. The main test runs one ordered sequence: it creates assignments, checks the role and user
 * lookups, adds group-role permissions, queries permission members, then removes the assignments.
 * A bulk test times the insert of 400 assignments and checks the user counts, deleting its users
 * in a finally block. A helper creates one user-role assignment for the empty-roles lookup test.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermissionRoleMemberDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * GroupUserRoleDao Test.
 * 
 */
public class GroupUserRoleDaoTests extends AbstractProjectPersistenceTests {
    /**
     * Records the generated role id and the bulk-insert timing.
     */
    private final static Logger logger = Logger.getLogger(GroupUserRoleDaoTests.class);

    /**
     * Stays null until onSetUp creates it, which is why onTearDown checks for null before
     * deleting.
     */
    private RoleDto customRole = null;

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        // Relies on super.onSetUp having built the project fixture.
        assertNotNull(getProjectGroup());

        customRole = TestObjectFactory.createRole();

        // create new record
        roleDao.create(customRole);
        // create stores the generated id on the passed object, and these checks require a positive
        // id.
        assertNotNull(customRole.getId());
        assertTrue(customRole.getId().intValue() > 0);

        logger.info("New role-id: " + customRole.getId());
    }

    @Override
    protected void onTearDown() throws Exception {
        super.onTearDown();

        // Skips the delete if setup failed before the role was persisted; the assertNull confirms
        // the delete took effect.
        if (customRole != null && customRole.getId() != null) {
            roleDao.delete(customRole.getId());
            assertNull(roleDao.findById(customRole.getId()));
        }
    }

    /**
     * Runs one long ordered scenario in which later steps depend on the assignments and
     * permissions made by earlier ones, and execTestFindByRoleId is called in the middle while
     * those assignments exist.
     */
    public void testCreateAndFindGroupUserRole() {
        // Baseline role count for the group, compared again after the insert.
        List<RoleDto> roles = roleDao.findByGroupId(getProjectGroup().getId());
        assertFalse(roles.isEmpty());

        GroupUserRoleDto groupUserRole = new GroupUserRoleDto();
        groupUserRole.setRole(customRole);
        groupUserRole.setGroup(getProjectGroup());
        groupUserRole.setUser(getProjectAdmin());

        GroupUserRoleDto anotherGroupUserRole = new GroupUserRoleDto();
        anotherGroupUserRole.setRole(customRole);
        anotherGroupUserRole.setGroup(getProjectGroup());
        anotherGroupUserRole.setUser(getCustomer());

        List<GroupUserRoleDto> groupUserRoles = new ArrayList<GroupUserRoleDto>();
        groupUserRoles.add(groupUserRole);
        groupUserRoles.add(anotherGroupUserRole);

        // Both rows use the same customRole, so the group's role count grows by exactly one even
        // though two assignments are written.
        groupUserRoleDao.create(getProjectGroup().getId(), groupUserRoles);

        List<RoleDto> roles2 = roleDao.findByGroupId(getProjectGroup().getId());
        assertEquals(roles.size() + 1, roles2.size());
        RoleDto role = roles2.get(0);
        assertNotNull(role);

        List<UserDto> users = userDao.findByGroupId(getProjectGroup().getId());
        // Expects exactly two users in the group, the admin and the customer just assigned.
        assertEquals(groupUserRoles.size(), users.size());
        UserDto user = users.get(0);
        assertNotNull(user.getId());

        List<RoleDto> projectRoles = roleDao.findByProjectId(getProject().getId());
        assertFalse(projectRoles.isEmpty());
        // The project's roles must match the group's roles after the insert.
        assertEquals(roles2.size(), projectRoles.size());

        List<RoleDto> groupRoles = roleDao.findByGroupId(getProjectGroup().getId());
        assertEquals(projectRoles.size(), groupRoles.size());
        role = groupRoles.get(0);
        assertNotNull(role.getId());

        // From here on, roles holds the admin's roles in the group, and it is reused for the
        // permission queries, the update and the delete. The size check requires at least one role
        // besides customRole.
        roles = roleDao.findByGroupAndUserId(getProjectGroup().getId(), getProjectAdmin().getId());
        assertNotNull(roles);
        assertTrue(roles.size() > 1);
        role = roles.get(0);
        assertNotNull(role);
        assertNotNull(role.getId());

        Map<RoleDto, Set<UserDto>> groupUsersAndRoles = groupUserRoleDao.findByGroupId(getProjectGroup()
                .getId());
        assertNotNull(groupUsersAndRoles);
        assertFalse(groupUsersAndRoles.isEmpty());

        //Project Permission Default values
        Map<String, List<GroupRolePermissionDto>> projectPermissions = groupRolePermissionDao
                .findDefaultsByGroupTypeId(new Integer(2));
        assertNotNull(projectPermissions);
        assertFalse(projectPermissions.isEmpty());
        List<GroupRolePermissionDto> rolePermissions = projectPermissions.values().iterator().next();
        GroupRolePermissionDto groupRolePermission = rolePermissions.get(0);

        List<GroupRolePermissionDto> permissions = groupRolePermissionDao.findByGroupAndRoleId(
                getProjectGroup().getId(), roles);
        assertNotNull(permissions);
        assertFalse(permissions.isEmpty());
        rolePermissions = projectPermissions.values().iterator().next();
        groupRolePermission = rolePermissions.get(0);

        PermissionDto documentAddPermission = permissionDao.findByName("document_add");
        assertNotNull(documentAddPermission);

        PermissionDto documentEditPermission = permissionDao.findByName("document_edit");
        assertNotNull(documentEditPermission);

        // customRole is brand new, so it starts with no permissions.
        List<GroupRolePermissionDto> resultBeforeInsert = groupRolePermissionDao.findByGroupAndRolePermissionId(
                getProjectGroup().getId(), customRole.getId(), documentAddPermission.getId());
        assertTrue(resultBeforeInsert.isEmpty());

        assertTrue(groupRolePermissionDao.findByGroupAndRoleId(getProjectGroup().getId(), customRole.getId())
                .isEmpty());

        groupRolePermission = new GroupRolePermissionDto();
        groupRolePermission.setRole(customRole);
        groupRolePermission.setGroup(getProjectGroup());
        groupRolePermission.setPermission(documentAddPermission);
        groupRolePermissionDao.create(groupRolePermission);

        List<GroupRolePermissionDto> resultAfterFirstInsert = groupRolePermissionDao
                .findByGroupAndRolePermissionId(getProjectGroup().getId(), customRole.getId(),
                    documentAddPermission.getId());
        assertEquals(1, resultAfterFirstInsert.size());
        assertEquals(1, groupRolePermissionDao.findByGroupAndRoleId(getProjectGroup().getId(),
                customRole.getId()).size());

        // Reusing the same DTO with a different permission and creating it again adds a second
        // row, so the role then holds document_add and document_edit.
        groupRolePermission.setPermission(documentEditPermission);
        groupRolePermissionDao.create(groupRolePermission);

        assertEquals(2, groupRolePermissionDao.findByGroupAndRoleId(getProjectGroup().getId(),
                customRole.getId()).size());

        // Looks up document_edit across all of the admin's roles; the row just created for
        // customRole guarantees a non-empty result.
        permissions = groupRolePermissionDao.findByGroupAndRolePermissionId(getProjectGroup().getId(),
                roles, groupRolePermission.getPermission().getId());
        assertNotNull(permissions);
        assertFalse(permissions.isEmpty());
        groupRolePermission = permissions.get(0);
        assertNotNull(groupRolePermission);
        assertNotNull(groupRolePermission.getRole().getId());

        execTestFindByRoleId();

        // The permission list becomes [forum_view, document_add] for the customer role alone, and
        // the result must have one entry per permission, two in all; the add on the next line
        // shows the single-item list is mutable.
        List<RoleDto> customerRoles = PersistenceUtils.createSingleItemList(getProjectCustomerRole());
        PermissionDto forumPermission = permissionDao.findByName("forum_view");
        List<PermissionDto> customerPermissions = PersistenceUtils.createSingleItemList(forumPermission);
        customerPermissions.add(documentAddPermission);
        List<ProjectPermissionRoleMemberDto> result = groupUserRoleDao.findProjectPermissionRoleMembers(
                getProject().getId(), customerPermissions, customerRoles);
        assertEquals(customerPermissions.size(), result.size());

        // The customer role must yield no members for project_admin.
        PermissionDto projectAdminPermission = permissionDao.findByName("project_admin");
        List<PermissionDto> projectAdminPermissions = PersistenceUtils.createSingleItemList(projectAdminPermission);
        result = groupUserRoleDao.findProjectPermissionRoleMembers(getProject().getId(),
                projectAdminPermissions, customerRoles);
        assertEquals(0, result.size());

        // Updating the admin's roles to just [document_add] leaves customRole with one permission
        // instead of two, so update replaces the set and drops document_edit.
        groupRolePermissionDao.update(getProjectGroup().getId(), roles,
            PersistenceUtils.createSingleItemList(documentAddPermission));

        assertEquals(1, groupRolePermissionDao.findByGroupAndRoleId(getProjectGroup().getId(),
                customRole.getId()).size());

        // Removes every pairing of the group's users with the admin's roles, after which the admin
        // has no roles left in the group.
        groupUserRoleDao.delete(getProjectGroup().getId(), users, roles);
        roles = roleDao.findByGroupAndUserId(getProjectGroup().getId(), getProjectAdmin().getId());
        assertTrue(roles.isEmpty());

        // Calls with null user or role lists must complete without throwing; roles is empty at
        // this point.
        groupUserRoleDao.delete(getProjectGroup().getId(), null, roles);
        groupUserRoleDao.delete(getProjectGroup().getId(), users, null);
        groupUserRoleDao.delete(getProjectGroup().getId(), null, null);
    }

    /**
     * Bulk check: creates 400 new users with the project customer role, inserts the assignments in
     * one call and logs how long it took.
     */
    public void testWithLotOfData() {
        List<UserDto> originalUsers = userDao.findByGroupId(getProjectGroup().getId());

        List<GroupUserRoleDto> groupUserRoles = new ArrayList<GroupUserRoleDto>();
        List<UserDto> users = new ArrayList<UserDto>();

        // The finally block deletes the created users even if an assertion fails.
        try {
            for (int i = 0; i < 400; ++i) {
                UserDto user = TestObjectFactory.createUser();
                userDao.create(user);
                users.add(user);

                GroupUserRoleDto groupUserRole = new GroupUserRoleDto();
                groupUserRole.setRole(getProjectCustomerRole());
                groupUserRole.setGroup(getProjectGroup());
                groupUserRole.setUser(user);

                groupUserRoles.add(groupUserRole);
            }

            long beginTime = System.currentTimeMillis();

            groupUserRoleDao.create(getProjectGroup().getId(), groupUserRoles);

            long endTime = System.currentTimeMillis();

            NumberFormat fmt = NumberFormat.getInstance();
            // Elapsed milliseconds are divided by 1000 as a float, so 2500 ms logs as 2.5 seconds.
            logger.info("Creating " + fmt.format(groupUserRoles.size()) + " records took "
                    + ((endTime - beginTime) / (float)1000.0) + " seconds");

            // Read before the delete, so it reflects the count right after the insert: original
            // plus 400.
            List<UserDto> foundUsers = userDao.findByGroupId(getProjectGroup().getId());
            
            // Removes only the customer-role assignments of the new users, which should bring the
            // group back to its original user count.
            groupUserRoleDao.delete(getProjectGroup().getId(),users,PersistenceUtils.createSingleItemList(getProjectCustomerRole()));
            
            assertEquals(originalUsers.size() + groupUserRoles.size(), foundUsers.size());
            
            List<UserDto> foundUsers2 = userDao.findByGroupId(getProjectGroup().getId());
            
            assertEquals(originalUsers.size(), foundUsers2.size());
        } finally {
            userDao.delete(users);
        }
    }

    /**
     * Null or -1 single ids yield null, while a null list or [-1] yields an empty list rather than
     * null. Both the customer and admin roles resolve to the project group.
     */
    private void execTestFindByRoleId() {
        assertNull(groupDao.findByRoleId((Integer)null));
        assertNull(groupDao.findByRoleId(new Integer(-1)));

        List<Integer> empty = null;
        List<GroupDto> result = groupDao.findByRoleId(empty);
        assertNotNull(result);
        assertEquals(0, result.size());

        empty = new ArrayList<Integer>();
        empty.add(new Integer(-1));
        result = groupDao.findByRoleId(empty);
        assertNotNull(result);
        assertEquals(0, result.size());

        GroupDto projectGroup = groupDao.findByRoleId(getProjectCustomerRole().getId());
        assertNotNull(projectGroup);
        assertEquals(getProjectGroup().getId(), projectGroup.getId());
        // Checks equals as well as the id.
        assertEquals(getProjectGroup(), projectGroup);

        GroupDto projectGroup2 = groupDao.findByRoleId(getProjectAdminRole().getId());
        assertNotNull(projectGroup2);
        assertEquals(getProjectGroup().getId(), projectGroup2.getId());
        assertEquals(getProjectGroup(), projectGroup2);

        List<Integer> roleIds = new ArrayList<Integer>();
        roleIds.add(getProjectCustomerRole().getId());
        List<GroupDto> groups = groupDao.findByRoleId(roleIds);
        assertNotNull(groups);
        assertEquals(1, groups.size());
        GroupDto projectGroup3 = groups.get(0);
        assertNotNull(projectGroup3);
        assertEquals(getProjectGroup().getId(), projectGroup3.getId());
        assertEquals(getProjectGroup(), projectGroup3);
    }

    /**
     * Creates and registers a user in the inherited garbage list, assigns it customRole in the
     * given group, and returns the assignment.
     */
    private GroupUserRoleDto createOneGroupRoleAssociation(GroupDto group) {
        UserDto user = TestObjectFactory.createUser();

        userDao.create(user);
        garbage.add(user);

        GroupUserRoleDto groupUserRole = new GroupUserRoleDto();
        groupUserRole.setRole(this.customRole);
        groupUserRole.setGroup(group);
        groupUserRole.setUser(user);

        List<GroupUserRoleDto> groupUserRoles = PersistenceUtils.createSingleItemList(groupUserRole);

        groupUserRoleDao.create(group.getId(), groupUserRoles);
        
        return groupUserRole;
    }
    
    public void testGroupUserRoleDao_FindUsersByGroupAndRoles_with_empty_roles() {
        // Ensures the group has a member, so an empty result comes from the empty role filter and
        // not from an empty group.
        createOneGroupRoleAssociation(getProjectGroup());
        
        Set<UserDto> users = groupUserRoleDao.findUsersByGroupAndRoles(getProjectGroup().getId(), new LinkedList<>(), false);
        
        assertTrue("Must be no users matching with the empty permissions", users.isEmpty());
    }
}
