/*
 * Checks and allocates a user's licenses at login and lists that user's other open sessions, using
 * the sessions map and log inherited from SessionListener. allocateLicense resolves the principal
 * to a UserDto and counts floating licenses already held by active sessions. It drops each
 * floating license with none left, stores the user and the remaining licenses on the request and
 * session, and on total failure invalidates the session and returns an error. getUserSessions
 * scans the shared sessions map under its lock for other sessions of the same user name.
 */
package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.utils.Common;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.ObjectError;

/**
 * User session data listener class.
 * collects info about logged in users
 */
public class Ellenorzo extends SessionListener {
	/**
	 * Name of the request attribute that getUserSessions sets to TRUE when the user has at least
	 * one other active session.
	 */
	public static final String USER_HAS_ALREADY_ACTIVE_SESSION = "userHasActivesession";

	private static final UserManager userManager = UserManager.getInstance();

	/**
	 * Allocate the licenses of the specified user for the session of the request.
	 * Returns an error if no license could be allocated.
	 */
	public static final ObjectError allocateLicense(HttpServletRequest request, Principal principal) {
		HttpSession session = request.getSession();

		String remoteAddr = request.getRemoteAddr();

		UserDto user = null;
		ObjectError error = null;

		if(principal != null) {
			if (principal instanceof UserDto) {
				user = (UserDto) principal;
			} else {
				// A principal that is not a UserDto is resolved by name; if that finds nothing,
				// the method returns the unavailable-user error below.
				user = userManager.findByName(null, principal.getName());
			}
		}

		if (user == null) {
			log.warn("User is null");

			return new ObjectError("user", new String[] { "error.user.unavailable" }, null, null);
		}

		// This immutable empty list is replaced only when floating licenses exist, so a user
		// without any floating license can never get a not-available warning.
		List<String> notAvailables = Collections.emptyList();
		Map<String, UserLicenseType> licenses = userManager.getUserLicenseTypes(user);

		//	check for floating licenses and check if not more than allowed
		if (licenses != null && licenses.size() > 0) {
			// collect the floating licenses
			Map<ProductLicense, UserLicenseType> floatingLicenses = new HashMap<ProductLicense, UserLicenseType>(licenses.size());

			for (Map.Entry<String, UserLicenseType> entry : licenses.entrySet()) {
				// Each key is a product type name; types with no ProductLicense, and non-floating
				// types, are left out of the floating checks and always kept.
				ProductLicense pLicense = userManager.getLicenseCode().getProductLicense(entry.getKey());

				if (pLicense != null && entry.getValue() != null && entry.getValue().kindOf(LicenseKind.FLOATING)) {
					floatingLicenses.put(pLicense, (entry.getValue()));
				}
			}

			if (floatingLicenses.size() > 0) {
				// Removing licenses below changes only this copy, not the map returned by
				// getUserLicenseTypes.
				licenses = new HashMap<String, UserLicenseType>(licenses);

				notAvailables = new ArrayList<String>(floatingLicenses.size());
				Map<String, LicenseUsers> licenseTotals = new HashMap<String, LicenseUsers>(floatingLicenses.size());

				for (ProductLicense pl : floatingLicenses.keySet()) {
					// Licenses are counted per product type, one LicenseUsers per floating product
					// the user holds.
					licenseTotals.put(pl.getType(), new LicenseUsers(pl));
				}

				Map<String, Map<UserLicenseType, List<String>>> usersPerProductAndLicense = Collections.emptyMap();
				// Keys have the form name@address, the same form tested at the availability check
				// below; each value maps a product type to a license type.
				Map<String, Map<String, UserLicenseType>> activeUserLicenses = getActiveUserLicenses(null);

				if (activeUserLicenses != null && activeUserLicenses.size() > 0) {
					usersPerProductAndLicense = new HashMap<String, Map<UserLicenseType, List<String>>>(8);

					for (Map.Entry<String, Map<String, UserLicenseType>> activeUserLicense : activeUserLicenses.entrySet()) {
						Map<String, UserLicenseType> theUserLicenses = activeUserLicense.getValue();

						if (theUserLicenses != null && theUserLicenses.size() > 0) {
							for (Map.Entry<String, UserLicenseType> activeLicense : theUserLicenses.entrySet()) {
								LicenseUsers lu = licenseTotals.get(activeLicense.getKey());

								if (lu != null) {
									// Each active session holding a license of a tracked product
									// adds one to that product's count for its license type; other
									// products are not counted.
									lu.addCount(activeLicense.getValue(), 1);

									// The per-license user lists serve only the warning text, so
									// they are built only when info logging is on.
									if (log.isInfoEnabled()) {
										// collect the users of each license for the log message
										Map<UserLicenseType, List<String>> usersPerLicense = usersPerProductAndLicense.get(activeLicense.getKey());

										if (usersPerLicense == null) {
											usersPerProductAndLicense.put(activeLicense.getKey(), (usersPerLicense = new HashMap<UserLicenseType, List<String>>(4)));
										}

										List<String> users = usersPerLicense.get(activeLicense.getValue());
										
										if(users == null) {
											usersPerLicense.put(activeLicense.getValue(), (users = new ArrayList<String>()));
										}
										
										users.add(activeUserLicense.getKey());
									}
								}
							}
						}
					}
				}

				for (Map.Entry<ProductLicense, UserLicenseType> floatingLicense : floatingLicenses.entrySet()) {
					ProductLicense product = floatingLicense.getKey();

					LicenseUsers lu = licenseTotals.get(product.getType());

					UserLicense userLicense = lu.getUserLicense(floatingLicense.getValue());

					int available = lu.getAvailable(userLicense.getType());

					// A product with no free license is dropped, unless this name@address already
					// has an active entry; that entry's license was counted above and is reused.
					// For example, with 5 licenses and 5 counted users the product stays only for
					// one of those 5.
					if (available < 1 && !activeUserLicenses.containsKey(principal.getName() + "@" + remoteAddr)) {
						String usersPerLicenseText = "!";

						if (log.isInfoEnabled()) {
							Map<UserLicenseType, List<String>> usersPerLicense = usersPerProductAndLicense.get(product.getType());

							List<String> usersOfLicense = null;
							
							if(usersPerLicense != null) {
								usersOfLicense = usersPerLicense.get(userLicense.getType());
							}
							
							usersPerLicenseText = " by: " + StringUtils.join(usersOfLicense, ", ");
						}

						log.warn("Could not allocate a \"" + product.getType() + " - " + userLicense.getType() + "\" license for " + principal.getName()
								+ "@" + remoteAddr + ": All " + userLicense.getLicenses() + " licenses currently in use" + usersPerLicenseText);

						// drop the license that could not be allocated
						licenses.remove(product.getType());
						notAvailables.add(product.getType());
					}
				}

				// if at least one floating license was allocated then use the floating session timeout
				if (notAvailables.size() < floatingLicenses.size()) {
					// If the user holds two floating products and one was dropped, 1 < 2, so the
					// session takes the floating timeout in seconds; if both were dropped, it
					// keeps its current timeout.
					int timeout = Config.getFloatingSessionTimeout();
					session.setMaxInactiveInterval(timeout);
				}

				licenseTotals.clear();
				floatingLicenses.clear();
			}
		}

		if (licenses != null && licenses.size() > 0) {
			// The request gets a read-only view of the remaining licenses, so later code cannot
			// change the allocation through it.
			ControllerUtils.setCurrentUser(request, user, Collections.unmodifiableMap(licenses));
			
			if (remoteAddr != null) {
				session.setAttribute("remoteHost", remoteAddr);
			}

			if (notAvailables.size() > 0) {
				// The warning lists the products the user got and the ones dropped, shown both as
				// a notification and as a warning message.
				String available = userManager.joinNames(request.getLocale(), licenses.keySet(), true);
				String notAvailable = userManager.joinNames(request.getLocale(), notAvailables, true);

				GlobalMessages messages = GlobalMessages.getInstance(request);
				messages.notification("warning.not.all.floating.licenses.available", available, notAvailable);
				messages.warn("warning.not.all.floating.licenses.available", available, notAvailable);
			}
		} else {
			// No license is left, either because all floating ones were dropped or because the
			// user had none, so the session is ended; {0} in the fallback text is filled with the
			// dropped product names.
			session.invalidate();
			error = new ObjectError("user", new String[] { "errors.no.floating.licenses.available" }, new Object[] {
					userManager.joinNames(request.getLocale(), notAvailables, false) },
					"There is currently no shared {0} license available! \nPlease try again later, or ask your system administrator to increase the number of available licenses.");

		}

		return error;
	}

	/**
	 * Return with a collection of user sessions.
	 * Current session is excluded.
	 */
	public static final Collection getUserSessions( HttpServletRequest request ){
		// A missing principal gives an empty user name, so only sessions whose user has an empty
		// name would match.
		UserDto usr = (UserDto) request.getUserPrincipal();

		String username = (usr == null)?"":usr.getName();
		String remoteAddress = request.getRemoteAddr();
		String sessionId = request.getSession().getId();
		
		if( log.isDebugEnabled() ){
			log.debug("Seaching for sessions of user <" + username + "> remoteAddress " + remoteAddress + " current session: " + sessionId );
		}
		// Sorts by last access date, newest first, because the result of compareTo is negated; a
		// session whose date is null is placed ahead.
		class  DateComparator  implements Comparator{
			@Override
			public int compare(Object o1, Object o2) {
				final SessionData session1 = (SessionData)o1;
				final SessionData session2 = (SessionData)o2;
				final Date date1 = session1.getLastAccessedDate();
				final Date date2 = session2.getLastAccessedDate();
				if( date1 == date2 ){
					return -1;
				}
				if(date1==null)
					return -1;
				return - date1.compareTo( date2 );
			}
		}
		
		Collection userSessions = new TreeSet( new DateComparator() );
				
		if( username == null ) return userSessions; //just in case

		//synchronized access is important
		try{
		    // The shared sessions map is read while holding its lock, so code that locks the same
		    // object cannot change it during the loop.
		    synchronized( sessions ){
                for( SessionData session : sessions.values() ){
                    final UserDto user = session.getUser();
                            
                    // Only sessions with a known user and id count, and the current request's own
                    // session is excluded by its id.
                    if( user != null 
                    		&& session.getId() != null
                    		&& ( username.equals( user.getName() )) && !sessionId.equals( session.getId() ) ){
                    	if( log.isDebugEnabled() ){
							String remoteHost = Common.getCanonicalHostName(session.getRemoteAddr() );
                    		log.debug("User <" + user.getName() + "> session [" + session.getId() + "] from host: " + remoteHost 
                              + " (" + session.getRemoteAddr() + ")");
                    	}
                    	userSessions.add( session );
                    		
                    }
                }
            }
			
			// The flag tells later code handling the same request that the user already has
			// another session.
			if( !userSessions.isEmpty())
				request.setAttribute( USER_HAS_ALREADY_ACTIVE_SESSION, Boolean.TRUE );
			
			if( log.isDebugEnabled() ){
				log.debug("User <" + username + "> has " + userSessions.size() + " additional active sessions");
			}
		}catch( Exception ex){
			log.debug("getUserSessions", ex);
		}
		return userSessions;		

	}

}
