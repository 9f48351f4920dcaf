/*
 * Receives change sets sent over Burlap and passes each to a CommitProcessor, along with the HTTP
 * request of the current call. The processor's string result is returned to the caller.
 */
package com.oblavel.codebeamer.scm.chain;

import com.caucho.burlap.server.BurlapServlet;
import com.caucho.services.server.ServiceContext;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetStorage;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This servlet is called by the commit hook, the commit hook passes the changesets in the
 * serialized object form over a Burlap protocol.
 */
public class CommitServlet extends BurlapServlet implements ChangeSetStorage {

	/**
	 * Starts as the shared instance, so store works even when nothing injects a processor.
	 * Autowiring or the setter may replace it.
	 */
	@Autowired
	private CommitProcessor commitProcessor = CommitProcessor.getInstance();

	/**
	 * Process the commit.
	 * 
	 * @see com.oblavel.codebeamer.scm.chain.client.ChangeSetStorage#store(com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo)
	 */
	@Override
	public String store(ChangeSetInfo commitInfo) {
		return commitProcessor.storeChanges(commitInfo, getHttpRequest());
	}
	
	private HttpServletRequest getHttpRequest() {
		// Reads the request of the Burlap call being served, so this is meaningful only while
		// store runs.
		return (HttpServletRequest) ServiceContext.getContextRequest();
	}

	/**
	 * @param commitProcessor the commitProcessor to set
	 */
	public void setCommitProcessor(CommitProcessor commitProcessor) {
		this.commitProcessor = commitProcessor;
	}
}
