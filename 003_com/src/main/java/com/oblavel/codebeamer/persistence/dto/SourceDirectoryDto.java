/*
 * Pairs a named directory with its project. SourceFileDto.getDirectory overwrites that project
 * with the file's own project on each read.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

public class SourceDirectoryDto extends NamedDto implements ProjectAwareDto {
	
	private ProjectDto project;
	
	public ProjectDto getProject() {
		return project;
	}
	public void setProject(ProjectDto project) {
		this.project = project;
	}

}
