/*
 * Wraps a WorkflowTransitionDto so that it can be read but not changed. The constructor passes the
 * source transition to the superclass, together with read-only forms of its additional info and
 * actions. Each setter throws UnsupportedOperationException, as do setAttribute and
 * clearAttribute. The one exception is setActions, which passes the list to the superclass while
 * getActions() still returns null. clone() returns an ordinary, writable WorkflowTransitionDto.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ReadOnlyTransitionDto extends WorkflowTransitionDto implements ReadOnlyDto {
	
	public ReadOnlyTransitionDto(WorkflowTransitionDto transition) {
		// Before handing the data to the superclass, the additional info is wrapped in
		// ReadOnlyAdditionalInfoDto, and the action list goes through
		// ReadOnlyWorkflowActionDto.unmodifiableList. The attributes map is passed as it is. A
		// null transition gives null additional info, Collections.EMPTY_MAP for the attributes and
		// null actions. Missing additional info on a non-null transition stays null.
		super(transition,
				transition != null && transition.getAdditionalInfo() != null ? new ReadOnlyAdditionalInfoDto(transition.getAdditionalInfo()) : null,
				transition != null ? transition.getAttributes() : Collections.EMPTY_MAP,
				transition != null ? ReadOnlyWorkflowActionDto.unmodifiableList(transition.getActions()) : null);
	}
	
	@Override
	public WorkflowTransitionDto clone() {
		// Built by the plain WorkflowTransitionDto copy constructor, so the copy accepts setters.
		// This is how a caller gets an editable version of a read-only transition.
		return new WorkflowTransitionDto(this);
	}
	
	@Override
	public void setId(Integer id) {
		// Each setter throws, with the method name as its message.
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setId()");
	}
	
	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setName()");
	}
	
	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setDescription()");
	}
	
	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setDescriptionFormat()");
	}
	
	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setTypeId()");
	}
	
	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setVersion()");
	}
	
	/**
	 * Deprecated setters are blocked too, so the superclass API offers no path for writing.
	 */
	@Deprecated
	@Override
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setHeadRevision()");
	}
	
	@Deprecated
	@Override
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setHeadProjectId()");
	}
	
	@Deprecated
	@Override
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setHeadParentId()");
	}
	
	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setCreatedAt()");
	}
	
	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setParent()");
	}
	
	@Override
	public void setTracker(TrackerDto tracker) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setTracker()");
	}
	
	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setProject()");
	}
	
	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setOwner()");
	}
	
	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setLastModifiedAt()");
	}
	
	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setLastModifiedBy()");
	}
	
	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setStatus()");
	}
	
	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setFileSize()");
	}
	
	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setGenericReferenceId()");
	}
	
	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setComment()");
	}
	
	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setAdditionalInfo()");
	}
	
	@Override
	public Object setAttribute(String name, Object value) {
		// The attributes map is blocked through its two mutators, but it is passed to the
		// superclass unwrapped, so other holders of that map can still change it.
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setAttribute()");
	}
	
	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.clearAttribute()");
	}
	
	@Override
	public void setDeletedLevel(int deleted) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setDeleted()");
	}
	
	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setReadable()");
	}
	
	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setWritable()");
	}
	
	/**
	 * The transition's event, source status and target status are fixed, as are its guard and
	 * predicate id in the setters that follow.
	 */
	@Override
	public void setEvent(WorkflowTransitionDto.Event event) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setEvent()");
	}
	
	@Override
	public void setFromStatus(NamedDto fromStatus) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setFromStatus()");
	}
	
	@Override
	public void setToStatus(NamedDto toStatus) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setToStatus()");
	}
	
	@Deprecated
	@Override
	public void setWildcard(boolean wildcard) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setWildcard()");
	}
	
	@Override
	public void setGuard(NamedDto guard) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setGuard()");
	}
	
	@Override
	public void setPredicateId(String predicateId) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setPredicateId()");
	}
	
	@Override
	public void setAccessPermissions(Collection<? extends AccessPermissionDto> accessPermissions) {
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setAccessPermissions()");
	}
	
	@Override
	public void setActions(List<WorkflowActionDto> actions) {
		// Actions may be set only while getActions() returns null. For example, a transition built
		// from null has null actions, so the first call here reaches super.setActions. A later
		// call throws once getActions() returns a non-null list. A transition whose actions were
		// already present at construction rejects every call.
		if (getActions() != null) {
			throw new UnsupportedOperationException("ReadOnlyTransitionDto.setActions()");
		}
		
		super.setActions(actions);
	}
	
	@Override
	public void setHidden(Boolean hidden) {
		// The hidden flag is blocked like the other plain properties.
		throw new UnsupportedOperationException("ReadOnlyTransitionDto.setHidden()");
	}
}
