/*
 * Holds a per-instance count of received memory notifications and formats a notification's pool
 * usage into a one-line message for subclasses to log or send. The static addListener registers a
 * listener with the platform memory bean and sets heap pool usage thresholds, and no notifications
 * arrive until it has been called.
 */
package com.oblavel.codebeamer.event;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.text.NumberFormat;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.log4j.Logger;

/**
 * Counts the memory notifications received and formats their details.
 */
public class MemoryNotificationListener implements NotificationListener {
    private static final Logger logger = Logger.getLogger(MemoryNotificationListener.class);

    /** number of bytes in a megabyte */
    private static final double MB = 1024 * 1024.0;

    /**
     * Incremented once per handleNotification call, so an overriding subclass must call super to
     * keep it accurate.
     */
    private int count = 0;

    public void handleNotification(Notification notification, Object handback) {
        count++;
    }

    protected String getNotificationInfo(Notification notification) {

        // The cast throws ClassCastException if the notification's user data is not CompositeData.
        CompositeData cd = (CompositeData) notification.getUserData();
        MemoryNotificationInfo info = MemoryNotificationInfo.from(cd);
        MemoryUsage memUsage = info.getUsage();
        String poolName = info.getPoolName();

        // The formatting follows the default locale and always shows exactly one decimal.
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(1);
        fmt.setMinimumFractionDigits(1);

        // Each byte figure is divided by MB (1,048,576), e.g. 268,435,456 used bytes prints as
        // 256.0M.
        String msg = "Pool=" + poolName + ": " + notification.getMessage() + ", count=" + info.getCount() + "," + " init: " + fmt.format(memUsage.getInit() / MB) + "M used: " + fmt.format(memUsage.getUsed() / MB) + "M" + " committed: " + fmt.format(memUsage.getCommitted() / MB) + "M max: " + fmt.format(memUsage.getMax() / MB) + "M";
        return msg;
    }

    /**
     * @return the number of notifications received
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Registers the listener for memory notifications and sets the usage threshold of every heap pool
     * to the given fraction of its maximum. Thresholds outside (0, 1) are ignored.
     */
    public static void addListener(NotificationListener listener, double usageThreshold, Object userObject) {
        // The bounds 0 and 1 are themselves rejected, and the early return skips the listener
        // registration as well as the thresholds.
        if (usageThreshold <= 0 || usageThreshold >= 1) {
            return;
        }
        // Get the platform MBeanServer
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        // Register for notification.
        NotificationEmitter emitter = (NotificationEmitter) memoryBean;
        // A null filter lets every notification from the memory bean through, and userObject comes
        // back as the handback argument.
        emitter.addNotificationListener(listener, null, userObject);

        for (MemoryPoolMXBean memPool : ManagementFactory.getMemoryPoolMXBeans()) {
            // For each pool supporting an usage threshold, set a new value.
            if (memPool.isUsageThresholdSupported()) {
                MemoryType memoryType = memPool.getType();

                if (memoryType.equals(MemoryType.HEAP)) {
                    MemoryUsage memUsage = memPool.getUsage();
                    // For a max of 536,870,912 bytes and a fraction of 0.8, this gives 429,496,729
                    // bytes, logged as 409.6MB (80%). An undefined max of -1 truncates to a
                    // threshold of 0, which disables threshold checking for that pool.
                    long poolUsageThreshold = (long) (memUsage.getMax() * usageThreshold);
                    NumberFormat fmt = NumberFormat.getInstance();
                    fmt.setMaximumFractionDigits(1);
                    fmt.setMinimumFractionDigits(1);
                    logger.info("Pool \"" + memPool.getName() + "\" " + "usageThreshold: " + fmt.format(poolUsageThreshold / MB) + "MB (" + NumberFormat.getPercentInstance().format(usageThreshold) + ")");

                    // This overwrites any earlier threshold on the pool, and calling addListener
                    // again also adds a second registration.
                    memPool.setUsageThreshold(poolUsageThreshold);
                }
            }
        }
    }
}
