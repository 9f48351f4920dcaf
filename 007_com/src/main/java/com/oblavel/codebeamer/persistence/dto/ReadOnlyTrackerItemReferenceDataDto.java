/*
 * Holds a read-only copy of a tracker item reference's data. The copy constructor copies the
 * fields and wraps the association artifact in ReadOnlyArtifactDto, the overridden setters throw
 * UnsupportedOperationException, and clone returns a mutable TrackerItemReferenceDataDto.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

/**
 * Read-only version of the TrackerItemReferenceDataDto.
 */
public class ReadOnlyTrackerItemReferenceDataDto extends TrackerItemReferenceDataDto implements ReadOnlyDto {

	public ReadOnlyTrackerItemReferenceDataDto() {
		super();
	}

	/**
	 * Copy constructor; the association artifact is wrapped read-only.
	 *
	 * @param referenceData reference db object.
	 */
	public ReadOnlyTrackerItemReferenceDataDto(TrackerItemReferenceDataDto referenceData) {
		super(referenceData);

		// An artifact that is already a ReadOnlyArtifactDto is kept as it is, to avoid wrapping it
		// twice. A null artifact still reaches the ReadOnlyArtifactDto constructor, because
		// instanceof is false for null.
		if (!(associactionArtifact instanceof ReadOnlyArtifactDto)) {
			associactionArtifact = new ReadOnlyArtifactDto(associactionArtifact);
		}
	}

	/**
	 * Unlike the copy constructor, this one does not wrap an artifact. The field keeps whatever
	 * the superclass constructor sets.
	 */
	public ReadOnlyTrackerItemReferenceDataDto(Integer referrerItemId, Integer referredItemId, Integer assocId, Integer revision) {
	    super(referrerItemId, referredItemId, assocId, revision);
	}

	@Override
	public TrackerItemReferenceDataDto setAssocId(Integer assocId) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceDataDto.setAssocId()");
	}

	@Override
	public TrackerItemReferenceDataDto setReferredItemId(Integer referredItemId) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceDataDto.setReferredItemId()");
	}

	@Override
	public TrackerItemReferenceDataDto setRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceDataDto.setRevision()");
	}

	/**
	 * Returns the field directly. After the copy constructor this is the read-only wrapper.
	 */
	@Override
	public ArtifactDto getAssociationArtifact() {
		return associactionArtifact;
	}

	@Override
	public TrackerItemReferenceDataDto setAssociactionArtifact(ArtifactDto associactionArtifact) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceDataDto.setAssociactionArtifact()");
	}

	@Override
	public void setReferrerItemId(Integer referrerItemId) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceDataDto.setReferrerItemId()");
	}

	@Override
	public void setSuspected(boolean suspected) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceDataDto.setSuspected()");
	}

	@Override
	public void setFlags(int flags) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceDataDto.setFlags()");
	}

	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceDataDto.setAttribute()");
	}

	@Override
	public TrackerItemReferenceDataDto clone() {
		// Uses the mutable class's copy constructor, so the copy accepts setter calls again.
		return new TrackerItemReferenceDataDto(this);
	}
}
