/*
 * Handles a JVM memory threshold notification by logging the pool details, emptying every cache in
 * the cache manager except "uploadStorageCache", logging free memory, and then scheduling an email
 * to the configured recipients. The parent class registers this listener and supplies the message
 * text and megabyte formatting. The only state kept between calls is lastSentNotification, which
 * holds back a second email until the configured gap has passed.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.mail.MailMessage;

import java.util.Date;
import java.util.List;

import javax.management.Notification;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Memory notification handler which send an email.
 *
 */
public class MemoryEventEmailNotification extends MemoryNotificationListener {

	private static final Logger logger = Logger.getLogger(MemoryEventEmailNotification.class);

	private CacheManager cacheManager;

	/**
	 * Stays null until the first email is scheduled, and is set only after scheduling, so a return
	 * for no recipients or for throttling leaves it unchanged.
	 */
	private Date lastSentNotification = null;

	public MemoryEventEmailNotification(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		String msg = getNotificationInfo(notification);
		logger.warn(msg);

		String[] cacheNames = cacheManager.getCacheNames();
		if (cacheNames != null) {
			for (String cacheName : cacheNames) {
				// Skips the upload storage cache by a case-insensitive name match; every other
				// cache is emptied to release heap.
				if (!"uploadStorageCache".equalsIgnoreCase(cacheName)) {
					Cache cache = cacheManager.getCache(cacheName);
					if (cache != null) {
						cache.removeAll();
					}
				}
			}
		}

		logger.info("Free memory: " + formatMB(Runtime.getRuntime().freeMemory()));

		List<String> recipients = Config.getJvmMemoryNotificationRecipients();
		if (recipients == null || recipients.isEmpty()) {
			return;
		}

		Date now = new Date();
		// For example, with a gap of 3,600,000 ms and the last email 1,200,000 ms ago, 1,200,000 <
		// 3,600,000, so no email is sent.
		if (lastSentNotification != null && now.getTime() - lastSentNotification.getTime() < Config.getJvmMemoryNotificationGapMillisec()) {
			// send the email after a certain period of time only
			logger.warn("Last email was sent at " + lastSentNotification + " (" + (now.getTime() - lastSentNotification.getTime()) / 1000L + " sec. earlier), now no email will be sent");
			return;
		}

		MailMessage message = new MailMessage();
		String subject = notification.getMessage();
		// A blank notification message falls back to a fixed subject, which then gets the
		// "CodeBeamer " prefix.
		if (StringUtils.isBlank(subject)) {
			subject = "Memory usage exceeds limit";
		}
		message.setSubject("CodeBeamer " + subject);

		for (String emailAddress : recipients) {
			message.addTo(emailAddress);
		}

		message.setText(msg, false);
		EmailNotifications.getInstance().scheduleEmailSend(message);

		lastSentNotification = now;
	}
}
