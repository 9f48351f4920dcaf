/*
 * Saves the URL of an intercepted GET request in the HTTP session so a later step can redirect the
 * user there. interceptCurrentRequest works out the URL, chooses the session attribute to store it
 * under, and saves it through setInterceptedPageUrl. Every attribute name written this way is
 * recorded in a per-session set. removeInterceptedPageUrl reads and clears only the default
 * attribute, falling back to a given target.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InterceptedUrl {

	/**
	 * defines the url to redirect at denied page if the user is not logged in yet
	 */
	public static final String LOGIN_TARGET_URL = "targetURL";
        public static final String INTERCEPT_ATTRIBUTE = "interceptAttribute";
            
	private static final Logger logger = Logger.getLogger(InterceptedUrl.class);

	/**
	 * Session key for the set of attribute names this class has written; the set is created lazily
	 * on first access.
	 */
	private static final String INTERCEPT_NAMES_ATTRIBUTE = InterceptedUrl.class.getName() + ".interceptNames";

	@SuppressWarnings("unchecked")
	private static Set<String> getInterceptNames(HttpServletRequest request) {
		HttpSession session = request.getSession();
		Set<String> names = (Set<String>) session.getAttribute(INTERCEPT_NAMES_ATTRIBUTE);
		if (names == null) {
			// Synchronized because concurrent requests in one session share the same set.
			names = Collections.synchronizedSet(new HashSet<String>());
			session.setAttribute(INTERCEPT_NAMES_ATTRIBUTE, names);
		}
		return names;
	}

	public static String getInterceptedPageUrl(HttpServletRequest request) {
		// Return value - targetURL
		String targetURL = (String)request.getSession().getAttribute( LOGIN_TARGET_URL );
		return targetURL;
	}
	
	public static void setInterceptedPageUrl(HttpServletRequest request, String url) {
		setInterceptedPageUrl(request, url, LOGIN_TARGET_URL);
	}

    public static void setInterceptedPageUrl(HttpServletRequest request, String url, String interceptAttribute) {
        logger.debug("Saving intercepted url <" + url + "> on " + request);
        // A null url removes the attribute, but its name stays in the recorded set.
        if (url == null) {
            request.getSession().removeAttribute(interceptAttribute);
        } else {
            request.getSession().setAttribute(interceptAttribute, url);
            getInterceptNames(request).add(interceptAttribute);
        }
    }
	
	
	public static String removeInterceptedPageUrl(HttpServletRequest request, String defaultTarget ) {
		String targetURL = getInterceptedPageUrl( request );
		setInterceptedPageUrl(request, null);
		// An empty or missing URL yields defaultTarget, e.g. "/" from the one-argument overload.
		return StringUtils.isNotEmpty(targetURL) ? targetURL : defaultTarget;
	}

	
	 /**
     * Removes the intercepted url from the session
     *  
     * @param request
     * @return the intercepted url, or / if there was none
     */
    public static String removeInterceptedPageUrl(HttpServletRequest request) {
       return removeInterceptedPageUrl( request, "/" );
    }
	
	/**
	 * Intercept (save) target URL to be able to redirect user there
	 * 
	 * @param request
	 * @return the saved target URL or null
	 */
	public static String interceptCurrentRequest(HttpServletRequest request) {
        String targetURL = getTargetURLForCurrentRequest(request);
        String interceptAttribute = InterceptedUrl.LOGIN_TARGET_URL;
        String requestedAttribute = request.getParameter(InterceptedUrl.INTERCEPT_ATTRIBUTE);
        // A name from the request parameter is used only if that session slot is empty or was
        // written here before. Otherwise the default "targetURL" is used, so unrelated session
        // attributes are never overwritten.
        if (requestedAttribute != null && (request.getSession().getAttribute(requestedAttribute) == null
                || getInterceptNames(request).contains(requestedAttribute))) {
            interceptAttribute = requestedAttribute;
        }

        // Nothing is stored when no URL was derived, and the null is returned to the caller.
        if (targetURL != null) {
            setInterceptedPageUrl(request, targetURL, interceptAttribute);
        }
        return targetURL;
    }

	private static String getTargetURLForCurrentRequest(HttpServletRequest request) {
		// Only GET requests are intercepted; other methods yield null.
		if (!"GET".equalsIgnoreCase(request.getMethod())) {
			return null;
		}
		
		String targetURL = StringUtils.trimToNull(ControllerUtils.getOriginatingRequestUri(request, false, false));
		// not intercept login or logout urls
		if (targetURL != null && (targetURL.startsWith("login.spr") || targetURL.startsWith("logout.spr"))) {
			return null;
		} else if ("/".equals(targetURL)) {
			return null;
		}
		
		return targetURL;
	}
}
