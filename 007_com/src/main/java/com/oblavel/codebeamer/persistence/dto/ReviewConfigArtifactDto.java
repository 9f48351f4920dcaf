package com.oblavel.codebeamer.persistence.dto;

public class ReviewConfigArtifactDto extends ArtifactDto {

    private static final String NAME = "Review Config";

    /**
     * Initializes this artifact DTO with the fixed review config artifact-type-id and name.
     */
    public ReviewConfigArtifactDto() {
        // 35 is the fixed artifact type id for review config artifacts.
        setTypeId(35);
        setName(NAME);
    }

    /**
     * Initializes this artifact DTO with the fixed review config artifact-type-id and the specified project.
     */
    public ReviewConfigArtifactDto(ProjectDto project) {
        this();
        setProject(project);
    }

    /**
     * "Type-safe refactoring copy constructor".
     */
    public ReviewConfigArtifactDto(ArtifactDto artifact) {
        super(artifact);
        // The copied artifact keeps its name, but its type id is forced to 35.
        setTypeId(35);
    }

}
