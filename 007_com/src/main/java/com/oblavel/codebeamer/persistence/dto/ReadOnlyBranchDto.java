/*
 * Wraps an existing branch in a BranchDto subtype whose overridden setters, along with attribute
 * set and clear, all throw UnsupportedOperationException, so code handed this object can read the
 * branch through inherited getters but cannot change it. The constructor passes the source to the
 * BranchDto constructor, together with a read-only wrapper of its additional info and the source's
 * attribute map. Callers that need to write must call clone first and edit the copy.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;

public class ReadOnlyBranchDto extends BranchDto implements ReadOnlyDto {
	
	/**
	 * A null tracker is never dereferenced: the parent constructor then gets null additional info
	 * and an empty map. Otherwise an existing additional info is wrapped in
	 * ReadOnlyAdditionalInfoDto, so that nested object is also closed to edits through this
	 * branch. The attribute map is the one getAttributes returns, and the parent constructor
	 * decides whether later changes to the source show through here.
	 */
	public ReadOnlyBranchDto(BranchDto tracker) {
		super(tracker, (tracker != null && tracker.getAdditionalInfo() != null) ? new ReadOnlyAdditionalInfoDto(tracker.getAdditionalInfo()) : null,
				tracker != null ? tracker.getAttributes() : Collections.emptyMap());
	}

	/**
	 * Returns a plain BranchDto built from this instance rather than another read-only wrapper, so
	 * the result accepts setter calls and gives a caller an editable copy.
	 */
	@Override
	public BranchDto clone() {
		return new BranchDto(this);
	}
	
	/**
	 * Id, name, description and its format, type id and version all reject writes, each with a
	 * message naming the class and method so the blocked call can be found from a log or stack
	 * trace.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setId()");
	}
	
	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setName()");
	}
	
	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setDescription()");
	}
	
	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setDescriptionFormat()");
	}
	
	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setTypeId()");
	}
	
	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setVersion()");
	}
	
	@Override
	@Deprecated
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setHeadRevision()");
	}
	
	@Override
	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setHeadProjectId()");
	}
	
	@Override
	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setHeadParentId()");
	}
	
	/**
	 * Creation time, creator and key name cannot be changed once the wrapper exists.
	 */
	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setCreatedAt()");
	}
	
	@Override
	public void setCreatedBy(UserDto createdByUser) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setCreatedBy()");
	}
	
	@Override
	public void setKeyName(String shortName) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setKeyName()");
	}
	
	/**
	 * The structural links cannot be re-pointed through the wrapper: parent, project, template id,
	 * issue type id, tracker type and owner.
	 */
	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setParent()");
	}
	
	@Override
	@Deprecated
	public void setOldAfterDays(Integer oldAfterDays) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setOldAfterDays()");
	}
	
	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setProject()");
	}
	
	@Override
	public void setTemplateId(Integer templateId) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setTemplateId()");
	}
	
	@Override
	public void setIssueTypeId(Integer issueTypeId) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setIssueTypeId()");
	}
	
	@Override
	public void setType(TrackerTypeDto type) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setType()");
	}
	
	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setOwner()");
	}
	
	/**
	 * Modification stamps, status, file size, generic reference id and comment are blocked as
	 * well.
	 */
	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setLastModifiedAt()");
	}
	
	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setLastModifiedBy()");
	}
	
	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setStatus()");
	}
	
	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setFileSize()");
	}
	
	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setGenericReferenceId()");
	}
	
	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setComment()");
	}
	
	/**
	 * Replacement is refused even though the wrapped additional info is already read-only, so the
	 * ReadOnlyAdditionalInfoDto set up by the constructor stays in place.
	 */
	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setAdditionalInfo()");
	}
	
	/**
	 * The deleted level, workflow, visibility, permission and template flags are fixed too.
	 */
	@Override
	public void setDeletedLevel(int deleted) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setDeleted()");
	}
	
	@Override
	public void setUsingWorkflow(boolean workflowActive) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setUsingWorkflow()");
	}
	
	@Override
	public void setVisible(Boolean visible) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setVisible()");
	}
	
	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setReadable()");
	}
	
	@Override
	public void setTemplate(boolean template) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setTemplate()");
	}
	
	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setWritable()");
	}
	
	/**
	 * The attribute map is closed to both adding and removing entries, while reading it still goes
	 * through the inherited getAttributes.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.setAttribute()");
	}
	
	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyBranchDto.clearAttribute()");
	}
}
