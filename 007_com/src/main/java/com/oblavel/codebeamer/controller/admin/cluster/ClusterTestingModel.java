/*
 * Read-only view model for the cluster testing page: server mode, time of the last check, the
 * user's date-time pattern and the list of selectable durations.
 */
package com.oblavel.codebeamer.controller.admin.cluster;

import com.oblavel.codebeamer.manager.cluster.ServerMode;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ClusterTestingModel {

	private ServerMode serverMode;
	private Date lastCallAt;
	private String dateTimeFormatPattern;

	public ServerMode getServerMode() {
		return serverMode;
	}

	public void setServerMode(ServerMode serverMode) {
		this.serverMode = serverMode;
	}

	public Date getLastCallAt() {
		return lastCallAt;
	}

	public void setLastCallAt(Date lastCallAt) {
		this.lastCallAt = lastCallAt;
	}

	public String getDateTimeFormatPattern() {
		return dateTimeFormatPattern;
	}

	public void setDateTimeFormatPattern(String dateTimeFormatPattern) {
		this.dateTimeFormatPattern = dateTimeFormatPattern;
	}

	/**
	 * range excludes its upper bound, so the options are 1 to 14; a new list is built on each
	 * call.
	 */
	public List<Integer> getDurationOptions() {
		return IntStream.range(1, 15).mapToObj(Integer::valueOf).collect(Collectors.toList());
	}
}
