package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * Event passed to listeners, either before (pre) or after (post) the action.
 *
 * @param <S> type of the first event source
 * @param <S2> type of the second event source
 * @param <D> type of user data related to the event
 */
public class BaseEvent<S, S2, D> {
	private boolean isPreEvent;
	private S source;
	private S2 secondarySource;
	private UserDto user;
	private String remoteAddress; 
	private D eventData;
	
	/**
	 * The secondary source and the event data are left null.
	 */
	public BaseEvent(boolean isPreEvent, S source, UserDto user, String remoteAddress) {
		this(isPreEvent, source, null, user, remoteAddress);
	}

	public BaseEvent(boolean isPreEvent, S source, S2 secondarySource, UserDto user, String remoteAddress) {
        this(isPreEvent, source, secondarySource, user, remoteAddress, null);
    }

	
	/**
	 * No argument is checked here; EventMulticaster.fire rejects an event whose source is null, so
	 * events meant to reach listeners need a non-null source.
	 */
	public BaseEvent(boolean isPreEvent, S source, S2 secondarySource, UserDto user, String remoteAddress, D eventData) {
        this.isPreEvent = isPreEvent;
        this.source = source;
        this.secondarySource = secondarySource;
        this.user = user;
        this.remoteAddress = remoteAddress;
        this.eventData = eventData;
    }

    public boolean isPreEvent() {
		return isPreEvent;
	}
	
	public boolean isPostEvent() {
        // Post is simply the negation of pre, so every event is exactly one of the two.
        return !isPreEvent();
    }
	
	public S getSource() {
		return source;
	}
	
	public S2 getSecondarySource() {
	    return secondarySource;
	}
	
	public UserDto getUser() {
	    return user;
	}
	
	public String getRemoteAddress() {
		return remoteAddress;
	}

	public D getData() {
	    return eventData;
	}

}
