package com.oblavel.codebeamer.security.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.test.MockObjectFactory;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Test the ProjectRequestWrapper is doing the wrapping of the request
 * properly.
 */

public class ProjectRequestWrapperSecurityTests extends AbstractSecurityFilterTests {
	/**
	 * Test the ProjectRequestWrapper is doing the wrapping of the request properly.
	 */
	public void testIsUserLoggedIn() throws Exception {
		// test not logged in user
		HttpServletRequest request = new SecurityRequestWrapper(MockObjectFactory.createHttpServletRequest());
		// "~" holds for an anonymous request and "#" for a logged-in one. The second half checks
		// that they swap once a user is attached.
		assertTrue(request.isUserInRole("~"));
		assertFalse(request.isUserInRole("#"));
		
		// test login user
		request = new SecurityRequestWrapper(MockObjectFactory.createHttpServletRequest(findPopulatedUser()));
		assertFalse(request.isUserInRole("~"));
		assertTrue(request.isUserInRole("#"));
	}
	
	/**
	 * No permissions should be granted when requesting a project level role
	 * without any parameters to the SecurityFilter.
	 */
	public void testProjectPermission() throws Exception {
		// test no permissions without a project from a logged in users
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());		
		// With no id parameter the filter has no context to resolve, so every project-level role
		// below must be denied.
		HttpServletRequest wrappedRequest = new SecurityRequestWrapper(request);
		filter.doFilter(wrappedRequest, response, filterChain);
		
		assertFalse(wrappedRequest.isUserInRole("project_admin"));
		assertFalse(wrappedRequest.isUserInRole("member_role_admin"));
		assertFalse(wrappedRequest.isUserInRole("tracker_admin"));
		assertFalse(wrappedRequest.isUserInRole("document_add"));

		// test permissions with a project for a logged in users
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());		
		// With proj_id naming the populated project, the populated user is expected to get all
		// four project roles.
		request.addParameter("proj_id", findPopulatedProject().getId().toString());
		wrappedRequest = new SecurityRequestWrapper(request);
		// This request gets its own chain rather than reusing the one from setup.
		filter.doFilter(wrappedRequest, response, new MockFilterChain());
		
		assertTrue(wrappedRequest.isUserInRole("project_admin"));
		assertTrue(wrappedRequest.isUserInRole("member_role_admin"));
		assertTrue(wrappedRequest.isUserInRole("tracker_admin"));
		assertTrue(wrappedRequest.isUserInRole("document_add"));
	}
	
	/**
	 * Test requested a project/tracker level permissions without any parameters to
	 * the SecurityFilter and with parameters for a logged in users.
	 */
	public void testTrackerPermissions() throws Exception {
		MockHttpServletRequest request;
		HttpServletRequest wrappedRequest;
		
		// test no permissions without a tracker for a logged in users
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());		
		wrappedRequest = new SecurityRequestWrapper(request);
		// Same user with no tracker_id, so the tracker-level role must be denied.
		filter.doFilter(wrappedRequest, response, filterChain);
		assertFalse(wrappedRequest.isUserInRole("issue_comment_add"));

		// test permissions with a tracker for a logged in users
		TrackerDto tracker = findPopulatedTracker();
		
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());	
		// Only tracker_id is given, yet project_admin is asserted, so the filter must resolve the
		// owning project from the tracker.
		request.addParameter("tracker_id", tracker.getId().toString());
		wrappedRequest = new SecurityRequestWrapper(request);
		filter.doFilter(wrappedRequest, response, new MockFilterChain());

		assertTrue(wrappedRequest.isUserInRole("project_admin"));
		assertTrue(wrappedRequest.isUserInRole("issue_add"));
		assertTrue(wrappedRequest.isUserInRole("issue_delete"));
		assertTrue(wrappedRequest.isUserInRole("issue_comment_add"));
	}
	
	/**
	 * Test requested a project/tracker/taskedItem level permissions without any parameters to
	 * the SecurityFilter and with parameters for a logged in users.
	 */
	public void testTrackerItemPermissions() throws Exception {
		MockHttpServletRequest request;
		HttpServletRequest wrappedRequest;
		
		// test no permissions without a tracker item for a logged in users
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());		
		wrappedRequest = new SecurityRequestWrapper(request);
		// Same user with no task_id, so the item-level role must be denied.
		filter.doFilter(wrappedRequest, response, filterChain);
		assertFalse(wrappedRequest.isUserInRole("issue_comment_add"));

		// test permissions with a tracker item for a logged in users
		TrackerItemDto trackerItem = findPopulatedTrackerItem();
		
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());	
		// Only task_id is given. The project and tracker roles below depend on the filter
		// resolving them from the tracker item.
		request.addParameter("task_id", trackerItem.getId().toString());
		wrappedRequest = new SecurityRequestWrapper(request);
		filter.doFilter(wrappedRequest, response, new MockFilterChain());

		assertTrue(wrappedRequest.isUserInRole("project_admin"));
		assertTrue(wrappedRequest.isUserInRole("issue_add"));
		assertTrue(wrappedRequest.isUserInRole("issue_delete"));
		assertTrue(wrappedRequest.isUserInRole("issue_comment_add"));
	}
	
	/**
	 * Test requested a project/forum level permissions without any parameters to
	 * the SecurityFilter and with parameters for a logged in users.
	 */
	public void testForumPermissions() throws Exception {
		MockHttpServletRequest request;
		HttpServletRequest wrappedRequest;
		
		// test no permissions without a forum for a logged in users
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());		
		wrappedRequest = new SecurityRequestWrapper(request);
		// Same user with no forum_id, so forum_admin must be denied.
		filter.doFilter(wrappedRequest, response, filterChain);

		assertFalse(wrappedRequest.isUserInRole("forum_admin"));

		// test permissions with a forum for a logged in users
		ForumDto forum = findPopulatedForum();
		
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());	
		// Only forum_id is given. project_admin and the message roles must be derived from the
		// forum's project.
		request.addParameter("forum_id", forum.getId().toString());
		wrappedRequest = new SecurityRequestWrapper(request);
		filter.doFilter(wrappedRequest, response, new MockFilterChain());

		assertTrue(wrappedRequest.isUserInRole("project_admin"));
		assertTrue(wrappedRequest.isUserInRole("forum_admin"));
		assertTrue(wrappedRequest.isUserInRole("message_add"));
		assertTrue(wrappedRequest.isUserInRole("message_edit"));
		assertTrue(wrappedRequest.isUserInRole("message_delete"));
	}

	/**
	 * Test requested a project/document level permissions without any parameters to the
	 * SecurityFilter and with parameters for a logged in users.
	 */
	public void testDocumentPermissions() throws Exception {
		MockHttpServletRequest request;
		HttpServletRequest wrappedRequest;
		
		// test no permissions without a document for a logged in users
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());		
		wrappedRequest = new SecurityRequestWrapper(request);
		// Same user with no doc_id, so all three document roles must be denied.
		filter.doFilter(wrappedRequest, response, filterChain);
		assertFalse(wrappedRequest.isUserInRole("document_add"));
		assertFalse(wrappedRequest.isUserInRole("document_open"));
		assertFalse(wrappedRequest.isUserInRole("document_edit"));

		// test permissions with a document for a logged in users
		ArtifactDto artifact = findPopulatedArtifact();
		
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());	
		// Only doc_id is given. The project and document roles must be derived from the artifact's
		// project.
		request.addParameter("doc_id", artifact.getId().toString());
		wrappedRequest = new SecurityRequestWrapper(request);
		filter.doFilter(wrappedRequest, response, new MockFilterChain());

		assertTrue(wrappedRequest.isUserInRole("project_admin"));
		assertTrue(wrappedRequest.isUserInRole("document_edit"));
		assertTrue(wrappedRequest.isUserInRole("document_open"));
		assertTrue(wrappedRequest.isUserInRole("document_add"));
	}
}
