/*
 * Mercurial-specific settings and URL building for an executable-based SCM provider. It reports
 * the type "hg" and the ".hg" marker directory, and turns a repository DTO into an "scm:hg:..."
 * URL string through makeScmUrl. URL validation consists only of building a provider repository
 * from the URL. Relocation is rejected, while dump import and management are reported as
 * available.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractHgScmProvider extends AbstractExeScmProvider {

    public static final String TRANSPORT_HTTP = "http";

    public static final String TRANSPORT_HTTPS = "https";

    public static final String TRANSPORT_FILE = "file";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScmSpecificFilename() {
        return ".hg";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScmType() {
        return "hg";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
        // Validation only tries to build the provider repository and discards it, so any
        // ScmRepositoryException raised while parsing propagates to the caller.
        makeProviderScmRepository(scmSpecificUrl, delimiter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScmURL(final ScmRepositoryDto repository, boolean includeModuleName) {
        // A missing port becomes -1, which makeScmUrl's port>0 check leaves out; a missing
        // protocol becomes "", which drops the transport and credentials part.
        final int port = (repository.getPort()==null ? -1 : repository.getPort());
        final String transport = (repository.getProtocol()==null ? "" : repository.getProtocol());
        return makeScmUrl(repository.getRepositoryURL(), transport, repository.getUser(), repository.getPassword(), repository.getHost(), port, (includeModuleName) ? repository.getSourcePackage() : null);
    }

    public String makeScmUrl(String repository, String transport, final String username, final String password, final String host, final int port, final String module) {
        // fix file paths
        repository = StringUtils.replace(StringUtils.trimToNull(repository), "\\", "/");
        String user = StringUtils.trimToNull(username);
        // The password is not trimmed, so surrounding spaces are kept; only a blank password is
        // treated as absent.
        String pwd = StringUtils.isBlank(password) ? null : password;
        String hostname = host;
        // Only http and https fall back to "localhost"; other transports keep the host as given,
        // and a null host leaves out both host and port.
        if (transport.equalsIgnoreCase(TRANSPORT_HTTP) || transport.equalsIgnoreCase(TRANSPORT_HTTPS)) {
            hostname = StringUtils.defaultIfEmpty(StringUtils.trimToNull(hostname), "localhost");
        }
        char separator = ':';

        StringBuffer buffer = new StringBuffer("scm:");
        buffer.append(getScmType());
        buffer.append(separator);
        if (transport.length()>0) {
            buffer.append(transport);
            buffer.append(separator);
            buffer.append("//");
            // Credentials are written only when both user and password are present, so a user
            // without a password is dropped.
            if (user!=null && pwd!=null) {
                buffer.append(user);
                buffer.append(separator);
                buffer.append(pwd);
                buffer.append('@');
            }
        }
        if (hostname!=null) {
            buffer.append(hostname);
            // The port is written only when a host was written and the port is positive, so both
            // -1 and 0 are omitted.
            if (port>0) {
                buffer.append(separator);
                buffer.append(port);
            }
        }
        buffer.append(repository);
        return buffer.toString();
    }

    /**
     * @see AbstractExeScmProvider#canImportDump()
     */
    @Override
    public boolean canImportDump() {
        return true;
    }

    /**
     * Mercurial does not have a relocate feature.
     */
    @Override
    public void relocate(final ScmRepository repository, final ScmFileSet fileSet, final boolean recursive, final String toURL) {
        /* this operation is not supported */
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isManageable() {
        return true;
    }
}
