package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * A bean object which contains the statistics related to incoming & outgoing pull requests.
 */
public class ScmPullRequestStats implements BaseDto {

	/**
	 * Plain counters that start at zero; nothing here keeps them from going negative.
	 */
	private int incomingPendingScmPullRequestCount;

	private int outgoingPendingScmPullRequestCount;

	/**
	 * @return number of pending pull requests on incoming repositories
	 */
	public int getIncomingPendingScmPullRequestCount() {
		return this.incomingPendingScmPullRequestCount;
	}

	public void setIncomingPendingScmPullRequestCount(int incomingPendingScmPullRequestCount) {
		this.incomingPendingScmPullRequestCount = incomingPendingScmPullRequestCount;
	}

	/**
	 * @return number of pending pull requests on outgoing repositories
	 */
	public int getOutgoingPendingScmPullRequestCount() {
		return this.outgoingPendingScmPullRequestCount;
	}

	public void setOutgoingPendingScmPullRequestCount(int outgoingPendingScmPullRequestCount) {
		this.outgoingPendingScmPullRequestCount = outgoingPendingScmPullRequestCount;
	}
}
