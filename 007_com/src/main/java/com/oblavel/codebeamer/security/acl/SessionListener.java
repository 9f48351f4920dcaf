package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserSessionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.security.AccessLogFilter;
import com.oblavel.codebeamer.utils.Figyelo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.dao.DuplicateKeyException;

public class SessionListener implements HttpSessionListener, HttpSessionAttributeListener {

	/** log4j category */
	protected static Logger log = Logger.getLogger(Figyelo.class);

	/** Attribute name for the client's remote host address */
	protected final static String REMOTEHOST = "remoteHost";

	/** User session DAO for storing user session info in the DB. */
	protected static final UserSessionDao userSessionDao = UserSessionDaoImpl.getInstance();

	protected final static Map<String, SessionData> sessions = new Hashtable<String, SessionData>();

	/** Servlet context where session occurs. */
	protected static ServletContext servletContext;

	/**
	 * This method makes sure (again) that the session object is stored to the <code>sessions</code> map.
	 * Also we log a warning message if the session was not known...
	 */
	protected void assureSessionIsKnown(HttpSession session) {
		try {
			String sessionId = session.getId();
			SessionData knownSession = sessions.get(sessionId);
			// An entry whose session reference is null is replaced as well, so later lookups
			// through getSession() return the live session.
			if (knownSession == null || knownSession.getSession() == null ) {
				if (knownSession == null) {
					log.warn("Session id [" + AccessLogFilter.abbreviateSessionIdForLogs(sessionId) + "] was not known");
				}

				/* Lets remember this session again. */
				sessions.put(sessionId, new SessionData(session));
			}
		} catch (Throwable th) {}
	}

	/**
	 * @see HttpSessionListener#sessionCreated(HttpSessionEvent)
	 */
	@Override
	public void sessionCreated(HttpSessionEvent e) {
		HttpSession session = e.getSession();
		String sessionId = session.getId();

		// The first created session fixes the shared servlet context for all listeners.
		if (servletContext == null) {
			servletContext = session.getServletContext();
		}

		sessions.put(sessionId, new SessionData(session));
		final String shortSessionId = AccessLogFilter.abbreviateSessionIdForLogs(sessionId);
		if (log.isTraceEnabled()) {
			// The exception is never thrown; it only attaches a stack trace showing where the
			// session was created.
			Exception ex = new Exception("CodeBeamer session created");
			log.warn("Created session [" + shortSessionId + "] total users: " + getUserCount() + " in " + sessions.size() + " sessions", ex);
		} else if (log.isDebugEnabled()) {
			log.debug("Created session [" + shortSessionId + "] total users: " + getUserCount() + " in " + sessions.size() + " sessions");
		} else {
			log.info("Created session [" + shortSessionId + "] existing sessions: " + sessions.size());
		}
	}

	/**
	 * @see HttpSessionListener#sessionDestroyed(HttpSessionEvent)
	 */
	@Override
	public void sessionDestroyed(HttpSessionEvent e) {
		HttpSession session = e.getSession();
		String sessionId = session.getId();
		// Only sessions still in the map are logged off, so a session already removed by a zombie
		// or duplicate sweep is not written to the DB twice.
		if (sessions.remove(sessionId) != null) {
			String shortSessionId = AccessLogFilter.abbreviateSessionIdForLogs(sessionId);
			UserDto user = (UserDto) session.getAttribute("userData");
			if (user != null) {
				user.setLoggedIn(false);
				storeUserLogOff(sessionId, user, session.getLastAccessedTime());
			}
			if (log.isDebugEnabled()) {
				// Logged after removal, so the "users" figure is just the remaining session count
				// minus one, not a real user count.
				log.debug("Destroyed session [" + shortSessionId + "] total users: " + (sessions.size() - 1) + " in " + sessions.size() + " sessions");
			}
		}
	}

	/**
	 * @see HttpSessionAttributeListener#attributeAdded(HttpSessionBindingEvent)
	 */
	@Override
	public void attributeAdded(HttpSessionBindingEvent e) {
		try {
			HttpSession session = e.getSession();
			Object attr = e.getValue();
			if (log.isTraceEnabled()) {
				log.trace("Attribute added: " + e.getName() + " = " + attr + (attr != null ? " (" + attr.getClass() + ")" : ""));
			}
			if ("userData".equals(e.getName()) && attr instanceof UserDto) {
				UserDto user = (UserDto) attr;

				user.setLoggedIn(true);
				user.setLastLoginTime(System.currentTimeMillis());
				// The session must be in the map before storeUserLogIn, which looks it up by id
				// and stores nothing otherwise.
				assureSessionIsKnown(session);
				// Counting happens before the DB row is written, so the stored user count includes
				// this login.
				int users = getUserCount();
				String sessionId = session.getId();
				String shortSessionId = AccessLogFilter.abbreviateSessionIdForLogs(sessionId);
				storeUserLogIn(sessionId, user, users);

				if (log.isDebugEnabled()) {
					log.debug("Added user: <" + user.getName() + "> session [" + shortSessionId + "] total users: " + users + " in " + sessions.size() + " sessions");
				}
			}
		} catch (IllegalStateException ise) {}
	}

	/**
	 * @see HttpSessionAttributeListener#attributeReplaced(HttpSessionBindingEvent)
	 */
	@Override
	public void attributeReplaced(HttpSessionBindingEvent e) {
		try {
			HttpSession session = e.getSession();
			Object attr = e.getValue();
			if (log.isTraceEnabled()) {
				log.trace("Attribute replaced: " + e.getName() + " = " + attr + (attr != null ? " (" + attr.getClass() + ")" : ""));
			}
			if ("userData".equals(e.getName()) && attr instanceof UserDto) {
				UserDto user = (UserDto) attr;
				// The value passed to the event is the new object; it is reset first and then the
				// object read back from the session is set as logged in, in case the attribute was
				// removed again meanwhile.
				user.setLoggedIn(false);

				// Check if user data attribute is still there.
				user = (UserDto) session.getAttribute("userData");
				if (user != null) {
					user.setLoggedIn(true);
				}
				if (log.isDebugEnabled()) {
					String sessionId = session.getId();
					String shortSessionId = AccessLogFilter.abbreviateSessionIdForLogs(sessionId);
					log.debug("Replaced user: <" + user.getName() + "> session [" + shortSessionId + "]");
				}
			}
		} catch (IllegalStateException ise) {}
	}

	/**
	 * @see HttpSessionAttributeListener#attributeRemoved(HttpSessionBindingEvent)
	 */
	@Override
	public void attributeRemoved(HttpSessionBindingEvent e) {
		try {
			HttpSession session = e.getSession();
			Object attr = e.getValue();
			if (log.isTraceEnabled()) {
				log.trace("Attribute removed: " + e.getName() + " = " + attr + (attr != null ? " (" + attr.getClass() + ")" : ""));
			}
			if ("userData".equals(e.getName()) && attr instanceof UserDto) {
				UserDto user = (UserDto)attr;
				user.setLoggedIn(false);

				String sessionId = session.getId();
				// If the session was already dropped from the map (e.g. during destruction),
				// sessionDestroyed handles the log-off, so it is skipped here.
				if (sessions.get(sessionId) != null) {
					// User is still in the sessions map
					storeUserLogOff(sessionId, user, session.getLastAccessedTime());

					if (log.isDebugEnabled()) {
						String shortSessionId = AccessLogFilter.abbreviateSessionIdForLogs(sessionId);
						int users = getUserCount(sessionId);
						log.debug("Removed user: <" + user.getName() + "> session [" + shortSessionId + "] total users: " + users + " in " + sessions.size() + " sessions");
					}
				}
			}
		} catch (IllegalStateException ise) {}
	}

	/**
	 * @return the total number of users
	 */
	public static int getUserCount() {
		return getUserCount(null);
	}

	/**
	 * @return the collection of all active sessions identified by session IDs
	 */
	public static Map<String, SessionData> getSessions() {
		// This is the live shared map, not a copy; iterate it under its own lock or use
		// getSessionValues().
		return sessions;
	}

	/**
	 * @param sessionId a session ID
	 * @return the HTTP session with the given session ID or {@code null} if not found
	 */
	public static HttpSession getSession(String sessionId) {
		if (sessionId != null) {
			final SessionData sd = sessions.get(sessionId);
			if (sd != null) {
				return sd.getSession();
			}
		}
		return null;
	}

	/**
	 * @param user a user DTO
	 * @return the HTTP sessions the given user has
	 */
	public static List<HttpSession> getActiveUserSessions(final UserDto user) {
		// An empty, immutable list is returned for a null user or a user without an id.
		List<HttpSession> userSessions = Collections.emptyList();
		if (user != null && user.getId() != null) {
			userSessions = new ArrayList<HttpSession>();
			for (SessionData sData : getSessionValues()) {
				try {
					HttpSession session = sData.getSession();
					if (session != null && IdentifiableDto.equals(user, ControllerUtils.getCurrentUser(session))) {
						userSessions.add(session);
					}
				} catch (Throwable ex) {}
			}
		}
		return userSessions;
	}

	/**
	 * Destroy all user sessions (that is of the given user) from the given IP address.
	 *
	 * @param user a User DTO
	 * @param remoteAddress remote IP address to filter the sessions
	 */
	public static void destroyUserSessions(final UserDto user, final String remoteAddress) {
		if (user != null && remoteAddress != null) {
			for (SessionData sData : getSessionValues()) {
				try {
					if (IdentifiableDto.equals(user, sData.getUser()) && StringUtils.equals(remoteAddress, sData.getRemoteAddr())) {
						sData.getSession().invalidate();
					}
				} catch (Throwable ex) {}
			}
		}
	}

	/**
	 * Destroys all sessions of users from the given remoteAddress apart from
	 * session specified by the sessionId. Zombie sessions are destroyed as well.
	 *
	 * @param remoteAddress remote IP address to filter the sessions
	 * @param exceptSessionId Id of session to keep.
	 */
	public static synchronized void destroySessions(final String remoteAddress, String exceptSessionId) {
		synchronized (sessions) {
			try {
				Iterator<SessionData> sessionIterator = sessions.values().iterator();
				while(sessionIterator.hasNext()) {
					SessionData sessionData = sessionIterator.next();
					final boolean zombie = sessionData.isZombie();
					// Zombies go regardless of address; others go only if they come from
					// remoteAddress and are not exceptSessionId. exceptSessionId and remoteAddress
					// must be non-null, or the outer catch quietly ends the sweep.
					if (zombie || (!exceptSessionId.equals(sessionData.getId())) && remoteAddress.equals(sessionData.getRemoteAddr())) {
						// this session is a zombie or is from the same IP
						sessionIterator.remove();
						String reason = zombie ? "Zombie" : "Duplicated";
						log.info(reason + " session " + sessionData + "; invalidating it...");

						try {
							HttpSession session = sessionData.getSession();
							storeUserLogOff(sessionData.getId(), sessionData.getUser(), session != null ? session.getLastAccessedTime() : 0);
						} catch (Throwable th) {
						}
						try {
							sessionData.getSession().invalidate();
						} catch (Throwable th) {
						}
					}
				}
			} catch (Throwable th)	{
			}
		}
	}

	/**
	 * Get the number of users
	 * @return number of users
	 * @param exceptSessionId session id that is never treated as a zombie
	 */
	public static int getUserCount(String exceptSessionId) {
		Map<String, Map<String, UserLicenseType>> activeLicenses = getActiveUserLicenses(exceptSessionId);
		return activeLicenses.size();
	}

	public synchronized static Map<String, Map<String, UserLicenseType>> getActiveUserLicenses(String exceptSessionId) {
		Map<String, Map<String, UserLicenseType>> result = Collections.emptyMap();
		List<SessionData> zombieCollector = Collections.emptyList();
		int users = 0;
		// Every user is first marked logged out; only users found in a live session are marked
		// logged in again below, so the flag reflects the sessions at the time of counting.
		for (UserDto user : UserDaoImpl.getInstance().findAll()) {
			user.setLoggedIn(false);
		}
		log.debug("Counting sessions");
		synchronized (sessions) {
			Collection<SessionData> sessionValues = getSessionValues();
			result = new HashMap<String, Map<String, UserLicenseType>>(sessionValues.size());
			zombieCollector = new ArrayList<SessionData>(sessionValues.size());
			for (SessionData sData :  sessionValues) {
				try {
					String sessionId = sData.getId();
					String shortSessionId = AccessLogFilter.abbreviateSessionIdForLogs(sessionId);
					try {
						/* Find and collect all zombie sessions; they are invalidated after the loop. */
						boolean zombie = (exceptSessionId != null) && !sessionId.equals(exceptSessionId) && sData.isZombie();
						if (zombie) {
							// Invalidating here would fire sessionDestroyed and remove from
							// sessions while the snapshot loop runs, so zombies are only collected
							// and handled after the synchronized block.
							zombieCollector.add(sData); // collect these and invalidate them later to avoid iterator invalidation.
							continue;
						}
						UserDto user = sData.getUser();
						if (user != null) {
							// The key is name@remoteAddr, so one user with several sessions from
							// one address counts as one license entry, while the same user from
							// two addresses counts twice.
							String idAddressName = user.getName() + "@" + sData.getRemoteAddr();
							/* Sessions of the same user from the same address are counted only once */
							result.put(idAddressName, ControllerUtils.getCurrentUserLicenses(sData.getSession()));
							if (log.isDebugEnabled()) {
								long lastAccessTime = sData.getLastAccessedTime();
								Date lastAccessDateTime = new Date(lastAccessTime);
								log.debug("User <" + user.getName() + "> id: " + user.getId() + " session [" + shortSessionId + "] last access: " + lastAccessDateTime);
							}
							user.setLoggedIn(true);
							users++;
						}
					} catch (IllegalStateException isex) {
						log.info("Session [" + shortSessionId + "] invalidated, skipping it...");
						try {
							// The session was invalidated outside this listener; dropping it here
							// keeps dead entries from being counted again.
							sessions.remove(sessionId);
						} catch (Exception e2) {
							log.error("Couldn't remove item from collection");
						}
					}
				} catch (Throwable th) {
					if (log.isDebugEnabled()) {
						log.error(th.getMessage(), th);
					} else {
						log.error(th);
					}
					// Any other failure stops counting entirely, so the returned map may cover
					// only the sessions seen before the error.
					break;
				}
			}
		}
		for (SessionData zombie : zombieCollector) {
			String zombieSessionId = zombie.getId();
			HttpSession session = zombie.getSession();
			UserDto user = zombie.getUser();
			log.warn("Invalidating zombie session " + zombie);
			try {
				// A lost session has no last-access time; 0 makes storeUserLogOff use the current
				// time instead.
				storeUserLogOff(zombieSessionId, user, session != null ? session.getLastAccessedTime() : 0);
			} catch (Throwable th) {
			}
			// The entry is removed before invalidate(), so the sessionDestroyed callback finds
			// nothing to remove and does not store a second log-off.
			sessions.remove(zombieSessionId);
			if (session != null) {
				try {
					session.invalidate();
				} catch (Throwable th) {
					log.warn("Session Invalidating failed", th);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Total number of active licenses: " + result.size() + " sessions: " + users);
		}
		return result;
	}

	public static Collection<SessionData> getSessionValues() {
		// Protects against java.util.ConcurrentModificationException.
		Collection<SessionData> sessionValues = null;
		// Copying values() can throw ConcurrentModificationException while other threads change
		// the Hashtable, so up to 3 copies are tried; if all fail the live view is returned and
		// callers may still hit the exception.
		for (int attempt = 0; sessionValues == null && attempt < 3; attempt++) {
			try {
				sessionValues = new ArrayList<SessionData>(sessions.values());
			} catch (ConcurrentModificationException cmex) {/* try 3 times and we fall back to not well protected items */}
		}
		if (sessionValues == null)
			sessionValues = sessions.values();
		return sessionValues;
	}

	/**
	 * Closes all open user sessions in the DB.
	 */
	public static void close() {
		userSessionDao.closeAllOpenSessions();
	}

	private void storeUserLogIn(String sessionId, UserDto user, int users) {
		SessionData session = sessions.get(sessionId);
		if (session != null && user != null && !Config.isAnonymousUser(user)) {
			UserSessionDto userSession = new UserSessionDto();
			userSession.setUser(user);
			userSession.setSessionId(sessionId);
			userSession.setRemoteHost(session.getRemoteHost());
			userSession.setUsers(users);
			// A second login on the same session id hits the existing row, which is then updated
			// instead.
			try {
				userSessionDao.create(userSession);
			} catch (DuplicateKeyException ex) {
				userSessionDao.update(userSession);
			}
		}
	}

	private static void storeUserLogOff(String sessionId, UserDto user, long lastAccessTime) {
		if (user != null && !Config.isAnonymousUser(user)) {
			History.truncate(user);

			// update session's logged out time
			if (sessionId != null) {
				Date lastAccessdate = null;
				// The real last access time is stored only when it is known and the configuration
				// asks for it; otherwise the log-off time is now.
				if (lastAccessTime != 0 && Config.isStoreLastActivityTime()) {
					lastAccessdate = new Date(lastAccessTime);
				} else {
					lastAccessdate = new Date();
				}
				userSessionDao.update(sessionId, lastAccessdate);
			}
		}
	}
}
