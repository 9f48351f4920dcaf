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
 * Represents a single entry in the Activity Log.
 * It handles project-aware and non-project-aware
 * ActivityLog entries uniformly: this is a project-aware
 * entity like the inner referable DTO - if that is project aware.
 */
public class ActivityLogEntryDto<T extends NamedDto & ReferableDto> extends VersionReferenceDto<T> implements ProjectAwareDto {

	/**
	 * Kind of change the entry records.
	 */
	public static enum Type {
		Create,
		Modify,
		Delete;
	}
	
	private UserDto user;
	
	private Date at;
	
	private Type type;
	
	private String comment;

	public ActivityLogEntryDto() {
	}
	
	public ActivityLogEntryDto(UserDto user, Date at, Type type, T target, String comment) {
		// The version is taken only from versioned targets; for other targets it is null.
		super(target, (target instanceof VersionedReferableDto) ? ((VersionedReferableDto) target).getVersion() : null);
		this.user = user;
		this.at = at;
		this.type = type;
		this.comment = comment;
	}
	
	/**
	 * A null entry copies nothing beyond what the superclass constructor does.
	 */
	public ActivityLogEntryDto(ActivityLogEntryDto<? extends T> entry) {
		super(entry);
		if (entry != null) {
			this.user = entry.getUser();
			this.at = entry.getAt();
			this.type = entry.getType();
			this.comment = entry.getComment();
		}
	}
	
	/**
	 * Extracts the project (if any), where the
	 * inner referable DTO belongs.
	 * 
	 * @return the (optional) project where the inner referable DTO belongs
	 */
	public ProjectDto getProject() {
		// A ProjectDto target is its own project. Targets that are not project aware give null.
		final T target = getDto();
		// must take care, when the inner DTO does not implement ProjectAwareDto!
		return (target instanceof ProjectDto) ? ((ProjectDto) target) :
			((target instanceof ProjectAwareDto) ? ((ProjectAwareDto) target).getProject() : null);
	}
	
	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Date getAt() {
		return at;
	}

	public void setAt(Date at) {
		this.at = at;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	/**
	 * The comment is left out of both the hash and equals, so entries that differ only in comment
	 * are equal.
	 */
	public int hashCode() {
		return new HashCodeBuilder(81, 33)
			.appendSuper(super.hashCode())
			.append(user).append(at).append(type)
			.toHashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof ActivityLogEntryDto) {
			final ActivityLogEntryDto<?> other = (ActivityLogEntryDto<?>) obj;
			return (
				super.equals(obj) &&
				IdentifiableDto.equals(user, other.getUser()) &&
				((at == other.getAt()) || ((at != null) && at.equals(other.getAt()))) &&
				((type == other.getType()) || ((type != null) && type.equals(other.getType())))
			);
		} else {
			return false;
		}
	}
	
	public String toString() {
		final StringBuilder buf = new StringBuilder(64);
		buf.append(user).append(" at ").append(at).append(" ").append(type);
		buf.append(" ").append(super.toString());
		return buf.toString();
	}

}
