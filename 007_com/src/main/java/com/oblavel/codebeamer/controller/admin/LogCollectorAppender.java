/*
 * Keeps a per-thread buffer of recent log4j events so that code running later on the same thread
 * can read what that thread has logged. One shared instance is attached to the root logger when
 * the class loads. For each accepted event, append fixes the event's lazily computed fields, trims
 * the thread's list by count and by age, stores the event and posts it to the thread's own
 * EventBus. Readers get a copy of the list. clearLoggingEventsForThread starts the thread over,
 * and close turns the appender into a no-op.
 */
package com.oblavel.codebeamer.controller.admin;

import com.google.common.eventbus.EventBus;
import com.oblavel.codebeamer.controller.admin.errorhandling.ErrorHandlerFilter;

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

/**
 * Collect logs grouped by (current) thread.
 *
 * How this shall be linking with this class:  <code>log4j.appender.LC=com.oblavel.codebeamer.controller.admin.LogCollectorAppender</code>
 */
public class LogCollectorAppender extends AppenderSkeleton {

	/**
	 * The append method drops events from the front of the list while it holds more than this
	 * many, before adding the new one.
	 */
	private final int MAX_EVENTS = 200;

	/**
	 * Logs older than 2 hours are dropped
	 */
	private final long MAX_EVENT_AGE = 2 * 60 * 60 * 1000L;

	/**
	 * When true, the snapshot also captures the caller's location, which is the costly part of an
	 * event.
	 */
	private boolean locationInfo = false;

	/**
	 * Holds one thread's events, oldest first, together with a bus that is private to that thread;
	 * a LinkedList keeps removal from the front cheap.
	 */
	class LogsForCurrentThread {
		private List<LoggingEvent> events = new LinkedList<LoggingEvent>();
		private EventBus eventBus = new EventBus();

		public LogsForCurrentThread() {
			super();
		}

		public List<LoggingEvent> getEvents() {
			return events;
		}

		public EventBus getEventBus() {
			return eventBus;
		}

	}

	/**
	 * Soft references let the garbage collector reclaim a thread's buffer under memory pressure,
	 * and append builds a new one when that happens.
	 */
	private  ThreadLocal<SoftReference<LogsForCurrentThread>> logsByThread = new ThreadLocal<SoftReference<LogsForCurrentThread>>() {
		@Override
		protected SoftReference<LogsForCurrentThread> initialValue() {

			LogsForCurrentThread logsForCurrentThread = new LogsForCurrentThread();
			return new SoftReference<LogCollectorAppender.LogsForCurrentThread>(logsForCurrentThread);
		}
	};


	/**
	 * Attached to the root logger in the static block, so it receives events from every logger,
	 * whatever the log4j configuration declares.
	 */
	private static LogCollectorAppender INSTANCE = new LogCollectorAppender();
	static {
		Logger.getRootLogger().addAppender(INSTANCE);
	}

	public LogCollectorAppender() {
		super();

		// Denies events whose logger name equals that of LogCollectorFilter's or
		// ErrorHandlerFilter's logger, so messages those two classes log are never collected;
		// every other event is accepted.
		addFilter(new Filter() {
			private String[] dontLog = new String[] {
					LogCollectorFilter.logger.getName(),
					ErrorHandlerFilter.logger.getName(),
			};

			@Override
			public int decide(LoggingEvent event) {
				boolean log = true;
				for (String nolog : dontLog) {
					if (event.getLoggerName().equals(nolog)) {
						log = false;
					}
				}
				return log ? Filter.ACCEPT : Filter.DENY;
			}
		});
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	/**
	 * Overridden with an empty body, so setting a threshold has no effect on what is collected.
	 */
	@Override
	public void setThreshold(Priority threshold) {
	}

	/**
	 * Removes only the calling thread's entry, then nulls the field; after that append returns at
	 * once, the list getter returns an empty list and the bus getter returns null.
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
		if (logsByThread == null) {
			return ;
		}
		SoftReference<LogsForCurrentThread> ref = logsByThread.get();
		// The soft reference may have been cleared by the garbage collector, so a fresh holder
		// replaces it.
		if (ref == null || ref.get() == null) {
			ref = new SoftReference<LogsForCurrentThread>(new LogsForCurrentThread());
			logsByThread.set(ref);
		}
		LogsForCurrentThread logsForCurrentThread = ref.get();
		List<LoggingEvent> events = logsForCurrentThread.getEvents();


		// The event is kept and read later, so thread name, NDC, MDC, rendered message and stack
		// trace are computed now, while the logging thread's context is still current.
		initLoggingEventSnapshot(event);

		// limit number of logs
		while (events.size() > MAX_EVENTS) {
			events.remove(0);
		}

		// limit age of logs
		long expire = System.currentTimeMillis() - MAX_EVENT_AGE;
		// Assumes oldest-first order; with now at 10,000,000 ms the cut-off is 2,800,000, so an
		// event stamped 2,500,000 is dropped.
		while (!events.isEmpty() && events.get(0).getTimeStamp() < expire) {
			events.remove(0);
		}

		events.add(event);

		// Guava's EventBus delivers to handlers registered on this thread's bus through
		// getEventBusForCurrentThread.
		logsForCurrentThread.getEventBus().post(event);
	}

	private void initLoggingEventSnapshot(LoggingEvent event) {
		event.getThreadName();
		event.getNDC();
		event.getMDCCopy();
		if (locationInfo) {
			event.getLocationInformation();
		}
		event.getRenderedMessage();
		event.getThrowableStrRep();
	}


	/**
	 * Returns a copy so callers can iterate while this thread keeps logging.
	 */
	public List<LoggingEvent> getLoggingEventsForThread() {
		List<LoggingEvent> events = null;
		if (logsByThread != null && logsByThread.get() != null && logsByThread.get().get() != null) {
			events = logsByThread.get().get().getEvents();
		}
		return events != null 	?
				new ArrayList<LoggingEvent>(events)
				: Collections.<LoggingEvent>emptyList();
	}

	public EventBus getEventBusForCurrentThread() {
		EventBus eventBus =
				logsByThread != null ? logsByThread.get().get().getEventBus() : null;
		return eventBus;
	}

	/**
	 * Discards both the events and the bus with its subscribers; the next access creates an empty
	 * holder.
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
