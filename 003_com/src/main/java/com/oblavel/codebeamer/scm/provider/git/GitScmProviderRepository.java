/*
 * Holds a parsed git repository location (transport, host, port, user and path) together with a
 * list of URL pieces whose concatenation is what toString returns. One constructor parses a full
 * URL string; the other assembles the location from separate parts. Both fill host, user and port
 * only for non-local transports and use port 9418 when none is usable. stripUserNameFromHost moves
 * a "user@" prefix out of the host.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;
import com.oblavel.codebeamer.scm.provider.git.AbstractGitScmProvider.GitTransportType;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class GitScmProviderRepository extends ScmProviderRepositoryWithHost {
	/**
	 * Used when a port is missing, negative or non-numeric.
	 */
	public static int DEFAULT_PORT = 9418;

	private AbstractGitScmProvider.GitTransportType protocol = GitTransportType.FILE;

	private String path = null;

	private List<String> repositoryURL = null;

	public GitScmProviderRepository(String url) throws MalformedURLException {
		parseURL(url);
	}

	public GitScmProviderRepository(String path, String protocol, String user, String password, String host, int port) {
		repositoryURL = new ArrayList<String>();
		this.protocol = GitTransportType.findByTypeName(protocol);
		repositoryURL.add(protocol);
		repositoryURL.add("://");
		if (!this.protocol.isLocal()) {
			this.setUser(user);
			this.setPassword(password);
			// Host "bob@h" with no user sets the user to "bob"; with a user given, the host's user
			// part is dropped and the given user kept.
			this.setHost(stripUserNameFromHost(host, user == null));
			if (this.getUser() != null) {
				repositoryURL.add(this.getUser());
				repositoryURL.add("@");
			}
			repositoryURL.add(this.getHost());
			repositoryURL.add(":");
			this.setPort(port < 0 ? DEFAULT_PORT : port);
			repositoryURL.add(String.valueOf(this.getPort()));
			repositoryURL.add("/");
		}
		// A blank path is stored as null, while the URL pieces keep the path as passed.
		setPath(StringUtils.trimToNull(path));
		repositoryURL.add(path);
	}

	protected void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String getProtocolName() {
		return protocol.getTypeName();
	}

	public GitTransportType getProtocolType() {
		return protocol;
	}

	protected void setProtocol(GitTransportType protocol) {
		this.protocol = protocol;
	}

	/**
	 * Splits at the first "@"; a host without "@", or null, comes back unchanged.
	 */
	private String stripUserNameFromHost(String host, boolean updateUser) {
		if (StringUtils.contains(host, "@")) {
			String auth = StringUtils.substringBefore(host, "@");
			host = StringUtils.substringAfter(host, "@");
			if (updateUser) {
				setUser(auth);
			}
		}

		return host;
	}

	private void parseURL(String URL) throws MalformedURLException {
		if (repositoryURL == null) {
			repositoryURL = new ArrayList<String>();
		}

		// The text before the first "://" names the transport; only an empty scheme, as in
		// "://srv/r", falls back to file.
		String protocolName = StringUtils.defaultIfEmpty(StringUtils.substringBefore(URL, "://"), GitTransportType.FILE.getTypeName());

		setProtocol(GitTransportType.findByTypeName(protocolName));
		repositoryURL.add(getProtocolName());

		// Without "://" nothing follows, so the URL is rejected here.
		String fullPath = StringUtils.trimToEmpty(StringUtils.substringAfter(URL, "://"));
		if (StringUtils.isEmpty(fullPath)) {
			throw new MalformedURLException("Invalid or no host given.");
		} else {
			repositoryURL.add("://");
		}

		if (protocol.isLocal()) {
			setPath(fullPath);
			repositoryURL.add(getPath());
		} else {
			String fullHost = StringUtils.substringBefore(fullPath, "/");
			repositoryURL.add(fullHost);
			repositoryURL.add("/");
			setPath(StringUtils.substringAfter(fullPath, "/"));
			repositoryURL.add(getPath());

			// The last ':' after any userinfo in the authority splits off the port; "h:abc" or "h:0"
			// fall back to the default port.
			String checkPort = StringUtils.trimToNull(StringUtils.substringAfterLast(StringUtils.substringAfterLast("@" + fullHost, "@"), ":"));
			if (checkPort != null) {
				int convertedPort = NumberUtils.toInt(checkPort);
				setPort(convertedPort > 0 ? convertedPort : DEFAULT_PORT);
				// The port is cut off before the user part is stripped.
				fullHost = StringUtils.substringBeforeLast(fullHost, ":");
			} else {
				setPort(DEFAULT_PORT);
			}

			// Parsing always takes the user from the URL's userinfo when present.
			setHost(stripUserNameFromHost(fullHost, true));
		}
	}

	@Override
	public String toString() {
		if (repositoryURL != null) {
			StringBuffer url = new StringBuffer();
			for (String part : repositoryURL) {
				url.append(part);
			}

			return url.toString();
		}

		return protocol.getTypeName() + "://" + path;
	}
}
