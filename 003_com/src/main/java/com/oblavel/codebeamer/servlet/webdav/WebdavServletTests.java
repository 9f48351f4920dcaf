/*
 * Unit tests for WebdavServlet's Basic-credential handling and its header- and cookie-based login.
 * Each test runs against a fresh servlet from createWebdavServlet, whose context carries this
 * class's realm under the attribute "realm". Users are persisted through the inherited userDao and
 * added to garbage. Login is checked through the cookies it writes on the mock response.
 */
package com.oblavel.codebeamer.servlet.webdav;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.security.realm.JndiRealm;
import com.oblavel.codebeamer.security.realm.RealmBase;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.security.GeneralSecurityException;

import javax.servlet.ServletException;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * @see WebdavServlet
 */
public class WebdavServletTests extends AbstractPersistenceTests {
	private WebdavServlet webdavServlet;
	private RealmBase realm = new RealmBase();

	/**
	 * Runs the base-class setup first, then builds a new servlet, so no servlet state carries over
	 * between tests.
	 */
	protected void onSetUp() throws Exception {
		super.onSetUp();
		webdavServlet = createWebdavServlet();
	}

	/**
	 * Tests encoding and decoding credentials
	 */
	public void testBasicAuthentication() {
		// The expected header ends with the platform line separator, because the re-encoding below
		// must match this string exactly.
		String bond007Encoded = "Basic Ym9uZDowMDc=" + System.getProperty("line.separator");
		String userAndPassword[] = webdavServlet.decodeCredentials(bond007Encoded);
		assertEquals("bond", userAndPassword[0]);
		assertEquals("007", userAndPassword[1]);

		// Re-encode the decoded credentials
		String encodedResult = webdavServlet.encodeCredentials(userAndPassword[0], userAndPassword[1]);
		assertEquals(bond007Encoded, encodedResult);

		// Round-trips a generated user's name and password, which the fixed header above does not
		// cover.
		UserDto user = TestObjectFactory.createUser();
		String encoded = webdavServlet.encodeCredentials(user.getName(), user.getPassword());

		userAndPassword = webdavServlet.decodeCredentials(encoded);
		assertEquals(user.getName(), userAndPassword[0]);
		assertEquals(user.getPassword(), userAndPassword[1]);
	}

	/**
	 * @see {@link WebdavServlet#getUserFromRequest(HttpServletRequest)}
	 */
	public void testGetUserFromRequest() {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		UserDto user = TestObjectFactory.createUser();
		// The plain password is read before the user is persisted and reloaded, and the
		// Authorization header is built from this value.
		String password = user.getPassword();
		userDao.create(user);
		garbage.add(user);

		user = userDao.findById(user.getId()); // Refresh object
		request.addHeader("Authorization", webdavServlet.encodeCredentials(user.getName(), password));
		UserDto userFromRequest = webdavServlet.getUserFromRequest(request);
		assertEquals(user.getName(), userFromRequest.getName());
		// The user resolved from the header must carry the same plain password that was encoded.
		assertEquals(password, userFromRequest.getPassword());
	}

	/**
	 * @throws Exception
	 * @see {@link WebdavServlet#login(HttpServletRequest, HttpServletResponse)}
	 */
	public void testValidLogin() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		UserDto user = TestObjectFactory.createUser();
		String password = user.getPassword();
		userDao.create(user);
		garbage.add(user);

		user = userDao.findById(user.getId()); // Refresh object
		request.addHeader("Authorization", webdavServlet.encodeCredentials(user.getName(), password));
		request.setRequestURI("/webfolder");

		// Simple login
		Integer loggedInUserId = webdavServlet.login(request, response);
		assertEquals(user.getId(), loggedInUserId);
		assertEquals(1, response.getCookies().length);
		// A successful login sets exactly one cookie with a positive max age.
		assertTrue(response.getCookies()[0].getMaxAge() > 0);

		// Repeated login with the same credentials
		response = MockObjectFactory.createHttpServletResponse();
		loggedInUserId = webdavServlet.login(request, response);
		assertSame(user.getId(), loggedInUserId);
		assertEquals(1, response.getCookies().length);
		assertTrue(response.getCookies()[0].getMaxAge() > 0);

		// Cookie based login
		request = MockObjectFactory.createHttpServletRequest();
		request.setCookies(response.getCookies());
		response = MockObjectFactory.createHttpServletResponse();
		loggedInUserId = webdavServlet.login(request, response);
		assertSame(user.getId(), loggedInUserId);
		assertEquals(1, response.getCookies().length);
		assertTrue(response.getCookies()[0].getMaxAge() > 0);

		// Repeated cookie based login
		response = MockObjectFactory.createHttpServletResponse();
		loggedInUserId = webdavServlet.login(request, response);
		assertSame(user.getId(), loggedInUserId);
		assertEquals(1, response.getCookies().length);
		assertTrue(response.getCookies()[0].getMaxAge() > 0);
	}

	/**
	 * @throws Exception
	 * @see {@link WebdavServlet#login(HttpServletRequest, HttpServletResponse)}
	 */
	public void testInvalidLogin() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// Simple failed login
		request.addHeader("Authorization", webdavServlet.encodeCredentials(
				TestObjectFactory.getRandomString(), TestObjectFactory.getRandomString()));
		try {
			webdavServlet.login(request, response);
		} catch (GeneralSecurityException ex) {
			assertEquals(1, response.getCookies().length);
			// On failure the single cookie has max age 0.
			assertEquals(0, response.getCookies()[0].getMaxAge());
		}
	}

	/**
	 * Hands the given JndiRealm to the RealmBase that createWebdavServlet stores in the servlet
	 * context.
	 */
	public void setRealm(JndiRealm realm) {
		this.realm.setRealm(realm);
	}
	
	/**
	 * Creates a WebDAV servlet
	 * @return the servlet instance
	 */
	protected WebdavServlet createWebdavServlet() {
		WebdavServlet servlet = new WebdavServlet();
		try {
			// init must come first, since the servlet context used on the next line is reached
			// through the config passed to init.
			servlet.init(MockObjectFactory.createServletConfig());
			servlet.getServletContext().setAttribute("realm", realm);
		} catch (ServletException ex) {
			// A ServletException from init fails the test with its message instead of returning an
			// uninitialised servlet.
			fail(ex.getMessage());
		}
		return servlet;
	}

}
