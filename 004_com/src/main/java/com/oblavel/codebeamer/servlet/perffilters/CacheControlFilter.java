package com.oblavel.codebeamer.servlet.perffilters;

import com.oblavel.codebeamer.Config;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * HTTP Response filter adding caching headers (Cache-Control, Last-Modified, Expires, ETag) to the responses,
 * and answering with "Not modified" when the browser's cached copy is still valid.
 * 
 * NOTE: Browsers tend to pass a "no-cache" Pragma header when the user presses the refresh button, which means that the
 * developer is responsible for checking the headers and serving up fresh content in that case.
 * 
 * NOTE: If an "If-Modified-Since" header earlier than CodeBeamer's build date is received, the resource is served again.
 */
public class CacheControlFilter extends URLPatternsFilter {

	private static Logger log = Logger.getLogger(CacheControlFilter.class);

	/** format used to convert date to RFC1123 format  */
	private static final String HTTP_HEADER_DATEFORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/** GMT time zone */
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/** The last modified timestamp, which is used for ETag value and Last-Modified header. */ 
	private Calendar lastModified;
	private Date buildDate;

	private static final String HEADER_PRAGMA = "Pragma";

	private static final String HEADER_EXPIRES = "Expires";

	private static final String HEADER_CACHE_CONTROL = "Cache-Control";

	@Override
	public void destroy() {
	}

	@Override
	protected void initFilterBean() throws ServletException {
		super.initFilterBean();
		log.info("init() started");
		// The timestamp is taken once per filter instance, so the ETag and Last-Modified stay the
		// same until the filter is initialized again.
		this.lastModified = Calendar.getInstance();
		log.info("init() completed");

		// If this is null, the If-Modified-Since check below skips the build-date comparison and
		// any parseable date gives a 304.
		this.buildDate = Config.getBuildDate();
	}

	private static Calendar getExpires() {
		Calendar expires = Calendar.getInstance();
		// Expires is ten months ahead of each response's own time, while max-age is a fixed
		// 10000000 seconds, about 115 days.
		expires.add(Calendar.MONTH, 10);

		return expires;
	}
	
	/**
	 *  The filter is turned off in development mode
	 */
	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		if (Config.isDevelopmentMode()) {
			log.debug("Disabling CacheControlFilter, because in development mode");
			return true;
		}

		return super.shouldNotFilter(request);
	}

	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws ServletException, IOException {

		// The servlet path without context root
		String path = request.getServletPath();		
		if (log.isDebugEnabled()) {
			log.debug("Adding cache headers to response for path = " + path);
		}

		// On a 304 the chain is not called and no cache headers are set, so the client keeps its
		// stored copy.
		boolean shouldReturn304 = shouldReturn304(request, response, path);
		if (shouldReturn304) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			if (log.isDebugEnabled()) {
				log.debug("returning NOT_MODIFIED/304 status for path:" + path);
			}
		} else {
			addCacheHeader(response, path);

			// Call the chain!
			filterChain.doFilter(request, response);
		}
	}

	/**
	 * Returns true, if a Not modified response should be returned to the client.
	 * 
	 * 1. Does not send 304 if refresh button was pressed
	 * 2. Sends 304 if the If-None-Match header matches the ETag.
	 * 3. Sends 304 if If-Modified-Since is sent and it is not earlier than the build date.
	 */
	private boolean shouldReturn304(HttpServletRequest request, HttpServletResponse response, String path) {
		// Only an exact "no-cache" value counts; a Cache-Control list such as "no-cache, no-store"
		// does not match.
		boolean browserWantsFreshCopy = "no-cache".equalsIgnoreCase(request.getHeader(HEADER_PRAGMA))
				|| "no-cache".equalsIgnoreCase(request.getHeader(HEADER_CACHE_CONTROL));
		if (log.isDebugEnabled()) {
			log.debug("Browser wants a fresh copy:" + browserWantsFreshCopy);
		}

		if (browserWantsFreshCopy) {
			return false;
		}

		// The ETag is compared as the raw header text; a quoted, weak or comma-separated
		// If-None-Match value never matches.
		String browserETag = request.getHeader("If-None-Match");
		if (browserETag != null) {
			String eTag = getEtag(path);
			if (browserETag.equals(eTag)) {
				return true;
			}
		}

		String ifModifiedSince = request.getHeader("if-modified-since");
		if (ifModifiedSince != null) {
			Date ifModifiedSinceDate = parseHeaderDate(ifModifiedSince);

			// unparseable date: serve the resource again
			if (ifModifiedSinceDate == null) {
				// An unparseable date serves the resource again instead of trusting it.
				return false;
			}

			if (buildDate != null && ifModifiedSinceDate.before(buildDate)) {
				if (log.isDebugEnabled()) {
					log.debug("Refreshing resource: " + path + ", because if-modified-since header (" + ifModifiedSinceDate + ") " + 
								"is earlier than CodeBeamer's build date (" + buildDate + ")");
				}
				return false;
			}

			// Any parseable date at or after the build date gives a 304, even one earlier than
			// lastModified.
			return true;
		}

		//do not send 304 in all other cases
		return false;
	}

	/**
	 * Parses a date string for parameters like If-Modified-Since or Last-Modified.
	 * Returns null if the string is null or can not be parsed.
	 */
	private Date parseHeaderDate(String datestr) {
		if (datestr == null) {
			return null;
		}

		try {
			// A new formatter is made on every call because SimpleDateFormat is not thread-safe;
			// Locale.US keeps day and month names in English.
			SimpleDateFormat df = new SimpleDateFormat(HTTP_HEADER_DATEFORMAT, Locale.US);
			df.setTimeZone(GMT);
			return df.parse(datestr);
		} catch (ParseException ex) {
			if (log.isDebugEnabled()) {
				log.debug("Date string can not be parsed <" + datestr + ">");
			}

			return null;
		}
	}

	/**
	 * Add cache related headers to response.
	 */
	private void addCacheHeader(HttpServletResponse httpResponse, String path) {

		httpResponse.setHeader(HEADER_CACHE_CONTROL, "public, max-age=10000000"); 

		//add Last-Modified header
		httpResponse.setDateHeader("Last-Modified", this.lastModified.getTimeInMillis());

		//Add "Expires" header
		httpResponse.setDateHeader(HEADER_EXPIRES, getExpires().getTimeInMillis());

		//ETag
		httpResponse.setHeader("ETag", getEtag(path));
		httpResponse.setHeader("Vary", "Accept-Encoding");
	}

	private String getEtag(String path) {
		// For example, path "/js/app.js" and time 1000 give "/js/app.js-1000", without the quotes
		// that HTTP ETags usually carry.
		return path + "-" + this.lastModified.getTimeInMillis();
	}

}
