/*
 * Converts between text and an EnumSet of a given enum class for data binding. setAsText splits
 * the text into tokens, upper-cases each one and looks it up by constant name. getAsText writes
 * the set back as lower-cased names joined by commas, so upper-case constant names round-trip. The
 * skip flag decides whether an unknown token aborts parsing or is logged and dropped.
 */
package com.oblavel.codebeamer.controller.support;

import java.beans.PropertyEditorSupport;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Parses comma separated list of enum names into a {@link EnumSet} object.
 *
 */
public class CommaStringLowerCaseNameBasedEnumSetEditor<E extends Enum<E>> extends PropertyEditorSupport {
	private static final Logger logger = Logger.getLogger(CommaStringLowerCaseNameBasedEnumSetEditor.class);
	
	/**
	 * Kept because EnumSet.noneOf and Enum.valueOf need the enum class at run time.
	 */
	private Class<E> clazz;
	
	public CommaStringLowerCaseNameBasedEnumSetEditor(Class<E> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Skip the invalid values during enum parsing.
	 * Default value is false.
	 */
	private boolean skipInvalidEnumValues = false;

	public boolean isSkipInvalidEnumValues() {
		return skipInvalidEnumValues;
	}

	public void setSkipInvalidEnumValues(boolean skipInvalidEnumValues) {
		this.skipInvalidEnumValues = skipInvalidEnumValues;
	}
	
	/**
	 * @return comma separated string of the lower case enum names, e.g. "running,bad,waiting".
	 */
	public String getAsText() {
		// Names come out in the set's iteration order; a null or empty value gives an empty
		// string.
		Set<? extends Enum> value = (Set<? extends Enum>) getValue();
		if (value != null && !value.isEmpty()) {
			StringBuilder buffer = new StringBuilder(value.size() * 40);
			Iterator<? extends Enum> it = value.iterator();
			while (it.hasNext()) {
				buffer.append(it.next().name().toLowerCase());
				if (it.hasNext()) {
					buffer.append(",");
				}
			}			
			return buffer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Blank or null text yields an empty set. Example: " running;BAD|waiting " becomes the three
	 * constants RUNNING, BAD and WAITING.
	 */
	public void setAsText(String text) throws IllegalArgumentException {	
		Set<E> values = EnumSet.noneOf(clazz);
		if (null != (text = StringUtils.trimToNull(text))) {
			StringTokenizer parser = new java.util.StringTokenizer(text, "\t ,;:|");
			while (parser.hasMoreTokens()) {
				String token = null;
				try {
					token = parser.nextToken().toUpperCase();
					E value = Enum.valueOf(clazz, token);
					values.add(value);
				} catch (IllegalArgumentException ex) {
					// Every invalid token is logged. When skipping is off the exception escapes,
					// setValue is never reached and the editor keeps its previous value.
					logger.info("Invalid value <" + token + "> for enum:" + clazz, ex);
					if (!skipInvalidEnumValues) {
						throw ex;
					}
				}
			}
		}
		setValue(values);
	}

}
