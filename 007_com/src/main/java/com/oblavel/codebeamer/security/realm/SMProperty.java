package com.oblavel.codebeamer.security.realm;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Contains the SiteMinder-attribute mapping definition
 */
public class SMProperty implements Serializable {

	/** The SiteMinder header-name for the name property */
	protected static final String NAME = "name";
	/** The SiteMinder header-name for the last name property */
	protected static final String LASTNAME = "lastName";
	/** The SiteMinder header-name for the first name property */
	protected static final String FIRSTNAME = "firstName";
	/** The SiteMinder header-name for the title property */
	protected static final String TITLE = "title";
	/** The SiteMinder header-name for the telephone-number */
	protected static final String TELEPHONENUMBER = "telephoneNumber";
	/** The SiteMinder header-name for the company property */
	protected static final String COMPANY = "company";
	/** The SiteMinder header-name for the city property */
	protected static final String CITY = "city";
	/** The SiteMinder header-name for the postal code property */
	protected static final String POSTALCODE = "postalCode";
	/** The SiteMinder header-name for the address property */
	protected static final String ADDRESS = "address";
	/** The SiteMinder header-name for the country property */
	protected static final String COUNTRY = "country";
	/** The SiteMinder header-name for the eauthid property (= user-name)*/
	protected static final String EAUTHID = "eauthid";
	/** The SiteMinder header-name for the email property */
	protected static final String MAIL = "mail";
	/** The SiteMinder header-name for the state property */
	protected static final String STATE = "state";

	/**
	 * Header names and their directory meanings are listed in the constants above.
	 */
	private String name = null;
	private String value = null;
	private boolean sync = false;
	private String defaultValue = null;

	public SMProperty() {
		super();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String newName) {
		// The name is trimmed but keeps its case, while the value is also lower-cased.
		this.name = newName != null ? StringUtils.trim(newName) : null;
	}

	public boolean isSync() {
		return this.sync;
	}

	public void setSync(boolean newValue) {
		this.sync = newValue;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String newValue) {
		// Lower-casing the value means matching on it does not depend on the header's case, so
		// "Mail " is stored as "mail".
		this.value = newValue != null ? newValue.trim().toLowerCase() : null;
	}

	public String getDefault() {
		return this.defaultValue;
	}

	public void setDefault(String newValue) {
		// Unlike the other setters this has no null check, so a null default throws
		// NullPointerException.
		this.defaultValue = newValue.trim();
	}

	@Override
	public String toString() {
		// Uses the commons-lang3 builder, while LdapRealmConfigurator uses the older commons-lang
		// one.
		return ReflectionToStringBuilder.toString(this);
	}
}
