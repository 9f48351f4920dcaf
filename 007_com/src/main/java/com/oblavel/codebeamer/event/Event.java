package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;

/**
 * An event type that the {@link EventMulticaster} can fire: it names the listener interface to notify and
 * maps the event onto the listener method in {@link #notify(EventListener, BaseEvent)}.
 *
 * @param <T> type (interface) of the listener
 * @param <E> type of the event passed to the listener
 */
public abstract class Event<T extends EventListener, E extends BaseEvent> {

	/** The type (interface) of the listener */
	private final Class<T> listenerType;

	/**
	 * Creates a new event type.
	 *
	 * @param listenerType only listeners implementing this interface are notified
	 */
	public Event(Class<T> listenerType) {
		// toString dereferences this type, so it must not be null.
		this.listenerType = listenerType;
	}

	/**
	 * Returns the interface of the listener.
	 */
	public Class<T> getListenerType() {
		return listenerType;
	}

	/**
	 * Sends the event to a listener.
	 *
	 * @param listener the listener to be notified (never null)
	 * @param event the event
	 * @throws VetoException passing vetos to the caller
	 */
	public abstract void notify(T listener, E event) throws VetoException;

	@Override
	public String toString() {
		// An event type is shown by its listener interface's simple name.
		return listenerType.getSimpleName();
	}
}
