/*
 * Wraps an existing escalation rule so that it can be read but not changed after construction. The
 * constructor hands the source rule, a read-only copy of its additional info and its attribute map
 * to the superclass constructor. Every setter and attribute mutator declared here throws
 * UnsupportedOperationException, so any write attempt on an instance fails at once. Reads go
 * through the inherited getters. clone() is the way to get a copy that these overrides no longer
 * block.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Read-only implementation of {@link TrackerItemEscalationRuleDto} which throws exception when calling any property setter.
 *
 */
public class ReadOnlyEscalationRuleDto extends TrackerItemEscalationRuleDto implements ReadOnlyDto {

	/**
	 * Builds the read-only rule from an existing one; all field copying is left to the superclass
	 * constructor, and this class adds only the wrapped additional info and the attribute map.
	 */
	public ReadOnlyEscalationRuleDto(TrackerItemEscalationRuleDto rule) {
		// Both conditional arguments check for a null rule first. With rule == null the additional
		// info becomes null and the attributes become an empty map, so no getter is called on the
		// missing rule. A rule whose additional info is null also gets null here rather than a
		// wrapper around nothing.
		super(rule,
				(rule != null) && (rule.getAdditionalInfo() != null) ? new ReadOnlyAdditionalInfoDto(rule.getAdditionalInfo()) : null,
				rule != null ? rule.getAttributes() : Collections.<String, Object> emptyMap());
	}

	/**
	 * Returns a plain TrackerItemEscalationRuleDto built from this instance rather than another
	 * read-only wrapper, so none of the throwing overrides below apply to the clone.
	 */
	@Override
	public TrackerItemEscalationRuleDto clone() {
		return new TrackerItemEscalationRuleDto(this);
	}

	/**
	 * Each override from here on replaces a base setter with an unconditional
	 * UnsupportedOperationException whose message names this class and the method. The object's
	 * state is therefore fixed once the constructor returns. A setter of the base type that is not
	 * overridden in this class keeps its inherited behaviour.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setId()");
	}

	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setTypeId()");
	}

	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setVersion()");
	}

	/**
	 * The deprecated head setters are blocked as well, so legacy callers also get the exception
	 * instead of a silent change.
	 */
	@Override
	@Deprecated
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setHeadRevision()");
	}

	@Override
	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setHeadProjectId()");
	}

	@Override
	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setHeadParentId()");
	}

	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setProject()");
	}

	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setParent()");
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setCreatedAt()");
	}

	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setOwner()");
	}

	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setLastModifiedAt()");
	}

	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setLastModifiedBy()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setName()");
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setDescriptionFormat()");
	}

	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setStatus()");
	}

	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setFileSize()");
	}

	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setGenericReferenceId()");
	}

	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setComment()");
	}

	/**
	 * Blocking this keeps the wrapped additional info from the constructor in place; otherwise a
	 * caller could swap in a different, mutable instance.
	 */
	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setAdditionalInfo()");
	}

	/**
	 * Both attribute mutators throw before returning anything, so callers never receive the
	 * previous value that the Object return type suggests.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.clearAttribute()");
	}

	@Override
	public void setDeletedLevel(int deleted) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setDeleted()");
	}

	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setReadable()");
	}

	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setWritable()");
	}

	/**
	 * The escalation-specific setters start here; their exception messages end with "not allowed",
	 * unlike the inherited setters above, which matters when matching log text.
	 */
	@Override
	public void setLevel(int level) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setLevel() not allowed");
	}

	@Override
	public void setPredicate(NamedDto predicate) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setPredicate() not allowed");
	}

	@Override
	public void setOffset(String offset) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setOffset() not allowed");
	}

	/**
	 * The compiled offset is blocked together with the offset text, so neither can be changed out
	 * of step with the other through this object.
	 */
	@Override
	public void setCompiledOffset(TrackerItemCompiledExpression<Number> compiledOffset) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setCompiledOffset() not allowed");
	}

	@Override
	public void setUnit(Integer unit) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setUnit() not allowed");
	}

	@Override
	public void setAnchor(Anchor anchor) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setAnchor() not allowed");
	}

	@Override
	public void setFieldId(Integer fieldId) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setFieldId() not allowed");
	}

	@Override
	public void setStatusId(Integer statusId) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setStatusId() not allowed");
	}

	/**
	 * Replacing the listener list is refused too; the wildcard parameter type changes nothing,
	 * since the method throws before looking at its argument.
	 */
	@Override
	public void setListeners(List<? extends IdentifiableDto> listeners) {
		throw new UnsupportedOperationException("ReadOnlyEscalationRuleDto.setListeners() not allowed");
	}

}
