/*
 * Wraps one HttpSession for the registry in SessionListener, keeping the id read at construction
 * so it is still available after the session is invalidated. The user, remote address and last
 * access time are read from the session on each call, and failures come back as null or 0 rather
 * than being thrown. The event id holds the login record id that SessionListener stores at login
 * and updates at logoff.
 */
package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Common;

import java.util.Date;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SessionData {
	
	private static Logger log = Logger.getLogger(SessionData.class);
	
	private String sessionId = null;
	private HttpSession session = null;
	private Integer eventId = null;
	
	public SessionData(HttpSession sess) {
		this.session = sess;
		this.sessionId = session.getId();
	}
	
	/**
	 * Zombie means idle for at least one whole minute past the max inactive interval. With 1800 s
	 * allowed, 1925 s idle is 125 s over, which is 2 minutes, so true; 1850 s idle is 50 s over,
	 * which is 0 minutes, so false. A non-positive interval never counts.
	 */
	public boolean isZombie() {
		if (session==null) {
			return false;
		}
		boolean zombie = false;
		final long maxInactiveIntervalSeconds = session.getMaxInactiveInterval();
		if (maxInactiveIntervalSeconds>0) {
			final long maxInactiveInterval = maxInactiveIntervalSeconds * 1L;
			final long lastAccessedTimeMillis = session.getLastAccessedTime();
			final long currentTimeMillis = System.currentTimeMillis();
			final long inactiveTimeInSeconds = (currentTimeMillis - lastAccessedTimeMillis) / 1000L;
			final long offsetSeconds = inactiveTimeInSeconds - maxInactiveInterval;
			final long offsetMinutes = offsetSeconds / 60L;
			
			zombie = (offsetMinutes > 0L);
			if (zombie) {
				log.debug("Zombie session ["+sessionId+"] should have been destroyed "+offsetMinutes+" minutes ago, LastAccessedTime "+new Date(lastAccessedTimeMillis));
			}
		}
		return zombie;
	}
	
	
	
	public Date getLastAccessedDate() {
		final long lastAccessedTime = getLastAccessedTime();
		// A time of 0 maps to null, including the 0 returned when the session can't be read.
		return (lastAccessedTime==0) ? (Date)null : new Date(lastAccessedTime);
	}
	
	public long getLastAccessedTime() {
		try {
			return session.getLastAccessedTime();
		} catch (Throwable ex) {
			return 0L;
		}
	}
	
	public UserDto getUser() {
		if (session!=null) {
			try {
				return (UserDto)session.getAttribute("userData");
			} catch (Throwable ex) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public String getRemoteHost() {
		return Common.getCanonicalHostName(getRemoteAddr());
	}
	
	public String getRemoteAddr() {
		if (session!=null) {
			try {
				return (String)session.getAttribute(SessionListener.REMOTEHOST);
			} catch (Throwable ex) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public String getId() {
		return sessionId;
	}
	
	public HttpSession getSession() {
		return session;
	}
	
	public void setEventId(Integer id) {
		eventId = id;
	}
	
	public Integer getEventId() {
		return eventId;
	}

	@Override
	public String toString() {
		UserDto user = getUser();
		return "["+sessionId+"] " + ((user==null) ? "#" : (user.getName()+", "+getRemoteAddr()));
	}
	
}
