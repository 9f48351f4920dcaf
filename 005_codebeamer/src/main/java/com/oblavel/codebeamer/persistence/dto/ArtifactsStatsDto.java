/*
 * Holds per-project counters for wiki pages and artifacts, plus read, added and updated counts,
 * along with the project they belong to. Every counter is an Integer that stays null until set, so
 * readers must handle null rather than assume zero.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

/**
 * The stats model of a Project
 */
public class ArtifactsStatsDto implements ProjectAwareDto {

    private ProjectDto project;

    private Integer wikipages;
    private Integer artifacts;
    private Integer read;
    private Integer added;
    private Integer updated;

    @Override
    public ProjectDto getProject() {
        return project;
    }

    public void setProject(ProjectDto project) {
        this.project = project;
    }

    public Integer getArtifacts() {
        return artifacts;
    }

    public void setArtifacts(Integer artifacts) {
        this.artifacts = artifacts;
    }

    public Integer getRead() {
        return read;
    }

    public void setRead(Integer read) {
        this.read = read;
    }

    public Integer getAdded() {
        return added;
    }

    public void setAdded(Integer added) {
        this.added = added;
    }

    public Integer getUpdated() {
        return updated;
    }

    public void setUpdated(Integer updated) {
        this.updated = updated;
    }

    public Integer getWikipages() {
        return wikipages;
    }

    public void setWikipages(Integer wikipages) {
        this.wikipages = wikipages;
    }

    @Override
    public String toString() {
        // Relies on the project's own toString; with no project set the result is "Stats of null".
        return "Stats of " + getProject();
    }

}
