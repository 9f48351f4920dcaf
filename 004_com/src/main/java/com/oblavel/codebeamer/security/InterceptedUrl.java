package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InterceptedUrl
{
	private static final Logger logger = Logger.getLogger( InterceptedUrl.class );

	/** the key used to save the URL in the HTTP session from where the user has logged in. */
	public static final String LOGIN_TARGET_URL = "targetURL";

	/**
	 * get the URL from where the user has logged in.
	 */
	public static String getInterceptedPageUrl(HttpServletRequest request)
	{
		// getSession() creates a session when the request has none.
		return (String)request.getSession().getAttribute(LOGIN_TARGET_URL);
	}

	/**
	 * save the URL.
	 */
	public static void setInterceptedPageUrl(HttpServletRequest request, String url)
	{
		logger.debug("Saving intercepted url <"+url+"> on " + request );
		if (url == null)
		{
			request.getSession().removeAttribute(LOGIN_TARGET_URL);
		}
		else
		{
			request.getSession().setAttribute(LOGIN_TARGET_URL, url);
		}
	}

	/**
	 * remove the URL and return either the saved URL or if not found the default URL.
	 */
	public static String removeInterceptedPageUrl(HttpServletRequest request, String defaultUrl)
	{
		final String intercepted = getInterceptedPageUrl(request);
		setInterceptedPageUrl(request, null);
		// An empty saved URL counts as missing.
		return StringUtils.isNotEmpty(intercepted) ? intercepted : defaultUrl;
	}

	/**
	 * remove the URL and return either the saved URL or if not found the default URL.
	 */
	public static String removeInterceptedPageUrl(HttpServletRequest request)
	{
		// Uses the root page as the fallback, so the result is never null or empty.
		return removeInterceptedPageUrl(request, "/");
	}

	/**
	 * save the originating URL.
	 */
	public static String interceptCurrentRequest(HttpServletRequest request)
	{
		final String url = getTargetURLForCurrentRequest(request);
		if ( url != null)
		{
			setInterceptedPageUrl(request, url);
		}
		return url;
	}

	/**
	 * get the URL from where the user tried to login.
	 */
	private static String getTargetURLForCurrentRequest( HttpServletRequest request )
	{
		// Only GET requests are remembered; other methods return null and leave any saved URL as
		// it is.
		if ( ! "GET".equalsIgnoreCase( request.getMethod() ) )
		{
			return null;
		}

		final String url = StringUtils.trimToNull( ControllerUtils.getOriginatingRequestUri(request, false, false) );

		// Login and logout pages are not saved, so a later login does not return to them.
		if (url != null && ( url.startsWith("login.spr") || url.startsWith("logout.spr"))) {
			return null;
		}

		// never target the root page
		return "/".equals(url) ? null : url;
	}

}
