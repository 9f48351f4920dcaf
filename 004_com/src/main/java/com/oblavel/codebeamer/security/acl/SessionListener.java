package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserSessionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.utils.Figyelo;

import java.util.ArrayList;
import java.util.Collection;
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

/**
 * This class counts the actual sessions and the number of logged in users.
 * The information stored in a thread-safe map shared always among all instances of this class.
 */
public class SessionListener implements HttpSessionListener,
		HttpSessionAttributeListener {
	/**
	 * The logger.
	 */
	protected static Logger log = Logger.getLogger(Figyelo.class);

	/**
	 * Represents the name of the http session attribute that holds the remote
	 * host
	 */
	protected static final String REMOTEHOST = "remoteHost";

	/**
	 * The DAO records login and logout rows for each session. Anonymous users are never recorded.
	 */
	protected static final UserSessionDao userSessionDao = UserSessionDaoImpl.getInstance();

	/**
	 * The known sessions by session id.
	 */
	protected static final Map<String, SessionData> sessions = new Hashtable<String, SessionData>();

	/**
	 * The servlet context, taken from the first created session.
	 */
	protected static ServletContext servletContext = null;

	/**
	 * Adds the specified session to the list of sessions if it is not known yet.
	 *
	 * @param session
	 */
	protected void assureSessionIsKnown(HttpSession session)
	{
		try {
			String id = session.getId();
			SessionData known = sessions.get(id);
			// An entry whose weak reference was cleared is replaced, so later lookups can reach
			// the live session again.
			if (known == null || known.getSession() == null) {
				if (known == null) {
					log.warn("Session id [" + id + "] was not known");
				}
				// store a new session info object
				sessions.put(id, new SessionData(session));
			}
		} catch (Throwable ex) {
			// session became invalid...
		}
	}

	/**
	 * Handles SessionEvent : sessionCreated
	 *
	 * @param event
	 *            the event generated from the container
	 */
	public void sessionCreated(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		String id = session.getId();
		if (servletContext == null) {
			// Only the first session's context is kept. All later sessions are assumed to share
			// it.
			servletContext = session.getServletContext();
		}

		// put a new one
		sessions.put(id, new SessionData(session));
		if (log.isTraceEnabled()) {
			// The exception is never thrown. It only carries the creation stack trace into the log
			// at trace level.
			Exception ex = new Exception("CodeBeamer session created");
			log.warn("Created session [" + id + "] total users: "
					+ getUserCount() + " in " + sessions.size() + " sessions",
					ex);
		} else
		if (log.isDebugEnabled()) {
			log.debug("Created session [" + id + "] total users: "
					+ getUserCount() + " in " + sessions.size() + " sessions");
		} else {
			log.info("Created session [" + id + "] existing sessions: " + sessions.size());
		}
	}

	/**
	 * Handles SessionEvent : sessionDestroyed
	 *
	 * @param event
	 *            the event generated from the container
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		// remove session info from hashtable
		if (sessions.remove(session.getId()) != null) {
			// Logout is recorded only for sessions this listener knew about, which avoids writing
			// a second logoff row.
			UserDto user = (UserDto) session.getAttribute("userData");

			if (user != null) {
 				user.setLoggedIn(false);
 				storeUserLogOff(session.getId(), user, session.getLastAccessedTime());
			}

			if (log.isDebugEnabled()) {
				log.debug("Destroyed session [" + session.getId()
						+ "] total users: " + (sessions.size() - 1)
						+ " in " + sessions.size() + " sessions");
			}
		}
	}

	/**
	 * Handles SessionBinding : attributeAdded This method handles the binding
	 * the attributes
	 *
	 * @param event
	 *            the event generated from the container
	 */
	public void attributeAdded(HttpSessionBindingEvent event) {
		HttpSession session = event.getSession();
		Object obj = event.getValue();

		if (SessionListener.log.isTraceEnabled()) {
			SessionListener.log.trace("Attribute added: " + event.getName()
					+ " = " + obj
					+ (obj != null ? " (" + obj.getClass() + ")" : ""));
		}

		// Setting "userData" marks a login. The session is registered before storeUserLogIn,
		// because that method ignores ids that are not in the map.
		if ("userData".equals(event.getName()) && obj instanceof UserDto) {
			UserDto user = (UserDto)obj;
			user.setLoggedIn(true);
			user.setLastLoginTime(System.currentTimeMillis());
			assureSessionIsKnown(session);

			// The count includes the user just added, because the session is already known and
			// carries the attribute.
			int users = getUserCount();
			storeUserLogIn(session.getId(), user, users);

			if (SessionListener.log.isDebugEnabled()) {
				SessionListener.log.debug("Added user: <" + user.getName()
						+ "> session [" + session.getId() + "] total users: "
						+ users + " in " + sessions.size() + " sessions");
			}
		}
	}

	/**
	 * Handles SessionBinding : attributeReplaced This method handles the the
	 * replaces
	 *
	 * @param event
	 *            the event generated from the container
	 */
	public void attributeReplaced(HttpSessionBindingEvent event) {
		HttpSession session = event.getSession();
		Object obj = event.getValue();

		if (SessionListener.log.isTraceEnabled()) {
			SessionListener.log.trace("Attribute replaced: " + event.getName()
					+ " = " + obj
					+ (obj != null ? " (" + obj.getClass() + ")" : ""));
		}

		if ("userData".equals(event.getName()) && obj instanceof UserDto) {
			// For a replace event the servlet API gives the old value here. The new value is read
			// from the session itself.
			UserDto user = (UserDto) obj;
			// the old user is logged out
			user.setLoggedIn(false);
			// the new user is logged in
			if ((user = (UserDto) session.getAttribute("userData")) != null) {
				user.setLoggedIn(true);
			}
			if (SessionListener.log.isDebugEnabled()) {
				SessionListener.log.debug("Replaced user: <" + user.getName()
						+ "> session [" + session.getId() + "]");
			}
		}
	}

	/**
	 * Handles SessionBinding : attributeRemoved This method handles the the
	 * removes
	 *
	 * @param event
	 *            the event generated from the container.
	 */
	public void attributeRemoved(HttpSessionBindingEvent event) {
		HttpSession session = event.getSession();
		Object obj = event.getValue();

		if (SessionListener.log.isTraceEnabled()) {
			SessionListener.log.trace("Attribute removed: " + event.getName()
					+ " = " + obj
					+ (obj != null ? " (" + obj.getClass() + ")" : ""));
		}

		if ("userData".equals(event.getName()) && obj instanceof UserDto) {
			UserDto user = (UserDto) obj;

			user.setLoggedIn(false);

			// Logoff is recorded only while the session is still tracked. sessionDestroyed removes
			// the entry first, so a removal during destruction is not recorded twice.
			if (sessions.get(session.getId()) != null) {
				storeUserLogOff(session.getId(), user, session.getLastAccessedTime());

				if (SessionListener.log.isDebugEnabled()) {
					String id = session.getId();
					int users = getUserCount(id);
					SessionListener.log.debug("Removed user: <" + user.getName()
							+ "> session [" + id + "] total users: "
							+ users + " in " + sessions.size() + " sessions");
				}
			}
		}
	}

	public static int getUserCount() {
		return getUserCount(null);
	}

	public static Map<String, SessionData> getSessions() {
		// This is the live shared map, not a copy. Callers must lock it while iterating.
		return sessions;
	}

	/**
	 * returns the session having the passed session id.
	 *
	 * @param sessionId
 	 * @return HttpSession
	 */
 	public static HttpSession getSession(String sessionId) {
 		if(sessionId != null) {
 			SessionData known = sessions.get(sessionId);
 			if (known != null) {
				return known.getSession();
 			}
 		}
 		return null;
 	}


	/**
	 * destroys all session of a user and remote address.
	 *
 	 */
 	public static void destroyUserSessions(UserDto user, String remoteAddress) {
 		if (user == null || remoteAddress == null) {
 			return;
 		}
		// Iteration runs over a snapshot, so invalidating a session cannot disturb the loop even
		// though the destroy callback removes entries from the map.
		Collection sessions = getSessionValues();
		Iterator itr = sessions.iterator();
		while(itr.hasNext()) {
 			SessionData session = (SessionData)itr.next();
			try {
	 			if (IdentifiableDto.equals(user,session.getUser()) &&
	 					StringUtils.equals(remoteAddress, session.getRemoteAddr())) {
	 				session.getSession().invalidate();
	 			}
			} catch(Throwable ex) {
				// session became invalid...
 			}
 		}
 	}

 	/**
	 * destroys the zombie sessions and the sessions with the given remote address.
	 *
	 * @param remoteAddress
	 * @param excludingSessionId the session that is not destroyed unless it is a zombie
	 *
 	 */
 	public static synchronized void destroySessions(String remoteAddress, String excludingSessionId) {
		synchronized (sessions) {
			try {
				Iterator<SessionData> it = sessions.values().iterator();
				while(it.hasNext()) {
		 			SessionData sn = it.next();
		 			boolean isZombie = sn.isZombie();
		 			// Zombies are removed regardless of address, even when they are the excluded
		 			// session. Other sessions from the same remote address are removed as
		 			// duplicates.
		 			if (isZombie ||
		 					(!excludingSessionId.equals(sn.getId()) && remoteAddress.equals(sn.getRemoteAddr()))) {
		 				// remove it before invalidating it
		 				it.remove();
		 				String str = isZombie ? "Zombie" : "Duplicated";
		 				log.info(str + " session [" + sn.getId() + "] for remote host: " + sn.getRemoteHost() + "; invalidating it...");
		 				try {
		 					HttpSession s = sn.getSession();
		 					storeUserLogOff(sn.getId(), sn.getUser(), s != null ? s.getLastAccessedTime() : 0);
		 				} catch(Throwable ex) {
		 				}
		 				try {
		 					sn.getSession().invalidate();
		 				} catch(Throwable ex) {
		 					// session became invalid...
		 				}
		 			}
				}
			} catch (Throwable ex) {
			}
		}
 	}

 	/**
 	 * Get the count of the users.
 	 *
 	 * @param skipZombieSessionId a session id which should not be invalidated in case it is timed out. It is usually the
 	 * 	current session, which means that this method is called from this session and so the current session must
 	 * 	not be invalidated. If null, no zombie sessions are invalidated.
 	 * @return int: number of users.
 	 */
	public static int getUserCount(String skipZombieSessionId) {
		return getActiveUsers(skipZombieSessionId).size();
	}

 	/**
 	 * Get the active users.
 	 *
 	 * @param skipZombieSessionId a session id which should not be invalidated in case it is timed out. It is usually the
 	 * 	current session, which means that this method is called from this session and so the current session must
 	 * 	not be invalidated. If null, no zombie sessions are invalidated.
 	 * @return the active users, keyed by user name and remote address.
 	 */
	public static synchronized Map<String, UserDto> getActiveUsers(String skipZombieSessionId)
	{
		// set to all user loggedIn = false
		for (UserDto user : Acl.getUsers()) {
			user.setLoggedIn(false);
		}

		List<SessionData> zombieSessions = new ArrayList<SessionData>();
		int sessionCount = 0;
		if (log.isDebugEnabled()) {
			log.debug("Counting sessions");
		}

		Map<String, UserDto> activeUsers = new HashMap<String, UserDto>();
		synchronized(sessions) {
			for (SessionData session : getSessionValues()) {
				try {
					String sessionId = session.getId();
					try {
						// timed out sessions are collected here and invalidated below
						boolean zombie  = skipZombieSessionId != null && !sessionId.equals(skipZombieSessionId) && session.isZombie();
						if (zombie) {
							zombieSessions.add(session);
						} else {
							UserDto ud = session.getUser();
							if (ud != null) {
								// the key is the user name and the remote address, separated by a dash
								activeUsers.put(ud.getName() + "-" + session.getRemoteAddr(), ud);
								if (log.isDebugEnabled()) {
									long lastAccessTime = session.getLastAccessedTime();
									Date lastAccessDateTime = new Date(lastAccessTime);
									log.debug("User <" + ud.getName() + "> id: " + ud.getId() + " session ["
												+ sessionId + "] last access: " + lastAccessDateTime);
								}
								ud.setLoggedIn(true);
								sessionCount++;
							}
						}
					}
					catch (java.lang.IllegalStateException isex) {
						log.info("Session [" + sessionId  + "] invalidated, skipping it...");
						try {
							// Removing from a Hashtable while iterating a copy is allowed here,
							// because getSessionValues normally returns a snapshot.
							sessions.remove(sessionId);
						} catch(Exception ex) {
							log.error("Couldn't remove item from collection");
						}
					}
				} catch (Throwable ex) {
					if (log.isDebugEnabled()) {
						log.error(ex.getMessage(), ex);
					} else {
						log.error(ex);
					}
					// Any other failure stops the count, so the map may cover only some of the
					// sessions.
					break;
				}
			}
		}

		// Zombies are invalidated outside the map lock because invalidation triggers listener
		// callbacks.
		for (SessionData sessionData : zombieSessions) {
			String sessionId = sessionData.getId();
			HttpSession session = sessionData.getSession();
			UserDto user = sessionData.getUser();
			String username = user == null ? "#" : user.getName();
			log.warn("Invalidating zombie session [" + sessionId + "] user: " + username);
			try {
				// A collected session has no access time, so 0 is passed and the logoff time falls
				// back to now.
				storeUserLogOff(sessionId, user, session != null ? session.getLastAccessedTime() : 0);
			} catch (Throwable ex) {
			}
			// The entry is removed before invalidation, so sessionDestroyed skips recording a
			// second logoff.
			sessions.remove(sessionId);
			if (session != null) {
				try {
					session.invalidate();
				} catch (Throwable ex) {
					log.warn("Session Invalidating failed", ex);
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Total number of active licenses: " + activeUsers.size() + " sessions: " + sessionCount);
		}

		return activeUsers;
	}

	/**
	 * Returns a copy of the session data values of the session map.
	 * Copying may fail with a ConcurrentModificationException, so it is tried a few times;
	 * if it still fails, the live values of the map are returned.
	 *
	 * @return the sessiondata tied to the session map.
	 */
	public static Collection<SessionData> getSessionValues() {
		Collection<SessionData> result = null;

		// The copy is tried at most three times. After that the live view is returned, and callers
		// iterating it may meet concurrent changes.
		for (int i = 0; result == null && i < 3; i++) {
			try {
				result = new ArrayList<SessionData>(sessions.values());
			} catch (ConcurrentModificationException e) {
				// continue the loop
			}
		}

		if (result == null) {
			// we could not created a copy
			result = sessions.values();
		}

		return result;
	}

 	public static void close()
 	{
 		userSessionDao.closeAllOpenSessions();
 	}

 	private void storeUserLogIn(String session_id, UserDto user, int users)
 	{
 		SessionData session = sessions.get(session_id);
 		if (session != null)
 		{
 			// Anonymous users get no session row.
 			if (user != null && !user.equals(Config.getAnonymousUser())) {
 				UserSessionDto userSession = new UserSessionDto();
 				userSession.setUser(user);
 				userSession.setSessionId(session_id);
 				userSession.setRemoteHost(session.getRemoteHost());
 				userSession.setUsers(users);
 				userSessionDao.create(userSession);
 			}
 		}
 	}

 	private static void storeUserLogOff(String session_id, UserDto user, long lastAccessTime)
 	{
 		if (user != null && !user.equals(Config.getAnonymousUser())) {
 			History.truncate(user);
 			if (session_id != null)
 			{
 				Date lastAccessdate = null;
 				// The last access time is used only when it is known and the configuration asks
 				// for last-activity storage. Otherwise the current time is stored.
 				if (lastAccessTime != 0 && Config.isStoreLastActivityTime()) {
 					lastAccessdate = new Date(lastAccessTime);
 				} else {
 					lastAccessdate = new Date();
 				}
 				userSessionDao.update(session_id, lastAccessdate);
 			}
 		}
 	}
}
