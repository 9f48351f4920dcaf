/*
 * log4j appender that emails events at ERROR or higher, unless their exception matches one of the
 * suppressed samples. The body joins the layout's header, the triggering event, a separator, the
 * current thread's events collected by LogCollectorAppender and the footer. A whole-body match
 * against skipRegexp suppresses the mail. The subject comes from a PatternLayout pattern, reduced
 * to printable ASCII without colons and shortened, and the message is handed to
 * EmailNotifications.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.controller.admin.errorhandling.ExceptionFilterBySample;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.mail.MailMessage;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class SMTPAppender extends AppenderSkeleton {

	private String to;

	private String cc;

	private String bcc;

	private String from;

	/**
	 * A PatternLayout pattern; for logger a.b.Foo logging "Boom" it yields "codeBeamer Error: Foo:
	 * Boom", which removeNonSafeChars turns into "codeBeamer Error Foo Boom".
	 */
	private String subject = "codeBeamer Error: %c{1}: %m";

	/**
	 * Placed between the triggering event and the thread's collected events.
	 */
	private String logSeparator;

	/**
	 * Blank or null disables content skipping.
	 */
	private String skipRegexp = null;

	public SMTPAppender() {
		String sep = StringUtils.repeat("-", 72);
		this.logSeparator = sep + "\n  Detailed log messages: \n" + sep;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getLogSeparator() {
		return logSeparator;
	}

	public void setLogSeparator(String logSeparator) {
		this.logSeparator = logSeparator;
	}

    public String getSkipRegexp() {
        return skipRegexp;
    }

    public void setSkipRegexp(String skipRegexp) {
        this.skipRegexp = skipRegexp;
    }

    /* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	protected void append(LoggingEvent event) {
		// Level and exception are checked before the body is built, so lower events cost almost
		// nothing.
		if (shouldSendEmail(event)) {
			// An empty to address disables sending even when cc or bcc are set.
			if (StringUtils.isEmpty(to)) {
				LogLog.debug("Not sending email, because 'to' address is disabled");
				return ;
			}
			String emailContent = buildEmailContent(event);
			if (!shouldSkipContent(emailContent)) {
				sendEmail(emailContent, event);
			} else {
				LogLog.debug("Skipping content <" + emailContent + ">");
			}
		}
	}

	/**
	 * Compiled from skipRegexp on first use and cached.
	 */
	private Pattern skipRegexpPattern = null;

	private boolean shouldSkipContent(String emailContent) {
		if (StringUtils.isBlank(skipRegexp)) {
			return false;
		}
		// With a regexp configured, a blank body is skipped as well.
		if (StringUtils.isBlank(emailContent)) {
			return true;
		}
		try {
			if (skipRegexpPattern == null) {
				skipRegexpPattern = Pattern.compile(skipRegexp);
			}
			// matches() needs the whole multi-line body to match, and '.' does not cross line
			// breaks unless the pattern enables DOTALL.
			boolean match = skipRegexpPattern.matcher(emailContent).matches();
			return match;
		} catch (Throwable th) {
			LogLog.warn("Can not evaluate pattern:" + skipRegexp, th);
			return false;
		}

	}

	/**
	 * Builds a plain-text message that adds an X-Codebeamer: Exception header when the MIME
	 * message is prepared.
	 */
	public static MailMessage createMailMessage() {
		MailMessage msg = new MailMessage() {
			@Override
			protected void prepare(MimeMessage mimeMessage, String mailContent) throws MessagingException {
				super.prepare(mimeMessage, mailContent);
				mimeMessage.setHeader("X-Codebeamer", "Exception");
			}
		};
		msg.setHtml(false);
		return msg;
	}

	protected void sendEmail(String emailContent, LoggingEvent triggeringEvent) {
		try {
			MailMessage msg = createMailMessage();

			// Encodes the subject as a UTF-8 MIME encoded-word in Q encoding.
			String msgSubject = MimeUtility.encodeText(buildEmailSubject(triggeringEvent), "UTF-8", "Q");
			msg.setSubject(msgSubject);
			msg.setFrom(from);

			msg.setText(emailContent, false);

			msg.addTo(splitEmail(to));
			msg.addCc(splitEmail(cc));
			msg.addBcc(splitEmail(bcc));

			EmailNotifications.getInstance().scheduleEmailSend(msg);

		} catch (Exception ex) {
			// Errors go to LogLog, log4j's internal diagnostics, which does not pass through
			// appenders.
			LogLog.error("Error occured while sending e-mail notification.", ex);
		}
	}

	/**
	 * Null or empty gives no recipients; the split does not trim, so "a@x, b@y" gives "a@x" and "
	 * b@y".
	 */
	private String[] splitEmail(String addresses) {
		if (addresses == null || StringUtils.isEmpty(addresses)) {
			return new String[0];
		}
		return addresses.split(",");
	}

	/**
	 * Creates the subject
	 *
	 * @param event the event
	 * @return the subject of the mail
	 */
	protected String buildEmailSubject(LoggingEvent event) {
		// A new layout is built from the current subject pattern on every call.
		Layout subjectLayout = new PatternLayout(subject);
		String subjectText = subjectLayout.format(event);
		subjectText = StringUtils.trimToEmpty(subjectText);
		subjectText = removeNonSafeChars(subjectText);
		// Shortens to at most 200 characters, including the trailing "...".
		subjectText = StringUtils.abbreviate(subjectText, 200);

		return subjectText;
	}
	private String removeNonSafeChars(String text) {
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Keeps printable ASCII except colons and drops line breaks, tabs and non-ASCII
			// characters, so "Fehler: ü" becomes "Fehler ".
			if (c >= 32 && c <= 126 && c != ':') // ASCII
				result.append(c);
		}

		return result.toString();
	}
	/**
	 * Creates the content of the mail
	 *
	 * @param event the event
	 * @return the body of the mail
	 */
	protected String buildEmailContent(LoggingEvent event) {
		StringBuilder sbuf = new StringBuilder();

		// requiresLayout returns true, so layout is expected to be set; the header and footer are
		// optional.
		String t = this.layout.getHeader();
		if (t != null)
			sbuf.append(t);

		sbuf.append(buildLogEventMessage(event, this.layout));

		// add the current threads logs as well
		buildLogsOfCurrentThread(sbuf);

		t = this.layout.getFooter();
		if (t != null)
			sbuf.append(t);

		return sbuf.toString();
	}

	/**
	 * Creates the details of the current thread
	 *
	 * @param sbuf
	 *            where the message should be added
	 */
	private void buildLogsOfCurrentThread(StringBuilder sbuf) {
		// A copy of the events the shared collector has kept for the logging thread, within its
		// count and age limits.
		List<LoggingEvent> threadLogEvents = LogCollectorAppender.getCurrentThreadLogs();

		if (CollectionUtils.isNotEmpty(threadLogEvents)) {
			// The separator is written only when something precedes it.
			if (sbuf.length() > 0) {
				sbuf.append(this.logSeparator).append(Layout.LINE_SEP);
			}

			sbuf.append(buildLogEvents(threadLogEvents, this.layout));
		}
	}

	public static String buildLogEvents(List<LoggingEvent> logEvents, Layout layout) {
		StringBuilder sbuf = new StringBuilder();
		for (LoggingEvent le : logEvents) {
			sbuf.append(buildLogEventMessage(le, layout));
		}
		return sbuf.toString();
	}
	/**
	 * Create the message from the event using the specidfied layout
	 *
	 * @param event
	 *            must have the message
	 * @param layout
	 * @return the message
	 */
	private static String buildLogEventMessage(LoggingEvent event, Layout layout) {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append(layout.format(event));
		// Layouts that ignore throwables, such as PatternLayout, leave out the stack trace, so its
		// lines are appended here one per line.
		if (layout.ignoresThrowable()) {
			String[] s = event.getThrowableStrRep();
			if (s != null) {
				for (int j = 0; j < s.length; j++) {
					sbuf.append(s[j]).append(Layout.LINE_SEP);
				}
			}
		}
		return sbuf.toString();
	}

	/**
	 * An event whose exception matches these samples is not mailed.
	 */
	protected ExceptionFilterBySample dontSendExceptionSamples = new ExceptionFilterBySample(new IOException("Broken pipe"),
			new IllegalStateException("Session already invalidated")
	);

	/**
	 * An event without an exception is always eligible.
	 */
	protected 	boolean shouldSendEmail(Throwable throwable) {


		boolean send = true;
		if (throwable != null) {
			send = !dontSendExceptionSamples.test(throwable);
		}
		return send;
	}

	/**
	 * A WARN event is never mailed, and an ERROR whose throwable matches a suppressed sample is
	 * dropped before the level check.
	 */
	protected boolean shouldSendEmail(LoggingEvent event) {
		if (event.getThrowableInformation() != null) {
			ThrowableInformation ti = event.getThrowableInformation();
			Throwable th = ti.getThrowable();
			if (th != null && !shouldSendEmail(th)) {
				LogLog.debug("Don't send info about exception:", th);
				return false;
			}
		}
		return  event.getLevel().isGreaterOrEqual(Level.ERROR);
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#close()
	 */
	@Override
	public void close() {
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#requiresLayout()
	 */
	@Override
	public boolean requiresLayout() {
		// The SMTPAppender requires a layout.

		return true;
	}
}
