/*
 * Integration tests for the role DAO that rely on roles already in the store, including one named
 * sysadmin. One test takes a new role through create, lookups, rename and delete. The other copies
 * sysadmin into a new role and compares the users and permissions attached to each.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * RoleDao tests.
 */
public class RoleDaoTests extends AbstractPersistenceTests {

	public void testCrud() {
		List<RoleDto> roles = roleDao.findAll();
		assertFalse(roles.isEmpty());
		RoleDto newRole = TestObjectFactory.createRole();
		// The id is cleared so that create assigns a new positive one.
		newRole.setId(null);
		roleDao.create(newRole);
		assertNotNull(newRole.getId());
		assertTrue(newRole.getId().intValue() > 0);

		RoleDto role = roleDao.findById(newRole.getId());
		assertNotNull(role);
		assertNotSame(newRole, role);
		assertEquals(newRole, role);
		// Every property except class must survive the round trip.
		assertBeanEquals(newRole, role, "class");

		// A known name paired with a group id that does not exist gives null.
		assertNull(roleDao.findByNameAndGroupId(newRole.getName(), new Integer(99999)));			
		assertNull(roleDao.findById((Integer) null));
		assertNull(roleDao.findById(new Integer(-1)));

		List<Integer> ids = new ArrayList<Integer>();
		ids.add(role.getId());
		ids.add(role.getId());
		ids.add(null);
		ids.add((Integer)null);

		// Two copies of the same id plus two nulls give exactly one role, so the list lookup
		// ignores duplicate and null ids.
		List<RoleDto> result = roleDao.findById(ids);
		assertEquals(1,result.size());

		result = roleDao.findByGroupId(new Integer(1)); // result not checked

		result  = roleDao.findByProjectId(new Integer(99999));
		assertTrue(result.isEmpty());

		result  = roleDao.findByGroupId(new Integer(-2));
		assertTrue(result.isEmpty());

		String nameBeforeUpdate = newRole.getName();
		assertNotNull(roleDao.findByName(nameBeforeUpdate));
		newRole.setName("updated-name");
		roleDao.update(newRole);
		// After the rename the old name no longer resolves, but the id still does.
		assertNull(roleDao.findByName(nameBeforeUpdate));
		assertNotNull(roleDao.findById(newRole.getId()));

		RoleDto roleToDelete = roleDao.findById(newRole.getId());
		assertNotNull(roleToDelete);
		roleDao.delete(roleToDelete.getId());
		assertNull(roleDao.findById(roleToDelete.getId()));
	}

	/**
	 * Test the copy one role to another.
	 */
	public void testCopy() {
		RoleDto sysadminRole = roleDao.findByName("sysadmin");
		assertNotNull(sysadminRole);

		RoleDto copyRole = new RoleDto();
		copyRole.setName("copy-role-name");
		copyRole.setDetails("copy-role-details");
		copyRole.setDescription("copy-role-description");
		
		// Creates the new role from sysadmin's id. The checks below expect it to end up with the
		// same number of users and permissions as sysadmin.
		roleDao.create(copyRole, sysadminRole.getId(), true);		
		assertNotNull(copyRole.getId());
		assertTrue(copyRole.getId().intValue() > 0);
		assertTrue(sysadminRole.getId().intValue() != copyRole.getId().intValue());
		
		RoleDto role = roleDao.findById(copyRole.getId());
		assertNotNull(role);
		assertNotNull(role.getId());
		// Id is excluded because the copy was given its own.
		assertBeanEquals(copyRole, role, "class", "id");

		// compare the users with the role sysadmin role
		List<UserDto> users1 = userDao.findByRoleId(sysadminRole.getId());

		List<UserDto> users2 = userDao.findByRoleId(role.getId());

		assertEquals(users1.size(), users2.size());

		// compare the permissions...
		List<GroupRolePermissionDto> permissions1 = groupRolePermissionDao.findByRoleId(sysadminRole.getId());
		List<GroupRolePermissionDto> permissions2 = groupRolePermissionDao.findByRoleId(role.getId());
		
		assertEquals(permissions1.size(), permissions2.size());
		// A count above zero shows permissions were copied, not that both lists are simply empty.
		assertTrue(permissions2.size() > 0);
		
		roleDao.delete(copyRole.getId());
		
		assertNull(roleDao.findById(copyRole.getId()));
		// Deleting the copy leaves the source role in place.
		assertNotNull(roleDao.findByName(sysadminRole.getName()));
	}
}
