/*
 * Builds the language menu from the installed locales, keeping only those whose language is also
 * available, sorted by display name. Each entry links to the language selection page, and the
 * entry for the current locale is disabled. The menu needs no user, and robot checks prefer a
 * ProjectRequestWrapper's own flag.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class LanguageChoiceMenuBuilder extends AbstractActionMenuBuilder<Locale> {

    /**
     * doBuild uses this without a null check, so it must be set first.
     */
    private UserSessionLocaleController localeController;

    public LanguageChoiceMenuBuilder() {
        requiresUser = false;
    }

    public void setLocaleController(UserSessionLocaleController localeController) {
        this.localeController = localeController;
    }

    @Override
    protected boolean isRobotRequest(HttpServletRequest request) {
        if (request instanceof ProjectRequestWrapper) {
            return ((ProjectRequestWrapper) request).isRobotRequest();
        }
        return UserAgent.isRobot(request);
    }

    @Override
    protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Locale currentLocale) throws Exception {
        // The TreeMap sorts entries by display name, and locales sharing a name keep only the
        // later one.
        Map<String, ActionItem> actions = new TreeMap<String, ActionItem>();

        List<Locale> installedLocales = localeController.getInstalledLocales();
        Set<String> availableLanguages = localeController.getAvailableLanguages();

        for (Locale targetLocale : installedLocales) {
            String language = targetLocale.getLanguage();
            // Languages must match and either side may lack a country: current en_US marks en and
            // en_US but not en_GB.
            boolean isThisLocaleUsed = targetLocale.getLanguage().equals(currentLocale.getLanguage())
                    && (StringUtils.isEmpty(targetLocale.getCountry()) || StringUtils.isEmpty(currentLocale.getCountry()) || targetLocale.getCountry().equals(currentLocale.getCountry()));
            if (availableLanguages.contains(language)) {
                String languageCode = language;
                String languageName = targetLocale.getDisplayLanguage(targetLocale);
                String country = targetLocale.getCountry();
                // A country turns the code into something like de_AT and adds the country name in
                // brackets; the two Chinese locales get fixed short names instead.
                if (StringUtils.isNotBlank(country)) {
                    languageCode = language + "_" + country;
                    if (Locale.SIMPLIFIED_CHINESE.equals(targetLocale)) {
                        languageName = "简中";
                    } else if(Locale.TRADITIONAL_CHINESE.equals(targetLocale)) {
                        languageName = "繁中";
                    } else {
                        languageName = languageName + " (" + targetLocale.getDisplayCountry(targetLocale) + ")";
                    }
                }

                // No context path is prepended to this URL.
                ActionItem languageSelector = new ActionItem(languageName, "/selectLanguage.spr?language=" + languageCode);
                actions.put(languageName, languageSelector);
                if (isThisLocaleUsed) {
                    languageSelector.setDisabled(true);
                }
            }
        }

        return actions;
    }

    /**
     * Unlike doBuild, other locales get no country here, so en_GB yields only the language name.
     */
    public static String getLanguageName(Locale locale) {
        String languageName;
        if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
            languageName = "简中";
        } else if(Locale.TRADITIONAL_CHINESE.equals(locale)) {
            languageName = "繁中";
        } else {
            languageName = locale.getDisplayLanguage(locale);
        }
        return languageName;
    }

}
