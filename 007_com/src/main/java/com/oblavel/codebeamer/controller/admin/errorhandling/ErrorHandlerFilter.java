/*
 * Wraps the rest of the filter chain and turns any Throwable from it into a redirect to an error
 * page. Two ordered static tables drive the handling. LOGLEVEL_OF_EXCEPTIONS picks the log level
 * for an exception, and exceptionHandlers maps some exceptions to a dedicated JSP, with
 * /errorHandler.spr as the fallback. Before redirecting, the filter builds an
 * ErrorHandlerFilterContext from the request, the exception and the thread's collected log events.
 * It stores that context in the request and in the session, where ErrorHandlerController reads it
 * back through getLastError.
 */
package com.oblavel.codebeamer.controller.admin.errorhandling;

import com.google.common.base.Throwables;
import com.oblavel.codebeamer.controller.admin.LogCollectorAppender;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CopyToSubdirectoryException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.CbQLException;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.servlet.perffilters.URLPatternsFilter;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.webflow.conversation.impl.LockTimeoutException;

/**
 * Catches exceptions thrown further down the filter chain. Stores the exception in the session (and in the request)
 * and redirects to the error page. Unexpected exceptions thrown while the filter is handling the exception will be logged and re-thrown,
 * so the server will generate its usual 500 error page without triggering any recursion.
 */
public class ErrorHandlerFilter extends URLPatternsFilter {

	public static final Logger logger = Logger.getLogger(ErrorHandlerFilter.class);

    /**
     * LinkedHashMap keeps insertion order, and both lookups return the first matching predicate,
     * so an entry added earlier wins when several match.
     */
    private static final Map<Predicate<Throwable>, Level> LOGLEVEL_OF_EXCEPTIONS = new LinkedHashMap<>();
	protected static Map<Predicate<Throwable>, String> exceptionHandlers = new LinkedHashMap<>();

	static {
		// The exceptions which are not logged as ERROR by the standard ErrorHandlerFilter:
		Predicate<Throwable> filter = ExceptionFilterBySample.isExceptionOfType(AccessRightsException.class,
				ChangeVetoedException.class, CopyToSubdirectoryException.class);
		// Access-rights, vetoed-change and copy-to-subdirectory failures anywhere in the causal
		// chain are logged only at DEBUG.
		LOGLEVEL_OF_EXCEPTIONS.put(filter, Level.DEBUG);

		//CBQL:
		filter = ExceptionFilterBySample.isExceptionOfType(CbQLException.class);
		LOGLEVEL_OF_EXCEPTIONS.put(filter, Level.WARN);
		
		// A stopped download is logged at WARN only when its stack trace mentions DisplayDocument;
		// any other stopped download falls through to the ERROR default.
		LOGLEVEL_OF_EXCEPTIONS.put(new Predicate<Throwable>() {

			@Override
			public boolean test(Throwable throwable) {
				if (DownloadUtils.isDownloadStoppedException(throwable)) {
					String trace = Throwables.getStackTraceAsString(throwable);
					if (trace.contains(DisplayDocument.class.getSimpleName())) {
						return true;	
					}	
				}
				return false;
			}
		}, Level.WARN);

		// A LockTimeoutException anywhere in the causal chain sends the user to a dedicated page
		// instead of the generic error handler.
		exceptionHandlers.put(ExceptionFilterBySample.isExceptionOfType(LockTimeoutException.class),
				"/templates/errors/springFlowLockTimeoutException.jsp");
	}

	public static final String REDIRECT_URL = "/errorHandler.spr";

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        try {
		    // Catching Throwable means errors, not only exceptions, also end up on the error page.
		    filterChain.doFilter(request, response);
        } catch (Throwable ex) {
            // The thread's collected log events are taken at the moment of failure so they can be
            // shown with the error.
            handleException(request, response, ex, LogCollectorAppender.getCurrentThreadLogs());
        }
	}

    private void handleException(HttpServletRequest request, HttpServletResponse response, Throwable ex, List<LoggingEvent> eventLog) {
        Level logLevel = getLogLevelOfException(ex);
		if (logLevel != null) {
			logger.log(logLevel, ex.getMessage(), ex);
		}
		try {
			String errorPageURI = getExceptionHandlerUrl(ex);

			if (errorPageURI == null) {
				// Fall back to the standard error handler mechanism
				errorPageURI = REDIRECT_URL;
			}

			// Handler paths are relative to the webapp, so the context path is prefixed, and the
			// loop check below compares this full form with the request URI.
			errorPageURI = request.getContextPath() + errorPageURI;

			// For example, with context path /cb, a failure while serving /cb/errorHandler.spr
			// itself matches here, case-insensitively, and is rethrown, so the container's own 500
			// page appears.
			if (request == null || request.getRequestURI() == null || request.getRequestURI().equalsIgnoreCase(errorPageURI)) {
				// The error page itself failed: rethrow instead of redirecting in a loop
				throw new RuntimeException(ex);
			}
			try {
                ErrorHandlerFilterContext errorHandlerContext = new ErrorHandlerFilterContext(request, ex, eventLog);
				request.setAttribute("errorHandlerContext", errorHandlerContext);
				// The error page is served by a new request after the redirect, so it can only
				// find the context through the session; the request attribute lives only for the
				// current request.
				setLastError(request.getSession(), errorHandlerContext);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.sendRedirect(response.encodeRedirectURL(errorPageURI));
			} catch (IllegalStateException redirectFailed) {
				// The browser might be closed or any reason why the redirect failed. Rethrow the original exception
				logger.warn("Redirect failed, will rethrow the original exception (" + ex.getMessage() + ")", redirectFailed);
				// sendRedirect throws IllegalStateException once the response is committed; the
				// original exception is then wrapped and rethrown.
				throw new CodebeamerRuntimeException("Unexpected exception", ex);
			}
		} catch (IOException iox) {
			// An IOException from the redirect is logged, and the original exception, not the
			// IOException, is rethrown wrapped.
			logger.warn("Redirect to error page failed", iox);
			throw new RuntimeException(ex);
		}
    }   

	/**
	 * Returns the JSP path of the first matching exceptionHandlers entry, or null so the caller
	 * falls back to REDIRECT_URL.
	 */
	private String getExceptionHandlerUrl(Throwable ex) {
		if (ex == null) {
			return null;
		}

		for (Map.Entry<Predicate<Throwable>, String> mapping : exceptionHandlers.entrySet()) {
			if (isExceptionMatching(ex, mapping.getKey())) {
				return mapping.getValue();
			}
		}

		return null;
	}

	/**
	 * The class name prefix keeps this key apart from other session attributes.
	 */
	private static final String SESSION_PARAM_LASTERROR = ErrorHandlerFilter.class.getName() + ".lastError";

	private static void setLastError(HttpSession session, ErrorHandlerFilterContext errorHandlerContext) {
		session.setAttribute(SESSION_PARAM_LASTERROR, errorHandlerContext);
	}

	/**
	 * Returns null when nothing was stored, or after removeLastError.
	 */
	public static ErrorHandlerFilterContext getLastError(HttpSession session) {
		return (ErrorHandlerFilterContext)session.getAttribute(SESSION_PARAM_LASTERROR);
	}

	public static void removeLastError(HttpSession session) {
		session.removeAttribute(SESSION_PARAM_LASTERROR);
	}

	/**
	 * Null gives OFF. Otherwise the first matching entry in insertion order decides, and an
	 * exception that matches none is logged at ERROR.
	 */
	public static Level getLogLevelOfException(Throwable ex) {
		if (ex == null) {
			return Level.OFF;
		}

		for (Map.Entry<Predicate<Throwable>, Level> e : LOGLEVEL_OF_EXCEPTIONS.entrySet()) {
			if (isExceptionMatching(ex, e.getKey())) {
				return e.getValue();
			}
		}

		return Level.ERROR;
	}

    /**
     * Null guard, so test never receives a null exception and a null predicate never matches.
     */
    private static boolean isExceptionMatching(Throwable ex, Predicate<Throwable> predicate) {
        if (ex == null || predicate == null) {
            return false;
        }

        return predicate.test(ex);
    }
}
