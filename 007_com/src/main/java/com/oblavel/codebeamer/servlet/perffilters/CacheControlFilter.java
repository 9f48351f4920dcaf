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
 * This filter sets regular http header's performance enhancement headers, which
 * enables caching on the client browser
 */
public class CacheControlFilter extends URLPatternsFilter {

	private static Logger log = Logger.getLogger(CacheControlFilter.class);

	/**
	 * RFC 1123 HTTP date pattern; it is parsed with Locale.US so day and month names match the
	 * English tokens.
	 */
	private static final String HTTP_HEADER_DATEFORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * Shared by every resource this filter covers and reset at init, so a restart changes every
	 * ETag and Last-Modified value.
	 */
	private Calendar lastModified;

	private Date buildDate;

	private static final String HEADER_PRAGMA = "Pragma";
	private static final String HEADER_EXPIRES = "Expires";
	public static final String HEADER_CACHE_CONTROL = "Cache-Control";

	public CacheControlFilter() {
		lastModified = Calendar.getInstance();
	}

	/**
	 * nothing to do
	 */
	@Override
	public void destroy() {
	}

	/**
	 * Init
	 */
	@Override
	protected void initFilterBean() throws ServletException {
		// Runs first so the URL pattern is ready before any request reaches shouldNotFilter.
		super.initFilterBean();

		log.info("init() started");
		lastModified = Calendar.getInstance();
		log.info("init() completed");
		this.buildDate = Config.getBuildDate();
	}

	private static Calendar getExpires() {
		Calendar expires = Calendar.getInstance();
		// About ten months ahead; HTTP/1.1 clients follow the max-age in Cache-Control instead of
		// this when both are present.
		expires.add(Calendar.MONTH, 10);

		return expires;
	}

	/**
	 * Checks if development mode
	 * 
	 * @param request
	 *            the current request
	 * @return true, if it should not filter
	 */
	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		// Development mode bypasses the filter before the URL patterns are consulted, so no cache
		// headers are added there.
		if (Config.isDevelopmentMode()) {
			log.debug("Disabling CacheControlFilter, because in development mode");
			return true;
		}
		return super.shouldNotFilter(request);
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {

		String path = request.getServletPath();

		if (log.isDebugEnabled()) {
			log.debug("Adding cache headers to response for path = " + path);
		}

		boolean shouldReturn304 = shouldReturn304(request, response, path);
		// On 304 the chain is not invoked, so the response carries no body and no fresh cache
		// headers.
		if (shouldReturn304) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			if (log.isDebugEnabled()) {
				log.debug("returning NOT_MODIFIED/304 status for path:" + path);
			}
		} else {
			enableCaching(response, path, this.lastModified.getTime());
			filterChain.doFilter(request, response);
		}
	}

	private boolean shouldReturn304(HttpServletRequest request, HttpServletResponse response, String path) {
		// An explicit no-cache request always wins over ETag and If-Modified-Since.
		boolean browserWantsFreshCopy = "no-cache".equalsIgnoreCase(request.getHeader(HEADER_PRAGMA))
				|| "no-cache".equalsIgnoreCase(request.getHeader(HEADER_CACHE_CONTROL));
		if (log.isDebugEnabled()) {
			log.debug("Browser wants a fresh copy:" + browserWantsFreshCopy);
		}
		if (browserWantsFreshCopy) {
			return false;
		}

		String browserETag = request.getHeader("If-None-Match");
		if (browserETag != null) {
			String eTag = getEtag(path, this.lastModified.getTime());
			// Exact, case-sensitive match; a mismatch falls through to the If-Modified-Since check
			// instead of returning false.
			if (browserETag.equals(eTag)) {
				return true;
			}
		}

		String ifModifiedSince = request.getHeader("if-modified-since");
		if (ifModifiedSince != null) {
			// Pragma no-cache we already handled
			// check the if-modified-since
			Date ifModifiedSinceDate = parseHeaderDate(ifModifiedSince);
			// An unparseable date results in a full response.
			if (ifModifiedSinceDate == null) {
				return false;
			}

			// codeBeamer: and, to be extra careful,
			// if-modified-since date has to be later than build date
			// otherwise web page will not refresh after an upgrade
			if (buildDate != null && ifModifiedSinceDate.before(buildDate)) {
				if (log.isDebugEnabled()) {
					log.debug("Refreshing resource: " + path + ", because if-modified-since header ("
							+ ifModifiedSinceDate + ") is earlier than CodeBeamer's build date (" + buildDate + ")");
				}
				return false;
			}

			// Any parseable date not earlier than the build date yields 304; it is not compared
			// with lastModified.
			return true;
		}

		return false;
	}

	private Date parseHeaderDate(String datestr) {
		if (datestr == null) {
			return null;
		}

		try {
			// A new formatter per call, since SimpleDateFormat is not thread-safe.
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
	 * Enables Caching of a referenced external resource
	 * 
	 * @param response
	 */
	public static void enableCaching(HttpServletResponse response) {
		enableCaching(response, "/", new Date());
	}

	/**
	 * Disables caching for a user controller page
	 * 
	 * @param response
	 */
	public static void disableCaching(HttpServletResponse response) {
		// addHeader appends, so values already set on the response stay alongside these.
		response.addHeader(HEADER_PRAGMA, "no-cache");
		response.addHeader(HEADER_CACHE_CONTROL, "no-cache, no-store, max-age=0");
		// in case anybody should receive an old expires header, let us send a date that is in the past
		response.addDateHeader(HEADER_EXPIRES, 1L);
	}

	/**
	 * Enables caching of an external resource.
	 * 
	 * @param httpResponse
	 *            the HTTP response
	 */
	public static void enableCaching(HttpServletResponse httpResponse, String path, Date lastModified) {
		// Caching in general:
		httpResponse.setHeader(HEADER_CACHE_CONTROL, "public, max-age=10000000");

		// Cache dates: help clients to cache files
		httpResponse.setDateHeader("Last-Modified", lastModified.getTime());

		Calendar expires = getExpires();
		httpResponse.setDateHeader(HEADER_EXPIRES, expires.getTimeInMillis());

		// nice ETag feature will release WEB traffic
		httpResponse.setHeader("ETag", getEtag(path, lastModified));
		// send ETag also on GZIPPED css and js
		httpResponse.setHeader("Vary", "Accept-Encoding");
	}

	public static String getEtag(String path, Date lastModified) {
		// Path plus epoch milliseconds, e.g. "/x.css" modified at 1000 ms gives "/x.css-1000"; any
		// change of the time changes the tag.
		return path + "-" + lastModified.getTime();
	}
}
