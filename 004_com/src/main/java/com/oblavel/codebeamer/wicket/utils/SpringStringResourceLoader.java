/*
 * Lets Wicket look up localized strings in the message source of the Spring application context.
 * The component variant takes the component's locale and delegates to the class variant, which
 * ignores the class and style and asks for the key with no arguments. A missing message comes out
 * as null, whether the source reports it by exception or by echoing the key back.
 */
package com.oblavel.codebeamer.wicket.utils;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.resource.loader.IStringResourceLoader;
import org.apache.wicket.spring.ISpringContextLocator;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;

public class SpringStringResourceLoader implements IStringResourceLoader {
	
	private static final Logger logger = Logger.getLogger(SpringStringResourceLoader.class);
	
	private MessageSource messageSource;
	
	public SpringStringResourceLoader (ISpringContextLocator contextLocator) {
		messageSource = contextLocator.getSpringContext();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public String loadStringResource(Component component, String key) {
		if (component == null) {
			return null;
		}
		Locale l = component.getLocale();
		return loadStringResource(component.getClass(), key, l, null);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public String loadStringResource(Class clazz, String key, Locale locale, String style) {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Resolving message for locale: %s, key='%s'", locale, key));
			}
			String res = messageSource.getMessage(key, new Object[0], locale);
			// Example: a source that falls back to the key returns "page.title" for the key
			// "page.title", and that counts as not found.
			if (res != null && res.equals(key)) {
				// returned value is the key, thereby message was not found.
				return null;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Resolved message: '" + res + "'");
			}
			return res;
		} catch (NoSuchMessageException e) {
			return null;
		}
	}
}
