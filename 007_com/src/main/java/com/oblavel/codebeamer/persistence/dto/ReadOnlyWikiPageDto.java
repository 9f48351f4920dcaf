/*
 * Provides a read-only wiki page. The constructor hands any ArtifactDto to the WikiPageDto
 * constructor with its additional info wrapped in ReadOnlyAdditionalInfoDto, and each setter
 * shown, including the attribute and parent-page setters, throws UnsupportedOperationException.
 * Getters are inherited unchanged, and clone() gives a plain WikiPageDto built from this instance
 * for callers that need to edit.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;

/**
 * Read only wiki pages.
 */
public class ReadOnlyWikiPageDto extends WikiPageDto implements ReadOnlyDto {

	/**
	 * Accepts any ArtifactDto rather than only a WikiPageDto. For a null page the additional info
	 * is null and the attributes are the immutable Collections.EMPTY_MAP. Otherwise the page's
	 * additional info, when present, is wrapped in ReadOnlyAdditionalInfoDto, and its attribute
	 * map is passed exactly as getAttributes() returns it.
	 */
	public ReadOnlyWikiPageDto(ArtifactDto page) {
		super(page, (page != null && page.getAdditionalInfo() != null ? new ReadOnlyAdditionalInfoDto(page.getAdditionalInfo()) : null),
				(page != null ? page.getAttributes() : Collections.EMPTY_MAP));
	}

	/**
	 * Returns a WikiPageDto rather than a ReadOnlyWikiPageDto, built by the base copy constructor
	 * from this instance, so the result does not have the throwing overrides below.
	 */
	@Override
	public WikiPageDto clone() {
		return new WikiPageDto(this);
	}

	/**
	 * Each setter override in the class throws UnsupportedOperationException whose message names
	 * the class and method, so a write on this page fails at the call.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setId()");
	}
	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setTypeId()");
	}
	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setVersion()");
	}
	/**
	 * Deprecated head setters are blocked too, so they offer no route around the read-only
	 * behaviour.
	 */
	@Override
	@Deprecated
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setHeadRevision()");
	}
	@Override
	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setHeadProjectId()");
	}
	@Override
	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setHeadParentId()");
	}
	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setProject()");
	}
	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setParent()");
	}
	/**
	 * setParentPage sits alongside setParent and both throw, so the page's place in the hierarchy
	 * cannot be changed through this object.
	 */
	@Override
	public void setParentPage(WikiPageDto parent) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setParentPage()");
	}
	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setCreatedAt()");
	}
	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setOwner()");
	}
	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setLastModifiedAt()");
	}
	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setLastModifiedBy()");
	}
	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setName()");
	}
	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setDescription()");
	}
	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setDescriptionFormat()");
	}
	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setStatus()");
	}
	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setFileSize()");
	}
	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setGenericReferenceId()");
	}
	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setComment()");
	}
	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setAdditionalInfo()");
	}
	/**
	 * The attribute setters throw before returning, so neither setAttribute nor clearAttribute can
	 * change attributes through this object.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setAttribute()");
	}
	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.clearAttribute()");
	}
	@Override
	public void setDeletedLevel(int deleted) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setDeleted()");
	}
	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setReadable()");
	}
	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setWritable()");
	}
}
