/*
 * Captures a snapshot of a failed HTTP request for an error page. The constructor copies the URL
 * parts at once. Only when Config.isVerboseErrorPage() is on does it also record the whole account
 * text, the Referer header, every request attribute and parameter (rendered through format) and
 * the supplied log events. Because everything is copied into fields, the getters can be read after
 * the request has finished. getStackTrace follows the same verbose switch: it prints either a
 * root-cause trace or only the exception's simple class name and message.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.spi.LoggingEvent;

public class ErrorHandlerFilterContext implements Serializable {

	/**
	 * Formatted once, when the context is built, to the second and in the server's default time
	 * zone.
	 */
	private String timestamp = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(new Date());

	private String user;
	private String refererURL;

	private String requestURL;
	private String scheme;
	private int serverPort;
	private String requestURI;
	private String serverName;
	private String contextPath;
	private String servletPath;
	private String pathInfo;
	private String queryString;

	private TreeMap<String, String> requestAttributes;
	private TreeMap<String, String> requestParameters;

	private Throwable throwable;

	private List<LoggingEvent> loggingEvents;
	
	/**
	 * Fields start with the non-verbose defaults: user is the account name, or "" when nobody is
	 * logged in; refererURL is ""; both maps and the event list are empty. The verbose block below
	 * overwrites them. eventLog may be null.
	 */
	public ErrorHandlerFilterContext(HttpServletRequest request, Throwable ex, List<LoggingEvent> eventLog) {
		UserDto account = ControllerUtils.getCurrentUser(request);
		this.user = StringUtils.defaultString(account != null ? account.getName() : null);
		this.refererURL = "";

		this.requestURL = request.getRequestURL().toString();
		this.scheme = request.getScheme();
		this.serverName = request.getServerName();
		this.serverPort = request.getServerPort();

		this.requestURI = request.getRequestURI();
		this.contextPath = request.getContextPath();
		this.servletPath = request.getServletPath();
		this.pathInfo = request.getPathInfo();
		this.queryString = request.getQueryString();

		this.requestAttributes = new TreeMap<String, String>();
		this.requestParameters = new TreeMap<String, String>();

		this.loggingEvents = Collections.emptyList();

		this.throwable = ex;

		// Verbose mode replaces the plain name with the whole account's toString, which is the
		// text "null" for an anonymous request. refererURL may end up null when the request has no
		// Referer header.
		if (Config.isVerboseErrorPage()) {
			this.user = String.valueOf(account);
			this.refererURL = request.getHeader("Referer");

			// Both maps are TreeMaps, so names come out sorted. Each value goes through format, so
			// a parameter sent twice with values a and b is stored as {"a","b"}.
			Enumeration e = request.getAttributeNames();
			while (e.hasMoreElements()) {
				String attr = (String) e.nextElement();
				Object value = request.getAttribute(attr);
				requestAttributes.put(attr, format(value));
			}

			e = request.getParameterNames();
			while (e.hasMoreElements()) {
				String param = (String) e.nextElement();
				String[] value = request.getParameterValues(param);
				requestParameters.put(param, format(value));
			}
		
			// A null log keeps the empty list, so getLoggingEvents never returns null.
			if (eventLog != null) {
				this.loggingEvents = eventLog;
			} 
		}
	}

	/**
	 * Returns a String representation of the given object with all its fields. Elements of String arrays will be
	 * surrounded by quotes.
	 */
	public static String format(Object object) {
		// Null input gives the text "null" rather than throwing.
		if (object == null) {
			return "null";
		}
		// Only String[] gets the brace-and-quote form. A null element shows as "null" inside its
		// quotes, and an empty array gives {}.
		if (object.getClass().isArray() && object.getClass().getComponentType().equals(String.class)) {
			StringBuilder buf = new StringBuilder();
			for (String string : (String[]) object) {
				if (buf.length() != 0) {
					buf.append(",");
				}
				buf.append('"').append(string).append('"');
			}
			return "{" + buf.toString() + "}";
		}
		// Types declared in java.lang itself, such as String or Integer, are printed by their own
		// toString instead of a reflective field dump.
		Package objPackage = object.getClass().getPackage();
		if (objPackage != null && "java.lang".equals(String.valueOf(objPackage.getName()))) {
			return object.toString();
		}

		// For any other object both its own toString and a reflective dump are built. A class
		// overriding neither toString nor hashCode yields a dump that starts with the same class
		// name and hash, so only the dump is returned; otherwise the two are joined with " // ".
		String objectOwnToString = object.toString();
		ReflectionToStringBuilder builder = new ReflectionToStringBuilder(object);
		String reflectionString = builder.toString();
		if (reflectionString.indexOf(objectOwnToString) != -1) {
			return reflectionString;
		} else {
			return objectOwnToString + " // " + reflectionString;
		}

	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getRequestURL() {
		return requestURL;
	}

	public String getScheme() {
		return scheme;
	}

	public int getServerPort() {
		return serverPort;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public String getServerName() {
		return serverName;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getServletPath() {
		return servletPath;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public String getQueryString() {
		return queryString;
	}

	public TreeMap<String, String> getRequestAttributes() {
		return requestAttributes;
	}

	public TreeMap<String, String> getRequestParameters() {
		return requestParameters;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public List<LoggingEvent> getLoggingEvents() {
		return loggingEvents;
	}

	public String getUser() {
		return user;
	}

	public String getRefererURL() {
		return refererURL;
	}
	
	/**
	 * Uses the captured throwable, so a context built with a null exception yields an empty
	 * string.
	 */
	public String getStackTrace() {
		return getStackTrace(getThrowable());
	}

	public static String getStackTrace(Throwable th) {
		StringWriter buf = new StringWriter();
		PrintWriter pw = new PrintWriter(buf, true);

		if (th != null) {
			// In verbose mode ExceptionUtils prints the root cause's trace first, then the
			// wrapping exceptions. Otherwise only the simple class name is printed, plus the
			// message if it is not blank, e.g. IllegalStateException: bad state, with no trace
			// lines.
			if (Config.isVerboseErrorPage()) {
				ExceptionUtils.printRootCauseStackTrace(th,pw);
			} else {
				String msg = th.getMessage();
				pw.print(th.getClass().getSimpleName());

				if (StringUtils.isNotBlank(msg)) {
					pw.print(": ");
					pw.print(msg);
				}
				
			}
		}

		// Closing flushes everything into buf; with a null throwable nothing was written and "" is
		// returned.
		pw.close();

		return buf.toString();
	}
}
