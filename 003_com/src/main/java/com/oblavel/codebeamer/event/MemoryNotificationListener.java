/*
 * Base JMX listener for memory usage notifications: addListener registers a listener on the
 * platform memory bean and sets a usage threshold on every heap pool that supports one, so the JVM
 * emits notifications when a pool crosses it. handleNotification only counts calls, and
 * getNotificationInfo turns a notification into a one-line summary for subclasses to log or send.
 */
package com.oblavel.codebeamer.event;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.log4j.Logger;

public class MemoryNotificationListener implements NotificationListener {
	private static Logger logger = Logger.getLogger(MemoryNotificationListener.class);

	/**
	 * Number of notifications received by this instance, incremented on each handleNotification
	 * call.
	 */
	private int count = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.management.NotificationListener#handleNotification(javax.management.Notification,
	 * java.lang.Object)
	 */
	public void handleNotification(Notification notification, Object handback) {
		count++;
	}

	protected String getNotificationInfo(Notification notification) {
		// Memory notifications carry their details as CompositeData user data, which
		// MemoryNotificationInfo.from decodes into pool name, crossing count and usage.
		CompositeData cd = (CompositeData) notification.getUserData();
		MemoryNotificationInfo info = MemoryNotificationInfo.from(cd);

        MemoryUsage memUsage = info.getUsage();
		String poolName = info.getPoolName();
		final String msg = "Pool=" + poolName + ": " + notification.getMessage()
							+ ", count=" + info.getCount() + ", usage=[" + memUsage + "]";
		return msg;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	public static void addListener(NotificationListener listener, double usageThreshold,
			Object userObject) {
        // Only a fraction strictly between 0 and 1 is accepted; anything else returns without
        // registering the listener or setting any threshold.
        if (usageThreshold <= .0 || usageThreshold >= 1.) {
            return;
        }

		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        NotificationEmitter emitter = (NotificationEmitter) memoryBean;
        emitter.addNotificationListener(listener, null, userObject);

		List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
		for (Iterator it = memoryPools.iterator(); it.hasNext();) {
			MemoryPoolMXBean memPool = (MemoryPoolMXBean) it.next();
			if (memPool.isUsageThresholdSupported()) {
				MemoryType memoryType = memPool.getType();

				if (memoryType.equals(MemoryType.HEAP)) {
					MemoryUsage memUsage = memPool.getUsage();
					// For example, a pool max of 1073741824 bytes at 0.8 gives 858993459 bytes,
					// logged as 819MB after the two integer divisions.
					long poolUsageThreshold = (long)(memUsage.getMax() * (double)usageThreshold);
					logger.info("Pool \"" + memPool.getName() + "\" usageThreshold: "
							+ NumberFormat.getInstance().format(poolUsageThreshold / 1024 / 1024)
							+ "MB (" + NumberFormat.getPercentInstance().format(usageThreshold)
							+ ")");
					memPool.setUsageThreshold(poolUsageThreshold);
				}
			}
		}
	}
}
