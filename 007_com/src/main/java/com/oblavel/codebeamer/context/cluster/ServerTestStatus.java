package com.oblavel.codebeamer.context.cluster;

import java.util.Date;

/**
 * A simulated network error of this server, for cluster testing: whether it runs, when it started
 * and for how many minutes.
 */
public class ServerTestStatus {
	private Boolean running;
	private Date startedAt;
	private Integer duration;

	/**
	 * The not-running state, with start time and duration null.
	 */
	public ServerTestStatus(Boolean running) {
		this(running, null, null);
	}

	public ServerTestStatus(Boolean running, Date startedAt, Integer duration) {
		this.running = running;
		this.startedAt = startedAt;
		this.duration = duration;
	}

	public Boolean getRunning() {
		return running;
	}

	public Date getStartedAt() {
		return startedAt;
	}

	public Integer getDuration() {
		return duration;
	}
}
