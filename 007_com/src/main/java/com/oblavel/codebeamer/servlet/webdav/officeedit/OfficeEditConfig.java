/*
 * Holds the office edit settings: the authentication mode, an enabled flag and a locking flag. The
 * defaults are url authentication with both flags on. The Configuration constructor fills the
 * fields from the officeedit section through PropertyInjectorConfig and wraps any failure in a
 * RuntimeException. saveConfig writes back only the authentication and locking values.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.oblavel.codebeamer.config.PropertyInjectorConfig;

import org.apache.commons.configuration2.Configuration;

public class OfficeEditConfig implements Cloneable {

	public static final String HELP_URL = "https://help.example/wiki/531477";

	public enum AuthType {
		url, msofba, basic;
	}

	/**
	 * Stored as a plain string, so any configured value is accepted. The authentication checks
	 * compare it to the enum names ignoring case, so an unknown value matches none of them.
	 */
	private String authentication = AuthType.url.name();
	private boolean enabled = true;
	private boolean lockingEnabled = true;

	public OfficeEditConfig(Configuration config) {
		try {
			new PropertyInjectorConfig(config, "officeedit", this);
		} catch (Exception e) {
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
		return enabled;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public void setAuthentication(AuthType authType) {
		setAuthentication(authType.name());
	}

	public boolean isUrlAuthentication() {
		return isAuthType(AuthType.url);
	}

	public boolean isMSOFBAuthentication() {
		return isAuthType(AuthType.msofba);
	}

	public boolean isBasicAuthentication() {
		return isAuthType(AuthType.basic);
	}

	private boolean isAuthType(AuthType authType) {
		return authType.name().equalsIgnoreCase(authentication);
	}

	public void saveConfig(Configuration config) {
		config.setProperty("officeedit[@authentication]", getAuthentication()); 
		config.setProperty("officeedit[@locking]", isLockingEnabled()); 
	}

	@Override
	public String toString() {
		return "OfficeEditConfig[authentication=" + getAuthentication() + ", enabled=" + isEnabled() + ", locking=" + isLockingEnabled() + "]";
	}

	@Override
	public OfficeEditConfig clone() {
		// Shallow copy; every field is a String or a primitive, so changing the copy does not
		// affect the original.
		try {
			return (OfficeEditConfig) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	public boolean isLockingEnabled() {
		return lockingEnabled;
	}

	public void setLockingEnabled(boolean lockingEnabled) {
		this.lockingEnabled = lockingEnabled;
	}

}
