package com.oblavel.codebeamer.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.config.installer.StaticMailServerConfig;
import com.oblavel.codebeamer.config.utils.ConfigUtils;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * MailServerConfig
 */
public class MailServerConfig implements Serializable, Cloneable {
	
	private static final Logger log = Logger.getLogger(MailServerConfig.class);
	
	public static final String DISABLE_SENDING_EMAILS = "#";
	
	public static final String SSL = "SSL";
	
	public static final String START_TLS = "startTLS";
	
	public static final String UNSECURED = "Unsecured";
	
	/** the hostname or ip of the MTA
	 *  '#' is meant as "default" value
	 */
	private String host = DISABLE_SENDING_EMAILS;
	
	/** username for authentication */
	private String user = null;
	/** password for authentication */
	private String password = null;

	/**
	 * the emailaddress from which the emails sent from tracker come
	 */
	private String from = null;
	
	/** smtpPort to send through the MTA default is 25 */
	private int smtp_port = 25;

	/** usePersonal: true => return addresses will contain names */
	private boolean usePersonal = true;

	/** the connection mode: SSL, startTLS or Unsecured */
	private String connection = UNSECURED;

	private boolean showProjectNameInSubjects = false;

	/**
	 * additional properties (optional) for the mail smtp connection, set in configuration file
	 * eg.
	 * <pre>
	 *   mail.smtp.starttls.enable = true
	 * </pre>
	 */
	private Properties mailConnectionProperties =  new Properties();

	/** whether mail sending should be done in a background process **/
	private boolean background = true;
	
	/** the maximum number of recipients, -1 no effect **/
	private int recipientsLimit = -1;

	public static final String STARTTLS_PROPERTY = "mail.smtp.starttls.enable";
	
	/**
	 * Default constructor.
	 */
	public MailServerConfig() {
		// noop
	}
	
	public MailServerConfig(StaticMailServerConfig mailServerConfig) {
		setHost(mailServerConfig.getHost());
		setUser(mailServerConfig.getUser());
		setFrom(mailServerConfig.getFrom());
		// A port missing from the static config falls back to 25, the SMTP default.
		setPort(mailServerConfig.getPort() == null ? 25 : mailServerConfig.getPort());
		// The SSL and startTLS setters only switch a connection on and never back to Unsecured, so
		// if both are true startTLS, applied last, wins.
		setSsl(BooleanUtils.isTrue(mailServerConfig.getSsl()));
		setStartTLS(BooleanUtils.isTrue(mailServerConfig.getStartTls()));
	}

	/**
	 * @param mh the host to set
	 */
	public void setHost(String mh) {
		host = mh;
	}
	
	public String getHost() {
		return host;
	}
	
	/**
	 * @return the usePersonal
	 */
	public boolean isUsePersonal() {
		return usePersonal;
	}
	
	/**
	 * @param usePersonal the usePersonal to set
	 */
	public void setUsePersonal(boolean usePersonal) {
		this.usePersonal = usePersonal;
	}
	
	/**
	 * @return the showProjectNameInSubjects
	 */
	public boolean isShowProjectNameInSubjects() {
		return showProjectNameInSubjects;
	}
	
	/**
	 * @param showProjectNameInSubjects the showProjectNameInSubjects to set
	 */
	public void setShowProjectNameInSubjects(boolean showProjectNameInSubjects) {
		this.showProjectNameInSubjects = showProjectNameInSubjects;
	}

	public int getSmtp_port() {
		return smtp_port;
	}

	public int getPort() {
		return getSmtp_port();
	}
	
	public void setSmtp_port(int smtpPort) {
		// Zero and negative ports are ignored, keeping the previous value.
		if (smtpPort > 0) {
			this.smtp_port = smtpPort;
		}
	}
	
	public void setPort(int smtpPort) {
		setSmtp_port(smtpPort);
	}

	/**
	 * @return the from
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * @param mailMessageFrom the from to set
	 */
	public void setFrom(String mailMessageFrom) {
		this.from = StringUtils.trimToNull(mailMessageFrom);
	}

	public String getFromAddress() {
		return getFrom();
	}

	/*
	 * Safety method for callers trying to set from address
	 */
	public void setFromAddress(String mailMessageFrom) {
		setFrom(mailMessageFrom);
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param mailHostPassword the password to set
	 */
	public void setPassword(String mailHostPassword) {
		this.password = StringUtils.trimToNull(mailHostPassword);
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param mailHostUser the user to set
	 */
	public void setUser(String mailHostUser) {
		this.user = StringUtils.trimToNull(mailHostUser);
	}

	/**
	 * @return the SSL
	 */
	@JsonProperty("ssl")
	public boolean isSsl() {
		return SSL.equals(this.connection);
	}

	/**
	 * @param mailHostSSL the SSL to set
	 */
	@JsonProperty("ssl")
	public void setSsl(boolean mailHostSSL) {
		// Passing false leaves the connection unchanged, so SSL can only be cleared through
		// setConnection.
		if (mailHostSSL){
			this.connection = SSL;
		}
	}

	/**
	 * @return the SSL
	 */
	@JsonProperty(SSL)
	public boolean isSSL() {
		return isSsl();
	}

	/**
	 * @param mailHostSSL the SSL to set
	 */
	@JsonProperty(SSL)
	public void setSSL(boolean mailHostSSL) {
		setSsl(mailHostSSL);
	}

	public boolean isStartTLS(){
		return START_TLS.equals(this.connection);
	}

	/**
	 * Look for the property {@link #STARTTLS_PROPERTY} on {@link #getMailConnectionProperties}
	 * @return the value of {@link #STARTTLS_PROPERTY}, null if not exist
	 */
	private Boolean readStartTLSFromProperties(){
		if(this.mailConnectionProperties != null){
			final String value = this.mailConnectionProperties.getProperty(STARTTLS_PROPERTY);
			if (value != null){
				// Any value other than "true" (case-insensitive, trimmed) counts as false.
				final boolean _startTLS = "true".equalsIgnoreCase(StringUtils.trimToEmpty(value));
				return _startTLS;
			}
		}
		return null;
	}

	/**
	 * Parameter for the connection
	 * Set the attributes: connection and mail properties attribute {@link #STARTTLS_PROPERTY}
	 * @param startTLS the startTLS to set , false for unsecured
	 */
	public void setStartTLS(boolean startTLS) {
		// The connection changes only on true, while the property is always written, so false
		// records the property but leaves an existing SSL or startTLS mode in place.
		if (startTLS){
			this.connection = START_TLS;
		}
		if (this.mailConnectionProperties == null){
			this.mailConnectionProperties = new Properties();
		}
		this.mailConnectionProperties.setProperty(STARTTLS_PROPERTY,Boolean.toString(startTLS));
	}
	/**
	 * @return the connection
	 */
	public String getConnection() {
		return connection;
	}

	/**
	 * @param connection the connection to set
	 */
	public void setConnection(String connection) {
		this.connection = connection;
	}

	/**
	 * @return the max of recipients allowed to send using a single mail
	 */
	public int getRecipientsLimit() {
		return recipientsLimit;
	}

	/**
	 * @param recipientsLimit the max of recipients, -1 unlimited
	 */
	public void setRecipientsLimit(int recipientsLimit) {
		this.recipientsLimit = recipientsLimit;
	}
	
	public Properties getMailConnectionProperties() {
		return mailConnectionProperties;
	}

	public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}

	public boolean isSendingEmailsInBackground(){
		return isBackground();
	}

	public void setSendingEmailsInBackground(boolean sendingEmailsInBackground){
		setBackground(sendingEmailsInBackground);
	}

	/**
	 * Inject mail settings from configuration
	 * @param config object
	 */
	public void readConfig(Configuration config) {
		
		try {
			// Injection runs before the connection properties are read, so the properties below
			// replace any set during injection.
			new PropertyInjectorConfig(config, "mail", this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		this.mailConnectionProperties = ConfigUtils.readProperties(config.subset("mail"));
		
		// The smtp-port attribute is applied separately; through setSmtp_port a non-positive value
		// is ignored.
		Integer newValue = PropertyInjectorConfig.ConfigFunctionValue.getValue(config.subset("mail"), "[@smtp-port]", "smtp-port", "mail_smtpPort", int.class);
		if (newValue != null) {
			setSmtp_port(newValue);
		}
		
		// if no secured connection is configured, use the mail.smtp.starttls.enable value
		if (UNSECURED.equals(this.connection)){
			final Boolean tls = readStartTLSFromProperties();
			if (tls != null){
				setStartTLS(tls);
			}
		}

		log.debug("Configuration read:" + this);
	}

	/**
	 * @param config where to save parameters
	 * @throws UnknownHostException
	 */
	public void saveConfig(Configuration config) throws UnknownHostException {
		
		config.setProperty("mail[@host]", getHost());
		config.setProperty("mail[@user]", getUser());
		config.setProperty("mail[@password]", getPassword());

		// if SSL is true this value is taken in account disregarding the value of TLS
		// SSL and TLS are both connection modes but used mutually exclusive
		config.setProperty("mail[@ssl]", Boolean.toString(isSsl()));
		config.setProperty("mail[@startTLS]", Boolean.toString(isStartTLS()));
		config.setProperty("mail[@from]", getFrom());
		config.setProperty("mail[@smtp-port]", new Integer(getSmtp_port()));
		config.setProperty("mail[@background]", Boolean.toString(background));
		// The limit is stored as a Long; -1 means no limit.
		config.setProperty("mail[@recipientsLimit]", new Long(recipientsLimit));
	}


	@Override
	public String toString() {
		// The password is left out so logging this object does not print it.
		return ReflectionToStringBuilder.toStringExclude(this, new String[] { "password" });
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public MailServerConfig clone() throws CloneNotSupportedException {
		// The properties are copied so changing the clone's connection settings does not change
		// the original; the other fields are immutable or primitive.
		MailServerConfig cloned = (MailServerConfig) super.clone();
		if ( mailConnectionProperties != null ) {
			cloned.mailConnectionProperties = new Properties();
			cloned.mailConnectionProperties.putAll( mailConnectionProperties );
		}
		return cloned;
	}
}
