/*
 * Runs the Mercurial client logic inside a servlet request. Both send paths hand the change-set
 * info and the stored HTTP request to the CommitProcessor singleton. setHttpRequest must be called
 * first, or a null request is passed on.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.scm.chain.CommitProcessor;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.http.HttpServletRequest;

public class HgServerSideClient extends HgClient {

	private HttpServletRequest httpRequest;

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	@Override
	protected String send(ChangeSetInfo info) throws MalformedURLException {
		return CommitProcessor.getInstance().storeChanges(info, httpRequest);
	}

	@Override
	protected String sendAndDebug(ChangeSetInfo info) throws IOException {
		return CommitProcessor.getInstance().storeChanges(info, httpRequest);
	}

}
