/*
 * Servlet filter that gives each request an empty log history on its thread and turns any uncaught
 * exception into a logged error and an HTTP 500 response. Before passing the request on, it clears
 * the shared LogCollectorAppender's list for the current thread, so the events the appender holds
 * afterwards come from this request. On startup it can route java.util.logging through the SLF4J
 * bridge; on shutdown it removes the bridge and closes the appender.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.multipart.MultipartException;

public class LogCollectorFilter extends OncePerRequestFilter {

	private static final Logger logger = Logger.getLogger(LogCollectorFilter.class);

	private final LogCollectorAppender logCollectorAppender = LogCollectorAppender.getINSTANCE();
	/**
	 * Defaults to true; setRedirectJulLogs can turn the bridge off if called before initFilterBean
	 * runs.
	 */
	private boolean redirectJulLogs = true;

	@Override
	protected void initFilterBean() throws ServletException {
		super.initFilterBean();

		if (redirectJulLogs) {
			logger.info("Redirecting all java.util.logging messages to log4j");
			SLF4JBridgeHandler.install();
		}
	}

	@Override
	public void destroy() {
		SLF4JBridgeHandler.uninstall();
		
		// close() empties only this thread's list and then drops the ThreadLocal, which is why the
		// collector is prompted and given time below.
		logCollectorAppender.close();
		System.gc();

		try {
			/* Give a chance to the gc to release the ThreadLocal references */
			Thread.sleep(Config.isDevelopmentMode() ? 200 : 1000);
		} catch (Exception ex) {
			/* ignore */
		}

		super.destroy();
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// Container threads serve many requests, so the previous request's events are cleared
		// first.
		logCollectorAppender.clearLoggingEventsForThread();
		try {
			filterChain.doFilter(request, response);
		} catch (Throwable th) {
			// Multipart failures are logged as warnings and everything else as errors; the client
			// then gets status 500 with the exception's message.
			logger.log(th instanceof MultipartException ? Level.WARN : Level.ERROR, "Unexpected exception", th);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, th.getMessage());
		}
	}

	public void setRedirectJulLogs(boolean redirectJulLogs) {
		this.redirectJulLogs = redirectJulLogs;
	}

}
