package com.oblavel.codebeamer.scm.provider.svn;

import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.net.MalformedURLException;

/**
 * Subversion repository given by its url; the protocol, host and port are read from the url.
 */
public abstract class SvnScmProviderRepository extends ScmProviderRepositoryWithHost {
	private final String url;

	public SvnScmProviderRepository(String url, String user, String password) throws ScmRepositoryException {
		this.url = url;
		try {
			// An unparsable url fails the construction with ScmRepositoryException, before the
			// user or password is applied.
			parseURL(url);
		} catch (MalformedURLException ex) {
			throw new ScmRepositoryException(ex);
		}
		if (user != null) {
			setUser(user);
		}
		if (password != null) {
			setPassword(password);
		}
	}

	/**
	 * @return the url of the repository as given
	 */
	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return url;
	}
}
