/*
 * Tracks one stage of a project synchronization: a WAITING, RUNNING or FINISHED state, when the
 * stage started and ended, and a counter callers increment as items are processed.
 */
package com.oblavel.codebeamer.servlet.admin.project;

import java.util.Date;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * A progress counter object to record progress on data processing
 */
public class ProgressMonitor {

	public enum State {
		WAITING, RUNNING, FINISHED
	};

	private State state;
	private Date startTime;
	private Date endTime;
	private int progressCounter;

	public ProgressMonitor() {
		state = State.WAITING;
		progressCounter = 0;
	}

	public void incrementCounter() {
		progressCounter++;
	}

	public int getCounter() {
		return progressCounter;
	}

	public State getState() {
		return state;
	}

	/**
	 * Only RUNNING and FINISHED stamp a time; setting RUNNING again restarts the clock, and
	 * WAITING leaves both times as they were.
	 */
	public void setState(State status) {
		this.state = status;
		switch (status) {
			case RUNNING : startTime = new Date(); break;
			case FINISHED : endTime = new Date(); break;
		}
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	/**
	 * Returns elapsed time in seconds or 0 if this is not started yet
	 */
	public int getRuntime() {
		// Until the stage finishes, the current time ends the span; milliseconds are truncated, so
		// 2999 ms gives 2 seconds.
		if (startTime==null) {
			return 0;
		}

		Date end = endTime!=null?endTime:new Date();
		long time = end.getTime()-startTime.getTime();

		return (int)(time/1000);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
