/*
 * Snapshots a failed request for the error page. It always keeps the timestamp, URL parts, user
 * and throwable. In verbose mode it also keeps the referer, the request attributes and parameters,
 * and the thread's log events. Everything is captured in the constructor, so the object can sit in
 * the session and be read by a later request through its getters. The static format method renders
 * any attribute value as text. The static getStackTrace prints either the full root-cause trace or
 * just the class name and message, depending on the verbose-error setting.
 */
package com.oblavel.codebeamer.controller.admin.errorhandling;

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

/**
 * Contains various information when a problem is reported.
 *
 */
public class ErrorHandlerFilterContext implements Serializable {
	/**
	 * Formatted as yyyy-MM-dd HH:mm:ss at construction, in the server's default time zone.
	 */
	private String timestamp;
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

	/**
	 * TreeMap keeps attribute and parameter names sorted for display.
	 */
	private TreeMap<String, String> requestAttributes;
	private TreeMap<String, String> requestParameters;

	private String user;

	private Throwable throwable;
	private List<LoggingEvent> loggingEvents;

    public ErrorHandlerFilterContext(HttpServletRequest request, Throwable ex, List<LoggingEvent> eventLog) {
		this.timestamp = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(new Date());

		UserDto account = ControllerUtils.getCurrentUser(request);
		// Outside verbose mode only the user name is kept, and an empty string stands in for a
		// missing user. Verbose mode overwrites this below with String.valueOf(account), which is
		// "null" when there is no user.
		user = StringUtils.defaultString(account != null ? account.getName() : null);
		// Stays empty unless verbose mode copies the Referer header below.
		refererURL = "";
		requestURL = request.getRequestURL().toString();
		scheme = request.getScheme();
		serverName = request.getServerName();
		serverPort = request.getServerPort();
		requestURI = request.getRequestURI();
		contextPath = request.getContextPath();
		servletPath = request.getServletPath();
		pathInfo = request.getPathInfo();
		queryString = request.getQueryString();

		requestAttributes = new TreeMap<>();
		requestParameters = new TreeMap<>();
        // Starts empty so non-verbose contexts expose no log events; it is replaced below only
        // when verbose mode is on and a log was passed.
        loggingEvents = Collections.<LoggingEvent>emptyList();
		throwable = ex;

		if (Config.isVerboseErrorPage()) {
			user = String.valueOf(account);
			refererURL = request.getHeader("Referer");

			// Each attribute value is turned into text now, so the stored snapshot holds strings
			// rather than live request objects.
			Enumeration attributeNames = request.getAttributeNames();
			while (attributeNames.hasMoreElements()) {
				String attr = (String) attributeNames.nextElement();
				Object value = request.getAttribute(attr);
				requestAttributes.put(attr, format(value));
			}

			Enumeration parameterNames = request.getParameterNames();
			while (parameterNames.hasMoreElements()) {
				String param = (String) parameterNames.nextElement();
				String[] value = request.getParameterValues(param);
				// A multi-valued parameter becomes one string; for example, values a and b give
				// {"a","b"}.
				requestParameters.put(param, format(value));
			}
            if (eventLog != null) {
                loggingEvents = eventLog;
            }
		}
	}

    /**
     * Returns "null" for null. A String array becomes a quoted, comma-separated list in braces,
     * such as {"x","y"}, and an empty array gives {}.
     */
    public static String format(Object object) {
    	if (object == null) {
            return "null";
        }
		if (object.getClass().isArray() && object.getClass().getComponentType().equals(String.class)) {
    		StringBuilder buf = new StringBuilder();
    		String[] strarr = (String[])object;
    		for (String string : strarr) {
				if (buf.length() != 0) {
					buf.append(",");
				}
				buf.append('"').append(string).append('"');
			}
    		return "{" + buf.toString() + "}";
    	}

        // java.lang types (String, Integer, ...) are returned by their own toString, without ReflectionToStringBuilder
        Package objPackage = object.getClass().getPackage();
        // Objects from other packages are also described by reflection.
        if (null != objPackage && "java.lang".equals(String.valueOf(objPackage.getName()))) {
            return object.toString();
        }

        String objectOwnToString = object.toString();
        ReflectionToStringBuilder builder = new ReflectionToStringBuilder(object);
        String reflectionString = builder.toString();
        // If the reflective text already contains the object's own toString, the reflective text
        // alone is returned; otherwise both are joined with " // " so neither is lost.
        if (-1 != reflectionString.indexOf(objectOwnToString)) {
            return reflectionString;
        }

        return objectOwnToString + " // " + reflectionString;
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

	public String getStackTrace() {
		return getStackTrace(getThrowable());
	}

	/**
	 * In verbose mode this prints the full root-cause trace. Otherwise it prints only the simple
	 * class name and, if the message is not blank, ": " plus the message, for example
	 * "IllegalStateException: closed". A null throwable gives an empty string.
	 */
	public static String getStackTrace(Throwable th) {
		StringWriter buf = new StringWriter();
		PrintWriter pw = new PrintWriter(buf, true);

		if (th != null) {
			if (Config.isVerboseErrorPage()) {
				ExceptionUtils.printRootCauseStackTrace(th, pw);
			} else {
				String msg = th.getMessage();

				pw.print(th.getClass().getSimpleName());
				if (StringUtils.isNotBlank(msg)) {
					pw.print(": ");
					pw.print(msg);
				}
			}
		}

		// Closing flushes the PrintWriter into the StringWriter before its text is read.
		pw.close();
		return buf.toString();
	}
}
