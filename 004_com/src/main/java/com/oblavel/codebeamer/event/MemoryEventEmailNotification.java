/*
 * Handles a low-memory notification by first counting it in the superclass and logging the
 * formatted pool details. It then flushes the data cache, requests a garbage collection, and
 * emails the same details to the configured recipients. Emails are throttled to at most one per
 * configured gap, and lastSentNotification is the only state kept between calls.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;

import java.util.Date;
import java.util.List;

import javax.management.Notification;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Sends emails to the recipients configured in the system in case the memory usage exceeds a limit. Also calls java garbage collector.
 */
public class MemoryEventEmailNotification extends MemoryNotificationListener {
    /** logger to use */
    private static final Logger logger = Logger.getLogger(MemoryEventEmailNotification.class);

    private static final DataAccessSupport dataAccessSupport = DataAccessSupport.getInstance();

    /**
     * Null until the first email is scheduled, so the first notification that finds recipients is
     * never throttled.
     */
    private Date lastSentNotification = null;

    @Override
    public void handleNotification(Notification notification, Object handback) {
        super.handleNotification(notification, handback);

        String msg = getNotificationInfo(notification);
        logger.warn(msg);
        // The cache flush and garbage collection run before the recipient check, so they happen on
        // every notification even when no email is configured.
        dataAccessSupport.flushDataCache();
        System.gc();

        // freeMemory is in bytes and dividing by 1e6 gives decimal megabytes, e.g. 52,428,800
        // bytes is logged as 52.4288m.
        logger.info("GC called, free mem:" + Runtime.getRuntime().freeMemory() / 1e6 + "m");

        final List<String> recipients = Config.getJvmMemoryNotificationRecipients();

        if (recipients == null || recipients.isEmpty()) {
            return;
        }

        Date now = new Date();
        // With a gap of 600000 ms, a notification arriving 120 s after the last email is skipped
        // and logged as 120 sec. earlier. A skipped notification leaves the timestamp unchanged,
        // so the gap is always measured from the last scheduled email.
        if (lastSentNotification != null && now.getTime() - lastSentNotification.getTime() < Config.getJvmMemoryNotificationGapMillisec()) {
            logger.warn("Last email was sent at " + lastSentNotification + " (" +
                    (now.getTime() - lastSentNotification.getTime()) / 1000 +
                    " sec. earlier), now no email will be sent");
            return;
        }

        MailMessage message = new MailMessage();
        String subject = notification.getMessage();
        if (StringUtils.isBlank(subject)) {
            subject = "Memory usage exceeds limit";
        }
        message.setSubject("CodeBeamer " + subject);
        for (String emailAddress : recipients) {
            message.addTo(emailAddress);
        }
        message.setText(msg, false);

        EmailNotifications.getInstance().scheduleEmailSend(message);

        // Reached only after scheduleEmailSend returns, so if it throws, the next notification is
        // not throttled.
        lastSentNotification = now;
    }

}
