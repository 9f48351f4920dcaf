/*
 * DTO contract for objects that can report a project.
 */
package com.oblavel.codebeamer.persistence.dto.base;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;

public interface ProjectAwareDto extends BaseDto {

    ProjectDto getProject();
}
