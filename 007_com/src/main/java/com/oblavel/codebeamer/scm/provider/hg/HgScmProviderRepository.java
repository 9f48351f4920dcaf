package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;
import com.oblavel.codebeamer.utils.Common;

import java.net.MalformedURLException;

/**
 * Make easier the representation of a Hg SCM provider repository.
 */
public class HgScmProviderRepository extends ScmProviderRepositoryWithHost {

	/**
	 * Port -1 means no port given.
	 */
	public HgScmProviderRepository(String hgPath, AbstractScmProvider.TransportType protocol, String user, String password, String host) {
        this(hgPath, protocol, user, password, host, -1);
    }

	/**
	 * @param path
	 * @param protocol The protocol; "file" if null
	 * @param user
	 * @param password
	 * @param host
	 * @param port
	 */
	public HgScmProviderRepository(String path, AbstractScmProvider.TransportType protocol, String user, String password, String host,
            int port) {
        // A null protocol is stored as the "file" transport.
        super(path,
            protocol == null ? AbstractScmProvider.TransportType.FILE.getTypeName() : protocol.getTypeName(), user,
            password, host, port);
    }

    /**
     * @param url the URL to parse
     * @throws MalformedURLException
     */
    public HgScmProviderRepository(String url) throws MalformedURLException {
    	parseURL(url);
    }

    @Override
	public String toString() {
    	return getUrl(true);
    }

	public String getCloneUrl() {
		String url = null;
		if (getProtocol() == AbstractScmProvider.TransportType.FILE) {
			url = getProtocolName() + "://" + ((Common.isWinPlatform()) ? "/" : "") + getPath();
		} else {
			url = toString();
		}
		return url;
	}

	@Override
	public String getProvider() {
		return ScmRepositoryType.hg.name();
	}
}
