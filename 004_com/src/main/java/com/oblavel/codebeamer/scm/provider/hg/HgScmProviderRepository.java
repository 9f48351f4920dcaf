/*
 * Holds a Mercurial repository location as transport, user, password, host, port and path, and
 * renders it back as a URL string. One constructor takes the parts separately, strips any
 * "user:password@" prefix from the host, and builds a java.net.URL only for http and https. The
 * other constructor parses a complete URL and decodes its user info. getUrlWithCorrectAuth
 * reassembles the string with URL-encoded credentials, and toString and getCloneUrl expose that
 * result.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;
import com.oblavel.codebeamer.utils.Common;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class represents a Mercurial repository most general case with all URL variants
 *
 */
public class HgScmProviderRepository extends ScmProviderRepositoryWithHost {

	private static Logger logger = Logger.getLogger(HgScmProviderRepository.class);

	private final String providerSpecificPrefix = "hg";
	private final String providerSpecificDelimiter = ":";
 
	private URL repositoryURL = null;
	private String transport = ""; //$NON-NLS-1$
	private String  hgPath;

	public HgScmProviderRepository(String hgPath, String transport, String user, String password, String host) throws MalformedURLException {
		this(hgPath, transport, user, password, host, -1);
	}

	public HgScmProviderRepository(String hgPath, String transport, String user, String password, String host, int port) throws MalformedURLException {
		// A null transport becomes empty, so the equalsIgnoreCase checks below cannot fail on
		// null.
		this.transport = transport == null ? "" : transport; //$NON-NLS-1$
		setUser(user);
		setPassword(password);
		// Credentials embedded in the host are taken over only when no user was given; otherwise
		// they are dropped along with the prefix.
		setHost(stripUserNameFromHost(host, (user==null)));
		setPort(port);
		this.hgPath = StringUtils.trimToNull(hgPath);
		
		// Any other transport, such as ssh, file or empty, leaves repositoryURL null.
		if (this.transport.equalsIgnoreCase(AbstractHgScmProvider.TRANSPORT_HTTP) || this.transport.equalsIgnoreCase(AbstractHgScmProvider.TRANSPORT_HTTPS)) {
			String urlPath = this.hgPath == null ? "" : this.hgPath; //$NON-NLS-1$
			repositoryURL = new URL(transport, getHost(), port, urlPath);

			// Checked only when assertions are enabled: URL must keep each part exactly as given.
			assert (repositoryURL.getProtocol().equals(transport));
			assert (repositoryURL.getHost().equals(getHost()));
			assert (repositoryURL.getPort() == port);
			assert (repositoryURL.getFile().equals(urlPath));
		}
	}	

	public HgScmProviderRepository(String url) throws MalformedURLException {		
		repositoryURL = new URL(url);
		this.transport = repositoryURL.getProtocol();
		if(repositoryURL.getUserInfo()!=null) {
			// User info is split at its first colon, so "u%40x:p" gives user "u@x" and password
			// "p". With no colon, or one at position 0, the whole user info becomes the user,
			// undecoded.
			int pwdPos = repositoryURL.getUserInfo().indexOf(':');
			if(pwdPos>0) {
				try {
					setUser(URLDecoder.decode(repositoryURL.getUserInfo().substring(0, pwdPos), Config.getCharaterEncoding()));
					setPassword(URLDecoder.decode(repositoryURL.getUserInfo().substring(pwdPos+1), Config.getCharaterEncoding()));
				} catch (UnsupportedEncodingException ex) {
					logger.warn("Unable to decode authentication data with " + Config.getCharaterEncoding(), ex);
				}
			} else {
				setUser(repositoryURL.getUserInfo());
			}
		}
		setHost(repositoryURL.getHost());
		// URL.getPort returns -1 when no port is named, matching the default of the parts
		// constructor.
		setPort(repositoryURL.getPort());
		this.hgPath = StringUtils.trimToNull(repositoryURL.getFile());
	}

	public String getTransport() {
		return this.transport;
	}

	public String getPath() {
		return this.hgPath;
	} 

	private String stripUserNameFromHost(String host, boolean updateUser) {
		if (host != null) {
			int authEndPos = host.indexOf('@');
			if (authEndPos > 0) {
				String auth = host.substring(0, authEndPos);
				host = host.substring(authEndPos + 1);
				if (updateUser) {
					// Example: "u:p@h" gives host "h", user "u" and password "p". "u@h" gives an
					// empty password because the suffix after the missing colon is empty. A
					// leading "@" leaves the host unchanged.
					String encodedPassword = auth.substring((auth.indexOf(':')>0 ? auth.indexOf(':') : auth.length()));
					String encodedUser = auth.substring(0, (auth.length()-encodedPassword.length()));
					try {
						setUser(URLDecoder.decode(encodedUser, Config.getCharaterEncoding()));
						setPassword(URLDecoder.decode(StringUtils.removeStart(encodedPassword, ":"), Config.getCharaterEncoding()));
					} catch (UnsupportedEncodingException ex) {
						logger.warn("Unable to decode authentication data with " + Config.getCharaterEncoding(), ex);
					}
				}
			}
		}
		return host;
	}

	private String getUrlWithCorrectAuth() {
		if (getHost()!=null && getHost().length()>0 && getTransport()!=null && !getTransport().equalsIgnoreCase(AbstractHgScmProvider.TRANSPORT_FILE)) {
			// The placeholder marks where credentials go. User u with password p becomes "u:p@", a
			// user alone becomes "u@", and with no user the placeholder is simply removed.
			String replIndicator = "[...]";
			String output = getTransport() + "://" + replIndicator + this.getHost();
			if (getUser() != null) {
				try {
					output = output.replace(replIndicator, URLEncoder.encode(getUser(), Config.getCharaterEncoding()) + replIndicator + "@");
					if (getPassword()!=null) {
						output = output.replace(replIndicator, (":" + URLEncoder.encode(getPassword(), Config.getCharaterEncoding())));
					}
				} catch (UnsupportedEncodingException ex) {
					logger.warn("Unable to encode authentication data with " + Config.getCharaterEncoding(), ex);
				}
			}
			//Strip out residual replacement
			output = output.replace(replIndicator,"");
			// A port of -1 means none and is left out.
			if (getPort() > -1) {
				output += ":" + String.valueOf(getPort());
			}
			if (getPath()!=null) {
				output += getPath();
			}
			return output;
		} else if (getTransport().equalsIgnoreCase(AbstractHgScmProvider.TRANSPORT_FILE)) {
			return getTransport() + "://" + getPath();
		} else {
			return getPath();
		}
	}

	/**
	 * Returns the URL of the repository with the format '[mercurial transport '://'] '[user [':' password] '@'] [host [':' port]] [path]'
	 * or in case of no transport if local repository '[path]'
	 */
	@Override
	public String toString() {
		return this.toString(false);
	}

	/**
	 * Returns the URL of the repository, optionally prefixed with 'hg:'. <br>
	 * 
	 * @param stripProviderSpecificPrefix - whether to prepend the 'hg:' prefix to the url
	 */
	private String toString(boolean stripProviderSpecificPrefix) {
		// toString() passes false, so its output carries no "hg:" prefix.
		StringBuffer sb = new StringBuffer(stripProviderSpecificPrefix ? "hg:" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(this.getUrlWithCorrectAuth());		
		return sb.toString();
	} 

	/**
	 * Format here is acceptible for the clone command
	 */
	public String getCloneUrl() {
		String url = null;
		if (getTransport().equalsIgnoreCase(AbstractHgScmProvider.TRANSPORT_FILE)) {		
			url = getTransport() + "://" + (Common.isWinPlatform() ? "/" : "") + getPath();
		} else {
			url = this.toString();
		}
		return url;
	}

}
