/*
 * Presents a wiki page built from any ArtifactDto as a read-only object. The constructor passes
 * the page to the WikiPageDto constructor. It also passes the page's additional info, wrapped as
 * ReadOnlyAdditionalInfoDto when present, so that nested object is read-only too. Each setter
 * overridden here throws UnsupportedOperationException. clone() returns a plain WikiPageDto.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Date;

public class ReadOnlyWikiPageDto extends WikiPageDto implements ReadOnlyDto {

	public ReadOnlyWikiPageDto(ArtifactDto page) {
		// The ternary checks page for null before calling getAdditionalInfo(). A null page or
		// missing additional info passes null as the second argument instead of a wrapper.
		super(page, ((page != null) && (page.getAdditionalInfo() != null)) ? new ReadOnlyAdditionalInfoDto(page.getAdditionalInfo()) : null);
	}

	@Override
	public WikiPageDto clone() {
		// Returns a WikiPageDto, not the read-only subclass, so the copy can be edited again.
		return new WikiPageDto(this);
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setId()");
	}

	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setTypeId()");
	}

	/**
	 * Both version setters below throw, so the revision a reader sees cannot be changed while the
	 * page is shared.
	 */
	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setVersion()");
	}

	@Override
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setHeadRevision()");
	}

	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setProject()");
	}

	/**
	 * Both the generic artifact parent and the wiki-page parent are blocked. Neither path can move
	 * the page.
	 */
	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setParent()");
	}

	@Override
	public void setParentPage(WikiPageDto parent) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setParentPage()");
	}

	@Override
	public void setScopeName(String scopeName) {
		throw new UnsupportedOperationException("ReadOnlyWikiPageDto.setScopeName()");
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

	@Override
	public void setDeleted(int deleted) {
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
