/*
 * Drives the user operations of the remote API through the inherited api and token. testCrud
 * creates, reads, renames and deletes one factory-made user, while testFinders checks lookups by
 * id, by a list of ids and by project. In testFinders each UserDto checked for a password must
 * have a null one, and null id arguments must make the call fail, which assertErrorHappened
 * checks.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import org.apache.commons.lang.StringUtils;

public class UserRemotingTests extends AbstractRemotingTests {

	public void testCrud() throws ChangeVetoedException {
		UserDto user = TestObjectFactory.createUser();

		// Creating the User for the test
		user = api.createUser(token, user);

		// Reading back the User
		UserDto user2 = api.findUserById(token, user.getId());
		assertNotNull(user2.getId());
		assertEquals(user.getName(), user2.getName());

		// Updating the User:
		user.setName("remoteuser" + TestObjectFactory.getRandomString());
		api.updateUser(token, user);

		// Reading back the User:
		UserDto user3 = api.findUserById(token, user.getId());
		assertEquals(user.getName(), user3.getName());

		// Deleting the User:
		api.deleteUser(token, user.getId());
		// Deletion is checked by a null lookup result, not by an exception.
		assertNull(api.findUserById(token, user.getId()));
	}

	public void testFinders() throws AccessRightsException, ChangeVetoedException {
		// Creating one user first ensures that findAllUsers returns at least one entry, and the
		// returned DTO is not kept.
		api.createUser(token, TestObjectFactory.createUser());

		// Test "findAllUsers()" and "findUserById(...)" methods:
		UserDto[] users = api.findAllUsers(token);
		assertTrue(users.length > 0);

		for (int i = 0; i < users.length; i++) {
		    // Every DTO that findAllUsers sends back must have its password stripped.
		    assertNull(users[i].getPassword());
		}

		// Wrapping the call in a RemoteOperation lets the base class run it and assert that it
		// fails, so a null id must not succeed.
		assertErrorHappened(new RemoteOperation() {
            public void execute() {
                api.findUserById(token, null);
            }
		});

		UserDto user = users[0];
		UserDto user2 = api.findUserById(token, user.getId());
		assertEquals(user.getId(), user2.getId());
		assertNull(user2.getPassword());

		// A null id array must likewise make the batch lookup fail.
		assertErrorHappened(new RemoteOperation() {
		    public void execute() {
		        api.findUsersByIds(token, null);
		    }
		});

		{
		    // Getting users by empty IDs:
		    UserDto[] usersByIds = api.findUsersByIds(token, new Integer[0]);
		    // An empty id array must give an empty result, not null or an error.
		    assertEquals(0, usersByIds.length);
		}

		{
	        // Getting users by IDs:
	        Integer[] userIds = {user.getId()};
	        UserDto[] usersByIds = api.findUsersByIds(token, userIds);
	        // Whole DTOs are compared here, so the check relies on UserDto's equals.
	        assertEquals(usersByIds[0], user);
		}

        {
            // Getting users by IDs:
            Integer[] userIds = new Integer[users.length];
            // The ids are gathered from the full list, so the batch lookup must return as many
            // users as ids, for example 5 ids in and 5 users out.
            for (int i = 0; i < users.length; i++) {
                userIds[i] = users[i].getId();
            }

            UserDto[] usersByIds = api.findUsersByIds(token, userIds);
            assertEquals(usersByIds.length, users.length);

            for (int i = 0; i < usersByIds.length; i++) {
                assertNull(usersByIds[i].getPassword());
            }
        }

		// Test "findUsersByProject(...)" method:
		users = api.findUsersByProject(token, findRandomProject().getId(), false);
		assertTrue(users.length > 0);

		for (int i = 0; i < users.length; i++) {
			assertNotNull(users[i].getId());
			// Users listed for a project must each carry an id and a non-blank name.
			assertFalse(StringUtils.isBlank(users[i].getName()));
		}
	}
}
