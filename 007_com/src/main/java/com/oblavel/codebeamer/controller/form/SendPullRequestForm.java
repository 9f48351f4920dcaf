/*
 * Holds a pull request to be sent plus a map of integrators to notify, both created non-null; the
 * two @AssertTrue getters make bean validation reject a request whose name or description is
 * blank, reporting the given message keys.
 */
package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;

public class SendPullRequestForm {

	@NotNull
	private ScmPullRequestDto pullRequest = new ScmPullRequestDto();

	/**
	 * No setter exists, so callers change this map through the reference the getter returns.
	 */
	private Map<Integer, Boolean> integratorsToNotify = new HashMap<Integer, Boolean>();

	public ScmPullRequestDto getPullRequest() {
		return pullRequest;
	}

	public void setPullRequest(ScmPullRequestDto pullRequest) {
		this.pullRequest = pullRequest;
	}

	public Map<Integer, Boolean> getIntegratorsToNotify() {
		return integratorsToNotify;
	}

	@AssertTrue(message = "{pullRequest.noName.error}")
	public boolean isNameValid() {
		// A null, empty or whitespace-only name such as "  " makes this false.
		return StringUtils.isNotBlank(pullRequest.getName());
	}

	@AssertTrue(message = "{pullRequest.noDescription.error}")
	public boolean isDescriptionValid() {
		return StringUtils.isNotBlank(pullRequest.getDescription());
	}
}
