/*
 * Base for entity managers: it holds injected collaborators and offers helpers that subclasses
 * reuse. The collaborators are a license code, indexer, event multicaster, wiki processor,
 * reference resolver and message source, each with an accessor pair. validateUser rejects missing
 * or unidentified users. getText localizes through the MessageSource, or falls back to formatting
 * the default text. joinNames builds a quoted list with a localized and/or before the last name,
 * and getCause digs the real exception out of layers of wrapping.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.exception.IllegalUserArgumentException;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedActionException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Locale;

import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

public abstract class AbstractEntityManagerImpl extends AbstractDao implements LicenseAware, EntityManager {

	protected LicenseCode licenseCode;

	protected Indexer indexer;

	protected EventMulticaster eventMulticaster;

	protected WikiMarkupProcessor wikiMarkupProcessor;

	protected EntityReferenceResolver entityReferenceResolver;

	/**
	 * Optional; while it is null, getText never localizes and only formats the default text.
	 */
	private MessageSource messageSource;

	/**
	 * Throws IllegalUserArgumentException when the user is null or has no id, so code past this
	 * check always has an identified user.
	 */
	protected void validateUser(UserDto user) {
		if (user == null || null == user.getId()) {
			throw new IllegalUserArgumentException(
					"For security and auditing reasons, user cannot be null or unidentified");
		}
	}

	@Override
	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	@Override
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public Indexer getIndexer() {
		return this.indexer;
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	public EventMulticaster getEventMulticaster() {
		return eventMulticaster;
	}

	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}

	public WikiMarkupProcessor getWikiMarkupProcessor() {
		return wikiMarkupProcessor;
	}

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

	public EntityReferenceResolver getEntityReferenceResolver() {
		return this.entityReferenceResolver;
	}

	public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
		this.entityReferenceResolver = entityReferenceResolver;
	}

	public MessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Return a localized message for the given key and locale.
	 * @see org.springframework.context.MessageSource#getMessage
	 */
	public String getText(HttpServletRequest request, String key, String text, Object... args) {
		// A null request yields a null locale, which makes the locale overload skip the
		// MessageSource and only format text with its args.
		return getText(request != null ? request.getLocale() : null, key, text, args);
	}

	/**
	 * With both a source and a locale, returns the MessageSource lookup using text as the default.
	 * Otherwise it formats text with MessageFormat when text and a non-empty args are given, else
	 * returns text unchanged, possibly null.
	 */
	public String getText(Locale locale, String key, String text, Object... args) {
		if (messageSource != null && locale != null) {
			text = messageSource.getMessage(key, args, text, locale);
		} else if (text != null && args != null && args.length > 0) {
			text = MessageFormat.format(text, args);
		}

		return text;
	}

	/**
	 * Returns an empty string for a null or empty collection; otherwise each non-blank name is
	 * quoted, and getText supplies the localized joining word.
	 */
	public String joinNames(Locale locale, Collection<String> names, boolean lastAnd) {
		String result = "";
		if (names != null && names.size() > 0) {
			int i = 0;
			// x is the index of the next-to-last entry: the joining word goes after it and commas
			// after earlier entries. For a, b, c, x=1, so i=0 adds a comma, i=1 adds " and ", and
			// i=2 adds nothing. With one name x=-1, so no separator is added.
			int x = names.size() - 2;
			StringBuilder buf = new StringBuilder(names.size() * 25);
			for (String name : names) {
				// Null or blank names are skipped, but i still advances for them below.
				if ((name = StringUtils.trimToNull(name)) != null) {
					buf.append("\"").append(name).append("\"");

					if (i < x) {
						buf.append(", ");
					} else if (i == x) {
						buf.append(" ").append(lastAnd ? getText(locale, "logical.and.label", "and") : getText(locale, "logical.or.label", "or")).append(" ");
					}
				}

				i++;
			}
			result = buf.toString();
		}

		return result;
	}

	/**
	 * Returns the original exception from a <code>UndeclaredThrowableException</code> exception
	 *
	 * @param ex the exception to unwrap
	 * @return the original exception
	 */
	public static Throwable getCause(UndeclaredThrowableException ex) {
		// Peels each known wrapper layer in turn; a step whose type does not match leaves cause as
		// it was.
		Throwable cause = ex.getUndeclaredThrowable();

		if (cause instanceof PrivilegedActionException) {
			// For privileged code
			cause = ((PrivilegedActionException)cause).getException();
		}

		if (cause instanceof ScriptException && cause.getCause() != null) {
			cause = ((ScriptException)cause).getCause();
		}

		// Matching by class-name suffix and calling through reflection needs no compile-time
		// dependency on that class. The value from getValue replaces cause only if it is, or
		// unwraps to, a Throwable, and any reflection failure keeps the previous cause.
		if (cause != null && StringUtils.endsWith(cause.getClass().getName(), "JavaScriptException")) {
			try {
				Object value = cause.getClass().getMethod("getValue").invoke(cause);

				if (value != null) {
					if (StringUtils.endsWith(value.getClass().getName(), "NativeJavaObject")) {
						// Unwrap the NativeJavaObject in case of a wrapped exception.
						try {
							value = value.getClass().getMethod("unwrap").invoke(value);
						} catch (Throwable e) {
							// ignore
						}
					}

					if (value instanceof Throwable) {
						cause = (Throwable)value;
					}
				}
			} catch (Throwable e) {
				// never mind
			}
		}

		return cause;
	}
}
