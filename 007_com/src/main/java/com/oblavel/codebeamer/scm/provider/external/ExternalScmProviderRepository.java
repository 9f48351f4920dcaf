/*
 * Represents where an external SCM repository lives, either parsed from one URL string or built
 * from separate path, protocol, credential, host and port values passed to the host-aware base
 * class.
 */
package com.oblavel.codebeamer.scm.provider.external;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;

import java.net.MalformedURLException;

/**
 * ScmProviderRepository for external scm repositories.
 */
public class ExternalScmProviderRepository extends ScmProviderRepositoryWithHost {

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.scm.provider.ScmProviderRepository#getProvider()
     */
    @Override
    public String getProvider() {
        // The provider name is the external constant of the repository type enum, so every
        // instance reports the same provider.
        return ScmRepositoryType.external.name(); 
    }

    /**
     * Parsing runs inside the constructor, so a malformed URL makes construction throw and no
     * instance is returned.
     */
    public ExternalScmProviderRepository(final String url) throws MalformedURLException {
        parseURL(url);
    }

    public ExternalScmProviderRepository(final String path, final String protocol, final String user, final String password, final String host, final int port) {
        super(path, protocol, user, password, host, port);
    }
    
    @Override
    public String toString() {
        // The text form is the URL from the inherited getUrl with its flag set to true.
        return getUrl(true);
    }
}
