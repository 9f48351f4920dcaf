package com.oblavel.codebeamer.chatops;

/**
 * Command parameters holding the workItemId and the maximum number of entries to show.
 */
public class WorkItemIdAndLimitAwareCommandParams extends WorkItemIdAwareCommandParams {
	/**
	 * A primitive, so an unset limit reads 0, not null. No range is checked here.
	 */
	private int limit;

	public WorkItemIdAndLimitAwareCommandParams() {
		super();
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
