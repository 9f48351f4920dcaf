/*
 * JUnit tests that run DisplayUserProfileAction through the Struts test helper, once for the
 * logged-in user's own profile and once for an id passed in user_id.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractUserPersistenceTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import org.apache.struts.action.ActionForward;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class DisplayUserProfileActionTests extends AbstractUserPersistenceTests {
	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();
		// Building the model finds or creates the user's wiki home page, which needs the wiki
		// bootstrap to have a servlet context.
		WikiBootstrap.getInstance().setServletContext(MockObjectFactory.createServletContext());
	}

	public void testProfileView() throws Exception {
		UserDto user = createAccount();
		garbage.add(user);

		// No user_id parameter is set, so the action falls back to the current user's id and shows
		// that user's own profile.
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		ActionForward forward = new ActionForward("success", "/", true);

		DisplayUserProfileAction action = new DisplayUserProfileAction();
		ActionForward forwarder = executeStrutsAction(action, MockObjectFactory.createMockStrutsActionMapping(forward),
				null, request, response);
		assertNotNull(forwarder);

		// The action puts these five attributes only when the target user is found, so their
		// presence shows that the lookup succeeded.
		String [] attributes = new String [] {
			"dateExample",
			"userLicenseType",
			"accountRoles",
			"wikiHomepage",
			"targetUser"};

		for(int i = 0; i < attributes.length; ++i) {
			String attr = attributes[i];
			assertNotNull(attr, request.getAttribute(attr));
		}
	}

	public void testProfileViewInvalidAccount() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		// Integer.MAX_VALUE serves as an id no test account is expected to have; the test checks
		// only that the action still returns a forward.
		request.addParameter("user_id", Integer.toString( Integer.MAX_VALUE ));
		MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		ActionForward forward = new ActionForward("success", "/", true);

		DisplayUserProfileAction action = new DisplayUserProfileAction();
		ActionForward forwarder = executeStrutsAction(action, MockObjectFactory.createMockStrutsActionMapping(forward),
				null, request, response);
		assertNotNull(forwarder);
	}
}
