package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.utils.Common;

import java.security.Principal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.validation.ObjectError;

/**
 * This class allocates license for a user when the user is logged in.
 */
public class Ellenorzo extends SessionListener {
	/**
	 * Attribute to store if user has already active session
	 */
	public static final String USER_HAS_ALREADY_ACTIVE_SESSION = "userHasActivesession";
	
	/**
	 * The license manager.
	 */
	private static final LicenseCodeImpl licenseManager = (LicenseCodeImpl) LicenseCodeImpl.getInstance();

	/**
	 * Allocates user's license.
	 * 
	 * @param request
	 * @param principal
	 * @return an ObjectError if cound't allocate the floating license for the user.
	 */
	public static final ObjectError allocateLicense(HttpServletRequest request, Principal principal)
	{
		ObjectError error = null;

		if (principal == null) {
			log.warn("User is null");
			return new ObjectError("user", new String[] { "error.user.unavailable" }, null, null);
		}
		// A principal that is already a UserDto is used as is. Any other principal is looked up by
		// name through Acl.
		UserDto account = (principal instanceof UserDto) ? (UserDto)principal : Acl.findUser(principal.getName());
		HttpSession session = request.getSession();
		String remoteAddr = request.getRemoteAddr();

		ProductLicense productLicense = licenseManager.getProductLicense(account);
		UserLicense userLicense = productLicense.getUserLicense(account);

		// Named licenses are bound to the user rather than counted against active sessions, so no
		// availability check or floating timeout applies.
		if (userLicense.kindOf(LicenseKind.NAMED)) {
			if (remoteAddr != null) {
				session.setAttribute(REMOTEHOST, remoteAddr);
			}
			ControllerUtils.setCurrentUser(request, account);
			return null;
		}

		// Passing null means no zombie sessions are invalidated while counting. The result is
		// keyed by user name and remote address.
		Map<String, UserDto> activeUsers = getActiveUsers(null);
		LicenseUsers users = licenseManager.getLicenseUsers(activeUsers.values(),
				productLicense.getType());
		int available = users.getAvailable(userLicense.getType());
		// A user who already holds a slot from the same address reuses it, so logging in again
		// from one host does not need a free license. The key must match the "name-address" format
		// built in getActiveUsers.
		if ((available > 0) || activeUsers.containsKey(principal.getName() + "-" + remoteAddr)) {
			// Floating license for the user is allocated
			if (remoteAddr != null) {
				session.setAttribute(REMOTEHOST, remoteAddr);
			}
			ControllerUtils.setCurrentUser(request, account);
			// set session timeout in seconds
			int timeout = Config.getFloatingSessionTimeout();
			// Floating sessions get their own inactivity timeout so idle holders release their
			// license slot sooner.
			session.setMaxInactiveInterval(timeout);
		} else {
			// No license available for the user
			session.invalidate();
			log.warn("Not enough licenses");
			// The message arguments are the license count, the product license type and the user
			// type, in that order.
			error = new ObjectError("user",
					new String[] { "errors.not_enough_floating_license" }, new Object[] {
							Integer.valueOf(userLicense.getLicenses()), productLicense.getType(),
							userLicense.getUserType().toString() }, null);

		}

		return error;
	}

	/**
	 * Returns the other sessions of the request's user, excluding the current
	 * session, ordered by last access time, most recent first.
	 * 
	 * @param request
	 * @return the other session data objects of the same user
	 */
	public static final Collection getUserSessions(HttpServletRequest request) {
		// The cast assumes the request principal is a UserDto. Without a principal the name is
		// empty, and a session user with a real name will not match it.
		UserDto usr = (UserDto)request.getUserPrincipal();
		String username = (usr == null) ? "" : usr.getName();
		String remoteAddress = request.getRemoteAddr(); // Can be an IP address or a host name.
		String sessionId     = request.getSession().getId();

		if (log.isDebugEnabled()) {
			log.debug("Seaching for sessions of user <" + username + "> remoteAddress "
					+ remoteAddress + " current session: " + sessionId);
		}

		class DateComparator implements Comparator {
			/**
			 * Orders SessionData according to their time.
			 * No two dates compare as equal.
			 */
			public int compare(Object o1, Object o2) {
				SessionData session1 = (SessionData) o1;
				SessionData session2 = (SessionData) o2;
				Date date1 = session1.getLastAccessedDate();
				Date date2 = session2.getLastAccessedDate();
				// Only an identical reference, or both dates being null, reaches this branch. It
				// still answers -1 so that the TreeSet never drops a session as a duplicate.
				if (date1 == date2) {
					return -1;
				}

				// A session whose time could not be read has a null date and is ordered first.
				if (date1 == null) {
					return -1;
				}
				return -date1.compareTo(date2);
			}
		}

		// The set keeps its order through the comparator, so the most recently accessed session
		// comes first.
		Collection userSessions = new TreeSet(new DateComparator());
		if (username == null) {
			return userSessions;
		}

		try {
			// The map is locked while iterating so concurrent puts and removes from listener
			// callbacks cannot interleave with the loop.
			synchronized (sessions) {
				// iterate over the known sessions
				for (SessionData session:sessions.values()) {
					UserDto user = session.getUser();
					// Sessions without a logged-in user, or without an id, cannot belong to this
					// user and are skipped.
					if (user == null || session.getId() == null) {
						continue;
					}
					// check if users are equal
					if (username.equals(user.getName())
							&& !sessionId.equals(session.getId())) {
						if (log.isDebugEnabled()) {
							String remoteHost = Common.getCanonicalHostName(session.getRemoteAddr());
							log.debug("User <" + user.getName() + "> session [" + session.getId() + "] from host: " + remoteHost + " (" + session.getRemoteAddr() + ")");
						}
						userSessions.add(session);
					}
				}
			}
			if (!userSessions.isEmpty()) {
				// This flag lets later request handling know the user has other live sessions.
				request.setAttribute(USER_HAS_ALREADY_ACTIVE_SESSION, Boolean.TRUE);
			}
			if (log.isDebugEnabled()) {
				log.debug("User <" + username + "> has " + userSessions.size() + " additional active sessions");
			}
		} catch (Exception ex) {
			// Failures are only logged. Whatever was collected so far is still returned.
			log.debug("getUserSessions", ex);
		}

		return userSessions;
	}
}
