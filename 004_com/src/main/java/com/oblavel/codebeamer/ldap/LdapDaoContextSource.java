/*
 * Builds a Spring LDAP context source whose anonymous JNDI environment carries connect and read
 * timeouts and, when any server URL uses ldaps, a named SSL socket factory class. Setters store
 * the timeouts and the referral mode. getAnonymousEnv reads the timeouts each time it builds the
 * environment. Getters expose the manager DN, password and base path held by the base class, and
 * toString reflects over all fields except the password.
 */
package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.security.util.EasySSLSocketFactory;

import java.util.Hashtable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * LdapConnection with configurable {@link #setConnectTimeout(long)}, {@link #setReadTimeout(long)},
 * {@link #setReferral(String)} and {@link #setBaseDn(String)}. The timeouts and the
 * socket factory for 'ldaps' URLs are added to the anonymous environment.
 *
 */
public class LdapDaoContextSource extends LdapContextSource {

	/**
	 * These are JNDI environment keys, and their values are stored as strings; the timeouts are in
	 * milliseconds.
	 */
	public static final String LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";

	public static final String LDAP_READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";

	public static final String LDAP_SOCKET_FACTORY = "java.naming.ldap.factory.socket";

	/** Specify FQDN name of SocketFactory class handling 'ldaps' protocol. */
	private static final String FACTORY_SOCKET_CLASS_NAME = EasySSLSocketFactory.class.getName();

	/** 10 seconds as default. */
	private long connectTimeout = 10 * 1000L; // max connect wait time in msecs

	/** 30 seconds as default. */
	private long readTimeout = 30 * 1000L;    // max result wait time in msecs

	/**
	 * Local copy of the referral mode so that getReferral can return it; the base class receives
	 * the same value.
	 */
	private String referralMode;

	public LdapDaoContextSource() {
		super();
	}

	/**
	 * @return The LDAP "manager", the user required to authenticate to the server on an anonymous bind.
	 */
	public String getUserDn() {

		return userDn;
	}

	/**
	 * @return password of {@link #getUserDn()}
	 * @see LdapContextSource#setPassword(String)
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return Base path for the base the search will be performed. This is prepended to all searches and allows a shorter base search path to be specified when calling methods.
	 */
	public String getBaseDn() {

		return getBaseLdapPathAsString();
	}

	/**
	 * Set the Base path for the base the search will be performed. This is prepended to all searches and allows a shorter base search path to be specified when calling methods.
	 */
	public void setBaseDn(String base) {

		super.setBase(base);
	}

	/**
	 * @return Connect timeout (msec), 0 or less for the OS TCP stack timeout. Default is 10000.
	 */
	public long getConnectTimeout() {

		return connectTimeout;
	}

	/**
	 * Connect timeout (msec), 0 or less for the OS TCP stack timeout. Default is 10000.
	 */
	public void setConnectTimeout(long connectTimeout) {

		this.connectTimeout = connectTimeout;
	}

	/**
	 * @return Read timeout (msec), 0 or less for no timeout. Default is 30000.
	 */
	public long getReadTimeout() {

		return readTimeout;
	}

	/**
	 * Read timeout (msec), 0 or less for no timeout. Default is 30000.
	 */
	public void setReadTimeout(long readTimeout) {

		this.readTimeout = readTimeout;
	}

	/**
	 * @return The currently configured referral mode.
	 * @see #setReferral(String)
	 */
	public String getReferral() {

		return referralMode;
	}

	/**
	 * Set how the referrals should be handled.
	 * 
	 * @param referralMode
	 *            <code>follow</code>, <code>ignore</code> or
	 *            <code>throw</code>.
	 */
	@Override
	public void setReferral(String referralMode) {

		this.referralMode = referralMode;
		// Forwarding the value keeps the base class configured as well as the local copy.
		super.setReferral(referralMode);
	}

	/**
	 * Overrides base method to add configurable {@link #setConnectTimeout(long)
	 * connect timeout}, {@link #setReadTimeout(long) read timeout} and,
	 * for 'ldaps' URLs, the SSL socket factory to the anonymous environment.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Hashtable getAnonymousEnv() {
		// Starts from the base class environment, so only the timeout and socket factory keys are
		// added or overwritten.
		Hashtable env = super.getAnonymousEnv();

		// Add timeouts if defined
		if (connectTimeout > 0) {
			env.put(LDAP_CONNECT_TIMEOUT, Long.toString(connectTimeout));
		}
		if (readTimeout > 0) {
			env.put(LDAP_READ_TIMEOUT, Long.toString(readTimeout));
		}

		// Supports LDAPS?
		for (String url : super.getUrls()) {
			if (url != null && url.startsWith("ldaps:")) {
				env.put(LDAP_SOCKET_FACTORY, FACTORY_SOCKET_CLASS_NAME);
				break;
			}
		}

		return env;
	}

	@Override
	public String toString() {

		// Fields are read by reflection, and "password" is excluded so the credential does not
		// appear in the returned text.
		return ReflectionToStringBuilder.toStringExclude(this, new String[] {"password"});
	}

}
