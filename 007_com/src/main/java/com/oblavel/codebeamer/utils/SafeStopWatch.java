package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StopWatch;

/**
 * This is a {@link StopWatch} class to ignore bogus stopWatch reports
 */
public class SafeStopWatch extends StopWatch {
	private static final Logger logger = Logger.getLogger(SafeStopWatch.class);

	/**
	 * Used memory at the last start, in kilobytes; stop() subtracts it to get the task's delta.
	 */
	private long startMemory = 0;
	private long lastUsedMemory;

	/**
	 * Construct a new {@code SafeStopWatch}. Will not start any sessions
	 */
	public SafeStopWatch() {
		super();
	}

	/**
	 * Construct a new {@code SafeStopWatch} with the given ID.
	 *
	 * @param id identifier for this stop watch
	 */
	public SafeStopWatch(String id) {
		super(id);
	}

	/**
	 * @see org.springframework.util.StopWatch#start()
	 */
	@Override
	public void start() {
		startMemory = getUsedMemory();
		try {
			super.start();
		} catch (IllegalStateException ex) {
			// Spring's StopWatch throws when start is called while a task is running, so the
			// running task is stopped and the start is retried instead of failing.
			stop();
			start();
			handleIllegalState(ex);
		}
	}

	/**
	 * @see org.springframework.util.StopWatch#start(java.lang.String)
	 */
	@Override
	public void start(String taskName) {
		startMemory = getUsedMemory();
		try {
			super.start(taskName);
		} catch (IllegalStateException ex) {
			stop();
			// Retrying now succeeds, because stop() above has ended the running task.
			start(taskName);
			handleIllegalState(ex);
		}
	}

	/**
	 * @see org.springframework.util.StopWatch#stop()
	 */
	@Override
	public void stop() {
		// This can be negative if garbage collection freed memory during the task.
		lastUsedMemory = getUsedMemory() - startMemory;
		try {
			super.stop();
		} catch (IllegalStateException ex) {
			// Stopping with no running task is ignored rather than thrown.
			handleIllegalState(ex);
		}
	}

	/**
	 * @see org.springframework.util.StopWatch#getLastTaskTimeMillis()
	 */
	@Override
	public long getLastTaskTimeMillis() {
		try {
			return super.getLastTaskTimeMillis();
		} catch (IllegalStateException ex) {
			handleIllegalState(ex);
			// -1 and "--" below stand in for "no task yet" rather than propagating the exception.
			return -1;
		}
	}

	/**
	 * @see org.springframework.util.StopWatch#getLastTaskName()
	 */
	@Override
	public String getLastTaskName() {
		try {
			return super.getLastTaskName();
		} catch (IllegalStateException ex) {
			handleIllegalState(ex);
			return "--";
		}
	}

	/**
	 * @see org.springframework.util.StopWatch#getLastTaskInfo()
	 */
	@Override
	public TaskInfo getLastTaskInfo() throws IllegalStateException {
		try {
			return super.getLastTaskInfo();
		} catch (IllegalStateException ex) {
			handleIllegalState(ex);
			// With no completed task, an empty task is recorded so that the recursive call has
			// something to return. That call succeeds only if the start/stop pair actually
			// completed a task.
			start();
			stop();
			return getLastTaskInfo();
		}
	}

	/**
	 * Handle the IllegalStateException. Log the Stack-Trace, if in DevelopmentMode
	 *
	 * @param ex
	 */
	private void handleIllegalState(IllegalStateException ex) {
		if (Config.isDevelopmentMode()) {
			logger.info("Invalid stopwatch state:", ex);
		}
	}

	/**
	 * Return the stopwatch {@link TaskInfo} tasks aggregated by their name, tasks with the same name summed
	 * together to just one task. For developers, to quickly filter the task info.
	 *
	 * @param isHuman If true, then the total time of the tasks is added to the beginning of the result in human readable format.
	 * @return the aggregated result string.
	 * @see #printTasksGrouped()
	 */
	public String printTasksGrouped(boolean isHuman) {
		return printTasksGrouped(this, isHuman);
	}

	/**
	 * Same as {@link #printTasksGrouped(boolean)} with flag false.
	 *
	 * @return the aggregated result string.
	 */
	public String printTasksGrouped() {
		return printTasksGrouped(this, false);
	}

	/**
	 * Static method to aggregate {@link StopWatch} {@link TaskInfo} by their names.
	 *
	 * @param sw      the stopwatch to aggregate
	 * @param isHuman if true, the total time of the stopwatch is prepended in human readable format.
	 * @return the aggregated result string.
	 */
	public static String printTasksGrouped(StopWatch sw, boolean isHuman) {
		Map<String, Long> grouped = new LinkedHashMap<String, Long>();
		for (TaskInfo ti : sw.getTaskInfo()) {
			Long total = grouped.get(ti.getTaskName());
			if (total == null) {
				total = 0L; // guard against null;
			}

			total += ti.getTimeMillis();
			grouped.put(ti.getTaskName(), total);
		}
		StringBuilder buf = new StringBuilder();
		if (isHuman) {
			buf.append(DurationFormatUtils.formatDurationHMS(sw.getTotalTimeMillis())).append(' ');
		}
		buf.append(grouped.toString());
		return buf.toString();
	}

	/**
	 * @return the memory in use now, in kilobytes
	 */
	public static long getUsedMemory() {
		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
	}

	/**
	 * Return the used memory of the last task just executed by the stopwatch.
	 * @return number of kilobytes
	 */
	public long getLastUsedMemory() {
		return lastUsedMemory;
	}
}
