package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApiFactory;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Base class for tests of the remote API: each test logs in to the remote API of the running
 * application ({@link Config#getRemoteApiUrl()}) as the account named by the system properties
 * <code>cb.test.user</code> (default: the pre-populated user "bond") and <code>cb.test.password</code>,
 * and logs out at tear down.
 */
public abstract class AbstractRemotingTests extends AbstractCodeBeamerTests {

	/**
	 * Unseeded and shared, so each run picks other objects; a failure tied to one random object
	 * may not repeat.
	 */
	private static final Random random = new Random();

	protected RemoteApi api;

	/** The session of the logged-in account. */
	protected String token;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		// Every test connects and logs in anew, so no session is shared between tests.
		api = RemoteApiFactory.getInstance().connect(Config.getRemoteApiUrl());
		// With cb.test.password unset, System.getProperty returns null and that null is passed to
		// login.
		token = api.login(System.getProperty("cb.test.user", "bond"), System.getProperty("cb.test.password"));
		assertNotNull("login failed", token);
	}

	@Override
	protected void onTearDown() throws Exception {
		// Logs out only once: the token is cleared so a second tear-down does nothing.
		if (token != null) {
			api.logout(token);
			token = null;
		}
		super.onTearDown();
	}

	/**
	 * @return the logged-in account, a system administrator
	 */
	protected UserDto getSysadmin() {
		return api.getSessionUser(token);
	}

	/**
	 * Asserts that the operation runs without error.
	 */
	protected void assertNoErrorHappened(RemoteOperation operation) {
		// Any Exception, checked or not, is wrapped; Errors, such as a failed assertion inside the
		// operation, pass through as they are.
		try {
			operation.execute();
		} catch (Exception ex) {
			throw new IllegalStateException("the remote operation failed", ex);
		}
	}

	/**
	 * Asserts that the operation fails.
	 */
	protected void assertErrorHappened(RemoteOperation operation) {
		// Any Exception counts as the expected failure, even one thrown by the operation's own
		// code before the remote call; Errors are not caught.
		try {
			operation.execute();
		} catch (Exception ex) {
			return;
		}
		fail("the remote operation did not fail");
	}

	/**
	 * @return a new project, created through the remote API by the logged-in account
	 */
	protected ProjectDto createNewProject() throws AccessRightsException {
		// The project's creator is a new user from the factory.
		ProjectDto project = TestObjectFactory.createProject();
		try {
			// A veto becomes unchecked; AccessRightsException is left to the caller.
			return api.createProject(token, project);
		} catch (ChangeVetoedException ex) {
			throw new IllegalStateException("the project was not created", ex);
		}
	}

	/**
	 * pickOne fails the test when the server returns no users or null.
	 */
	protected UserDto findRandomUser() {
		return pickOne(api.findAllUsers(token));
	}

	protected ProjectDto findRandomProject() {
		return pickOne(api.findAllProjects(token));
	}

	/**
	 * @return a tracker of a random project that has trackers
	 */
	protected TrackerDto findRandomTracker() {
		// Projects are tried in random order and the first one with trackers wins, so trackers are
		// not equally likely: with project A holding 1 tracker and B 9, A's tracker comes with 1/2
		// and each of B's with 1/18.
		for (ProjectDto project : shuffled(api.findAllProjects(token))) {
			TrackerDto[] trackers = api.findTrackersByProject(token, project.getId());
			if (trackers != null && trackers.length > 0) {
				return pickOne(trackers);
			}
		}
		// fail always throws; the return below only satisfies the compiler.
		fail("no project has trackers");
		return null;
	}

	/**
	 * @return an item of a random tracker that has items
	 */
	protected TrackerItemDto findRandomTrackerItem() {
		for (ProjectDto project : shuffled(api.findAllProjects(token))) {
			// A null tracker array from the server becomes an empty list, and the project is
			// skipped.
			for (TrackerDto tracker : shuffled(api.findTrackersByProject(token, project.getId()))) {
				TrackerItemDto[] items = api.findTrackerItemsByTrackerId(token, tracker.getId());
				if (items != null && items.length > 0) {
					return pickOne(items);
				}
			}
		}
		fail("no tracker has items");
		return null;
	}

	/**
	 * @return a top wiki page of a random project that has wiki pages
	 */
	protected WikiPageDto findRandomWikiPage() {
		for (ProjectDto project : shuffled(api.findAllProjects(token))) {
			WikiPageDto[] pages = api.findTopWikiPagesByProject(token, project.getId());
			if (pages != null && pages.length > 0) {
				return pickOne(pages);
			}
		}
		fail("no project has wiki pages");
		return null;
	}

	/**
	 * @return a forum of a random project that has forums
	 */
	protected ForumDto findRandomForumItem() {
		for (ProjectDto project : shuffled(api.findAllProjects(token))) {
			ForumDto[] forums = api.findForumsByProject(token, project.getId());
			if (forums != null && forums.length > 0) {
				return pickOne(forums);
			}
		}
		fail("no project has forums");
		return null;
	}

	private static <T> T pickOne(T[] objects) {
		assertTrue("nothing found", objects != null && objects.length > 0);
		// nextInt gives 0 to length - 1, so every index is reachable.
		return objects[random.nextInt(objects.length)];
	}

	private static <T> List<T> shuffled(T[] objects) {
		// Copied so that shuffling does not reorder the caller's array, which Arrays.asList would
		// write through to; null gives an empty list.
		List<T> list = objects == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(objects));
		Collections.shuffle(list, random);
		return list;
	}
}
