package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.ControllerUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;

/**
 * Simple helper class to resolve localized messages wrapping spring's i18n, handling the exceptions.
 * It first attempts to resolve the message with user locale and if it fails, it replaces the locale to server locale and retries.
 *
 */
public class SimpleMessageResolver implements ApplicationContextAware {
	@Autowired
	private MessageSource messageSource;

	/**
	 * Fallback source: returns the default message or the code itself, never throwing
	 * NoSuchMessageException.
	 */
	private static final MessageSource NullMessageSource = new MessageSource() {
		@Override
		public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
			return defaultMessage;
		}

		@Override
		public String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
			return code;
		}

		@Override
		public String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
			return resolvable.getDefaultMessage();
		}
	};


	private static MessageSource defaultMessageSource = null;

	/**
	 * Sets a static default shared by all instances; resolvers created before the context is set
	 * get a null source.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		defaultMessageSource = applicationContext.getBean(MessageSource.class);
		if (defaultMessageSource==null)
			defaultMessageSource = NullMessageSource;
	}

	private Locale locale = null;
	/**
	 * Default constructor.
	 */
	protected SimpleMessageResolver() {
	}

	/**
	 * Constructor with the request in order to get the user's attributes (like locale).
	 */
	private SimpleMessageResolver(HttpServletRequest request) {
		// Autowiring may set messageSource from the request's context; the static default is only
		// used if that leaves it null.
		if (request!=null) {
			locale = ControllerUtils.getLocale(request);
			ControllerUtils.autoWire(this, request);
		}
		if (messageSource == null)
			messageSource = defaultMessageSource;
	}

	/**
	 * Initialised with a custom message source, falling back to the default one if null.
	 */
	public SimpleMessageResolver(MessageSource messageSource) {
		if (messageSource!=null)
			this.messageSource = messageSource;
		else
			this.messageSource = defaultMessageSource;
	}

	/**
	 * Singleton access to a SimpleMessageResolver stored in request scope
	 * @return the initialized SimpleMessageResolver
	 */
	private static final String REQ_ATTR = SimpleMessageResolver.class.getName()+"_instance";
	/**
	 * Without a request a fresh instance is returned each call; with one, a single instance is
	 * cached per request.
	 */
	public static SimpleMessageResolver getInstance(HttpServletRequest request) {
		if (request==null) {
			return new SimpleMessageResolver(defaultMessageSource);
		}

		SimpleMessageResolver instance = (SimpleMessageResolver) request.getAttribute(REQ_ATTR);
		if (instance==null) {
			instance = new SimpleMessageResolver(request);
			request.setAttribute(REQ_ATTR, instance);
		}

		return instance;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[locale=" + getLocale()+"]";
	}

	/**
	 * Return the locale which is used as default for resolving a message.
	 */
	public Locale getLocale() {
		// An explicit locale wins; then the current request's locale; finally the JVM default.
		if (locale!=null)
			return locale;

		HttpServletRequest request = ControllerUtils.getCurrentRequest();
		if (request!=null) {
			Locale loc = ControllerUtils.getLocale(request);
			if (loc!=null)
				return loc;
		}
		return Locale.getDefault();
	}

	/**
	 * Overriding the locale for this instance. Please do not share the instance with other threads.
	 * @return myself
	 */
	public SimpleMessageResolver setLocale(Locale locale) {
		this.locale = locale;
		return this;
	}

	public String getMessage(String code, Object[] args, String defaultMessage) {
		// A null code or missing source yields the default message without a lookup.
		if (messageSource==null || code==null)
			return defaultMessage;
		return messageSource.getMessage(code, args, defaultMessage, getLocale());
	}

	/**
	 * Resolves the message for the given code.
	 * @param code the property key aka code
	 * @param args (optional) The arguments to substitute the placeholders with.
	 * @throws NoSuchMessageException will be thrown if key is not found in any of the resource bundles.
	 */
	public String getMessage(String code, Object... args) throws NoSuchMessageException {
		// On a miss for the user's locale, retries with the JVM default locale and the code as
		// default message; the original exception is rethrown only if that also throws.
		if (messageSource==null) {
			return code;
		} else {
			try {
				return messageSource.getMessage(code, args, getLocale());
			} catch (NoSuchMessageException ex) {
				try {
					return messageSource.getMessage(code, args, code, Locale.getDefault());
				} catch (NoSuchMessageException exWithDefault) {
					throw ex;
				}
			}
		}
	}

	/**
	 * Retrieve a message from a given MessageSourceResolvable
	 */
	public String getMessage(MessageSourceResolvable resolvable) {
		// Unlike the other overloads, this one does not guard against a null messageSource.
		return messageSource.getMessage(resolvable, getLocale());
	}

	/**
	 * Returns whether the Locale matches the top-most resource text's locale or not.
	 * @return true if the given Locale is available in the texts.
	 */
	public static boolean isValidTextLocale(Locale locale, MessageSource texts) {
		// A locale is valid when the bundle's "language" key resolved for it equals its language
		// code, i.e. a bundle for that language exists.
		if (locale!=null && texts!=null && StringUtils.equals(locale.getLanguage(),
				texts.getMessage("language", null, null, locale)))
			return true;
		return false;
	}

}
