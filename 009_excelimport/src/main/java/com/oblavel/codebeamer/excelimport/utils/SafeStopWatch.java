package com.oblavel.codebeamer.excelimport.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.util.StopWatch;

/**
 * An extension of StopWatch that handles error states.
 */
public class SafeStopWatch extends StopWatch {

	private static final Logger logger = Logger.getLogger(SafeStopWatch.class);

	/**
	 * Used memory is recorded at start in kilobytes. stop() subtracts it to get the task's delta.
	 */
	private long startMemory = 0;
	
	/**
	 * Instance which ignores each start and stop call.
	 */
    public static SafeStopWatch NullStopWatch = new SafeStopWatch() {
		@Override
    	public void start() {
    	}

    	@Override
    	public void start(String taskName) {
    	}

    	@Override
    	public void stop() {
    	}
	};

	/**
	 * Recovered state errors are logged at this level instead of being thrown.
	 */
	private Level logLevel = Level.DEBUG;
	private long lastUsedMemory;

	public SafeStopWatch() {
		super();
	}

	public SafeStopWatch(String id) {
		super(id);
	}

	/* (non-Javadoc)
	 * @see org.springframework.util.StopWatch#start()
	 */
	@Override
	public void start() {
		// The memory baseline is taken before the start attempt, so a restart also resets it.
		startMemory = getUsedMemory();
		try {
			super.start();
		} catch (IllegalStateException ex) {
			// When a task is already running, it is closed and a new one is started. The caller
			// never sees the exception.
			stop();
			start();
			handleIllegalState(ex);
		}
	}

	/* (non-Javadoc)
	 * @see org.springframework.util.StopWatch#start(java.lang.String)
	 */
	@Override
	public void start(String taskName) {
		startMemory = getUsedMemory();
		try {
			super.start(taskName);
		} catch (IllegalStateException ex) {
			stop();
			start(taskName);
			handleIllegalState(ex);
		}
	}

	/* (non-Javadoc)
	 * @see org.springframework.util.StopWatch#stop()
	 */
	@Override
	public void stop() {
		// This can be negative if garbage collection freed memory during the task.
		lastUsedMemory = getUsedMemory() - startMemory; 
		try {
			super.stop();
		} catch (IllegalStateException ex) {
			// Stopping when nothing is running is only logged, so stop() can be called
			// unconditionally.
			handleIllegalState(ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.util.StopWatch#getLastTaskTimeMillis()
	 */
	@Override
	public long getLastTaskTimeMillis() {
		try {
			return super.getLastTaskTimeMillis();
		} catch (IllegalStateException ex) {
			handleIllegalState(ex);
		}
		// Returned when no task has finished yet.
		return -1;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.util.StopWatch#getLastTaskName()
	 */
	@Override
	public String getLastTaskName() {
		try {
			return super.getLastTaskName();
		} catch (IllegalStateException ex) {
			handleIllegalState(ex);
		}
		// Returned when no task has finished yet.
		return "--";
	}

	/* (non-Javadoc)
	 * @see org.springframework.util.StopWatch#getLastTaskInfo()
	 */
	@Override
	public TaskInfo getLastTaskInfo() throws IllegalStateException {
		try {
			return super.getLastTaskInfo();
		} catch (IllegalStateException ex) {
			handleIllegalState(ex);

			// no task has finished yet: run an empty one, and then return again
			start();
			stop();

			// maybe throws another exception
			return super.getLastTaskInfo();
		}
	}

	private void handleIllegalState(IllegalStateException ex) {
		logger.log(logLevel, "Invalid stopwatch state:", ex);
	}

	/**
	 * Creates a compact string representation of timings grouped by task names.
	 * If isHuman is set, the total time is prepended in H:m:s format.
	 *
	 * @return output
	 */
	public String printTasksGrouped(boolean isHuman) {
		return printTasksGrouped(this, isHuman);
	}
	
	/**
	 * Creates a compact string representation of timings grouped by task names.
	 *
	 * @return output
	 */
	public String printTasksGrouped() {
		return printTasksGrouped(this, false);
	}
	
	/**
	 * Times are summed per task name, in order of each name's first occurrence. Tasks a 5 ms, b 3
	 * ms, a 2 ms give "{a=7, b=3}". Adding isHuman gives "00:00:00.010 {a=7, b=3}".
	 */
	public static String printTasksGrouped(StopWatch sw, boolean isHuman) {
		Map<String, Long> grouped = new LinkedHashMap<String, Long>();
		for (TaskInfo ti: sw.getTaskInfo()) {
			Long total = grouped.get(ti.getTaskName());
			if (total == null) {
				total = 0L;
			}
			total = total + ti.getTimeMillis();
			grouped.put(ti.getTaskName(), total);
		}
		StringBuilder buf = new StringBuilder();
		if (isHuman) {
			buf.append(DurationFormatUtils.formatDurationHMS(sw.getTotalTimeMillis())).append(' ');
		}
		buf.append(grouped.toString());
		return buf.toString();
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}
	
	public static long getUsedMemory() {
		// The result is in kilobytes. 300 MB total with 100 MB free gives 204800.
		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024; 
	}
	

	/**
	 * Return the Last used memory of the last task just execute by the stopwatch.
	 * @return number of kilopbytes
	 */
	public long getLastUsedMemory() {
		return lastUsedMemory;
	}
	

	/**
	 * Measure the passed method.
	 * 
	 * @param runnable the runnable
	 * @param onLog called with the measured time and memory
	 * @throws RuntimeException wrapping anything the runnable throws
	 */
	public static void measure(SafeStopWatchRunnable runnable, SafeStopWatchLogger onLog) {
		try {
			measureAndReturn(() -> {
				runnable.run();
				return null;
			}, onLog);
		} catch (StopWatchException e) {
			// The checked wrapper is rewrapped, so callers of measure see only unchecked
			// exceptions.
			throw new RuntimeException(e);
		}
		
	}
	
	
	/**
	 * Measure the passed method and returns its result
	 * 
	 * @param supplier the supplier
	 * @param onLog called with the measured time and memory
	 * @return the result
	 * @throws StopWatchException wrapping anything the supplier throws
	 */
	public static <T> T measureAndReturn(SafeStopWatchSupplier<T> supplier, SafeStopWatchLogger onLog) throws StopWatchException {
		SafeStopWatch sw = new SafeStopWatch();
		try {
			// A fresh watch per call keeps measurements of nested or concurrent calls separate.
			sw.start();
			T result = supplier.run();
			sw.stop();
			onLog.log(sw);
			return result;
		} catch (Exception e) {
			// The time and memory are still logged for a failed call before it is rethrown
			// wrapped.
			sw.stop();
			onLog.log(sw);
			throw new StopWatchException(e);
		}

	}
	
	/**
	 * Run a method
	 *
	 */
	@FunctionalInterface
	public interface SafeStopWatchRunnable<T> {
		
		/**
		 * The method which will run.
		 * @throws Exception when something goes wrong
		 */
		void run() throws Exception;
	}

	/**
	 * Interface will be called when the measured method has returned.
	 *
	 */
	@FunctionalInterface
	public interface SafeStopWatchLogger {
		
		/**
		 * Called with the measurements of this method call.
		 *
		 * @param lastTaskTimeMillis ellapsed time in millisec
		 * @param lastUsedMemory used memory in kilobytes
		 */
		void log(long lastTaskTimeMillis, long lastUsedMemory);
		
		default void log(final SafeStopWatch sw) {
			log(sw.getLastTaskTimeMillis(), sw.getLastUsedMemory());
		}
	}
	
	/**
	 * Run a method returning a value.
	 *
	 * @param <T> result type
	 *
	 */
	@FunctionalInterface
	public interface SafeStopWatchSupplier<T> {
		
		/**
		 * The method which will run.
		 */
		T run() throws Exception;
	}
	
	/**
	 * Exception class wrapping originating exceptions from measureAndReturn.
	 *
	 * By checked, and wrapped then even unchecked exceptions can easily passed to callers (in cases when they not currently checked)
	 *
	 */
	public static class StopWatchException extends Exception {

		/**
		 * This holds the same instance as getCause(), kept with its Exception type.
		 */
		private Exception originalException;

		public StopWatchException(final Exception exception) {
			super(exception);
			originalException = exception;
		}

		public Exception getOriginalException() {
			return originalException;
		}
	}
}
