/*
 * Snapshot of a failed request, built from the live request, the exception and the captured log
 * events, so the error page can show it after the redirect. Request attributes and parameters are
 * turned into strings by format while the request is still live, and kept in TreeMaps so they list
 * in name order. The exception and the event list are kept as references, not copied. The class is
 * Serializable so it can sit in the HTTP session.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.spi.LoggingEvent;

public class ErrorHandlerFilterContext implements Serializable {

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
	
	private String user;

	private Throwable throwable;
	
	private List<LoggingEvent> loggingEvents;
	
	public ErrorHandlerFilterContext(HttpServletRequest request, Throwable ex, List<LoggingEvent> eventLog) {
		// If the user lookup gives null, String.valueOf stores the text "null" rather than a null
		// field.
		this.user = String.valueOf( ControllerUtils.getCurrentUser(request) );
		this.refererURL = request.getHeader("Referer");
		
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
		// Each attribute value is rendered with format, so a value whose toString is unhelpful
		// also gets a reflection dump.
		for (@SuppressWarnings("unchecked") Enumeration<String> e = request.getAttributeNames(); e.hasMoreElements(); ) {
			String attr = e.nextElement();
			Object value = request.getAttribute(attr);
			requestAttributes.put(attr, format(value));
		}
		
		this.requestParameters = new TreeMap<String, String>();
		for (@SuppressWarnings("unchecked") Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
			String param = e.nextElement();
			// Parameter values arrive as String arrays; format renders two values a and b as
			// {"a","b"}.
			String[] value = request.getParameterValues(param);
			requestParameters.put(param, format(value));
		}
		
		this.throwable = ex;
		
		// A null list becomes an empty list, so getLoggingEvents never returns null.
		this.loggingEvents = eventLog==null ? Collections.<LoggingEvent>emptyList() : eventLog;
	}

	/**
	 * Rendering rules: null gives "null", String arrays give a quoted, comma-separated list in
	 * braces, java.lang types use their own toString, and any other object gets a reflection dump
	 * of its fields.
	 */
	public static String format(Object object) {
		if (object == null) {
			return "null";
		}
		
		// An empty array gives "{}"; a null element is appended as the text null, giving {"null"}.
		if (object.getClass().isArray() && object.getClass().getComponentType().equals(String.class)) {
			StringBuilder buf = new StringBuilder();
			String[] strarr = (String[]) object;
			for (String string : strarr) {
				if (buf.length() != 0) {
					buf.append(",");
				}
				buf.append('"').append(string).append('"');
			}
			return "{" + buf.toString() + "}";
		} else {
			Package objPackage = object.getClass().getPackage();
			// Covers types such as String, Integer and Boolean, whose own toString is already
			// readable.
			if (objPackage != null && "java.lang".equals(String.valueOf(objPackage.getName()))) {
				return object.toString();
			} else {
				// the ReflectionToStringBuilder is able to get strange values like port number as "serverName" property for ServerNameWrapper
				// it is not too informative to say only server name: "xyz.com" instead of "localhost:8080",
				// so put toString() result in the begin of the presentaion string if it doesn't have toString() result,
				// it guarantees half informativity...
				String objectOwnToString = object.toString();
				
				ReflectionToStringBuilder builder = new ReflectionToStringBuilder(object); 
				String reflectionString = builder.toString();
				
				// If the own toString text already appears inside the reflection dump, the dump
				// alone is enough; otherwise the result is "ownToString // reflectionDump".
				if (reflectionString.indexOf(objectOwnToString) != -1) {
					return reflectionString;
				} else {
					return objectOwnToString + " // " + reflectionString;
				}
			}
		}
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
	 * Returns an empty string when there is no throwable.
	 */
	public String getStackTrace() {
		StringWriter buf = new StringWriter();
		PrintWriter pw = new PrintWriter(buf, true);

		if (getThrowable() != null) {
			getThrowable().printStackTrace(pw);
		}
		
		pw.close();
		
		return buf.toString();
	}
}
