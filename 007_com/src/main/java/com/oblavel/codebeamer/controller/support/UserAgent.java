package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.Config;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Holds the parsed user-agent HTTP header of an HttpServletRequest.
 */
public class UserAgent implements Serializable {

	private static final Logger logger = Logger.getLogger(UserAgent.class);
	private static final String USER_AGENT_HEADER = "user-agent";

	private static final String USER_AGENT_ATTR = UserAgent.class.getName();

	private static final String MACINTOSH = "Macintosh";

	public double ie = 0;
	public double gecko = 0;
	public double opera = 0;
	public double chrome = 0;
	public double safari = 0;
	public double git = 0;
	public double hg = 0;
	public boolean isMac = false;

	public static final String VALID_NON_ROBOT_USERAGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.19 (KHTML, like Gecko) Chrome/1.0.154.36 Safari/525.19";

	public UserAgent() {

	}

	@Override
	public boolean equals(final Object obj) {
		// The ie field is left out of equals and hashCode.
		if (!(obj instanceof UserAgent)) {
			return false;
		}
		final UserAgent other = (UserAgent) obj;
		return Objects.equals(this.gecko, other.gecko)
				&& Objects.equals(this.opera, other.opera)
				&& Objects.equals(this.chrome, other.chrome)
				&& Objects.equals(this.safari, other.safari)
				&& Objects.equals(this.git, other.git)
				&& Objects.equals(this.hg, other.hg)
				&& Objects.equals(this.isMac, other.isMac);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.gecko, this.opera, this.chrome, this.safari, this.git, this.hg, this.isMac);
	}

	protected static final Pattern operaPattern = Pattern.compile("Opera\\/([0-9.]+)");
	protected static final Pattern iePattern = Pattern.compile("MSIE\\s([0-9.]+)");
	/** Test if the userAgent is gecko. */
	protected static final Pattern geckoPattern = Pattern.compile("Gecko(\\/([0-9]+)|$)");
	protected static final Pattern geckoPatternVersion = Pattern.compile("rv:([0-9.]+)");
	protected static final Pattern chromePattern = Pattern.compile("Chrome\\/([0-9.]+)");
	protected static final Pattern safariPattern = Pattern.compile("(?:AppleWebKit)\\/([0-9.]+)");
	protected static final Pattern webDavPattern = Pattern.compile("(?:WebDAV.*)|(.*Data Access.*)", Pattern.CASE_INSENSITIVE);
	protected static final Pattern gitPattern = Pattern.compile("j?git\\/([0-9.]+)", Pattern.CASE_INSENSITIVE);

	private String userAgent = null;

	/** Returns parsed UserAgent instance. Caches it in the http request. */
	public static UserAgent get(HttpServletRequest request) {
		UserAgent cached = (UserAgent) request.getAttribute(USER_AGENT_ATTR);
		// The cached instance is rebuilt whenever the header no longer matches the string it was
		// parsed from, so a changed header is never served stale.
		if (cached == null || cached.needsRefresh(request)) {
			cached = new UserAgent(request);
			request.setAttribute(USER_AGENT_ATTR, cached);
		}
		return cached;
	}

	/** Tells if the UserAgent is a robot or reported by this instance. */
	public static boolean isRobot(HttpServletRequest request) {
		return get(request).isRobot();
	}

	private boolean needsRefresh(HttpServletRequest request) {
		final String reqUserAgent = getUserAgentHeader(request);
		if (reqUserAgent == null) {
			// A null header matches only an instance parsed from a null header.
			return (this.userAgent != null);
		}
		return !reqUserAgent.equals(this.userAgent);
	}

	public static String getUserAgentHeader(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		final String ua = request.getHeader(USER_AGENT_HEADER);
		if (logger.isTraceEnabled()) {
			logger.trace("User agent: " + ua);
		}
		return ua;
	}

	public static void setUserAgentHeader(MockHttpServletRequest request, String agent) {
		if (request == null || agent == null) {
			return;
		}
		request.addHeader(USER_AGENT_HEADER, agent);
	}

	/**
	 * Returns 0 if the userAgent doesn't match the given pattern, otherwise the version
	 * parsed from the pattern's first group. If a versionPattern is also supplied, then
	 * it is applied to the userAgent, and if it matches, then its value is returned,
	 * if it doesn't match, 1 is returned. This helps in cases where the version is not
	 * part of the string matched one of the patterns.
	 */
	private double testPattern(final Pattern userAgentPattern, final Pattern versionPattern) {
		final Matcher matcher = userAgentPattern.matcher(this.userAgent);
		double ver = 0;
		if (matcher.find()) {
			final String group;
			if (versionPattern != null) {
				// When a separate version pattern is used, a match without a readable version
				// still reports 1. That keeps the browser counted as detected.
				ver = 1.0;
				final Matcher versionMatcher = versionPattern.matcher(this.userAgent);
				if (!versionMatcher.find()) {
					return ver;
				}
				group = versionMatcher.group(1);
			} else {
				group = matcher.group(1);
			}
			// A Gecko match at the end of the string has no group 1, so the version stays 0.
			if (group != null) {
				ver = this.parseVersion(group);
			}
		}
		return ver;
	}

	private UserAgent(HttpServletRequest request) {
		if (request == null) {
			return;
		}
		this.userAgent = getUserAgentHeader(request);
		this.parseUserAgent();
	}

	private boolean isBotWithMixedUserAgent() {
		boolean result = false;

		if (this.userAgent != null) {
			result = this.userAgent.indexOf("360Spider") >= 0;
		}

		return result;
	}

	private void parseUserAgent() {
		if (this.userAgent == null) {
			return;
		}
		if (isBotWithMixedUserAgent()) {
			return;
		}
		this.isMac = this.userAgent.indexOf(MACINTOSH) >= 0;
		// Gecko is tested first because IE and Trident agents also contain "Gecko". The checks
		// below then clear it again for those agents.
		this.gecko = testPattern(geckoPattern, geckoPatternVersion);
		this.ie = this.testPattern(iePattern, null);
		if (this.ie != 0) {
			if ((!Config.isIeStrictMode()) && (this.ie > 0)) {
				/* unless IE strict mode is on, any IE version is reported as IE11 */
				this.ie = 11;
			}
			this.gecko = 0;
			return;
		}

		// Only a Trident agent that also matched Gecko is mapped to IE11.
		if (isIELayoutEngine()) {
			if (this.gecko != 0) {
				this.gecko = 0;
				this.ie = 11; /* pretend that it is IE11 */
				return;
			}
		}
		this.ie = 0;
		if (this.gecko != 0) {
			return;
		}
		// Chrome is tested before Safari because Chrome agents also contain AppleWebKit. The first
		// match wins and ends parsing.
		this.chrome = this.testPattern(chromePattern, null);
		if (this.chrome != 0) {
			return;
		}
		this.opera = this.testPattern(operaPattern, null);
		if (this.opera != 0) {
			return;
		}
		this.safari = this.testPattern(safariPattern, null);
		if (this.safari != 0) {
			return;
		}
		this.git = this.testPattern(gitPattern, null);
		if (this.git != 0) {
			return;
		}
		this.hg = this.userAgent.startsWith("mercurial/") ? 1.0 : 0.0;
	}

	public String getUserAgentCSS() {

		String userAgentClass = "";
		if (this.ie > 0) {
			userAgentClass += " IE";
			// Numeric IE versions are listed for strict mode. Otherwise ie is always 11 here.
			if (6 <= this.ie && this.ie < 8) {
				userAgentClass += " IE6or7";
			}
			if (6 <= this.ie && this.ie < 7) {
				userAgentClass += " IE6";
			} else if (7 <= this.ie && this.ie < 8) {
				userAgentClass += " IE7";
			} else if (8 <= this.ie && this.ie < 9) {
				userAgentClass += " IE8";
			} else if (9 <= this.ie && this.ie < 10) {
				userAgentClass += " IE9";
			} else if (10 <= this.ie && this.ie < 11) {
				userAgentClass += " IE10";
			} else if (11 <= this.ie && this.ie < 12) {
				userAgentClass += " IE11";
			}
		} else if (this.gecko > 0) {
			userAgentClass = " FF";
		} else if (this.chrome > 0) {
			userAgentClass = " Chrome ";
		}

		return userAgentClass.trim();
	}

	public boolean isGit() {
		return this.git > 0;
	}

	public boolean isHg() {
		return this.hg > 0;
	}

	public boolean isJava() {
		return this.userAgent != null && this.userAgent.startsWith("Java/");
	}

	public boolean isWebDav() {
		final Matcher matcher = webDavPattern.matcher(this.userAgent == null ? "" : this.userAgent);
		return matcher.find();
	}

	public boolean isMac() {
		return this.isMac;
	}

	public String getName() {
		return this.userAgent;
	}

	private boolean isIELayoutEngine() {
		// MSIE 11 is pretending to be Gecko. Checking for Trident should get the correct engine anyway. It's possible without parsing the version.
		return this.userAgent.contains("Trident");
	}

	private double parseVersion(String group) {
		try {
			final String[] split = group.split("\\.");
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
	 * An agent counts as a robot when no browser or VCS client was detected. Opera below version 8
	 * also counts as a robot.
	 */
	public boolean isRobot() {
		return ie < 1 && gecko < 1 && opera < 8 && chrome < 1 && safari < 1 && git < 1 && hg == 0;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/** @return IE version number. Unless IE strict mode is on, any IE is reported as version 11.
	 */
	public double getIe() {
		return ie;
	}
}
