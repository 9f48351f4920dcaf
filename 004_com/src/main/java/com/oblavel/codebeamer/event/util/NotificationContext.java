package com.oblavel.codebeamer.event.util;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.Activity;

import java.util.Date;

import org.apache.velocity.VelocityContext;

/**
 * Base class for email and GUI notification data.
 * 
 * <T> The DTO class of the object this notification refers to
 */
public class NotificationContext<T extends IdentifiableDto> {

	/**
	 * Stays null when the no-argument constructor is used until setActivity is called; email
	 * sending reads the sender from it and would fail without it.
	 */
	private Activity<T> activity;

	public String scriptFilename; //groovy

	public String subjectTemplateFilename;
	public String bodyTemplateFilename;

	/**
	 * Each context gets its own Velocity context, so values put into one notification are not
	 * shared with another.
	 */
	public VelocityContext context = new VelocityContext();

	public NotificationContext() {
	}

	public NotificationContext(Date happened, UserDto madeBy, ActivityLogEntryDto.Type type, T target) {
		activity = new Activity<T>(happened, madeBy, type, target);
	}

	public NotificationContext(BaseEvent<? extends T, ?, ?> event) {
		// The activity time is the moment this context is built, not the event's own time, and the
		// type is left null.
		this(new Date(), event.getUser(), null, (T)event.getSource());
	}

	/**
	 * Return the data to be notified.
	 * 
	 * @return The data to be notified as {@link Activity}, null if not set.
	 */
	public Activity<T> getActivity() {
		return activity;
	}

	/**
	 * Set the data to be notified.
	 * 
	 * @param activity the data to be notified.
	 */
	public void setActivity(Activity<T> activity) {
		this.activity = activity;
	}

}
