/*
 * Runs the Mercurial hook client inside the server, handing the collected ChangeSetInfo and the
 * request set through setHttpRequest straight to CommitProcessor on both send paths.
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

	/**
	 * Turns on the post-push check in createPushInfo that returns no commits when the pushed
	 * revision is already on default.
	 */
	@Override
	protected boolean checkRefContainment() {
		return true;
	}
}
