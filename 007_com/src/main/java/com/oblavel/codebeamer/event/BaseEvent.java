package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

/**
 * BaseEvent.
 * 
 * @param <S> 		type of source
 * @param <S2> 		type of secondrary source
 * @param <D>		event data
 */
public class BaseEvent<S, S2, D> {

	/** is it called before or after the event */
	private boolean isPreEvent;
	/** who calls */
	private UserDto user;
	/** who calls */
	private HttpServletRequest request;
	/** on what */
	private S source;
	/** on what */
	private S2 secondarySource;
	/** the event data */
	private D eventData;
	
	/**
	 * Create a base event.
	 * @param isPreEvent whether it's pre or post event
	 * @param source     the main source object
	 * @param user       the user who triggered this event
	 * @param request    the HTTP request that was the cause of this event (can be null if not triggered from an HTTP request but as a backend task)
	 */
	public BaseEvent(boolean isPreEvent, S source, UserDto user, HttpServletRequest request) {
		// The secondary source and event data stay null. Listeners must expect null from
		// getSecondarySource and getData.
		this(isPreEvent, source, null, user, request, null);
	}

	/**
	 * Create a base event.
	 * @param isPreEvent        whether it's pre or post event
	 * @param source            the main source object
	 * @param secondarySource   the secondrary source object (if any)
	 * @param user              the user who triggered this event
	 * @param request           the HTTP request that was the cause of this event (can be null if not triggered from an HTTP request but as a backend task)
	 */
	public BaseEvent(boolean isPreEvent, S source, S2 secondarySource, UserDto user, HttpServletRequest request) {
		// The event data stays null.
		this(isPreEvent, source, secondarySource, user, request, null);
	}

	/**
	 * Create a base event.
	 * @param isPreEvent        whether it's pre or post event
	 * @param source            the main source object
	 * @param secondarySource   the secondrary source object (if any)
	 * @param user              the user who triggered this event
	 * @param request           the HTTP request that was the cause of this event (can be null if not triggered from an HTTP request but as a backend task)
	 * @param eventData 		optional data specific to this event type
	 */
	public BaseEvent(boolean isPreEvent, S source, S2 secondarySource, UserDto user, HttpServletRequest request, D eventData) {
		// Nothing is checked here. The multicaster rejects a null source only when the event is
		// fired.
		this.isPreEvent = isPreEvent;
		this.source = source;
		this.secondarySource = secondarySource;
		this.user = user;
		this.request = request;
		this.eventData = eventData;
	}

	/**
	 * Returns true if this is a pre-event
	 * @return
	 */
	public boolean isPreEvent() {
		return isPreEvent;
	}
	
	/**
	 * Returns true if this is a post-event
	 * @return
	 */
	public boolean isPostEvent() {
		// Every event is exactly one of pre or post. There is no third state.
		return !isPreEvent();
	}

	/**
	 * Get user who made the action
	 * @return
	 */
	public UserDto getUser() {
		return user;
	}
	
	/**
	 * Get user HTTP request that made the action (or null if not triggered from an HTTP request, but as a backend task)
	 * @return
	 */
	public HttpServletRequest getRequest() {
		// May be null for backend tasks, so callers must check before use.
		return this.request;
	}

	/**
	 * Return the IP address of the user who made the action (or null if not triggered from an HTTP request, but as a backend task)
	 * @return
	 */
	public String getRemoteAddress() {
		// Guards the backend-task case, where there is no request to read an address from.
		return request != null ? request.getRemoteAddr() : null;
	}
	
	/**
	 * Get source object
	 * @return
	 */
	public S getSource() {
		return source;
	}
	
	/**
	 * Get secondary source object
	 * @return
	 */
	public S2 getSecondarySource() {
		return secondarySource;
	}
	
	/**
	 * Get the event data.
	 * @return the data, if any, that are specific to this event type (can
	 * be used to pass data from pre-event to post-event).
	 */
	public D getData() {
		// The same event object can carry data from the pre-event to the post-event, provided the
		// caller reuses it.
		return eventData;
	}
}
