package com.oblavel.codebeamer.event;

/**
 * Base event listener marker interface. To listen on an arbitrary event extend {@link EventListener}.
 *
 *
 * @param <T> event type
 */
public interface EventListener<T> extends java.util.EventListener {

	// no methods here, because specific EventListener interfaces must be declared for specific
	// event types, extending this interface.

}
