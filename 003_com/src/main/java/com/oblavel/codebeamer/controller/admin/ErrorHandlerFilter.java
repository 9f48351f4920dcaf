/*
 * Wraps each filtered request so that log4j events raised while it is handled are captured, and
 * turns any exception from the rest of the chain into a redirect to the error page. Before the
 * chain runs, the thread's collector appender is pointed at a fresh list and attached to the root
 * logger; in finally it is detached and its sink cleared. On failure, a snapshot of the request,
 * the exception and the captured events is stored in the session, where the error page reads it
 * with getLastError and drops it with removeLastError. Once a system error message is set, it is
 * added to the global messages of every later request.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.perffilters.URLPatternsFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class ErrorHandlerFilter extends URLPatternsFilter {

	private static final Logger logger = Logger.getLogger(ErrorHandlerFilter.class);
	
	public static final String REDIRECT_URL = "/errorHandler.spr";
	
	/**
	 * The key is built from the class name so it cannot clash with other session attributes.
	 */
	private static final String SESSION_PARAM_LASTERROR = ErrorHandlerFilter.class.getName() + ".lastError";

	/**
	 * Static and shared by all threads and requests; nothing here resets it to null once it is
	 * set.
	 */
	private static String systemErrorMesssage = null;
	
	/**
	 * Each thread lazily gets one appender, reused for every request it serves; its
	 * CurrentThreadFilter is built from the thread that first calls get.
	 */
	private static ThreadLocal<LogCollectorAppender> ThreadLogAppenders = new ThreadLocal<LogCollectorAppender>() {
		@Override
		protected LogCollectorAppender initialValue() {
			LogCollectorAppender appender = new LogCollectorAppender();
			appender.addFilter(new CurrentThreadFilter(Thread.currentThread()));

			return appender;
		}
	};

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		logger.debug("Filtering...");
		
		if (systemErrorMesssage != null) {
			GlobalMessages globalMessages = GlobalMessages.getInstance(request);
			globalMessages.addMessage(2, systemErrorMesssage);
		}

		LogCollectorAppender appender = ThreadLogAppenders.get();
		
		// A new list per request keeps events from earlier requests on the same pooled thread out
		// of this error report.
		List<LoggingEvent> eventLog = new ArrayList<LoggingEvent>();
		try {
			appender.setSink(eventLog);
			Logger.getRootLogger().addAppender(appender);

			filterChain.doFilter(request, response);
		} catch(Throwable ex) {
			// Throwable is caught, so Errors such as the one thrown by fatalError also lead to the
			// error page.
			handleException(request, response, ex, eventLog);
		} finally {
			// Without removal the appender would keep receiving root logger events after the
			// request; close then nulls the sink so the list is no longer written.
			Logger.getRootLogger().removeAppender(appender);
			appender.close();
		}
	}

	/**
	 * Returns normally only after a successful redirect; every other path ends in a thrown
	 * exception.
	 */
	private void handleException(HttpServletRequest request, HttpServletResponse response, Throwable ex, List<LoggingEvent> eventLog) {
		logger.error(ex.toString(), ex);
		
		// redirect to the error page ...
		try {
			String errorPageURI = request.getContextPath() + REDIRECT_URL;

			// if the filter is in our interest:
			// - the request is not null
			// - the request URI is not null
			// - the request URI does not match with URI of the error page
			if (request == null || request.getRequestURI() == null || request.getRequestURI().equalsIgnoreCase(errorPageURI)) {
				// A failure on the error page itself is rethrown instead of redirected, which
				// would otherwise loop.
				throw new RuntimeException(ex);
			}

			try {
				// getSession() creates a session if none exists, so the snapshot is always stored
				// before the redirect.
				setLastError( request.getSession(), new ErrorHandlerFilterContext(request, ex, eventLog) );

				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.sendRedirect( response.encodeRedirectURL(errorPageURI) );
				return;
			} catch (IllegalStateException redirectFailed) {
				logger.warn("Redirect failed, will rethrow the original exception (" + ex.getMessage() + ")", redirectFailed);
				
				throw new CodebeamerRuntimeException("Unexpected exception", ex);
			}
		} catch (IOException iox) {
			// An IOException from the redirect falls through to the rethrow below.
			logger.warn("Redirect to error page failed", iox);
		}
		throw new RuntimeException(ex);
	}
	
	private static void setLastError(HttpSession session, ErrorHandlerFilterContext errorHandlerContext) {
		session.setAttribute(SESSION_PARAM_LASTERROR, errorHandlerContext);
	}

	public static ErrorHandlerFilterContext getLastError(HttpSession session) {
		return (ErrorHandlerFilterContext) session.getAttribute(SESSION_PARAM_LASTERROR);
	}
	
	public static void removeLastError(HttpSession session) {
		session.removeAttribute(SESSION_PARAM_LASTERROR);
	}

	public static void setSystemErrorMesssage(String systemErrorMesssage) {
		ErrorHandlerFilter.systemErrorMesssage = systemErrorMesssage;
	}
	
	/**
	 * Logs the error with the given messge and continues with an Error,
	 * where the filter should pick it up and display the alert message
	 */
	public static void fatalError(Logger log, String msg, Throwable cause) {
		// The message is set before throwing, so later requests show it even if this Error is
		// caught elsewhere.
		setSystemErrorMesssage("Fatal error:" + msg);
		log.fatal(msg, cause);
		throw new Error(msg, cause);
	}
}
