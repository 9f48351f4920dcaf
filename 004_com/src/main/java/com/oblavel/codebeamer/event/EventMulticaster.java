package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Multicasting listener container for specific events.
 */
public class EventMulticaster {
    /** logger to use */
    protected static final Logger log = Logger.getLogger(EventMulticaster.class);

    /** alt. zero */
    private static final Integer NULL = 0;

    /**
     * One shared instance; the silence counter is still kept separately for each thread.
     */
    private static final EventMulticaster instance = new EventMulticaster();

    /** synchronizer, fast read / slow write */
    private ReadWriteLock       lock          = new ReentrantReadWriteLock();

    /** listeners */
    private List<EventListener> listeners     = new ArrayList<EventListener>();

    /**
     * Per-thread silence counter: a value > 0 disables event sending (see {@link #silent(Callable)}),
     * 0 means events are sent.
     *
     * A missing value is reported as {@link #NULL}; non-positive values remove the entry.
     */
    private ThreadLocal<Integer> currentThreadEnabledCounter = new ThreadLocal<Integer>() {

        /** only positive values are stored, anything else removes the entry */
        @Override 
        public void set(Integer value) {
            // Only positive counts are stored, so once nesting falls back to zero the thread-local
            // entry is removed.
            if (value != null && value.intValue() > 0) {
                super.set(value);
            } 
            else {
                remove();
            }
        }
        
        /** the default is always 0 */
        @Override 
        public Integer get() {
           Integer value = (Integer)super.get();
           if (value == null) {
               // A thread that never set a value reads as zero, which means events are enabled.
               value = NULL;
           }
           return value;
        }
    };

    /**
     * @return the shared instance
     */
    public static EventMulticaster getInstance() {
        return instance;
    }

    /**
     * Resets event sending of the current thread to default - enabled event sending.
     *
     */
    public void resetEventSending() {
        // Clears the counter at any nesting depth; an enclosing silent block's later decrement
        // then takes the count below zero, which the setter stores as no entry.
        currentThreadEnabledCounter.remove();
    }

    /**
     * @return true if event sending is enabled 
     */
    public boolean isEventSendingEnabled() {
        final Integer value = currentThreadEnabledCounter.get();
        return value.intValue() == 0;
    }

    /**
     * Add a delta to the current thread's silence counter.
     * While the counter is positive, no events are sent.
     */
    protected void addToCounter(int delta) {
        final Integer oldvalue = currentThreadEnabledCounter.get();
        currentThreadEnabledCounter.set(Integer.valueOf(oldvalue.intValue() + delta));
    }

    /**
     * Execute code silently so that no callbacks/listeners fire.
     */
    public <T> T silent(Callable<T> codeblock) throws Exception {
        try {
            // The counter nests: inner silent blocks raise it further, and sending resumes only
            // when every block has exited. The finally undoes the increment even when the block
            // throws.
            addToCounter(+1);
            return codeblock.call();
        } finally {
            addToCounter(-1);
        }
    }

    /**
     * Execute code which might be silent depending on a runtime condition.
     *
     * @param silent To prevent callbacks/listeners from firing or not.
     */
    public <T> T execute(Callable<T> codeblock, boolean silent) throws Exception {
        if (silent) {
            return silent(codeblock);
        }
        return codeblock.call();
    }

    /**
     * Adds a listener.
     *
     * @param listener Listener to be added.
     */
    public void addListener(EventListener listener) {
        final Lock write = lock.writeLock();
        write.lock();
        try {
            listeners.add(listener);
        } finally {
            write.unlock();
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener Listener to be removed.
     */
    public void removeListener(EventListener listener) {
        final Lock write = lock.writeLock();
        write.lock();
        try {
            listeners.remove(listener);
        } finally {
            write.unlock();
        }
    }

    /**
     * @return Number of registered listeners.
     */
    public int getListenerCount() {
        final Lock read = lock.readLock();
        read.lock();
        try {
            return listeners.size();
        } finally {
            read.unlock();
        }
    }

    /**
     * Returns the registered listeners of the given type.
     */
    public <T extends EventListener> List<T> getListeners(Class<T> type) {
        // Callers get an immutable empty list when nothing matches or the type is null, and must
        // not add to it.
        List<T> result = Collections.emptyList();
        if (type != null) {
            Lock read = lock.readLock();
            read.lock();
            try {
                if (listeners.size() > 0) {
                    for (EventListener listener : listeners) {
                        if (type.isInstance(listener)) {
                            if (result.isEmpty()) {
                                result = new ArrayList<T>(4);
                            }
                            result.add(type.cast(listener));
                        }
                    }
                }
            } finally {
                read.unlock();
            }
        }
        return result;
    }

    /**
     * Reset the listeners.
     */
    public void setListeners(List<EventListener> listeners) {
        // The new list is used as given without taking the write lock, and later addListener and
        // removeListener calls change it directly.
        this.listeners = listeners;
    }

    /**
     * Fires an event.
     *
     * @param type {@link Event type}.
     * @param event {@link BaseEvent source}.
     * @return the veto message if a pre-event was vetoed, otherwise null
     *
     */
    public <T extends EventListener, E extends BaseEvent> String fire(Event<T, E> type, E event) {
        String message = null;
        // A null type or event, or an event with a null source, is rejected with
        // IllegalArgumentException even while sending is silenced on this thread.
        if (type != null && event != null && event.getSource() != null) {
            if (isEventSendingEnabled()) {
                // Listeners are read into their own list under the read lock, so listeners may add
                // or remove listeners during notification without disturbing this loop.
                List<? extends T> eventListeners = getListeners(type.getListenerType());
                if (eventListeners.size() > 0) {
                    for (T listener : eventListeners) {
                        try {
                            type.notify(listener, event);
                        }
                        catch (VetoException ex) {
                            // A veto only stops delivery for a pre-event: the remaining listeners
                            // are skipped and the message is returned. A veto on a post-event is
                            // ignored and the loop goes on.
                            if (event.isPreEvent()) {
                                message = ex.getMessage();
                                log.info(event + " vetoed: \"" + message + "\"");
                                return message;
                            }
                        } catch (LinkageError ex) {
                            // the listener was built against an incompatible API
                            log.error("Listener class " + listener.getClass() + " incompatible with " + type, ex);
                        }
                    }
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Event sending is disabled, skipping event=" + type + ", pre?=" + event.isPreEvent() + ", remoteAddress=" + event.getRemoteAddress() + ", source=" + event.getSource() + ", secondarySource=" + event.getSecondarySource() + ", eventData=" + event.getData());
                }
            }
        }
        else {
            throw new IllegalArgumentException(((type == null) ? "Event" : "Source") + " must not be null");
        }

        // Null unless a pre-event was vetoed; sending disabled or no matching listeners also give
        // null.
        return message;
    }
}
