package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.AccessLogFilter;
import com.oblavel.codebeamer.utils.Common;

import java.lang.ref.WeakReference;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Class for storing data about the sessions
 *
 */
public class SessionData{
	private static Logger log = Logger.getLogger(SessionData.class);

	private String sessionId = null;
	/**
	 * A weak reference, so this entry does not keep the session alive. getSession may return null
	 * once the session has been garbage collected.
	 */
	private WeakReference<HttpSession> sessionHolder = null;

	public SessionData(HttpSession sess) {
		sessionHolder = new WeakReference<HttpSession>(sess);
		sessionId = sess.getId();
	}

	/**
	 * Returns true if the maximum inactive interval for the session was passed by at least a full minute.
	 * @return true if the maximum inactive interval for the session was passed by at least a full minute.
	 */
	public boolean isZombie() {
		HttpSession session = getSession();

		// Once the session is gone it is treated as not a zombie.
		if (session == null) {
			return false;
		}

		boolean zombie = false;
		final long maxInactiveIntervalSeconds = session.getMaxInactiveInterval();
		// A non-positive interval means the session never times out, so such a session is never a
		// zombie.
		if (maxInactiveIntervalSeconds > 0) {
			long lastAccessedTimeMillis = session.getLastAccessedTime();
			long currentTimeMillis = System.currentTimeMillis();

			long inactiveTimeInSeconds = (currentTimeMillis - lastAccessedTimeMillis) / 1000L;
			long offsetSeconds = inactiveTimeInSeconds - maxInactiveIntervalSeconds;

			// Integer division truncates. Example: with a maximum of 1800 s, 1919 s inactive gives
			// an offset of 119 s, which is 1 minute, so the session is a zombie. 1859 s inactive
			// gives 59 s, which is 0 minutes, so it is not.
			long offsetMinutes = offsetSeconds / 60L;

			zombie = (offsetMinutes > 0);
			if (zombie) {
				log.debug("Zombie session [" + getSessionIdForLogs() + "] should have been destroyed " + offsetMinutes + " minutes ago, LastAccessedTime " + new Date(lastAccessedTimeMillis));
			}
		}
		return zombie;
	}

	/**
	 * Returns the last access time as a date, or null if it is unknown.
	 */
	public Date getLastAccessedDate() {
		final long lastAccessedTime = getLastAccessedTime();
		// 0 is the value getLastAccessedTime returns on failure, so it is mapped to "unknown".
		if (lastAccessedTime == 0) {
			return null;
		}

		return new Date(lastAccessedTime);
	}

	public long getLastAccessedTime() {
		try {
			return getSession().getLastAccessedTime();
		} catch (Throwable e) {
			return 0;
		}
	}

	public UserDto getUser() {
		HttpSession session = getSession();

		if (session != null) {
			try {
				return (UserDto) session.getAttribute("userData");
			} catch (Throwable e) {
				return null;
			}
		}

		return null;
	}

	public String getRemoteHost() {
		return Common.getCanonicalHostName(getRemoteAddr());
	}

	public String getRemoteAddr() {
		HttpSession session = getSession();

		if (session != null) {
			try {
				// The address stored under "remoteHost" by Ellenorzo.allocateLicense. It is null
				// if no address was set.
				return (String) session.getAttribute("remoteHost");
			} catch (Throwable e) {
				return null;
			}
		}

		return null;
	}	

	public String getId() {
		return this.sessionId;
	}			

	public HttpSession getSession() {
		return sessionHolder.get();
	}

	private String getSessionIdForLogs() {
		return AccessLogFilter.abbreviateSessionIdForLogs(this.sessionId);
	}

	@Override
	public String toString() {
		final UserDto user = getUser();

		// "#" marks a session with no user.
		return "[" + getSessionIdForLogs() + "] " + ((user == null) ? "#" : user.getName()) + ", " + getRemoteAddr();
	}
}
