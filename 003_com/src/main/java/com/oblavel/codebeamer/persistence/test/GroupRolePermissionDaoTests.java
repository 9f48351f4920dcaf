/*
 * Tests role-permission grants, linked roles and role lookups against the fixture project, its
 * group, its admin and customer roles and its customer user, all from
 * AbstractProjectPersistenceTests. Each test reads the fixture, changes grants or links, and
 * checks that the finders reflect the change. Several tests put state back, for example by
 * re-setting permissions or deleting the links they created. testLinkedRoles calls the two private
 * helpers partway through, because their expectations depend on the customer-to-"user" link that
 * exists only at that point.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermissionRoleMemberDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class GroupRolePermissionDaoTests extends AbstractProjectPersistenceTests {
	private static final Logger log = Logger.getLogger(GroupRolePermissionDaoTests.class);

	/**
	 * The admin role must hold at least one grant in the project group. No role of that group may
	 * be named "sysadmin".
	 */
	public void testFinder() {
		List<GroupRolePermissionDto> result = this.groupRolePermissionDao.findByGroupAndRoleId( getProjectGroup().getId(), getProjectAdminRole().getId() );
		assertFalse( result.isEmpty() );
		List<RoleDto> projectRoles = this.roleDao.findByGroupId( getProjectGroup().getId() );
		assertFalse( projectRoles.isEmpty() );
		for (RoleDto role : projectRoles) {
			assertFalse( "Project roles musn't include role: sysadmin", "sysadmin".equals(role.getName()) );
		}
	}

	public void testDeleteAndUpdate() {
		// The roles are collected first so the list overload can query every role at once. The
		// original grants are kept so they can be written back after deleteByGroupId.
		List<RoleDto> roles = this.roleDao.findByGroupId( getProjectGroup().getId() );
		List<GroupRolePermissionDto> originallPermissions = this.groupRolePermissionDao.findByGroupAndRoleId( getProjectGroup().getId(), roles );
		assertFalse( originallPermissions.isEmpty() );
		// deleteByGroupId must clear grants for every role of the group, which is checked with
		// single-role and role-list queries.
		this.groupRolePermissionDao.deleteByGroupId( getProjectGroup().getId() );
		List<GroupRolePermissionDto> result = this.groupRolePermissionDao.findByGroupAndRoleId( getProjectGroup().getId(), getProjectAdminRole().getId() );
		assertTrue( result.isEmpty() );
		result = this.groupRolePermissionDao.findByGroupAndRoleId( getProjectGroup().getId(), getProjectCustomerRole().getId() );
		assertTrue( result.isEmpty() );
		result = this.groupRolePermissionDao.findByGroupAndRoleId( getProjectGroup().getId(), roles );
		assertTrue( result.isEmpty() );
		// re-set permissions
		this.groupRolePermissionDao.update( getProjectGroup().getId(), originallPermissions );
		result = this.groupRolePermissionDao.findByGroupAndRoleId( getProjectGroup().getId(), roles );
		assertFalse( result.isEmpty() );
		assertEquals( originallPermissions.size(), result.size() );
	}

	public void testUpdateArtifactPermissions() throws Exception {
		// save the artifact
		ArtifactDto artifact1 = TestObjectFactory.createArtifact();
		artifact1.setProject( getProject() );
		artifact1.setOwner( getProjectAdmin() );
		// The artifact is created through the manager, and afterwards a group with type 5 and the
		// artifact's id is expected to exist.
		this.artifactManager.create( getProjectAdmin(), artifact1, new ActionData(null) );
		GroupDto group1 = this.groupDao.findByTypeAndObjectId( new Integer(5), artifact1.getId() );
		assertNotNull( group1 );
		// save another artifact
		ArtifactDto artifact2 = TestObjectFactory.createArtifact();
		artifact2.setProject( getProject() );
		artifact2.setOwner( getProjectAdmin() );
		this.artifactManager.create( getProjectAdmin(), artifact2, new ActionData(null) );
		GroupDto group2 = this.groupDao.findByTypeAndObjectId( new Integer(5), artifact2.getId() );
		assertNotNull( group2 );
		// check permissions for artifact
		List<RoleDto> roles = this.roleDao.findByGroupId( getProjectGroup().getId() );
		PermissionDto openPerm = this.permissionDao.findByName( "document_open" );
		List<PermissionDto> openPermissions = PersistenceUtils.createSingleItemList( openPerm );
		// Every project-group role gets the single document_open permission on the first
		// artifact's group. The check below expects exactly one row per role, e.g. 3 roles give 3
		// rows, each holding openPerm.
		this.groupRolePermissionDao.update( group1.getId(), roles, openPermissions );
		// check again
		List<GroupRolePermissionDto> permissions = this.groupRolePermissionDao.findByGroupAndRoleId( group1.getId(), roles );
		assertEquals( roles.size(), permissions.size() );
		for (GroupRolePermissionDto dto : permissions) {
			assertEquals( dto.getPermission(), openPerm );
		}
		// update now for two groups
		List<GroupDto> groupIds = PersistenceUtils.createList( group1, group2 );
		this.groupRolePermissionDao.update( groupIds, roles, openPermissions );
		permissions = this.groupRolePermissionDao.findByGroupAndRoleId( group1.getId(), roles );
		assertEquals( roles.size(), permissions.size() );
		for (GroupRolePermissionDto dto : permissions) {
			assertEquals( dto.getPermission(), openPerm );
		}
		permissions = this.groupRolePermissionDao.findByGroupAndRoleId( group2.getId(), roles );
		assertEquals( roles.size(), permissions.size() );
		for (GroupRolePermissionDto dto : permissions) {
			assertEquals( dto.getPermission(), openPerm );
		}
		// get permissions for multliple groups
		Collection<GroupRolePermissionDto> found = this.groupRolePermissionDao.findUserObjectPermissions( getProjectAdmin(), 5, 
									PersistenceUtils.createList(artifact1.getId(), artifact2.getId()), openPermissions, true );
		// The call above passes type 5 with both artifact ids and expects one entry per artifact,
		// so 2.
		assertNotNull( found );
		assertEquals( 2, found.size() ); // for both artifacts
		for (GroupRolePermissionDto dto : found) {
			assertEquals( dto.getPermission(), openPerm );
		}
		// This form passes a null type and the group objects instead of artifact ids, and expects
		// the same two results.
		found = this.groupRolePermissionDao.findUserObjectPermissions( getProjectAdmin(), null, groupIds, openPermissions, true );
		assertNotNull( found );
		assertEquals( 2, found.size() ); // for both artifacts
		// clean up
		this.artifactDao.delete( artifact1.getId() );
		assertNull( this.artifactDao.findById( null, artifact1.getId() ) );
		this.artifactDao.delete( PersistenceUtils.createSingleItemList(artifact2.getId()) );
		assertNull( this.artifactDao.findById( null, artifact2.getId() ) );
	}

	public void testDefaultPermissions() {
		// Types 2 to 5 must each yield a non-empty map of default grants, keyed by String.
		int[] groupTypeId = new int[] {2,3,4,5};
		for (int i = 0; i < groupTypeId.length; i++) {
			Integer grpTypeId = groupTypeId[i];
			Map<String, List<GroupRolePermissionDto>> groupPermissions = this.groupRolePermissionDao.findDefaultsByGroupTypeId( grpTypeId );
			assertNotNull( groupPermissions );
			log.info( "Testing groupTypeId[" + i + "]: " + grpTypeId + " permissions: " + groupPermissions.size() );
			assertFalse( groupPermissions.isEmpty() );
		}
	}

	public void testLinkedRoles() {
		// The fixture starts with no links under the admin role, none under any project-group role
		// and none for the project.
		List result = this.linkedRoleDao.findAll();
		assertNotNull( result );
		// get roles from the predefines data
		List linkedRoles = this.linkedRoleDao.findByParentRoleId( getProjectAdminRole().getId() );
		assertNotNull( linkedRoles );
		assertTrue( linkedRoles.isEmpty() );

		List<RoleDto> projectRoles = this.roleDao.findByGroupId( getProjectGroup().getId() );
		assertNotNull( projectRoles );
		assertFalse( projectRoles.isEmpty() );
		List<GroupRolePermissionDto> customerPermisions = this.groupRolePermissionDao.findByGroupAndRoleId( getProjectGroup().getId(), getProjectCustomerRole().getId() );
		assertNotNull( customerPermisions );
		assertFalse( customerPermisions.isEmpty() );
		// empty linked roles
		linkedRoles = this.linkedRoleDao.findByParentRoleId( projectRoles );
		assertNotNull( linkedRoles );
		assertTrue( linkedRoles.isEmpty() );
		// test project membership
		linkedRoles = this.linkedRoleDao.findByProjectId( this.getProject().getId() );
		assertTrue( linkedRoles.isEmpty() );
		// create some
		RoleDto accountRole = this.roleDao.findByName( "user" );
		assertNotNull( accountRole );
		LinkedRoleDto linkedRole = new LinkedRoleDto();
		linkedRole.setParentRole( getProjectCustomerRole() );
		linkedRole.setChildRole( accountRole );
		LinkedRoleDto anotherLinkedRole = new LinkedRoleDto();
		anotherLinkedRole.setParentRole( getProjectAdminRole() );
		anotherLinkedRole.setChildRole( accountRole );
		// now a list
		linkedRoles.clear();
		linkedRoles.add( linkedRole );
		linkedRoles.add( anotherLinkedRole );
		// insert them (all)
		this.linkedRoleDao.create( linkedRoles );
		// The admin link is deleted right after creation, so only the customer-to-"user" link
		// remains; this is why later checks expect the admin role never to be inherited.
		this.linkedRoleDao.deleteByParentRoleId( getProjectAdminRole().getId() );
		// get linked roles again
		linkedRoles = this.linkedRoleDao.findByParentRoleId( getProjectCustomerRole().getId() );
		assertFalse( linkedRoles.isEmpty() );
		linkedRoles = this.linkedRoleDao.findByParentRoleId( projectRoles );
		assertFalse( linkedRoles.isEmpty() );
		// test project membership / role relation
		linkedRoles = this.linkedRoleDao.findByProjectId( this.getProject().getId() );
		assertFalse( linkedRoles.isEmpty() );
		// get roles for a user
		List<RoleDto> customerRoles = this.roleDao.findByGroupAndUserId( getProjectGroup().getId(), getCustomer().getId(), false );
		assertNotNull( customerRoles );
		assertFalse( customerRoles.isEmpty() );
		assertFalse( customerRoles.contains( getProjectAdminRole() ) ); // don't apply linked roles
		// now: test with linked roles
		List<RoleDto> customerRolesWithLinkedRoles = this.roleDao.findByGroupAndUserId( getProjectGroup().getId(), getCustomer().getId(), true );
		assertEquals( customerRoles.size(), customerRolesWithLinkedRoles.size() );
		assertFalse( customerRolesWithLinkedRoles.contains( getProjectAdminRole() ) );
		// only an account which has permissions through linked roles only
		// e.g. has "user" account role only
		accountOnlyWithLinkedRoleTest( );
		checkSysadminRole( );
		// now update
		this.linkedRoleDao.update( getProject().getId(), linkedRoles );	// this should do nothing
		List linkedRolesAfterUpdate = this.linkedRoleDao.findByProjectId( getProject().getId() );
		assertEquals( linkedRoles.size(), linkedRolesAfterUpdate.size() );
		this.linkedRoleDao.update( getProject().getId(), new ArrayList() ); // delete all
		linkedRolesAfterUpdate = this.linkedRoleDao.findByProjectId( getProject().getId() );
		assertTrue( linkedRolesAfterUpdate.isEmpty() );
		// and again: test roles with linked role: they shouldn't be inherited
		customerRolesWithLinkedRoles = this.roleDao.findByGroupAndUserId( getProjectGroup().getId(), getCustomer().getId(), true );
		assertFalse( customerRolesWithLinkedRoles.size() > customerRoles.size() );
		assertFalse( customerRolesWithLinkedRoles.contains( getProjectAdminRole() ) );
		// now re-insert just one role
		this.linkedRoleDao.create( linkedRole );
		linkedRoles = this.linkedRoleDao.findByProjectId( getProject().getId() );
		assertFalse( linkedRoles.isEmpty() );
		result = this.groupUserRoleDao.findProjectPermissionRoleMembers( getProject().getId(), null, null );
		// Every member returned for the project must have a user name with no leading or trailing
		// whitespace, since trim must leave it unchanged.
		for(Iterator it=result.iterator(); it.hasNext(); ){
			ProjectPermissionRoleMemberDto pprm = (ProjectPermissionRoleMemberDto)it.next();
			assertEquals(pprm.getUser().getName().trim(), pprm.getUser().getName());
		}
		// Deleting by the customer role id removes the re-created link, so the fixture ends with
		// no links and the same number of project-group roles as at the start.
		this.linkedRoleDao.deleteByParentRoleId( linkedRole.getParentRole().getId() );
		linkedRoles = this.linkedRoleDao.findByParentRoleId( getProjectCustomerRole().getId() );
		assertEquals( 0, linkedRoles.size() );
		// get linked roles again: none
		linkedRoles = this.linkedRoleDao.findByParentRoleId( projectRoles );
		assertEquals( 0, linkedRoles.size() );
		customerRolesWithLinkedRoles = this.roleDao.findByGroupAndUserId( getProjectGroup().getId(), getCustomer().getId(), true );
		assertFalse( customerRolesWithLinkedRoles.size() > customerRoles.size() );
		assertFalse( customerRolesWithLinkedRoles.contains( getProjectAdminRole() ) );
		List<RoleDto> roles = this.roleDao.findByGroupId( getProjectGroup().getId() );
		assertEquals( projectRoles.size(), roles.size() );
	}

	public void testGrantPermissionsNotInUse() {
		GroupDto projGrp = getProjectGroup();
		RoleDto projCustomerRole = getProjectCustomerRole();
		PermissionDto unusedPermission = this.permissionDao.findByName( "system_log_view");
		// The permission must either be absent or marked not in use. If absent, a DTO is built in
		// memory with id 3 and in-use set to false.
		assertTrue( unusedPermission == null || Boolean.FALSE.equals( unusedPermission.getInUse() ) ); // must not exist or not in use
		if (unusedPermission == null) {
			unusedPermission = new PermissionDto( Integer.valueOf(3), "system_log_view" );
			unusedPermission.setInUse( Boolean.FALSE );
		}
		this.groupRolePermissionDao.create( new GroupRolePermissionDto( projGrp, projCustomerRole, unusedPermission, true ) );
		boolean found = false;
		List<GroupRolePermissionDto> granted = this.groupRolePermissionDao.findByGroupAndRoleId( projGrp.getId(), projCustomerRole.getId() );
		for (GroupRolePermissionDto check : granted) {
			assertNotNull( check.getGroup() );
			assertNotNull( check.getRole() );
			assertNotNull( check.getPermission() );
			// A grant matches if it has the same id or the same name as the unused permission.
			if ( IdentifiableDto.equals( unusedPermission, check.getPermission() ) ||
					NamedDto.compareNames( unusedPermission, check.getPermission() ) == 0 ) {
				found = true;
			}
		}
		assertTrue( "Grant of unused permission not found", found );
	}

	/** User can see sysadmin role only if one of his/her roles is sysadmin. */
	private void checkSysadminRole() {
		// The lookup covers the project group and account group 1.
		List<Integer> groups = new ArrayList<Integer>();
		groups.add( getProjectGroup().getId() );
		Integer accountGroup = 1;
		groups.add( accountGroup );
		RoleDto sysadminRole = this.roleDao.findByName( "sysadmin" );
		assertNotNull( sysadminRole );
		List<RoleDto> roles = new ArrayList<RoleDto>();
		roles.add( sysadminRole );
		// Even with linked roles applied, the customer must get no sysadmin role in either group.
		List<RoleDto> foundRoles = this.roleDao.findByGroupAndRoleAndUserId( groups, roles, getCustomer().getId(), true );
		assertEquals( 0, foundRoles.size() );
		// customer has not "sysadmin" role
		// check for others
		Map<RoleDto, Set<UserDto>> accounts = this.groupUserRoleDao.findByGroupId( accountGroup, true, false );
		int sysadmins = 0;
		for (Map.Entry<RoleDto, Set<UserDto>> role : accounts.entrySet()) {
			if (sysadminRole.equals( role.getKey() )) {
				for (UserDto user : role.getValue()) {
					foundRoles = this.roleDao.findByGroupAndRoleAndUserId( groups, roles, user.getId(), true );
					assertNotNull( foundRoles );
					++sysadmins;
				}
			}
		}
		assertTrue( "None of the " + accounts.size() + " accounts has the role \"" + "sysadmin" + "\"", sysadmins != 0 );
	}

	private void accountOnlyWithLinkedRoleTest() {
		// The fresh account holds no project role directly, so the lookup without linked roles
		// must be empty.
		UserDto newAccount = createAccount();
		// check whether this user has "member" role in the project
		List<RoleDto> newAccountRoles = this.roleDao.findByGroupAndUserId( getProjectGroup().getId(), newAccount.getId(), false );
		assertTrue( newAccountRoles.isEmpty() );
		// get roles
		newAccountRoles = this.roleDao.findByGroupAndUserId( getProjectGroup().getId(), newAccount.getId(), true );
		assertTrue( ! newAccountRoles.isEmpty() );
		assertTrue( ! newAccountRoles.contains( getProjectAdminRole() ) );
		assertTrue( newAccountRoles.contains( getProjectCustomerRole() ) );
		// just "project member" permissions
		List<UserDto> projectMembers = this.userDao.findByGroupId( getProjectGroup().getId(), false );
		assertNotNull( projectMembers );
		assertTrue( ! projectMembers.isEmpty() );
		assertTrue( ! projectMembers.contains( newAccount ) );
		List<UserDto> accountsWithAccess = this.userDao.findByGroupId( getProjectGroup().getId(), true );
		assertTrue( accountsWithAccess.contains( newAccount ) );
		// Groups where the account has permission are searched with type 2; when limited to the
		// project id, the result must include the project group.
		Collection<GroupDto> grantedGroups = this.groupRolePermissionDao.findObjectsWhereUserHasPermission( newAccount, new Integer(2) );
		assertNotNull( grantedGroups );
		assertTrue( !grantedGroups.isEmpty() );
		grantedGroups = this.groupRolePermissionDao.findObjectsWhereUserHasPermission( newAccount, new Integer(2), getProject().getId() );
		assertNotNull( grantedGroups );
		assertTrue( !grantedGroups.isEmpty() );
		assertTrue( grantedGroups.contains( getProjectGroup() ) );
		// With null roles, the false flag must count exactly the direct members. The true flag
		// counts more, because it includes the new account.
		Set<UserDto> foundMembers = this.groupUserRoleDao.findUsersByGroupAndRoles( getProjectGroup().getId(), null, false );
		assertFalse( foundMembers.contains( newAccount ) );
		assertEquals( projectMembers.size(), foundMembers.size() );
		Set<UserDto> foundAccountsWithAccess = this.groupUserRoleDao.findUsersByGroupAndRoles( getProjectGroup().getId(), null, true );
		assertEquals( accountsWithAccess.size(), foundAccountsWithAccess.size() );
		assertTrue( foundMembers.size() < foundAccountsWithAccess.size() );
	}
}
