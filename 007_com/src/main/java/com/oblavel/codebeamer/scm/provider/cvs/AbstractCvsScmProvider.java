package com.oblavel.codebeamer.scm.provider.cvs;

import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Base for CVS providers: the SCM url of CVS repositories and the CVS repository made from it.
 * <p>
 * The CVS specific part of the url is
 * <code>method&lt;d&gt;[user[:password]@]host[&lt;d&gt;port]&lt;d&gt;path&lt;d&gt;module</code>, or
 * <code>local&lt;d&gt;path&lt;d&gt;module</code> for a local repository, where &lt;d&gt; is the
 * delimiter, e.g. "pserver|joe@cvs.example|2401|/var/cvs|proj" or ":pserver:joe@cvs.example:/var/cvs:proj".
 */
public abstract class AbstractCvsScmProvider extends AbstractExeScmProvider<ScmRepository> {

	@Override
	public String getScmType() {
		return ScmRepositoryType.cvs.name();
	}

	@Override
	public String getScmSpecificFilename() {
		return "CVS";
	}

	@Override
	public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
		int port = (repository.getPort() == null) ? -1 : repository.getPort().intValue();
		return makeScmUrl(repository.getRepositoryURL(), repository.getProtocol(), repository.getUser(), repository.getPassword(),
				repository.getHost(), port, includeModuleName ? repository.getSourcePackage() : null);
	}

	/**
	 * Builds the url with '|' as delimiter, so paths with ':' (e.g. "C:/cvs") remain intact. A blank
	 * protocol means a local repository.
	 */
	@Override
	public String makeScmUrl(String repository, String protocol, String username, String password, String host, int port, String module) {
		char separator = '|';
		repository = StringUtils.replace(StringUtils.trimToEmpty(repository), "\\", "/");
		protocol = StringUtils.defaultIfEmpty(StringUtils.trimToNull(protocol), CvsScmProviderRepository.LOCAL);
		username = StringUtils.trimToNull(username);
		password = StringUtils.trimToNull(password);

		StringBuilder buffer = new StringBuilder("scm").append(separator).append(getScmType()).append(separator).append(protocol).append(separator);
		if (!CvsScmProviderRepository.LOCAL.equals(protocol)) {
			if (username != null) {
				buffer.append(username);
				if (password != null) {
					buffer.append(':').append(password);
				}
				buffer.append('@');
			}
			buffer.append(StringUtils.trimToEmpty(host)).append(separator);
			if (port > 0) {
				buffer.append(port).append(separator);
			}
		}
		buffer.append(repository);
		if (StringUtils.isNotBlank(module)) {
			buffer.append(separator).append(module.trim());
		}
		return buffer.toString();
	}

	@Override
	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
		makeProviderScmRepository(scmSpecificUrl, delimiter);
	}

	@Override
	public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
		String url = StringUtils.trimToEmpty(scmSpecificUrl);
		if (url.length() > 0 && url.charAt(0) == delimiter) {
			url = url.substring(1);
		}
		String[] tokens = StringUtils.splitPreserveAllTokens(url, delimiter);
		if (tokens.length < 2 || StringUtils.isBlank(tokens[0])) {
			throw new ScmRepositoryException("Invalid CVS SCM URL: <" + scmSpecificUrl + ">");
		}

		String transport = tokens[0];
		if (CvsScmProviderRepository.LOCAL.equals(transport)) {
			return new CvsScmProviderRepository(transport, null, null, null, -1, tokens[1], tokens.length > 2 ? tokens[2] : null);
		}
		if (tokens.length < 3) {
			throw new ScmRepositoryException("Invalid CVS SCM URL, no path: <" + scmSpecificUrl + ">");
		}

		String user = null;
		String password = null;
		String host = tokens[1];
		if (host.indexOf('@') >= 0) {
			String userInfo = StringUtils.substringBeforeLast(host, "@");
			host = StringUtils.substringAfterLast(host, "@");
			user = StringUtils.substringBefore(userInfo, ":");
			password = StringUtils.substringAfter(userInfo, ":");
		}

		// a number after the host is the port, unless it is the last element (the path)
		int next = 2;
		int port = -1;
		if (tokens.length > 3 && NumberUtils.isDigits(tokens[2])) {
			port = NumberUtils.toInt(tokens[2], -1);
			next = 3;
		}
		String path = tokens[next];
		String module = tokens.length > next + 1 ? tokens[next + 1] : null;

		return new CvsScmProviderRepository(transport, user, password, host, port, path, module);
	}

	@Override
	public boolean canImportDump() {
		return false;
	}

	@Override
	public void importDump(File repositoryRoot, File dumpFile, ProgressMonitor progressMonitor) throws ScmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, Object> getProperties(ScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
		return null;
	}
}
