/*
 * Git flavour of a host-based provider repository. It is built either by parsing a URL or from its
 * separate parts, prints itself as getUrl(true) and reports its provider type as git.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;

import java.net.MalformedURLException;

public class GitScmProviderRepository extends ScmProviderRepositoryWithHost {

  public static int DEFAULT_PORT = AbstractScmProvider.TransportType.GIT.getDefaultPort();

  public GitScmProviderRepository(String url) throws MalformedURLException {
    // Malformed input surfaces as a MalformedURLException thrown by parseURL.
    parseURL(url);
  }

  public GitScmProviderRepository(String path, String protocol, String user, String password, String host, int port) {
    super(path, protocol, user, password, host, port);
  }

  @Override
  public String toString() {
    return getUrl(true);
  }

	@Override
	public String getProvider() {
		return ScmRepositoryType.git.name();
	}  
  
}
