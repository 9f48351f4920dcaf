/*
 * Reacts to a JVM memory threshold notification by logging it, flushing the data cache and
 * requesting garbage collection between two JVM log snapshots, then e-mailing the configured
 * recipients. Mails are throttled: the time of the last send attempt is kept per instance, and a
 * notification that arrives within the configured gap of it sends nothing.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.utils.JVMLog;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.management.Notification;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MemoryEventEmailNotification extends MemoryNotificationListener {
	private static final Logger logger = Logger.getLogger(MemoryEventEmailNotification.class);
	private static final DataAccessSupport dataAccessSupport = DataAccessSupport.getInstance();

	/**
	 * Null until the first send attempt; afterwards it marks the start of the throttling gap.
	 */
	private Date lastSentNotification = null;

	@Override
	public void handleNotification(Notification notification, Object handback) {
		super.handleNotification(notification, handback);

		String msg = getNotificationInfo(notification);
		logger.warn(msg);

		JVMLog jvmLog = new JVMLog();

		// call gc
		jvmLog.info();
		dataAccessSupport.flushDataCache();
		System.gc();
		logger.info("GC called");
		jvmLog.info();

		final List recipients = Config.getJvmMemoryNotificationRecipients();
		if (recipients != null && !recipients.isEmpty()) {
			Date now = new Date();
			if (lastSentNotification != null) {
				// For example, with a 60000 ms gap and a previous send 30000 ms ago, the warning
				// reports 30 sec. and the method returns before building any mail.
				if ((now.getTime() - lastSentNotification.getTime()) < Config.getJvmMemoryNotificationGapMillisec()) {
					logger.warn("Last email was sent at " + lastSentNotification + " ("
							+ (now.getTime() - lastSentNotification.getTime()) / 1000 + " sec. earlier)"
							+ ", now no email will be sent");
					return; // do not send email
				}
			}

			MailMessage message = new MailMessage();
			String subject = notification.getMessage();
			if (StringUtils.isBlank(subject)) {
				subject = "Memory usage exceeds limit";
			}
			message.setSubject("CodeBeamer " + msg);

			for (final Iterator it = recipients.iterator(); it.hasNext();) {
				final String emailAddress = (String) it.next();
				message.addTo(emailAddress);
			}

			message.setText(msg, false);
			try {
				message.send();
			} catch (Throwable ex) {
				logger.error(ex.getMessage(), ex);
			}

			// Set even when send threw, so a failed attempt still starts a new gap.
			lastSentNotification = now;
		}
	}
}
