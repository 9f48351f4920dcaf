package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;

/**
 * Told when the membership of a project has changed, so that data bound to members can be
 * adjusted.
 */
public interface ProjectMemberChangeListener {

	/**
	 * @param project the project whose membership changed
	 * @param members the project members now
	 */
	void projectMembersChanged(ProjectDto project, Collection<UserDto> members) throws Exception;
}
