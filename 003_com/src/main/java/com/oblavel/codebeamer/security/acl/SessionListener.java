/*
 * Keeps a static registry of sessions keyed by id, filled from container session and attribute
 * events, and records logins and logoffs of UserDto values bound to sessions. When a user is
 * bound, a login record is created and its id is kept in the SessionData; when the user is unbound
 * or the session ends, that record gets its logoff time. getActiveUsers rebuilds each user's
 * logged-in flag from the registry, can invalidate zombie sessions, and publishes the sessions
 * that have a user in the servlet context; Ellenorzo uses its result to count floating licenses.
 * Iteration over the shared Hashtable is done under its lock.
 */
package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserSessionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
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

import org.apache.log4j.Logger;

/**
 * Listens for requests for events during the life of the sessions.
 *
 */
public class SessionListener implements HttpSessionListener, HttpSessionAttributeListener {

	/**
	 * Logs under Figyelo's category rather than this class's, and subclasses such as Ellenorzo
	 * share the same logger.
	 */
	protected static Logger log = Logger.getLogger(Figyelo.class);
	/**
	 * Servlet context attribute under which getActiveUsers publishes the list of sessions that
	 * have a user.
	 */
	private static final String CURRENT_SESSIONS = "CodeBeamerUsers";
	
	/**
	 * Session attribute holding the client address; Ellenorzo.allocateLicense sets it and
	 * destroySessions compares it.
	 */
	protected static final String REMOTEHOST = "remoteHost";

	protected static final UserSessionDao userSessionDao = UserSessionDaoImpl.getInstance();
	protected static final Map sessions = new Hashtable();
	
	/**
	 * Taken from the first created session; until then getActiveUsers publishes nothing.
	 */
	protected static ServletContext servletContext;

	/**
	 * Will "save" the given session, if it's missing from the registry
	 */
	protected void assureSessionIsKnown(final HttpSession httpSession) {
		try {
			final String id = httpSession.getId();
			// Adds only when the id is absent, so an existing entry and its event id are kept.
			if (!sessions.containsKey(id)) {
				log.warn("Session id ["+id+"] was not known");
				final SessionData session = new SessionData(httpSession);
				sessions.put(id, session);
			}
		} catch (Throwable ex) {
		}
	}
	
	
	/**
	 * A new session was created by the app server
	 *
	 * @param event HttpSessionEvent
	 */
	public void sessionCreated(HttpSessionEvent event) {
		final String id = event.getSession().getId();
		if (servletContext == null) {
			servletContext = event.getSession().getServletContext();
		}
		final SessionData session = new SessionData(event.getSession());
		sessions.put(id, session);
		if (log.isTraceEnabled()) {
			final Exception ex = new Exception("CodeBeamer session created");
			log.warn("Created session [" + id +"] total users: "+getUserCount()+" in " + sessions.size() + " sessions", ex);
		} else if (log.isDebugEnabled()) {
			log.debug("Created session [" + id +"] total users: "+getUserCount()+" in " + sessions.size() + " sessions");
		} else {
			log.info("Created session [" + id +"] existing sessions: " + sessions.size());
		}
	}


	/**
	 * A session was destroyed by the app server
	 *
	 * @param event HttpSessionEvent
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		final String id = event.getSession().getId();
		final SessionData session = (SessionData)sessions.get(id);
		if (session != null) {
			final UserDto user = session.getUser();
			if (user != null) {
				user.setLoggedIn(false);
			}
			// Counted before the removal below, so it excludes the session being destroyed.
			final int users = sessions.size()-1;
			if (log.isDebugEnabled()) {
				log.debug("Destroyed session [" + id +"] total users: "+users+" in " + sessions.size() + " sessions");
			}
			// Must run before the removal, because storeUserLogOff finds the event id through the
			// registry entry.
			storeUserLogOff(id, users);
		}
		sessions.remove(id);
	}
	
	
	/**
	 * A named attribute was removed from a session
	 *
	 * @param event the http session binding event
	 */
	public void attributeRemoved(HttpSessionBindingEvent event) {
		Object obj = event.getValue();
		if (log.isTraceEnabled()) {
			log.trace("AttributeRemoved, Object: " + obj + "; class: " + obj.getClass());
		}
		if (obj != null && obj instanceof UserDto) {
			try {
				String id = event.getSession().getId();
				UserDto user = (UserDto)obj;
				user.setLoggedIn(false);
				// Runs a full recount that resets logged-in flags and invalidates zombie sessions
				// other than this one.
				final int users = getUserCount(id);
				if (log.isDebugEnabled()) {
					log.debug("Removed user: <"+user.getName()+"> session ["+id+"] total users: "+users+" in " + sessions.size() + " sessions");
				}
				// The removed user is passed explicitly because the attribute is already gone from
				// the session.
				storeUserLogOff(id, users, user);
			} catch (IllegalStateException ex) {
			}
		}
	}


	private static void storeUserLogOff(String session_id, int users) {
		storeUserLogOff(session_id, users, null);
	}

	/**
	 * Updates the login record whose id was kept as the event id. Without an event id only a
	 * warning is logged, without a user nothing happens, and for the anonymous user only the
	 * history is truncated. The logoff time is the last access when configured and readable,
	 * otherwise now, so a session idle for 30 minutes before timing out records its last access
	 * rather than the timeout.
	 */
	private static void storeUserLogOff(String session_id, int users, UserDto removedUser) {
		final SessionData session = (SessionData)sessions.get(session_id);
		if (session != null) {
			final UserDto user = (removedUser != null) ? removedUser : session.getUser();
			final Integer event_id = session.getEventId();
			if (event_id == null) {
				final String username = (user==null) ? "#" : user.getName();
				log.warn("Event-id is NULL for session ["+session.getId()+"] user: "+username);
			} else if (user != null) {
				History.truncate(user);
				if (!user.equals(Config.getAnonymousUser())) {
					Date lastAccessdate = null;
					if (Config.isStoreLastActivityTime()) {
						try {
							lastAccessdate = session.getLastAccessedDate();
						} catch (Exception ex) {
							// in case the session is closed or whatever...
						}
					}
					// Also covers a last access time of 0, which getLastAccessedDate turns into
					// null.
					if (lastAccessdate==null) {
						lastAccessdate = new Date();
					}
					final UserSessionDto userSession = new UserSessionDto();
					userSession.setId(event_id);
					userSession.setLogoffAt(lastAccessdate);
					userSessionDao.update(userSession);
				}
			}
		}
	}
	
	
	private void storeUserLogIn(String session_id, UserDto user, int users) {
		final SessionData session = (SessionData)sessions.get(session_id);
		// The anonymous user and sessions missing from the registry get no record, and so no event
		// id.
		if (session != null && user != null && !user.equals(Config.getAnonymousUser())) {
			final UserSessionDto userSession = new UserSessionDto();
			userSession.setUser(user);
			userSession.setSessionId(session_id);
			userSession.setUsers(new Integer(users));
			userSession.setRemoteHost(session.getRemoteHost());
			userSessionDao.create(userSession);
			
			// Read back after create; storeUserLogOff later updates the record with this id, or
			// only logs a warning if it is null.
			session.setEventId(userSession.getId());
		}
	}

	/**
	 * A named attribute was added to a session
	 */
	public void attributeAdded(HttpSessionBindingEvent event) {
		Object obj = event.getValue();
		if (log.isTraceEnabled()) {
			log.trace("AttributeAdded, Object: " + obj + "; class: " + obj.getClass());
		}
		if (obj instanceof UserDto) {
			final HttpSession session = event.getSession();
			final String id = session.getId();
			
			// Without a registry entry, storeUserLogIn would write no record and keep no event id.
			assureSessionIsKnown(event.getSession());
			
			UserDto user = (UserDto) obj;
			user.setLastLoginTime(System.currentTimeMillis());
			// When the UserDto is bound as userData, it is already set when this runs, so the
			// count includes it.
			final int users = getUserCount();
			
			if (log.isDebugEnabled()) {
				log.debug("Added user: <"+user.getName()+"> session ["+id+"] total users: "+users+" in " + sessions.size() + " sessions");
			}
			storeUserLogIn(id, user, users);
		}
	}

	/**
	 * A named attribute was replaced in a session
	 *
	 * @param event HttpSessionBindingEvent
	 */
	public void attributeReplaced(HttpSessionBindingEvent event) {
		Object obj = event.getValue();
		if (log.isTraceEnabled()) {
			log.trace("AttributeReplaced, Object: " + obj + "; class: " + obj.getClass());
		}
		if (obj != null && obj instanceof UserDto) {
			
			// The event value is the old attribute; the session now holds the new one.
			UserDto user = (UserDto) event.getSession().
				getAttribute("userData");
			
			// mark the new user (current attribute value) as logged in
			if (user != null) {
				user.setLoggedIn(true);
			}
			
			// mark the replaced user as logged out
			user = (UserDto) obj;
			user.setLoggedIn(false);
			
			if (log.isDebugEnabled()) {
				String id = event.getSession().getId();
				log.debug("Replaced user: <"+user.getName()+"> session ["+id+"]");
			}
		}
	}

	public static int getUserCount() {
		return getUserCount(null);
	}
	
	public static Map getSessions() {
		return sessions;
	}
	
	/**
	 * Invalidates every zombie session and every other session from the same remote address,
	 * keeping excludingSessionId. Entries are removed before invalidate, so the later container
	 * callbacks find no entry and store no logoff. For example, with the current session and one
	 * other from host X, plus a zombie from host Y, the other X session and the Y session are
	 * invalidated.
	 */
	public static synchronized void destroySessions(final String remoteAddress, final String excludingSessionId) {
		synchronized (sessions) {
			try {
				for (final Iterator it = sessions.values().iterator(); it.hasNext(); ) {
					final SessionData sn= (SessionData)it.next();
					final boolean isZombie = sn.isZombie();
					if (isZombie || (!excludingSessionId.equals(sn.getId()) && remoteAddress.equals(sn.getRemoteAddr()))) {
						it.remove();
						final String str = isZombie ? "Zombie": "Duplicated";
						log.info(str + " session ["+sn.getId()+"] for remote host: "+sn.getRemoteHost()+"; invalidating it...");
						try {
							sn.getSession().invalidate();
						} catch (Throwable ex) {
						}
					}
				}
			} catch (Throwable ex) {
			}
		}
	}
	
	/**
	 * Get the number of logged-in users. If the optional parameter skipZombieSessionId is not null, then
	 * all other sessions are checked for zombies, which are invalidated and not counted.
	 * A session is considered a zombie if it has been inactive for at least a minute
	 * longer than its max inactive interval.
	 */
	public static synchronized int getUserCount(final String skipZombieSessionId) {
		// Counts distinct name and address pairs, not sessions: two sessions of one user from one
		// address count once, and from two addresses count twice.
		return getActiveUsers(skipZombieSessionId).size();
	}

	public static synchronized Collection getActiveUsers(final String skipZombieSessionId) {

		// Every known user is marked logged out first; only those found in a live session get the
		// flag back below.
		for (Iterator it = Acl.getUsers().iterator(); it.hasNext(); ) {
			UserDto user = (UserDto)it.next();
			user.setLoggedIn(false);
		}
		
		final List zombieSessions = new ArrayList();
		final List userSessions = new ArrayList();
		
		if (log.isDebugEnabled()) {
			log.debug("Counting sessions");
		}
		final HashMap activeUsers = new HashMap();
		
		synchronized (sessions) {
			// Iterates a copy, so removing invalidated entries inside the loop does not disturb
			// the iteration.
			for (Iterator itr = getSessionValues().iterator(); itr.hasNext(); ) {
				try {
					final SessionData session = (SessionData)itr.next();
					final String sessionId = session.getId();
					try {
		
						// Zombie checks run only when a skip id is given, and never for that
						// session itself.
						final boolean zombie = (skipZombieSessionId!=null && !sessionId.equals(skipZombieSessionId) && session.isZombie());
						
						if (zombie) {
							zombieSessions.add(session);
						} else {
							// Sessions with a user are keyed by name and address; the same UserDto
							// goes under one key per address, so it can appear more than once in
							// the result.
							UserDto ud = session.getUser();
							//Get activeUser
							if (ud!=null) {
								// collect user-remoteAddress pairs in a hash
								activeUsers.put(ud.getName()+"-"+session.getRemoteAddr(), ud);
								
								if (log.isDebugEnabled()) {
									final long lastAccessTime = session.getLastAccessedTime();
									final Date lastAccessDateTime = new Date(lastAccessTime);
									log.debug("User <"+ud.getName()+"> id: "+ud.getId()+" session ["+sessionId+"] last access: "+lastAccessDateTime);
								}
								ud.setLoggedIn(true);
								userSessions.add(session);
							}
						}
					} catch (IllegalStateException isex) {
						// A session the container has already invalidated can throw
						// IllegalStateException when read; its entry is dropped and it is not
						// counted.
						log.info("Session ["+sessionId+"] invalidated, skipping it...");
						try {
							sessions.remove(sessionId);
						} catch (Exception ex) {
							log.error("Couldn't remove item from collection");
						}
					}
				} catch (Throwable ex) {
					if (log.isDebugEnabled()) {
						log.error(ex.getMessage(), ex);
					} else {
						log.error(ex);
					}
					// Any other failure ends the scan, so later sessions are neither counted nor
					// checked.
					break;
				}
			}
		}
		
		// Zombies are handled after the lock is released; the logoff is stored before removal
		// because storeUserLogOff needs the registry entry.
		for (final Iterator it = zombieSessions.iterator(); it.hasNext(); ) {
			final SessionData sessionData = (SessionData)it.next();
			final String sessionId = sessionData.getId();
			final UserDto user = sessionData.getUser();
			final String username = (user==null) ? "#" : user.getName();
			
			log.warn("Invalidating zombie session ["+sessionId+"] user: "+username);
			try {
				storeUserLogOff(sessionId, userSessions.size());
				sessions.remove(sessionId);
			} catch (Throwable ex) {
			}
			try {
				// Invalidation comes after removal, so the callbacks for this id find no entry and
				// write no second logoff.
				sessionData.getSession().invalidate();
			} catch (Throwable ex) {
				log.warn("Session Invalidating error:"+ex.getMessage());
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Total number of active licenses: "+activeUsers.size()+" sessions: "+userSessions.size());
		}
		
		if (servletContext != null) {
			// Publishes sessions, not distinct pairs, so its size can exceed the returned count.
			servletContext.setAttribute(CURRENT_SESSIONS, userSessions);
		}
		return activeUsers.values();
	}
	
	/**
	 * Copies the session values, retrying a few times if the map is modified concurrently;
	 * falls back to the live values view.
	 */
	private static Collection getSessionValues() {
		Collection collection = null;
		// The only caller holds the sessions lock, so the copy is taken under that lock.
		for (int i=0; (collection==null && i<3); ++i) {
			try {
				collection = new ArrayList(sessions.values());
			} catch (ConcurrentModificationException ex) {
				// this may occur
			}
		}
		if (collection==null) {
			collection = sessions.values();
		}
		return collection;
	}
}
