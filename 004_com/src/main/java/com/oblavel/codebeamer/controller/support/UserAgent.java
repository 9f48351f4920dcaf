package com.oblavel.codebeamer.controller.support;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Utilities class to help browser identification.
 */
public class UserAgent implements Serializable {
	private static final Logger logger = Logger.getLogger(UserAgent.class);

	private static final String USER_AGENT_ATTR = UserAgent.class.getName();

	public double ie = 0.0;
	public double gecko = 0.0;
	public double opera = 0.0;
	public double chrome = 0.0;
	public double safari = 0.0;

	protected static final Pattern operaPattern = Pattern.compile("Opera\\/([0-9.]+)");
	protected static final Pattern iePattern = Pattern.compile("MSIE\\s([0-9.]+)");
	protected static final Pattern geckoPattern = Pattern.compile("Gecko(\\/([0-9]+)|$)");
	protected static final Pattern geckoPatternVersion = Pattern.compile("rv:([0-9.]+)");
	protected static final Pattern chromePattern = Pattern.compile("Chrome\\/([0-9.]+)");
	protected static final Pattern safariPattern = Pattern.compile("(?:AppleWebKit)\\/([0-9.]+)");
	protected final static Pattern webDavPattern = Pattern.compile("(?:WebDAV.*)|(.*Data Access.*)", Pattern.CASE_INSENSITIVE);

	private String userAgent = null;

	/**
	 * Returns the UserAgent for the given request.
	 * If the UserAgent is already known for this request then returns it.
	 * If the UserAgent is not known, then parses the request header to recognise the identity.
	 */
	public static UserAgent get(HttpServletRequest request) {
		// The parsed result is cached as a request attribute, so parsing is done once per request
		// unless the header changes.
		UserAgent cached = (UserAgent) request.getAttribute(USER_AGENT_ATTR);

		if (cached == null || cached.needsRefresh(request)) {
			cached = new UserAgent(request);
			request.setAttribute(USER_AGENT_ATTR, cached);
		}

		return cached;
	}

	private boolean needsRefresh(HttpServletRequest request) {
	 	String reqUserAgent = getReqUserAgent(request);
	 	request.getHeader("user-agent");

		if (reqUserAgent == null) {
			// Two missing headers count as the same, so no refresh is needed then.
			return userAgent != null;
		} else {
			return !reqUserAgent.equals(userAgent);
		}
	}

	private String getReqUserAgent(HttpServletRequest request) {
		String ua = request.getHeader("user-agent");
		if(logger.isTraceEnabled()) {
			logger.trace("User agent: "+ua);
		}
		return ua;
	}

	private double testPattern(Pattern userAgentPattern, Pattern versionPattern) {
		Matcher matcher = userAgentPattern.matcher(this.userAgent);
		double ver = 0.0;

		if (matcher.find()) {
			String group;

			// When a separate version pattern is given, a match of the first pattern alone counts
			// as version 1.0, even if no version is found.
			if (versionPattern!=null) {
				ver=1.0;
				Matcher versionMatcher = versionPattern.matcher(this.userAgent);
				if (versionMatcher.find()) {
					group = versionMatcher.group(1);
				} else {
					return ver;
				}
			} else {
				group = matcher.group(1);
			}

			if (group != null) {
				ver = parseVersion(group);
			}
		}

		// a version 7 reported together with "Trident" is treated as version 8
		if (ver >= 7.0 && ver < 8.0 && userAgent.indexOf("Trident") != -1) {
			ver = 8.0;
		}

		return ver;
	}

	/**
	 * Parses the request header to recognize the browser.
	 */
	private UserAgent(HttpServletRequest request) {
		if (request == null) {
			return;
		}
		this.userAgent = getReqUserAgent(request);
		if (this.userAgent == null) {
			return;
		}

		// test Internet Explorer
		this.ie = testPattern(iePattern, null);
		// The checks run in a fixed order and stop at the first match, so only one version field
		// is ever non-zero.
		if (this.ie != 0.0) {
			return;
		}

		// test Gecko
		this.gecko = testPattern(geckoPattern, geckoPatternVersion);
		if (this.gecko != 0.0) {
			return;
		}

		// test Chrome
		this.chrome = testPattern(chromePattern, null);
		if (this.chrome != 0.0) {
			return;
		}

		// test Opera
		this.opera = testPattern(operaPattern, null);
		if (this.opera != 0.0) {
			return;
		}

		// test Safari
		this.safari = testPattern(safariPattern, null);
		if (this.safari != 0.0) {
			return;
		}
	}

	/**
	 * @return true if this UserAgent is Java
	 * Should *not* be used to test web browsers.
	 */
	public boolean isJava() {
		return this.userAgent != null && this.userAgent.startsWith("Java/");
	}

	/**
	 * @return true if this is a WebDAV UserAgent.
	 * Should *not* be used to test web browsers.
	 */
	public boolean isWebDav() {
		Matcher matcher = webDavPattern.matcher(this.userAgent == null ? "" : this.userAgent);
		return matcher.find();
	}

	/**
	 * Gets the name of this useragent type.
	 */
	public String getName() {
		return this.userAgent;
	}

	/**
	 * Converts a browser version number into a double number.
	 */
	private double parseVersion(String group) {
		// Only the major and minor parts are kept, e.g. "537.36.2" becomes 537.36. A part that is
		// not numeric gives 0.0.
		try {
			String[] split = group.split("\\.");
			String mainAndMinor = split[0];
			if (split.length >= 2) {
				mainAndMinor += "." + split[1];
			}
			return Double.parseDouble(mainAndMinor);
		} catch (Exception ex) {
			logger.warn("Could not parse version number <" + group + ">");
			return 0.0;
		}
	}

    /**
     * @return true if this is not recognized as a known browser (e.g. a robot).
     */
    public boolean isRobot() {
        // Opera below version 8 counts as a robot, while the other browsers only need to be
        // recognized at all.
        return this.ie < 1.0 && this.gecko < 1.0 &&
        this.opera < 8.0 && this.chrome < 1.0 && this.safari < 1.0;
    }

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
