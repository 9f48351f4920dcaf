/*
 * Wraps the rest of the filter chain and catches any Throwable it throws, together with the log
 * events collected for the current thread. The failure is logged unless an ignored exception type
 * appears in its cause chain. A context object is stored in the session and the browser is
 * redirected to the error handler URL, where ErrorHandlerController reads that context back. If
 * the failing request was the error page itself, or the redirect cannot be sent, the exception is
 * rethrown wrapped instead.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CopyToSubdirectoryException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.perffilters.URLPatternsFilter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Filter all the uncaught exceptions and redirect them to an error page.
 */
public class ErrorHandlerFilter extends URLPatternsFilter {
	private static final Logger logger = Logger.getLogger(ErrorHandlerFilter.class);
	
	/**
	 * Exception types that are not logged when they, or any of their causes, match.
	 */
	private static final List<Class<? extends Exception>> DONT_LOG = Collections.<Class<? extends Exception>>unmodifiableList(Arrays.asList(AccessRightsException.class, ChangeVetoedException.class, CopyToSubdirectoryException.class));
	public static final String REDIRECT_URL = "/errorHandler.spr";
	
	/**
	 * The class name prefix keeps this session key apart from other session attributes.
	 */
	private static final String SESSION_PARAM_LASTERROR = ErrorHandlerFilter.class.getName() + ".lastError";

	/**
	 * Handle every uncaught exception and redirect to error page.
	 */
	protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain)
			throws ServletException, IOException {
        try {
        	filterChain.doFilter(request, response);
        } catch(Throwable ex) {
        	// The thread's collected logs are captured here so the error page can show what led to
        	// the failure.
        	handleException(request, response, ex, LogCollectorAppender.getCurrentThreadLogs());
        }
	}
	
	/**
	 * Redirect and set params needed by the controller.
	 */
	private void handleException(final HttpServletRequest request, final HttpServletResponse response, final Throwable ex, final List<LoggingEvent> eventLog) {
    	if (reportError(ex)) {
    		logger.error(ex.toString(), ex);
    	}
    	
		try {
			String errorPageURI = request.getContextPath() + REDIRECT_URL;
			
			// The error page URI is compared ignoring case so a failure while rendering the error
			// page is rethrown instead of redirecting to itself in a loop.
			if (request != null && request.getRequestURI() != null && !request.getRequestURI().equalsIgnoreCase(errorPageURI)) {
		    	try {
		    		setLastError(request.getSession(), new ErrorHandlerFilterContext(request, ex, eventLog));
		    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					response.sendRedirect(response.encodeRedirectURL(errorPageURI));
				} catch(IllegalStateException redirectFailed) {
					logger.warn("Redirect failed, will rethrow the original exception ("+ex.getMessage()+")", redirectFailed);

					throw new CodebeamerRuntimeException("Unexpected exception", ex);
				}
			}  else {
				throw new RuntimeException(ex);
			}
		} catch (IOException iox) {
			logger.warn("Redirect to error page failed", iox);
			// The original exception is wrapped here, not the IOException, so the real cause
			// propagates.
			throw new RuntimeException(ex);
		}
	}
    
	private static void setLastError(final HttpSession session, final ErrorHandlerFilterContext errorHandlerContext) {
		session.setAttribute(SESSION_PARAM_LASTERROR, errorHandlerContext);
	}
	
	public static ErrorHandlerFilterContext getLastError(final HttpSession session) {
		return (ErrorHandlerFilterContext) session.getAttribute(SESSION_PARAM_LASTERROR);
	}

	public static void removeLastError(final HttpSession session) {
		session.removeAttribute(SESSION_PARAM_LASTERROR);
	}

	/**
	 * Check if the exception should be logged: false if it or any of its causes is of an ignored type.
	 */
	public static boolean reportError(final Throwable ex) {
		// Walks the cause chain. A RuntimeException whose cause is an AccessRightsException yields
		// false.
		for (Throwable th = ex; th != null; th = th.getCause()) {
			for (Class<? extends Exception> dontReport : DONT_LOG) {
				if (dontReport.isInstance(th)) {
					return false;
				}
			}
		}
		// A null argument skips the loop and yields false.
		return ex!=null;
	}

}
