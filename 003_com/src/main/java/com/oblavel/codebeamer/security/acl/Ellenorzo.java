package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.Config;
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
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * Ellenorzo (Controller): listens for requests from the events of
 * the sessions, decides who can log in.
 *
 */
public class Ellenorzo extends SessionListener {
	
	/**
	 * Request attribute which denotes that the user has one or many active sessions
	 */
	public static final String USER_HAS_ALREADY_ACTIVE_SESSION = "userHasActivesession";

	/**
	 * Check the current license
	 */
	private static final LicenseCodeImpl licenseManager = (LicenseCodeImpl) LicenseCodeImpl.getInstance();
	
	/**
	 * Allocates the user a license
	 * @param request the http request
	 * @param principal the principal
	 * @param errors the error messages
	 * @return true if the user has a named license or there are remaining floating licenses of the particular product
	 */
	public static final boolean allocateLicense(HttpServletRequest request, Principal principal, ActionErrors errors) {
		// Stays null only on the paths that return true; each failure path assigns it before it is
		// added to errors below.
		ActionMessage error = null;
		
		if (principal == null) {
			error = new ActionMessage("error.user.unavailable");
			log.warn("User is null");
		} else {
			// A UserDto principal is used as it is; any other principal is looked up by name.
			final UserDto account = (principal instanceof UserDto) ? (UserDto)principal: Acl.findUser(principal.getName());
			final HttpSession session = request.getSession();
			final String remoteAddr = request.getRemoteAddr();

			final ProductLicense productLicense = licenseManager.getProductLicense(account);
			final UserLicense userLicense = productLicense.getUserLicense(account);
			// Named licenses skip the floating-seat count and keep the container's default session
			// timeout.
			if (userLicense.kindOf(LicenseKind.NAMED)) {
				if (remoteAddr != null) {
					session.setAttribute(REMOTEHOST, remoteAddr);
				}
				session.setAttribute("userData", account);
				return true;
			}
			// Counts current users with no zombie cleanup, since the argument is null; the count
			// is then split by product type.
			final LicenseUsers users = licenseManager.getLicenseUsers(getActiveUsers(null), productLicense.getType());
			final int available = users.getAvailable(userLicense.getType());
			// The user's own session is usually not counted yet, because userData is set only
			// below, so one free seat is enough.
			if (available > 0) {
				if (remoteAddr != null) {
					session.setAttribute(REMOTEHOST, remoteAddr);
				}
				session.setAttribute("userData", account);
				
				// change the max inactive interval for user who uses floating license to the configured value
				final int timeout = Config.getFloatingSessionTimeout();
				// Only floating-license sessions get this timeout, so an idle floating seat is
				// released sooner than a named one.
				session.setMaxInactiveInterval(timeout);
				
				return true;
			} else {
				log.warn("Not enough licenses");
				error = new ActionMessage("errors.not_enough_floating_license", Integer.valueOf(userLicense.getLicenses()), productLicense.getType(), userLicense.getUserType().toString());
			}
		}

		// Stored under the Struts global error key so the login page can show why the license was
		// refused.
		errors.add(ActionErrors.GLOBAL_MESSAGE, error);
		request.setAttribute("org.apache.struts.action.ERROR", errors);
		return false;
	}
	

	/**
	 * Returns the other sessions of the current user in last accessed
	 * date descending order.
	 *
	 * @param request current request
	 * @return user session collection
	 */
	public static final Collection getUserSessions(HttpServletRequest request) {
		final UserDto usr = (UserDto)request.getUserPrincipal();
		// An empty name keeps username non-null, so the null check below never returns early for a
		// missing principal.
		final String username = (usr==null) ? "" : usr.getName();
		final String remoteAddress = request.getRemoteAddr();
		final String sessionId = request.getSession().getId();
			
		if (log.isDebugEnabled()) {
			log.debug("Seaching for sessions of user <"+username +"> "+"remoteAddress "+remoteAddress+" current session: " +sessionId);
		}
		// Sorts newest-accessed first, and a null date sorts ahead. It never returns 0, so two
		// sessions with the same date are both kept in the TreeSet instead of one being dropped as
		// a duplicate.
		class DateComparator implements Comparator {
	       public int compare(Object o1, Object o2) {
	          SessionData session1 = (SessionData) o1;
	          SessionData session2 = (SessionData) o2;
	          final Date date1 = session1.getLastAccessedDate();
	          final Date date2 = session2.getLastAccessedDate();
	          // This is a reference comparison, so it holds only when both dates are null or are
	          // the same object.
	          if (date1==date2) {
	        	  return -1;
	          } else if (date1==null) {
	        	  return -1;
	          }
	          // A null date2 at this point would throw, and the exception is caught by the handler
	          // below.
	          return -date1.compareTo(date2);
	       }
	    }
		
		Collection userSessions = new TreeSet(new DateComparator());
		if (username==null) {
			return userSessions;
		}
		try {
			// Locks the Hashtable so that sessions cannot be added or removed while its values
			// view is being iterated.
			synchronized (sessions) {
				Iterator it = sessions.values().iterator();
				while (it.hasNext()) {
					SessionData session = (SessionData)it.next();
					UserDto user = session.getUser();
					// Skips the current session, so only the user's other sessions are returned.
					if (user!=null && session.getId()!=null && username.equals(user.getName()) && !sessionId.equals(session.getId())) {
						if (log.isDebugEnabled()) {
							final String remoteHost = Common.getCanonicalHostName(session.getRemoteAddr());
							log.debug("User <"+user.getName() +"> session "+"["+session.getId()+"] from host: "+remoteHost+" ("+session.getRemoteAddr()+")");
						}
						userSessions.add(session);
					}
				}
			}
			// Set only when other sessions exist, so the absence of the attribute means there are
			// none.
			if (!userSessions.isEmpty()) {
				request.setAttribute(USER_HAS_ALREADY_ACTIVE_SESSION, Boolean.TRUE);
			}
			if (log.isDebugEnabled()) {
				log.debug("User <"+username +"> has "+userSessions.size()+" additional active sessions");
			}	
		} catch (Exception ex) {
			// Any failure returns the sessions collected so far; the request attribute may not be
			// set.
			log.debug("getUserSessions", ex);
		}
		
		return userSessions;
	}

}
