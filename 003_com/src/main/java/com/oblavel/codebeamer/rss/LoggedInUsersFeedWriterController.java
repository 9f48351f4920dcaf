/*
 * Builds a syndication feed of the users who currently have an active session, with one entry per
 * session record that names a user. The inherited render calls getFeed. getFeed reads the
 * requesting user that handleRequestInternal stored for the thread, so it has to run inside that
 * request cycle. Both DAOs are supplied through setters and must be set before the first request.
 */
package com.oblavel.codebeamer.rss;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;
import com.oblavel.codebeamer.persistence.dto.EventStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDate;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Feed of the users with an active session.
 */
public class LoggedInUsersFeedWriterController extends AbstractFeedWriterController {

	private UserSessionDao userSessionDao;

	private UserDao userDao;

	@Override
	protected SyndFeed getFeed() {
		List<EventStatsDto> users = userSessionDao.findActiveSessions(true);
		Date now = new Date();

		SyndFeed feed = new SyndFeedImpl();
		feed.setTitle("Online CodeBeamer Accounts");
		feed.setLink(Config.getCodeBeamerBaseUrl());
		feed.setPublishedDate(new Date());
		feed.setDescription(null);

		List<SyndEntry> entries = new ArrayList<SyndEntry>();
		feed.setEntries(entries);

		NumberFormat numberFormat = NumberFormat.getInstance();
		UserDto executor = getUser();
		for (Iterator<EventStatsDto> it = users.iterator(); it.hasNext();) {
			EventStatsDto event = it.next();

			UserDto user = event.getUser();
			// Session records without a user are skipped, so the feed can have fewer entries than
			// there are records.
			if (user == null) {
				continue;
			}

			SyndEntry entry;
			SyndContent description;

			entry = new SyndEntryImpl();
			description = new SyndContentImpl();
			entry.setTitle(event.getUser().getName());
			entry.setLink(Config.getCodeBeamerBaseUrl() + user.getUrlLink());
			entry.setPublishedDate(now);
			description.setType("text/html");
			// The user is loaded again through userDao to read its last login time, which is then
			// formatted for the requesting user.
			UserDto u = userDao.findById(event.getUser().getId());
			FancyDate date = new FancyDate(u.getLastLogin(), executor);
			// Integer division truncates, so a time of 150 gives 2 minutes.
			int minutes = event.getTime().intValue() / 60;
			String message = "Last login at: " + "<STRONG>" + date.toString() + "</STRONG>" + " online: " + numberFormat.format(minutes)
					+ " minutes";
			description.setValue(message);
			entry.setDescription(description);

			entries.add(entry);
		}

		return feed;
	}

	/**
	 * @param userSessionDao the userSessionDao to set
	 */
	public void setUserSessionDao(UserSessionDao userSessionDao) {
		this.userSessionDao = userSessionDao;
	}

	/**
	 * @param userDao the userDao to set
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
}
