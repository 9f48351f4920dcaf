/*
 * Supplies the Mercurial-specific parts shared by the Mercurial SCM providers: the metadata
 * directory name, the scm type, and the building of "scm:hg:" URLs from repository settings.
 * getScmURL unpacks a repository DTO and hands its fields to makeScmUrl. validateScmUrl validates
 * by trying to build a provider repository and letting any ScmRepositoryException propagate.
 * Default pull and push URLs come from the Mercurial configuration when validateUrls accepts them;
 * otherwise they are derived from the server host name. cleanCurrentBookmark deletes the
 * current-bookmark file from a working copy's .hg directory.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * This class contains all common static resources shared among Mercurial SCM-provider
 * which are not part of the ScmProvider interface specification.
 *
 * All Mercurial SCM-provider related classes indirectly use this class to retrieve common definitions.
 *
 */
public abstract class AbstractHgScmProvider extends AbstractExeScmProvider {

	public static final String TRANSPORT_HTTP = "http";	
	public static final String TRANSPORT_HTTPS = "https";
	public static final String TRANSPORT_FILE = "file";

	// TODO move to Config?
	private static final String HG_URL_SUFFUX = "/hg/";

	/**
	 * File inside the .hg directory where Mercurial records the active bookmark;
	 * cleanCurrentBookmark deletes it.
	 */
	private static final String CURRENT_BOOKMARK = "bookmarks.current";

	public static final String DEFAULT = "default";

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#getScmSpecificFilename()
	 */
	public String getScmSpecificFilename() {
		return ".hg";  //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#getScmType()
	 */
	public String getScmType() {
		return ScmRepositoryType.hg.name();
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#validateScmUrl(java.lang.String, char)
	 */
	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
		// The built repository is discarded, so the call matters only for the exception it may
		// throw.
		this.makeProviderScmRepository(scmSpecificUrl, delimiter);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#getScmURL(com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto, boolean)
	 */
	public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
		// A null port becomes -1 and a null protocol becomes empty, so makeScmUrl leaves out the
		// port and the transport part.
		int port = repository.getPort() == null ? -1 : repository.getPort();
		String transport = repository.getProtocol() == null ? "" : repository.getProtocol();

		return makeScmUrl(repository.getRepositoryURL(), transport, repository.getUser(), repository.getPassword(), repository.getHost(), port, (includeModuleName ? repository.getSourcePackage() : null));
	}

	public String makeScmUrl(String repository, String transport, String username, String password, String host, int port, String module) {
		// Backslashes become forward slashes, so a Windows path such as C:\repos\a is written as
		// C:/repos/a.
		repository = StringUtils.replace(StringUtils.trimToNull(repository), "\\", "/");
		username = StringUtils.trimToNull(username);

		if(StringUtils.isBlank(password)) {
			password = null;
		}

		// The checks use endsWith rather than equals. For web transports a missing or blank host
		// defaults to localhost.
		if(StringUtils.endsWithIgnoreCase(transport, TRANSPORT_HTTP)
		|| StringUtils.endsWithIgnoreCase(transport, TRANSPORT_HTTPS))
		{
			host = StringUtils.defaultIfEmpty(StringUtils.trimToNull(host), "localhost");
		}

		final char separator = ':';
		StringBuffer buffer = new StringBuffer("scm:");  //$NON-NLS-1$

		buffer.append(getScmType());
		buffer.append(separator);
		if (StringUtils.length(transport) > 0) {
			buffer.append(transport);
			buffer.append(separator);
			buffer.append("//");

			// Credentials are written only when both user and password are non-blank, and only
			// after a transport prefix.
			if(username != null && password != null) {
				buffer.append(username);
				buffer.append(separator);
				buffer.append(password);
				buffer.append('@');
			}
		}

		// With no transport and no host, as for a local path, the result is just scm:hg: followed
		// by the path. The port is written only when it is positive.
		if(host != null) {
			buffer.append(host);
			if(port > 0) {
				buffer.append(separator);
				buffer.append(port);
			}
		}

		buffer.append(repository);

		return(buffer.toString());
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#canImportDump()
	 */
	public boolean canImportDump() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#relocate(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, boolean, java.lang.String)
	 */
	public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isManageable() {
		return true;
	}

	@Override
	public List<String> getDefaultPullUrls() {
		if (validateUrls(Config.getHgConfig().getMrPullUrl())) {
			return Config.getHgConfig().getMrPullUrl();
		} else if (Config.isStartHgServe()) {
			StringBuilder url = new StringBuilder("http://");
			url.append(Config.getLocationURL().getHostName());
			url.append(":");
			url.append(Config.getHgServePort());
			url.append("/");
			return Collections.singletonList(url.toString());
		}
		return Collections.<String>emptyList();
	}

	/**
	 * Returns the configured push URLs, or a default ssh URL if none is configured.
	 */
	@Override
	public List<String> getDefaultPushUrls() {
		if (validateUrls(Config.getHgConfig().getMrPushUrl())) {
			return Config.getHgConfig().getMrPushUrl();
		} else {
			StringBuilder url = new StringBuilder("ssh://");
			url.append(DEFAULT_CB_USERNAME);
			url.append("@");
			url.append(Config.getLocationURL().getHostName());
			url.append(HG_URL_SUFFUX);
			return Collections.singletonList(url.toString());
		}
	}

	@Override
	public String getDefaultBranchOrTag() {
		return "default";
	}

	public void cleanCurrentBookmark(ScmRepository repo) {
		if (repo == null) {
			return;
		}

		// A null repository is ignored. The file is deleted only when it exists as a regular file,
		// and deleteQuietly does not report a failed delete.
		File repoDir = new File(getRepoPath(repo), getScmSpecificFilename());
		File currentBookmarkFile = new File(repoDir, CURRENT_BOOKMARK);
		if (currentBookmarkFile.isFile()) {
			FileUtils.deleteQuietly(currentBookmarkFile);
		}
	}
}
