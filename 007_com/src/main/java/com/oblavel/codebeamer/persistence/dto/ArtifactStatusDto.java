package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Artifact Status DTO object.
 */
public class ArtifactStatusDto extends DescribeableDto implements ProjectAwareDto {

	/** Project the status belongs to, if any. */
	private ProjectDto project;

	/** Default constructor. */
	public ArtifactStatusDto() {
	}

	/**
	 * Constructor.
	 *
	 * @param id id
	 * @param name name
	 */
	public ArtifactStatusDto(final Integer id, final String name) {
		this(id, name, null);
	}

	/**
	 * Constructor.
	 *
	 * @param id identifier
	 * @param name name
	 * @param description description
	 */
	public ArtifactStatusDto(final Integer id, final String name, final String description) {
		super(id, name, description, null);
	}
    
    /**
	 * Constructor.
	 *
	 * @param status the named object to copy
	 */
    public ArtifactStatusDto(final NamedDto status) {
        // Copies the named object's data with no description. The project is left unset, so the
        // copy is treated as global.
        super(status, null, null);
    }

	/**
	 * Constructor.
	 *
	 * @param project the project
     * @param name name
	 */
	public ArtifactStatusDto(final ProjectDto project, final String name) {
		super(null, name, null, null);
        this.project = project;
	}
    
    /** Makes a copy. */
	@Override
    public ArtifactStatusDto clone() {
        return (ArtifactStatusDto)super.clone();
    }
    
	/**
	 * Returns a project a status belongs to or NULL, if it is a global status.
	 *
	 * @return project or NULL
	 */
	public ProjectDto getProject() {
		return this.project;
	}
    
    /**
	 * Sets a project a status belongs to or NULL, if it is a global status.
	 *
     * @param project the project or null
	 */
    public void setProject(final ProjectDto project) {
        this.project = project;
    }

	/**
	 * Two statuses are equal if they have the same non-null id.
	 */
	@Override
	public boolean equals(final Object obj) {
		// The type check comes first, so a null argument returns false without being dereferenced.
		if (!(obj instanceof ArtifactStatusDto)) {
			return false;
		}
        
        if (obj == this) {
            return true;
        }

        final ArtifactStatusDto status = (ArtifactStatusDto)obj;
		// Statuses match only by id. Two distinct statuses with null ids are never equal, even
		// when their names match.
		return status != null && this.getId() != null && this.getId().equals(status.getId());
	}

	/**
     * Returns the hash code based on the id.
     */
	@Override
	public int hashCode() {
		// The hash uses only the super hash (seeded with 45) and the id. It is consistent with
		// equals only while the super hash is built from fields that equals also compares.
		return new HashCodeBuilder(13, 97)
				.appendSuper(45)
				.append(this.getId())
				.toHashCode();
	}
}
