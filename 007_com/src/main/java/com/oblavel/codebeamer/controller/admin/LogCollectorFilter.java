package com.oblavel.codebeamer.controller.admin;

import com.google.common.base.Throwables;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.util.exception.IExceptionWithLogLevel;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.multipart.MultipartException;

/**
 * <p>Clears the logs for each thread before the request will handled and collects the log messages for every request.</p>
 *
 * <p>If any uncatched <code>throwable</code> occures in the filterChain it will be logged and, unless the response is already committed, an HTTP 500 error will be sent.</p>
 */
public class LogCollectorFilter extends OncePerRequestFilter {

	public static final Logger logger = Logger.getLogger(LogCollectorFilter.class);

	/**
	 * The shared instance of the {@link LogCollectorAppender}
	 */
	private final LogCollectorAppender logCollectorAppender = LogCollectorAppender.getINSTANCE();

	/**
	 * <code>true</code> by default. It means, that the <code>java.util.logging</code> logs will be redirected to log4j
	 * using <code>org.slf4j.bridge.SLF4JBridgeHandler</code>.
	 */
	private boolean redirectJulLogs = true;


	/**
	 * When enabled, removes the java.util.logging root handlers and installs the bridge, then logs
	 * one JUL test message to show the redirect works.
	 */
	@Override
	protected void initFilterBean() throws ServletException {
		super.initFilterBean();
		logger.info("Initalizing:" + this);
		if (redirectJulLogs) {
			logger.info("Redirecting all java.util.logging messages to log4j");
			// optionally remove existing handlers attached to j.u.l root logger
			SLF4JBridgeHandler.removeHandlersForRootLogger();

			// add SLF4JBridgeHandler to j.u.l's root logger, should be done once during
			// the initialization phase of your application
			SLF4JBridgeHandler.install();


			java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(this.getClass().getName());
			julLogger.info("Testing redirecting the JUL logs to log4!");
		}
	}

	/**
	 * Returns whether to development mode set.
	 *
	 * @return true, if is development mode
	 */
	protected boolean isDevelopmentMode() {
		return Config.isDevelopmentMode();
	}

	/**
	 * Uninstalls the bridge and closes the shared appender, then requests GC and waits 200 ms in
	 * development mode or 1000 ms otherwise.
	 */
	@Override
	public void destroy() {
		SLF4JBridgeHandler.uninstall();
		logCollectorAppender.close();
		System.gc();
		try {
			Thread.sleep(isDevelopmentMode() ? 200 : 1000);
		} catch (Exception ex) {
			logger.debug(ex, ex);
		}
		super.destroy();
	}
	@Override
	protected void doFilterInternal(HttpServletRequest request,HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		// Threads are reused across requests, so the logs are cleared first to keep only this
		// request's events.
		logCollectorAppender.clearLoggingEventsForThread();
		try {
			filterChain.doFilter(request, response);
		} catch (Throwable th) {
			Level logLevel = determinLogLevel(th);
			logger.log(logLevel, "Unexpected exception", th);
			if(!response.isCommitted()) {
				// The throwable's message becomes the error text sent with the 500 status.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, th.getMessage());
			} else {
				logger.info("Don't send error-code because response is already committed", th);
			}
		}
	}

	/**
	 * MultipartException starts at WARN. The first cause in the chain that gives a non-null level
	 * wins. If a cause returns null, the WARN is overwritten, and with no later level the result
	 * falls back to ERROR.
	 */
	private Level determinLogLevel(Throwable th) {
		Level logLevel = null;
		if (th instanceof MultipartException) {
			logLevel = Level.WARN;
		}
		List<Throwable> causes = Throwables.getCausalChain(th);
		for (Throwable cause : causes) {
			if (cause instanceof IExceptionWithLogLevel) {
				logLevel = ((IExceptionWithLogLevel ) cause).getLogLevel();
				if (null != logLevel) {
					break;
				}
			}
		}

		if (null == logLevel) {
			logLevel = Level.ERROR;
		}
		return logLevel;
	}

	public boolean isRedirectJulLogs() {
		return redirectJulLogs;
	}

	public void setRedirectJulLogs(boolean redirectJulLogs) {
		this.redirectJulLogs = redirectJulLogs;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this );
	}
}
