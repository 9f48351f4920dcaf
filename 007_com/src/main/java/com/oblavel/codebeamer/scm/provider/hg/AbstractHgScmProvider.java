/*
 * Supplies the Mercurial-specific settings for an executable-based SCM provider: the ".hg"
 * metadata directory name, the "hg" type name, the default branch and revision names, the reserved
 * names and the default pull and push URLs from the Mercurial configuration. It turns repository
 * settings into "scm:hg:..." URLs, and it checks a URL by building a provider repository from it.
 * It can also delete a repository's current-bookmark file inside its metadata directory.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractHgScmProvider extends AbstractExeScmProvider<ScmRepository> {

	private static final String CURRENT_BOOKMARK = "bookmarks.current";

	public static final String DEFAULT = "default";

	public static final String DEFAULT_BRANCH_NAME = DEFAULT;

	public static final String TIP = "tip";

	public static final String LATEST_HG_REV = TIP;

	/**
	 * One shared set holding "default" and "tip". getReservedNames hands out this same instance on
	 * every call.
	 */
	private static final Set<String> reservedNames = new HashSet<String>(Arrays.asList(new String[] { DEFAULT, TIP }));

	@Override
	public String getScmSpecificFilename() {
		return ".hg";
	}

	@Override
	public String getScmType() {
		return ScmRepositoryType.hg.name();
	}

	@Override
	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
		// The built repository is thrown away. The check works by letting
		// makeProviderScmRepository throw ScmRepositoryException when the URL is rejected.
		makeProviderScmRepository(scmSpecificUrl, delimiter);
	}

	@Override
	public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
		// A null port becomes -1, which makeScmUrl treats as "no port" because it appends a port
		// only when it is above zero. A null protocol becomes "", which skips the whole transport
		// and credentials part.
		int port = (repository.getPort() == null) ? -1 : repository.getPort();
		String transport = (repository.getProtocol() == null) ? "" : repository.getProtocol();
		return makeScmUrl(repository.getRepositoryURL(), transport, repository.getUser(), repository.getPassword(), repository.getHost(), port,
				includeModuleName ? repository.getSourcePackage() : null);
	}

	@Override
	public String makeScmUrl(String repository, String transport, String username, String password, String host, int port, String module) {
		// Backslashes become forward slashes, so a Windows path such as "C:\repos\a" is appended
		// as "C:/repos/a".
		repository = StringUtils.replace(StringUtils.trimToNull(repository), "\\", "/");
		username = StringUtils.trimToNull(username);
		if (StringUtils.isBlank(password)) {
			password = null;
		}

		// Only for HTTP or HTTPS transports, a blank host falls back to "localhost". With other
		// transports a null host leaves the host part out entirely.
		if (StringUtils.endsWithIgnoreCase(transport, AbstractScmProvider.TransportType.HTTP.getTypeName()) || StringUtils.endsWithIgnoreCase(transport, AbstractScmProvider.TransportType.HTTPS.getTypeName())) {
			host = StringUtils.defaultIfEmpty(StringUtils.trimToNull(host), "localhost");
		}

		char separator = ':';
		StringBuffer buffer = new StringBuffer("scm:");
		buffer.append(getScmType());
		buffer.append(separator);
		if (StringUtils.length(transport) > 0) {
			buffer.append(transport);
			buffer.append(separator);
			buffer.append("//");

			// Password and Username should be pre-located between transport and host
			if ((username != null) && (password != null)) {
				buffer.append(username);
				buffer.append(separator);
				buffer.append(password);
				buffer.append('@');
			}
		}
		// Without a transport, the host follows "scm:hg:" directly, with no "//".
		if (host != null) {
			buffer.append(host);
			if (port > 0) {
				buffer.append(separator).append(port);
			}
		}

		buffer.append(repository);

		return buffer.toString();
	}

	@Override
	public boolean canImportDump() {
		return true;
	}
	
	@Override
	public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) {
		// Relocating a working copy is not supported for Mercurial and always throws.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isManageable() {
		return true;
	}

	@Override
	public List<String> getDefaultPullUrls() {
		return Config.getHgConfig().getMrPullUrl();
	}

	@Override
	public List<String> getDefaultPushUrls() {
		return Config.getHgConfig().getMrPushUrl();
	}

	@Override
	public String getDefaultBranchOrTag(boolean branch) {
		// Branch requests get "default"; any other request gets "tip".
		return branch ? DEFAULT_BRANCH_NAME : LATEST_HG_REV;
	}

	@Override
	public Set<String> getReservedNames() {
		return reservedNames;
	}

	public void cleanCurrentBookmark(ScmRepository repo) {
		// A null repository is a no-op.
		if (repo==null) {
			return;
		}
		// The target is <repo path>/.hg/bookmarks.current. It is deleted only when it is a regular
		// file, and deleteQuietly hides any failure.
		File repoDir = new File(getRepoPath(repo), getScmSpecificFilename());
		File currentBookmarkFile = new File(repoDir, CURRENT_BOOKMARK);
		if (currentBookmarkFile.isFile()) {
			FileUtils.deleteQuietly(currentBookmarkFile);
		}
	}
}
