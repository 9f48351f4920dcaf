package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.security.util.CookieHandlerInterceptor;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import com.oblavel.codebeamer.utils.FancyDate;

import java.io.Closeable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

/**
 * Poor man's JIRA client implementation for REST API 2.
 *
 */
public class JiraRestClient extends RestHttpClient implements Closeable {

	public static final Logger logger = Logger.getLogger(JiraRestClient.class);

	public static final String API_VERSION = "/rest/api/2";
	/**
	 * Formats are tried in this order when decoding; the first is the ISO offset form with a colon
	 * ("+01:00"), the second the RFC 822 form without ("+0100"), the last has no zone and is read
	 * in the default time zone.
	 */
	public static final List<FastDateFormat> JIRA_DATE_TIME_FORMATS =
			Collections.unmodifiableList(Arrays.asList(
					FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", TimeZone.getDefault(), Locale.ENGLISH),
				    FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZ", TimeZone.getDefault(), Locale.ENGLISH),
				    FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getDefault(), Locale.ENGLISH)));

	/**
	 * Dates sent to JIRA always use the "+0100" offset form, so changing the list order changes
	 * the encoded output.
	 */
	public static final FastDateFormat JIRA_DATE_TIME = JIRA_DATE_TIME_FORMATS.get(1);

	public static final FastDateFormat JQL_DATE_TIME =
			FastDateFormat.getInstance("yyyy-MM-dd HH:mm", TimeZone.getDefault(), Locale.ENGLISH);

	public static final FastDateFormat USER_DATE_TIME =
			FastDateFormat.getInstance("dd/MMM/yy h:mm a", Locale.ENGLISH);

	private ReleaseId version;

	private long timeShift;

	private boolean sudo;

	public JiraRestClient(RemoteConnection server) throws RestClientException {
		super(server, Collections.singletonList(new CookieHandlerInterceptor()));
		getMessageConverters().add(new StringHttpMessageConverter());
		login(server);
	}

	public ReleaseId getVersion() {
		return version;
	}

	public long getTimeShift() {
		return timeShift;
	}

	public boolean canSudo() {
		return sudo;
	}

	/**
	 * Returns the encoded JIRA representation for the given date/time.
	 */
	public static String encodeDate(Date date) {
		return date != null ? JIRA_DATE_TIME.format(date) : null;
	}

	/**
	 * Decodes the given JIRA formatted date to Date object.
	 */
	public static Date decodeDate(String encoded) {
		if (StringUtils.isNotBlank(encoded)) {
			for (FastDateFormat format: JIRA_DATE_TIME_FORMATS) {
				try {
					return format.parse(encoded);
				} catch (ParseException ignore) {}
			}
			// Falls back to FancyDate only after all three fixed formats failed; blank input never
			// reaches it and yields null.
			return FancyDate.getInstance(encoded);
		}
		return null;
	}

	/**
	 * Decodes the given JSON value to Date object.
	 *
	 * @param node JSON value holding the whole Date or the 'attr' attribute of an object-node holding a Date;
	 * @param attr name of the attribute if the node is an object-node.
	 */
	public static Date decodeDate(JsonNode node, String attr) {
		Date result = null;
		if (node != null) {
			if (node.isIntegralNumber()) {
				// numeric value is taken as milliseconds since the epoch
				result = new Date(node.asLong());
			} else if (node.isTextual()) {
				result = decodeDate(node.asText());
			} else if (attr != null) {
				result = decodeDate(node.get(attr), null);
			}
		}
		return result;
	}

	/**
	 * Decodes the given JSON value and maps it to local server time.
	 *
	 * @param node JSON value holding the whole Date or the 'attr' attribute of an object-node holding a Date;
	 * @param attr name of the attribute if the node is an object-node.
	 */
	public Date getLocalDate(JsonNode node, String attr) {
		Date result = decodeDate(node, attr);
		// timeShift is server time minus local time, so subtracting it maps a server date to local
		// time; e.g. a server 5000 ms ahead gives timeShift 5000, and 12:00:05 server becomes
		// 12:00:00 local.
		if (result != null && timeShift != 0) {
			result = new Date(result.getTime() - timeShift);
		}
		return result;
	}

	public long getServerTime(Date date) {
		// Inverse of getLocalDate: adds the shift to turn a local instant into server time; date
		// must not be null here.
		return date.getTime() + timeShift;
	}

	public Date getServerDate(Date date) {
		if (date != null && timeShift != 0) {
			date = new Date(getServerTime(date));
		}
		return date;
	}

	/**
	 * Encodes the given duration in JIRA format.
	 *
	 * @param duration in milliseconds;
	 * @return in JIRA format.
	 */
	public static String encodeDuration(long duration) {
		if (duration > 0) {
			// hrs is computed from the whole duration, so it is not capped at 24; e.g. 90061000 ms
			// gives "25h 1m 1s".
			int rest = (int) (duration % 3600000L);
			int hrs = (int) (duration / 3600000L);
			int min = rest / 60000;
			rest %= 60000;
			int sec = rest / 1000;
			rest %= 1000;
			final StringBuilder buf = new StringBuilder(16);
			if (hrs > 0) {
				buf.append(hrs).append('h');
			}
			if (min > 0) {
				if (buf.length() > 0) buf.append(' ');
				buf.append(min).append('m');
			}
			// Guarantees a non-empty result; a positive duration under one second, e.g. 500 ms, is
			// encoded as "0s".
			if (sec > 0 || buf.length() == 0) {
				if (buf.length() > 0) buf.append(' ');
				buf.append(sec).append('s');
			}
			return buf.toString();
		}
		return "0s";
	}

	/**
	 * Logs in to the server using the given connection params.
	 */
	protected void login(RemoteConnection server) throws RestClientException {
		if (server != null) {
			final JsonNode serverInfo = getForObject(API_VERSION + "/serverInfo", JsonNode.class);
			if (serverInfo != null && serverInfo.isObject()) {
				final Date serverTime = decodeDate(serverInfo, "serverTime");
				if (serverTime != null) {
					// Measured once at login; later server/local conversions rely on this value
					// and ignore drift or latency since then.
					timeShift = serverTime.getTime() - System.currentTimeMillis();
				}
				final JsonNode versionNumbers = serverInfo.get("versionNumbers");
				if (versionNumbers != null && versionNumbers.isArray() && versionNumbers.size() > 0) {
					final List<Integer> numbers = new ArrayList<>(versionNumbers.size());
					for (final JsonNode versionNumber : versionNumbers) {
						if (versionNumber != null && versionNumber.isInt()) {
							numbers.add(versionNumber.asInt());
						}
					}
					version = new ReleaseId(numbers);
				}
			}
			// We are not logged in if we have no session ID
			final String sessionId = getSessionId();
			if (sessionId == null) {
				final Map<String, Object> auth = server.asMap();
				// The server URL is not part of the session login payload, only the remaining
				// credentials are sent.
				auth.remove("server");
				postForObject("/rest/auth/1/session", auth, JsonNode.class);
				logger.debug("Logged in sucessfully");
			}
			// "sudo" = "web sudo"
			try {
				final MultiValueMap<String, String> params = new LinkedMultiValueMap<>(2);
				params.add("webSudoPassword", server.getPassword());
				// Any failure, including a non-admin user, only disables sudo and does not abort
				// login.
				postForEntity("/secure/admin/WebSudoAuthenticate.jspa", params, String.class);
				sudo = true;
			} catch (Throwable ex) {
				logger.warn("WebSudoAuthenticate failed", ex);
				sudo = false;
			}
		}
	}

	/**
	 * Logs out of the server.
	 */
	protected void logout() throws RestClientException {
		if (sudo) {
			// end web-sudo (not crucial)
			try {
				delete("/rest/auth/1/websudo");
			} catch (Throwable ex) {
				logger.info("DELETE websudo failed", ex);
			} finally {
				sudo = false;
			}
		}
		// Runs even when ending web-sudo failed, since that step is optional.
		delete("/rest/auth/1/session");
	}

	@Override
	public void close() {
		try {
			logout();
		} catch (Throwable ex) {
			logger.warn("logout() failed", ex);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
