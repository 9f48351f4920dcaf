package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.config.CharacterEncodingConfig;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * SCM Provider Repository with Host and HTTP URLs.
 */
public abstract class ScmProviderRepositoryWithHost extends ScmProviderRepository {

	/**
	 * Log4j logger shared by all subclasses; used only to warn when auth data cannot be URL
	 * encoded or decoded.
	 */
	private static final Logger logger = Logger.getLogger(ScmProviderRepositoryWithHost.class);

	private String host;
	/**
	 * -1 means no explicit port; getUrl adds a port only when it is above zero.
	 */
	private int port = -1;
	private String privateKey;
	private String passphrase;

	/**
	 * A repository built with the no-arg constructor starts as a local file repository, so getUrl
	 * writes no host or auth until a protocol is set.
	 */
	private AbstractScmProvider.TransportType protocol = AbstractScmProvider.TransportType.FILE;
	private String path = null;

	public ScmProviderRepositoryWithHost() {
		super();
	}

	/**
	 * The protocol is resolved first because every later step branches on whether it is local.
	 */
	public ScmProviderRepositoryWithHost(String path, String protocol, String user, String password, String host, int port) {
		// path must be set in all cases even if it is empty
		setProtocol(AbstractScmProvider.TransportType.findByTypeName(protocol));

		// User and password are kept only for remote protocols; a local protocol clears both.
		if (!getProtocol().isLocal()) {
            if (StringUtils.isNotBlank(user)) {
                setUser(user);

	        	// If the protocol is SSH, then password must be the private key which is set later
                if (!AbstractScmProvider.TransportType.SSH.equals(getProtocol())) {
                	setPassword(password);
                }
			}

			// Any "user@" prefix is removed from the host; the user and password in it replace the
			// fields only when no user argument was passed (null, not blank).
			setHost(stripUserNameFromHost(host, user == null /* override user name when no username is provided */));

			//set port if port is given
			if (port > 0) {
	            setPort(port);
			}
		} else {
			setUser(null);
			setPassword(null);
		}

		// A blank path is stored as null, which getUrl writes as empty; parseURL stores ""
		// instead.
		setPath(StringUtils.trimToNull(path));
	}

	public String getHost() {
		return host;
	}

	public ScmProviderRepositoryWithHost setHost(String host) {
		// Blank hosts are stored as null, so getHost never returns an empty string.
		this.host = StringUtils.trimToNull(host);
		return this;
	}

	public int getPort() {
		return port;
	}

	public ScmProviderRepositoryWithHost setPort(int port) {
		this.port = port;
		return this;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
        // Blank keys are stored as null, so callers only need a null check.
        this.privateKey = StringUtils.isBlank(privateKey) ? null : privateKey;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
        // Blank passphrases are stored as null, like the private key.
        this.passphrase = StringUtils.isBlank(passphrase) ? null : passphrase;
	}

	public final AbstractScmProvider.TransportType getProtocol() {
		return protocol;
	}

	public final String getPath() {
		return path;
	}

	protected ScmProviderRepositoryWithHost setProtocol(AbstractScmProvider.TransportType protocol) {
		this.protocol = protocol;
		return this;
	}

	protected final void setPath(String path) {
		this.path = path;
	}

	/**
	 * Parse SCM URL to construct this SCM repository.
	 *
	 * @param theUrl URL of SCM repository
	 * @throws MalformedURLException
	 */
	protected void parseURL(String theUrl) throws MalformedURLException {
		String protocolName = StringUtils.defaultIfEmpty(StringUtils.substringBefore(theUrl, "://"), AbstractScmProvider.TransportType.FILE.getTypeName());
		setProtocol(AbstractScmProvider.TransportType.findByTypeName(protocolName));

		// For a URL without "://" substringAfter gives "", so the exception below is thrown.
		String fullPath = StringUtils.trimToEmpty(StringUtils.substringAfter(theUrl, "://"));
		if (StringUtils.isEmpty(fullPath)) {
			throw new MalformedURLException("Invalid or no host given.");
		}

		// Local URLs keep everything after "://" as the path and drop any auth data.
		if (protocol.isLocal()) {
			setUser(null);
			setPassword(null);
			setPath(fullPath);
		} else {
			String repoHost =	null;
			// Any '@' is taken as the end of the user info, even one inside the path.
			int off = fullPath.indexOf('@');
			if (off != -1) {
				String userNameAndPassword = fullPath.substring(0, off);
				try {
					// The user is the part before the first ':', or all of the user info when
					// there is no ':'. Example: "bob:pw%40x" gives user "bob".
					String user = StringUtils.substringBefore(userNameAndPassword, ":");

					// substringBefore returns null only for null input, so this branch always
					// decodes.
					setUser(user == null ? null : URLDecoder.decode(user, getCharacterEncoding()));
					// If the protocol is SSH, then password must be the private key which is set later
					if (!AbstractScmProvider.TransportType.SSH.equals(protocol)) {
						// An empty password such as "bob:@host" becomes null rather than "".
						String pwd = StringUtils.trimToNull(StringUtils.substringAfter(userNameAndPassword, ":"));
						setPassword(pwd == null ? pwd: URLDecoder.decode(pwd, getCharacterEncoding()));
					}
				} catch (UnsupportedEncodingException ex) {
					// On this failure the user and password may be left unset or partly set, and
					// parsing still goes on to the host and path.
					logger.warn("Unable to decode authentication data with " + getCharacterEncoding(), ex);
				}
				// The host is the text between '@' and the first following '/'. Example:
				// "bob@h:8080/r" gives "h:8080".
				repoHost = StringUtils.substringBefore(StringUtils.substringAfter(fullPath, "@"), "/");
			} else {
				setUser(null);
				setPassword(null);
				repoHost = StringUtils.substringBefore(fullPath, "/");
			}

			// The path starts after the first '/' in the whole string, so it must come after any
			// '@'. Example: "bob@h/a/b" gives "a/b"; no '/' gives "".
			off = fullPath.indexOf('/');
			String repoPath = (off != -1) ? fullPath.substring(off + 1, fullPath.length())  : "";
			setPath(repoPath);

			// The port follows the first ':' in the host.
			off = repoHost.indexOf(':');
			if (off != -1) {
				String prt = repoHost.substring(off + 1);
				// toInt returns 0 for text that is not a number, and the check below then keeps
				// the existing port.
				int convertedPort = NumberUtils.toInt(prt);
				if (convertedPort > 0) {
					setPort(convertedPort);
				}

				// The ":port" part is removed even when the port text was not valid.
				repoHost = repoHost.substring(0, off);
			}

			setHost(repoHost);
		}
	}

	public String getUrlWithAuthentication() {
		return getUrl(true);
	}

	public String getUrlWithoutAuthentication() {
		return getUrl(false);
	}

	/**
	 * Compile URL string from object properties.
	 *
	 * @return URL of SCM (provider) in string type.
	 */
	protected String getUrl(final boolean authentication) {
		// Local URLs are only protocol, "://" and path; the host, port and auth are written only
		// for remote protocols.
		StringBuilder url = new StringBuilder(protocol.getTypeName() + "://");

		if (!protocol.isLocal()) {
			// Auth is written only when requested and the user is not blank; the password is added
			// only for HTTP and HTTPS.
			if (authentication && StringUtils.isNotBlank(getUser())) {
				try {
					// Encoding with the configured charset keeps ':', '@' and '/' in credentials
					// from breaking the URL structure.
					String encodedUser = URLEncoder.encode(getUser(), getCharacterEncoding());
					String encodedPassword = (getPassword() == null) ? null : URLEncoder.encode(getPassword(), getCharacterEncoding());

					url.append(encodedUser);

					if (getPassword() != null && (AbstractScmProvider.TransportType.HTTP.equals(protocol) || AbstractScmProvider.TransportType.HTTPS.equals(protocol))) {
						url.append(':');
						url.append(encodedPassword);
					}
					// If encoding throws, the catch below runs and this '@' is not added, though
					// the user may already be in the URL.
					url.append('@');
				} catch (UnsupportedEncodingException e) {
					logger.warn("couldn't encode username and password", e);
				}
			}

			url.append(getHost());

			// The -1 default and other non-positive ports are left out of the URL.
			if (getPort() > 0)	{
				url.append(":");
				url.append(getPort());
			}

			// A remote URL always has '/' after the host, even when the path is empty.
			url.append('/');
		}

		url.append(StringUtils.defaultString(getPath()));

		return url.toString();
	}

	/**
	 * Encoding and decoding both read the current global setting, so a changed setting applies to
	 * both from then on.
	 */
	private String getCharacterEncoding() {
		return CharacterEncodingConfig.getInstance().getCharacterEncoding();
	}

	/**
	 * Each subclass must supply toString; ScmRepository uses it as the initial local path and for
	 * its own equality.
	 */
	@Override
	public abstract String toString();

	/**
	 * Removes leading user name from host with updating the user.
	 */
	protected String stripUserNameFromHost(String _host, boolean updateUser) {
		if (_host != null) {
			int authEndPos = _host.indexOf('@');
			// A host beginning with '@' (index 0) is left unchanged.
			if (authEndPos > 0) {
				String auth = _host.substring(0, authEndPos);
				_host = _host.substring(authEndPos + 1);

				if (updateUser) {
					// The password part is the text from the first ':' on, with the ':' kept; with
					// no ':' it is "". Example: auth "u:p" gives ":p", and the user is "u".
					String encodedPassword = auth.substring((auth.indexOf(':') > 0) ? auth.indexOf(':') : auth.length());
					String encodedUser = auth.substring(0, auth.length() - encodedPassword.length());
					try {
						setUser(URLDecoder.decode(encodedUser, getCharacterEncoding()));
						// Without a ':' this sets the password to "", not null.
						setPassword(URLDecoder.decode(StringUtils.removeStart(encodedPassword, ":"), getCharacterEncoding()));
					} catch (UnsupportedEncodingException ex) {
						logger.warn("Unable to decode authentication data with " + getCharacterEncoding(), ex);
					}
				}
			}
		}

		return _host;
	}

	/**
	 * @return the name of the protocol type backed by this SCM repository, e.g.: http or https
	 */
	public String getProtocolName() {
		return this.protocol.getTypeName();
	}

	/**
	 * @return the protocol type of this provider repository
	 */
	public AbstractScmProvider.TransportType getProtocolType() {
		return this.protocol;
	}

}
