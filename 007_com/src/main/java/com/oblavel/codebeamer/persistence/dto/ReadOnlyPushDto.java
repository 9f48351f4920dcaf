package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Date;

/**
 * Immutable reference to an {@link ScmPushDto}.
 */
@Deprecated
public class ReadOnlyPushDto extends ScmPushDto implements ReadOnlyDto {

	/**
	 * Creates an immutable {@link ScmPushDto}, based on the given {@link ScmPushDto} to be wrapped.
	 *
	 * @param branch
	 * 		the {@link ScmPushDto} to be wrapped.
	 */
	public ReadOnlyPushDto(final ScmPushDto branch) {
		// The state is taken from the given push through the superclass copy constructor; only the
		// setters below are blocked.
		super(branch);
	}

	//
	// Deny modification, bad statement, shame on you.
	//

    @Override
	public void setId(final Integer id) {
		// Each overridden setter throws UnsupportedOperationException with this class and method
		// name, so writes to the wrapped state fail at once.
		throw new UnsupportedOperationException("ReadOnlyPushDto.setId()");
	}

    @Override
	public void setName(final String name) {
		throw new UnsupportedOperationException("ReadOnlyPushDto.setName()");
	}

    @Override
	public void setDescription(final String details) {
		throw new UnsupportedOperationException("ReadOnlyPushDto.setDescription()");
	}

    @Override
	public void setDescriptionFormat(final String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyPushDto.setDescriptionFormat()");
	}

    @Override
	public void setSubmittedAt(final Date submittedAt) {
		throw new UnsupportedOperationException("ReadOnlyPushDto.setSubmittedAt()");
	}

    @Override
	public void setSubmitter(final UserDto submitter) {
		throw new UnsupportedOperationException("ReadOnlyPushDto.setSubmitter()");
	}

    @Override
	public void setSubmitterName(final String submitterName) {
		throw new UnsupportedOperationException("ReadOnlyPushDto.setSubmitterName()");
	}

    /**
     * Changing the repository is denied, so the push stays tied to the repository it was copied
     * with.
     */
    @Override
	public void setRepository(final ScmRepositoryDto repository) {
		throw new UnsupportedOperationException("ReadOnlyPushDto.setRepository()");
	}

}
