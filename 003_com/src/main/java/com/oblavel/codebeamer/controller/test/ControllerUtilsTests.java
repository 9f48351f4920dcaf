/*
 * Checks that ControllerUtils returns null for a null request or for a request without a user, and
 * returns the project or user that was attached to a mock request.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;

public class ControllerUtilsTests extends TestCase {
	
	public void testGetCurrentProject() {
		assertNull(ControllerUtils.getCurrentProject((HttpServletRequest) null));
		
		// The project must round-trip: the value stored with setCurrentProject is expected back
		// from getCurrentProject on the same request.
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		ProjectDto project = TestObjectFactory.createProject();
		
		ControllerUtils.setCurrentProject(request, project);
		
		assertEquals(project, ControllerUtils.getCurrentProject(request));
	}
	
	public void testGetCurrentUser() {
		assertNull(ControllerUtils.getCurrentUser((HttpServletRequest) null));
	
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		// A mock request created without a user must yield no current user.
		assertNull(ControllerUtils.getCurrentUser(request));

		UserDto user = TestObjectFactory.createUser();
		request = MockObjectFactory.createHttpServletRequest(user);
		assertEquals(user, ControllerUtils.getCurrentUser(request));
	}
}
