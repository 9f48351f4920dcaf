package com.oblavel.codebeamer.wicket.utils.events;

import java.util.EventObject;

/**
 * Interface for generic event sources.
 *
 */
public interface EventSource<T extends EventObject> {

    /**
     * Implementations decide whether a null or duplicate listener is accepted.
     */
    public void addListener(Listener<T> listener);
}
