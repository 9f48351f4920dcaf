package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.persistence.dto.UserDto;

/****************************************************************************
 * 
 * Description: The common base class for all events.
 * 
 ****************************************************************************/
public class BaseEvent<S, S2, D> {
	/** Pre or post event */
	private boolean isPreEvent;

	/** Numeric ID of the event */
	private int eventType;

	/** The event source */
	private S source;

	/** The secondary event source */
	private S2 secondarySource;

	/** The user initiated the event */
	private UserDto user;

	/** Remote IP address */
	private String remoteAddress;

	/** The event data */
	private D eventData;

	/**
	 * Creates a new instance of BaseEvent
	 */
	public BaseEvent(boolean isPreEvent, int eventType, S source, UserDto user, String remoteAddress) {
		// Delegates with a null secondary source and null event data; only the source is required
		// by the multicaster when the event is fired.
		this(isPreEvent, eventType, source, null, user, remoteAddress);
	}

	/**
	 * Creates a new instance of BaseEvent
	 */
	public BaseEvent(boolean isPreEvent, int eventType, S source, S2 secondarySource, UserDto user,
			String remoteAddress) {
		// Delegates with null event data, which is the common case for most events.
		this(isPreEvent, eventType, source, secondarySource, user, remoteAddress, null);
	}

	/**
	 * Creates a new instance of BaseEvent
	 */
	public BaseEvent(boolean isPreEvent, int eventType, S source, S2 secondarySource, UserDto user,
			String remoteAddress, D eventData) {
		// All fields are assigned once here and have no setters, so an event keeps its values
		// while it is passed from listener to listener.
		this.isPreEvent = isPreEvent;
		this.eventType = eventType;
		this.source = source;
		this.secondarySource = secondarySource;
		this.user = user;
		this.remoteAddress = remoteAddress;
		this.eventData = eventData;
	}

	/**
	 * Returns the pre/post event type of this event
	 * 
	 * @return true in case of a pre-event, false in case of a post-event
	 */
	public boolean isPreEvent() {
		return isPreEvent;
	}

	/**
	 * Returns the pre/post event type of this event
	 * 
	 * @return false in case of a pre-event, true in case of a post-event
	 */
	public boolean isPostEvent() {
		// Pre and post are exclusive: any event that is not a pre-event counts as a post-event.
		return !isPreEvent();
	}

	/**
	 * Returns the numeric event ID
	 * 
	 * @return numeric event ID
	 */
	public int getEventType() {
		return eventType;
	};

	/**
	 * Returns the object which sent this Event
	 * 
	 * @return the object which sent this Event (never null)
	 */
	public S getSource() {
		return source;
	}

	/**
	 * Returns the secondary object which sent this Event
	 * 
	 * @return the secondary object which sent this Event or null
	 */
	public S2 getSecondarySource() {
		return secondarySource;
	}

	/**
	 * Returns the user who initiated this event, null means an anonymous user
	 * or a system event
	 * 
	 * @return the user who initiated this event or null
	 */
	public UserDto getUser() {
		return user;
	}

	/**
	 * Returns the ip of the remote user, null means the user was not available
	 * when the event was fired
	 * 
	 * @return the ip of the remote user or null
	 */
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Returns the data associated to this event. Null in most cases.
	 * 
	 * @return the data associated to this event (may be null)
	 */
	public D getData() {
		return eventData;
	}

	/**
	 * Returns a textual representation of this event
	 * 
	 * @return string representation
	 */
	@Override
	public String toString() {
		// Prints, for example, "Event PRE#1 with " followed by the source; this text is used in
		// the veto log line of the multicaster.
		return "Event " + (isPreEvent ? "PRE" : "POST") + "#" + eventType + " with " + source;
	}
}
