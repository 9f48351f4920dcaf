/*
 * Pairs a project with a URL so it can be shown as a linkable item. The description, interwiki
 * link and icon come from the project and are null when it is unset.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

public class ProjectForwarder implements ProjectAwareDto, ReferableDto {
	private ProjectDto project;
	private String url;

	public ProjectForwarder(ProjectDto project, String url) {
		this.project = project;
		this.url = url;
	}

	public ProjectDto getProject() {
		return project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}

	@Override
	public String getShortDescription() {
		return project != null ? project.getName() : null;
	}

	/**
	 * Returns the stored URL, which is independent of the project and unaffected by setProject.
	 */
	public String getUrlLink() {
		return url;
	}

	public String getInterwikiLink() {
		return project != null ? project.getInterwikiLink() : null;
	}

	public String getIconUrl() {
		return project != null ? project.getIconUrl() : null;
	}

};
