package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

/**
 * An immutable artifact status built from the choice option that stores it: the option's generic
 * reference id is the status id, the option's status id is the position (offset) of the status,
 * and the option itself is kept as the admin info.
 */
public class ReadOnlyArtifactStatusDto extends ArtifactStatusDto implements ReadOnlyDto {

	private final ArtifactDto adminInfo;
	private final Integer offset;

	/**
	 * A null option gives a status whose id, name, description, offset and admin info are null and
	 * which has no project.
	 */
	public ReadOnlyArtifactStatusDto(ChoiceOptionDto option) {
		super(option != null ? option.getGenericReferenceId() : null, option != null ? option.getName() : null,
				option != null ? option.getDescription() : null);
		this.adminInfo = option;
		// The offset is the id of the option's status, e.g. an option status with id 3 gives
		// offset 3. It is null if the option or its status is null.
		this.offset = option != null && option.getStatus() != null ? option.getStatus().getId() : null;
		if (option != null) {
			// This goes to super because this class's own setProject throws, so calling it would
			// break construction.
			super.setProject(option.getProject());
		}
	}

	/**
	 * @return the choice option that stores this status
	 */
	public ArtifactDto getAdminInfo() {
		return adminInfo;
	}

	/**
	 * @return the position of this status among the statuses
	 */
	public Integer getOffset() {
		return offset;
	}

	/**
	 * Returns a modifiable copy.
	 */
	@Override
	public ArtifactStatusDto clone() {
		// The copy keeps id, name, description and project, but not offset or admin info, which
		// only this class holds.
		ArtifactStatusDto copy = new ArtifactStatusDto(getId(), getName(), getDescription());
		copy.setProject(getProject());
		return copy;
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyArtifactStatusDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyArtifactStatusDto.setName()");
	}

	@Override
	public void setDescription(String description) {
		throw new UnsupportedOperationException("ReadOnlyArtifactStatusDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyArtifactStatusDto.setDescriptionFormat()");
	}

	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyArtifactStatusDto.setProject()");
	}
}
