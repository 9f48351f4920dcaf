package com.oblavel.codebeamer.chatops;

import java.util.regex.Pattern;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Base log4j appender that forwards WARN and higher events to a chat channel; subclasses build,
 * filter and send the notification of type T.
 */
public abstract class ChatOpsLog4jAppender<T> extends AppenderSkeleton {
	/**
	 * Intended as a connection timeout in milliseconds (3 s) for posting notifications.
	 */
	public static final int timeout = 3000;

	private String channel;
	private String skipRegexp;
	private Pattern skipRegexpPattern;

	public ChatOpsLog4jAppender() {
		// Without a configured threshold it defaults to ERROR, so only errors are forwarded.
		if (this.threshold == null) {
			this.threshold = Level.ERROR;
		}

		// Below WARN only produces a log4j internal warning; append still drops anything under
		// WARN.
		if (!this.threshold.isGreaterOrEqual(Level.WARN)) {
			LogLog.warn("ChatOps log4j appender threshold level must be WARN or above!");
		}
	}

	@Override
	protected void append(LoggingEvent event) {
		// This check repeats the WARN floor on each event, whatever the threshold is.
		if (event.getLevel().isGreaterOrEqual(Level.WARN) && isLoggingEnabled()) {
			T notification = createLoggingNotification(event);

			if (!isNotificationShouldIgnored(notification)) {
				sendLoggerNotification(notification);
			} else {
				LogLog.debug("Notification ignored: " + notification);
			}
		}
	}

	public abstract boolean isLoggingEnabled();

	public abstract T createLoggingNotification(LoggingEvent event);

	public abstract boolean isNotificationShouldIgnored(T notification);

	public abstract void sendLoggerNotification(T notification);

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		// Subclasses rely on the configured layout to format the message text.
		return true;
	}

	/**
	 * Get a HTTP client for posting the message.
	 *
	 * @return The HTTP client to use.
	 */
	public CloseableHttpClient getHttpClient() {
		// Creates a new client on every call; the caller must close it.
		return HttpClients.createDefault();
	}

	/**
	 * @return Return the channel on which event will be emitted.
	 */
	public String getChannel() {
		return channel;
	}

	/**
	 * Define the channel on which event will be emitted.
	 *
	 * @param channel
	 *            The channel name.
	 */
	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * @return Return the regular expression pattern to skip notification from.
	 */
	public String getSkipRegexp() {
		return skipRegexp;
	}

	/**
	 * Define the regular expression pattern to skip notification from.
	 *
	 * @param skipRegexp
	 *            The regular expression.
	 */
	public void setSkipRegexp(String skipRegexp) {
		this.skipRegexp = skipRegexp;
	}

	/**
	 * @return Return pattern being used for skipping notification.
	 */
	public Pattern getSkipRegexpPattern() {
		return skipRegexpPattern;
	}

	/**
	 * Define the pattern to skip notification from.
	 *
	 * @param skipRegexpPattern
	 *            The pattern to skip notification from.
	 */
	public void setSkipRegexpPattern(Pattern skipRegexpPattern) {
		this.skipRegexpPattern = skipRegexpPattern;
	}

}
