/*
 * Records one action on a target entity: who did it, when, what kind of change it was and an
 * optional comment, with the target held through the inherited version reference. The full
 * constructor pins the target's version when the target carries one, so the entry refers to the
 * state that the action touched. getProject derives the project from the target instead of storing
 * it. Equality and hashing combine the inherited reference with user, time and type.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;

import java.util.Date;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Item activity log entry.
 */
public class ActivityLogEntryDto<T extends NamedDto & ReferableDto> extends VersionReferenceDto<T> implements ProjectAwareDto {

	public enum Type {Create, Modify, Delete, Restore};

	private UserDto user;

	private Date at;

	private Type type;

	private String comment;

	public ActivityLogEntryDto() {
		// no action
	}

	public ActivityLogEntryDto(UserDto user, Date at, Type type, T target, String comment) {
		// The target becomes the reference; only a VersionedReferableDto supplies a version, and
		// any other target is referenced with a null version.
		super((ReferableDto) target, target instanceof VersionedReferableDto ? ((VersionedReferableDto) target).getVersion() : null);
		this.user = user;
		this.at = at;
		this.type = type;
		this.comment = comment;
	}

	/**
	 * A null entry is still handed to the superclass, and this leaves user, time, type and comment
	 * null.
	 */
	public ActivityLogEntryDto(ActivityLogEntryDto<? extends T> entry) {
		super(entry);
		if (entry != null) {
			user = entry.getUser();
			at = entry.getAt();
			type = entry.getType();
			comment = entry.getComment();
		}
	}

	/*
	 * ProjectAwareDto
	 */
	@Override
	public ProjectDto getProject() {
		// A target that is itself a project is its own project; otherwise a ProjectAwareDto target
		// is asked, and any other or missing target gives null.
		T target = getDto();
		return target instanceof ProjectDto ? (ProjectDto) target :
			target instanceof ProjectAwareDto ? ((ProjectAwareDto) target).getProject() : null;
	}

	/**
	 * @return the user
	 */
	public UserDto getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(UserDto user) {
		this.user = user;
	}

	/**
	 * @return the at
	 */
	public Date getAt() {
		return at;
	}

	/**
	 * @param at the at to set
	 */
	public void setAt(Date at) {
		this.at = at;
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(Type type) {
		this.type = type;
	}

	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public int hashCode() {
		// The comment is left out of both the hash and equals, so two entries that differ only in
		// their comment are equal.
		return new HashCodeBuilder(81, 33)
				.appendSuper(super.hashCode())
				.append(user)
				.append(at)
				.append(type)
				.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof ActivityLogEntryDto) {
			ActivityLogEntryDto<?> other = (ActivityLogEntryDto<?>) obj;
			// The user goes through IdentifiableDto.equals; time and type match when both are null
			// or when equals holds.
			return super.equals(obj) && IdentifiableDto.equals(user, other.getUser()) &&
					(at == other.getAt() || at != null && at.equals(other.getAt())) &&
					(type == other.getType() || type != null && type.equals(other.getType()));
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(64);
		buf.append(user).append(" at ").append(at).append(" ").append(type).append(" ").append(super.toString());
		return buf.toString();
	}
}
