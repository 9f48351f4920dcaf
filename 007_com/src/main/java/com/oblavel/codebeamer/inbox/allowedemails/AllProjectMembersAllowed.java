package com.oblavel.codebeamer.inbox.allowedemails;

import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Allows the email addresses of the activated members of a project.
 */
public class AllProjectMembersAllowed extends AbstractManyUserAllowed {

	private Integer projectId;

	public AllProjectMembersAllowed(Integer projectId) {
		// the super constructor runs before the project id is known, so the members are read here
		this.projectId = projectId;
		setUsers(findUsers());
	}

	@Override
	protected List<UserDto> findUsers() {
		// Without a project there are no members; null is returned, not an empty list.
		if (projectId == null) {
			return null;
		}
		return UserDaoImpl.getInstance().findByProjectId(null, projectId);
	}

	@Override
	public String toString() {
		return "AllProjectMembersAllowed[projectId=" + projectId + "]";
	}
}
