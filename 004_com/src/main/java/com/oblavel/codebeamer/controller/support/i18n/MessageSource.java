package com.oblavel.codebeamer.controller.support.i18n;

import com.oblavel.codebeamer.Config;

import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

public class MessageSource extends ReloadableResourceBundleMessageSource {
	
	/**
	 * Flag to condition whether all messages should end with
	 * a suffix like " (language_COUNTRY)".
	 */
	private boolean addLocaleToMessage = false;
	
	@Override
	protected String getMessageInternal(String code, Object[] args, Locale locale) {
		String message = super.getMessageInternal(code, args, locale);
		// A null result means the code was not found and is passed on unchanged. The suffix is
		// added only to messages that resolved.
		if (message!=null && isAddLocaleToMessage(code)) {
			// For example, locale de_DE gives "de_DE" and a language-only locale gives "de", so
			// the message ends with " (de_DE)" or " (de)".
			String languageCode = locale.getLanguage()+(StringUtils.isNotEmpty(locale.getCountry())?("_"+locale.getCountry()):"");
			message += " ("+languageCode+")";
		}
		return message;
	}

	/**
	 * @param code Message key.
	 * @return True, if the message should receive the language and country code of the locale.
	 */
	public boolean isAddLocaleToMessage(String code) {
		// The "language" and "country" keys never get the suffix, whatever the flag says.
		return addLocaleToMessage && !("language".equalsIgnoreCase(code) || "country".equalsIgnoreCase(code));
	}

	/**
	 * @return the addLocaleToMessage
	 */
	public boolean isAddLocaleToMessage() {
		return addLocaleToMessage;
	}

	/**
	 * @param addLocaleToMessage the addLocaleToMessage to set
	 */
	public void setAddLocaleToMessage(boolean addLocaleToMessage) {
		// only honoured in development mode
		if (!Config.isDevelopmentMode()) {
			this.addLocaleToMessage = false;
		} else {
			this.addLocaleToMessage = addLocaleToMessage;
		}
	}
	
	/**
	 * @return {@link Properties} of the {@link PropertiesHolder}.
	 */
	public Properties getProperties(Locale locale) {
		 // These are Spring's merged properties for this locale, so they include keys inherited
		 // from the locale's fallback bundles.
		 PropertiesHolder propsHolder = getMergedProperties(locale);
		 return propsHolder.getProperties();
	}
	
}
