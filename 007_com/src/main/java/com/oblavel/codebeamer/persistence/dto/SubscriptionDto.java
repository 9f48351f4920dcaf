package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * The subscription of a user (subscriber) to the events of an entity (subject): one setting for
 * read events and one for write events.
 */
public class SubscriptionDto implements BaseDto {

	/**
	 * Whether the subscriber is subscribed to a kind of event and whether the subscription can be
	 * changed (it is not forced by a role or by an administrator).
	 */
	public static class Setting implements BaseDto {
		private boolean subscribed;
		private boolean editable;

		/**
		 * A new setting is neither subscribed nor editable, since both fields default to false.
		 */
		public Setting() {
		}

		public Setting(boolean subscribed, boolean editable) {
			this.subscribed = subscribed;
			this.editable = editable;
		}

		public boolean isSubscribed() {
			return subscribed;
		}

		public void setSubscribed(boolean subscribed) {
			this.subscribed = subscribed;
		}

		public boolean isEditable() {
			return editable;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}

		@Override
		public String toString() {
			// Gives e.g. "subscribed=true, editable=false".
			return "subscribed=" + subscribed + ", editable=" + editable;
		}
	}

	private UserDto subscriber;
	/**
	 * Any identifiable entity can be the subject, so the subscriber is not tied to one kind of
	 * object.
	 */
	private IdentifiableDto subject;
	/**
	 * Both settings are null until set, so a subscription may carry only one of them.
	 */
	private Setting readEventSetting;
	private Setting writeEventSetting;

	public SubscriptionDto() {
	}

	public UserDto getSubscriber() {
		return subscriber;
	}

	public void setSubscriber(UserDto subscriber) {
		this.subscriber = subscriber;
	}

	public IdentifiableDto getSubject() {
		return subject;
	}

	public void setSubject(IdentifiableDto subject) {
		this.subject = subject;
	}

	public Setting getReadEventSetting() {
		return readEventSetting;
	}

	public void setReadEventSetting(Setting readEventSetting) {
		this.readEventSetting = readEventSetting;
	}

	public Setting getWriteEventSetting() {
		return writeEventSetting;
	}

	public void setWriteEventSetting(Setting writeEventSetting) {
		this.writeEventSetting = writeEventSetting;
	}
}
