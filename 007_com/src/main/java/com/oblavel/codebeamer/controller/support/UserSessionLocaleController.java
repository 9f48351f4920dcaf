/*
 * Resolves and switches the interface locale, keeping it in the HTTP session and optionally in the
 * signed-in user's account. The selectable languages are computed lazily: configured language
 * codes are intersected with the languages the message source has translations for, falling back
 * to all installed languages, so a message source must be injected before any of these lookups
 * run. handleRequest builds a locale from a language parameter and hands it to setLocale, which
 * stores only available locales, mirrors them to a Struts session key and, when enabled, saves
 * them on the user record. With no session locale, determineDefaultLocale tries the user's saved
 * language, then the request locales, then US English.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.i18n.MessageSource;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.security.SecurityFilter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.DelegatingMessageSource;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.util.WebUtils;

public class UserSessionLocaleController extends SessionLocaleResolver implements Controller {

    private boolean updatingLocaleInAccount = false;
    /**
     * Sorted, unmodifiable subset of installed language codes, or null until computed; once
     * getAvailableLanguages fills it, it stays cached until setAvailableLanguages is called again.
     */
    private Set<String> availableLanguages;

    private MessageSource messageSource;
    private UserDao userDao;

    public UserSessionLocaleController() {
        setDefaultLocale(Locale.US);
    }

    public org.springframework.context.MessageSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(org.springframework.context.MessageSource messageSource) {
        // A Spring DelegatingMessageSource is unwrapped to its parent so the MessageSource behind
        // it can be recognised; any other type leaves the field as it was, null if never set.
        if (messageSource instanceof DelegatingMessageSource) {
            messageSource = ((DelegatingMessageSource) messageSource).getParentMessageSource();
        }
        if (messageSource instanceof MessageSource) {
            this.messageSource = (MessageSource) messageSource;
        }
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setUpdatingLocaleInAccount(boolean updateLocaleInAccount) {
        this.updatingLocaleInAccount = updateLocaleInAccount;
    }

    public boolean isUpdatingLocaleInAccount() {
        // Saving to the account needs both the flag and an injected DAO, so a true flag without a
        // DAO still reports false.
        return (updatingLocaleInAccount && userDao != null);
    }

    public List<Locale> getInstalledLocales() {
        return messageSource.getLocalesTranslated();
    }

    public Set<String> getInstalledLanguages() {
        // LinkedHashSet keeps the message source's order and drops duplicate languages, e.g. en_US
        // and en_GB both add en once.
        Set<String> languages = new LinkedHashSet<String>();
        for (Locale loc : getInstalledLocales()) {
            languages.add(loc.getLanguage());
        }
        return languages;
    }

    public SortedMap<String, String> getInstalledLanguages(Locale locale) {
        // Display names are rendered in the given locale, or in English when that locale's
        // language is not selectable.
        if (!isAvailable(locale)) {
            locale = Locale.ENGLISH;
        }

        TreeMap<String, String> result = new TreeMap<String,String>();

        for (Locale installedLanguage : getInstalledLocales()) {
            // Keyed by display name so the TreeMap sorts entries alphabetically; two locales with
            // the same display language collapse into one entry, the later one winning.
            result.put(installedLanguage.getDisplayLanguage(locale), installedLanguage.getLanguage());
        }
        return result;
    }

    public void setAvailableLanguages(Set<String> allowed) {
        // Null and empty both mean no restriction: the field becomes null so getAvailableLanguages
        // falls back to all installed languages. Codes that are not installed are dropped, e.g.
        // {de, ja} with installed {en, de} gives {de}, and an empty intersection also leaves null.
        if (allowed != null && allowed.size() > 0) {
            // create a sorted copy
            allowed = new TreeSet<String>(allowed);
            // make an intersection with the installed languages
            allowed.retainAll(getInstalledLanguages());
        }

        this.availableLanguages = (allowed != null && allowed.size() > 0) ? Collections.unmodifiableSet(allowed) : null;
    }

    /**
     * Synchronized so concurrent first calls compute the set once; later calls only return the
     * cached field.
     */
    public synchronized Set<String> getAvailableLanguages() {
        if (this.availableLanguages == null) {
            final String configured = Config.getLanguages();
            if (StringUtils.isNotBlank(configured)) {
                Set<String> allowed = new TreeSet<String>();
                // Codes may be separated by commas, semicolons, colons or spaces, e.g. "en, de;fr"
                // yields en, de and fr.
                StringTokenizer parser = new StringTokenizer(configured, ",;: ");
                while (parser.hasMoreTokens()) {
                    String token = StringUtils.trimToNull(parser.nextToken());
                    if (token != null) {
                        allowed.add(token);
                    }
                }
                setAvailableLanguages(allowed);
            }

            // Reached when nothing is configured or none of the configured codes is installed.
            if (this.availableLanguages == null) {
                this.availableLanguages = getInstalledLanguages();
            }
        }
        return this.availableLanguages;
    }

    public SortedMap<String, String> getAvailableLanguages(Locale locale) {
        if (!isAvailable(locale)) {
            locale = Locale.US;
        }

        TreeMap<String, String> result = new TreeMap<String, String>();
        Set<String> available = getAvailableLanguages();
        for (String languageCode : available) {
            // Each code becomes a language-only Locale, so the display name carries no country.
            result.put(new Locale(languageCode).getDisplayLanguage(locale), languageCode);
        }
        return result;
    }

    public boolean isAvailable(Locale locale) {
        // Only the language is compared, so de_AT counts as available whenever de is; null is
        // never available.
        return locale != null && getAvailableLanguages().contains(locale.getLanguage());
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
        // Redirect target; an empty sanitised referrer sends the user to /user instead.
        final String referer = ControllerUtils.safeReferrerURL(request.getHeader("referer"), request);
        String language = StringUtils.trimToNull(request.getParameter("language"));
        if (language != null) {
            Locale locale = request.getLocale();
            // Without a country in the parameter the browser's country is kept, e.g. language=de
            // with request locale en_US gives de_US.
            String country = (locale != null) ? locale.getCountry() : "";

            // A value like pt_BR is split at the first underscore into pt and BR; an underscore at
            // index 0 is not split.
            int sepIdx = language.indexOf('_');
            if (sepIdx > 0) {
                country = language.substring(sepIdx + 1);
                language = language.substring(0, sepIdx);
            }
            // setLocale ignores unavailable languages, so the redirect happens either way.
            setLocale(request, response, new Locale(language, country));
        }
        return new ModelAndView("redirect:" + StringUtils.defaultIfEmpty(referer, "/user"));
    }

    @Override
    public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
        if (isAvailable(locale)) {
            super.setLocale(request, response, locale);
            // The locale is also kept under the Struts session key so code reading that key sees
            // the same choice.
            WebUtils.setSessionAttribute(request, "org.apache.struts.action.LOCALE", locale);

            if (isUpdatingLocaleInAccount()) {
                UserDto user = ControllerUtils.getCurrentUser(request);
                if (user != null) {
                    // The account is reloaded through the DAO rather than taken from the session,
                    // and the anonymous user is never updated.
                    user = userDao.findById(user.getId());
                    if (user != null && !IdentifiableDto.equals(user, Config.getAnonymousUser())) {
                        // The loaded user is cloned before changing it; after the update the clone
                        // becomes the current user, keeping the current licenses.
                        user = (UserDto) user.clone();
                        user.setLanguage(locale.getLanguage());
                        // A locale without a country leaves the stored country unchanged.
                        if (StringUtils.isNotBlank(locale.getCountry())) {
                            user.setCountry(locale.getCountry());
                        }
                        this.userDao.update(user);
                        ControllerUtils.setCurrentUser(request, user, ControllerUtils.getCurrentUserLicenses(request));
                    }
                }
            }
        }
    }

    @Override
    protected Locale determineDefaultLocale(HttpServletRequest request) {
        // reset the Struts locale stored in the session
        WebUtils.setSessionAttribute(request, "org.apache.struts.action.LOCALE", null);

        if (request != null) {
            // For paths starting with /rest the saved user preference is skipped and only the
            // request locales are considered.
            if (!StringUtils.startsWith(SecurityFilter.getRequestPathInfo(request), "/rest")) {
                UserDto user = ControllerUtils.getCurrentUser(request);
                if (user != null && !Config.isAnonymousUser(user)
                        && StringUtils.isNotBlank(user.getLanguage()) && isAvailable(user.getLocale())) {
                    return user.getLocale();
                }
            }

            Locale locale = request.getLocale();
            if (isAvailable(locale)) {
                return locale;
            }
            // The preferred locale is tried first, then every accepted locale in order, e.g.
            // Accept-Language "ja, de" yields de when only de is available.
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
        // Also returned when the request is null.
        return Locale.US;
    }

}
