/*
 * Describes an artifact status, optionally tied to a project, whose identity is its id alone. Both
 * equals and hashCode use only getId, so name, description and project never affect comparison.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents the status of an Artifact.
 */
public class ArtifactStatusDto extends DescribeableDto implements ProjectAwareDto {

	private ProjectDto project;

	public ArtifactStatusDto() {
	}

	public ArtifactStatusDto(Integer id, String name) {
		this(id, name, null);
	}

	public ArtifactStatusDto(Integer id, String name, String description) {
		super(id, name, description, null);
	}

	public ArtifactStatusDto(NamedDto known) {
		super(known, null, null);
	}

	/**
	 * Leaves the id null, so until an id is set this status equals only itself.
	 */
	public ArtifactStatusDto(ProjectDto project, String name) {
		super(null, name, null, null);
		this.project = project;
	}

	@Override
	public ArtifactStatusDto clone() {
		return (ArtifactStatusDto)super.clone();
	}

	@Override
	public ProjectDto getProject() {
		return project;
	}

	public void setProject(final ProjectDto project) {
		this.project = project;
	}

	
	@Override
	public boolean equals(Object other) {
		if(!(other instanceof ArtifactStatusDto)) return false;
		if(other == this) return true;
		
		ArtifactStatusDto status = (ArtifactStatusDto) other;
		return (null != status && null != this.getId() && this.getId().equals(status.getId()));
	}
	
	@Override
	public int hashCode() {
		// Hashes the id together with a fixed constant in place of the superclass hash, so
		// statuses with equal ids always get equal hashes, as equals requires.
		return new HashCodeBuilder(13, 97).appendSuper(45).append(getId()).toHashCode();
	}
}
