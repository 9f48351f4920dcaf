package com.oblavel.codebeamer.struts;

import java.util.Locale;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;
import org.springframework.context.MessageSource;

/**
 * Struts message resources that read the messages from the application's Spring message source,
 * so Struts actions and pages use the same texts as the rest of the application. The message
 * source is set at start-up ({@link #setMessageSource(MessageSource)}); Struts creates the
 * resources through {@link Factory} (the "factory" of the "message-resources" element).
 */
@SuppressWarnings("serial")
public class SpringMessageResources extends MessageResources {

	/**
	 * The field is static, so one call serves every instance, including those Struts created
	 * earlier.
	 */
	private static MessageSource messageSource;

	public static void setMessageSource(MessageSource source) {
		messageSource = source;
	}

	public SpringMessageResources(MessageResourcesFactory factory, String config) {
		super(factory, config);
	}

	public SpringMessageResources(MessageResourcesFactory factory, String config, boolean returnNull) {
		super(factory, config, returnNull);
	}

	/**
	 * @return the message of the key in the locale, or null if there is no such message (or no message source yet)
	 */
	@Override
	public String getMessage(Locale locale, String key) {
		MessageSource source = messageSource;
		// Until the source is set, every message is missing.
		if (source == null) {
			return null;
		}
		// With no arguments and a null default, a missing key gives null. A null locale means the
		// JVM default.
		return source.getMessage(key, null, null, locale != null ? locale : Locale.getDefault());
	}

	/**
	 * Creates {@link SpringMessageResources} for the Struts configuration.
	 */
	public static class Factory extends MessageResourcesFactory {

		@Override
		public MessageResources createResources(String config) {
			// The factory's returnNull setting is handed on to the resources.
			return new SpringMessageResources(this, config, getReturnNull());
		}
	}
}
