/*
 * Holds the header-based single sign-on settings: whether login from a request header is on, which
 * header carries the account name or ID, and which other headers are copied into account
 * properties. read fills these fields from the login.single-signon element of an Apache Commons
 * Configuration. save writes back only the enable flag and the header name, and only where they
 * differ from the defaults. getSingleSigninUser finds the account named in the header, works on a
 * copy, marks it authenticated, applies the header mapping through
 * mapRequestHeadersToAccountProperties and stores the login time. Both request methods read their
 * settings from the static Config accessors, not from this instance's fields.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SSOConfig implements ISaveableToConfig {
	private static final Logger log = Logger.getLogger(SSOConfig.class);

	private static final String SINGLE_SIGNON = "login.single-signon";

	/*
	 * The user who is already signed into an external system is passing through HTTP header this name parameter. This will enable the automatic sign in
	 * here by the user name provided in the SSO header.
	 */

	private final boolean singleSignOnRequestHeaderEnabledDefault = false;
	/**
	 * Off by default; save compares against the default so the attribute is only written when
	 * login by header is turned on.
	 */
	private boolean singleSignOnRequestHeaderEnabled = singleSignOnRequestHeaderEnabledDefault;
	private final String singleSignOnRequestHeaderDefault = null;
	/**
	 * A null header name means no header has been set up for auto-login.
	 */
	private String singleSignOnRequestHeader = singleSignOnRequestHeaderDefault;

	/*
	 * Configuration to map the request header parameters to the user properties, for example sn="surName" <single-signon ... >
	 * <map header="mail" property="email" /> .. </single-signon>
	 */
	private Map<String, String> singleSignOnRequestHeaderPopertiesMap = new LinkedHashMap<String, String>();

	/**
	 * Injected by Spring when this object is a managed bean; otherwise getSingleSigninUser wires
	 * it on first use.
	 */
	@Autowired
	private UserDao userDao;

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public String getAccountAutoLoginRequestHeader() {
		return singleSignOnRequestHeader;
	}

	public boolean isAccountAutoLoginRequestHeaderEnabled() {
		return singleSignOnRequestHeaderEnabled;
	}

	/**
	 * The Boolean is unboxed into a primitive field, so a null argument throws
	 * NullPointerException.
	 */
	public void setAccountAutoLoginRequestHeaderEnabled(Boolean header) {
		singleSignOnRequestHeaderEnabled = header;
	}

	public void setAccountAutoLoginRequestHeader(String header) {
		// Blank or whitespace-only input is stored as null, so setting "  " has the same effect as
		// clearing the header.
		singleSignOnRequestHeader = StringUtils.trimToNull(header);
	}

	public Map<String, String> getSingleSignOnRequestHeaderPopertiesMap() {
		return singleSignOnRequestHeaderPopertiesMap;
	}

	@Override
	public void save(Configuration config) {
		// clear saved settings
		config.clearProperty(SINGLE_SIGNON + "[@enabled]");
		// Both attributes are cleared first so that a value now equal to its default is removed
		// rather than left over from an earlier save.
		config.clearProperty(SINGLE_SIGNON + "[@user-id-header]");
		// store only values that differ from the defaults
		if (singleSignOnRequestHeaderEnabledDefault != isAccountAutoLoginRequestHeaderEnabled()) {
			config.setProperty(SINGLE_SIGNON + "[@enabled]", Boolean.toString(isAccountAutoLoginRequestHeaderEnabled()));
		}
		// StringUtils.equals is null-safe, so a null header matches the null default and nothing
		// is written.
		if (!StringUtils.equals(singleSignOnRequestHeaderDefault, getAccountAutoLoginRequestHeader())) {
			config.setProperty(SINGLE_SIGNON + "[@user-id-header]", getAccountAutoLoginRequestHeader());
		}
	}

	public void read(Configuration config) {
		String autoLoginRequestHeader = config.getString(SINGLE_SIGNON + "[@user-id-header]");

		try {
			// The current field value is the fallback, so a missing attribute leaves the flag as
			// it is; a value that cannot be converted to a boolean throws and is caught below.
			Boolean ssoEnabled = config.getBoolean(SINGLE_SIGNON + "[@enabled]", Boolean.valueOf(singleSignOnRequestHeaderEnabled));
			setAccountAutoLoginRequestHeaderEnabled(ssoEnabled);
		} catch (Exception e) {
			log.warn("Unable to parse singleSignOnRequestHeaderEnabled property, using default value: " + singleSignOnRequestHeaderEnabled, e);
		}

		log.info("Account auto-login by request header " + (isAccountAutoLoginRequestHeaderEnabled() ? "enabled" : "disabled"));

		// An absent attribute returns null, which clears any header name set earlier.
		setAccountAutoLoginRequestHeader(autoLoginRequestHeader);

		if (getAccountAutoLoginRequestHeader() != null) {
			log.info("Account auto-login by request header <" + getAccountAutoLoginRequestHeader() + ">");
		}

		// The list is used only for its size, the number of map elements that carry a header
		// attribute; each entry is then read again by index.
		List list = config.getList(SINGLE_SIGNON + ".map[@header]");
		for (int i = 0; i < list.size(); i++) {
			String header = StringUtils.trimToNull(config.getString(SINGLE_SIGNON + ".map(" + i + ")[@header]", null));
			String property = StringUtils.trimToNull(config.getString(SINGLE_SIGNON + ".map(" + i + ")[@property]", null));
			// Entries missing either attribute are skipped. Entries are added to the existing map
			// and never cleared, so a repeated header name keeps the last property read.
			if (header != null && property != null) {
				singleSignOnRequestHeaderPopertiesMap.put(header, property);
			}
		}
	}

	/**
	 * Returns null unless the feature is on, a header name is configured, the request carries a
	 * non-blank value and an activated account matches it. On success the stored account record is
	 * updated as a side effect.
	 */
	public UserDto getSingleSigninUser(HttpServletRequest request) {
		UserDto user = null;

		// check
		if (request != null && Config.isAccountAutoLoginRequestHeaderEnabled()) {
			// auto wire
			if (userDao == null) {
				ControllerUtils.autoWire(this, request);
			}

			// read request header
			String accountNameInRequestHeader = Config.getAccountAutoLoginRequestHeader();
			if (accountNameInRequestHeader != null) {
				// find user by name or ID in the request header
				String userName = StringUtils.trimToNull(request.getHeader(accountNameInRequestHeader));
				if (userName != null) {
					// get user from repository
					user = userDao.findByNameOrId(userName);
					// An unknown or non-activated account gets no sign-in at all: nothing is
					// updated and null is returned.
					if (user == null || !user.isActivated()) {
						// disabled or deleted user
						user = null;
					} else {
						// avoid touching the DAO object
						user = (UserDto) user.clone();
						// set geo-location details
						UserManager userManager = UserManager.getInstance();
						// Works on the clone, so location, authentication flag, mapped properties
						// and login date never touch the instance returned by the DAO until update
						// persists them.
						userManager.updateUserWithGeoLocation(user, request, false);
						// user is authenticated
						user.setAuthentication(true);
						// map other attributes if configured
						mapRequestHeadersToAccountProperties(request, user);

						user.setLastLogin(new Date());
						userDao.update(user);
					}
				}

				if (log.isDebugEnabled()) {
					log.debug("Found user name <" + userName + "> in request header <" + accountNameInRequestHeader + "> authenticated: " + (user != null));
				}
			}
		}

		return user;
	}

	/**
	 * Map the request header parameter values to the user properties.
	 */
	public void mapRequestHeadersToAccountProperties(HttpServletRequest request, UserDto user) {
		// id and name are never overwritten from headers, even if mapped, so the identity found by
		// the lookup stays fixed.
		Set<String> notMappedProperties = new HashSet<>();
		notMappedProperties.add("id");
		notMappedProperties.add("name");

		final boolean isTrace = log.isTraceEnabled();

		Map<String, String> headerToProperty = Config.getSingleSignOnRequestHeaderPopertiesMap();
		if (headerToProperty != null) {
			for (String requestHeaderName : headerToProperty.keySet()) {
				// find property-value in the request header
				String requestHeaderValue = StringUtils.trimToNull(request.getHeader(requestHeaderName));
				// Headers absent from the request or blank after trimming leave the property
				// unchanged.
				if (requestHeaderValue != null) {
					String accountProperty = headerToProperty.get(requestHeaderName);
					if (accountProperty != null && !notMappedProperties.contains(accountProperty)) {
						// Re-reads the header characters as ISO-8859-1 bytes and decodes them as
						// UTF-8, so a value that arrived as "Ã¼" becomes "ü"; if a charset is
						// unsupported the raw value is kept.
						try {
							// decode header data
							String decoded = new String(requestHeaderValue.getBytes("ISO8859-1"), "UTF-8");
							if (isTrace) {
								log.trace("header-name <" + requestHeaderName + "> value <" + requestHeaderValue + "> decoded <" + decoded + "> account-property <"
										+ accountProperty + ">");
							}
							requestHeaderValue = decoded;
						} catch (UnsupportedEncodingException ignore) {
							// ignore...
						}
						// set property value
						try {
							// BeanUtils converts the string to the property's type; an unknown
							// property or a failed conversion is only logged and the remaining
							// headers are still applied.
							BeanUtils.setProperty(user, accountProperty, requestHeaderValue);
						} catch (Throwable ex) {
							log.warn("Couldn't set property <" + accountProperty + "> to value <" + requestHeaderValue + ">");
						}
					}
				}
			}
		}
	}

}
