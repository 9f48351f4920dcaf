/*
 * Keeps an ordered, duplicate-free set of listeners and passes each fired event to every one of
 * them in the order they were added, unless dispatch is disabled. Adding and removing are
 * synchronized, while firing walks a snapshot of the copy-on-write list without locking, so
 * changes made during a dispatch only affect later events.
 */
package com.oblavel.codebeamer.wicket.utils.events;

import java.io.Serializable;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

@SuppressWarnings({ "boxing" })
public class EventDispatcher<T extends EventObject> implements Serializable {

    private static final Logger logger               = Logger.getLogger(EventDispatcher.class);

    /** This list can only be modified by copying */
    private List<Listener<T>>   listeners            = new CopyOnWriteArrayList<Listener<T>>();

    private boolean             enabled              = true;

    public synchronized void addListener(Listener<T> listener) {
        // Checking and adding under the lock keeps two threads from registering an equal listener
        // twice; a null listener is ignored.
        if (listener == null || listeners.contains(listener)) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Adding listener:" + listener);
        }

        listeners.add(listener);
    }

    public synchronized void removeListener(Listener<T> listener) {

        if (listener == null) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Removing listener:" + listener);
        }

        listeners.remove(listener);
    }

    public void fireEvent(T event) {

        for (Listener<T> listener : listeners) {
            // The flag is read before each call, so disabling dispatch from inside a listener
            // skips the rest of that dispatch.
            if (enabled) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Firing event: " + event);
                }
                listener.event(event);
            } else if (logger.isDebugEnabled()) {
                logger.debug("Event firing is supressed, not firing event:" + event);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
