/*
 * Gives persistence tests a way to store a sample user who belongs to group 1 with the role named
 * "user". Each stored user is recorded in a class-wide list, and tearDownAfterClass deletes every
 * recorded user after the class's tests finish.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.AbstractStrutsActionTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUserPersistenceTests extends AbstractStrutsActionTests {
	/**
	 * Static, so a single list is shared by all instances and subclasses; it lives across test
	 * methods until tearDownAfterClass empties it.
	 */
	private static List<UserDto> createdUsers = new ArrayList<UserDto>();

	@Override
	protected void tearDownAfterClass() throws Exception {
		super.tearDownAfterClass();
		userDao.delete(createdUsers);
		// Emptying the list keeps the next teardown from deleting these users a second time.
		createdUsers.clear();
	}

	/**
	 *
	 * @return
	 * 		a sample user DTO for testing
	 */
	protected UserDto createAccount() {
		UserDto usr = TestObjectFactory.createUser();
		userDao.create(usr);
		assertNotNull(usr.getId());

		// Recorded before the membership lookups, so the user is still deleted at teardown if a
		// later assertion fails.
		createdUsers.add(usr);

		GroupDto accountGroup = groupDao.findById(Integer.valueOf(1));
		assertNotNull(accountGroup);
		RoleDto accountRole = roleDao.findByName("user");
		assertNotNull(accountRole);
		GroupUserRoleDto gur = new GroupUserRoleDto();
		gur.setGroup(accountGroup);
		gur.setRole(accountRole);
		gur.setUser(usr);

		groupUserRoleDao.create(gur);

		return usr;
	}
}
