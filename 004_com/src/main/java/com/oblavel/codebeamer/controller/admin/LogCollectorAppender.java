/*
 * Log4j appender that keeps a short per-thread history of recent log events, so later code on the
 * same thread, such as an error page, can show what was logged before a failure. One instance is
 * created and attached to the root logger when the class loads; getCurrentThreadLogs reads that
 * instance. Each thread's list sits behind a SoftReference, so the garbage collector may drop it
 * under memory pressure; the next event then starts a new list. Events from loggers in this
 * appender's own package are filtered out.
 */
package com.oblavel.codebeamer.controller.admin;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class LogCollectorAppender extends AppenderSkeleton {

	private static final String MY_PACKAGE = LogCollectorAppender.class.getPackage().getName();

	/**
	 * Limits for each thread's list: about 200 events, and an age of 2 hours (1000*60*60*2 =
	 * 7,200,000 ms).
	 */
	private final int MAX_EVENTS = 200;
	private final long MAX_EVENT_AGE = 1000 * 60 * 60 * 2;

	/**
	 * While false, location information is not resolved in the snapshot step.
	 */
	private boolean locationInfo = false;
	private ThreadLocal<SoftReference<List<LoggingEvent>>> logsByThread = new ThreadLocal<SoftReference<List<LoggingEvent>>>() {
		@Override
		protected SoftReference<List<LoggingEvent>> initialValue() {
			List<LoggingEvent> events = new LinkedList<LoggingEvent>();
			return new SoftReference<List<LoggingEvent>>(events);
		}
	};
	private static LogCollectorAppender INSTANCE = new LogCollectorAppender();

	static {
		// Attached at class load, so collection starts as soon as anything touches this class.
		Logger.getRootLogger().addAppender(INSTANCE);
	}
	
	public LogCollectorAppender() {
		// Logging from this package's own classes is denied, e.g. LogCollectorFilter's
		// unexpected-exception message.
		addFilter(new Filter() {
			@Override
			public int decide(LoggingEvent event) {
				// Exclude messages from this package
				return !event.getLoggerName().startsWith(MY_PACKAGE) ? Filter.ACCEPT : Filter.DENY;
			}
		});
	}

	/** We need no layout for this appender. */
	@Override
	public boolean requiresLayout() {
		return false;
	}

	/**
	 * The no-op keeps the appender collecting every level, whatever threshold the configuration
	 * sets.
	 */
	@Override
	public void setThreshold(Priority threshold) {
		/* threshold is ignored */
	}

	/**
	 * Drops only the calling thread's list, then disables the appender: with logsByThread null,
	 * append ignores events and getLoggingEventsForThread returns an empty list.
	 */
	@Override
	public void close() {
		if (logsByThread != null) {
			logsByThread.remove();
			logsByThread = null;
		}
	}

	@Override
	protected void append(LoggingEvent event) {
		if (logsByThread != null) {
			// The reference is never null because initialValue supplies one on first use, but the
			// list inside is null once the collector has cleared it.
			SoftReference<List<LoggingEvent>> ref = logsByThread.get();
			List<LoggingEvent> events = ref.get();
	
			if (events == null) {
				events = new LinkedList<LoggingEvent>();
				logsByThread.set(new SoftReference<List<LoggingEvent>>(events));
			}
	
			//All required lazy initializations on the current thread
			initLoggingEventSnapshot(event);
		
			//Max event can be added
			while (events.size() > MAX_EVENTS) {
				// The size check runs before the add, so a full list settles at 201: at 200
				// nothing is removed and the add makes 201, then each later call trims one and
				// adds one.
				events.remove(0);
			}
	
			//First event can be max this old
			long expire = System.currentTimeMillis() - MAX_EVENT_AGE;
			// Old events are dropped from the head until the first one younger than two hours; an
			// empty list ends the loop.
			while (!events.isEmpty() && events.get(0).getTimeStamp() < expire) {
				events.remove(0);
			}
	
			events.add(event);
		}
	}

	/**
	 * Initializes all lazy values of the given <code>LoggingEvent</code> on the current
	 * thread, to be able to use it in a different than the current one.
	 */
	private void initLoggingEventSnapshot(LoggingEvent event) {
		// Log4j computes these values lazily, and some depend on the calling thread (thread name,
		// NDC, MDC), so they are forced now, while still on the logging thread.
		event.getThreadName();
		event.getNDC();
		event.getMDCCopy();
		if (locationInfo) {
			event.getLocationInformation();
		}
		event.getRenderedMessage();
		event.getThrowableStrRep();
	}
	
	public List<LoggingEvent> getLoggingEventsForThread() {
		// Returns a copy, so callers can iterate while the thread keeps logging. The result is an
		// empty list when the list was collected or the appender is closed.
		List<LoggingEvent> events = logsByThread != null ? logsByThread.get().get() : null;
		return events != null ? new ArrayList<LoggingEvent>(events) : Collections.EMPTY_LIST;
	}

	/**
	 * After the value is removed, the next event on this thread starts a new empty list.
	 */
	public void clearLoggingEventsForThread() {
		if (logsByThread != null) {
			logsByThread.remove();
		}
	}
	
	public static List<LoggingEvent> getCurrentThreadLogs() {
		return INSTANCE.getLoggingEventsForThread();
	}
	
	public static LogCollectorAppender getINSTANCE() {
		return INSTANCE;
	}
}
