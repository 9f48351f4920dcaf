package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HgScmProviderRepository extends ScmProviderRepositoryWithHost {
	private static Logger logger = Logger.getLogger(HgScmProviderRepository.class);
	/**
	 * Prepended together with the delimiter by toString(true).
	 */
	private final String providerSpecificPrefix = "hg";
	private final String providerSpecificDelimiter = ":";
	
	/**
	 * Set only for http and https in the component constructors, but always set by the URL
	 * constructor.
	 */
	private URL repositoryURL = null;
	private String transport = "";
	private String hgPath;

	public HgScmProviderRepository(String hgPath, String transport, String user, String password, String host)
			throws MalformedURLException {
		this(hgPath, transport, user, password, host, -1);
	}

	public HgScmProviderRepository(String hgPath, String transport,
			String user, String password, String host, int port)
			throws MalformedURLException {
		super();
		this.transport = transport == null ? "" : transport;

		this.setUser(user);
		this.setPassword(password);
		// The "user:pwd@" prefix is always removed from the host, but its credentials are used
		// only when no explicit user was passed.
		setHost(stripUserNameFromHost(host, user == null));
		this.setPort(port);
		this.hgPath = StringUtils.trimToNull(hgPath);

		if (this.transport.equalsIgnoreCase(AbstractHgScmProvider.TRANSPORT_HTTP)
				|| this.transport.equalsIgnoreCase(AbstractHgScmProvider.TRANSPORT_HTTPS)) {
			// Any MalformedURLException from this constructor propagates to the caller; the
			// assertions below run only when the JVM enables assertions.
			this.repositoryURL = new URL(transport, host, port, hgPath);

			assert this.repositoryURL.getProtocol().equals(transport);
			assert this.repositoryURL.getHost().equals(host);
			assert this.repositoryURL.getPort() == port;
			assert this.repositoryURL.getFile().equals(hgPath);
		}
	}
	
	public HgScmProviderRepository(String url) throws MalformedURLException {
		this.repositoryURL = new URL(url);
		this.transport = this.repositoryURL.getProtocol();
		if (this.repositoryURL.getUserInfo() != null) {
			// pwdPos > 0 requires a non-empty user before the colon; a userinfo that starts with
			// ':' takes the whole string, undecoded, as the user.
			int pwdPos = this.repositoryURL.getUserInfo().indexOf(':');
			if (pwdPos > 0) {		
				// user:pwd
				try {
					this.setUser(URLDecoder.decode(this.repositoryURL.getUserInfo().substring(0, pwdPos), Config.getCharaterEncoding()));
					this.setPassword(URLDecoder.decode(this.repositoryURL.getUserInfo().substring(pwdPos + 1), Config.getCharaterEncoding()));
				} catch (UnsupportedEncodingException ex) {
					logger.warn("Unable to decode authentication data with "+Config.getCharaterEncoding(), ex);
				}
			} else {
				// user
				this.setUser(this.repositoryURL.getUserInfo());
			}
		}
		this.setHost(this.repositoryURL.getHost());
		// URL.getPort returns -1 when the URL has no explicit port, which matches the "no port"
		// value that generateUrlWithAuth checks for.
		this.setPort(this.repositoryURL.getPort());		
		this.hgPath = StringUtils.trimToNull(repositoryURL.getFile());
	}

	public String getTransport() {
		return this.transport;
	}

	public String getPath() {
		return this.hgPath;
	}

	/**
	 * Update user and password if present in the hostname.
	 * 
	 * @param host hostname
	 * @param updateUser should we update the username fields
	 * @return hostname
	 */
	private String stripUserNameFromHost(String host, boolean updateUser) {
		if (host != null) {
			// An '@' at position 0 is not treated as a credentials separator, so such a host is
			// returned unchanged.
			int authEndPos = host.indexOf('@');
			if (authEndPos > 0) {
				String auth = host.substring(0, authEndPos);
				host = host.substring(authEndPos + 1);
				if (updateUser) {
					// decode user and password
					String encodedPassword = auth.substring((auth.indexOf(':')>0) ? auth.indexOf(':') : auth.length());
					String encodedUser = auth.substring(0, auth.length()-encodedPassword.length());
					try {
						setUser(URLDecoder.decode(encodedUser, Config.getCharaterEncoding()));
						setPassword(URLDecoder.decode(StringUtils.removeStart(encodedPassword, ":"), Config.getCharaterEncoding()));
					} catch (UnsupportedEncodingException ex) {
						logger.warn("Unable to decode authentication data with "+Config.getCharaterEncoding(), ex);
					}
				}
			}
		}
		return host;
	}
	
	private String getUrlWithCorrectAuth() {
		if (this.getHost() != null && this.getHost().length() > 0
				&& this.getTransport() != null
				&& !this.getTransport().equalsIgnoreCase(AbstractHgScmProvider.TRANSPORT_FILE)) {
			return generateUrlWithAuth();
		}

		if (this.getTransport().equalsIgnoreCase(AbstractHgScmProvider.TRANSPORT_FILE)) {
			return this.getTransport() + "://" + this.getPath();
		}

		return this.getPath();
	}	

	/**
	 * Generate a correct encoded URL.
	 * 
	 * @return URL
	 */
	private String generateUrlWithAuth() {
		// The placeholder marks where credentials go. For user "bob" and password "p w", it
		// becomes "bob[...]@" and then "bob:p+w@", because URLEncoder turns the space into '+'. A
		// leftover placeholder is removed below.
		String replIndicator = "[...]";
		String output = this.getTransport() + "://" + replIndicator + this.getHost();
		
		if (this.getUser() != null) {
			try {
				// http[s]://user[:pwd]@host/hgpath
				output = output.replace(replIndicator, URLEncoder.encode(this.getUser(), Config.getCharaterEncoding()) + replIndicator + "@");
				if (this.getPassword() != null) {
					output = output.replace(replIndicator, ":" + URLEncoder.encode(this.getPassword(), Config.getCharaterEncoding()));
				}
			} catch (UnsupportedEncodingException ex) {
				logger.warn("Unable to encode authentication data with " + Config.getCharaterEncoding(), ex);
			}
		}
		output = output.replace(replIndicator, "");
		// Any port from 0 upward is appended, so only -1 means "no port" here.
		if (this.getPort() > -1) {
			output += ":" + String.valueOf(this.getPort());
		}
		if (this.getPath() != null) {
			output += this.getPath();
		}
		
		return output;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * Create String with merged up data from this provider.
	 */
	public String toString(boolean stripProviderSpecificPrefix) {
		// A true argument prepends "hg:" to the URL; false returns the URL alone.
		StringBuffer sb = new StringBuffer(stripProviderSpecificPrefix ? (this.providerSpecificPrefix + this.providerSpecificDelimiter) : "");
		sb.append(getUrlWithCorrectAuth());

		return sb.toString();
	}

}
