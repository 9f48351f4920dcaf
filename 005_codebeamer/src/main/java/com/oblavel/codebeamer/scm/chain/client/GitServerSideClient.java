/*
 * Runs the Git hook client inside the server: instead of sending the collected push info on, it
 * hands it with the stored servlet request to CommitProcessor. setHttpRequest is expected to run
 * before either send path, since the field stays null until then. The normal path first drops
 * change set dtos that are null or have an empty name, logging a warning for each; sendAndDebug
 * stores the info unfiltered.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.scm.chain.CommitProcessor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GitServerSideClient extends GitClient {

	private static final Logger log = Logger.getLogger(GitServerSideClient.class);

	private HttpServletRequest httpRequest;

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	@Override
	protected String send(ChangeSetInfo info) throws MalformedURLException {
		if (info != null && CollectionUtils.isNotEmpty(info.getChangesets())) {
			List<ScmChangeSetDto> dtos = new ArrayList<ScmChangeSetDto>(info.getChangesets().size());
			for (ScmChangeSetDto dto : info.getChangesets()) {
				if (dto != null && StringUtils.isNotEmpty(dto.getName())) {
					dtos.add(dto);
				} else {
					log.warn("Skip change set dto because hash is missing from name!");
				}
			}
			// The filtered copy replaces the list inside info itself, so the skipped entries are
			// gone for anything else that reads info afterwards.
			info.changesets = dtos;
		}
		return CommitProcessor.getInstance().storeChanges(info, httpRequest);
	}

	@Override
	protected String sendAndDebug(ChangeSetInfo info) throws IOException {
		return CommitProcessor.getInstance().storeChanges(info, httpRequest);
	}

    @Override
    protected boolean useExecutableOnPrePush() {
        return true;
    }
}
