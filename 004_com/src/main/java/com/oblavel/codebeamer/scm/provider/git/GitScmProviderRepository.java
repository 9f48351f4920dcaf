package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;
import com.oblavel.codebeamer.scm.provider.git.AbstractGitScmProvider.GitTransportType;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Parsed form of a Git repository URL; repositoryURL keeps the pieces so toString can rebuild the
 * URL.
 */
public class GitScmProviderRepository extends ScmProviderRepositoryWithHost {
	public static int DEFAULT_PORT = GitTransportType.GIT.getDefaultPort();
	
	// repository properties
	private GitTransportType protocol = GitTransportType.FILE;
	private String path = null;
	private List<String> repositoryURL = null;

	/**
	 * Constructs repository from string
	 * <p>
	 * @param url remote repository URL
	 * @throws MalformedURLException 
	 */
	public GitScmProviderRepository(String url) throws MalformedURLException {
		parseURL(url);
	}
	
	/**
	 * Constructs repository from parameters.
	 * <p>
	 * @param path path part of remote repository URL
	 * @param protocol protocol part of remote repository URL
	 * @param user user part of remote repository URL
	 * @param password password part of remote repository URL
	 * @param host host part of remote repository URL
	 * @param port port part of remote repository URL
	 */
	public GitScmProviderRepository(String path, String protocol, String user, String password, String host, int port) {
		repositoryURL = new ArrayList<String>();
		this.protocol = GitTransportType.findByTypeName(protocol);
		
		repositoryURL.add(protocol); // protocol
		repositoryURL.add("://");
		// Local transports get no user, host or port; the URL is just protocol, "://" and path.
		if (!this.protocol.isLocal()) {		
			setUser(user);
			if (user != null) {
				repositoryURL.add(user); // user
				repositoryURL.add("@");
			}
			setPassword(password);
			setHost(stripUserNameFromHost(host, user == null)); // host
			repositoryURL.add(getHost());
			repositoryURL.add(":");
			// A port of zero or less keeps the inherited default port.
			if (port > 0) {
				setPort(port); // port
			}
			repositoryURL.add(String.valueOf(getPort()));
			repositoryURL.add("/");
		}
		setPath(StringUtils.trimToNull(path)); // path
		// Appends the untrimmed path, so toString can differ from getPath when the path has
		// surrounding spaces.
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

	private void parseURL (String URL) throws MalformedURLException {
		// initializing URL representation
		if (repositoryURL == null) {
			repositoryURL = new ArrayList<String>();
		}
		
		// parse protocol
		String protocolName = StringUtils.defaultIfEmpty(StringUtils.substringBefore(URL, "://"), GitTransportType.FILE.getTypeName());
		setProtocol(GitTransportType.findByTypeName(protocolName));
		repositoryURL.add(getProtocolName()); // protocol

		// parse authority component
		String fullPath = StringUtils.trimToEmpty(StringUtils.substringAfter(URL, "://"));
		// Throws when nothing follows "://", including a URL that has no "://" at all.
		if (StringUtils.isEmpty(fullPath)) {
			throw new MalformedURLException("Invalid or no host given.");
		}
		repositoryURL.add("://");
		
		if (protocol.isLocal()) {
			setPath(fullPath); // path
			repositoryURL.add(getPath());
		} else {
			String fullHost = StringUtils.substringBefore(fullPath, "/");
			repositoryURL.add(fullHost); // host & port
			repositoryURL.add("/");
			setPath(StringUtils.substringAfter(fullPath, "/")); // path
			repositoryURL.add(getPath());
			
			// separate port from the host string
			String checkPort = StringUtils.trimToNull(StringUtils.substringAfterLast(fullHost, ":"));
			if (checkPort != null && !StringUtils.contains(checkPort, "@")) {
				int convertedPort = NumberUtils.toInt(checkPort);
				if (convertedPort > 0) {
					setPort(convertedPort);
				}
				fullHost = StringUtils.substringBeforeLast(fullHost, ":");
			}
			
			// set host name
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
