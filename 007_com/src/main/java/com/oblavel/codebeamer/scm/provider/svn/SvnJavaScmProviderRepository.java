/*
 * Holds one Subversion repository location and lazily builds the SVNKit client and authentication
 * managers from its credentials. When a private key is set, authentication uses SSH with the key
 * written to a temporary file. Otherwise it offers password, SSH-with-password and username-only
 * authentications. Every credential setter and setAuthenticationManager calls dispose, which drops
 * both managers and deletes the key file, so the next getter call rebuilds them from the current
 * values.
 */
package com.oblavel.codebeamer.scm.provider.svn;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SvnJavaScmProviderRepository extends SvnScmProviderRepository {
    private SVNClientManager clientManager;
    private SVNURL svnUrl;
    private ISVNAuthenticationManager authenticationManager;
    private File keyFile = null;

    public SvnJavaScmProviderRepository(SVNURL svnUrl, String strUrl) throws ScmRepositoryException {
        super(strUrl, null, null);
        setUser(svnUrl.getUserInfo());
        setPassword(null);
        this.svnUrl = svnUrl;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void setPrivateKey(String privateKey) {
        super.setPrivateKey(privateKey);
        dispose();
    }
    
    /**
     *{@inheritDoc}
     */
    @Override
    public void setPassphrase(String passphrase) {
        super.setPassphrase(passphrase);
        dispose();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void setUser(String user) {
        super.setUser(user);
        dispose();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void setPassword(String password) {
        super.setPassword(password);
        dispose();
    }

    /**
     * Returns the url including an additional path
     */
    protected SVNURL getSvnUrl(String path) throws SVNException {
        // The path is normalised so that "\\trunk\\src\\" becomes "trunk/src" and is joined as
        // getUrl() + "/trunk/src". removeEnd and removeStart drop only one slash each, and a blank
        // path returns the base URL unchanged.
        path = StringUtils.trimToNull(path);
        path = StringUtils.replaceChars(path, '\\', '/');
        path = StringUtils.removeEnd(path, "/");
        path = StringUtils.removeStart(path, "/");
        path = StringUtils.trimToNull(path);
        if (path == null) {
            return svnUrl;
        }
        String url = getUrl() + "/" + path;
        // parseURIEncoded expects an already encoded URL, so characters such as spaces are encoded
        // first.
        url = SVNEncodingUtil.autoURIEncode(url);
        
        return SVNURL.parseURIEncoded(url);
    }

    public SVNURL getSvnURL() {
        return svnUrl;
    }

    public SVNClientManager getClientManager() {
        if (clientManager == null) {
            // Auth storage is disabled so credentials are not cached on disk; the cast assumes
            // SVNWCUtil returns DefaultSVNOptions.
            ISVNOptions options = SVNWCUtil.createDefaultOptions(true);
            ((DefaultSVNOptions) options).setAuthStorageEnabled(false);
            clientManager = SVNClientManager.newInstance(options, getAuthenticationManager());
        }
        return clientManager;
    }

    public void setAuthenticationManager(ISVNAuthenticationManager authenticationManager) {
        // Disposing first drops any client manager built around the previous authentication
        // manager; the given manager is then reused until the next credential change clears it.
        dispose();
        this.authenticationManager = authenticationManager;
    }

    public ISVNAuthenticationManager getAuthenticationManager() {
        SVNAuthentication[] authentications;  
        String user = getUser();
        
        if (authenticationManager == null) {
            // The key branch runs when a private key is set, even if a password is also present.
            if (getPrivateKey() != null) {
                try {
                    keyFile = File.createTempFile("svn", ".key");
                    // Access is first removed for everyone, then read and write are granted to the
                    // owner only.
                    keyFile.setReadable(false, false);
                    keyFile.setReadable(true, true);
                    keyFile.setWritable(false, false);
                    keyFile.setWritable(true, true);

                    FileOutputStream out = new FileOutputStream(keyFile);
                    // The key text is written with the platform default charset.
                    out.write(getPrivateKey().getBytes());
                    out.close();

                    // SSH key authentication uses the repository port and the optional passphrase,
                    // with username-only authentication as the next option.
                    authentications = new SVNAuthentication[] {
                            SVNSSHAuthentication.newInstance(user, keyFile,
                                    getPassphrase() != null ? getPassphrase().toCharArray() : null,
                                    getPort(), false, null, false),
                            SVNUserNameAuthentication.newInstance(user, false, null, false) };
                    this.authenticationManager = new BasicAuthenticationManager(authentications);

                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                // user/password, try also ssh with password and user/password 
                authentications = new SVNAuthentication[] {
                    SVNPasswordAuthentication.newInstance(user, (getPassword() != null ? getPassword().toCharArray() : null), false, null, false),
                    SVNSSHAuthentication.newInstance(user, (getPassword() != null ? getPassword().toCharArray() : null), -1, false, null, false),
                    SVNUserNameAuthentication.newInstance(user, false, null, false) };
                this.authenticationManager = new BasicAuthenticationManager(authentications);
            }

        }
        return authenticationManager;
    }

    /**
     * The finally block clears the client manager even if its dispose throws, so a later
     * getClientManager always builds a fresh one.
     */
    void dispose() {
        if (clientManager != null) {
            try {
                clientManager.dispose();
            } finally {
                clientManager = null;
            }           
        }
        authenticationManager = null;
        if (keyFile != null) {
            keyFile.delete();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getProvider() {
        return ScmRepositoryType.svn.name();
    }


}
