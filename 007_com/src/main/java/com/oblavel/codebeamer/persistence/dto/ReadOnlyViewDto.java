/*
 * Wraps an existing tracker view in a read-only form. The constructor passes the source view to
 * the TrackerViewDto constructor, swapping its additional info for a ReadOnlyAdditionalInfoDto.
 * After that, every setter shown here, including the attribute setters, throws
 * UnsupportedOperationException. Reading goes through the inherited getters unchanged, and callers
 * that need an editable object use clone(), which builds a plain TrackerViewDto from this
 * instance.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;

import org.apache.commons.collections.Predicate;

/**
 * Read only tracker view.
 */
public class ReadOnlyViewDto extends TrackerViewDto implements ReadOnlyDto {

	/**
	 * Initializes the read-only object.
	 */
	public ReadOnlyViewDto(TrackerViewDto view) {
		// A null view yields null additional info and the immutable Collections.EMPTY_MAP as
		// attributes, and the null checks keep these argument expressions from throwing.
		// Additional info that exists is wrapped in ReadOnlyAdditionalInfoDto rather than passed
		// as is, while the attribute map is passed exactly as getAttributes() returns it.
		super(view, (view != null && view.getAdditionalInfo() != null ? new ReadOnlyAdditionalInfoDto(view.getAdditionalInfo()) : null),
				(view != null ? view.getAttributes() : Collections.EMPTY_MAP));

	}

	/**
	 * Returns a TrackerViewDto, not a ReadOnlyViewDto, built by the base copy constructor from
	 * this instance, so the result does not carry the throwing setter overrides below.
	 */
	@Override
	public TrackerViewDto clone() {
		return new TrackerViewDto(this);
	}

	/**
	 * Each setter override from here to the end of the class throws UnsupportedOperationException
	 * with a message naming the class and method, so a write attempt fails at the call instead of
	 * changing this view.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setId()");
	}
	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setName()");
	}
	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setDescription()");
	}
	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setDescriptionFormat()");
	}
	/**
	 * Deprecated setters are blocked as well, so the older write paths give no way around the
	 * read-only behaviour.
	 */
	@Override
	@Deprecated
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setTypeId()");
	}
	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setVersion()");
	}
	@Override
	@Deprecated
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setHeadRevision()");
	}
	@Override
	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setHeadProjectId()");
	}
	@Override
	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setHeadParentId()");
	}
	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setCreatedAt()");
	}
	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setParent()");
	}
	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setProject()");
	}
	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setOwner()");
	}
	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setLastModifiedAt()");
	}
	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setLastModifiedBy()");
	}
	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setStatus()");
	}
	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setFileSize()");
	}
	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setGenericReferenceId()");
	}
	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setComment()");
	}
	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setAdditionalInfo()");
	}
	/**
	 * setAttribute and clearAttribute never reach a return value; they throw first, so attribute
	 * writes through this object fail.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setAttribute()");
	}
	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.clearAttribute()");
	}
	@Override
	public void setDeletedLevel(int deleted) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setDeleted()");
	}
	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setReadable()");
	}
	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setWritable()");
	}

	/**
	 * The view-specific settings (view type, visibility, sorting, criteria text, filter predicate
	 * and layout) are locked the same way as the inherited artifact fields above.
	 */
	@Override
	public void setViewTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setViewTypeId()");
	}
	@Override
	public void setPublic(boolean publicView) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setPublic()");
	}
	@Override
	public void setSorting(String sorting) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setSorting()");
	}
	@Override
	public void setAdvancedCriteria(String advancedCriteria) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setAdvancedCriteria()");
	}
	@Override
	public void setRawCriteria(String rawCriteria) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setRawCriteria()");
	}
	@Override
	public void setPredicate(Predicate predicate) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setPredicate()");
	}
	@Override
	public void setLayoutId(Integer layoutId) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setLayoutId()");
	}
	@Override
	public void setLayout(NamedDto layout) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setLayout()");
	}
	@Override
	public void setFieldLayout(String fieldLayout) {
		throw new UnsupportedOperationException("ReadOnlyViewDto.setFieldLayout()");
	}
}
