/*
 * Drives the security filter with Spring mock requests and checks how it routes each request. Each
 * test sets a servlet path, optionally a logged-in user and request parameters, runs the filter,
 * then inspects three things: the response's forwarded or redirected URL, the Struts error
 * messages left on the request, and what ControllerUtils reports as the current user or project.
 * Denied requests are expected to forward to /login.do or /permissionDenied.do without reaching
 * the chain. Allowed requests are expected to leave the response untouched. The filter, response,
 * filter chain, DAO and garbage list come from the superclass and are shared by the tests.
 */
package com.oblavel.codebeamer.security.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;

public class SecurityFilterTests extends AbstractSecurityFilterTests {

    private static final Logger logger = Logger.getLogger(SecurityFilterTests.class);

    /**
     * With no user on the request, the admin path must forward to the login page and stop there
     * instead of passing the request down the chain.
     */
    public void testProjectAdminUrlWithoutLogin() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        request.setServletPath("/proj/admin.do");
        filter.doFilter(request, response, filterChain);

        String forwardedUrl = response.getForwardedUrl();
        logger.info("forwardedUrl <" + forwardedUrl + ">");
        assertEquals("/login.do", forwardedUrl);
        assertFilterChainNotCalled(filterChain);
    }

    /**
     * The test expects a freshly created user to hold no admin permission on the populated
     * project, so the filter must deny and leave a global error message.
     */
    public void testProjectAdminUrlWithLoginButWithoutPermission() throws Exception {
        UserDto user = TestObjectFactory.createUser();
        userDao.create(user);
        garbage.add(user);

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        request.setServletPath("/proj/admin.do");
        // proj_id names the project whose permissions the filter checks; without it there is no
        // project to authorize against.
        request.addParameter("proj_id", findPopulatedProject().getId().toString());

        filter.doFilter(request, response, filterChain);

        String forwardedUrl = response.getForwardedUrl();
        logger.info("forwardedUrl <" + forwardedUrl + ">");
        assertEquals("/permissionDenied.do", forwardedUrl);
        ActionMessage message = getActionMessage(request);
        logger.info("message: " + message);
        assertNotNull(message);
        assertFilterChainNotCalled(filterChain);
    }

    /**
     * The populated user is expected to administer the populated project. Besides letting the
     * request through, the filter must bind that project to the request so
     * ControllerUtils.getCurrentProject returns an equal object.
     */
    public void testProjectAdminUrlWithLoginAndPermission() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        request.setServletPath("/proj/admin.do");
        ProjectDto project = findPopulatedProject();
        request.addParameter("proj_id", project.getId().toString());

        filter.doFilter(request, response, filterChain);

        assertNull(response.getForwardedUrl());
        assertNull(response.getRedirectedUrl());
        ActionMessage message = getActionMessage(request);
        assertNull(message);
        ProjectDto project2 = ControllerUtils.getCurrentProject(request);
        assertEquals(project, project2);
    }

    /**
     * A random path matches no protected URL, so even with a logged-in user nothing is forwarded,
     * redirected or reported.
     */
    public void testUnknownUrl() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        request.setServletPath("/" + TestObjectFactory.getRandomString());

        filter.doFilter(request, response, filterChain);

        assertNull(response.getForwardedUrl());
        assertNull(response.getRedirectedUrl());
        ActionMessage message = getActionMessage(request);
        assertNull(message);
    }

    /**
     * Returns the first global message from the Struts error collection stored under
     * Globals.ERROR_KEY. It returns null when that attribute is absent or empty, which the passing
     * tests rely on. The unchecked warning comes from the raw Iterator returned by
     * ActionMessages.get.
     */
    @SuppressWarnings("unchecked")
    protected ActionMessage getActionMessage(HttpServletRequest request) {
        ActionMessage actionMessage = null;
        ActionMessages errors = (ActionMessages)request.getAttribute(Globals.ERROR_KEY);

        if (errors != null && !errors.isEmpty()) {
            Iterator messages = errors.get(ActionMessages.GLOBAL_MESSAGE);
            actionMessage = (ActionMessage)messages.next();
        }

        return actionMessage;
    }

    /**
     * The first pass, with no user, must leave no current user. The second request carries the
     * populated user, and the filter must expose that same user through ControllerUtils.
     */
    public void testCurrentUser() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        request.setServletPath("/" + TestObjectFactory.getRandomString());
        filter.doFilter(request, response, filterChain);
        assertNull(ControllerUtils.getCurrentUser(request));

        UserDto user = findPopulatedUser();
        request = MockObjectFactory.createHttpServletRequest(user);

        // A new MockFilterChain is passed because a Spring MockFilterChain accepts only one
        // doFilter call, and the shared one may already have been used.
        filter.doFilter(request, response, new MockFilterChain());
        UserDto user2 = ControllerUtils.getCurrentUser(request);
        assertNotNull(user2);
        assertEquals(user, user2);
    }


    /**
     * Auto-login is tried three ways against the same tracker item URL. In the first, the
     * configured header name differs from the header actually sent, though that header carries a
     * real user name. In the second, neither header name nor value matches anything. Only the
     * third sends the configured header with the user's name, and only then may a user be logged
     * in.
     */
    public void testAutoLoginByRequestHeader() throws Exception {
        TrackerItemDto item = findPopulatedTrackerItem();
        UserDto user = findPopulatedUser();
        String servletPath = item.getUrlLink();
        // Taken one millisecond before the login so that the later lastLogin check has a strict
        // lower bound.
        Date approxTime = new Date(new Date().getTime()-1);

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        Config.setAccountAutoLoginRequestHeader(TestObjectFactory.getRandomString());
        request.addHeader(TestObjectFactory.getRandomString(), user.getName());
        request.setServletPath(servletPath);
        filter.doFilter(request, response, filterChain);
        assertNull(ControllerUtils.getCurrentUser(request));

        request = MockObjectFactory.createHttpServletRequest();
        String headerValue = TestObjectFactory.getRandomString();
        Config.setAccountAutoLoginRequestHeader(headerValue);
        request.addHeader(TestObjectFactory.getRandomString(), TestObjectFactory.getRandomString());
        request.setServletPath(servletPath);
        filter.doFilter(request, response, new MockFilterChain());
        assertNull(ControllerUtils.getCurrentUser(request));

        request = MockObjectFactory.createHttpServletRequest();
        headerValue = TestObjectFactory.getRandomString();
        Config.setAccountAutoLoginRequestHeader(headerValue);
        // The map ties request header names to user properties applied at single sign-on.
        // x-givenname, x-sn and x-postalAddress are not added here, yet their values are asserted,
        // so the test expects Config to map them already.
        Map map = Config.getSingleSignOnRequestHeaderPopertiesMap();
        map.put("x-mail", "email");
        map.put("x-co", "country");
        map.put("x-company", "company");
        map.put("x-telephoneNumber", "phone");
        map.put("x-l", "city");
        map.put("x-name", "name");
        map.put("x-user-id", "id");
        request.setServletPath(servletPath);
        request.addHeader(headerValue, user.getName());
        String newFirstName = TestObjectFactory.getRandomEmailAddress();
        String newLastName = TestObjectFactory.getRandomEmailAddress();
        String newEmailAddress = TestObjectFactory.getRandomEmailAddress();
        String newCountry = "country " + TestObjectFactory.getRandomString();
        String newCompany = "company " + TestObjectFactory.getRandomString();
        String newPhoneNumber = "phone " + TestObjectFactory.getRandomString();
        String newCity = "city " + TestObjectFactory.getRandomString();
        String newAddress = "address " + TestObjectFactory.getRandomString();
        request.addHeader("x-givenname", newFirstName);
        request.addHeader("x-sn", newLastName);
        request.addHeader("x-mail", newEmailAddress);
        request.addHeader("x-co", newCountry);
        request.addHeader("x-company", newCompany);
        request.addHeader("x-telephoneNumber", newPhoneNumber);
        request.addHeader("x-l", newCity);
        request.addHeader("x-postalAddress", newAddress);
        // x-name is mapped to name and x-user-id to id with Integer.MAX_VALUE, yet the assertions
        // below expect the user's name and identity unchanged. So these headers must not rename
        // the account or switch it to another id.
        request.addHeader("x-name", TestObjectFactory.getRandomString());
        request.addHeader("x-user-id", Integer.toString(Integer.MAX_VALUE));

        // force changed lastLogin on user
        Thread.sleep(1000L);
        
        filter.doFilter(request, response, new MockFilterChain());
        UserDto currentUser = ControllerUtils.getCurrentUser(request);
        // The user resolved from the header must be authenticated and equal to the one whose name
        // was sent.
        assertTrue(currentUser.isAuthenticated());
        assertEquals(user, currentUser);

        // make sure the fields were updated from the request headers
        UserDto userAfterLogin = userDao.findById(user.getId());
        assertEquals(newFirstName, userAfterLogin.getFirstName());
        assertEquals(newLastName, userAfterLogin.getLastName());
        assertEquals(newEmailAddress, userAfterLogin.getEmail());
        assertEquals(newCountry, userAfterLogin.getCountry());
        assertEquals(newAddress, userAfterLogin.getAddress());
        assertEquals(newCompany, userAfterLogin.getCompany());
        assertEquals(newPhoneNumber, userAfterLogin.getPhone());
        assertEquals(newCity, userAfterLogin.getCity());
        assertEquals(user.getName(), userAfterLogin.getName());
        assertTrue(userAfterLogin.getLastLogin().after(approxTime));
    }

    /**
     * Deletion of a forum post is checked three ways. A customer is denied. A populated user with
     * an unknown message id is also denied, since Integer.MAX_VALUE is expected to match no post.
     * Only a populated user with a real post is let through. In the denied cases nothing is stored
     * under PROJECT_AWARE_DTO. In the allowed case that attribute holds the post the filter loaded
     * from msg_id.
     */
    public void testForumPostDelete() throws Exception {
        ForumPostDto post = findPopulatedForumPost();

        MockHttpServletRequest request;

        // -- customer
        request = MockObjectFactory.createHttpServletRequest(findPopulatedCustomer());
        request.setServletPath("/proj/forum/deleteMessage.do");
        request.addParameter("msg_id", post.getId().toString());
        // A fresh response per case is needed because a mock response keeps the forwarded URL of
        // the earlier call, which would spoil the null check later.
        response = MockObjectFactory.createHttpServletResponse();
        filter.doFilter(request, response, filterChain);
        
        assertNull(request.getAttribute("PROJECT_AWARE_DTO"));
        assertNotNull(response.getForwardedUrl());

        ActionMessage message = getActionMessage(request);
        assertNotNull(message);
        
        // -- unknown message
        request = MockObjectFactory.createHttpServletRequest(findPopulatedCustomer());
        request.setServletPath("/proj/forum/deleteMessage.do");
        request.addParameter("msg_id", Integer.toString(Integer.MAX_VALUE));
        response = MockObjectFactory.createHttpServletResponse();
        filter.doFilter(request, response, filterChain);
        
        assertNull(request.getAttribute("PROJECT_AWARE_DTO"));
        assertNotNull(response.getForwardedUrl());
        
        message = getActionMessage(request);
        assertNotNull(message);
        
        // -- delete known message+user
        request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        request.setServletPath("/proj/forum/deleteMessage.do");
        request.addParameter("msg_id", post.getId().toString());
        response = MockObjectFactory.createHttpServletResponse();
        filter.doFilter(request, response, filterChain);
        
        assertEquals(post, request.getAttribute("PROJECT_AWARE_DTO"));
        assertNull(response.getForwardedUrl());
        
        message = getActionMessage(request);
        assertNull(message);
    }
}
