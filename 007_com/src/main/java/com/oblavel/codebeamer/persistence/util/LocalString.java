/*
 * Pairs a string with an optional Locale so that equality and ordering can follow that locale's
 * collation rules. When a locale is set, equals and compareTo use a Collator for it, which
 * getCollator creates lazily and caches. Without a locale, plain string comparison is used
 * instead. Localized values sort before unlocalized ones, and values with different locales are
 * ordered by the locale's toString.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class LocalString implements Serializable, Comparable<LocalString> {
	
	private String string;
	private Locale locale;
	/**
	 * Transient, so it is null after deserialization and getCollator rebuilds it on first use.
	 */
	private transient Collator collator;
	
	public LocalString(String string, Locale locale) {
		this.string = string;
		this.locale = locale;
	}
	
	/**
	 * @return the string
	 */
	public String getString() {
		return string;
	}
	
	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}
	
	/**
	 * @return the cached instance of the Collator for the underlying locale
	 */
	public Collator getCollator() {
		if (collator == null && locale != null) {
			collator = Collator.getInstance(locale);
		}
		return collator;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return string;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// XOR of the string and locale hashes, with 0 used for either part when it is null.
		return (string != null ? string.hashCode() : 0) ^ (locale != null ? locale.hashCode() : 0);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof LocalString) {
			LocalString other = (LocalString) obj;
			
			if (locale == null) {
				return other.getLocale() == null && StringUtils.equals(string, other.getString());
			} else {
				// With a locale, equality is decided by the collator returning 0, not by exact
				// character equality.
				return locale.equals(other.getLocale()) && getCollator().compare(string, other.getString()) == 0;
			}
		} else {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(LocalString other) {
		if (other == this) {
			// perfect match
			return 0;
		} else if (other != null) {
			// An unlocalized string returns 1 against a localized one, so it sorts after it.
			if (locale == null) {
				// "raw" string
				return other.getLocale() == null ? NamedDto.compareString(string, other.getString()) : 1;
			} else if (other.getLocale() != null) {
				if (locale.equals(other.getLocale())) {
					// compare by the underlying locale based collator
					return getCollator().compare(string, other.getString());
				} else {
					// compare locales
					return NamedDto.compareString(locale.toString(), other.getLocale().toString());
				}
			}
		}
		
		// Reached for a null argument, or when only the other side lacks a locale, so this value
		// sorts first.
		return -1;
	}
	
}
