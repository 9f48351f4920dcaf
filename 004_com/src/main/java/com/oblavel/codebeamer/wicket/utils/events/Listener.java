/*
 * Single-method event callback; it extends Serializable so a serializable EventDispatcher can hold
 * listeners.
 */
package com.oblavel.codebeamer.wicket.utils.events;

import java.io.Serializable;
import java.util.EventObject;

/**
 * Interface for generic listeners.
 *
 */
@SuppressWarnings("serial")
public interface Listener<T extends EventObject> extends Serializable {

    public void event(T event);
}
