package com.oblavel.codebeamer.config;

import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Represents a mail server configuration.
 * 
 */
public class MailServerConfig implements Cloneable {
	private static final Logger log = Logger.getLogger(MailServerConfig.class);

	/**
	 * Value used to mark email sending as disabled.
	 */
	public static final String DISABLE_SENDING_EMAILS = "#";

	/**
	 * The hostname of the smtp host
	 */
	private String host = "localhost";

	/**
	 * The user to log in to the mailhost.
	 */
	private String user = null;

	/**
	 * The password used to login to the mailhost.
	 */
	private String password = null;

	/**
	 * The from attribute for the emails, it will show nicely in emails.
	 */
	private String fromAddress = null;

	/**
	 * The port of the mail host
	 */
	private int port = 25;

	/**
	 * Use personal names in email.
	 */
	private boolean usePersonal = true;

	/**
	 * if true, use ssl protocol
	 */
	private boolean SSL = false;

	/**
	 * show the name of the project in the Subject-line of notification mails.
	 */
	private boolean showProjectNameInSubjects = false;

	private Properties mailConnectionProperties = new Properties();

	/**
	 * When sending a mail, return immediately to the caller, and send mails in the background. The default is TRUE.
	 */
	private boolean sendingEmailsInBackground = true;

	/**
	 * This is the max recipients to send.
	 */
	private int recipientsLimit = -1;

	public void setHost(String mailHost) {
		mailHost = StringUtils.trimToNull(mailHost);
		if (mailHost != null) {
			this.host = mailHost;
		}
	}

	public String getHost() {
		return host;
	}

	public boolean isUsePersonal() {
		return usePersonal;
	}

	public boolean isShowProjectNameInSubjects() {
		return showProjectNameInSubjects;
	}

	/**
	 * @return The TCP port of the SMTP mail host
	 */
	public int getPort() {
		return port;
	}

	public void setPort(int smtpPort) {
		if (smtpPort > 0) {
			this.port = smtpPort;
		}
	}

	/**
	 * @return The from attribute for the emails, it will show nicely in emails.
	 */
	public String getFromAddress() {
		return fromAddress;
	}

	/**
	 * The from attribute for the emails, it will show nicely in emails.
	 */
	public void setFromAddress(String mailMessageFrom) {
		this.fromAddress = StringUtils.trimToNull(mailMessageFrom);
	}

	/**
	 * The password used to login to the mailhost.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String mailHostPassword) {
		this.password = StringUtils.trimToNull(mailHostPassword);
	}

	/**
	 * The user to log in to the mailhost.
	 */
	public String getUser() {
		return user;
	}

	public void setUser(String mailHostUser) {
		this.user = StringUtils.trimToNull(mailHostUser);
	}

	/**
	 * if true, use ssl protocol
	 */
	public boolean isSSL() {
		return SSL;
	}

	public void setSSL(boolean mailHostSSL) {
		this.SSL = mailHostSSL;
	}

	/**
	 * This is the max recipients to send.
	 */
	public int getRecipientsLimit() {
		return recipientsLimit;
	}

	public void setRecipientsLimit(int recipientsLimit) {
		this.recipientsLimit = recipientsLimit;
	}

	public Properties getMailConnectionProperties() {
		return mailConnectionProperties;
	}

	public boolean isSendingEmailsInBackground() {
		return sendingEmailsInBackground;
	}

	public void setSendingEmailsInBackground(boolean sendingEmailsInBackground) {
		this.sendingEmailsInBackground = sendingEmailsInBackground;
	}

	/**
	 * Reads the configuration into this mail server potentially overriding the already set properties.
	 */
	public void readConfig(Configuration configuration) {
		// A missing host attribute keeps the current host because setHost ignores null and blank
		// values.
		setHost(StringUtils.trimToNull(configuration.getString("mail[@host]")));
		setUser(configuration.getString("mail[@user]", getUser()));
		setPassword(configuration.getString("mail[@password]", getPassword()));
		setSSL(configuration.getBoolean("mail[@ssl]", isSSL()));
		
		// smtp-port is assigned directly, bypassing setPort, so zero or a negative value is
		// accepted here.
		this.port = configuration.getInt("mail[@smtp-port]", this.port);
		
		// from is not given the current value as default, so a missing attribute clears
		// fromAddress.
		this.fromAddress = StringUtils.trimToNull(configuration.getString("mail[@from]"));

		// A non-boolean usePersonal value is logged and the previous value kept instead of failing
		// the whole read.
		try {
			this.usePersonal = configuration.getBoolean("mail[@usePersonal]", usePersonal);
		} catch (ConversionException ex) {
			log.error(ex, ex);
		}

		try {
			this.showProjectNameInSubjects = configuration.getBoolean("mail[@showProjectNameInSubjects]", showProjectNameInSubjects);
		} catch (ConversionException ex) {
			log.error(ex, ex);
		}

		// Replaces the whole connection property set with what the mail subset yields.
		this.mailConnectionProperties = ConfigUtils.readProperties(configuration.subset("mail"));
		this.sendingEmailsInBackground = configuration.getBoolean("mail[@background]", this.sendingEmailsInBackground);
		this.recipientsLimit = configuration.getInt("mail[@recipientsLimit]", this.recipientsLimit);

		// the password is left out of the log
		log.debug("Configuration read:" + new ReflectionToStringBuilder(this).setExcludeFieldNames(new String[] {"password"}).toString());
	}

	/**
	 * Save contents to the codebeamer config.
	 */
	public void saveConfig(Configuration configuration) throws UnknownHostException {
		configuration.setProperty("mail[@host]", getHost());
		configuration.setProperty("mail[@user]", getUser());
		configuration.setProperty("mail[@password]", getPassword());
		configuration.setProperty("mail[@ssl]", Boolean.toString(isSSL()));

		configuration.setProperty("mail[@from]", getFromAddress());
		configuration.setProperty("mail[@smtp-port]", new Integer(getPort()));
		configuration.setProperty("mail[@background]", Boolean.toString(this.sendingEmailsInBackground));
		configuration.setProperty("mail[@recipientsLimit]", new Long(this.recipientsLimit));
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	@Override
	public MailServerConfig clone() throws CloneNotSupportedException {
		return (MailServerConfig) super.clone();
	}
}
