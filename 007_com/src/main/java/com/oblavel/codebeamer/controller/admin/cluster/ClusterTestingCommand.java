/*
 * Form object for the cluster testing page, holding the network-error test flag and its duration;
 * it is filled from the current test status on GET and bound from the form on POST.
 */
package com.oblavel.codebeamer.controller.admin.cluster;

public class ClusterTestingCommand {

	private Boolean networkError;
	private Integer duration;

	public ClusterTestingCommand() {}

	public ClusterTestingCommand(Boolean isNetworkError, Integer duration) {
		this.networkError = isNetworkError;
		this.duration = duration;
	}

	public Boolean getNetworkError() {
		return networkError;
	}

	public void setNetworkError(Boolean networkError) {
		this.networkError = networkError;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}
}
