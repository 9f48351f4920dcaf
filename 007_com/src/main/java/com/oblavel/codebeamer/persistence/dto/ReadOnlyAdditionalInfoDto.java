package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

/**
 * An immutable wrapper for {@link ArtifactAdditionalInfoDto}: every setter throws
 * UnsupportedOperationException.
 */
public class ReadOnlyAdditionalInfoDto extends ArtifactAdditionalInfoDto implements ReadOnlyDto {

	public ReadOnlyAdditionalInfoDto(ArtifactAdditionalInfoDto info) {
		// A superclass constructor that called any setter overridden below would throw during
		// construction.
		super(info);
	}

	/**
	 * Returns a modifiable copy.
	 */
	@Override
	public Object clone() {
		// The copy is a plain ArtifactAdditionalInfoDto that can be changed; the return type is
		// Object, so callers must cast.
		return new ArtifactAdditionalInfoDto(this);
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyAdditionalInfoDto.setId()");
	}

	@Override
	public void setLockedBy(UserDto lockedByUser) {
		// Locking and freezing are refused like any other change; change a clone instead.
		throw new UnsupportedOperationException("ReadOnlyAdditionalInfoDto.setLockedBy()");
	}

	@Override
	public void setContentFrozen(Boolean frozen) {
		throw new UnsupportedOperationException("ReadOnlyAdditionalInfoDto.setContentFrozen()");
	}

	@Override
	public void setApprovalWorkflow(ArtifactApprovalWorkflowDto approvalWorkflow) {
		throw new UnsupportedOperationException("ReadOnlyAdditionalInfoDto.setApprovalWorkflow()");
	}

	@Override
	public void setPublishedRevision(Integer publishedRevision) {
		throw new UnsupportedOperationException("ReadOnlyAdditionalInfoDto.setPublishedRevision()");
	}

	@Override
	public void setKeptHistoryEntries(final Integer keptHistoryEntries) {
		throw new UnsupportedOperationException("ReadOnlyAdditionalInfoDto.setKeptHistoryEntries()");
	}
}
