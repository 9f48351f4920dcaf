package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

/**
 * Per-project artifact counters. Every count is a nullable Integer and is null until set.
 */
public class ArtifactsStatsDto implements ProjectAwareDto {

    private ProjectDto project;

    private Integer wikipages;
    private Integer artifacts;
    /**
     * These counts have no computed defaults; callers must handle null before doing arithmetic.
     */
    private Integer read;
    private Integer added;
    private Integer updated;

    /**
     * @return Returns the project.
     */
    public ProjectDto getProject() {
        return this.project;
    }

    /**
     * @param project
     *            The project to set.
     */
    public void setProject(ProjectDto project) {
        this.project = project;
    }

    /**
     * @return Returns the artifacts.
     */
    public Integer getArtifacts() {
        return this.artifacts;
    }

    /**
     * @param artifacts
     *            The artifacts to set.
     */
    public void setArtifacts(Integer artifacts) {
        this.artifacts = artifacts;
    }

    /**
     * @return Returns the read.
     */
    public Integer getRead() {
        return this.read;
    }

    /**
     * @param read
     *            The read to set.
     */
    public void setRead(Integer read) {
        this.read = read;
    }

    /**
     * @return Returns the added.
     */
    public Integer getAdded() {
        return this.added;
    }

    /**
     * @param added
     *            The added to set.
     */
    public void setAdded(Integer added) {
        this.added = added;
    }

    /**
     * @return Returns the updated.
     */
    public Integer getUpdated() {
        return this.updated;
    }

    /**
     * @param updated
     *            The updated to set.
     */
    public void setUpdated(Integer updated) {
        this.updated = updated;
    }

    /**
     * @return Returns the wiki pages.
     */
    public Integer getWikipages() {
        return this.wikipages;
    }

    /**
     * @param wikipages
     *            The wiki pages to set.
     */
    public void setWikipages(Integer wikipages) {
        this.wikipages = wikipages;
    }

    /**
     * @return A human readable representation of these stats.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only the project appears here; none of the counters are printed.
        return "Stats of " + getProject();
    }
}
