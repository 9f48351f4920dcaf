/*
 * Form backing object for the mail settings page. It holds working copies of the mail server and
 * location URL settings, plus the options for the connection check and the test email.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.config.MailServerConfig;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class ConfigMailCommand {

	private MailServerConfig mailServerConfig;
	
	private LocationURL locationURL;
	
	/**
	 * Recipient of a test email; when it is left blank, the controller fills in the current user's
	 * address.
	 */
	private String testEmailAddress;

	/**
	 * Defaults to true, so the SMTP reachability check runs unless the form clears it.
	 */
	private boolean checkConnection = true;
	
	/**
	 * Starts from the objects returned by clone() on the current configuration values, not the
	 * values themselves. A CloneNotSupportedException is rethrown as a RuntimeException.
	 */
	public ConfigMailCommand() {
		try {
			this.mailServerConfig = Config.getMailServerConfig().clone();
			this.locationURL = Config.getLocationURL().clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public MailServerConfig getMailServerConfig() {
		return mailServerConfig;
	}

	public void setMailServerConfig(MailServerConfig config) {
		this.mailServerConfig = config;
	}

	public LocationURL getLocationURL() {
		return locationURL;
	}

	public void setLocationURL(LocationURL locationURL) {
		this.locationURL = locationURL;
	}

	public boolean isCheckConnection() {
		return checkConnection;
	}

	public void setCheckConnection(boolean checkConnection) {
		this.checkConnection = checkConnection;
	}

	/**
	 * @return the testEmailAddress
	 */
	public String getTestEmailAddress() {
		return testEmailAddress;
	}

	/**
	 * @param testEmailAddress the testEmailAddress to set
	 */
	public void setTestEmailAddress(String testEmailAddress) {
		this.testEmailAddress = testEmailAddress;
	}
	

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
