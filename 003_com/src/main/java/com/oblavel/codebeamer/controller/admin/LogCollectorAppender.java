/*
 * Log4j appender that adds each event to the list given by setSink; ErrorHandlerFilter keeps one
 * per thread. Before setSink and after close it has no sink and drops events. setThreshold is a
 * no-op, so the threshold cannot be set through it. requiresLayout returns false because events
 * are stored unformatted.
 */
package com.oblavel.codebeamer.controller.admin;

import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

class LogCollectorAppender extends AppenderSkeleton {
	private List<LoggingEvent> loggingEvents;

	public LogCollectorAppender() {
	}

	public void setSink(List<LoggingEvent> loggingEvents) {
		this.loggingEvents = loggingEvents;
	}

	@Override
	public void setThreshold(Priority threshold) {
	}

	@Override
	protected void append(LoggingEvent event) {
		if (loggingEvents != null) {
			loggingEvents.add(event);
		}
	}

	@Override
	public void close() {
		this.loggingEvents = null;
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	public static String printEvent(LoggingEvent event) {
		return "LoggingEvent[logger='" + event.getLoggerName() + "'," + event.getLevel() + ", msg='" + event.getMessage() + "', throwable='"
				+ event.getThrowableInformation() + "']";
	}
}
