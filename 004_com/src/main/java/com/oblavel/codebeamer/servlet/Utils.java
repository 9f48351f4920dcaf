package com.oblavel.codebeamer.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Servlet utilities.
 */
public class Utils {

	/**
	 * Is the ContentType of the request HTML or something similar?
	 * 
	 * @param request  the servlet request
	 * @return true on HTML type
	 */
	public static boolean isHtmlContentType(HttpServletRequest request) {

		String contentType = getContentType(request);
		// A request with no Content-Type header and no "contentType" parameter counts as HTML. The
		// prefix test also accepts parameters after the type, e.g. "text/html; charset=UTF-8".
		return contentType == null 
				|| contentType.toLowerCase().startsWith("text/html") 
				|| contentType.toLowerCase().startsWith("multipart/form-data")
				|| contentType.toLowerCase().indexOf("-form-") != -1; // application/xhtml-form-friendly
	}

	/**
	 * Get the content type of the request. 
	 * First queries the real content type. If that is null or empty, looks for the request parameter "contentType",
	 * otherwise returns null.
	 * 
	 * @param request the request 
	 * @return the content type or null.
	 */
	public static String getContentType(HttpServletRequest request) {

		String contentType = request.getContentType();
		// "contentType" parameter wins over the real content type, if the latter is null or empty.
		if (contentType == null || contentType.length() == 0) {
			// trimToNull turns a blank or whitespace-only parameter into null, so the result is
			// never an empty string.
			contentType = StringUtils.trimToNull(request.getParameter("contentType"));
		}

		return contentType;
	}

	/**
	 * Sets the web browser status window text by writing a script to the response.
	 * 
	 * @param response  the servlet response
	 * @param out  the PrinterWriter
	 * @param status  the new status
	 * @throws IOException  in case of any error during I/O operation
	 */
	public static void setBrowserStatus(HttpServletResponse response, PrintWriter out, String status) throws IOException {

		// With a null writer nothing is written and the response is not flushed.
		if (out != null) {
			// escape the status so it cannot break out of the JavaScript string literal
			String escapedStatus = StringEscapeUtils.escapeJavaScript(status);
			out.println("<SCRIPT LANGUAGE=\"JavaScript\" type=\"text/javascript\">\n" + 
					"<!--\n" + 
					"window.defaultStatus='" + escapedStatus + "';\n"
					+ "window.status='" + escapedStatus + "';\n"
					+ "//-->\n" + 
            		"</SCRIPT>");			
			// Flush the writer first, then the response buffer, so the script reaches the browser
			// right away. Once flushBuffer() commits the response, headers and status can no
			// longer be changed.
			out.flush();

			if (response != null) {
				response.flushBuffer();
			}
		}
	}

	/**
	 * Re-generate the request URI and query string and also handle the URL rewriting.
	 * 
	 * @param request the servlet request
	 * @return the filtered URI
	 */
	public static String getFilteredRequestURI(HttpServletRequest request) {
		return getFilteredRequestURI(request, null);
	}

	/**
	 * Re-generate the request URI and query string, handles URL rewriting, and skips the specified arguments from the query string.
	 * 
	 * @param request  the HTTP Servlet Request object
	 * @param skip  an array of URI parameter name to skip 
	 */
	public static String getFilteredRequestURI(HttpServletRequest request, String[] skip) {
		return getFilteredRequestURI(request, skip, false);
	}

	/**
	 * Re-generate the request URI and query string, handles URL rewriting, and skips the specified arguments from the query string.
	 * 
	 * @param request  the HTTP Servlet Request object
	 * @param skip  an array of URI parameter name to skip
	 * @param href  the href flag passed to the query string builder
	 */
	public static String getFilteredRequestURI(HttpServletRequest request, String[] skip, boolean href) {
		// The "?" is always appended, so the result ends in "?" when the filtered query string is
		// empty, e.g. "/proj/list.do?".
		return request.getRequestURI() + "?" + getFilteredQueryString(request, skip, href);
	}

	/**
	 * Re-generate the query string and handles URL rewriting.
	 * 
	 * @param request  the HTTP Servlet Request object
	 */
	public static String getFilteredQueryString(HttpServletRequest request) {
		return getFilteredQueryString(request, null);
	}

	/**
	 * Re-generate the query string, handles URL rewriting, and skips the specified arguments from the query string.
	 * 
	 * @param request the HTTP Servlet Request object
	 * @param skip  an array of URI parameter name to skip
	 */
	public static String getFilteredQueryString(HttpServletRequest request, String[] skip) {
		return getFilteredQueryString(request, skip, false);

	}
	/**
	 * Re-generate the query string, handles URL rewriting, and skips the specified arguments from the query string.
	 * 
	 * @param request the servlet request
	 * @param skip  an array of URI parameter name to skip
	 * @param href  the href flag passed to the query string builder
	 */
	public static String getFilteredQueryString(HttpServletRequest request, String[] skip, boolean href) {
		// A new builder is made per call. The shorter overloads pass a null skip array and href
		// false.
		FilteredQueryStringBuilder builder = new FilteredQueryStringBuilder(request);
		builder.setSkip(skip).setHref(href);

		return builder.getFilteredQueryString();
	}

}
