/*
 * Applies an IIPFilter to a servlet request's remote address and, when it refuses, either sends a
 * 403 or redirects to the permission-denied page. The request-based allows() is the shared core of
 * both response helpers.
 */
package com.oblavel.codebeamer.security.ipfilter;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class IPFilterPolicy {

	private static final Logger logger = Logger.getLogger(IPFilterPolicy.class);
	
	private static final String MSG_KEY = "source.view.ipfilter.permission.denied";

	/**
	 * Resolves the string with InetAddress.getByName, which can throw UnknownHostException for an
	 * unresolvable host name.
	 */
	public static boolean allows(IIPFilter filter, String address) throws UnknownHostException {
		return filter.allows(InetAddress.getByName(address));
	}
	
	/** @param filter if null, then access granted (always allows all)*/
	public static boolean allows(IIPFilter filter, HttpServletRequest request) {
		
		// No configured filter means no restriction.
		if (filter==null) {
			return true;
		}
		
		String remoteAddress = request.getRemoteAddr();
		
		try {
			
			// Any failure in resolving or filtering, including runtime errors from a sub-filter,
			// falls to the catch below and denies access.
			boolean allowed = filter.allows(InetAddress.getByName(remoteAddress));
			
			if (!allowed) {
				return false;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Access from "+remoteAddress+" IP address is allowed.");
				}
				return true;
			}
			
		} catch (Throwable th) {
			logger.warn("Access from "+ remoteAddress+" is denied, because of an exception.", th);
			return false;
		}

	}


	public static boolean checkAndSendResponseError(IIPFilter filter, HttpServletRequest request , HttpServletResponse response) {
		
		boolean allows = IPFilterPolicy.allows(filter, request);
		
		if (!allows) {
			if (response!=null) {
				// The message text is looked up with the JVM default locale, not the request's.
				String msg = ControllerUtils.getMessageSource( request ).getMessage(MSG_KEY, null, Locale.getDefault() );
				try {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, msg );
				} catch (IOException e) {
					// The message is reused as the exception text when the error response cannot
					// be written.
					throw new CodebeamerRuntimeException(msg, e);
				}
			}
		}
		
		return allows;
	}
	
	
	public static boolean checkAndShowPermissionDeniedPage(IIPFilter filter, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		boolean allows = IPFilterPolicy.allows(filter, request);
		
		if (!allows) {
			if (response!=null) {
				GlobalMessages.getInstance( request ).error(MSG_KEY);
				// Stores the error in the request's global messages first so the redirected page
				// can show it; the path is prefixed with the context path.
				String permissionDeniedURL = "/permissionDenied.do";
				response.sendRedirect(request.getContextPath() + permissionDeniedURL);
			}
		}
		
		return allows;
	}	
	
}
