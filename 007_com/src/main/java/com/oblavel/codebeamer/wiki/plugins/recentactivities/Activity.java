package com.oblavel.codebeamer.wiki.plugins.recentactivities;

import java.io.Serializable;
import java.util.Date;

import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * Something that happened to an entity: when, by whom, what and to which entity.
 */
public class Activity<T extends IdentifiableDto> implements Serializable {

	/**
	 * date and type are fixed at construction, while madeBy and target can be replaced later. For
	 * the class to serialize, the DTOs held here must be serializable too.
	 */
	private final Date date;
	private UserDto madeBy;
	private final ActivityLogEntryDto.Type type;
	private T target;

	/**
	 * No argument is checked; nulls are stored as given.
	 */
	public Activity(Date date, UserDto madeBy, ActivityLogEntryDto.Type type, T target) {
		this.date = date;
		this.madeBy = madeBy;
		this.type = type;
		this.target = target;
	}

	public Date getDate() {
		return date;
	}

	public UserDto getMadeBy() {
		return madeBy;
	}

	public void setMadeBy(UserDto madeBy) {
		this.madeBy = madeBy;
	}

	public ActivityLogEntryDto.Type getType() {
		return type;
	}

	public T getTarget() {
		return target;
	}

	public void setTarget(T target) {
		this.target = target;
	}

	@Override
	public String toString() {
		return "Activity[" + date + ", " + type + ", " + target + "]";
	}
}
