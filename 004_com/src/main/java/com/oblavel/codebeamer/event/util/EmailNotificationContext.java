/*
 * Notification context for email that also holds a reference to the entity the notification is
 * about. It carries a mutable recipient set and a flag for inactive users alongside it. Callers
 * can build it from an event, or from the acting user with the current time, or from an explicit
 * time, user and activity type.
 */
package com.oblavel.codebeamer.event.util;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class EmailNotificationContext<T extends IdentifiableDto & ReferableDto> extends NotificationContext<T> 
		implements ReferenceHolderDto<ReferenceDto<T>> {
	
	private ReferenceDto<T> reference;
	/**
	 * Starts as an empty set, and callers fill it directly because the field is public.
	 */
	public Set<?> recipients = new HashSet<>();
	public boolean notifyInactiveUsers = false;
	
	public EmailNotificationContext() {
	}
	
	public EmailNotificationContext(BaseEvent event, ReferenceDto<T> reference) {
		super(event);
		this.reference = reference;
	}

	public EmailNotificationContext(UserDto madeBy, ReferenceDto<T> reference) {
		// Uses the current time and passes a null activity type.
		this(new Date(), madeBy, null, reference);
	}

	public EmailNotificationContext(Date happened, UserDto madeBy, ActivityLogEntryDto.Type type, ReferenceDto<T> reference) {
		// The parent context gets the referenced DTO, or null when there is no reference, so a
		// null reference does not throw here.
		super(happened, madeBy, type, reference != null ? reference.getDto() : null);
		
		this.reference = reference;
	}

	public ReferenceDto<T> getReference() {
		return reference;
	}

}
