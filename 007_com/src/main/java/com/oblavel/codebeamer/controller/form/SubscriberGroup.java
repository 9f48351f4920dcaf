package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of notification subscribers that share one event filter.
 */
public class SubscriberGroup extends NamedDto {
	
	private TrackerNotificationDto eventFilter;
	
	private List<IdentifiableDto> subscribers;
	
	/**
	 * Creates a new object of this class.
	 * 
	 * @param id the id of this object.
	 * 
	 * @param name the name of this object.
	 * 
	 * @param eventFilter the event filter for this group.
	 */
	public SubscriberGroup(Integer id, String name, TrackerNotificationDto eventFilter) {
		super(id, name);
		this.eventFilter = eventFilter;
		subscribers = new ArrayList<IdentifiableDto>();
	}
	
	/**
	 * Creates a new object of this class.
	 * 
	 * @param eventFilter the event filter for this group.
	 */
	public SubscriberGroup(TrackerNotificationDto eventFilter) {
		// Id and name are left null for an unnamed group.
		this(null, null, eventFilter);
	}
	
	/**
	 * @return the eventFilter.
	 */
	public TrackerNotificationDto getEventFilter() {
		return eventFilter;
	}
	
	/**
	 * @param subscriber the subscriber to add.
	 */
	public void addSubscriber(TrackerLayoutDto layout, TrackerNotificationDto subscriber) {
		// Precedence is user, then role, then field; only the first one with an id is added, and
		// null subscribers are ignored.
		if (subscriber != null) {
			if (subscriber.getUser() != null && subscriber.getUser().getId() != null) {
				subscribers.add(subscriber.getUser());
			} else if (subscriber.getRole() != null && subscriber.getRole().getId() != null) {
				subscribers.add(subscriber.getRole());
			} else if (subscriber.getFieldId() != null) {
				// layout is only used, and must be non-null, when the subscriber names a field;
				// fields that are not user references are dropped.
				TrackerLayoutLabelDto field = layout.getField(subscriber.getFieldId());
				if (field != null && field.isUserReferenceField()) {
					subscribers.add(field);
				}
			}
		}
	}
	
	/**
	 * @return the subscribers.
	 */
	public List<? extends IdentifiableDto> getSubscribers() {
		return subscribers;
	}
	
	/**
	 * @return <code>true</code> when the subscribers come from the project members.
	 */
	public boolean isOnlyMembers() {
		// With no event filter the group is not limited to members.
		return eventFilter != null ? eventFilter.isOnlyMembers() : false;
	}
}
