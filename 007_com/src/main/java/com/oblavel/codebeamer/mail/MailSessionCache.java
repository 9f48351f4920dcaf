/*
 * Caches JavaMail Sessions keyed by their property set, so senders with equal settings share one
 * Session. getSession copies the caller's properties and sets mail.host and mail.from to the local
 * host name. It then fills any missing POP3, IMAP and SMTP timeouts from timeoutSeconds and looks
 * up the copy. Entries expire one hour after creation. A single shared instance is exposed;
 * changing timeoutSeconds changes the keys built later, so new Sessions are created for them.
 */
package com.oblavel.codebeamer.mail;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.oblavel.codebeamer.utils.Common;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Cache for Session objects.
 */
public class MailSessionCache {

	private static final Logger log = Logger.getLogger(MailSessionCache.class);

	/**
	 * Properties compare by content, so equal settings hit the same entry. Session.getInstance
	 * gives each key its own Session, and recordStats feeds the statistics logged in getSession.
	 */
	private LoadingCache<Properties, Session> sessionCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).recordStats().build(new CacheLoader<Properties, Session>() {

		@Override
		public Session load(Properties props) throws Exception {
			if (log.isDebugEnabled()) {
				log.debug("Creating new Session for:<"+ props +">");
			}

			Session session = Session.getInstance(props);

			if(log.isDebugEnabled()) {
				log.debug("Session created");
			}

			return session;
		}

	});

	private static MailSessionCache instance = new MailSessionCache();

	public static MailSessionCache getInstance() {
		return instance;
	}

	private int timeoutSeconds = 30;

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * Setup JavaMail properties before getting a session.
	 *
	 * @param props properties to setup
	 * @return a copy of the properties setup
	 */
	protected Properties setupJavaMailProperties(Properties props) {
		// Copying leaves the caller's object untouched and keeps later changes by the caller from
		// altering a key already in the cache.
		Properties copy = new Properties();
		if (props != null) {
			copy.putAll(props);
		}

		// Try to avoid DNS lookups.
		avoidDNSLookupsForLocalHost(copy);

		setTimeouts(copy);

		return copy;
	}

	/**
	 * Add host/from so that JavaMail don't call
	 * dns lookups to determine the fully qualified
	 * name of the local host.
	 *
	 * {@link javax.mail.internet.InternetAddress#getLocalAddress}
	 */
	protected static void avoidDNSLookupsForLocalHost(Properties props) {
		// These two values always overwrite caller-supplied ones, unlike the timeouts.
		String host = Common.getLocalHostName();

		if (StringUtils.isBlank(host)) {
			host = "localhost";
		}

		props.put("mail.host", host);
		props.put("mail.from", host);
	}

	private void setTimeouts(Properties javaMailProperties) {
		// Seconds become milliseconds as a long, so the default 30 gives "30000".
		String timeout = String.valueOf(this.timeoutSeconds * 1000L);

		setPropertyIfMissing(javaMailProperties, "mail.pop3.connectiontimeout", timeout);
		setPropertyIfMissing(javaMailProperties, "mail.pop3.timeout", timeout);

		setPropertyIfMissing(javaMailProperties, "mail.imap.connectiontimeout", timeout);
		setPropertyIfMissing(javaMailProperties, "mail.imap.timeout", timeout);

		setSMTPTimeouts(javaMailProperties, timeout);
	}

	/**
	 * Update the SMTP timeouts of a sessions properties.
	 *
	 * @param javaMailProperties the properties to set
	 * @param timeout timeout to set
	 */
	public void setSMTPTimeouts(Properties javaMailProperties, String timeout) {
		setPropertyIfMissing(javaMailProperties, "mail.smtp.connectiontimeout", timeout);
		setPropertyIfMissing(javaMailProperties, "mail.smtp.timeout", timeout);
		setPropertyIfMissing(javaMailProperties, "mail.smtp.writetimeout", timeout);
	}

	/**
	 * A property counts as missing when it is absent or an empty string; returns true only when it
	 * was set here.
	 */
	public static boolean setPropertyIfMissing(Properties javaMailProperties, String property, String value) {
		String currentValue = javaMailProperties.getProperty(property);
		boolean changed = false;

		if (StringUtils.isEmpty(currentValue)) {
			javaMailProperties.setProperty(property, value);
			changed = true;

			if (log.isDebugEnabled()) {
				log.debug("Setting property "+ property +"='"+ value +"'");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Using existing property "+ property +"='"+ currentValue +"'");
			}
		}

		return changed;
	}

	public Session getSession(Properties props) {
		props = setupJavaMailProperties(props);

		// Loader failures surface as unchecked exceptions.
		Session session = sessionCache.getUnchecked(props);

		if (log.isDebugEnabled()) {
			log.debug("Session cache statistics:" + sessionCache.stats());
		}

		return session;
	}

}
