package com.oblavel.codebeamer.security.ipfilter;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Calculates an 'allow' or 'deny' policy based on the communication attributes.
 */
public class IPFilterPolicy {

	private static final  Logger logger = Logger.getLogger(IPFilterPolicy.class);

	private static final String MSG_KEY = "source.view.ipfilter.permission.denied";

	/**
	 * Calculates an 'allow' or 'deny' policy based on the communication attributes.
	 */
	public static boolean allows(IIPFilter filter, HttpServletRequest request) {
		// A null filter means no IP filtering is configured, so every request passes.
		if (filter == null) return true;
		// This is the address of the direct peer, e.g. a proxy rather than the original client.
		String remoteAddress = request.getRemoteAddr();
		try {
			boolean allowed = allows(filter, remoteAddress);
			if (! allowed) {
				return false;
			}
			if (logger.isDebugEnabled()) {
                logger.debug("Access from " + remoteAddress + " IP address is allowed.");
			}
		} catch (Throwable th) {
            // Any failure, such as an unparseable address or a resolver error, denies the request
            // rather than letting it through.
            logger.warn("Access from " + remoteAddress + " is denied, because of an exception.", th);
			return false;
		}
		return true;
	}

	/**
	 * Calculates an 'allow' or 'deny' policy based on the IP-filter and the 'address' param.
	 */
	public static boolean allows(IIPFilter filter, String address) throws UnknownHostException {
		// An IP literal is parsed without DNS; a host name would be looked up, and a failed lookup
		// throws UnknownHostException.
		return filter.allows(InetAddress.getByName(address));
	}

	/**
	 * Calculates an 'allow' or 'deny' policy based on the request attributes.
	 * Sends a response error directly on the response if it is denied. No further output should be written on the response
	 * after calling this method.
	 * @return true if access to the resource is allowed.
	 * @throws CodebeamerRuntimeException if response is not null and sending the response error fails.
	 */
	public static boolean checkAndSendResponseError(IIPFilter filter, HttpServletRequest request,
			HttpServletResponse response) {
		boolean allows = allows(filter, request);
		if (allows) {
			return allows;
		}
		// With a null response a denial just returns false and nothing is sent.
		if (response != null) {
			// Resolved with the server's default locale, not the request's locale.
			String msg = ControllerUtils.getMessageSource(request).getMessage(MSG_KEY, null, Locale.getDefault());
			try {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
			} catch (IOException ex) {
				// Wrapped so callers need not declare IOException.
				throw new CodebeamerRuntimeException(msg, ex);
			}
		}

		return allows;
	}


	/**
	 * Calculates an 'allow' or 'deny' policy based on the request attributes.
	 * Forwards the request to the permission denied page if it is denied. No further output should be written on the response
	 * after calling this method.
	 * @return true if access to the resource is allowed.
	 * @throws IOException if forwarding to the permission denied page fails.
	 * @throws ServletException if forwarding to the permission denied page fails.
	 */
	public static boolean checkAndShowPermissionDeniedPage(IIPFilter filter, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		boolean allows = allows(filter, request);
		if (allows) {
			return allows;
		}
		if (response != null) {

			final ActionErrors errors = new ActionErrors();
		    final ActionMessage error = new ActionMessage(MSG_KEY);
		    errors.add(ActionMessages.GLOBAL_MESSAGE, error);
		    // Stored under the Struts error key so the permission-denied page can render the
		    // message.
		    request.setAttribute(Globals.ERROR_KEY, errors);

			String permissionDeniedURL = "/permissionDenied.do";
			final RequestDispatcher requestDispatcher = request.getRequestDispatcher(permissionDeniedURL);
			requestDispatcher.forward(request, response);


		}
		return allows;
	}
}
