/*
 * Base for JMX memory listeners. addListener registers the instance on the platform MemoryMXBean
 * emitter and sets each supporting pool's usage threshold to a fraction of that pool's maximum, so
 * the JVM sends crossings to the subclass's handleNotification. getNotificationInfo and formatMB
 * turn a notification into a readable line in megabytes, and removeListener unregisters from the
 * same emitter.
 */
package com.oblavel.codebeamer.event;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.text.NumberFormat;
import java.util.List;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.log4j.Logger;

/**
 * Abstract {@link MemoryNotificationListener} handling.
 */
public abstract class MemoryNotificationListener implements NotificationListener {

	private static final Logger logger = Logger.getLogger(MemoryNotificationListener.class);

	/**
	 * A double, so dividing bytes by it keeps the fractional megabytes.
	 */
	private static final double MB = 1024*1024;

	@Override
	public abstract void handleNotification(Notification notification, Object handback);

	protected String getNotificationInfo(Notification notification) {
		// Assumes a memory threshold notification, whose user data is the CompositeData form of
		// MemoryNotificationInfo; other user data fails the cast.
		CompositeData cd = (CompositeData) notification.getUserData();
		MemoryNotificationInfo info = MemoryNotificationInfo.from(cd);
		MemoryUsage memUsage = info.getUsage();
		String poolName = info.getPoolName();

		return "Pool=" + poolName + ": " + notification.getMessage()
				+ ", count="+info.getCount()
				+ ", init: " + formatMB(memUsage.getInit())
				+ " used: " + formatMB(memUsage.getUsed())
				+ " committed: " + formatMB(memUsage.getCommitted())
				+ " max: " + formatMB(memUsage.getMax());
	}

	/**
	 * Always prints exactly one fraction digit, using the default locale: 1,572,864 bytes /
	 * 1,048,576 gives "1.5M", and 2,097,152 bytes gives "2.0M".
	 */
	protected static String formatMB(long poolUsageThreshold) {
		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(1);
		fmt.setMinimumFractionDigits(1);

		return fmt.format(poolUsageThreshold/MB) + "M";
	}

	public void removeListener() throws ListenerNotFoundException {
		getEmitter().removeNotificationListener(this);
	}

	public void addListener(double usageThreshold) {
		addListener(usageThreshold, null);
	}

	public void addListener(double usageThreshold, Object userObject) {
		// A fraction outside the open range (0, 1) is ignored, so no listener is registered and no
		// thresholds are set.
		if (usageThreshold <= 0 || usageThreshold >= 1) {
			return;
		}

		getEmitter().addNotificationListener(this, null, userObject);

		List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean memPool : memoryPools) {
			if (memPool.isUsageThresholdSupported()) {
				MemoryType memoryType = memPool.getType();
				MemoryUsage memUsage = memPool.getUsage();
				// For example, a pool with a max of 1,000 MB and a fraction of 0.8 gets a
				// threshold of 800 MB, truncated to whole bytes.
				long poolUsageThreshold = (long) (memUsage.getMax() * usageThreshold);
				logger.info("Pool \"" + memPool.getName() + "\" (" + memoryType + ") usageThreshold: " + formatMB(poolUsageThreshold) + " (" + NumberFormat.getPercentInstance().format(usageThreshold) + ")");
				memPool.setUsageThreshold(poolUsageThreshold);
			} else {
				logger.info("Does not support usage threshold:" + memPool.getName());
			}
		}

	}

	private NotificationEmitter getEmitter() {
		// The platform MemoryMXBean also implements NotificationEmitter, so the cast holds.
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		return (NotificationEmitter) memoryBean;
	}
}
