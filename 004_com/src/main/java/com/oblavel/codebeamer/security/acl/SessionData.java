package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Common;

import java.lang.ref.WeakReference;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This class holds a weak reference to an http session and
 * gives access to its user, remote host and last access time.
 */
public class SessionData {
	private static Logger log = Logger.getLogger(SessionData.class);
	/**
	 * http id of the current session.
	 */
	private String		      sessionId		 = null;
	/**
	 * The weak reference keeps this map entry from holding the container's session in memory.
	 * getSession may return null once the session has been collected.
	 */
	private WeakReference<HttpSession> sessionHolder = null;


	public SessionData(HttpSession sess) {
		sessionHolder = new WeakReference<HttpSession>(sess);
		sessionId     = sess.getId();
	}

	/**
	 * checks if a session has been timedout.
	 * @return true if the session has timed out.
	 */
	public boolean isZombie() {
		HttpSession session = getSession();
		if (session == null) {
			// A collected session is not reported as a zombie, so callers do not try to invalidate
			// it.
			return false;
		}
		boolean zombie = false;
		// The session is a zombie if it has been inactive for more than a whole
		// minute longer than its maximum inactive interval.
		long maxInactiveIntervalSeconds = session.getMaxInactiveInterval();

		// A non-positive interval means the session never times out, so it can never be a zombie.
		if (maxInactiveIntervalSeconds > 0) {
			maxInactiveIntervalSeconds = maxInactiveIntervalSeconds * 1000 / 1000;
			long lastAccessedTimeMillis = session.getLastAccessedTime();
			long currentTimeMillis      = System.currentTimeMillis();
			long inactiveTimeInSeconds = (currentTimeMillis - lastAccessedTimeMillis) / 1000;
			long offsetSeconds = inactiveTimeInSeconds - maxInactiveIntervalSeconds;
			// Integer division needs a whole minute of overrun. For example, with an interval of
			// 1800 s and 1919 s inactive, the offset is 119 s, which gives 1 minute, so the
			// session counts as a zombie. At 1859 s inactive the offset is 59 s, which gives 0
			// minutes, so it does not.
			long offsetMinutes = offsetSeconds / 60;
			zombie = offsetMinutes > 0;
			if (zombie) {
				log.debug("Zombie session [" + sessionId + "] should have been destroyed " + offsetMinutes + " minutes ago, LastAccessedTime " + new Date(lastAccessedTimeMillis));
			}
		}
		return zombie;
	}

	public Date getLastAccessedDate() {
		long lastAccessedTime = getLastAccessedTime();

		// Zero is the value returned when the session is gone or invalid, so it maps to null
		// rather than to the epoch.
		if (lastAccessedTime == 0) {
			 return null;
		}
		Date result = new Date(lastAccessedTime);
		return result;
	}

	public long getLastAccessedTime() {
		try {
			// An invalidated session throws here and a collected one gives a null reference. Both
			// fall through and return 0.
			return getSession().getLastAccessedTime();
		} catch (Throwable ex) {
			// session became invalid...
		}
		return 0;
	}

	public UserDto getUser() {
		if (getSession() == null) {
			return null;
		}

		UserDto user = null;
		try {
			// "userData" is the same attribute the listener watches for login and logout.
			user = (UserDto) getSession().getAttribute("userData");
		} catch (Throwable ex) {
			// session became invalid...
		}
		return user;
	}

	public String getRemoteHost() {
		return Common.getCanonicalHostName(getRemoteAddr());
	}

	public String getRemoteAddr() {
		if (getSession() == null) {
			return null;
		}

		String addr = null;
		try {
			addr = (String) getSession().getAttribute(SessionListener.REMOTEHOST);
		} catch (Throwable ex) {
			// session became invalid...
		}
		return addr;
	}

	public String getId() {
		return sessionId;
	}

	public HttpSession getSession() {
		return sessionHolder.get();
	}

	@Override
	public String toString() {
		UserDto user = getUser();
		// "#" marks a session with no logged-in user.
		return "[" + sessionId + "] " + (user == null? "#" : user.getName()) + ", " + getRemoteAddr();
	}
}
