/*
 * Checks that a memory notification listener fires exactly once when heap usage crosses a
 * threshold, by filling a vector with 1,000,000-byte arrays until the listener's count reaches
 * one. The vector is registered through addListener as the handback, so handleNotificationObject,
 * called from the anonymous listener built in prepareMemoryNotificationListener, can log its size,
 * clear it and request a collection. After the loop, the test empties the vector, requests GC and
 * sets every supporting memory pool's usage threshold to zero, which in the JMX memory API turns
 * threshold checking off, so the JVM stops raising notifications. The heap used before and after
 * is logged in KB.
 */
package com.oblavel.codebeamer.event.test;

import com.oblavel.codebeamer.event.MemoryNotificationListener;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.management.Notification;

import org.apache.log4j.Logger;

public class MemoryNotificationListenerTests extends AbstractCodeBeamerTests {
    
    private static Logger logger = Logger.getLogger(MemoryNotificationListenerTests.class);
    
    /**
     * Fraction handed to addListener as the usage threshold; subclasses can lower or raise it to
     * make the notification come sooner or later.
     */
    protected double jvmMemoryNotificationUsageThreshold = 0.2;

    /**
     * Override to do something with JVM.<br/>
     * For ex.: cleanup some collections
     * 
     * @param handback - object from the listener (see {@link MemoryNotificationListener#addListener(MemoryNotificationListener, double, Object)}
     */
    protected void handleNotificationObject(Object handback) {
        // Anything other than a Collection is ignored; a null handback also fails instanceof and
        // is skipped.
        if (handback instanceof Collection) {
            Collection collection = (Collection)handback;
            
            logger.info("Current collection size: " + NumberFormat.getInstance().format(collection.size()));
            
            // Clearing the collection drops the references to the allocated arrays, so the
            // following GC request can actually reclaim them.
            collection.clear();
            System.gc();
        }
    }
    
    /**
     * @return created a {@link MemoryNotificationListener}.Override if needed
     */
    protected MemoryNotificationListener prepareMemoryNotificationListener() {
        MemoryNotificationListener listener = new MemoryNotificationListener() {
            @Override
            public void handleNotification(Notification notification, Object handback) {
                // The superclass call runs first, before logging and the cleanup hook.
                super.handleNotification(notification, handback);

                logger.info(getNotificationInfo(notification));
                
                // The handback is the object given to addListener; in testUsage that is the vector
                // being filled.
                handleNotificationObject(handback);
            }
        };
        
        return listener;
    }
    
    @SuppressWarnings("unchecked")
    public void testUsage() throws Exception {
        MemoryNotificationListener listener = prepareMemoryNotificationListener();
        Collection objects = new Vector();
        MemoryNotificationListener.addListener(listener, jvmMemoryNotificationUsageThreshold, objects);

        int counter = 1;
        NumberFormat numberFormat = NumberFormat.getInstance();
        
        System.gc();
        long memoryAtBegin = getUsedMemory();
        
        try {
            // Each pass adds 1,000,000 bytes; e.g. about 50 passes hold roughly 50 MB before the
            // threshold notification is counted.
            while (listener.getCount() < counter) {
                byte[] bytes = new byte[1000 * 1000];
                objects.add(bytes);
            }
        } catch(OutOfMemoryError ex) {
            Runtime runTime = Runtime.getRuntime();
            logger.info("Total memory: " + numberFormat.format(runTime.totalMemory()) + " after items: " + numberFormat.format(objects.size()));
            
            // emulate that we are not able to do some own cleanups...
            
            throw ex;
        } finally {
            // now we need to wait for notification and handle all of them...
            Thread.sleep(2 * 1000);
            
            objects.clear();
            objects = null;
            
            // firstly do GC...
            System.gc();
            
            // secondly reset all MemoryPoolMXBean's...
            List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
            for (Iterator it = pools.iterator(); it.hasNext();) {
                MemoryPoolMXBean memPool = (MemoryPoolMXBean) it.next();

                if (memPool.isUsageThresholdSupported()) {
                    // Zero disables threshold checking on the pool, so later code in the same JVM
                    // does not get further notifications from this test's threshold.
                    memPool.setUsageThreshold(0);
                }
            }
        }
        
        // The vector was nulled above, so this collection can free everything the loop allocated
        // before used memory is measured again.
        System.gc();
        
        long memoryAtEnd = getUsedMemory();
        // The byte difference is divided by 1024; e.g. 2,048,000 bytes more than at the start logs
        // as 2,000 KB.
        logger.info("Used memory: " + numberFormat.format((memoryAtEnd - memoryAtBegin)/1024) + " KB after " );
        
        // expecting that ONLY 1 notification will be raised...
        assertEquals(1, listener.getCount());
    }
    
    /**
     * Heap currently in use, in bytes; e.g. a 256 MB total with 200 MB free gives 56 MB.
     */
    protected long getUsedMemory() {
        Runtime runTime = Runtime.getRuntime();
        return runTime.totalMemory() - runTime.freeMemory();
    }
}
