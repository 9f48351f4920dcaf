/*
 * Resolves and stores each user's interface locale in the HTTP session, and also acts as a
 * controller that switches the language on request. Installed languages are found once from the
 * message source; available languages narrow them by the configured list. A locale is stored only
 * if isAvailable accepts it, and it is copied into a Struts session attribute. handleRequest
 * applies the "language" parameter, then redirects back to the referer only when it points at this
 * server.
 */
package com.oblavel.codebeamer.controller.support;

import com.Ostermiller.util.StringTokenizer;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.util.WebUtils;

public class UserSessionLocaleController extends SessionLocaleResolver implements Controller, InitializingBean {
	private Map<String, Set<String>> installedLanguages;
	private Set<String> availableLanguages;
	private MessageSource messageSource;

	public UserSessionLocaleController() {
		setDefaultLocale(Locale.US);
	}

	public MessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void afterPropertiesSet() {
		// One shared set holding only the empty country, meaning the language is accepted for any
		// country.
		Set<String> allCountries = Collections.singleton("");
		if (messageSource != null) {
			Map<String, Set<String>> foundLanguages = new TreeMap<String, Set<String>>();
			// English is always listed, even if the message source has no "language" key for it.
			foundLanguages.put(Locale.ENGLISH.getLanguage(), allCountries);
			for (String language : Locale.getISOLanguages()) {
				if (Locale.CHINESE.getLanguage().equals(language)) {
					Set<String> countries = new TreeSet<String>();
					// Each Chinese variant counts only if its bundle returns the variant's own
					// codes: zh_TW is added when the "language" message is "zh" and the "country"
					// message is "TW".
					for (Locale check : Arrays.asList(Locale.CHINESE, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE)) {
						if (StringUtils.equals(check.getLanguage(), messageSource.getMessage("language", null, null, check))
							&& StringUtils.equals(check.getCountry(), messageSource.getMessage("country", null, "", check))) {
							countries.add(check.getCountry());
						}
					}
					if (countries.size() > 0) {
						foundLanguages.put(language, countries);
					}
				} else {
					Locale check = new Locale(language);
					// A language counts as installed only when the bundle resolved for it reports
					// its own code; a fallback bundle reports a different code and is skipped.
					if (StringUtils.equals(language, messageSource.getMessage("language", null, null, check))) {
						foundLanguages.put(language, allCountries);
					}
				}
			}
			installedLanguages = Collections.unmodifiableMap(foundLanguages);
		} else {
			installedLanguages = Collections.singletonMap(Locale.ENGLISH.getLanguage(), allCountries);
		}
	}

	public Map<String, Set<String>> getInstalledLanguages() {
		if (installedLanguages == null) {
			// Lazily builds the map if afterPropertiesSet has not run yet.
			afterPropertiesSet();
		}
		return installedLanguages;
	}

	public SortedMap<String, String> getInstalledLanguages(Locale locale) {
		if (!isAvailable(locale)) {
			locale = Locale.US;
		}
		TreeMap<String, String> result = new TreeMap<String, String>();
		for (String languageCode : getInstalledLanguages().keySet()) {
			// Keys are language names shown in the given locale, so iteration is alphabetical by
			// display name; for a German locale, "Englisch" maps to "en".
			result.put(new Locale(languageCode).getDisplayLanguage(locale), languageCode);
		}
		return result;
	}

	public void setAvailableLanguages(Set<String> allowed) {
		if (allowed != null && allowed.size() > 0) {
			allowed = new TreeSet<String>(allowed);
			// Only installed languages survive: {"en","xx"} becomes {"en"}, while {"xx"} becomes
			// null, so the getter falls back to all installed languages.
			allowed.retainAll(getInstalledLanguages().keySet());
		}
		availableLanguages = allowed != null && allowed.size() > 0 ? Collections.unmodifiableSet(allowed) : null;
	}

	public Set<String> getAvailableLanguages() {
		if (availableLanguages == null) {
			synchronized (this) {
				// Double-checked lazy load, so concurrent first calls parse the configuration
				// once.
				if (availableLanguages == null) {
					String configured = Config.getLanguages();
					if (StringUtils.isNotBlank(configured)) {
						Set<String> allowed = new TreeSet<String>();
						// Tokens are split on comma, semicolon, colon or space, so "en, de;fr"
						// yields {de, en, fr}.
						StringTokenizer parser = new StringTokenizer(configured, ",;: ");
						while (parser.hasMoreTokens()) {
							String token = StringUtils.trimToNull(parser.nextToken());
							if (token != null) {
								allowed.add(token);
							}
						}
						setAvailableLanguages(allowed);
					}
					if (availableLanguages == null) {
						// Used when the configuration is blank or names no installed language.
						availableLanguages = getInstalledLanguages().keySet();
					}
				}
			}
		}
		return availableLanguages;
	}

	public SortedMap<String, String> getAvailableLanguages(Locale locale) {
		if (!isAvailable(locale)) {
			locale = Locale.US;
		}
		TreeMap<String, String> result = new TreeMap<String, String>();
		for (String languageCode : getAvailableLanguages()) {
			result.put(new Locale(languageCode).getDisplayLanguage(locale), languageCode);
		}
		return result;
	}

	public boolean isAvailable(Locale locale) {
		// Only the language part is compared, so any country of an available language passes.
		return locale != null && getAvailableLanguages().contains(locale.getLanguage());
	}

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
		String referer = request.getHeader("referer");
		String language = StringUtils.trimToNull(request.getParameter("language"));
		if (language != null) {
			Locale locale = request.getLocale();
			String country = locale != null ? locale.getCountry() : "";
			int sepIdx = language.indexOf('_');
			// "zh_TW" gives language "zh" and country "TW"; without an underscore, the country
			// comes from the browser locale. A leading underscore (index 0) keeps the value whole.
			if (sepIdx > 0) {
				country = language.substring(sepIdx + 1);
				language = language.substring(0, sepIdx);
			}
			// An unavailable language is silently ignored by setLocale.
			setLocale(request, response, new Locale(language, country));
		}
		if (!isSameServerUrl(request, referer)) {
			referer = null;
		}
		// The redirect falls back to "/user" when the referer is missing or points elsewhere.
		return new ModelAndView("redirect:" + StringUtils.defaultIfEmpty(referer, "/user"));
	}

	private static boolean isSameServerUrl(HttpServletRequest request, String url) {
		if (StringUtils.isBlank(url)) {
			return false;
		}
		try {
			URI uri = new URI(url.trim());
			String scheme = uri.getScheme();
			String host = uri.getHost();
			if (scheme == null) {
				// A URL without a scheme is accepted only when it has no authority, so "/tracker"
				// passes but "//host/path" does not.
				return host == null && uri.getRawAuthority() == null;
			}
			// Only http or https URLs whose host matches the request's server name, ignoring case,
			// pass; the port is not compared.
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& host != null && host.equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException ex) {
			return false;
		}
	}

	@Override
	public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
		if (isAvailable(locale)) {
			super.setLocale(request, response, locale);
			// Keeps the Struts locale attribute in step with the resolver's session locale.
			WebUtils.setSessionAttribute(request, "org.apache.struts.action.LOCALE", locale);
		}
	}

	@Override
	protected Locale determineDefaultLocale(HttpServletRequest request) {
		// Clears the Struts attribute before a default is chosen.
		WebUtils.setSessionAttribute(request, "org.apache.struts.action.LOCALE", null);
		if (request != null) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			// Tried in order: a logged-in, non-anonymous user's available profile locale, then the
			// primary request locale, then the other request locales in preference order, and
			// finally US.
			if (user != null && !IdentifiableDto.equals(user, Config.getAnonymousUser()) && StringUtils.isNotBlank(user.getLanguage())
				&& isAvailable(user.getLocale())) {
				return user.getLocale();
			}
			Locale locale = request.getLocale();
			if (isAvailable(locale)) {
				return locale;
			}
			Enumeration<Locale> localeEnum = request.getLocales();
			if (localeEnum != null) {
				while (localeEnum.hasMoreElements()) {
					locale = localeEnum.nextElement();
					if (isAvailable(locale)) {
						return locale;
					}
				}
			}
		}
		return Locale.US;
	}
}
