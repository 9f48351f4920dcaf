/*
 * Shared git behaviour for an executable-based provider: it reports the type "git" and the
 * metadata name ".git". It builds "scm:git:..." URLs from stored repository settings and parses
 * the scheme-specific part back into a GitScmProviderRepository. getScmURL chooses a transport and
 * hands every setting to makeScmUrl. makeProviderScmRepository picks a parser from the URL's
 * leading scheme text.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.net.MalformedURLException;

import org.apache.commons.lang.StringUtils;

abstract public class AbstractGitScmProvider extends AbstractExeScmProvider {

	/**
	 * Each constant pairs the scheme text used in URLs with whether the transport carries no host,
	 * user or port; only FILE is local.
	 */
	public enum GitTransportType {
		GIT("git", false), 
		HTTP("http", false),
		HTTPS("https", false),
		FILE("file", true), 
		SSH("ssh", false);
		
		private String typeName = null;
		private boolean local = false;

		public String getTypeName() {
			return typeName;
		}

		public boolean isLocal() {
			return local;
		}

		/**
		 * Matches the scheme text exactly and case-sensitively, so "SSH", "ftp" or null all give
		 * null.
		 */
		public static GitTransportType findByTypeName(String findName) {
			if (findName != null) {
				GitTransportType[] types = values();

				for (GitTransportType type : types) {
					if (findName.equals(type.getTypeName())) {
						return type;
					}
				}
			}

			return null;
		}

		GitTransportType(String typeName, boolean local) {
			this.typeName = typeName;
			this.local = local;
		}
	}

	public String getScmSpecificFilename() {
		return ".git";
	}

	public String getScmType()
	{
		return "git";
	}

	@Override
	public boolean isManageable() {
		return true;
	}

	public boolean canImportDump() {
		return true;
	}

	public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
		// A missing port becomes -1, and makeScmUrl appends only ports above zero.
		int port = repository.getPort() == null ? -1 : repository.getPort().intValue();
		String transport = null;
		if (repository.getProtocol() != null) {
			transport = repository.getProtocol();
		} else if (StringUtils.contains(repository.getRepositoryURL(), "://")) {
			transport = StringUtils.substringBefore(repository.getRepositoryURL(), "://");
		} else {
			transport = GitTransportType.FILE.getTypeName();
		}

		return makeScmUrl(repository.getRepositoryURL(), transport, repository.getUser(), repository.getPassword(), repository.getHost(), port, includeModuleName ? repository.getSourcePackage() : null);
	}

	public String makeScmUrl(String repository, String protocol, String username, String password, String host, int port, String module) {
		// Backslashes become slashes so Windows paths fit URL form, and a blank repository becomes
		// null.
		repository = StringUtils.replace(StringUtils.trimToNull(repository), "\\", "/");
		username = StringUtils.trimToNull(username);
		// Credentials are written only when both username and password are non-blank.
		if (StringUtils.isBlank(password)) {
			password = null;
		}

		GitTransportType type = GitTransportType.findByTypeName(protocol);
		if (type != null && (type.equals(GitTransportType.HTTP) || type.equals(GitTransportType.HTTPS) || type
				.equals(GitTransportType.GIT))) {
			// http, https and git transports need a host, so a blank one becomes "localhost"; ssh
			// and file keep the host as given.
			host = StringUtils.defaultIfEmpty(StringUtils.trimToNull(host), "localhost");
		}

		char separator = ':';
		StringBuffer buffer = new StringBuffer("scm:");
		buffer.append(getScmType());
		buffer.append(separator);
		if (protocol.length() > 0 && !StringUtils.startsWith(repository, protocol)) {
			buffer.append(protocol);
			buffer.append(separator);
			buffer.append("//");

			if (!type.isLocal()) {
				if (username != null && password != null) {
					buffer.append(username);
					buffer.append(separator);
					buffer.append(password);
					buffer.append('@');
				}
				if (host != null) {
					buffer.append(host);
				}
				if (port > 0) {
					buffer.append(separator);
					buffer.append(port);
				}
			}
		}
		buffer.append(repository);

		return buffer.toString();
	}

	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
	}


	public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
		if (scmSpecificUrl.length() == 0) {
			throw new ScmRepositoryException("Invalid SCM URL");
		}

		// Backslashes become slashes before the scheme is tested.
		scmSpecificUrl = scmSpecificUrl.replace('\\', '/');

		try {
			if (scmSpecificUrl.startsWith(GitTransportType.FILE.getTypeName())) {
				String path = scmSpecificUrl.substring((GitTransportType.FILE.getTypeName() + "://").length());
				ScmProviderRepository repository = new GitScmProviderRepository(path, GitTransportType.FILE.getTypeName(), null, null, null, -1);
				return repository;
			} else if (scmSpecificUrl.startsWith(GitTransportType.GIT.getTypeName()) || scmSpecificUrl.startsWith(GitTransportType.HTTP.getTypeName()) || scmSpecificUrl
					.startsWith(GitTransportType.HTTPS.getTypeName())) {
				// Strings starting with "git", "http" or "https" are parsed whole; "ssh" matches
				// none of these tests and reaches the final exception.
				ScmProviderRepository repository = new GitScmProviderRepository(scmSpecificUrl);
				return repository;
			}
		} catch (MalformedURLException urlEx) {
			// The parser raises MalformedURLException when nothing follows "://".
			throw new ScmRepositoryException(urlEx);
		}

		throw new ScmRepositoryException("Invalid SCM URL or protocol not supported");
	}
}
