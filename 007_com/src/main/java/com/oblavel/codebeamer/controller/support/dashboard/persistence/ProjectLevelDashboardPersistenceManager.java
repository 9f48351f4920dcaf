/*
 * Ties the shared wiki-page dashboard logic to one project: new dashboards are created in that
 * project, and reads and updates behave as in the base class.
 */
package com.oblavel.codebeamer.controller.support.dashboard.persistence;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

public class ProjectLevelDashboardPersistenceManager extends AbstractDashboardPersistenceManager {
	/**
	 * Not null-checked here. The factory checks it before building an instance.
	 */
	private final ProjectDto project;

	public ProjectLevelDashboardPersistenceManager(final WikiPageManager wikiPageManager, final UserDto user,
			final ArtifactManager artifactManager, final ProjectDto project) {
		super(wikiPageManager, user, artifactManager);
		
		this.project = project;
	}

	@Override
	protected WikiPageDto createDashboard() {
		// 31: project dashboard item type
		return new WikiPageDto(project, 31);
	}
}
