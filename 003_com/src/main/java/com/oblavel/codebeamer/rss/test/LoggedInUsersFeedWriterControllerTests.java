/*
 * Checks that the logged-in users feed holds exactly one entry for a single session that is set up
 * once before the class runs. The request carries the created user as principal. The feed is read
 * back from the model, where render stores it.
 */
package com.oblavel.codebeamer.rss.test;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
import com.oblavel.codebeamer.rss.LoggedInUsersFeedWriterController;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * LoggedInUsersFeedWriterControllerTests.
 */
public class LoggedInUsersFeedWriterControllerTests extends AbstractControllerTests {

	private LoggedInUsersFeedWriterController controller;

	private static UserDto user;

	@Override
	protected boolean isPopulateData() {
		return false;
	}

	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();

		// Existing event stats are removed first, so the single-entry assertion counts only the
		// session created below.
		userSessionDao.deleteEventStats();
		
		Calendar cal = Calendar.getInstance();
		
		user = TestObjectFactory.createUser();
		user.setLastLogin(cal.getTime());
		userDao.create(user);

		UserSessionDto session1 = new UserSessionDto();
		session1.setUser(user);
		session1.setSessionId("sessionId1");
		// The session's login time is set one second before the user's last login time.
		cal.add(Calendar.SECOND, -1);
		session1.setLoginAt(cal.getTime());
		userSessionDao.create(session1);

	}

	public void testSimple() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		ModelAndView mav;

		mav = controller.handleRequest(request, response);
		mav.getView().render(mav.getModel(), request, response);

		// A second handleRequest and render on the same request and response; the feed checked is
		// the one from this second model.
		mav = controller.handleRequest(request, response);
		mav.getView().render(mav.getModel(), request, response);

		SyndFeed feed = (SyndFeed)mav.getModel().get("feed");
		List<SyndEntry> entries = feed.getEntries();

		assertEquals(1, entries.size());

		// Each entry must carry the link and the published date that the controller sets.
		for (Iterator<SyndEntry> it = entries.iterator(); it.hasNext();) {
			SyndEntry entry = it.next();
			assertNotNull(entry.getLink());
			assertNotNull(entry.getPublishedDate());
		}
	}

	/**
	 * @param controller the controller to set
	 */
	public void setController(LoggedInUsersFeedWriterController controller) {
		this.controller = controller;
	}
}
