package com.oblavel.codebeamer.controller.support.i18n;

import com.oblavel.codebeamer.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;

/**
 * Mount here things that should be shared among all {@link MessageSource} instances.
 */
public class MessageSource extends ReloadableResourceBundleMessageSource {

	private static final Logger log = Logger.getLogger(MessageSource.class);
	
	/**
	 * The most recently constructed instance
	 */
	private static MessageSource instance = null;
	/**
	 * Returns null until a MessageSource has been constructed; with several instances, the last
	 * one built wins.
	 */
	public static MessageSource getInstance() { return instance; }
	
	public MessageSource() {
		// Every construction overwrites the shared static, so getInstance() follows whichever bean
		// was created most recently.
		instance = this;
	}
	
	/**
	 * True if the locale should be added to the message.
	 * In most cases it should be enabled only for development, so {@link #setAddLocaleToMessage(boolean)} fix this if set true
	 */
	private boolean addLocaleToMessage = false;
	
	private ResourceLoader resourceLoader = new DefaultResourceLoader();
	
	@Override
	protected String getMessageInternal(String code, Object[] args, Locale locale) {
		String message = super.getMessageInternal(code, args, locale);
		if (message != null && isAddLocaleToMessage(code)) {
			// The suffix is the language, plus "_" and the country only when a country is set,
			// e.g. "de" or "zh_CN".
			String languageCode = locale.getLanguage() + (StringUtils.isNotEmpty(locale.getCountry()) ? "_"+locale.getCountry() : "");
			message += " ("+languageCode+")";
		}
		return message;		
	}
	
	/**
	 * The "language" and "country" messages should not be extended with the locale regardless return {@link #addLocaleToMessage} is true.
	 */
	public boolean isAddLocaleToMessage(String code) {
		// The "language" and "country" codes (case-insensitive) are never suffixed, even when the
		// flag is on.
		return addLocaleToMessage && !("language".equalsIgnoreCase(code) || "country".equalsIgnoreCase(code));
	}	
	
	public boolean isAddLocaleToMessage() {
		return addLocaleToMessage;
	}

	/**
	 * Enable it only in development-mode!
	 */
	public void setAddLocaleToMessage(boolean addLocaleToMessage) {
		// Outside development mode the flag is forced to false whatever value is passed in.
		if (! Config.isDevelopmentMode()) {
			this.addLocaleToMessage = false;
		} else {
			this.addLocaleToMessage = addLocaleToMessage;
		}
	}

	public Properties getProperties(Locale locale) {
		PropertiesHolder propsHolder = getMergedProperties(locale);
		return propsHolder.getProperties();
	}
	
	private List<Locale> localesTranslated = null;
	
	private static Field basenamesField = null;
	
	static {
		try {
			// The superclass keeps its basenames private, so reflection is needed to read them. On
			// failure the field stays null and isLocaleTranslated reports false for every locale.
			basenamesField = org.springframework.context.support.AbstractResourceBasedMessageSource.class.getDeclaredField("basenameSet");
			basenamesField.setAccessible(true);
		} catch (Throwable ex) {
			log.error("Could not get access to AbstractResourceBasedMessageSource.basenameSet", ex);
		}
	}
	
	/**
	 * @return the list of {@link Locale} object that are supported by the actual installation
	 */
	public synchronized List<Locale> getLocalesTranslated() {
		// Built once and then cached; the method is synchronized so concurrent first calls cannot
		// both fill the list.
		if (localesTranslated == null) {
			localesTranslated = new ArrayList<Locale>();
			// English is always listed first, whether or not a bundle file exists for it.
			localesTranslated.add(Locale.ENGLISH);
			for (String language: Locale.getISOLanguages()) {
				Locale loc = new Locale(language);
				// The contains check keeps English from being added a second time.
				if (! localesTranslated.contains(loc) && isLocaleTranslated(loc)) {
					localesTranslated.add(loc);
				}
			}
			// Country specific Chinese locales are not returned by Locale.getISOLanguages()
			List<Locale> extraLocales = Arrays.asList(Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE);
			for (Locale loc: extraLocales) {
				if (isLocaleTranslated(loc)) {
					localesTranslated.add(loc);
				}
			}
			log.info("Found installed languages for locales: "+localesTranslated);
		}
		return localesTranslated;
	}
	
	private boolean isLocaleTranslated(Locale locale) {
		if (locale == null) {
			return false;
		}
		
		try {
			// A null field or missing basenames means no locale counts as translated.
			java.util.Collection<String> basenames = basenamesField != null ? (java.util.Collection<String>)basenamesField.get(this) : null;
			if (basenames == null || basenames.isEmpty()) {
				return false;
			}
			for (String basename: basenames) {
				List<String> filenames = calculateFilenamesForLocale(basename, locale);
				for (String filename: filenames) {
					// Only ".properties" files are probed, through the default resource loader
					// rather than the source's own one.
					filename = filename + ".properties";
					if (resourceLoader.getResource(filename).exists()) {
						return true;
					}
				}
			}
			return false;
			
		} catch (Throwable ex) {
			log.error("Could not access AbstractResourceBasedMessageSource.basenameSet", ex);
			return false;
		}
	}


}
