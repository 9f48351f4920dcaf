package com.oblavel.codebeamer.utils;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for to find localized text with the help of the injected {@link MessageSource}  instance.
 * The {@code MessageSource} instance is injected by constructor injection.
 *
 */
@Component
public class DefaultLocalizedTextRetriever implements LocalizedTextRetriever {

    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
    private static final String BLANK_MESSAGE_FORMAT = "The object %s must not be blank.";

    private final MessageSource messageSource;

    /**
     * Constructs the instance with the {@link MessageSource} instance injected by the constructor.
     *
     * @param messageSource the message source which be injected to the constructor as a constructor injection.
     */
    @Autowired
    public DefaultLocalizedTextRetriever(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /**
     * Retrieves the localized message using the injected {@code MessageSource} instance.
     * <p>
     * First trying to get the localized text using the given {@code locale} and
     * {@link MessageSource#getMessage(String, Object[], String, Locale)}.
     * If the localized version of the text cannot be found, the result will be the given {@code text}.
     * <p>
     * If the {@code MessageSource} instance is {@code null}, then the given {@code text} is formatted
     * with the {@code args} when there are any.
     *
     * @param locale the locale
     * @param key the key which will be used to retrieve the localized text
     * @param text the default text if the localized text cannot be found
     * @param args the arguments for resolving optional parts in the text
     * @return the localized text or the default text if no localized text can be found
     */
    @Override
    public String getText(Locale locale, String key, String text, Object... args) {
        String result = text;

        // The locale and key are checked only when a MessageSource exists; without one, a null
        // locale or blank key is accepted.
        if (this.messageSource != null) {
            Validate.notNull(locale, NULL_MESSAGE_FORMAT, "locale");
            Validate.notBlank(key, BLANK_MESSAGE_FORMAT, "key");

            // The given text serves as the default message, so a missing key returns text rather
            // than throwing.
            result = messageSource.getMessage(key, args, text, locale);
        } else if (text != null && args != null && args.length > 0) {
            result = MessageFormat.format(text, args);
        }

        return result;
    }

    /**
     * Retrieves the localized message using the injected {@code MessageSource} instance.
     * <p>
     * The first non-null locale of the given {@code locales} is used, or the default locale
     * if there is none, and the text is retrieved by {@link #getText(Locale, String, String, Object...)}.
     *
     * @param locales the locales array in decreasing priority order,
     *               one of the locales will be used to find the localized text or default locale will be used if the array is empty.
     * @param key the key which will be used to retrieve the localized text.
     * @param text the default text if the localized text cannot be found
     * @param args the arguments for resolving optional parts in the text
     * @return the localized text or the default text if no localized text can be found
     */
    @Override
    public String getText(Locale[] locales, String key, String text, Object... args) {
        // The JVM default locale is used when locales is null, empty or holds only nulls.
        Locale locale = Locale.getDefault();

        // Select the first non-null locale
        if (locales != null) {
            // Only the first non-null locale is used; later ones are never tried as fallbacks when
            // a key is missing.
            for (Locale possibleLocale : locales) {
                if (possibleLocale != null) {
                    locale = possibleLocale;
                    break;
                }
            }
        }

        return getText(locale, key, text, args);
    }
}
