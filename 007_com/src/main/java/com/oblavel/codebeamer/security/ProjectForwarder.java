/*
 * Presents a project through the project-aware and referable DTO interfaces, but links to its own
 * URL instead of the project's.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

/**
 * Project wrapper, which forwards the target URL
 */
public class ProjectForwarder implements ProjectAwareDto, ReferableDto {
    private ProjectDto project;
    private String url;

    public ProjectForwarder(ProjectDto project, String url) {
        this.project = project;
        this.url = url;
    }

    @Override
    public ProjectDto getProject() {
        return this.project;
    }

    public void setProject(ProjectDto project) {
        this.project = project;
    }

    @Override
    public String getShortDescription() {
        // The name, interwiki link and icon come from the wrapped project and are null when no
        // project is set. getUrlLink always returns the URL passed to the constructor, since
        // nothing else sets it.
        return this.project != null ? this.project.getName() : null;
    }

    @Override
    public String getUrlLink() {
        return this.url;
    }

    @Override
    public String getInterwikiLink() {
        return this.project != null ? this.project.getInterwikiLink() : null;
    }

    @Override
    public String getIconUrl() {
        return this.project != null ? this.project.getIconUrl() : null;
    }
}
