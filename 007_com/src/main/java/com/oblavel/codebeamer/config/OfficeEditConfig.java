/*
 * Holds office editing settings: the selected authentication mode, one of three string constants,
 * and an enabled flag. The Configuration constructor passes this object to PropertyInjectorConfig
 * under the officeedit key, callers test the mode through the three predicates, and saveConfig
 * writes the mode back.
 */
package com.oblavel.codebeamer.config;

import org.apache.commons.configuration2.Configuration;

/**
 * Office editing configuration
 */
public class OfficeEditConfig implements Cloneable {

	public final static String URL_AUTH = "url";
	public final static String MSOFBA_AUTH = "msofba";
	public final static String BASIC_AUTH = "basic";
	public final static String HELP_URL = "https://help.example/wiki/531477";

	private String authentication = URL_AUTH;
	private boolean enabled = Boolean.FALSE;

	public OfficeEditConfig(Configuration config) {
		try {
			new PropertyInjectorConfig(config, "officeedit", this);
		} catch (Exception e) {
			// Any injector failure is rethrown unchecked, so construction fails instead of keeping
			// the defaults.
			throw new RuntimeException(e);
		}
	}

	public OfficeEditConfig() {
	}

	public String getAuthentication() {
		return authentication;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public Boolean isUrlAuthentication() {
		// The match is case-sensitive; a null or unrecognised mode makes all three predicates
		// return false.
		return URL_AUTH.equals(this.authentication);
	}

	public Boolean isMSOFBAuthentication() {
		return MSOFBA_AUTH.equals(this.authentication);
	}

	public Boolean isBasicAuthentication() {
		return BASIC_AUTH.equals(this.authentication);
	}

	public void saveConfig(Configuration config) {
		// Only the authentication mode is written; the enabled flag is not saved.
		config.setProperty("officeedit[@authentication]", getAuthentication());
	}

	@Override
	public String toString() {
		return "OfficeEditConfig[authentication=" + getAuthentication() + ", enabled=" + this.isEnabled() + "]";
	}

	@Override
	public OfficeEditConfig clone() {
		try {
			return (OfficeEditConfig) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Should not happen, since this is cloneable
			throw new RuntimeException(ex);
		}
	}
}
